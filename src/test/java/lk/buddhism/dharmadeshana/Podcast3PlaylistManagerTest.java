package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Podcast 3's manager reads its saved playlist back: it once took every load for a cancelled one.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast3PlaylistManagerTest {

	private static final String ACTION = "lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.action.";
	private static final String EXTRA = "lk.buddhism.dharmadeshana.PlaylistManager.extra.";
	private static final String FILE = "Podcast_1609586879_75b10721b2_playlist.json";

	@Test
	public void anExpandedPlaylistIsSavedAndLoadsBackFresh() throws Exception {
		PodcastHostProcess.start();
		Context app = RuntimeEnvironment.getApplication();
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
		skeleton.path = "Podcast_1609586879_75b10721b2/podcast_playlist_3";
		Podcast_1609586879_75b10721b2_PlaylistManager.setLoadedPlaylist(skeleton.build());
		Podcast_1609586879_75b10721b2_PlaylistManager manager = Robolectric.buildService(Podcast_1609586879_75b10721b2_PlaylistManager.class).create().get();
		manager.onHandleIntent(new Intent(ACTION + "EXPAND").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1609586879_75b10721b2_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1609586879_75b10721b2_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1609586879_75b10721b2_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1609586879_75b10721b2_track_types));
		Playlist saved = Podcast_1609586879_75b10721b2_PlaylistManager.getLoadedPlaylist();
		assertEquals(PlaylistStatus.SAVED, Podcast_1609586879_75b10721b2_PlaylistManager.readStatus(manager));

		manager.onHandleIntent(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		Playlist loaded = Podcast_1609586879_75b10721b2_PlaylistManager.getLoadedPlaylist();
		assertEquals(PlaylistStatus.FRESH, Podcast_1609586879_75b10721b2_PlaylistManager.readStatus(manager));
		assertNotSame(saved, loaded);
		assertEquals(4, loaded.size());
		assertEquals("http://localhost:8089/audio/episode-2.mp3", loaded.getUri(1));
	}
}
