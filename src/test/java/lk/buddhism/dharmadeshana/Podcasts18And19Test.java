/*
 * Robolectric tests of the list and episode screens of podcasts 18 and 19, run against one
 * ServiceHost that creates AudioCacheService and AudioService and binds them so the screens reach
 * those instances. Before each test, the podcast host process is started, external storage is
 * mounted, every media source is a two-minute track, and AsyncTasks run on the calling thread.
 * Screens are opened through open, which records each controller for tearDown and then lets the
 * host deliver every service intent the screen started before the test inspects it.
 */
package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The paths of podcasts 18 and 19 that the other podcasts' screens do not take. */
@RunWith(RobolectricTestRunner.class)
public class Podcasts18And19Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		PodcastHostProcess.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MediaInfo takes the duration and the preparation delay: 120000 ms is two minutes,
		// prepared with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
		// With the task body run inline, its result is in place by the time the next test line
		// runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Both cache entries are set before host.service creates AudioCacheService below.
		AudioCacheService.putCache("audio_cache.dat", null);
		AudioCacheService.putCache("Podcast_1609617447_97b048f394_cache.dat", null);
		// Cache service first, then the audio service; each is created once and kept by the host.
		host.service(AudioCacheService.class.getName());
		host.service(AudioService.class.getName());
	}

	/** The screens' receivers go at the end: the local broadcasts of later tests reach every screen still registered. */
	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop();
		}
	}

	/**
	 * setup takes the screen through create, start and resume; runServices must follow, or the
	 * intents the screen started would still be queued when the test asserts.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		host.runServices();
		return screen.get();
	}

	/** The episode screen's context menu, as a long press on its play button opens it. */
	private static ContextMenuBuilder contextMenu(Activity episode) {
		ContextMenuBuilder menu = new ContextMenuBuilder(episode);
		episode.findViewById(R.id.play).createContextMenu(menu);
		return menu;
	}

	/**
	 * A hidden field reads as "", so a field the dialog leaves out compares equal to the empty
	 * string.
	 */
	private static String text(View root, int id) {
		TextView view = root.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void podcast18EpisodeOffersDeleteOnceTheFileIsStored() throws Exception {
		// A null intent opens the list with no extras.
		Podcast_1609617447_97b048f394 list = open(Podcast_1609617447_97b048f394.class, null);
		// Clicking row 0 starts the episode screen; its intent is taken as the next started
		// activity.
		list.onItemClick(0);
		Activity episode = open(Podcast_1609617447_97b048f394_Episode.class, shadowOf(list).getNextStartedActivity());
		// Before the download, item id 19 is not in the menu.
		assertNull(contextMenu(episode).findItem(19));
		// The download is handled only once runServices delivers the cache service's intents.
		shadowOf(episode).clickMenuItem(R.id.download);
		host.runServices();
		assertNotNull(contextMenu(episode).findItem(19));
	}

	@Test
	public void podcast18ShowsTitleAndDescriptionOfAnAssetItCannotOpen() throws Exception {
		// One track of type asset, whose file the test name says the app cannot open.
		Playlist saved = new Playlist.PlaylistExpander("Podcast_1609617447_97b048f394/podcast_playlist_18", "Podcast 18")
				.expand(new String[] {"missing.mp3"}, new String[] {"Missing"}, new String[] {"Not packaged"}, new String[] {"asset"}).build();
		// Saved under the podcast's playlist file name, which the list screen reads when it opens.
		new Playlist.PlaylistLoader(saved).save(app, "Podcast_1609617447_97b048f394_playlist.json");
		Podcast_1609617447_97b048f394 list = open(Podcast_1609617447_97b048f394.class, null);
		// Passes an item of group 6 with id 0 straight to the screen, as a context-menu choice
		// would arrive.
		list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 0, 0, ""));
		// The info dialog is shown only once the main looper has run its queued work.
		shadowOf(Looper.getMainLooper()).idle();
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Missing", text(info, R.id.title_text));
		assertEquals("Not packaged", text(info, R.id.description_text));
		assertEquals("", text(info, R.id.artist_text));
	}

	@Test
	public void podcast19StartsNoLoadWhileItsManagerIsLoadingOrExpanding() throws Exception {
		// SAVED is the control case: it must start a load while the other two must not.
		for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVED}) {
			// The status is committed before the screen is built, so the screen reads it in
			// onCreate.
			app.getSharedPreferences("lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager", 0).edit()
					.putString("STATUS", status.name()).commit();
			// Kept in screens so tearDown pauses and stops every copy of the screen.
			screens.add(Robolectric.buildActivity(Podcast_1609617574_7d790c6d75.class).setup());
			boolean loads = false;
			// The queue is drained each round, so a round sees only the intents its own screen
			// started.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				loads |= Podcast_1609617574_7d790c6d75_PlaylistManager.ACTION_LOAD.equals(intent.getAction());
			}
			// The status name is the failure message, naming the round that went wrong.
			assertEquals(status.name(), status == PlaylistStatus.SAVED, loads);
		}
	}
}
