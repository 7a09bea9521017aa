package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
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

/**
 * Podcast 5 reads a live stream's status through its own small class (ProgressCallbackAdapter): a live stream without
 * a status page is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5TrackInfoTest {

	private Podcast_1609587245_4e72c61693 list;

	/** What the list's "track info" entry does for the item: the dialog fetches, then shows the info. */
	private String trackInfo(AudioItem item, int id) {
		list.removeDialog(2);
		list.trackInfoItem = item;
		list.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		TextView text = ShadowDialog.getLatestDialog().findViewById(id);
		return text.getText().toString();
	}

	@Test
	public void aLiveStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		PodcastHostProcess.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Track info needs neither the player nor the cache.
		for (Class<?> service : new Class<?>[] {AudioService.class, AudioCacheService.class}) {
			shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), service));
		}
		list = Robolectric.buildActivity(Podcast_1609587245_4e72c61693.class).setup().get();
		AudioItem stream = new AudioItem("http://localhost:8089/audio/page.html", AudioItem.Type.STREAM);
		stream.title = "Live";
		List<String> asked = PodcastHostProcess.asked(() -> {
			for (int request = 0; request < 2; request++) {
				assertEquals("Live", trackInfo(stream, R.id.title_text));
			}
		});
		assertEquals(Arrays.asList("/audio/7.html"), asked);
	}
}
