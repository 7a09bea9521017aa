/*
 * Runnable that, when run on the activity, closes its dialog 3 and shows a long toast saying the
 * track info could not be got.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class Podcast_1609615943_0b1279668c_ErrorToastRunnable implements Runnable {

  private final Podcast_1609615943_0b1279668c activity;

  Podcast_1609615943_0b1279668c_ErrorToastRunnable(Podcast_1609615943_0b1279668c activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
