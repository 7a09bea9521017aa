package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Podcast_1609587245_4e72c61693 outer;

	TrackInfoErrorTask(Podcast_1609587245_4e72c61693 outer)
	{ this.outer = outer; }

	@Override
	public void run()
	{
		// Removes dialog 3 before the toast reports that track info could not be fetched.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
