/*
 * Runnable that closes dialog 3 and tells the user that track info could not be fetched.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class Podcast_1609615807_6bd0aab909$18 implements Runnable {
	final Podcast_1609615807_6bd0aab909 this$0;

	Podcast_1609615807_6bd0aab909$18(Podcast_1609615807_6bd0aab909 podcast_1609615807_6bd0aab909) {
		this$0 = podcast_1609615807_6bd0aab909;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
