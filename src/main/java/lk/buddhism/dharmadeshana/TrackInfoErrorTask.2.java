package lk.buddhism.dharmadeshana;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast instead of track info.
 */
final class TrackInfoErrorTask implements Runnable {

    TrackInfoErrorTask(Podcast_1609617447_97b048f394 context) {
        owner = context;
    }

    private final Podcast_1609617447_97b048f394 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
