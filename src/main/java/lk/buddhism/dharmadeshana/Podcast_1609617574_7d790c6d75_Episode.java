/*
 * Shows one podcast episode and drives its playback and offline caching through two bound
 * services: an audio service that plays playlist tracks and an audio cache service that downloads
 * files and keeps a cache state and a saved play position for each URL. onStart fetches the shared
 * playlist, loads the track named by the saved index or the launch intent, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters, so
 * either service reference may be null at any moment. Button clicks, the context menu, the options
 * menu and seek-bar drags become service intents or direct service calls. The receivers feed
 * state, position, download and cache events back into the play/pause buttons, status text, seek
 * bar and menu items, after checking that the event concerns the displayed track.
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

public class Podcast_1609617574_7d790c6d75_Episode extends AndromoActivity {
	/**
	 * Static, so every instance of this screen shares it; when false, the context menu leaves out
	 * its two download entries and onPrepareOptionsMenu hides the download, cancel and delete
	 * items.
	 */
	private static boolean showDownloadOptions = true;

	/**
	 * Static helper shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1609617574_7d790c6d75_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Stays -1 until onCreate resolves it through ActivityUtils.getActivityIndex; loadTrack reads
	 * it only to build an analytics label.
	 */
	int sourceId = -1;
	/**
	 * Index of the displayed episode within playlist, with -1 meaning none is loaded yet.
	 * loadTrack sets it only when the playlist has an item at that index, and onSaveInstanceState
	 * stores it under "Track" so onCreate can read it back.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;

	/**
	 * Each receiver field is null while unregistered: onStart creates and registers a receiver
	 * only when its field is null, and onStop unregisters it and clears the field, so a receiver
	 * is never registered twice.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * The four menu item fields are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, which is why every method that changes their visibility checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Comes from the podcast playlist manager, but the audio connection callback may swap in the
	 * service's own playlist object when isSamePlaylist matches, so the screen and the service
	 * then share one current index and playback state.
	 */
	private Playlist playlist;
	/**
	 * Overwritten from PodcastPreferences on every onStart; the play button and the context menu's
	 * play entry pass it to playTrack.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Both service fields are null whenever the matching connection is not established, including
	 * between onStop and the next connection callback.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Created with the activity, so it posts to the thread that built the activity; used to
	 * restore the status text a few seconds after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * The view fields below are looked up lazily on first use; onStop clears seekBar and
	 * statusText so they are found again after a restart.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private int toolbarColor;
	/**
	 * ARGB colour, white with an alpha of 0xdf by default; applyIconColor replaces it with the
	 * toolbar title colour or the theme's text colour.
	 */
	private int iconColor = 0xdfffffff;

	/**
	 * A colour of -1 means none was supplied: the colour is then read from the toolbar theme's
	 * text colour, and if the theme attribute resolves to 0 iconColor keeps its previous value.
	 * The result tints the play and pause images with SRC_IN, which paints the image shape in the
	 * colour while keeping its transparency, and colours five text views; any view missing from
	 * the layout is skipped.
	 */
	private void applyIconColor(int color) {
		if (color == -1) {
			// Derive the color from the toolbar theme
			final int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				iconColor = color;
			}
		}
		else {
			iconColor = color;
		}

		final ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null) {
			playImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImg = (ImageView) findViewById(R.id.pause);
		if (pauseImg != null) {
			pauseImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(iconColor);
		}
		final TextView statusTxt = (TextView) findViewById(R.id.status_text);
		if (statusTxt != null) {
			statusTxt.setTextColor(iconColor);
		}
		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(iconColor);
		}
		final TextView trackTxt = (TextView) findViewById(R.id.track_text);
		if (trackTxt != null) {
			trackTxt.setTextColor(iconColor);
		}
		final TextView dateTxt = (TextView) findViewById(R.id.date_text);
		if (dateTxt != null) {
			dateTxt.setTextColor(iconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int mainColor, final int titleColor) {
		// Override to customize content area colors after toolbar swatch has been generated.
		if (mainColor != -1) {
			toolbarColor = mainColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			final LinearLayout layout2 = (LinearLayout) findViewById(R.id.episode_header);
			if (layout2 != null) {
				layout2.setBackgroundColor(toolbarColor);
			}
		}
		applyIconColor(titleColor);
	}

	/**
	 * Each tick flips the elapsed-time label between visible and invisible, so it blinks.
	 * statusVisible starts false, so the first tick hides the label. stopTimer starts this
	 * blinking when playback pauses and startTimer stops it and makes the label visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		private boolean statusVisible;
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (statusVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				statusVisible = !statusVisible;
			}
		}
	});

    /**
     * Lazily finds the seek bar; callers that go on to use the seekBar field directly rely on this
     * call having filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Polls the service once a second and mirrors its position on the seek bar, but only while the
     * service holds this playlist at the displayed track index. It reposts itself on the seek bar
     * only while the service is playing, so pausing or stopping ends the loop and refreshSeekBar
     * starts it again. A position of 0 or below shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean thisItemLoaded = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
							audioService.trackIndex == trackIndex;
					if (thisItemLoaded) {
						final int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
		}
	};

    /**
     * Runs when bindService connects. The service is read from the binder; if that yields null the
     * callback returns and serviceBound stays false. With a playlist already loaded, this decides
     * whether the service gets this playlist; without one, it may adopt the service's playlist and
     * show its current track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
			refreshSeekBar();

			if (playlist != null) {
				// Set playlist
				final Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameList = false;
				boolean isPlaying = false;
				// For example, if the service is Paused on another podcast's list, isPlaying
				// becomes true and that list is left alone; if the service's list is empty,
				// neither flag is set and this screen's list is handed over below.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
						// From here on the screen and the service share one Playlist object, so
						// its current index and playbackState reflect the service directly.
						playlist = servicePlaylist; // Use service's playlist instead
						sameList = true;
                    }
					else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
							|| servicePlaylist.playbackState == AudioService.PlaybackState.Playing
							|| servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
						isPlaying = true;
					}
				}
				// An empty or idle service, or one holding a different list that is not preparing,
				// playing or paused, receives this screen's playlist together with player type 2,
				// the type that the receivers and play intents of this screen use.
				if (!sameList && !isPlaying) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so onPrepareOptionsMenu recomputes the go-to-track
				// item against the now-known service.
				supportInvalidateOptionsMenu();

				// Check for paused stream
				if (audioService != null) {
					final Playlist currentPlaylist = playlist;
					// When the service is paused on exactly the displayed item, the elapsed time
					// starts blinking, matching what a Paused broadcast would have done.
					if (currentPlaylist != null && currentPlaylist.getCurrentIndex() == trackIndex && audioService != null &&
							audioService.state == AudioService.PlaybackState.Paused) {
						final AudioItem item = currentPlaylist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							stopTimer();
						}
					}
				}
			}
			else {
				// Get service's playlist
				final Playlist servicePlaylist = audioService.getPlaylist();
				// Without a playlist of its own, the screen only takes over a non-empty service
				// playlist of player type 2.
				if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
					// Check if this is the right playlist
					boolean sameActivity = false;
					final String currentClassName = getClass().getName();
					// The list counts as this screen's when it records this class's name or when
					// the class name contains the list's owner name.
					if (currentClassName.equals(servicePlaylist.activityClassName) || currentClassName.contains(servicePlaylist.ownerName)) {
						sameActivity = true;
					}
					if (sameActivity) {
						playlist = servicePlaylist;
						// loadTrack fills in the views for the service's current index, so the
						// screen opens on whatever the service is on.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // The service object is dropped on an unexpected disconnect; audioBindPending is not
            // cleared here, so onStart does not issue a second bind while the binding is still
            // held.
            serviceBound = false;
            audioService = null;
        }
    };
	/**
	 * serviceBound turns true only in the connection callback; audioBindPending is set as soon as
	 * a bind is requested so onStart and startAudioService never bind twice. onStop unbinds when
	 * either is set and clears both.
	 */
	private boolean serviceBound;
	private boolean audioBindPending;

	/**
	 * startService always delivers the command intent. Binding happens only on the first call;
	 * once bound, no connection callback will follow, so the seek bar is refreshed here instead.
	 */
	private void startAudioService(final Intent intent) {
		startService(intent);
		if (!serviceBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshSeekBar();
		}
	}

	/**
	 * Compares the playlist's own current index with the displayed index, without consulting the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True whenever the service holds this playlist at the displayed track index, whatever its
	 * playback state; callers add isPlaying or isPaused checks where the state matters. A true
	 * result also means audioService is non-null, which later && chains rely on.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex;
	}

	/**
	 * Like isCurrentTrackPlaying but ignores which track the service is on.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Acts only when the service is on the displayed track. The cache is told PAUSED before the
	 * PAUSE intent goes out, so the cache status for this URL is already PAUSED when the pause is
	 * requested.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			final Playlist currentPlaylist = playlist;
			if (currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
				}
				startService(new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * Requires a playlist with a valid trackIndex. A bound service first receives the playlist and
	 * is made active. Local files and assets are played at once. For remote items, a cached copy
	 * is played first; otherwise STREAM mode streams it, and any other mode requests a download
	 * that is to start playback. Every play intent carries the track index, player type 2 and the
	 * seek bar position as the seek-to point, and that position is also saved in the cache, so
	 * playback resumes where the bar shows.
	 */
	private void playTrack(final PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.isLiveStream() && item.isRemote()) {
						if (cacheService != null) {
							// A cached copy is played even when playMode is not STREAM, so a
							// download never repeats for a file already stored.
							if (cacheService.isCached(item.uri)) {
								// Play the downloaded copy
								final Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
								final int seekPosition = getSeekProgress();
								intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(item.uri, seekPosition);
								// The label stays STREAMING only when the service is already
								// streaming this same URL; otherwise playback of the stored copy
								// is labelled PLAYING.
								updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								startAudioService(intent);
								return;
							}
							if (mode == PlayMode.STREAM) {
								final Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
								final int seekPosition = getSeekProgress();
								intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(item.uri, seekPosition);
								// The mirror case: when the service is already playing this URL
								// from a local file the label is PLAYING, otherwise STREAMING.
								updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAudioService(intent);
								return;
							}
							// canDownload is false for URLs already queued, downloading,
							// downloaded or playing, so a second request for the same URL is not
							// made.
							if (canDownload(item.uri)) {
								// Download first, then play
								final String url = item.uri;
								if (url != null && url.length() > 0) {
									if (StorageUtils.isStorageAvailable()) {
										// The seek position is saved before the download starts so
										// playback after the download can begin where the bar
										// stood.
										cacheService.setProgress(item.uri, getSeekProgress());
										// The true argument differs from the plain download
										// entries, which pass false; a false return from the
										// service is reported as a toast.
										if (!cacheService.requestDownload(url, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					// Local files and assets need no cache lookup, and a missing cache service
					// only skips saving the seek position.
					final Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
					final int seekPosition = getSeekProgress();
					intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekPosition);
					}
					updateStatusText(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	/**
	 * Play click handler that follows the user's preferred play mode.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pause click handler; pausePlayback ignores it unless the service is on the displayed track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Kept as fields so updatePlayPauseButtons can swap these same instances onto the buttons
	 * container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Listens to the audio service's local broadcasts. STATE_CHANGED updates the buttons, blink,
	 * seek bar and status for the displayed track; POSITION_CHANGED moves the seek bar;
	 * TRACK_CHANGED follows auto-advance within this playlist; ERROR shows an error status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
				final int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");
				// The event counts only for player type 2 and only when the playlist's current
				// index is the displayed track and the broadcast item matches it. For example,
				// with track 3 shown and the service moving to track 4, this test fails and the
				// else branch shows a stopped look.
				if (playerType == 2 && playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must name a PlaybackState constant, because valueOf throws
					// for null or unknown names.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					final boolean playing = playbackState == AudioService.PlaybackState.Playing;
					updatePlayPauseButtons(playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						refreshSeekBar();
						startTimer();
						// The cache state wins when it is not NONE, so a downloaded file shows its
						// cache label instead of a plain playing label.
						updateStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
                    }
					else if (playbackState == AudioService.PlaybackState.Paused) {
						// Entering Paused starts the blinking elapsed time.
						stopTimer();
						updateStatusText(CacheItem.CacheState.PAUSED);
                    }
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startTimer();
						updateStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
                    }
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						startTimer();
						if (playlist != null) {
							final AudioItem currentTrack = playlist.getItem(trackIndex);
							// Buffering text appears only for a remote item with no cached copy,
							// since a stored file needs no buffering.
							if (currentTrack != null && currentTrack.isRemote()) {
								if (cacheService == null || !cacheService.isCached(currentTrack.uri)) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					// The go-to-track item is refreshed only on Playing, when the playlist's
					// current index has settled.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
				else {
					// Any state event for another track, list or player type shows this screen as
					// stopped: seek bar at zero, play button visible, no blinking.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startTimer();
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
				final String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
				// Positions are matched by URL, so updates for other files are dropped; empty
				// names never match.
				if (isCurrentFile(filename)) {
					final int seekPosition = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
					final SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (cacheService != null) {
						// Saving the position in the cache keeps it available for
						// restoreDownloadProgress after the service is gone.
						cacheService.setProgress(filename, seekPosition);
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service when it moves to another track of this playlist, so the
				// screen tracks auto-advance.
				final int newTrackIndex = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
				// An index the playlist has no item for leaves the screen unchanged, since
				// loadTrack ignores it.
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					loadTrack(newTrackIndex);
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
				// Shown only while the service is bound.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons, and points the container's click at pause
	 * while playing and at play otherwise, so a tap on the container toggles.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Builds the controls, wires the buttons and their long-press context menus, resolves sourceId
	 * once and sets up volume and colours. The playlist and track are loaded in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1609617574_7d790c6d75_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID keeps whatever id the inflated layout's root already has instead of overriding
			// it.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the play, pause and container views for context menus makes a long press
			// open the menu built by onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (sourceId == -1) {
			sourceId = ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75");
		}
		if (savedInstanceState != null) {
			// onSaveInstanceState always writes this key, so a restored bundle carries the
			// displayed index, or -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int itemIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1609617574_7d790c6d75_PlaylistManager.getCurrentPlaylist();
				loadTrack(itemIndex);
			}
		}

		findViewById(R.id.contentAdLayout);

		AdManager.loadAd();

		// Hardware volume keys on this screen adjust the music stream instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyIconColor to take the colour from the toolbar theme until a toolbar swatch
		// supplies one.
		applyIconColor(-1);
	}

	/**
	 * Listens to the file downloader's local broadcasts and reacts only to ones whose FROM_URI
	 * equals the displayed item's URL; empty URIs are rejected before comparing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					final long downloaded = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);
					// With a known total the status shows downloaded of total and the progress
					// bar; without one, only the downloaded count. For example 5 MB of 20 MB keeps
					// the bar visible, and 20 MB of 20 MB hides it because progress is no longer
					// below total.
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatByteProgress(context, downloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
    					final int progress = TimeFormatter.toProgressValue(downloaded);
	    				final int total = TimeFormatter.toProgressValue(totalBytes);
	    				if (downloadProgress == null) {
		    				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	    				}
	    				if (downloadProgress != null) {
	    					downloadProgress.setMax(total);
	    					downloadProgress.setProgress(progress);
	    					downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
	    				}
					}
					else {
						setStatusText(TimeFormatter.formatByteCount(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
					}
					// Download and cancel menu items may change while bytes arrive, so visibility
					// is recomputed on each progress event.
					updateMenuItems();
				}
			}
			else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					final String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
					// A message from the downloader is preferred; otherwise the generic error
					// label of the cache state is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
					else {
						updateStatusText(CacheItem.CacheState.ERROR);
                    }
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Listens to the audio cache service's local broadcasts, again acting only on events for the
	 * displayed URL, except LOADED, which concerns a whole cache file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
				// Only the two cache files this screen loads in onStart and the cache connection
				// refresh the menu.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1609617574_7d790c6d75_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheItem.CacheState.DOWNLOADED);

                    // Records DOWNLOADED in the cache; when the service is playing or paused on
                    // this track, the live position is saved with it so the stored copy can resume
                    // there. isCurrentTrackPlaying being true guarantees audioService is non-null
                    // for the calls that follow it.
                    if (cacheService != null && playlist != null) {
                        int currentPosition = -1;
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            currentPosition = audioService.getPosition();
                        }
                        if (currentPosition != -1) {
                            cacheService.setProgressWithStatus(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					// The deleted notice stays for 4500 ms, after which the status is recomputed:
					// the service's playing or paused state if bound, otherwise the cache's status
					// for the URL.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										updateStatusText(CacheItem.CacheState.PAUSED);
									}
									else if (cacheService != null) {
										updateStatusText(cacheService.getStatus(getCurrentUrl()));
									}
								}
								else if (cacheService != null) {
									updateStatusText(cacheService.getStatus(getCurrentUrl()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1609617574_7d790c6d75_Episode.this,
						context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					final String message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
                    }
					else {
						updateStatusText(CacheItem.CacheState.ERROR);
                    }
					updateMenuItems();
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
					final String status = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
					if (status != null) {
						// The STATUS extra must name a CacheState constant, because valueOf throws
						// otherwise.
						final CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
						updateStatusText(cacheState);
                        updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * The three text setters find their view on first use and silently do nothing when the layout
	 * lacks it.
	 */
	private void setCurrentTime(final String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	private void setTotalTime(final String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	private void setStatusText(final String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Prefers the cache's state for the file and falls back to defaultState when that state is
	 * NONE or no cache service is bound. For example, a downloaded file reports DOWNLOADED even
	 * while playing, and an unknown one reports the given PLAYING or STOPPED.
	 */
	private CacheItem.CacheState resolveCacheState(final String filename, final CacheItem.CacheState defaultState) {
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			cacheState = cacheService.getStatus(filename);
		}
		if (cacheState != CacheItem.CacheState.NONE) {
			return cacheState;
		}
		else {
			return defaultState;
		}
	}

	/**
	 * STOPPED and READY blank the status line; every other state shows its label.
	 */
	private void updateStatusText(final CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
				statusText.setText(""); // Nothing to show
			}
			else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts the cache's saved play position, in milliseconds, onto the seek bar and time label. A
	 * saved value of 0 changes nothing. It relies on the seek bar's maximum already being set, or
	 * the position would be clamped.
	 */
	private void restoreDownloadProgress(final String fromUri) {
		if (cacheService != null) {
			final int lastPlayPosition = cacheService.getProgress(fromUri);
			if (lastPlayPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(lastPlayPosition);
				setCurrentTime(TimeFormatter.formatMillis(lastPlayPosition));
			}
		}
	}

	/**
	 * Only DOWNLOADING counts here; QUEUED does not.
	 */
	private boolean isDownloading(final String fromUri) {
		if (cacheService == null) {
			return false;
		}
		return cacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Counts a queued download as well as one in progress.
	 */
	private boolean isQueuedOrDownloading(final String fromUri) {
		if (cacheService == null) {
			return false;
		}
		final CacheItem.CacheState cacheState = cacheService.getStatus(fromUri);
		return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Any state other than these four, including NONE, CANCELLED and ERROR, allows a new download;
	 * without a cache service nothing can be downloaded.
	 */
	private boolean canDownload(final String fromUri) {
		if (cacheService == null) {
			return false;
		}
		final CacheItem.CacheState cacheState = cacheService.getStatus(fromUri);
		return cacheState != CacheItem.CacheState.QUEUED &&
				cacheState != CacheItem.CacheState.DOWNLOADING &&
				cacheState != CacheItem.CacheState.DOWNLOADED &&
				cacheState != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Returns an empty string when no playlist or item is available; the broadcast handlers reject
	 * empty URIs before comparing, so such events never match.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private boolean isCurrentFile(final String filename) {
		if (filename != null && filename.length() > 0) {
			final String currentUrl = getCurrentUrl();
			if (filename.equals(currentUrl)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills every view for the episode at the given index and makes it the displayed track. An
	 * index with no item leaves trackIndex and the views unchanged. After the text views it
	 * refreshes cache status, download bar, duration and saved position, then menus and playback
	 * state.
	 */
	private void loadTrack(final int track) {
	    if (playlist != null) {
			final AudioItem item = playlist.getItem(track);
			if (item != null) {
				trackIndex = track;
				final String title = item.title;
				final String description = item.description;
				String dateString = "";
				// A parseable date becomes a relative span rounded to minutes, with abbreviated
				// month and relative words; a date DateParser cannot parse is shown as the raw
				// string, and an empty one hides the date view.
				if (item.date != null && item.date.length() > 0) {
					final Date date = DateParser.parse(item.date);
					final Date now = new Date();
					if (date != null) {
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
					else {
						dateString = item.date;
					}
				}

				final TextView titleTxt = (TextView) findViewById(R.id.title_text);
				if (titleTxt != null) {
					titleTxt.setText(title);
				}

				final TextView trackTxt = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The display is one-based: index 0 of a 12-item list shows as 1 of 12.
					final String currentTrackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTxt != null) {
						trackTxt.setText(currentTrackText);
						trackTxt.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackTxt != null) {
						trackTxt.setVisibility(View.GONE);
					}
				}

				final TextView dateTxt = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateTxt != null) {
						dateTxt.setText(dateString);
						dateTxt.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateTxt != null) {
						dateTxt.setVisibility(View.GONE);
					}
				}

				final TextView descTxt = (TextView) findViewById(R.id.description_text);
				if (descTxt != null) {
					// A null description is replaced by the no-description text; an empty one is
					// shown as empty.
					descTxt.setText(description == null ? getString(R.string.no_description) : description);
				}

				final TextView artistHeadingTxt = (TextView) findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artistTxt = (TextView) findViewById(R.id.artist_text);

				final String trackInfo = "";
				if (trackInfo.length() > 0) {
					if (artistHeadingTxt != null) {
						artistHeadingTxt.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTxt != null) {
						artistTxt.setText(trackInfo);
						artistTxt.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingTxt != null) {
						artistHeadingTxt.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTxt != null) {
						artistTxt.setVisibility(View.GONE);
					}
				}

				// The status comes from the cache, and the download bar stays only while this URL
				// is downloading.
				updateCacheStatus(item.uri);
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
    				hideDownloadProgress();
				}
				// Durations are in seconds and the seek bar works in milliseconds, matching
				// service positions; 1800 seconds gives a maximum of 1,800,000. A duration of 0
				// leaves the previous maximum and total time.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
				}
				// After setMax, so the saved position is not clamped to the old maximum.
				restoreDownloadProgress(item.uri);

				updateGotoTrackItem();
				updateMenuItems();
				// Brings the buttons and status in line with what the service is doing now, since
				// no state broadcast arrives for a track that is merely loaded.
				syncPlaybackState();

				final String titleForAnalytics = getActivityTitleForAnalytics();
				final String textForAnalytics = "Podcast (" + ActivityUtils.getActivityName(Podcast_1609617574_7d790c6d75_Episode.this, sourceId) + ")";
			}
	    }
	}

	/**
	 * Stops the blinking and leaves the elapsed time visible. It does nothing until timeCurrent
	 * has been looked up.
	 */
	private void startTimer() {
		if (blinkTimer == null || timeCurrent == null) return;
		blinkTimer.stop();
		timeCurrent.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts the blinking of the elapsed time; called when playback pauses.
	 */
	private void stopTimer() {
		if (blinkTimer == null) return;
		blinkTimer.start();
	}

	/**
	 * Returns NONE while no cache service is bound.
	 */
	private CacheItem.CacheState getCacheState(final String filename) {
		if (cacheService != null) {
			return cacheService.getStatus(filename);
		}
		else {
			return CacheItem.CacheState.NONE;
		}
	}

	/**
	 * Does nothing without a bound cache service, leaving the previous status text in place.
	 */
	private void updateCacheStatus(final String filename) {
		if (cacheService != null) {
			final CacheItem.CacheState cacheState = cacheService.getStatus(filename);
			updateStatusText(cacheState);
		}
	}

	/**
	 * Zeroes the seek bar and shows 0:00.
	 */
	private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
		setCurrentTime("0:00");
	}

	/**
	 * Applies the service's current playback state to the screen, following the same rules as the
	 * STATE_CHANGED receiver. It does nothing while no service is bound.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			// A service on another playlist or track shows this track as not playing, as the
			// STATE_CHANGED receiver does.
			if (!isCurrentTrackPlaying()) {
				updatePlayPauseButtons(false);
				startTimer();
				return;
			}
			final boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);

			final AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				refreshSeekBar();
				startTimer();
				updateStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused) {
				stopTimer();
				updateStatusText(CacheItem.CacheState.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startTimer();
				updateStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {
				startTimer();
				if (playlist != null) {
					final AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack != null && currentTrack.isRemote()) {
						if (cacheService == null || !cacheService.isCached(currentTrack.uri)) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * The bar's position in milliseconds, or 0 with no bar; play intents use it as their seek-to
	 * point.
	 */
	private int getSeekProgress() {
	    if (getSeekBar() != null) {
		    return seekBar.getProgress();
	    }
	    else {
	        return 0;
	    }
	}

	/**
	 * Adds the entry only when its id is absent, so no id appears twice. Ids 11 to 19 are handled
	 * in onContextItemSelected.
	 */
	private static void addMenuItem(final ContextMenu menu, final int menuIndex, final int stringResId) {
		MenuItem item = menu.findItem(menuIndex);
		if (item == null) {
			menu.add(0, menuIndex, 0, stringResId);
		}
	}

	/**
	 * With both a cache service and a playlist, the menu depends on whether the item can play now,
	 * meaning it is missing, not remote, or already cached. If so it offers play, pause and stop
	 * according to the service state; otherwise it offers download options, cancel, stream, pause
	 * and stop. Rewind appears when the bar is past zero and delete when the file is cached.
	 * Without either service or playlist only the header is shown.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item == null || !item.isRemote() || cacheService.isCached(getCurrentUrl())) {
				if (audioService != null) {
					// Play is offered unless the service is actively playing the displayed track;
					// pause only while it is; stop while it is playing or paused there.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
			}
			else {
				if (showDownloadOptions && canDownload(getCurrentUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				if (cacheService != null) {
					final CacheItem.CacheState cacheState = cacheService.getStatus(getCurrentUrl());
					// Stream is offered only when the URL is not already streaming, downloading,
					// downloaded, playing or paused.
					if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
							&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING
							&& cacheState != CacheItem.CacheState.PAUSED) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
				}
				// isCurrentTrackPlaying is checked first and guarantees audioService is non-null
				// for the isPlaying and isPaused calls.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isCached(getCurrentUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Handles the context menu ids added in onCreateContextMenu. Download requests go through the
	 * bound cache service when present and otherwise start the cache service with a DOWNLOAD or
	 * DELETE intent carrying the URL. Play ids reach the trailing analytics call through break;
	 * most other ids return true directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						final int requestCode = RequestCodes.next();
						// The pending intent replays this playlist at the displayed track once the
						// download completes; RequestCodes.next supplies a fresh request code for
						// it.
						final PendingIntent intent = Podcast_1609617574_7d790c6d75.createPlayPendingIntent(this,
							playlist, trackIndex, audioItem.title, requestCode);
						if (cacheService != null) {
							cacheService.download(getCurrentUrl(), false, true, intent);
						}
						else {
							Intent svc = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							svc.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
							svc.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
							svc.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", intent);
							startService(svc);
						}
						break;
					}
				}
				return true;

			case 12:
				if (cacheService != null) {
					cacheService.requestDownload(getCurrentUrl(), false);
				}
				else {
					Intent svc = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svc.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
					svc.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
					startService(svc);
				}
				return true;

			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return true;

			case 14:
				playTrack(PlayMode.STREAM);
				break;

			case 15:
				playTrack(playMode);
				break;

			case 16:
				// Pauses only when the service is on the displayed track.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;

			case 17:
				if (isPlaylistPlaying()) {
					final Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:
				// Rewinds whatever track the service has from this playlist and clears the saved
				// position of the playlist's current item, which may differ from the displayed
				// one; the seek bar is zeroed only when the service is on the displayed track.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
	    			}
				}
				return true;

			case 19:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUrl());
				}
				else {
					Intent svc = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					svc.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
					startService(svc);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Captures the go-to-track, download, cancel and delete items for later visibility changes,
	 * and either pins the share item to the toolbar with its icon or removes it. The last call
	 * goes to the base class's overload with an extra flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The item is shown when a bound service holds this playlist and the playlist's current index
	 * is not the displayed track, letting the user jump back to it. The menu is invalidated only
	 * when visibility actually changes, avoiding needless rebuilds.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			final boolean currentVisibility = gotoTrackItem.isVisible();
			final boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistPlaying()
					&& !isCurrentTrack();
			if (currentVisibility != newVisibility) {
				gotoTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility. Download shows for a remote, uncached
	 * file that canDownload allows, cancel only while it is downloading, and delete for a remote
	 * file that is cached. Without a cache service or playlist all three are hidden. The menu is
	 * invalidated only if one of them changed.
	 */
	private void updateMenuItems() {
		boolean redraw = false;
		if (cacheService != null && playlist != null) {
			final String currentUrl = getCurrentUrl();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean isRemoteFile = audioItem != null && audioItem.isRemote() &&
					!cacheService.isCached(currentUrl);

			if (downloadItem != null) {
				final boolean currentVisibility = downloadItem.isVisible();
				final boolean newVisibility = isRemoteFile && canDownload(currentUrl);
				if (currentVisibility != newVisibility) {
					downloadItem.setVisible(newVisibility);
					redraw = true;
				}
            }
			if (cancelDownloadItem != null) {
				final boolean currentVisibility = cancelDownloadItem.isVisible();
				final boolean newVisibility = isRemoteFile && isDownloading(currentUrl);
				if (currentVisibility != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					redraw = true;
				}
			}
			if (deleteItem != null) {
				final boolean currentVisibility = deleteItem.isVisible();
				final boolean newVisibility = audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentUrl());
				if (currentVisibility != newVisibility) {
					deleteItem.setVisible(newVisibility);
					redraw = true;
				}
			}
		}
		else {
            if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				redraw = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				redraw = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				redraw = true;
            }
		}
		if (redraw) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Runs whenever the menu is prepared, so it recomputes visibility instead of trusting earlier
	 * values. Go-to-track needs the service on this playlist with a current index that is set and
	 * differs from the displayed track. Unlike updateMenuItems, cancel also shows for a queued
	 * download here, and all three download items are hidden when showDownloadOptions is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				final int playingTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playlistPlaying && playingTrack != -1 &&
						playingTrack != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (showDownloadOptions && cacheService != null && playlist != null) {
			final String currentUrl = getCurrentUrl();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean isRemoteFile = audioItem != null && audioItem.isRemote() &&
					!cacheService.isCached(currentUrl);
			if (downloadItem != null) {
				downloadItem.setVisible(isRemoteFile && canDownload(currentUrl));
    		}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemoteFile && isQueuedOrDownloading(currentUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentUrl()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
    		}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu. Stop and rewind act only while the service holds this playlist,
	 * and the download, cancel and delete items work on the displayed URL just like the matching
	 * context entries.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;

			// Shares plain text. With an item, the text is its title, then artist, album and a
			// date formatted with abbreviations in parentheses when present, then the item URI.
			// For example, title T, artist A and a parseable date D give T (A, D) followed by a
			// space and the URI. Without an item, the activity title is shared.
			case R.id.share: {
				String dataStr = "";
				String title = getTitle().toString();
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						title = audioItem.title;
						final String artist = audioItem.artist;
						final String album = audioItem.album;
						final String date = audioItem.date;
						final boolean haveArtist = artist != null && artist.length() > 0;
						final boolean haveAlbum = album != null && album.length() > 0;
						final boolean haveDate = date != null && date.length() > 0;
						if (haveArtist || haveAlbum || haveDate) {
							title += " (";
							if (haveArtist) {
								title += artist;
								if (haveAlbum) {
									title += ", " + album;
								}
								if (haveDate) {
									final Date d = DateParser.parse(date);
									if (d != null) {
										// Dates DateParser cannot parse are left out of the shared
										// text.
										title += ", " + DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveAlbum) {
								title += album;
								if (haveDate) {
									final Date d = DateParser.parse(date);
									if (d != null) {
										title += ", " + DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveDate) {
								final Date d = DateParser.parse(date);
								if (d != null) {
									title += DateUtils.formatDateTime(this, d.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						dataStr += title + " ";
						dataStr += audioItem.uri;
						title = dataStr;
					}
				}
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(i);

				break;
			}

			case R.id.stop:
				if (isPlaylistPlaying()) {
					startService(new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				break;

			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
	    			}
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the playlist's current index; -1 means no track is current and only
					// a toast is shown.
					final int playingTrack = playlist.getCurrentIndex();
					if (playingTrack != -1) {
						loadTrack(playingTrack);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.requestDownload(getCurrentUrl(), false);
                }
                else {
                    Intent i = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                    i.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(i);
                }
                break;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                break;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUrl());
                }
                else {
                    Intent i = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                    startService(i);
                }
                break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Loads the playlist and track, reads the play mode, then binds the audio service and starts
	 * and binds the cache service if neither is bound or pending. It registers the three receivers
	 * and refreshes the seek bar. Content is therefore loaded before the services connect, and the
	 * connection callbacks fill in live state later.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			// Get playlist from playlist manager
			playlist = Podcast_1609617574_7d790c6d75_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				// A remembered index wins over the intent, so returning to the screen keeps the
				// episode the user moved to.
				loadTrack(trackIndex);
			}
			else {
				final Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						loadTrack(newTrackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !audioBindPending) {
			audioBindPending = true;
			// The audio service is only bound, not started, so the binding itself creates it;
			// startAudioService starts it later when playback begins.
			Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is also started, not just bound, and BIND_IMPORTANT is added to
			// its binding flags.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else {
			if (cacheBound && cacheService != null) {
				// Already bound, so no connection callback will run; the same two cache files are
				// selected and loaded here instead.
				cacheService.switchTo("audio_cache.dat");
                cacheService.loadIfNotFound("Podcast_1609617574_7d790c6d75_cache.dat");
			}
		}
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
			// Every filter adds the default category; each action is then told apart inside its
			// receiver.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
			filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
			filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
        // Shows the live or saved position at once when a service is already bound.
        refreshSeekBar();
	}

	/**
	 * Always looks the seek bar up again and does nothing without a bound audio service. When the
	 * service is prepared on this track, the bar takes the service's duration and position and the
	 * per-second updater is started if it plays. Otherwise the bar shows the cache's saved
	 * position, or 0. The drag listener and the play/pause buttons are set on every call.
	 */
	private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
			boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean itemPlaying = playlistPlaying && audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && itemPlaying) {
                int max = audioService.getDuration();
				seekBar.setMax(max);
				final int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				// A duration of 0 or less shows the total as 0:00.
				setTotalTime(max > 0 ? TimeFormatter.formatMillis(max) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if (cacheService == null || currentItem == null) {
					seekBar.setProgress(0);
				}
				else {
					int seekPosition = cacheService.getProgress(currentItem.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// A user drag seeks the service only when it is on this track, but the time
					// label and the cache's saved position always follow, so a later play starts
					// where the bar was left.
					if (fromUser && audioService != null) {
						boolean thisItemLoaded = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex;
						if (thisItemLoaded) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentUrl(), progress);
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
			boolean playing = audioService.isPlaying() && itemPlaying;

			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Called when the activity is reused for a new episode. The intent is kept for later getIntent
	 * calls, the playlist is refreshed from the manager when it has one, and a TRACK_INDEX extra
	 * of -1 keeps the current episode.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			final Playlist currentPlaylist = Podcast_1609617574_7d790c6d75_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);

		AdManager.loadAd();
	}

	@Override
	protected boolean isDetailActivity() {
        return true;
    }

	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back as "Track" in onCreate to restore the displayed episode.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Binding flags for the cache service with the same meaning as serviceBound and
	 * audioBindPending.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;

	/**
	 * On connect, selects the shared cache file and loads the podcast's cache file if absent, then
	 * shows the cache status for the displayed item. The saved position is restored only when the
	 * audio service is not on this track, since refreshSeekBar already shows the live position in
	 * that case. Menu items are refreshed because cache state now exists.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {
				cacheService.switchTo("audio_cache.dat");
                cacheService.loadIfNotFound("Podcast_1609617574_7d790c6d75_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						updateCacheStatus(currentItem.uri);
						if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) ||
								audioService.trackIndex != trackIndex) {
							// Show the saved play position
                            restoreDownloadProgress(currentItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * The cache is saved before the reference to its service is cleared. Unbinding also runs when
	 * a bind is only pending, so a request still in flight is dropped, and both flags are reset so
	 * onStart binds afresh. seekBar and statusText are cleared so they are found again later.
	 */
	@Override
	public void onStop() {
		super.onStop();
        AudioCacheService.requestSave(this, cacheService);
		if (serviceBound || audioBindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stops the blink so its runnable no longer fires after the activity is destroyed.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
}
