/*
 * Callback for one audio item's TrackInfo lookup: it fills the owning screen's track fields, saves
 * list state and shows dialog 2.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609615807_6bd0aab909$16
	implements TrackInfoCallback {
	final Podcast_1609615807_6bd0aab909 this$0;
	final AudioItem item;

	Podcast_1609615807_6bd0aab909$16(Podcast_1609615807_6bd0aab909 podcast_1609615807_6bd0aab909, AudioItem audioitem) {
		this$0 = podcast_1609615807_6bd0aab909;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		// Title and description always come from the item, not from the lookup.
		this$0.trackTitle = item.title;
		// A null result still shows the dialog; artist, album and year are then empty strings.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.saveListState();
		this$0.trackInfoShowing = true;
		this$0.startRefreshAnimation();
		this$0.showDialog(2);
	}
}
