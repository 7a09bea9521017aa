package lk.buddhism.dharmadeshana;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Texts for positions, durations and download progress. */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Gives "m:ss", or "h:mm:ss" at one hour or more. */
	public static String formatMillis(long millis) {
		return formatSeconds(millis / 1000);
	}

	/** Gives "m:ss", or "h:mm:ss" at one hour or more. */
	public static String formatSeconds(long seconds) {
		long hours = seconds / 3600;
		long minutes = seconds / 60 % 60;
		long secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/** Reduces a byte count to the kilobyte units the int-based ProgressBar is set in. */
	public static int toProgressValue(long bytes) {
		return (int) (bytes / 1024);
	}

	/** Fills "x of y" format with the sizes done and total. */
	public static String formatByteProgress(Context context, long done, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
	}

	/** Fills "x" format with the size done, when the total is not known. */
	public static String formatByteCount(Context context, long done, String format) {
		return String.format(format, Formatter.formatFileSize(context, done));
	}
}
