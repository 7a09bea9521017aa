/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download or delete its audio. In onStart it binds AudioService for playback and
 * AudioCacheService for downloaded files and saved positions, and registers three local broadcast
 * receivers; onStop unbinds and unregisters all of them. The shown track is trackIndex within
 * playlist, and most playback actions only act when the service holds this same playlist and its
 * track index equals trackIndex. showTrack fills the text views and then refreshes the seek bar,
 * menu items and play/pause state from whichever services are bound. Service connections arrive
 * asynchronously, so each connection callback re-runs the parts of that refresh that depend on it.
 */
package lk.buddhism.dharmadeshana;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * An activity representing a single Episode detail screen.
 */
public class Podcast_1609616355_d1cfa5a1d5_Episode extends AndromoActivity {

    /**
     * Read by the context menu and onPrepareOptionsMenu; while false, no download entries are
     * offered in either menu.
     */
    private static boolean downloadsEnabled = true;
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();


	/**
	 * -1 means not resolved yet; onCreate fills it once from ActivityUtils.getActivityIndex, and
	 * showTrack reads it to build an activity name.
	 */
	int themeId = -1;

    /**
     * Index of the shown episode in playlist, or -1 when none is shown. It is saved under "Track"
     * in onSaveInstanceState and read back in onCreate, and it is compared with the service's
     * track index to decide whether playback controls apply to this screen.
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;

    /**
     * Overwritten in onStart from PodcastPreferences; used by the play button and context item 15,
     * while context item 14 always passes STREAM.
     */
    private PlayMode playbackSource = PlayMode.STREAM;
    /**
     * Runs the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();
	/**
	 * Color applied to the play/pause icons and the time, status, track and date texts; applyTint
	 * replaces it.
	 */
	private int tintColor = -536870913;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * True from the bindService call until onStop, so onStart does not bind a second time while a
     * bind is still pending.
     */
    private boolean bindingAudio;
    private boolean serviceConnected;
    private AudioService audioService;
    /**
     * Receives the bound AudioService and reconciles its playlist with this screen's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; if get() yields null
            // nothing below runs and serviceConnected stays false.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) return;
            serviceConnected = true;
            // Done first so the seek bar shows the service's live position before the playlist is
            // reconciled.
            updateSeekBar();
            // With a playlist of our own, decide whether to take the service's copy, hand ours to
            // the service, or leave the service's other playlist alone.
            if (playlist != null) {
				Playlist loadedPlaylist = audioService.getPlaylist();
				if ((loadedPlaylist != null) && (loadedPlaylist.size() != 0)) {
					// already have a playlist loaded
					if (playlist.isSamePlaylist(loadedPlaylist)) {
						// the playlist loaded is for this podcast
						playlist = loadedPlaylist;
					} else {
						// don't override another playlist that is still preparing, playing or paused
						if ((loadedPlaylist.playbackState != AudioService.PlaybackState.Preparing) && (loadedPlaylist.playbackState != AudioService.PlaybackState.Playing) && (loadedPlaylist.playbackState != AudioService.PlaybackState.Paused)) {
							// Only a playlist that is not Preparing, Playing or Paused is
							// replaced, so audio that another screen started keeps going.
							audioService.setPlaylist(playlist);
							// Player type 2 is the same value this screen passes in every PLAY
							// intent and checks in the STATE_CHANGED broadcast.
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The options menu is rebuilt because the goto-current-track item depends on the
				// now bound service.
				supportInvalidateOptionsMenu();

                // If the service is paused on the shown track, the current time starts blinking,
                // the same way a Paused broadcast shows it.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                	AudioItem item = playlist.getCurrentItem();
                	if ((item != null) && (item.isSameAs(audioService.getCurrentItem()))) startBlinking(); // just update the UI to the paused state
				}

            } else {
				// Without a playlist of our own, the service's playlist is adopted only when it is
				// non-empty and was set with player type 2.
				Playlist loadedPlaylist = audioService.getPlaylist();
				if ((loadedPlaylist != null) && (loadedPlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
					// adopt the service's playlist if it was created by this activity
                	String packageName = Podcast_1609616355_d1cfa5a1d5_Episode.this.getClass().getName();
                	// Matches when this class name equals the playlist's activityClassName, or
                	// when it contains ownerName as a substring.
                	if ((packageName.equals(loadedPlaylist.activityClassName)) || (packageName.contains(loadedPlaylist.ownerName))) {
                		playlist = loadedPlaylist;
                		// The screen jumps to the track the service is currently on.
                		showTrack(playlist.getCurrentIndex());
					}
				}
            }
        }

        // Clears the reference so every later check treats playback as unavailable until the next
        // bind.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
            audioService = null;
        }
    };

    private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Receives the bound AudioCacheService, which holds download states and saved playback
	 * positions per uri.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			// Set even when the reference is null, so onStop still unbinds.
			cacheBound = true;
			if (cacheService != null) {
				// Selects the shared cache file, then calls loadIfNotFound with this podcast's own
				// cache file name; onStart repeats both calls when the service is already bound.
				cacheService.switchTo("audio_cache.dat");
				cacheService.loadIfNotFound("Podcast_1609616355_d1cfa5a1d5_cache.dat");

				if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The status text is shown from the cache state as soon as the cache is
                        // available, because showTrack may have run before the bind finished.
                        updateCacheStatus(item.uri);

                        // see if this item is the one the service is currently handling
                        boolean isCurrentItem = ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
                        // When the service is on this very track, the seek bar already shows the
                        // live position, so the saved one is not restored over it.
                        if (!isCurrentItem) {
                            // restore the saved playback position
                            restoreDownloadProgress(item.uri);
                        }
                    }

					// Download, cancel and delete visibility all depend on cacheService, so they
					// are recomputed now that it exists.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Cleared so that helpers such as getCacheStatus fall back to NONE and menu actions
			// fall back to sending intents.
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Toggled on each tick of blinkTimer; the current value is applied first and then flipped, so
	 * the text alternates between visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Blinks the current-time text while playback is paused; startBlinking and stopBlinking drive
	 * it, and onDestroy stops it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Last toolbar background color from onToolbarSwatchReady, reused for the controls and header
	 * backgrounds.
	 */
	private int toolbarColor;

