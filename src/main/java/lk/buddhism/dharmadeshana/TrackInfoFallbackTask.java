/*
 * Fills the outer track info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast, then refreshes and shows dialog 2.
 */
package lk.buddhism.dharmadeshana;

final class TrackInfoFallbackTask implements Runnable
{
  final Podcast_1609616200_239d317f2e outer;
  final AudioItem item;

  TrackInfoFallbackTask(Podcast_1609616200_239d317f2e outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.hideProgressBar();
    // Title and description are the only fields given content here.
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
