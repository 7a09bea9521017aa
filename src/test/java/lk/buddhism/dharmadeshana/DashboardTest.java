/*
 * Checks that the first launcher activity resolved for the app's own package is Dashboard. It also
 * checks that starting Dashboard with that intent gives its podcasts list one row per entry of
 * dashboard_podcasts.
 */
package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void launcherIntentStartsTheDashboardWithEveryPodcast() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setPackage limits the query to this app, so the first match has to be Dashboard, not
		// some other launcher.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(Dashboard.class.getName(), found.get(0).activityInfo.name);
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, main).setup().get();
		ListView list = (ListView) dashboard.findViewById(R.id.podcasts);
		assertNotNull(list);
		// The row count is compared with the length of the resource array, not with a fixed
		// number.
		assertEquals(dashboard.getResources().getStringArray(R.array.dashboard_podcasts).length, list.getCount());
	}
}
