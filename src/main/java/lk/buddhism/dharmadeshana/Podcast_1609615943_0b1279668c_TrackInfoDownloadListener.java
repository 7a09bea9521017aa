package lk.buddhism.dharmadeshana;

/**
 * Listener to receive notification of progress in downloading track details.
 */
final class Podcast_1609615943_0b1279668c_TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {

  private final Podcast_1609615943_0b1279668c activity;

  private final AudioItem item;

  Podcast_1609615943_0b1279668c_TrackInfoDownloadListener(Podcast_1609615943_0b1279668c activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Other statuses are ignored. lastHtml is replaced, not added to, so only the latest such url
   * remains.
   */
  @Override
  public void onStatus(String url, final int status) {
    // statuses -3 and -1 keep the reported text
    if (status == -3 ||
        status == -1)
      activity.lastHtml = url;
  }

  /**
   * Passes the result on together with the item it belongs to; the activity decides what to show.
   */
  @Override
  public void onResult(DownloadResult result) {
    activity.showTrackInfo(item, result);
  }

}
