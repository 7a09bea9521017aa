package lk.buddhism.dharmadeshana;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast. The track info fields are left unchanged.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Podcast_1609617198_732419dbf5 owner;
	
	TrackInfoErrorRunnable(Podcast_1609617198_732419dbf5 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		
		Toast.makeText(
			this.owner, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG
		).show();
	}
}
