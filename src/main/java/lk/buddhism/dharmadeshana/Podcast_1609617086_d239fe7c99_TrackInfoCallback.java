/*
 * Runs when track info arrives for one item. It closes dialog 3, clears the podcast's current task
 * and pending item, resets the scroll position, and opens dialog 2 with the new fields.
 */
package lk.buddhism.dharmadeshana;

/** Fills in the track info fields of {@link Podcast_1609617086_d239fe7c99} from a {@link TrackInfo}
 * and shows the track info dialog.
 */
final class Podcast_1609617086_d239fe7c99_TrackInfoCallback implements TrackInfoCallback {
	private final Podcast_1609617086_d239fe7c99 podcast;
	private final AudioItem item;
	
	Podcast_1609617086_d239fe7c99_TrackInfoCallback(final Podcast_1609617086_d239fe7c99 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
	    podcast.currentTask = null;
	    podcast.pendingItem = null;
    	podcast.trackInfoTitle = item.title;
	    // A null info leaves artist, album and year as empty strings. Title and description always
	    // come from the item, and the shoutcast field is always empty.
	    if (info != null) {
	    	podcast.trackInfoArtist = info.artist;
	    	podcast.trackInfoAlbum = info.album;
	    	podcast.trackInfoYear = info.year;
	    } else {
	    	podcast.trackInfoArtist = "";
	    	podcast.trackInfoAlbum = "";
	    	podcast.trackInfoYear = "";
	    }
    	podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;
	    podcast.trackInfoScrollY = 0;
	    podcast.showingTrackInfo = true;
	    podcast.showDialog(2);
	}
}
