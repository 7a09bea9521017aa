/*
 * Runnable that shows track details built only from one audio item: it updates the activity's
 * track fields, intent filter and widget state, then replaces dialog 3 with dialog 2.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609615943_0b1279668c_ShowTrackInfoRunnable implements Runnable {

  private final Podcast_1609615943_0b1279668c activity;

  private final AudioItem item;

  Podcast_1609615943_0b1279668c_ShowTrackInfoRunnable(Podcast_1609615943_0b1279668c activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void run() {
    activity.removeDialog(3);
    activity.hideCancelButton();

    // Only title and description come from the item; the other fields are set to empty so values
    // from an earlier track are not shown.
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;

    activity.setTrackIntentFilter();
    activity.trackInfoShowing = true;
    activity.setTrackWidgetState();

    activity.showDialog(2);
  }

}
