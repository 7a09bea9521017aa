package lk.buddhism.dharmadeshana;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start example (not part of the test run): Robolectric is the app's host here. It starts the podcast host
 * stand-in, launches the manifest's MAIN/LAUNCHER activity as Android would, and prints the texts the screen shows.
 * The texts named by -Dtaps (comma-separated) are tapped in turn, printing each screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static final ServiceHost host = new ServiceHost();

	@Test
	public void start() throws Exception {
		PodcastHostProcess.start();
		// The audio device: every source the player opens is a two-minute track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
		host.service(AudioCacheService.class.getName());
		host.service(AudioService.class.getName());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Activity activity = show(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
		String taps = System.getProperty("taps", "");
		for (String text : taps.isEmpty() ? new String[0] : taps.split(",")) {
			System.out.println("-- tap \"" + text + "\"");
			tap(activity.getWindow().getDecorView(), text.trim());
			host.runServices();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				activity = show(next);
			} else {
				print(activity.getWindow().getDecorView());
			}
		}
	}

	private static Activity show(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		host.runServices();
		System.out.println("== " + type.getSimpleName());
		print(activity.getWindow().getDecorView());
		return activity;
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static boolean tap(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
				|| view.getVisibility() == View.VISIBLE && view.getContentDescription() != null
				&& text.contentEquals(view.getContentDescription())) {
			View item = view;
			while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
				item = (View) item.getParent();
			}
			if (item.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) item.getParent();
				int position = list.getPositionForView(item);
				return list.performItemClick(item, position, list.getItemIdAtPosition(position));
			}
			return view.performClick() || ((View) view.getParent()).performClick();
		}
		if (view instanceof AdapterView) {
			// An entry below the screen's end has no view yet: it is found in the adapter.
			AdapterView<?> list = (AdapterView<?>) view;
			for (int position = 0; position < list.getCount(); position++) {
				if (text.equals(String.valueOf(list.getItemAtPosition(position)))) {
					return list.performItemClick(null, position, list.getItemIdAtPosition(position));
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tap(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
