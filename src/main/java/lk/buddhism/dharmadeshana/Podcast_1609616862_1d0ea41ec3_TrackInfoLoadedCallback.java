/*
 * Fills the activity's track fields for one audio item and refreshes them with updateTrackInfo. It
 * then marks the info ready, clears the pending request and shows dialog 2. Title and description
 * always come from the item, and the comment is always empty.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609616862_1d0ea41ec3_TrackInfoLoadedCallback implements TrackInfoCallback
{
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    activity.removeDialog(3);
	    activity.cancelTrackInfoTimeout();
	    activity.trackTitle = item.title;
	    // A null trackInfo is allowed: artist, album and genre become empty strings rather than
	    // keeping earlier values.
	    if (trackInfo != null) {
	        activity.trackArtist = trackInfo.artist;
	        activity.trackAlbum = trackInfo.album;
	        activity.trackGenre = trackInfo.genre;
	    } else {
	        activity.trackArtist = "";
	        activity.trackAlbum = "";
	        activity.trackGenre = "";
	    }
	    activity.trackComment = "";
	    activity.trackDescription = item.description;
	    activity.updateTrackInfo();
	    // The ready flag and request clearing come only after the fields are filled and
	    // updateTrackInfo has run.
	    activity.trackInfoReady = true;
	    activity.clearTrackInfoRequest();
	    activity.showDialog(2);
	}
	private final Podcast_1609616862_1d0ea41ec3 activity;
	private final AudioItem item;

	Podcast_1609616862_1d0ea41ec3_TrackInfoLoadedCallback(Podcast_1609616862_1d0ea41ec3 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}



}
