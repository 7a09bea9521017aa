/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class Podcast_1609616355_d1cfa5a1d5$18
    implements Runnable
{
    final Podcast_1609616355_d1cfa5a1d5 outer;

    Podcast_1609616355_d1cfa5a1d5$18(Podcast_1609616355_d1cfa5a1d5 podcast)
    {
        outer = podcast;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
