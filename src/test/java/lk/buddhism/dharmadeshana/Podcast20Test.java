/*
 * Saves a one-item playlist file for podcast 20 before its list opens. The list then reports SAVED
 * in the manager's preferences, shows only that item with its title and raw date, and plays it as
 * a local file through context group 15. The saved row has asset type, which is why playing it
 * counts as a local file.
 */
package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The path of podcast 20 that the screen tests do not take: its list reads the saved playlist back (they always expand). */
@RunWith(RobolectricTestRunner.class)
public class Podcast20Test {

	/**
	 * Used as the playlist folder prefix, as the prefix of the saved file name and inside the
	 * preferences name.
	 */
	private static final String PODCAST = "Podcast_1609617696_75e3e6d281";

	@Test
	public void theListShowsItsSavedPlaylistAndPlaysFromIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
		ServiceHost host = new ServiceHost();
		AudioService audioService = (AudioService) host.service(AudioService.class.getName());
		host.service(AudioCacheService.class.getName());
		// Arrays run in step: file, title, description and type for each track, here one asset
		// with an empty description.
		Playlist saved = new Playlist.PlaylistExpander(PODCAST + "/podcast_playlist_20", "Podcast 20")
				.expand(new String[] {"welcome.mp3"}, new String[] {"Saved welcome"}, new String[] {""}, new String[] {"asset"}).build();
		// The date is set after build but before save, so the file carries a date of none of the
		// known forms.
		saved.getItem(0).date = "Spring 2019";
		// The name is PODCAST plus "_playlist.json", the file that the list reads back.
		new Playlist.PlaylistLoader(saved).save(app, PODCAST + "_playlist.json");

		ActivityController<Podcast_1609617696_75e3e6d281> screen = Robolectric.buildActivity(Podcast_1609617696_75e3e6d281.class).setup();
		Activity list = screen.get();
		host.runServices();
		// The manager keeps its status as the enum's name under "STATUS".
		assertEquals(PlaylistStatus.SAVED.name(), app.getSharedPreferences("lk.buddhism.dharmadeshana." + PODCAST + ".PlaylistManager",
				Context.MODE_PRIVATE).getString("STATUS", null));
		RecyclerView rows = list.findViewById(R.id.recycler);
		// RecyclerView creates child rows only once it is measured and laid out.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		// A single row shows that the list used the saved file and not a fresh expansion of the
		// feed.
		assertEquals(1, rows.getChildCount());
		assertEquals("Saved welcome", ((TextView) rows.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
		// A date that is none of the known forms is shown as it stands.
		assertEquals("Spring 2019", ((TextView) rows.getChildAt(0).findViewById(R.id.date_text)).getText().toString());

		// Group 15 picks play and item id 0 picks row 0, the saved welcome track.
		list.onContextItemSelected(new ContextMenuBuilder(list).add(15, 0, 0, ""));
		host.runServices();
		assertTrue(audioService.isPlayingLocalFile());
		// The service's current item is the one from the saved playlist.
		assertEquals("Saved welcome", audioService.getCurrentItem().title);
		// Its receivers go: the local broadcasts of later tests reach every screen still registered.
		screen.pause().stop();
	}
}
