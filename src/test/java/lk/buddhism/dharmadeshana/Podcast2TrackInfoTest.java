package lk.buddhism.dharmadeshana;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast 2's track info of a file shows the file's own tags, where the other podcasts show the item's title (the
 * episode's tags are registered as the audio device would read them), with the item's description and none of the
 * live stream's status shown before it.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast2TrackInfoTest {

	private static final String PODCAST = "Podcast_1609586784_2f2e2cee93";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();

	@Test
	public void theTrackInfoOfAnEpisodeShowsTheTagsOfItsFile() throws Exception {
		PodcastHostProcess.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheService.putCache("audio_cache.dat", null);
		DataSource episode = DataSource.toDataSource("http://localhost:8089/audio/episode-1.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(episode, METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(episode, METADATA_KEY_ARTIST, "Tagged artist");
		host.service(AudioCacheService.class.getName());
		host.service(AudioService.class.getName());
		Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		((ListView) dashboard.findViewById(R.id.podcasts)).performItemClick(null,
				Arrays.asList(app.getResources().getStringArray(R.array.dashboard_podcasts)).indexOf(PODCAST), 0);
		Activity list = Robolectric.buildActivity(Podcast_1609586784_2f2e2cee93.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
		host.runServices();

		// The live stream's info first (the last row), then the episode's: the "Track info" entry is group 6, the row its id.
		list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 3, 0, ""));
		host.runServices();
		list.removeDialog(2);
		list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 0, 0, ""));
		host.runServices();
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Tagged title", text(info, R.id.title_text));
		assertEquals("Tagged artist", text(info, R.id.artist_text));
		assertEquals("The first talk of podcast 2.", text(info, R.id.description_text));
		assertEquals("", text(info, R.id.shoutcast_text));
	}

	private static String text(View root, int id) {
		TextView view = root.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}
}
