/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class Podcast_1609617574_7d790c6d75$18
implements Runnable
{

    Podcast_1609617574_7d790c6d75$18(Podcast_1609617574_7d790c6d75 podcast_1609617574_7d790c6d75)
    {
        outer = podcast_1609617574_7d790c6d75;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The duration value 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast_1609617574_7d790c6d75 outer;
}
