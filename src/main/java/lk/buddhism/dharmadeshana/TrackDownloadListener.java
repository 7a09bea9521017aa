/*
 * Receives the download outcome for one AudioItem: a result goes to buildTrackInfo, and some error
 * texts are kept.
 */
package lk.buddhism.dharmadeshana;

final class TrackDownloadListener implements StreamInfoTask2.DownloadListener
{
  final Podcast_1609616200_239d317f2e outer;
  final AudioItem item;

  TrackDownloadListener(Podcast_1609616200_239d317f2e podcast_1609616200_239d317f2e, AudioItem audioitem)
  {
    outer = podcast_1609616200_239d317f2e;
    item = audioitem;
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only error codes -3 and -1 store the text in lastBadHtml; other codes are dropped.
    if(i == -3 || i == -1)
    {
      outer.lastBadHtml = s;
    }
  }

  @Override
  public final void onResult(DownloadResult downloadresult)
  {
    outer.buildTrackInfo(item, downloadresult);
  }
}
