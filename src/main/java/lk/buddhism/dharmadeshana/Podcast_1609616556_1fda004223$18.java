/*
 * Closes dialog 3 and shows a toast built from the unable_to_get_track_info string.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class Podcast_1609616556_1fda004223$18 implements Runnable {

	// enclosing class access
	final Podcast_1609616556_1fda004223 this$0;

	Podcast_1609616556_1fda004223$18(Podcast_1609616556_1fda004223 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(
				this$0,
				R.string.unable_to_get_track_info,
				1).show();
	}
}
