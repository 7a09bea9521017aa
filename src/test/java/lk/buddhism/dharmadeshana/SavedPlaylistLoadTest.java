/*
 * Checks, for the playlist managers of podcasts 3, 6 and 7, that a playlist expanded and saved to
 * file loads back from that file. Each manager is reached through reflection, because its playlist
 * setter and getter have different names per podcast. The loop seeds a skeleton playlist, runs
 * EXPAND with SAVE_AFTER_EXPANDING, keeps the expanded object, then runs LOAD with a one-day
 * maximum age. It then expects the manager's STATUS preference to be FRESH, a new Playlist object
 * with four tracks, and the second track's address.
 */
package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The managers of podcasts 3, 6 and 7 read a saved playlist back (the screens only ever expand): their loaders were
 * called under other names, and podcasts 3 and 6 took every load for a cancelled one.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPlaylistLoadTest {

	private static final String EXTRA = "lk.buddhism.dharmadeshana.PlaylistManager.extra.";

	/**
	 * getDeclaredMethod finds onHandleIntent only if the manager class declares it itself;
	 * setAccessible lets the test call it from outside the class.
	 */
	private static void handle(IntentService manager, Intent intent) throws Exception {
		Method method = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		method.setAccessible(true);
		method.invoke(manager, intent);
	}

	@Test
	public void anExpandedPlaylistIsSavedAndLoadsBackFresh() throws Exception {
		PodcastHostProcess.start();
		Context app = RuntimeEnvironment.getApplication();
		// Each manager with the names of its playlist's setter and getter.
		Object[][] managers = {{Podcast_1609586879_75b10721b2_PlaylistManager.class, "setLoadedPlaylist", "getLoadedPlaylist"},
				{Podcast_1609615643_a8230f0f69_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist"},
				{Podcast_1609615807_6bd0aab909_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist"}};
		for (Object[] entry : managers) {
			Class<? extends IntentService> type = ((Class<?>) entry[0]).asSubclass(IntentService.class);
			// For example, Podcast_1609615643_a8230f0f69_PlaylistManager becomes
			// Podcast_1609615643_a8230f0f69, which is the stem of its action, file and resource
			// names.
			String podcast = type.getSimpleName().replace("_PlaylistManager", "");
			String action = "lk.buddhism.dharmadeshana." + podcast + ".PlaylistManager.action.";
			String file = podcast + "_playlist.json";
			Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
			skeleton.path = podcast + "/podcast_playlist_x";
			// The setter is invoked with a null receiver, so it must be static.
			type.getDeclaredMethod((String) entry[1], Playlist.class).invoke(null, skeleton.build());
			IntentService manager = Robolectric.buildService(type).create().get();
			Intent expand = new Intent(action + "EXPAND").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
				// FILES becomes podcast_track_files; TRACK_TYPES becomes "track_types" and then
				// "types", giving podcast_track_types.
				String name = podcast + "_track_" + array.toLowerCase().replace("track_", "");
				expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
			}
			handle(manager, expand);
			// The expanded object is kept here so it can be compared with the loaded one.
			Playlist saved = (Playlist) type.getDeclaredMethod((String) entry[2]).invoke(null);
			// 86400000 ms is 24 hours, so the file saved a moment earlier is within age.
			handle(manager, new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
			Playlist loaded = (Playlist) type.getDeclaredMethod((String) entry[2]).invoke(null);
			String status = app.getSharedPreferences("lk.buddhism.dharmadeshana." + podcast + ".PlaylistManager", Context.MODE_PRIVATE)
					.getString("STATUS", null);
			assertEquals(podcast, PlaylistStatus.FRESH.name(), status);
			// Must differ: the load has to replace the expanded object rather than keep it.
			assertNotSame(saved, loaded);
			assertEquals(4, loaded.size());
			// Index 1 is the second of the four tracks.
			assertEquals("http://localhost:8089/audio/episode-2.mp3", loaded.getUri(1));
		}
	}
}
