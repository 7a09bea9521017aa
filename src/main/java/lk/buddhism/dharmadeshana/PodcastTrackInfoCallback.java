/*
 * Takes a track-info result for one AudioItem and copies it into the activity's track fields. It
 * then removes dialog 3, finishes the request, marks track info as shown, prepares the info dialog
 * and shows dialog 2. The title and URL always come from the item, never from the result.
 */
package lk.buddhism.dharmadeshana;

final class PodcastTrackInfoCallback implements TrackInfoCallback {
     final Podcast_1609617344_8013895786 activity;
     final AudioItem item;

    PodcastTrackInfoCallback(Podcast_1609617344_8013895786 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Podcast_1609617344_8013895786.finishTrackInfoRequest(activity);
        activity.trackTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, and genre
        // is cleared in both cases.
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackGenre = "";
        activity.trackUrl = item.url;
        Podcast_1609617344_8013895786.updateTrackInfo(activity);
        activity.trackInfoShown = true;
        Podcast_1609617344_8013895786.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
