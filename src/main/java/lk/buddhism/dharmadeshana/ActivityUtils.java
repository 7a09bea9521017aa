package lk.buddhism.dharmadeshana;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/** Names for share texts and analytics: the app's name, and a podcast screen's title. */
public final class ActivityUtils {

	private ActivityUtils() {
	}

	/** Gets the string resource of the app's label, or 0 when the label is not a resource. */
	public static int getAppId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** Gets the app's name from getAppId's resource, or the label itself. */
	public static String getAppName(Context context, int appId) {
		if (appId != 0) {
			return context.getString(appId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** Gets the index of the named activity among the app's activities, or -1. */
	public static int getActivityIndex(Context context, String className) {
		ActivityInfo[] activities = getActivities(context);
		for (int i = 0; i < activities.length; i++) {
			if (activities[i].name.equals(className)) {
				return i;
			}
		}
		return -1;
	}

	/** Gets the title of the activity at getActivityIndex's index, or null for -1. */
	public static String getActivityName(Context context, int index) {
		ActivityInfo[] activities = getActivities(context);
		if (index < 0 || index >= activities.length) {
			return null;
		}
		ActivityInfo activity = activities[index];
		String simpleName = activity.name.substring(activity.name.lastIndexOf('.') + 1);
		int titleId = context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
		return titleId != 0 ? context.getString(titleId) : activity.loadLabel(context.getPackageManager()).toString();
	}

	private static ActivityInfo[] getActivities(Context context) {
		try {
			ActivityInfo[] activities = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			return activities != null ? activities : new ActivityInfo[0];
		} catch (PackageManager.NameNotFoundException e) {
			return new ActivityInfo[0];
		}
	}
}
