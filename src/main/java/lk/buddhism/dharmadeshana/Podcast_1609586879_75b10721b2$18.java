/*
 * Runnable that removes dialog 3 and tells the user, in a long toast, that the track info could
 * not be obtained.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class Podcast_1609586879_75b10721b2$18 implements Runnable
{
    final Podcast_1609586879_75b10721b2 owner;

    Podcast_1609586879_75b10721b2$18(final Podcast_1609586879_75b10721b2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the toast's Context.
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
