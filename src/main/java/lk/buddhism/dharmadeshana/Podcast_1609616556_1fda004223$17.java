/*
 * Does what the $16 callback does when it has no TrackInfo: title and path come from the item, and
 * artist, album, genre and comment are set to empty strings.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609616556_1fda004223$17 implements Runnable {

	// enclosing class access
	final Podcast_1609616556_1fda004223 this$0;

	final AudioItem val$item;

	Podcast_1609616556_1fda004223$17(Podcast_1609616556_1fda004223 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// The call order is the same as in $16: remove dialog 3, call access$4800, set the fields,
		// call access$4500, set trackInfoShown, call access$5000, show dialog 2.
		this$0.removeDialog(3);
		Podcast_1609616556_1fda004223.access$4800(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackPath = val$item.path;
		Podcast_1609616556_1fda004223.access$4500(this$0);
		this$0.trackInfoShown = true;
		Podcast_1609616556_1fda004223.access$5000(this$0);
		this$0.showDialog(2);
	}
}
