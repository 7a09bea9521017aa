/*
 * Callback that fills the outer object's track fields from a TrackInfo for one AudioItem, then
 * refreshes the views and shows dialog 2 after removing dialog 3.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609587055_88c4396060$16 implements TrackInfoCallback {

	final Podcast_1609587055_88c4396060 this$1;
	final AudioItem item;

	Podcast_1609587055_88c4396060$16(Podcast_1609587055_88c4396060 this$1,AudioItem audioitem) {
		super();
		this.this$1= this$1;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.this$1.removeDialog(3);
		this.this$1.stopRefreshAnimation();
		this.this$1.trackTitle	= this.item.title;
		// A null info leaves artist, album and year as empty strings; title and description always
		// come from the item.
		if (info != null) {
			this.this$1.trackArtist	= info.artist;
			this.this$1.trackAlbum	= info.album;
			this.this$1.trackYear	= info.year;
		} else {
			this.this$1.trackArtist	= "";
			this.this$1.trackAlbum	= "";
			this.this$1.trackYear	= "";
		}
		this.this$1.trackShoutcast	= "";
		this.this$1.trackDescription= this.item.description;
		this.this$1.refreshTrackViews();
		this.this$1.showingTrackInfo= true;
		this.this$1.startRefreshAnimation();
		this.this$1.showDialog(2);
	}

}
