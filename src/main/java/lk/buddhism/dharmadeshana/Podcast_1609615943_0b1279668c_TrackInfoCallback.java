/*
 * Listener that, given track info, fills the activity's track fields from the audio item and that
 * info, then replaces dialog 3 with dialog 2, in the same steps the item-only runnable uses.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609615943_0b1279668c_TrackInfoCallback implements TrackInfoListener {

  private final Podcast_1609615943_0b1279668c activity;

  private final AudioItem item;

  Podcast_1609615943_0b1279668c_TrackInfoCallback(Podcast_1609615943_0b1279668c activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);

    activity.hideCancelButton();

    activity.trackTitle = item.title;
    // A null info still leads to the dialog: artist, album and year are then set to empty, so
    // values left from an earlier track are cleared.
    if (trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    }
    else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;

    activity.setTrackIntentFilter();
    activity.trackInfoShowing = true;
    activity.setTrackWidgetState();

    activity.showDialog(2);
  }

}
