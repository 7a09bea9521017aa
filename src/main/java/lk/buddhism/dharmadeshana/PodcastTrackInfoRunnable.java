/*
 * Follows the same steps as PodcastTrackInfoCallback but has no TrackInfo at all. Only the item's
 * title and URL are filled, every other track field is set to empty, and dialog 2 is shown.
 */
package lk.buddhism.dharmadeshana;

final class PodcastTrackInfoRunnable implements Runnable {
     final Podcast_1609617344_8013895786 activity;
     final AudioItem item;

    PodcastTrackInfoRunnable(Podcast_1609617344_8013895786 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Podcast_1609617344_8013895786.finishTrackInfoRequest(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackGenre = "";
        activity.trackUrl = item.url;
        Podcast_1609617344_8013895786.updateTrackInfo(activity);
        // trackInfoShown is set before prepareTrackInfoDialog, in the same order the callback
        // uses.
        activity.trackInfoShown = true;
        Podcast_1609617344_8013895786.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
