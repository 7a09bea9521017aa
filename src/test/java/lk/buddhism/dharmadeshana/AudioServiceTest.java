package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String BROADCAST = "lk.buddhism.dharmadeshana.broadcast.";
	private static final String EXTRA = "lk.buddhism.dharmadeshana.extra.";
	private final List<Intent> received = new ArrayList<>();

	private void send(AudioService service, String action, int startId) {
		service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", 0), 0, startId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : received) {
			found = (BROADCAST + action).equals(intent.getAction()) ? intent : found;
		}
		return found;
	}

	@Test
	public void playsPausesSeeksGoesToTheNextTrackAndStops() throws Exception {
		PodcastHostProcess.start();
		for (String name : new String[] {"episode-1", "episode-2"}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/audio/" + name + ".mp3"),
					new ShadowMediaPlayer.MediaInfo(120000, 0));
		}
		Context app = RuntimeEnvironment.getApplication();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast_1609388189_baf9660ba7/podcast_playlist_1", "Talks");
		Playlist playlist = expander.fromResources(app, R.array.Podcast_1609388189_baf9660ba7_track_files,
				R.array.Podcast_1609388189_baf9660ba7_track_titles, R.array.Podcast_1609388189_baf9660ba7_track_descriptions,
				R.array.Podcast_1609388189_baf9660ba7_track_types).build();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED"}) {
			filter.addAction(BROADCAST + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);

		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent("lk.buddhism.dharmadeshana.audio.action.START"));
		assertSame(service, binder.serviceReference.get());
		service.setPlaylist(playlist);
		service.playerType = 2;
		send(service, service.getPlayAction(), 1);
		assertEquals("Playing", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		assertEquals(2, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", 0));
		AudioItem playing = last("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM");
		assertEquals("Episode 1", playing.title);
		assertEquals(true, service.isStreaming());
		assertEquals("Episode 1", service.getNowPlayingText());

		send(service, service.getPauseAction(), 2);
		assertEquals("Paused", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		service.seekTo(30000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
		assertEquals(playing.uri, last("POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));

		send(service, service.getNextAction(), 3);
		assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertEquals("http://localhost:8089/audio/episode-2.mp3", service.getCurrentItem().uri);

		send(service, service.getStopAction(), 4);
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		assertEquals(-1, service.trackIndex);
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
	}
}
