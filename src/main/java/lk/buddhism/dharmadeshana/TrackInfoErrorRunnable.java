/*
 * Runnable that removes dialog 3 from the given activity, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package lk.buddhism.dharmadeshana;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Activity activity;

	TrackInfoErrorRunnable(Activity activity) {
		this.activity = activity;
	}

}
