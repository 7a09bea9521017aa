/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class Podcast_1609616941_56b844c9eb$18 implements Runnable
{
  final Podcast_1609616941_56b844c9eb this$0;

  Podcast_1609616941_56b844c9eb$18(Podcast_1609616941_56b844c9eb activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
