/*
 * Fills the enclosing object's track fields from the AudioItem and the received TrackInfo, then
 * shows dialog 2. Dialog 3 is removed and access$4800 is called before the fields are set;
 * access$4500 and access$5000 run afterwards.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609616556_1fda004223$16 implements TrackInfoCallback {

	// enclosing class access
	final Podcast_1609616556_1fda004223 this$0;

	final AudioItem val$item;

	Podcast_1609616556_1fda004223$16(Podcast_1609616556_1fda004223 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Podcast_1609616556_1fda004223.access$4800(this$0);
		this$0.trackTitle = val$item.title;
		// A null TrackInfo leaves artist, album and genre as empty strings; the comment is always
		// empty.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = val$item.path;
		Podcast_1609616556_1fda004223.access$4500(this$0);
		this$0.trackInfoShown = true;
		Podcast_1609616556_1fda004223.access$5000(this$0);
		this$0.showDialog(2);
	}
}
