package lk.buddhism.dharmadeshana;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Screens bind it with the START action and
 * control it with PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION = "lk.buddhism.dharmadeshana.audio.action.";
	private static final String EXTRA = "lk.buddhism.dharmadeshana.extra.";
	private static final String BROADCAST = "lk.buddhism.dharmadeshana.broadcast.";

	/** The playlists the managers loaded, by id, so a PLAY that names one finds it after a restart. */
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();
	private static volatile AudioService running;

	/** Set to 2 by the podcast screens; sent back in STATE_CHANGED. */
	public int playerType;
	public PlaybackState state = PlaybackState.Stopped;
	/** The index of the loaded track in the playlist, -1 when none. */
	public int trackIndex = -1;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean streaming;
	private boolean active;
	private int pendingSeek = -1;
	/** A PLAY for a playlist that is being loaded: it plays once the manager has loaded it. */
	private Intent pendingPlay;
	private AudioCacheService cacheService;
	private Handler handler;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = binder == null ? null : (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcastPosition(getPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		running = this;
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onDestroy() {
		running = null;
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				if (getNextAction().equals(action)) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
				} else {
					playlist.previous();
				}
				if (state == PlaybackState.Stopped) {
					broadcastTrackChanged(playlist.getCurrentIndex());
				} else {
					startTrack(playlist.getCurrentIndex(), -1);
				}
			}
		}
		return START_NOT_STICKY;
	}

	private void onPlay(Intent intent) {
		if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		}
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			Playlist known = playlists.get(playlistId);
			if (known != null) {
				setPlaylist(known);
			} else {
				// The playlist is read from its file first; onPlaylistLoaded then plays it.
				PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
				if (load != null) {
					pendingPlay = intent;
					try {
						load.send();
					} catch (PendingIntent.CanceledException e) {
						pendingPlay = null;
					}
					return;
				}
			}
		}
		if (playlist == null) {
			broadcastError(getString(R.string.no_track));
			return;
		}
		// Without a current track the playlist starts at its first.
		int index = Math.max(0, intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
		int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
		if (index == trackIndex && state != PlaybackState.Stopped) {
			if (seekTo >= 0) {
				seekTo(seekTo);
			}
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
		} else {
			startTrack(index, seekTo);
		}
	}

	/** Loads the track at the index and plays it: an asset, local or cached file directly, else the URL. */
	private void startTrack(int index, int seekTo) {
		releasePlayer();
		if (!playlist.isValidIndex(index)) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		trackIndex = index;
		currentItem = playlist.getItem(index);
		pendingSeek = seekTo;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			if (currentItem.isAsset()) {
				String name = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor fd = getAssets().openFd(name);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else if (currentItem.isLocalFile()) {
				player.setDataSource(currentItem.uri.startsWith("file://") ? currentItem.uri.substring(7) : currentItem.uri);
			} else if (cacheService != null && cacheService.hasFile(currentItem.uri)) {
				player.setDataSource(cacheService.getFilePath(currentItem.uri));
			} else {
				streaming = true;
				player.setDataSource(currentItem.uri);
			}
			broadcastTrackChanged(index);
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.getMessage());
		}
	}

	/** The Stopped broadcast still names the track that stopped. */
	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		trackIndex = -1;
		currentItem = null;
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (pendingSeek > 0) {
			mp.seekTo(pendingSeek);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At the end of a track the playlist's repeat and shuffle modes choose the next one. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
		if (playlist.getCurrentIndex() < 0) {
			stop();
		} else {
			startTrack(playlist.getCurrentIndex(), -1);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + "/" + extra);
		return true;
	}

	private void fail(String reason) {
		String uri = currentItem != null ? currentItem.uri : "";
		stop();
		broadcastError(getString(R.string.playback_error, uri, reason));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
		send(intent);
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
		if (newState == PlaybackState.Playing) {
			handler.removeCallbacks(positionUpdater);
			positionUpdater.run();
		}
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
		send(intent);
	}

	private void broadcastTrackChanged(int index) {
		send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
	}

	private void broadcastError(String message) {
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** Records a playlist a manager has read; a PLAY waiting for it starts now. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		if (loaded == null || loaded.id == null) {
			return;
		}
		playlists.put(loaded.id, loaded);
		final AudioService service = running;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					Intent play = service.pendingPlay;
					if (play != null && loaded.id.equals(play.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
						service.pendingPlay = null;
						service.onPlay(play);
					}
				}
			});
		}
	}

	/** A playlist a manager has just expanded: the copy recorded under its id is outdated now. */
	public static void onPlaylistExpanded(Playlist expanded) {
		if (expanded != null && expanded.id != null) {
			playlists.remove(expanded.id);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Replaces the playlist; a track that plays goes on, found again in the new list by its uri. */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		if (playlist != null && currentItem != null) {
			trackIndex = playlist.indexOf(currentItem);
			if (trackIndex >= 0) {
				playlist.setCurrentIndex(trackIndex);
			}
			playlist.playbackState = state;
		}
	}

	/** The loaded track, or AudioItem.empty() when there is none. */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	/** The track is prepared, so its duration and position are valid. */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** Position in ms. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : 0;
	}

	/** Duration in ms. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : 0;
	}

	public void seekTo(int ms) {
		if (isPrepared()) {
			player.seekTo(ms);
			broadcastPosition(ms);
		} else {
			pendingSeek = ms;
		}
	}

	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	public boolean isPlayingLocalFile() {
		return currentItem != null && !streaming;
	}

	public String getNowPlayingText() {
		if (isStopped() || currentItem == null) {
			return getString(R.string.no_track);
		}
		return currentItem.title != null && !"".equals(currentItem.title) ? currentItem.title : currentItem.uri;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public int getPlayerType() {
		return playerType;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/** Marks the service as taken over by a screen. */
	public void setActive(boolean active) {
		this.active = active;
	}
}
