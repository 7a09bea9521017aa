/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, on whatever
 * thread posts this runnable.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class Podcast_1609615643_a8230f0f69$18 implements Runnable
{
	@Override
	public void run()
	{
		podcast.removeDialog(3);

		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Podcast_1609615643_a8230f0f69$18(final Podcast_1609615643_a8230f0f69 podcast)
	{
		this.podcast = podcast;
	}

	final Podcast_1609615643_a8230f0f69 podcast;
}
