/*
 * Runnable that shows one item's title and description with empty artist, album, year and
 * shoutcast fields, as the null-TrackInfo branch of the $16 callback does, but with no lookup
 * result at all.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609615807_6bd0aab909$17 implements Runnable {
	final Podcast_1609615807_6bd0aab909 this$0;
	final AudioItem item;

	Podcast_1609615807_6bd0aab909$17(Podcast_1609615807_6bd0aab909 podcast_1609615807_6bd0aab909, AudioItem audioitem) {
		this$0 = podcast_1609615807_6bd0aab909;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.startRefreshAnimation();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.saveListState();
		this$0.trackInfoShowing = true;
		this$0.showDialog(2);
	}
}
