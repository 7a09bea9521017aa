/*
 * Drives the podcast playlist manager service directly through onHandleIntent, using EXPAND, LOAD
 * and CANCEL intents, and reads the resulting status with getStatus. setUp starts the host
 * process, creates the service and installs a skeleton playlist whose path is the podcast's
 * folder. Expanding fills that playlist from the track resource arrays and the feed, then saves it
 * to FILE. Loading reads FILE back, and its max age decides between FRESH and STALE. The current
 * playlist is static on the manager class, so each step sees what the step before it left.
 */
package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix for actions: EXPAND, LOAD and CANCEL are appended to it.
	 */
	private static final String ACTION = "lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.action.";
	/**
	 * Prefix for extra keys, such as FILENAME and MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA = "lk.buddhism.dharmadeshana.PlaylistManager.extra.";
	private static final String FILE = "Podcast_1609388189_baf9660ba7_playlist.json";
	private Podcast_1609388189_baf9660ba7_PlaylistManager manager;

	@Before
	public void setUp() throws Exception {
		// The expanded playlist is expected to hold episodes whose URIs are on localhost:8089, so
		// the host has to be listening before any expand.
		PodcastHostProcess.start();
		manager = Robolectric.buildService(Podcast_1609388189_baf9660ba7_PlaylistManager.class).create().get();
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		skeleton.path = "Podcast_1609388189_baf9660ba7/podcast_playlist_1";
		Podcast_1609388189_baf9660ba7_PlaylistManager.setCurrentPlaylist(skeleton.build());
	}

	private Intent expand() {
		// SAVE_AFTER_EXPANDING makes the expand write FILE as well, which is why the first test
		// expects SAVED right after it.
		return new Intent(ACTION + "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1609388189_baf9660ba7_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1609388189_baf9660ba7_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1609388189_baf9660ba7_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1609388189_baf9660ba7_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private PlaylistStatus status() {
		return Podcast_1609388189_baf9660ba7_PlaylistManager.getStatus(manager);
	}

	private void load(String file, long maxAge) {
		manager.onHandleIntent(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", file)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
	}

	@Test
	public void expandsTheFeedBesideAssetAndStreamThenSavesAndLoadsAgain() {
		manager.onHandleIntent(expand());
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = Podcast_1609388189_baf9660ba7_PlaylistManager.getCurrentPlaylist();
		// 86400000 ms is 24 hours, so a file saved a moment ago counts as FRESH.
		load(FILE, 86400000L);
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = Podcast_1609388189_baf9660ba7_PlaylistManager.getCurrentPlaylist();
		// A different object proves that the load replaced the current playlist with one read from
		// the file, instead of keeping the expanded one.
		assertNotSame(expanded, loaded);
		// Rows 0 and 1 are feed episodes, row 2 is an asset and row 3 a live stream; titles,
		// durations and the folder all survive the save-and-load round trip.
		assertEquals(4, loaded.size());
		assertEquals("http://localhost:8089/audio/episode-1.mp3", loaded.getUri(0));
		assertEquals("Episode 2", loaded.getItem(1).title);
		assertEquals(95, loaded.getItem(1).duration);
		assertEquals(65, loaded.getItem(0).duration);
		assertEquals(true, loaded.getItem(2).isAsset());
		assertEquals(true, loaded.getItem(3).isLiveStream());
		assertEquals("Podcast_1609388189_baf9660ba7/podcast_playlist_1", loaded.folder);
	}

	@Test
	public void staleAndMissingFilesAreNotLoaded() throws Exception {
		manager.onHandleIntent(expand());
		// After sleeping 20 ms, the file is older than the 10 ms max age below, so the load
		// reports STALE.
		Thread.sleep(20);
		load(FILE, 10L);
		assertEquals(PlaylistStatus.STALE, status());
		load("missing.json", 0L);
		assertEquals(PlaylistStatus.NOT_FOUND, status());
	}

	@Test
	public void cancelStopsTheWork() {
		manager.onHandleIntent(expand());
		// Cancel goes through onStartCommand rather than onHandleIntent; the load that follows
		// then ends as CANCELLED_LOADING, so the cancel still holds for that later load.
		manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
		load(FILE, 0L);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
	}
}
