/*
 * Runnable for the activity that removes dialog 3 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class PodcastTrackErrorRunnable implements Runnable {
     final Podcast_1609617344_8013895786 activity;

    PodcastTrackErrorRunnable(Podcast_1609617344_8013895786 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
