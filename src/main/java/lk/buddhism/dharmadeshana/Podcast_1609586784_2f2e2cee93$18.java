/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class Podcast_1609586784_2f2e2cee93$18
        implements Runnable {

    Podcast_1609586784_2f2e2cee93$18(Podcast_1609586784_2f2e2cee93 podcast_1609586784_2f2e2cee93) {
        owner = podcast_1609586784_2f2e2cee93;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast_1609586784_2f2e2cee93 owner;
}
