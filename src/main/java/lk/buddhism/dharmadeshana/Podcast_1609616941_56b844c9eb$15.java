/*
 * Listener for one download of one audio item on behalf of the Podcast_1609616941_56b844c9eb
 * activity: it stores raw response text on the activity for two codes, and passes the finished
 * result with the item to access$2700.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609616941_56b844c9eb$15 implements DownloadTask.DownloadListener
{
  final Podcast_1609616941_56b844c9eb this$0;
  final AudioItem val$item;

  Podcast_1609616941_56b844c9eb$15(Podcast_1609616941_56b844c9eb activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onResponse(String html, int code)
  {
    // Only codes -3 and -1 keep the text in lastBadHtml; any other code leaves the text stored
    // earlier unchanged.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onComplete(DownloadResult result)
  {
    Podcast_1609616941_56b844c9eb.access$2700(this.this$0, this.val$item, result);
  }
}
