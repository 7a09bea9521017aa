package lk.buddhism.dharmadeshana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** The toolbar tint chain: theme attribute, then the themed context of its style, then its text colour. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** Gets the resource id a theme attribute points at, or 0 when it does not resolve. */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** Gets a context themed with the given style. */
	public static Context getThemedContext(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	/** Gets the primary text colour of the context's theme. */
	public static int getTextColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}
}
