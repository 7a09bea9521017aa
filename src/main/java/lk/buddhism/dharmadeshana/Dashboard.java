/*
 * Lists the podcast titles and opens the tapped podcast's screen. Each entry of the
 * dashboard_podcasts array serves twice: as the prefix of a string resource named entry +
 * "_activity_title" for its title, and as the simple name of an activity class in this package.
 */
package lk.buddhism.dharmadeshana;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The root screen: the titles of the podcasts, a tap opens that podcast's list screen.
 */
public class Dashboard extends AndromoActivity implements AdapterView.OnItemClickListener {

	private String[] podcasts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		podcasts = getResources().getStringArray(R.array.dashboard_podcasts);
		String[] titles = new String[podcasts.length];
		for (int i = 0; i < podcasts.length; i++) {
			// An entry with no matching _activity_title string makes getIdentifier return 0, and
			// getString(0) then throws Resources.NotFoundException.
			titles[i] = getString(getResources().getIdentifier(podcasts[i] + "_activity_title", "string", getPackageName()));
		}
		ListView list = (ListView) findViewById(R.id.podcasts);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes podcasts directly because the adapter's titles were built from
		// podcasts in the same order.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + podcasts[position]));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
