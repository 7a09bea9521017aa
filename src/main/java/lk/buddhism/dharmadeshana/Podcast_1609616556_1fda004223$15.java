/*
 * Receives the outcome of a download for one AudioItem on behalf of the enclosing object.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609616556_1fda004223$15 implements Downloader.DownloadListener {

	// enclosing class access
	final Podcast_1609616556_1fda004223 this$0;

	final AudioItem val$item;

	Podcast_1609616556_1fda004223$15(Podcast_1609616556_1fda004223 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onFailure(String s, int i) {
		// Only codes -3 and -1 store their message in failureMessage; other codes are ignored.
		if (i == -3 || i == -1) {
			this$0.failureMessage = s;
		}
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		// The result is forwarded along with the item this listener was built for.
		Podcast_1609616556_1fda004223.access$2700(
				this$0,
				val$item,
				downloadResult
				);
	}
}
