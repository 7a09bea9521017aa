/*
 * Removes dialog 3 from the given activity and shows the unable_to_get_track_info toast; as a
 * Runnable it can be posted to the UI thread.
 */
package lk.buddhism.dharmadeshana;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Activity outer;

	TrackInfoErrorTask(Activity outer)
	{ this.outer = outer; }

	@Override
	public void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
