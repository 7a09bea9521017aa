package lk.buddhism.dharmadeshana;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's content view, its Toolbar and the Up navigation to the
 * parent that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The swatch is the toolbar's own colour, with the text colour of the toolbar's theme that reads on it.
		TypedValue primary = new TypedValue();
		getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
		onToolbarSwatchReady(primary.data, ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme))));
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** Gets an array with the class names of every parent activity. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	/** Analytics: no analytics service is used, so the value is not sent anywhere. */
	protected String getActivityTitleForAnalytics() {
		return null;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	public boolean onCreateOptionsMenuHelperUnused() {
		return false;
	}

	public boolean onPrepareOptionsMenuHelperUnused() {
		return false;
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Adds the app-wide options; the app has none beyond the screen's own. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasActions) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			String[] parents = getParentClassNamesArray();
			Intent up = new Intent().setClassName(this, parents[parents.length - 1]);
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class NavigationHelper {
		/** True when the activity names a parent other than itself that the app holds. */
		public boolean isReachable(Activity activity, String uiType) {
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			if (parents == null || parents.length == 0) {
				return false;
			}
			String parent = parents[parents.length - 1];
			return !parent.equals(activity.getClass().getName())
					&& new Intent().setClassName(activity, parent).resolveActivity(activity.getPackageManager()) != null;
		}
	}
}
