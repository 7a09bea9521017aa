/*
 * Runnable that shows the activity's track-info dialog for one audio item with only its title and
 * description, blanking artist, album, year and shoutcast; otherwise it takes the same steps as
 * the track-info callback in $16.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609616941_56b844c9eb$17 implements Runnable
{
  final Podcast_1609616941_56b844c9eb this$0;
  final AudioItem val$item;

  Podcast_1609616941_56b844c9eb$17(Podcast_1609616941_56b844c9eb activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Podcast_1609616941_56b844c9eb.access$4800(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Podcast_1609616941_56b844c9eb.access$4500(this.this$0);
    this.this$0.showingTrackInfo = true;
    Podcast_1609616941_56b844c9eb.access$5000(this.this$0);
    this.this$0.showDialog(2);
  }
}
