/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
  final Podcast_1609616200_239d317f2e outer;

  TrackInfoFailureTask(Podcast_1609616200_239d317f2e podcast_1609616200_239d317f2e)
  {
    outer = podcast_1609616200_239d317f2e;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