	private SeekBar seekBar;
	private TextView currentTimeText;
    private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private Playlist playlist;

	/**
	 * Looks the seek bar up lazily, because onStop sets seekBar to null and the next caller must
	 * find it again.
	 */
	private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

    @Override
    protected void setContentView() {
        // Supplies the episode layout that holds the controls stub, text views and ad area.
        setContentView(R.layout.audio_episode_main);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609616355_d1cfa5a1d5_activity_title);
    }

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names are read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared NavigationHelper for the "material" style.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // broadcastManager must be set here because onStart registers the receivers with it and
        // onStop unregisters them.
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1609616355_d1cfa5a1d5_activity_title);

        // The controls layout is inflated into the music_controls stub; if no view results, the
        // stub is hidden.
        ViewStub holder = (ViewStub) findViewById(R.id.music_controls);
        View inflated = null;
        if (holder != null) {
            holder.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            holder.setInflatedId(View.NO_ID);
            inflated = holder.inflate();
            if (inflated == null) {
                holder.setVisibility(View.GONE);
            }
        }

		// Each button also gets a context menu, so a long press opens the menu built in
		// onCreateContextMenu.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (themeId == -1) themeId = ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5");

		// Only trackIndex is restored here; onStart shows that track once it has loaded the
		// playlist.
		if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

		if ((playlist != null) && (trackIndex == -1)) {
            // activity was not recreated from saved state, so check to see if a track to play was passed to the activity
            Intent intent = getIntent();
            if (intent != null) {
				int trackIndexToPlay = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1609616355_d1cfa5a1d5_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndexToPlay);
			}
        }

		findViewById(R.id.contentAdLayout);

		AdManager.loadAd();

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyTint read the tint color from the toolbar theme.
		applyTint(-1);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if ((cacheService == null) || (playlist == null)) return;

		AudioItem item = playlist.getItem(trackIndex);
		// getCurrentFile is the uri of the item at trackIndex, or "" when there is none.
		if ((item == null) || (!item.isRemote()) || (cacheService.hasFile(getCurrentFile()))) {
			if (audioService == null) {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) addMenuItem(menu, 15, R.string.audio_context_menu_play);
			} else {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) addMenuItem(menu, 15, R.string.audio_context_menu_play);
				if (isCurrentTrackPlaying() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// Download entries appear when the file is not already queued, downloading, downloaded
			// or playing in the cache.
			if (downloadsEnabled && (isQueuedOrDownloadableFile(getCurrentFile()))) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			boolean showStreamingItem = false;
			String fileName = getCurrentFile();
			CacheItem.CacheState state;
			// Stream is offered unless the cache state is STREAMING, DOWNLOADING, DOWNLOADED,
			// PLAYING or PAUSED; for example a QUEUED file can still be streamed.
			if ((cacheService != null) && ((state = cacheService.getStatus(fileName)) != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING) && (state != CacheItem.CacheState.PAUSED)) {
				showStreamingItem = true;
			}
			if (showStreamingItem) addMenuItem(menu, 14, R.string.audio_context_menu_stream);

			if (isCurrentTrackPlaying() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}

		// Rewind is offered only when the bar has moved past 0.
		if ((seekBar != null) && (seekBar.getProgress() > 0)) addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

		// cacheService is known to be non-null here because of the early return above.
		if (cacheService.hasFile(getCurrentFile())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds the item only when no item with that id exists yet, so an id is never listed twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int message) {
		if (menu.findItem(id) == null) menu.add(Menu.NONE, id, Menu.NONE, message);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: {
				if (playlist == null) return true;

				AudioItem playItem = playlist.getItem(trackIndex);
				if (playItem == null) return true;

				// The autoplay PendingIntent takes its request code from RequestCodes.next() and
				// carries the playlist, index and title, so playback of this track can start once
				// the download finishes.
				int playPendingIntentRequestCode = RequestCodes.next();
				PendingIntent autoplayPendingIntent = Podcast_1609616355_d1cfa5a1d5.createPlayPendingIntent(this, playlist, trackIndex, playItem.title, playPendingIntentRequestCode);
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, true, autoplayPendingIntent);
				} else {
					// Without a bound cache service, the same download-and-autoplay request is
					// sent as a DOWNLOAD intent with the uri and PendingIntent as extras.
					Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
					startService(downloadIntent);
				}
				break;
			}
			case 12: {
				if (cacheService != null) {
					// Plain download with no autoplay; the intent fallback below sets AUTOPLAY to
					// false.
					cacheService.requestDownload(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}
			case 13: {
				if (cacheService != null) cacheService.cancelDownload(getCurrentFile());
				return true;
			}
			case 14: {
				playTrack(PlayMode.STREAM);
				break;
			}
			case 15: {
				playTrack(playbackSource);
				break;
			}
			case 16: {
				// Pause is only sent when the service is on this exact track.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			}
			case 17: {
				// Stop applies when the service holds this playlist, even if it is on another
				// track.
				if (isCurrentPlayerActive()) {
					Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: {
				// The service is seeked to 0 and the saved progress of the playlist's current item
				// is zeroed. The visible bar is reset only when that current item is the shown
				// track.
				if (isCurrentPlayerActive()) {
					audioService.seekTo(0);
					if (cacheService != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case 19: {
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentFile());
				} else {
					Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
					startService(downloadIntent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();


		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Starts playback of the shown track using the play mode from preferences.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playbackSource);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service is on the shown track; see pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * True when the service is bound and holds this playlist, whatever track it is on.
	 */
	private boolean isCurrentPlayerActive() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * As isCurrentPlayerActive, and also requires the service's track index to equal trackIndex.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
	}

	/**
	 * startService keeps the audio service running apart from this screen's binding. When not yet
	 * connected it also binds, and the connection callback then refreshes the seek bar; when
	 * connected the bar is refreshed at once.
	 */
	private void startAudioIntent(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			bindingAudio = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	/**
	 * Chooses how to play the item at trackIndex. Local files and assets are sent straight to the
	 * service. Live streams do nothing here. Remote items play from the cache if downloaded, are
	 * streamed in STREAM mode, or otherwise a download is requested. Every play request carries
	 * the seek bar position as SEEK_TO and stores it as saved progress; for example a bar at 90000
	 * sends SEEK_TO 90000 and saves 90000 for the item's uri.
	 */
	private void playTrack(PlayMode playbackType) {
		if (playlist == null) return;
		if (!playlist.isValidIndex(trackIndex)) return;
		// The service receives this playlist before any PLAY intent, so the TRACK_INDEX extra is
		// resolved against this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;
		if (item.isLocalFile()) {
			Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
			if (cacheService != null) cacheService.setProgress(item.uri, seekPosition);
			setCacheStatusText(CacheItem.CacheState.PLAYING);
			startAudioIntent(intent);
			return;
		}

		if (item.isAsset()) {
			Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
			if (cacheService != null) cacheService.setProgress(item.uri, seekPosition);
			setCacheStatusText(CacheItem.CacheState.PLAYING);
			startAudioIntent(intent);
			return;
		}

		if (item.isLiveStream()) {
			return;
		}

		if (!item.isRemote()) return;
		if (cacheService != null) {
			if (cacheService.hasFile(item.uri)) {
				// play file from local drive since it's already downloaded
				Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
				cacheService.setProgress(item.uri, seekPosition);
				// STREAMING is kept when the service is already streaming this very file;
				// otherwise the status shows PLAYING.
				setCacheStatusText(
						((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming()) ?
								CacheItem.CacheState.STREAMING :
								CacheItem.CacheState.PLAYING)
				);
				startAudioIntent(intent);
				return;
			}

			// The file is not downloaded and the user wants to stream it.
			if (playbackType == PlayMode.STREAM) {
				// The file is not downloaded and the user wants to stream it.
				Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
				cacheService.setProgress(item.uri, seekPosition);
				// PLAYING is shown when the service is already playing a local copy of this file;
				// otherwise the status shows STREAMING.
				setCacheStatusText(
						((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingLocalFile()) ?
								CacheItem.CacheState.PLAYING :
								CacheItem.CacheState.STREAMING)
				);
				startAudioIntent(intent);
			} else if (isQueuedOrDownloadableFile(item.uri)) {
				String currentFile = item.uri;
				if ((currentFile == null) || (currentFile.length() <= 0)) return;
				if (StorageUtils.isStorageAvailable()) {
					// The current bar position is saved first, so playback after the download can
					// start from it.
					cacheService.setProgress(item.uri, getSeekPosition());
					boolean gettingContent = cacheService.requestDownload(currentFile, true);
					// A false return from requestDownload is reported to the user with a toast.
					if (!gettingContent) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// Remote items need the cache service for every path above, so without it only a toast
			// is shown.
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the bar's progress in milliseconds, since showTrack sets the max to duration × 1000,
	 * or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	private void pausePlayback() {
		// Acts only when the service is on the shown track; the cache status is set to PAUSED
		// before the PAUSE intent is sent.
		if ((audioService != null) && (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex))) {
			if (cacheService != null) cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			startService(new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

    @Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			// The playlist comes from the podcast's playlist manager, which holds the playlist
			// loaded for this podcast.
			playlist = Podcast_1609616355_d1cfa5a1d5_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null) {
			// A restored trackIndex takes priority over the TRACK_INDEX extra in the intent.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				// activity was not recreated from saved instance state, so check to see if a track to play was passed to the activity
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndexToPlay = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndexToPlay != -1) {
						showTrack(trackIndexToPlay);
					}
				}
			}
		}

		playbackSource = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, with a START action and player type 2, and is not
        // started; startAudioIntent starts it when playback begins.
        if (!serviceConnected && !bindingAudio) {
			bindingAudio = true;
			Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

		// The cache service is both started and bound; BIND_IMPORTANT raises its priority while
		// this screen is bound.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.switchTo("audio_cache.dat");
			cacheService.loadIfNotFound("Podcast_1609616355_d1cfa5a1d5_cache.dat");
		}

		// Each receiver is created only when its field is null, and onStop nulls the field after
		// unregistering, so no receiver is registered twice.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// This also schedules progress updates while playing.
		updateSeekBar(); // this also schedules progress updates while playing
	}

	/**
	 * Cache broadcast receiver, registered in onStart and unregistered in onStop.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Local broadcast manager set in onCreate; all three receivers use it.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			// setIntent makes later getIntent calls in onStart read the new TRACK_INDEX extra.
			setIntent(newIntent);
			// The manager's current playlist replaces ours only when it exists.
			Playlist loadedPlaylist = Podcast_1609616355_d1cfa5a1d5_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
			int trackIndexToPlay = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndexToPlay != -1) {
				showTrack(trackIndexToPlay);
			}
        }
    }

    /**
     * Shows the item at index and makes it the current track. An index with no item changes
     * nothing, including trackIndex. After the texts it refreshes cache status, download progress,
     * seek bar range and position, menu items and play/pause state.
     */
    private void showTrack(int index) {
    	String description;
    	String artist;
    	String determine_artist;
    	String album;
    	String published_at_formatted;
        String title;

		if (playlist == null) return;

		AudioItem item = playlist.getItem(index);
        if (item == null) return;

		trackIndex = index;

		title = item.title;
        description = item.description;

		published_at_formatted = "";
		// A parseable date is shown relative to now at minute resolution with abbreviated units
		// and month; an unparseable one is shown as the raw string.
		if ((item.date != null) && (item.date.length() > 0)) {
			Date date = DateParser.parse(item.date);
			final Date now = new Date();
			final String relativeDate;
			if (date != null) {
				relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				relativeDate = item.date;
			}
			published_at_formatted = relativeDate;
		}

		String track_of_playlist_text;
		artist = "";
		album = "";

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) titleText.setText(title);

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			if ((trackIndex != -1) && (playlist != null)) {
				// Shown 1-based; for example trackIndex 2 in a 10-item playlist passes 3 and 10 to
				// the x_of_y string.
				track_of_playlist_text = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
				trackText.setText(track_of_playlist_text);
				trackText.setVisibility(View.VISIBLE);
			} else {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView publishedAtText = (TextView) findViewById(R.id.date_text);
		if ((published_at_formatted != null) && (published_at_formatted.length() > 0)) {
			if (publishedAtText != null) {
				publishedAtText.setText(published_at_formatted);
				publishedAtText.setVisibility(View.VISIBLE);
			}
		} else {
			if (publishedAtText != null) publishedAtText.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description shows the no_description string.
			descriptionText.setText((description == null) ? getString(R.string.no_description) : description);
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistDivider = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		// artist and album were set to empty strings above, so the combined length is 0 and the
		// artist heading, divider and text are hidden.
		if (((determine_artist = (artist != null ? artist : "")) + (album != null ? album : "")).length() > 0) {
			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(determine_artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
			if (artistDivider != null) artistDivider.setVisibility(View.GONE);
			if (artistText != null) artistText.setVisibility(View.GONE);
		}

		updateCacheStatus(item.uri);
		// The download progress bar stays as it is only while the cache reports DOWNLOADING for
		// this file; in every other state it is hidden.
		if (getCacheStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
		} else {
			hideDownloadProgress();
		}

		// Durations are in seconds and the bar works in milliseconds; for example a duration of
		// 300 sets the max to 300000.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		// restore the saved playback position (after the max, so it is not clamped to the old max)
		restoreDownloadProgress(item.uri);

		// These refreshes read the bound services, so they do nothing useful before the binds
		// complete; the connection callbacks and broadcasts repeat them later.
		updateGotoItem();
		updateDownloadMenuItems();
		updatePlaybackState();

		getActivityTitleForAnalytics();
		StringBuilder sb = new StringBuilder("Podcast (");
		sb.append(ActivityUtils.getActivityName(this, themeId)).append(')');
    }

	/**
	 * Null or empty names never match, so an empty uri does not count as the shown file when
	 * getCurrentFile also returns "".
	 */
	private boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0 && (filename.equals(getCurrentFile())));
	}

	/**
	 * True when the cache service is bound and the file's state is none of QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING; this is the test used to offer a download. Without the service it
	 * returns false.
	 */
	private boolean isQueuedOrDownloadableFile(String fileName) {
		if (cacheService == null) return false;
		CacheItem.CacheState state = cacheService.getStatus(fileName);
		return (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
	}

	/**
	 * True only for QUEUED or DOWNLOADING; used to offer cancelling.
	 */
	private boolean isQueuedOrDownloading(String fileName) {
		if (cacheService == null) return false;
		CacheItem.CacheState state = cacheService.getStatus(fileName);
		return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * True only for DOWNLOADING; updateDownloadMenuItems uses this for cancel visibility while
	 * onPrepareOptionsMenu uses isQueuedOrDownloading.
	 */
	private boolean isDownloading(String fileName) {
		if (cacheService == null) return false;
		CacheItem.CacheState state = cacheService.getStatus(fileName);
		return (state == CacheItem.CacheState.DOWNLOADING);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean playlistMatches = (playlist.isSamePlaylist(audioService.getPlaylist()));
				int currentTrack = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(playlistMatches && (currentTrack != -1) && (currentTrack != trackIndex));
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel need a remote item that is not yet cached; delete needs a remote
			// item that is cached.
			boolean isDownloadable = ((item != null) && (item.isRemote()) && (!cacheService.hasFile(fileName)));
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isQueuedOrDownloadableFile(fileName));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
			}

			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && (item.isRemote()) && cacheService.hasFile(fileName));
			}
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				String toastText = null;
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						// Jumps to the track the playlist marks as current; with no current track
						// or no playlist a toast explains why.
						showTrack(currentTrack);
						return true;
					} else {
						toastText = getString(R.string.no_current_track);
					}
				} else {
					toastText = getString(R.string.error_no_playlist);
				}
				Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.stop:
				if (isCurrentPlayerActive()) {
					Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isCurrentPlayerActive()) {
					audioService.seekTo(0);
					if (cacheService != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.download:
				if (cacheService != null) {
					cacheService.requestDownload(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) cacheService.cancelDownload(getCurrentFile());
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentFile());
				} else {
					Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
					startService(downloadIntent);
				}
				return true;
			// The share text falls back to the activity title without a playlist or when the
			// playlist has no item at trackIndex.
			case R.id.share: {
				// The share text falls back to the activity title without a playlist or when the
				// playlist has no item at trackIndex.
				String title = getTitle().toString();
				AudioItem audioItem = null;

				if (playlist != null) {
					String shareText = "";
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String trackTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String published_at = audioItem.date;

						boolean has_artist = ((artist != null) && (artist.length() > 0));
						boolean has_album = ((album != null) && (album.length() > 0));
						boolean has_published_at = ((published_at != null) && (published_at.length() > 0));

						// Parenthesised details are added when any of artist, album or date
						// exists; for example title "Talk" with artist "A" and no album or date
						// gives "Talk (A)", followed by a space and the uri.
						if (has_artist || has_album || has_published_at) {
							trackTitle += " (";

							if (has_artist) {
								trackTitle += artist;
								if (has_album) trackTitle += ", " + album;
								if (has_published_at) {
									Date date = DateParser.parse(published_at);
									if (date != null) trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (has_album) {
								trackTitle += album;
								if (has_published_at) {
									Date date = DateParser.parse(published_at);
									if (date != null)
										trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (has_published_at) {
								Date date = DateParser.parse(published_at);
								if (date != null)
									trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							trackTitle += ")";
						}

						trackTitle += " ";
						trackTitle += audioItem.uri;
						shareText = trackTitle;
						title = shareText;
					}
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The composed title is wrapped by the listening_to string and sent as plain text
				// to whatever app handles ACTION_SEND.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(sendIntent);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Moves the seek bar once a second while the service plays. It reposts itself only while
	 * playing, so a pause ends the loop, and it stops when seekBar is null after onStop. The
	 * position is shown only when the service is on the shown track; a position of 0 or less shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentItem = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
				if (isCurrentItem) {
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Always looks the seek bar up again, then fills it from one of two sources. If the service is
	 * prepared on the shown track, the range and position come from the service and the
	 * once-a-second updater is scheduled while it plays. Otherwise the bar shows the saved
	 * progress from the cache service, or 0. The change listener and play/pause buttons are
	 * refreshed at the end.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean currentlyPlayingThisActivity = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean currentlyPlayingThisTrack = currentlyPlayingThisActivity && (audioService.trackIndex == trackIndex);
			if (audioService.isPrepared() && currentlyPlayingThisTrack) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTimeText((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");

				if (audioService.isPlaying()) {
                    // to update the progress bar every second
                    seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
				if (cacheService != null && item != null) {
					// Saved progress is in milliseconds, the same unit the bar uses.
					int progress = cacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// The listener is installed again on each call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// User drags are handled only while the audio service is bound. They seek the
					// player only when the service is on this track; otherwise the position is
					// just stored as saved progress, so the next play starts there through
					// getSeekPosition.
					if (fromUser) {
						if (audioService != null) {
							boolean isCurrentlyPlayingThisActivity = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
							boolean isCurrentItem = (isCurrentlyPlayingThisActivity && (audioService.trackIndex == trackIndex));
							if (isCurrentItem) {
                                audioService.seekTo(progress);
                            }
							setCurrentTimeText(TimeFormatter.formatMillis(progress));
							if (cacheService != null) cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The pause button shows only when the service is playing the shown track of this
			// playlist.
			boolean playing = audioService.isPlaying() && (currentlyPlayingThisActivity && (audioService.trackIndex == trackIndex));
			updatePlayPauseButtons(playing);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		// requestSave is called before the unbind below clears cacheService.
		AudioCacheService.requestSave(this, cacheService);
		if (serviceConnected || bindingAudio) {
            unbindService(audioConnection);
            serviceConnected = false;
			bindingAudio = false;
			audioService = null;
        }
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The cached views are cleared so they are looked up again; a null seekBar also ends the
		// progressUpdater loop.
		statusText = null;
		seekBar = null;
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate; -1 is stored when no track was shown.
        outState.putInt("Track", trackIndex);
    }

	@Override
	public void onDestroy() {
		// Stops the blink ticks before the activity goes away.
		if (blinkTimer != null) blinkTimer.stop();
		super.onDestroy();
	}

    @Override
    public void onBackPressed() {
		finish();
        super.onBackPressed();
    }

	private void setStatusText(String statusString) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(statusString);
	}

	/**
	 * STOPPED and READY show an empty status; every other state shows its label.
	 */
	private void setCacheStatusText(CacheItem.CacheState state) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY))
				statusText.setText(""); else statusText.setText(state.getLabel(this));
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setText(timeString);
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(timeString);
	}

	/**
	 * Returns the uri of the item at trackIndex, or "" when there is no playlist or item.
	 */
	private String getCurrentFile() {
		String currentFile = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) currentFile = audioItem.uri;
		}
		return currentFile;
	}

	/**
	 * Compares against the playlist's own current index rather than the service's track index.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Returns NONE while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheStatus(String fromUri) {
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheService != null) state = cacheService.getStatus(fromUri);
		return state;
	}

	/**
	 * Substitutes defaultValue only for NONE; for example NONE with default PLAYING yields
	 * PLAYING, while DOWNLOADED is returned unchanged.
	 */
	private CacheItem.CacheState getCacheStatusOr(String fromUri, CacheItem.CacheState defaultValue) {
		CacheItem.CacheState state = getCacheStatus(fromUri);
		if (state != CacheItem.CacheState.NONE) return state; else return defaultValue;
	}

	private void updateCacheStatus(String fromUri) {
		if (cacheService != null) {
			setCacheStatusText(cacheService.getStatus(fromUri));
		}
	}

	// stores the status together with the current playback position, if the player has one
	private void saveCacheStatus(String fromUri, CacheItem.CacheState state) {
		if ((fromUri != null) && (cacheService != null) && (playlist != null)) {
			int position;
			// The position is taken only when the service is playing or paused and its current
			// item's uri equals fromUri.
			if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused()) && (audioService.getCurrentItem() != null) && fromUri.equals(audioService.getCurrentItem().uri)) {
				position = audioService.getPosition();
			} else {
				position = -1;
			}
			// The position is -1 when the player is not playing or paused on this file. In that case
			// only the status is stored and the saved progress is left as it was.
			if (position != -1) {
				cacheService.setProgressWithStatus(fromUri, position, state);
				return;
			}
			cacheService.setStatus(fromUri, state);
		}
	}

    /**
     * The progress bar is looked up once and then kept; hiding it uses GONE so it takes no space.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the saved playback position onto the seek bar; only values above 0 are applied, so
     * a saved 0 leaves the bar as it is.
     */
    private void restoreDownloadProgress(String fromUri) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(fromUri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * Set in onCreateOptionsMenu; they stay null until the menu has been created.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Sets each download-related item to its target visibility and invalidates the menu only when
	 * something changed, which avoids needless redraws. With no cache service or playlist all
	 * three items are hidden.
	 */
	private void updateDownloadMenuItems() {
    	boolean refreshMenu = false;

		if ((cacheService == null) || (playlist == null)) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refreshMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refreshMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refreshMenu = true;
			}
		} else {
			String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = ((item != null) && (item.isRemote()) && (!cacheService.hasFile(fileName)));
			if (downloadItem != null) {
				boolean shouldToggle = isDownloadable && isQueuedOrDownloadableFile(fileName);
				boolean isVisible = downloadItem.isVisible();
				if (isVisible != shouldToggle) {
					downloadItem.setVisible(shouldToggle);
					refreshMenu = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean shouldToggle = isDownloadable && isDownloading(fileName);
				boolean isVisible = cancelDownloadItem.isVisible();
				if (isVisible != shouldToggle) {
					cancelDownloadItem.setVisible(shouldToggle);
					refreshMenu = true;
				}
			}

			if (deleteItem != null) {
				boolean shouldToggle = (item != null) && (item.isRemote()) && cacheService.hasFile(fileName);
				boolean isVisible = deleteItem.isVisible();
				if (isVisible != shouldToggle) {
					deleteItem.setVisible(shouldToggle);
					refreshMenu = true;
				}
			}
		}

		// Invalidating the menu runs onPrepareOptionsMenu, which recomputes the same items from
		// the current state.
		if (refreshMenu) supportInvalidateOptionsMenu();
	}

    /**
     * Brings the controls in line with the bound service's state, using the same mapping as the
     * STATE_CHANGED broadcast. When the service is not on the shown track, the play button shows
     * and blinking stops.
     */
    private void updatePlaybackState() {
		if (audioService != null) {
			if (!isCurrentTrackPlaying()) {
				updatePlayPauseButtons(false);
				stopBlinking();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState isPlaying = audioService.getState();
			if (isPlaying == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
                // The cache state wins when it is known, so a streamed file can show STREAMING;
                // PLAYING is used only for NONE.
                setCacheStatusText(getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if (isPlaying == AudioService.PlaybackState.Paused) {
				startBlinking();
				setCacheStatusText(CacheItem.CacheState.PAUSED);
			} else if (isPlaying == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				setCacheStatusText(getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
			} else if (isPlaying == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// "Buffering" is shown only for remote items that are not in the cache; with
					// no cache service a remote item counts as not cached.
					if ((item != null) && (item.isRemote()) && ((cacheService == null) || (!cacheService.hasFile(item.uri)))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Resets the bar and the time text to the start.
	 */
	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Starts the blink ticks that toggle the current-time text.
	 */
	private void startBlinking() {
		if (blinkTimer != null) blinkTimer.start();
	}

	private void stopBlinking() {
		// Blinking can leave the text invisible, so it is set visible again after stopping;
		// nothing happens before the time text has been looked up.
		if ((blinkTimer != null) && (currentTimeText != null)) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows goto-current-track when the service holds this playlist and the playlist's current
	 * index differs from the shown track. The menu is invalidated only when the visibility
	 * actually changes.
	 */
	private void updateGotoItem() {
		if (goToCurrentTrackItem != null) {
			boolean isVisible = goToCurrentTrackItem.isVisible();
			boolean shouldToggle = ((audioService != null) && (trackIndex != -1) && (isCurrentPlayerActive()) && (!isCurrentTrack()));
			if (isVisible != shouldToggle) {
				goToCurrentTrackItem.setVisible(shouldToggle);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Shows either play or pause and routes clicks anywhere on the buttons area to the matching
	 * listener, so the whole area acts as a toggle.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) header.setBackgroundColor(toolbarColor);
		}
		applyTint(textColor);
	}

	/**
	 * With -1, the color comes from the toolbar theme's text color; when that theme attribute does
	 * not resolve, the previous tintColor is kept. Any other value is used as given.
	 */
	private void applyTint(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			tintColor = color;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * Reacts to cache events. LOADED is filtered by cache file name; every other action is ignored
	 * unless its uri or file name equals the shown track's uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
				if (fileName != null) {
					// These are the two cache file names selected in the cache connection callback
					// and in onStart.
					if (fileName.equals("audio_cache.dat") || (fileName.equals("Podcast_1609616355_d1cfa5a1d5_cache.dat"))) {
						// refresh the menu items once one of our cache files is loaded
						updateDownloadMenuItems();
					}
				}
				return;
			}

			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
					updateDownloadMenuItems();
				}
				return;
			}

			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || (!fromUri.equals(getCurrentFile()))) {
					return;
				}

				// A finished download hides the progress bar and stores DOWNLOADED, keeping the
				// playback position when the player is on this file.
				hideDownloadProgress();
				updateDownloadMenuItems();
				setCacheStatusText(CacheItem.CacheState.DOWNLOADED);
				saveCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
				return;
			}

			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || (!fromUri.equals(getCurrentFile()))) {
					return;
				}

				// "Deleted" is shown first; 4500 ms later the status is replaced with the player
				// state (PLAYING or PAUSED) or, failing that, the cache state of the shown file.
				setStatusText(context.getString(R.string.status_deleted));
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (audioService != null) {
								if (audioService.isPlaying()) {
									setCacheStatusText(CacheItem.CacheState.PLAYING);
								} else if (audioService.isPaused()) {
									setCacheStatusText(CacheItem.CacheState.PAUSED);
								} else {
									if (cacheService != null) {
										setCacheStatusText(cacheService.getStatus(getCurrentFile()));
									}
								}
							} else {
								if (cacheService != null) {
									setCacheStatusText(cacheService.getStatus(getCurrentFile()));
								}
							}
							updateDownloadMenuItems();
						}
					}, 4500);
				}
				Toast.makeText(Podcast_1609616355_d1cfa5a1d5_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				return;
			}

			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
					setCacheStatusText(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
				return;
			}

			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || (!fromUri.equals(getCurrentFile()))) {
					return;
				}

				// A message from the service is shown in the status text; without one, the generic
				// ERROR label is shown.
				String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					setCacheStatusText(CacheItem.CacheState.ERROR);
				}
				updateDownloadMenuItems();
				return;
			}

			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action names the file under the FILE extra rather than FROM_URI, and the
				// status arrives as an enum constant name.
				String fileName = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFile()))) {
					String statusString = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
					if (statusString != null) {
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusString);
						setCacheStatusText(cacheState);
						updateDownloadMenuItems();
					}
				}
				return;
			}
		}
	}

	/**
	 * Reacts to playback broadcasts: state changes, position updates, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateString = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
				int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");
				// A state change that is not for player type 2, or not for the shown track of this
				// playlist, just resets the controls to a stopped look.
				if ((playerType != 2) || (playlist == null) || (currentItem == null) || (playlist.getCurrentIndex() != trackIndex) || (!currentItem.isSameAs(playlist.getCurrentItem()))) {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}
				// The state arrives as a PlaybackState constant name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
				updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
				if (playbackState == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					stopBlinking();
					setCacheStatusText(getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
				} else if (playbackState == AudioService.PlaybackState.Paused) {
					startBlinking();
					setCacheStatusText(CacheItem.CacheState.PAUSED);
				} else if (playbackState == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopBlinking();
					setCacheStatusText(getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
				} else if (playbackState == AudioService.PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if ((item != null) && (item.isRemote()) && ((cacheService == null) || (!cacheService.hasFile(item.uri)))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}

				// Only a Playing state refreshes the goto-current-track item.
				playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
				if (playbackState == AudioService.PlaybackState.Playing) {
					updateGotoItem();
				}
				return;
			}

			if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
				if (isCurrentFile(fileName)) {
					// The position in milliseconds moves the bar and is also stored as saved
					// progress, so leaving and reopening the screen restores it.
					int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					if (cacheService != null) cacheService.setProgress(fileName, position);
				}
				return;
			}

			if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}

			// The screen follows the service to its new track when the service holds this
			// playlist. An index equal to the one shown is ignored.
			if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndexChanged = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track when the service holds this
				// playlist. An index equal to the one shown is ignored.
				if ((trackIndexChanged != trackIndex) && isCurrentPlayerActive()) showTrack(trackIndexChanged);
				return;
			}

			if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
				// The error is shown only while the audio service is bound.
				if (audioService != null) {
					setCacheStatusText(CacheItem.CacheState.ERROR);
				}
				return;
			}
		}
	}

	/**
	 * Shows download progress and failures for the shown track's uri; events for other uris are
	 * ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || (!fromUri.equals(getCurrentFile()))) {
					return;
				}

				long progressBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);
				// With a known total, both byte counts are shown and the bar is filled through
				// toProgressValue; for example 5 MB of 10 MB leaves a half-full, visible bar,
				// which is hidden once progress reaches the total. With an unknown total only the
				// downloaded byte count is shown.
				if (totalBytes > 0) {
					setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					int progress = TimeFormatter.toProgressValue(progressBytes);
					int totalSize = TimeFormatter.toProgressValue(totalBytes);
					if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null) {
						downloadProgress.setMax(totalSize);
						downloadProgress.setProgress(progress);
						downloadProgress.setVisibility((progress < totalSize) ? View.VISIBLE : View.GONE);
					}
				} else {
					setStatusText(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
				}
				// The menu is refreshed on each progress event so cancel appears while the
				// download is running.
				updateDownloadMenuItems();
				return;
			}

			if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
					setCacheStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
				return;
			}

			if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || (!fromUri.equals(getCurrentFile()))) {
					return;
				}

				String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					setCacheStatusText(CacheItem.CacheState.ERROR);
				}
				// A failed download hides the progress bar, and the menu is refreshed so download
				// is offered again if the cache state allows it.
				hideDownloadProgress();
				updateDownloadMenuItems();
				return;
			}
		}
	}
}
