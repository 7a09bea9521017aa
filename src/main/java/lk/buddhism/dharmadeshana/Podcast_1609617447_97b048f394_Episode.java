/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel or delete it. In onStart it binds to an audio playback service and an audio
 * cache service, and onStop unbinds them; every helper checks the two service fields for null,
 * because either can be missing at any moment. Three local broadcast receivers, live only between
 * onStart and onStop, carry playback state, position, download progress and cache status back into
 * the seek bar, time labels, status line and menus. Each receiver drops events about a file other
 * than the shown one. The shown item is trackIndex within playlist; showTrack is the single place
 * that changes it and refreshes every view, and onSaveInstanceState stores it under "Track".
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

import lk.buddhism.dharmadeshana.AudioService.PlaybackState;
import lk.buddhism.dharmadeshana.CacheItem.CacheState;

public class Podcast_1609617447_97b048f394_Episode extends AndromoActivity {

	/**
	 * Shared by all instances and read only by isParentReachable.
	 */
	private static NavigationHelper navigationHelper = new NavigationHelper();

	/**
	 * Read by onCreateContextMenu and onPrepareOptionsMenu; while it is false, neither menu offers
	 * download entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Index of this activity, looked up once in onCreate; -1 means the lookup has not run yet.
	 */
	int appId = -1;

	/**
	 * onCreateOptionsMenu reads this: true pins the share item to the toolbar with its icon, false
	 * removes the share item.
	 */
	private boolean showShareAction = true;
	/**
	 * Playlist whose item at trackIndex is shown. When the service holds an equal playlist,
	 * onServiceConnected swaps in the service's own instance, so getCurrentIndex and playbackState
	 * then read what the service is doing.
	 */
	private Playlist playlist;
	/**
	 * Index of the item shown on screen, -1 until showTrack accepts one. It can differ from
	 * playlist.getCurrentIndex(), which follows the track the service is on; much of the code
	 * compares the two.
	 */
	private int trackIndex = -1;
	/**
	 * Set in onCreate; all three receivers register and unregister through it, so they only get
	 * broadcasts sent inside this app.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Non-null only between onStart and onStop; the null checks in onStart keep a receiver from
	 * being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Read and flipped by each run of the blink runnable.
	 */
	private boolean blinkVisible;

	private SeekBar seekBar;
	private TextView statusTextView;
	private ProgressBar downloadProgress;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * audioBound turns true only after onServiceConnected gets a live service. audioBinding turns
	 * true as soon as bindService is called. onStart checks both so it never binds twice. onStop
	 * unbinds if either is set, so a bind whose connection never arrived is still released.
	 */
	private boolean audioBound;
	private boolean cacheBound;
	private boolean audioBinding;
	private boolean cacheBinding;

	/**
	 * Background colour taken from the toolbar swatch and applied to the control bar and the
	 * episode header.
	 */
	private int toolbarColor;
	/**
	 * Streaming is the default until onStart reads the play mode from PodcastPreferences.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	// Toggles the current time view on and off while the timer runs.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run shows the label when blinkVisible is true and hides it otherwise, then
			// flips the flag, so the label alternates between visible and invisible on each run.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Captured in onCreateOptionsMenu and null until then; each updater checks for null before
	 * changing visibility.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Text colour used for icons and labels until applyColors replaces it with the theme or
	 * toolbar colour.
	 */
	private int textColor = -0x20000001;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; it is used for
	 * the delayed status restore after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * Applies audio service broadcasts to this screen: state changes, position ticks, track
	 * changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
				int playerType = intent
						.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent
						.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");

