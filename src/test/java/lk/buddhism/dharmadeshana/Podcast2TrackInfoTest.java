package lk.buddhism.dharmadeshana;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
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
 * Podcast 2's track info of a file shows the file's own tags, where the other podcasts show the item's title: the
 * episode's tags are registered as the audio device would read them.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast2TrackInfoTest {

	private static final String PODCAST = "Podcast_1609586784_2f2e2cee93";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();

	@Test
	public void theTrackInfoOfAnEpisodeShowsTheTagsOfItsFile() throws Exception {
		PodcastHostProcess.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheService.putCache("audio_cache.dat", null);
		DataSource episode = DataSource.toDataSource("http://localhost:8089/audio/episode-1.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(episode, METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(episode, METADATA_KEY_ARTIST, "Tagged artist");
		for (Class<?> bound : new Class<?>[] {AudioCacheService.class, AudioService.class}) {
			Service service = service(bound);
			for (String action : new String[] {"lk.buddhism.dharmadeshana.audio.action.START", "lk.buddhism.dharmadeshana.AudioCache.action.START"}) {
				Intent bind = new Intent(action, null, app, bound);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
			}
		}
		Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		((ListView) dashboard.findViewById(R.id.podcasts)).performItemClick(null,
				Arrays.asList(app.getResources().getStringArray(R.array.dashboard_podcasts)).indexOf(PODCAST), 0);
		Activity list = Robolectric.buildActivity(Podcast_1609586784_2f2e2cee93.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
		runServices();

		// The row's "Track info" entry: group 6, the row as its id.
		list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 0, 0, ""));
		runServices();
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Tagged title", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tagged artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
	}

	private Service service(Class<?> type) throws Exception {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
			services.put(type, service);
			if (service instanceof IntentService) {
				shadowOf(looper(service)).pause();
			}
		}
		return service;
	}

	private static Looper looper(Service service) throws Exception {
		Field field = IntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		return (Looper) field.get(service);
	}

	/** Delivers the started intents to their services, and lets the intent services work, until none is left. */
	private void runServices() throws Exception {
		for (int round = 0; round < 30; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean started = false;
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				Service service = service(Class.forName(intent.getComponent().getClassName()));
				if (service instanceof IntentService || intent.getAction() != null && !intent.getAction().endsWith(".action.START")) {
					service.onStartCommand(intent, 0, round);
					started = true;
				}
			}
			for (Service service : services.values()) {
				if (service instanceof IntentService) {
					shadowOf(looper(service)).idle();
				}
			}
			if (!started) {
				return;
			}
		}
	}
}
