package lk.buddhism.dharmadeshana;

import android.os.Handler;
import android.os.Looper;

/** Runs its runnable on the main thread every half second until stopped: alternate runs hide and show. */
public class BlinkTimer {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			runnable.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable runnable) {
		this.runnable = runnable;
	}

	/** Starts the runs; a timer already running starts over rather than running twice. */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
