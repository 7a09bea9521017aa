/*
 * Robolectric tests of podcast 8's episode sharing and of podcast 9's info dialog for a stream.
 * Each test binds freshly built AudioService and AudioCacheService instances, then drives the
 * podcast's playlist manager by calling onHandleIntent directly instead of going through a started
 * service. Podcast 8 expands its playlist from the resource arrays, saves it, loads it back and
 * shares episode 1 with the clock zone set to UTC. Podcast 9 saves a one-stream playlist, lets the
 * manager handle the list screen's intents, then opens the info dialog twice while counting the
 * requests made to the host.
 */
package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The paths of podcasts 8 and 9 that podcast 1's screens do not take. */
@RunWith(RobolectricTestRunner.class)
public class Podcasts8And9Test {

	/**
	 * Extra keys share this one prefix, while the actions are built per podcast from
	 * getActionPrefix.
	 */
	private static final String EXTRA = "lk.buddhism.dharmadeshana.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();

	/** The screens bind the real services. */
	private void bindServices() {
		for (Class<? extends Service> type : Arrays.asList(AudioService.class, AudioCacheService.class)) {
			// A new instance on each call, with no map, unlike ServiceHost, which reuses one.
			Service service = Robolectric.buildService(type).create().get();
			// Action word: "audio" for AudioService, "AudioCache" for the cache service.
			String start = type == AudioService.class ? "audio" : "AudioCache";
			Intent bind = new Intent("lk.buddhism.dharmadeshana." + start + ".action.START", null, app, type);
			// A bindService call with an equal intent now connects to this instance's real binder.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
		}
	}

	@Test
	public void podcast8SharesAnEpisodeWithTheYearAndMonthOfItsDate() throws Exception {
		PodcastHostProcess.start();
		bindServices();
		String file = "Podcast_1609615943_0b1279668c_playlist.json";
		Podcast_1609615943_0b1279668c_PlaylistManager manager =
				Robolectric.buildService(Podcast_1609615943_0b1279668c_PlaylistManager.class).create().get();
		// A skeleton with only its path set; the expand step fills in the tracks.
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
		skeleton.path = "Podcast_1609615943_0b1279668c/podcast_playlist_8";
		// Set before EXPAND, because the manager expands the current playlist.
		Podcast_1609615943_0b1279668c_PlaylistManager.setCurrentPlaylist(skeleton.build());
		String action = Podcast_1609615943_0b1279668c_PlaylistManager.getActionPrefix() + "action.";
		// The four resource ids supply the tracks' files, titles, descriptions and types, and
		// SAVE_AFTER_EXPANDING writes the result to file.
		manager.onHandleIntent(new Intent(action + "EXPAND").putExtra(EXTRA + "FILENAME", file)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1609615943_0b1279668c_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1609615943_0b1279668c_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1609615943_0b1279668c_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1609615943_0b1279668c_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// The episode screen reads the playlist as it comes back from the saved file.
		manager.onHandleIntent(new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", file));
		// TRACK_INDEX 0 picks the first episode.
		Activity episode = Robolectric.buildActivity(Podcast_1609615943_0b1279668c_Episode.class,
				new Intent().putExtra("TRACK_INDEX", 0)).setup().get();
		// The date is shown in the device's zone: UTC here, whatever the machine's zone, so 10:00 UTC is on Dec 31.
		TimeZone zone = TimeZone.getDefault();
		// Only the share click runs in UTC; the finally block puts the machine's zone back even if
		// the click throws.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			shadowOf(episode).clickMenuItem(R.id.share);
		} finally {
			TimeZone.setDefault(zone);
		}
		// The shared text expects year, month and date from the episode's date, followed by its
		// audio address.
		assertEquals(app.getString(R.string.listening_to, "Podcast 8 episode 1 (2020, Dec, Dec 31, 2020) "
				+ "http://localhost:8089/audio/episode-1.mp3"), shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void podcast9RemembersAStreamWithoutStatusPageAndAsksItNoMore() throws Exception {
		PodcastHostProcess.start();
		bindServices();
		// Runs the info dialog's AsyncTask inline, so its host request is made within the asked
		// block.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The host's audio/7.html is no status page.
		String stream = "http://localhost:8089/audio/live";
		// A single stream track with an empty description.
		Playlist saved = new Playlist.PlaylistExpander("Podcast_1609616200_239d317f2e/podcast_playlist_9", "Podcast 9")
				.expand(new String[] {stream}, new String[] {"Live"}, new String[] {""}, new String[] {"stream"}).build();
		new Playlist.PlaylistLoader(saved).save(app, "Podcast_1609616200_239d317f2e_playlist.json");
		// Building the list screen starts the manager's intents, which are taken from the queue
		// below.
		Podcast_1609616200_239d317f2e list = Robolectric.buildActivity(Podcast_1609616200_239d317f2e.class).setup().get();
		Podcast_1609616200_239d317f2e_PlaylistManager manager =
				Robolectric.buildService(Podcast_1609616200_239d317f2e_PlaylistManager.class).create().get();
		// Only intents addressed to the manager class are handled; the rest are dropped from the
		// queue.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (manager.getClass().getName().equals(intent.getComponent().getClassName())) {
				manager.onHandleIntent(intent);
			}
		}
		// The loaded playlist reaches the list.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> asked = PodcastHostProcess.asked(() -> {
			// Two rounds: the first may ask the host, the second must reuse what was remembered.
			for (int request = 0; request < 2; request++) {
				// Robolectric prepares a managed dialog only as it creates it: the info dialog is dropped first.
				list.removeDialog(2);
				// Group 6, id 0, as on podcast 18's list, opens the info dialog.
				list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 0, 0, ""));
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals("Live", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
			}
		});
		// One request across both dialogs: the stream was asked once and not asked again.
		assertEquals(Arrays.asList("/audio/7.html"), asked);
	}
}
