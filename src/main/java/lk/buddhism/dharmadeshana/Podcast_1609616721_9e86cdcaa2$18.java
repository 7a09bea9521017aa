/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class Podcast_1609616721_9e86cdcaa2$18 implements Runnable {

	final /* synthetic */ Podcast_1609616721_9e86cdcaa2 podcast;

	Podcast_1609616721_9e86cdcaa2$18
		(Podcast_1609616721_9e86cdcaa2 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
