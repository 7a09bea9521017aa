/*
 * Closes dialog 3 and shows a long failure toast, leaving currentTask, pendingItem and the track
 * info fields unchanged.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class Podcast_1609617086_d239fe7c99_UnableToGetTrackInfo implements Runnable {
	final Podcast_1609617086_d239fe7c99 podcast;
	Podcast_1609617086_d239fe7c99_UnableToGetTrackInfo(final Podcast_1609617086_d239fe7c99 podcast) { this.podcast = podcast; }
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
	    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
