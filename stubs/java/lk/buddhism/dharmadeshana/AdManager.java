// Stand-in for the ad service (no ad SDK is used): it shows no ads. A call that goes on after an ad,
// such as opening an episode after an interstitial, goes on at once.
package lk.buddhism.dharmadeshana;

import android.app.Activity;

public final class AdManager {

	private AdManager() {
	}

	/** Loads the content ad: there is none to load. */
	public static void loadAd() {
	}

	/** Resets the interstitial timer when a list screen restarts: there is no timer. */
	public static void onActivityRestart() {
	}

	/** Shows an interstitial, then runs the launcher: with no ad, the launcher runs now. */
	public static void showInterstitial(Activity activity, Runnable launcher) {
		launcher.run();
	}
}
