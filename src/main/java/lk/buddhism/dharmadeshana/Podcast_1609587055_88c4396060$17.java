/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, blanking the
 * artist, album, year and shoutcast fields.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609587055_88c4396060$17 implements Runnable {

	final Podcast_1609587055_88c4396060 this$1;
	final AudioItem item;

	Podcast_1609587055_88c4396060$17(Podcast_1609587055_88c4396060 this$1,AudioItem audioitem) {
		super();
		this.this$1= this$1;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, in the same order as the TrackInfoCallback
		// version.
		this.this$1.removeDialog(3);
		this.this$1.stopRefreshAnimation();
		this.this$1.startRefreshAnimation();
		this.this$1.trackTitle		= this.item.title;
		this.this$1.trackArtist		= "";
		this.this$1.trackAlbum		= "";
		this.this$1.trackYear		= "";
		this.this$1.trackShoutcast	= "";
		this.this$1.trackDescription= this.item.description;
		this.this$1.refreshTrackViews();
		this.this$1.showingTrackInfo= true;
		this.this$1.showDialog(2);
	}

}
