/*
 * Opens podcast 15's list activity with its audio and cache services run by ServiceHost, then asks
 * for track info three times: for a stream, for an asset that isn't packaged and for no item. The
 * stream and the asset show their own title (and, for the asset, its description), and a null item
 * brings up the unable_to_get_track_info toast. AsyncTasks run inline, and idling the main looper
 * lets the fetch finish before each dialog is read.
 */
package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast 15 gets its track info through its own small classes (_DownloadListener, _ShowTrackInfo,
 * _UnableToGetTrackInfo): their failure paths. A live stream without a status page is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast15TrackInfoTest {

	/**
	 * Set once the activity is built; trackInfo relies on it.
	 */
	private Podcast_1609617086_d239fe7c99 list;

	/** What the list's "track info" entry does for the item: the dialog fetches, then shows the info. */
	private void trackInfo(AudioItem item) {
		// Dropping dialog 2 first makes it be built anew, so it is prepared with this item instead
		// of the last one shown.
		list.removeDialog(2);
		list.pendingItem = item;
		list.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String info(int id) {
		// Reads from the latest dialog, so it is meant for use right after trackInfo.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void aStreamWithoutStatusPageAMissingAssetAndNoItem() throws Exception {
		PodcastHostProcess.start();
		// AsyncTasks run on the calling thread, so each fetch has finished by the time the looper
		// is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ServiceHost host = new ServiceHost();
		// Services are registered before the activity is built and run after it, so the binds that
		// the activity makes on creation are served.
		host.service(AudioService.class.getName());
		host.service(AudioCacheService.class.getName());
		list = Robolectric.buildActivity(Podcast_1609617086_d239fe7c99.class).setup().get();
		host.runServices();

		AudioItem stream = new AudioItem("http://localhost:8089/audio/page.html", AudioItem.Type.STREAM);
		stream.title = "Live";
		// Across two requests for the same stream, the host is asked for exactly one path, so the
		// second request doesn't fetch again.
		List<String> asked = PodcastHostProcess.asked(() -> {
			for (int request = 0; request < 2; request++) {
				trackInfo(stream);
				assertEquals("Live", info(R.id.title_text));
			}
		});
		assertEquals(Arrays.asList("/audio/7.html"), asked);

		AudioItem asset = new AudioItem("missing.mp3", AudioItem.Type.ASSET);
		asset.title = "Gone";
		asset.description = "Not packaged";
		trackInfo(asset);
		assertEquals("Gone", info(R.id.title_text));
		assertEquals("Not packaged", info(R.id.description_text));

		// With no item, the dialog has nothing to show, and the toast is checked instead.
		trackInfo(null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