				// An event counts for this screen only if all of these hold: it comes from player
				// type 2, it carries an item, and the playlist's current index equals trackIndex
				// with that same item. In every other case the shown track is drawn as idle, with
				// the seek bar at 0, the play button showing and the time label blinking.
				if (playerType != 2
						|| playlist == null
						|| currentItem == null
						|| (playlist.getCurrentIndex() != trackIndex || !currentItem
								.isSameAs(playlist.getCurrentItem()))) {
					resetSeekBar();
					setPlayPauseVisibility(false);
					startBlink();
				} else {
					// Enum.valueOf throws when the name is unknown or the extra is missing; no
					// check guards this.
					PlaybackState state = PlaybackState.valueOf(stateString);

					setPlayPauseVisibility(state == PlaybackState.Playing);

					CacheState status = null;
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();

						// The cache status wins over PLAYING unless it is NONE. For example, a
						// DOWNLOADED file keeps showing DOWNLOADED while it plays.
						status = resolveCacheState(getCurrentPath(),
								CacheState.PLAYING);
					} else if (state == PlaybackState.Paused) {
						stopBlink();
						status = CacheState.PAUSED;
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();

						status = resolveCacheState(getCurrentPath(),
								CacheState.STOPPED);
					} else if (state == PlaybackState.Preparing) {
						startBlink();

						// While preparing, the buffering message appears only for a downloadable
						// item not yet in the cache. A stored file gets no message.
						if (playlist != null) {
							final AudioItem item = playlist
									.getItem(trackIndex);
							if (item != null && item.isDownloadable()) {
								if (audioCacheService == null
										|| !audioCacheService
												.hasFile(item.uri))
									setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// Preparing is left out so the buffering message set above is not overwritten.
					// For that state status stays null, and null never reaches setStatusText.
					if (state == PlaybackState.Playing
							|| state == PlaybackState.Paused
							|| state == PlaybackState.Stopped)
						setStatusText(status);

					// The service has just reached the shown track, so the go-to-current-track
					// item may have to hide.
					if (state == PlaybackState.Playing)
						updateGotoMenuItem();
				}
			} else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
				// Ticks for other files are dropped. For the shown file, the seek bar, the time
				// label and the cache's saved position all move, so reopening the episode resumes
				// at the last tick.
				String file = intent
						.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
				if (!isCurrentFile(file))
					return;
				int seekPosition = intent.getIntExtra(
						"lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}
				if (audioCacheService != null)
					audioCacheService.setProgress(file, seekPosition);
			} else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Nothing to update for now-playing text changes.
			} else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra(
						"lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
				// A repeat of the shown index is ignored, so the view is not reset needlessly, and
				// so is a track change of a service that holds another playlist.
				if (newIndex == trackIndex || !isCurrentPlaylistActive())
					return;
				// showTrack moves trackIndex to the service's new track and reloads every view for
				// it.
				showTrack(newIndex);
			} else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the playback service is bound.
				if (audioService != null)
					setStatusText(CacheState.ERROR);
			}
		}
	}

	/**
	 * Follows downloads run by the file downloader and reacts only to broadcasts whose FROM_URI
	 * equals the shown item's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String fromUri = null;
			if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				// getCurrentPath returns an empty string when no item is shown; the length check
				// stops such a uri from matching it.
				if (fromUri == null || fromUri.length() == 0
						|| !fromUri.equals(getCurrentPath()))
					return;

				long bytes = intent.getLongExtra(
						"lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra(
						"lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);

				// With a known total, the text reads "x of y" and the progress bar updates. A
				// total of 0 means the size is unknown, so only the byte count is shown and the
				// bar is left as it was.
				if (total > 0) {
					String fmt = context
							.getString(R.string.downloading_x_of_y_bytesize);
					setStatusMessage(TimeFormatter.formatByteProgress(context,
							bytes, total, fmt));

					// Both counts go through the same conversion, so progress and max stay in the
					// same units. The bar hides once progress reaches max, for example when the
					// last chunk makes the two values equal.
					int scaledProgress = TimeFormatter.toProgressValue(bytes);
					int scaledMax = TimeFormatter.toProgressValue(total);

					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

					if (downloadProgress != null) {
						downloadProgress.setMax(scaledMax);
						downloadProgress.setProgress(scaledProgress);
						downloadProgress
								.setVisibility(scaledProgress < scaledMax ? View.VISIBLE
										: View.GONE);
					}
				} else {
					String fmt2 = context
							.getString(R.string.downloading_x_bytesize);
					setStatusMessage(TimeFormatter.formatByteCount(context,
							bytes, fmt2));
				}
				// The options items depend on whether a download is running, so they are
				// recomputed on each tick.
				updateMenuItems();
			} else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0
						|| !fromUri.equals(getCurrentPath()))
					return;

				// A cancelled download shows the CANCELLED label, hides the bar and lets the
				// download item reappear.
				setStatusText(CacheState.CANCELLED);
				hideDownloadProgress();
				updateMenuItems();
			} else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0
						|| !fromUri.equals(getCurrentPath()))
					return;

				String error = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
				// A non-empty message from the broadcast is shown inside the error_message
				// template; otherwise the generic ERROR label is used.
				if (error != null && error.length() > 0)
					setStatusMessage(context.getString(R.string.error_message,
							error));
				else
					setStatusText(CacheState.ERROR);
				hideDownloadProgress();
				updateMenuItems();
			}
		}
	}

	/**
	 * Applies cache service broadcasts about the shown item: finished or already-cached downloads,
	 * download start, deletion, cancellation, errors and status changes. It also reacts when a
	 * cache file finishes loading.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String fromUri = null;
			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0
						|| !fromUri.equals(getCurrentPath()))
					return;

				// The file is now stored, so the bar hides and the menus switch from download and
				// cancel to delete.
				hideDownloadProgress();
				updateMenuItems();
				setStatusText(CacheState.DOWNLOADED);

				// fromUri is already known to be non-null here; the other two checks guard the
				// cache service and the playlist before they are used.
				if (fromUri != null && audioCacheService != null
						&& playlist != null) {
					// A position of -1 means the service is not playing or paused on this track, so
					// only the status is recorded; otherwise the position is saved with it.
					int progress = isCurrentTrackPlaying()
							&& (audioService.isPlaying() || audioService.isPaused()) ? audioService
							.getPosition() : -1;
					if (progress != -1)
						audioCacheService.setProgressWithStatus(fromUri,
								progress, CacheState.DOWNLOADED);
					else
						audioCacheService.setStatus(fromUri,
								CacheState.DOWNLOADED);
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0
						|| !fromUri.equals(getCurrentPath()))
					return;

				updateMenuItems();
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
				fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0
						|| !fromUri.equals(getCurrentPath()))
					return;

				// "Deleted" appears at once. After 4500 ms it is replaced by the live playback
				// state or the cache status, so the deletion message stays up for about 4.5
				// seconds.
				setStatusMessage(context.getString(R.string.status_deleted));

				if (handler != null) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Playing and paused come from the service. Otherwise, or with no
							// service bound, the cache's stored status for the shown path is
							// shown.
							if (audioService != null) {
								if (audioService.isPlaying()) {
									setStatusText(CacheState.PLAYING);
								} else if (audioService.isPaused()) {
									setStatusText(CacheState.PAUSED);
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService
											.getStatus(getCurrentPath()));
								}
							} else {
								if (audioCacheService != null) {
									setStatusText(audioCacheService
											.getStatus(getCurrentPath()));
								}
							}
							updateMenuItems();
						}
					}, 4500L);
				}
				// A long toast repeats the deletion notice next to the status line.
				Toast.makeText(Podcast_1609617447_97b048f394_Episode.this,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0
						|| !fromUri.equals(getCurrentPath()))
					return;

				setStatusText(CacheState.CANCELLED);
				updateMenuItems();
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0
						|| !fromUri.equals(getCurrentPath()))
					return;

				String error = intent
						.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0)
					setStatusMessage(context.getString(R.string.error_message,
							error));
				else
					setStatusText(CacheState.ERROR);
				updateMenuItems();
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action names the file under FILE rather than FROM_URI, but the same match
				// against the shown path applies.
				String file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
				if (file == null || file.length() == 0
						|| !file.equals(getCurrentPath()))
					return;
				String statusString = intent
						.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");

				if (statusString != null) {
					// Enum.valueOf throws on an unknown name; the null check covers only a missing
					// extra.
					CacheState newStatus = CacheState.valueOf(statusString);
					setStatusText(newStatus);

					updateMenuItems();
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFile = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
				// These are the two file names that the cache connection and onStart tell the
				// service to switch to and load, so only their loading refreshes the menu items.
				if (cacheFile != null
						&& (cacheFile.equals("audio_cache.dat") || cacheFile
								.equals("Podcast_1609617447_97b048f394_cache.dat"))) {
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Polls the service once a second while it plays and copies its position to the seek bar and
	 * time label, but only when the service is on the shown playlist and track. It reposts itself
	 * only while the service is playing, so a pause or stop ends the loop until updateSeekBar
	 * posts it again.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null
					|| (!audioService.isPlaying() && !audioService.isPaused()))
				return;

			boolean sameTrack = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex;
			if (sameTrack) {
				int pos = audioService.getPosition();
				// A position of 0 or less is shown as 0:00 with the bar at its start.
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(seekUpdater, 1000L);
		}
	};

	/**
	 * Plays the shown item with the play mode read from preferences in onStart.
	 */
	final private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only if the service is on the shown track; see pausePlayback.
	 */
	final private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * One instance of each; setPlayPauseVisibility puts one or the other on the buttons container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * On connect, takes the service from the binder's reference and reconciles its playlist with
	 * this screen's playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			// If service instance is already destroyed we might get null.
			if (audioService == null)
				return;

			audioBound = true;
			updateSeekBar();

			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// There are three cases. If the service has no tracks, it takes this playlist. If
				// it holds the same playlist, this screen adopts the service's instance so both
				// share one current index and state. If it holds a different playlist, that
				// playlist is replaced only when it is not preparing, playing or paused, so other
				// playback keeps going.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
				} else {
					if (currentPlaylist.playbackState != PlaybackState.Preparing
							&& currentPlaylist.playbackState != PlaybackState.Playing
							&& currentPlaylist.playbackState != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// The go-to-current-track item depends on the service, so the menu is rebuilt once
				// the service is connected.
				supportInvalidateOptionsMenu();

				// When the service is paused on the shown item, the blink stops, matching what the
				// STATE_CHANGED receiver does for a pause.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.state == PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null
							&& currentItem.isSameAs(audioService
									.getCurrentItem())) {
						stopBlink();
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's playlist, provided
				// the player type is 2 and the playlist names this class as its activity or
				// contains the owner name in it. It then shows the service's current track.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null
						&& serviceList.size() > 0
						&& audioService.getPlayerType() == 2) {
					String className = getClass().getName();
					if (className.equals(serviceList.activityClassName)
							|| className
									.contains(serviceList.ownerName)) {
						playlist = serviceList;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg) {
			// audioBinding stays set here, so onStart does not bind a second time, and onStop
			// still unbinds.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			// Marked bound even when the reference is null; every later use still checks
			// audioCacheService.
			cacheBound = true;

			if (audioCacheService != null) {
				// Switches the service to the shared "audio_cache.dat" and loads this podcast's
				// cache file if it is not already loaded. onStart repeats the same pair when the
				// service is already bound.
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.loadIfNotFound("Podcast_1609617447_97b048f394_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						String path = item.uri;
						// The status text follows the cache. The saved position is restored only
						// when the service is not on this track; otherwise updateSeekBar shows the
						// live position instead.
						updateStatusFor(path);

						boolean sameTrack = audioService != null
								&& playlist
										.isSamePlaylist(audioService
												.getPlaylist())
								&& audioService.trackIndex == trackIndex;
						if (!sameTrack)
							restoreProgress(path);
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Starts the shown item or queues its download, choosing the path by item kind. Local files
	 * and assets play at once. Downloadable items that are not live play from the cache when
	 * stored; otherwise they stream or download, depending on pm. Any other item does nothing.
	 */
	private void playTrack(PlayMode pm) {

		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The service takes this playlist and is marked active before the PLAY intent, so the
		// TRACK_INDEX extra indexes into this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		if (item.isLocalFile() || item.isAsset()) {
			Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
			// The seek bar's millisecond position is sent as SEEK_TO and saved in the cache. For
			// example, a bar at 90000 starts playback at 1:30.
			int progress = getSeekPosition();
			playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", progress);
			if (audioCacheService != null)
				audioCacheService.setProgress(item.uri, progress);
			setStatusText(CacheState.PLAYING);
			startAudioService(playIntent);
		} else if (!item.isLiveStream() && item.isDownloadable()) {
			if (audioCacheService == null) {
				Toast.makeText(
						this,
						R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
			} else {
				if (audioCacheService.hasFile(item.uri)) {
					Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX",
							trackIndex);
					playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE",
							2);
					int progress = getSeekPosition();
					playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", progress);
					audioCacheService.setProgress(item.uri, progress);
					// The label reads STREAMING if the service is already streaming this same
					// file, and PLAYING otherwise.
					setStatusText((audioService != null
							&& isCurrentFile(audioService.getCurrentItem().uri) && audioService
							.isStreaming()) ? CacheState.STREAMING
							: CacheState.PLAYING);
					startAudioService(playIntent);
				} else {
					if (pm == PlayMode.STREAM) {
						Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY",
								null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX",
								trackIndex);
						playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE",
								2);
						int progress = getSeekPosition();
						playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", progress);
						audioCacheService.setProgress(item.uri, progress);
						// The reverse test: PLAYING if the service is already playing this file
						// from a local copy, and STREAMING otherwise.
						setStatusText((audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri) && audioService
								.isPlayingLocalFile()) ? CacheState.PLAYING
								: CacheState.STREAMING);
						startAudioService(playIntent);
					} else {
						// Download for later playback
						if (isDownloadable(item.uri)) {
							String fromUri = item.uri;
							if (fromUri != null && fromUri.length() > 0) {
								if (StorageUtils.isStorageAvailable()) {
									int progress = getSeekPosition();
									audioCacheService.setProgress(item.uri,
											progress);
									if (!audioCacheService.requestDownload(
											fromUri, true)) {
										Toast.makeText(
												this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(
											this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * startService keeps the service running on its own after unbind. If it is not yet bound,
	 * binding starts and audioBinding records the request for onStart and onStop; if it is already
	 * bound, the seek bar is refreshed at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioServiceConnection, 0
					| BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Returns the seek bar's position in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();

		return 0;
	}

	/**
	 * Exactly one of play and pause is visible. A click on the buttons container pauses while
	 * playing and plays otherwise. The views are looked up on first use.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener
					: playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * True unless the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so NONE, CANCELLED or
	 * ERROR allow a new download. False when no cache service is bound.
	 */
	private boolean isDownloadable(String path) {
		if (audioCacheService == null)
			return false;

		CacheState status = audioCacheService.getStatus(path);
		return (status != CacheState.QUEUED
				&& status != CacheState.DOWNLOADING
				&& status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
	}

	/**
	 * Makes index the shown track and fills every view from that item. When getItem returns null,
	 * nothing changes, trackIndex included.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String pubDate = "";
		// A parsed date is shown relative to now with minute resolution and abbreviated month. A
		// date that does not parse is shown as written. With no date, the label hides.
		if (item.date != null && item.date.length() > 0) {
			Date d = DateParser.parse(item.date);
			Date now = new Date();
			if (d != null) {
				CharSequence relTime = DateUtils.getRelativeTimeSpanString(
						d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE
								| DateUtils.FORMAT_ABBREV_MONTH);
				pubDate = relTime.toString();
			} else {
				pubDate = item.date;
			}
		}

		TextView textControl;

		textControl = (TextView) findViewById(R.id.title_text);
		if (textControl != null)
			textControl.setText(title);

		textControl = (TextView) findViewById(R.id.track_text);
		// For example, trackIndex 0 in a 12-item playlist formats x_of_y with 1 and 12.
		if (trackIndex != -1 && playlist != null) {
			String trackText = getString(R.string.x_of_y, (trackIndex + 1),
					playlist.size());
			if (textControl != null) {
				textControl.setText(trackText);
				textControl.setVisibility(View.VISIBLE);
			}
		} else {
			if (textControl != null)
				textControl.setVisibility(View.GONE);
		}

		textControl = (TextView) findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0) {
			if (textControl != null) {
				textControl.setText(pubDate);
				textControl.setVisibility(View.VISIBLE);
			}
		} else {
			if (textControl != null)
				textControl.setVisibility(View.GONE);
		}

		textControl = (TextView) findViewById(R.id.description_text);
		if (textControl != null)
			textControl.setText((description == null ? getString(R.string.no_description)
					: description));

		if ("".length() > 0) {
			textControl = (TextView) findViewById(R.id.artist_heading);
			if (textControl != null)
				textControl.setVisibility(View.VISIBLE);
			View artistLine = findViewById(R.id.artist_line);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);

			textControl = (TextView) findViewById(R.id.artist_text);
			if (textControl != null) {
				textControl.setText("");
				textControl.setVisibility(View.VISIBLE);
			}
		} else {
			textControl = (TextView) findViewById(R.id.artist_heading);
			if (textControl != null)
				textControl.setVisibility(View.GONE);
			View artistLine = findViewById(R.id.artist_line);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);

			textControl = (TextView) findViewById(R.id.artist_text);
			if (textControl != null)
				textControl.setVisibility(View.GONE);
		}

		updateStatusFor(item.uri);

		// The download progress bar stays only while the cache reports DOWNLOADING.
		CacheState status = getCacheStatus(item.uri);
		if (status != CacheState.DOWNLOADING)
			hideDownloadProgress();

		// item.duration is in seconds, so an item of 300 shows its total from 300 seconds and sets
		// the bar max to 300000 ms.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				// This is a temporary setting. Once the file starts playing,
				// the real duration
				// will be set.
				seekBar.setMax(item.duration * 1000);
			}
		}

		// After setMax, so the saved position is not clamped to the old maximum.
		restoreProgress(item.uri);

		// The menus and the play/pause buttons then follow the new index, and syncPlaybackState
		// applies the service's current state.
		updateGotoMenuItem();
		updateMenuItems();
		syncPlaybackState();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(
				ActivityUtils.getActivityName(this, appId)).append(")");
	}

	/**
	 * Moves the seek bar and time label to the cache's saved position in milliseconds. A saved
	 * value of 0 or less leaves them as they are.
	 */
	private void restoreProgress(String path) {
		if (audioCacheService == null)
			return;

		int progress = audioCacheService.getProgress(path);
		if (progress > 0 && getSeekBar() != null) {
			seekBar.setProgress(progress);
			setCurrentTime(TimeFormatter.formatMillis(progress));
		}
	}

	private void updateStatusFor(String path) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(path);
			setStatusText(status);
		}
	}

	/**
	 * Returns the uri of the shown item, or an empty string when there is no playlist or no item
	 * at trackIndex. Every receiver compares incoming paths with this value.
	 */
	private String getCurrentPath() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}

		return "";
	}

	/**
	 * Returns the cache status unless it is NONE, or no cache service is bound; in those cases it
	 * returns def. For example, DOWNLOADED stays DOWNLOADED, while NONE with def PLAYING gives
	 * PLAYING.
	 */
	private CacheState resolveCacheState(String path, CacheState def) {
		CacheState status = null;

		if (audioCacheService != null)
			status = audioCacheService.getStatus(path);
		else
			status = CacheState.NONE;

		if (status != CacheState.NONE)
			return status;
		else
			return def;
	}

	//////////////////////////////////////////////////////////////////////////
	/////////////// Utility functions
	private void setStatusText(CacheState status) {
		// STOPPED and READY blank the status line; every other state shows its label. A null
		// status would reach getLabel and throw NullPointerException.
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY)
				statusTextView.setText("");
			else
				statusTextView.setText(status.getLabel(this));
		}
	}

	private void setStatusMessage(String message) {
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setText(message);
	}

	/**
	 * True when the bound service holds a playlist equal to this one, whatever track it is on.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A null or empty path never counts as the current file.
	 */
	private boolean isCurrentFile(String path) {
		return (path != null && path.length() > 0 && path
				.equals(getCurrentPath()));
	}

	private CacheState getCacheStatus(String path) {
		if (audioCacheService != null)
			return audioCacheService.getStatus(path);
		else
			return CacheState.NONE;
	}

	private boolean isDownloading(String path) {
		if (audioCacheService == null)
			return false;

		return (audioCacheService.getStatus(path) == CacheState.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String path) {
		if (audioCacheService == null)
			return false;

		CacheState status = audioCacheService.getStatus(path);
		return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
	}

	/**
	 * Compares only the playlist's current index with trackIndex; the service is not consulted.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Stricter than isCurrentPlaylistActive: the service's trackIndex must also equal the shown
	 * index.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * A pause is sent only when the service is on the shown track. The cache status is set to
	 * PAUSED first, so the stored status agrees with playback.
	 */
	private void pausePlayback() {
		boolean sameTrack = audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;

		if (sameTrack) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentPath(),
						CacheState.PAUSED);

			Intent stopIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(stopIntent);
		}
	}

	/**
	 * The item is visible when the service is on this playlist but on a track other than the shown
	 * one. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoMenuItem() {
		if (goToCurrentTrackItem != null) {
			boolean visible = goToCurrentTrackItem.isVisible();
			boolean isVisible = audioService != null && trackIndex != -1
					&& isCurrentPlaylistActive() && !isCurrentTrack();
			if (visible != isVisible) {
				goToCurrentTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the visibility of the download, cancel and delete items. With no cache service or
	 * no playlist, all three hide. The menu is invalidated only when at least one item changed.
	 */
	private void updateMenuItems() {
		final String path = getCurrentPath();

		if (audioCacheService != null && playlist != null) {
			boolean allRefresh = false;

			AudioItem currentItem = playlist.getItem(trackIndex);
			// Here the local isDownloadable means a downloadable item with no stored file.
			// Download also needs the isDownloadable method to allow it; cancel needs the status
			// DOWNLOADING.
			boolean isDownloadable = currentItem != null && currentItem.isDownloadable()
					&& !audioCacheService.hasFile(path);

			if (downloadItem != null) {
				boolean canDownload = isDownloadable && isDownloadable(path);
				boolean oldVisible = downloadItem.isVisible();
				if (oldVisible != canDownload) {
					downloadItem.setVisible(canDownload);
					allRefresh = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isDownloading = isDownloadable && isDownloading(path);
				boolean oldVisible = cancelDownloadItem.isVisible();
				if (oldVisible != isDownloading) {
					cancelDownloadItem.setVisible(isDownloading);
					allRefresh = true;
				}
			}

			if (deleteItem != null) {
				// Delete shows only for a downloadable item whose file is stored in the cache.
				boolean deletable = currentItem != null && currentItem.isDownloadable()
						&& audioCacheService.hasFile(getCurrentPath());
				boolean oldVisible = deleteItem.isVisible();
				if (oldVisible != deletable) {
					deleteItem.setVisible(deletable);
					allRefresh = true;
				}
			}

			if (allRefresh)
				supportInvalidateOptionsMenu();
		} else {
			boolean allRefresh = false;

			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				if (oldVisible) {
					downloadItem.setVisible(false);
					allRefresh = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				if (oldVisible) {
					cancelDownloadItem.setVisible(false);
					allRefresh = true;
				}
			}

			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				if (oldVisible) {
					deleteItem.setVisible(false);
					allRefresh = true;
				}
			}

			if (allRefresh)
				supportInvalidateOptionsMenu();
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (android.widget.ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Finds the seek bar on first use. onStop clears it, so it is looked up again after a restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		return seekBar;
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * Puts the bar at 0 and the time label at 0:00 without touching the service.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Pulls the state from the service with the same mapping the STATE_CHANGED receiver uses. This
	 * lets a track newly shown by showTrack reflect current playback without waiting for a
	 * broadcast.
	 */
	private void syncPlaybackState() {
		if (audioService == null)
			return;

		// A service on another playlist or track shows this track as not playing, as the
		// STATE_CHANGED receiver does.
		if (!isCurrentTrackPlaying()) {
			setPlayPauseVisibility(false);
			startBlink();
			return;
		}

		setPlayPauseVisibility(audioService.isPlaying());

		PlaybackState state = audioService.getState();

		if (state == PlaybackState.Playing) {
			updateSeekBar();
			startBlink();

			setStatusText(resolveCacheState(getCurrentPath(),
					CacheState.PLAYING));
		} else if (state == PlaybackState.Paused) {
			stopBlink();
			setStatusText(CacheState.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			setStatusText(resolveCacheState(getCurrentPath(),
					CacheState.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			startBlink();

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable()) {
					if (audioCacheService == null
							|| !audioCacheService.hasFile(item.uri))
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * The seek bar is always looked up again. When the service is prepared on the shown track, the
	 * range, position and total come from the service, and polling starts if it is playing.
	 * Otherwise the bar shows the cache's saved position. Each call also installs the drag
	 * listener and sets play/pause.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isPlaying = (playlist != null && playlist
					.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

			if (audioService.isPrepared() && isPlaying) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000L);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					final int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					// Only user drags count. The service seeks only when it is on the shown track,
					// but the time label and saved position update in every case. Dragging on an
					// idle track therefore sets where the next play starts, because
					// getSeekPosition reads the bar.
					if (fromUser && audioService != null) {
						boolean sameTrack = playlist != null
								&& playlist.isSamePlaylist(audioService
										.getPlaylist())
								&& audioService.trackIndex == trackIndex;
						if (sameTrack)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));

						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentPath(),
									progress);
					}
				}
			});

			// Pause shows only while the service plays this playlist's shown track.
			boolean shouldBeVisible = audioService.isPlaying()
					&& isPlaying;
			setPlayPauseVisibility(shouldBeVisible);
		}
	}

	private void stopBlink() {
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	/**
	 * Does nothing until currentTimeView has been found. Otherwise it restarts the timer and makes
	 * the label visible first.
	 */
	private void startBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A colour of -1 means use the text colour of the toolbar theme attribute; if the attribute
	 * does not resolve (0), textColor keeps its previous value. The icons are tinted with SRC_IN,
	 * which keeps their shape and replaces their colour, and the time, status, track and date
	 * labels are recoloured.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
						this, themeAttr));
		} else
			textColor = color;

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(textColor);
	}

	//////////////////////////////////////////////////////////////////////////////////
	/////////// UI events

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids 11 to 19 added in onCreateContextMenu. Cases that break fall through to the
	 * analytics title call and return true; the others return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case 15: // play
			playTrack(playMode);
			break;

		case 11: // download and play
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					// A fresh request code from RequestCodes.next() is used for the play pending
					// intent, which is handed to the download as its autoplay intent.
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = Podcast_1609617447_97b048f394.createPlayPendingIntent(
							this, playlist, trackIndex, currentItem.title,
							requestCode);

					// When bound, the service is called directly. Otherwise a DOWNLOAD intent
					// carrying the same uri, autoplay flag and pending intent starts the service.
					if (audioCacheService != null) {
						audioCacheService.download(getCurrentPath(), false,
								true, playIntent);
					} else {
						Intent downloadIntent = new Intent(
								"lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"lk.buddhism.dharmadeshana.extra.FROM_URI",
								getCurrentPath());
						downloadIntent.putExtra(
								"lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
						downloadIntent.putExtra(
								"lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT",
								playIntent);
						startService(downloadIntent);
					}
					break;
				}
			}
			return true;

		case 12: // download
			if (audioCacheService != null) {
				audioCacheService.requestDownload(getCurrentPath(), false);
			} else {
				intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
						getCurrentPath());
				intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case 13: // cancel download
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentPath());
			return true;

		case 14: // stream
			playTrack(PlayMode.STREAM);
			break;

		case 19: // delete
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentPath());
			} else {
				intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
						getCurrentPath());
				startService(intent);
			}
			return true;

		case 16: // pause
			if (isCurrentTrackPlaying())
				pausePlayback();
			return true;

		case 17: // stop
			if (isCurrentPlaylistActive()) {
				intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		// The service seeks to 0 and the saved position of the playlist's current item resets. The
		// bar resets only when the service is on the shown track.
		case 18: // rewind
			if (isCurrentPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem cur = playlist.getCurrentItem();
					if (cur != null)
						audioCacheService.setProgress(cur.uri, 0);
				}
				if (getSeekBar() != null
						&& isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// A background of -1 leaves the backgrounds alone. The title colour is always passed on,
		// and -1 there makes applyColors resolve the colour from the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
			if (l != null)
				l.setBackgroundColor(toolbarColor);

			l = (LinearLayout) findViewById(R.id.episode_header);
			if (l != null)
				l.setBackgroundColor(toolbarColor);
		}

		applyColors(titleColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1609617447_97b048f394_activity_title);

		// Fills the controls stub with the episode_controls layout. -1 is View.NO_ID, so the
		// inflated layout keeps its own root id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// The buttons are registered for the context menu, so a long press opens the play,
		// download and delete choices.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (appId == -1)
			appId = ActivityUtils.getActivityIndex(this,
					"lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394");
		// Restores the index saved by onSaveInstanceState under "Track".
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1609617447_97b048f394_PlaylistManager.getLastPlaylist();
				showTrack(index);
			}
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Sets colours from the theme until the toolbar swatch arrives in onToolbarSwatchReady.
		applyColors(-1);
	}

	/**
	 * Add an item to the context menu if it does not already exist. Call this
	 * method to avoid overlapped items.
	 * 
	 * @param menu
	 *            The menu to add the item to.
	 * @param id
	 *            The menu ID.
	 * @param stringResourceId
	 *            The string resource ID for the menu item title.
	 */
	private static void addMenuItem(ContextMenu menu, int id,
			int stringResourceId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringResourceId);
		}
	}

	/**
	 * Builds the long-press menu from the current state. A downloadable item with no stored file
	 * offers download, cancel, stream, pause and stop as they apply; other items offer play, pause
	 * and stop. Rewind appears once the bar is past 0, and delete whenever the file is stored.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null)
			return;

		AudioItem item = playlist.getItem(trackIndex);

		if (item != null && item.isDownloadable() && !audioCacheService.hasFile(getCurrentPath())) {
			if (downloadEnabled && isDownloadable(getCurrentPath())) {
				addMenuItem(menu, 11,
						R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12,
						R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentPath())) {
				addMenuItem(menu, 13,
						R.string.audio_context_menu_cancel_download);
			}
			CacheState status = getCacheStatus(getCurrentPath());
			// Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED, PLAYING
			// or PAUSED.
			boolean canStream = (status != CacheState.STREAMING
					&& status != CacheState.DOWNLOADING
					&& status != CacheState.DOWNLOADED
					&& status != CacheState.PLAYING && status != CacheState.PAUSED);
			if (canStream) {
				addMenuItem(menu, 14,
						R.string.audio_context_menu_stream);
			}

			if (isCurrentTrackPlaying() && audioService.isPlaying())
				addMenuItem(menu, 16,
						R.string.audio_context_menu_pause);
			if (isCurrentTrackPlaying()
					&& (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, 17,
						R.string.audio_context_menu_stop);
		} else {
			if (audioService == null) {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
			} else {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
			}
		}
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItem(menu, 18,
					R.string.audio_context_menu_rewind);
		// Delete is offered whenever the cache has a stored file for the path.
		if (audioCacheService.hasFile(getCurrentPath()))
			addMenuItem(
					menu,
					19,
					R.string.audio_context_menu_delete);
	}

	/**
	 * Inflates the options menu and keeps references to the items that updateMenuItems and
	 * onPrepareOptionsMenu toggle later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so it no longer toggles the time label after the activity is
		// destroyed.
		stopBlink();
		super.onDestroy();
	}

	/**
	 * Handles a new intent for the running activity. It takes the latest playlist from the
	 * manager, keeping the old one when that is null, and shows TRACK_INDEX when present; without
	 * it, the shown track stays.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist lastPlaylist = Podcast_1609617447_97b048f394_PlaylistManager.getLastPlaylist();
			if (lastPlaylist != null)
				playlist = lastPlaylist;
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				showTrack(index);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.goto_current_track:// options menu
			if (playlist != null) {
				// Jumps to the track the playlist is on. An index of -1 means there is none and
				// shows a toast instead.
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1)
					showTrack(currentTrackIndex);
				else
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();

			return true;

		case R.id.stop:
			if (isCurrentPlaylistActive()) {
				intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.rewind:
			if (isCurrentPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem cur = playlist.getCurrentItem();
					if (cur != null)
						audioCacheService.setProgress(cur.uri, 0);
				}
				if (getSeekBar() != null
						&& isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case R.id.download:// context menu and options menu
		{
			if (audioCacheService != null) {
				audioCacheService.requestDownload(getCurrentPath(), false);
			} else {
				intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
						getCurrentPath());
				intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}

		case R.id.cancel_download:// context menu and options menu
		{
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentPath());
			}
			return true;
		}

		case R.id.delete:// context menu and options menu
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentPath());
			} else {
				intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
						getCurrentPath());
				startService(intent);
			}
			return true;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		case R.id.share:
			// Build the share text from the title, artist, album and date,
			// followed by the item's path.
			String shareText = "";

			String episodeTitle = getTitle().toString();

			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					String currentItemTitle = currentItem.title;
					String currentItemArtist = currentItem.artist;
					String currentItemAlbum = currentItem.album;
					String currentItemDate = currentItem.date;

					boolean hasArtist = currentItemArtist != null
							&& currentItemArtist.length() > 0;
					boolean hasAlbum = currentItemAlbum != null
							&& currentItemAlbum.length() > 0;
					boolean hasDate = currentItemDate != null
							&& currentItemDate.length() > 0;
					// For example, title "T", artist "A", album "B" and a parsed date give "T (A,
					// B, date) " followed by the uri. A date alone gives "T (date) ". An item with
					// none of the three gives "T ".
					if (hasArtist || hasAlbum || hasDate) {
						String itemTitle = currentItemTitle + " (";
						if (hasArtist) {
							itemTitle += currentItemArtist;
							if (hasAlbum)
								itemTitle += ", " + currentItemAlbum;
							if (hasDate) {
								Date d = DateParser.parse(currentItemDate);
								if (d != null) {
									itemTitle += ", "
											+ DateUtils
													.formatDateTime(
															this,
															d.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							itemTitle += currentItemAlbum;
							if (hasDate) {
								Date d = DateParser.parse(currentItemDate);
								if (d != null) {
									itemTitle += ", "
											+ DateUtils
													.formatDateTime(
															this,
															d.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date d = DateParser.parse(currentItemDate);
							if (d != null) {
								itemTitle += DateUtils.formatDateTime(this,
										d.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						itemTitle += ")";
						shareText = itemTitle + " ";
					} else {
						shareText = currentItemTitle + " ";
					}

					shareText += currentItem.uri;
				}
			} else
				shareText = episodeTitle;

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The text is wrapped in the listening_to template and sent as plain text to any app
			// that accepts ACTION_SEND.
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, shareText));
			startActivity(shareIntent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs before the menu shows and sets every item from scratch. It matches updateMenuItems,
	 * except that cancel also shows while the download is QUEUED.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(isCurrent
						&& currentTrackIndex != -1
						&& currentTrackIndex != trackIndex);
			} else
				goToCurrentTrackItem.setVisible(false);
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String path = getCurrentPath();

			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null
					&& item.isDownloadable() && !audioCacheService
					.hasFile(path));

			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable
						&& isDownloadable(path));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable
						&& isQueuedOrDownloading(path));
			if (deleteItem != null) {
				boolean deletable = item != null && item.isDownloadable()
						&& audioCacheService.hasFile(getCurrentPath());
				deleteItem.setVisible(deletable);
			}
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1609617447_97b048f394_activity_title);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate to restore trackIndex.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Works in this order: resolve the playlist and show the saved index or the intent's
	 * TRACK_INDEX, read the play mode, bind both services, register the receivers, then sync the
	 * seek bar. The services usually connect later, and their callbacks refresh the views again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1609617447_97b048f394_PlaylistManager.getLastPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1)
				showTrack(trackIndex);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, not started; the START intent carries player type
		// 2.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent serviceStartIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			serviceStartIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
			bindService(serviceStartIntent, audioServiceConnection, 0
					| BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheServiceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started and bound with BIND_IMPORTANT. If it is already bound,
			// only the switch to the cache files and the load are repeated.
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, audioCacheServiceConnection, 0
					| BIND_IMPORTANT | BIND_AUTO_CREATE);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.loadIfNotFound("Podcast_1609617447_97b048f394_cache.dat");
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
			filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
			filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// audioService is often still null at this point, in which case this does nothing.
		// onServiceConnected calls updateSeekBar again once the service arrives.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Asks the cache service to save before unbinding, while the reference is still set.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinds whenever a bind was requested, even if it never connected, then clears the flags
		// so the next onStart binds again.
		if (audioBound || audioBinding) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBinding) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Clears the cached views so they are looked up again after the next start.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
