/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the outer object as context.
 */
package lk.buddhism.dharmadeshana;

import android.widget.Toast;

final class Podcast_1609587055_88c4396060$18 implements Runnable {

	final Podcast_1609587055_88c4396060 this$1;

	Podcast_1609587055_88c4396060$18(Podcast_1609587055_88c4396060 this$1) {
		super();
		this.this$1= this$1;
	}

	@Override
	public final void run() {
		this.this$1.removeDialog(3);
		Toast.makeText(this.this$1, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
