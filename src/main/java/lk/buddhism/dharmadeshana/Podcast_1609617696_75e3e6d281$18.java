/*
 * A Runnable that removes dialog 3 and shows a long toast built from the unable_to_get_track_info
 * string; it uses the podcast as its context.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class Podcast_1609617696_75e3e6d281$18 implements Runnable {
	final lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281 podcast;

	Podcast_1609617696_75e3e6d281$18(
			lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(
				3);

		final Toast toast = Toast.makeText(
				this.podcast,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}

}
