/*
 * Shows one podcast episode from a playlist and drives its playback and download through two bound
 * services, AudioService and AudioCacheService. onStart fetches the playlist, loads the selected
 * track into the views, binds both services and registers three local broadcast receivers; onStop
 * saves the cache, unbinds and unregisters. User actions on the play and pause buttons, context
 * menu, options menu and seek bar reach the services either through the bound service objects or
 * through service intents. The receivers turn state, position, cache and download broadcasts into
 * status text, seek bar, play/pause button and menu updates. The shared state is playlist,
 * trackIndex and the two service references, and most checks compare the service's playlist and
 * track index with this screen's to decide whether an event concerns the shown episode.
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
 * Extends AndromoActivity, whose hooks for analytics names, toolbar, navigation, ads and content
 * view are overridden further down.
 */
public class Podcast_1609616556_1fda004223_Episode extends AndromoActivity {
	/**
	 * Set on the pause button and, while playback is shown as running, on the whole buttons area
	 * (see setPlayPauseButtons).
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			Podcast_1609616556_1fda004223_Episode.this.pausePlayback();
		}
	}

	/**
	 * Set on the play button and, while paused or stopped, on the buttons area; it plays with the
	 * play mode read from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View view) {
			playTrack(playMode);

			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Handles the AudioService broadcasts registered in onStart: playback state, position, track
	 * changes and errors. Each branch first checks that the broadcast concerns this playlist and
	 * track, because the service may be playing another episode or another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
				final int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);

				AudioItem audioItem = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");
				// Only a player type 2 broadcast whose item matches the playlist's current item,
				// with that current index equal to the shown track, updates the controls as live
				// playback; any other broadcast falls to the else branch, which shows this episode
				// as idle.
				if ((playerType == 2) && (playlist != null) && (audioItem != null) && (playlist.getCurrentIndex() == trackIndex) && audioItem.isSameAs(playlist.getCurrentItem())) {
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

					setPlayPauseButtons((playbackState == AudioService.PlaybackState.Playing));

					if (playbackState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						startBlinking();
						// While playing, a cache status such as DOWNLOADED is shown when the cache
						// has one; PLAYING is only the fallback, through getCacheStatusOr.
						setStatusText(getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();

						startBlinking();

						setStatusText(getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlinking();

						if (playlist != null) {
							final AudioItem currentTrackItem = playlist.getItem(trackIndex);

							if (currentTrackItem != null) {
								final boolean isTrackRemote = currentTrackItem.isRemote();

								// Buffering is shown only for a remote track the cache does not
								// hold; a cached or local track keeps its previous status text.
								if (isTrackRemote && ((cacheService == null) || !cacheService.hasFile(currentTrackItem.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// Once playback starts, the go-to-current-track menu item is re-evaluated,
					// since the playlist's current index may now differ from the shown track.
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// Another playlist, track or player type is active, so this episode's seek bar
					// goes back to 0:00 and the play button is shown.
					resetProgress();
					setPlayPauseButtons(false);

					startBlinking();
				}
			} else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
				final String fileUrl = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
				// Applied only when the broadcast names the shown file. The position is in
				// milliseconds, matching the seek bar range.
				if ((fileUrl != null) && isCurrentFile(fileUrl)) {
					final int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}

					// Saving each position in the cache lets restoreDownloadProgress and
					// getSeekPosition resume from it after the screen is recreated.
					if (cacheService != null) {
						cacheService.setProgress(fileUrl, position);
					}
				}
			} else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
				// -1 when the extra is missing; loadTrack returns without changes when the
				// playlist has no item at the index. Only a service holding this playlist is
				// followed.
				final int newTrackIndex = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
				if ((newTrackIndex != trackIndex) && isPlaylistPlaying()) {
					loadTrack(newTrackIndex);
				}
			} else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles AudioCacheService broadcasts. Apart from LOADED, each branch acts only when the
	 * broadcast's URI equals getCurrentFile(). That method returns an empty string when no track
	 * is shown, and empty URIs are rejected first, so nothing matches without a loaded track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
				final String cacheFileName = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
				// These are the two cache names passed to switchTo and loadIfNotFound in
				// cacheConnection and onStart; once either is loaded, the menu can reflect which
				// files are cached.
				if ((cacheFileName != null) && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast_1609616556_1fda004223_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);

					if (cacheService != null) {
						if (playlist != null) {
							// -1 stands for "service not playing or paused on this episode"; in that
							// case only the status is stored, not a position.
							final int playPosition = isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
							if (playPosition != -1) {
								// Storing the position together with DOWNLOADED keeps the
								// listening point. For example, a download that finishes 120000 ms
								// into streaming this episode saves 120000 with the new status.
								cacheService.setProgressWithStatus(fromUri, playPosition, CacheItem.CacheState.DOWNLOADED);
							} else {
								cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					// The deleted message is shown at once. After 4500 ms it is replaced by the
					// live playback status or the cache status, so the user sees the deletion
					// before the normal status returns.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {

							@Override
							public final void run() {
								// The service references are read when the runnable runs, so a
								// service unbound in the meantime leads to the cache status
								// instead, or leaves the text as it is when neither is bound.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentFile()));
									}
								} else if (cacheService != null) {
									setStatusText(cacheService.getStatus(getCurrentFile()));
								}

								updateMenuItems();
							}
						}, 4500L);
					}

					Toast.makeText(Podcast_1609616556_1fda004223_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				// Unlike the downloader's CANCELLED branch, this one leaves the download progress
				// bar as it is.
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");

					// A non-empty message from the service is shown inside the error_message
					// template; otherwise the generic ERROR label is used.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					updateMenuItems();
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					final String statusName = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
					if (statusName != null) {
						// statusName has been checked for null; a name that is not a CacheState
						// constant makes valueOf throw IllegalArgumentException.
						final CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);

						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles per-file progress, cancel and error broadcasts from the downloader, filtered to the
	 * shown file in the same way as the cache receiver.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					final long progress = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0L);
					final long total = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0L);

					// A total of 0 means the size is not known, so only the downloaded byte count
					// is shown and the progress bar is not touched.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both byte counts go through the same conversion so that max and progress
						// stay on one scale. The bar is hidden once progress reaches the total,
						// for example when both convert to the same value.
						final int progressKb = TimeFormatter.toProgressValue(progress);
						final int totalKb = TimeFormatter.toProgressValue(total);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);

							downloadProgress.setVisibility((progressKb < totalKb) ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Index of the parent podcast activity, resolved in onCreate when still -1; only used for a
	 * name lookup in loadTrack.
	 */
	int sourceId = -1;

	/**
	 * Position of the shown episode in playlist, with -1 for none. It is saved under "Track" in
	 * onSaveInstanceState and shown again by onStart.
	 */
	private int trackIndex = -1;
	private boolean showShareAction = true;
	/**
	 * Overwritten from PodcastPreferences on every onStart. STREAM lets playTrack stream an
	 * uncached remote file; any other mode makes it request a download instead.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * May be replaced by the service's own playlist instance in audioConnection when both describe
	 * the same playlist.
	 */
	private Playlist playlist;

	private Podcast_1609616556_1fda004223_Episode.AudioServiceReceiver audioReceiver;
	/**
	 * audioConnected is set once the binder yields a service. audioBindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop knows to unbind.
	 */
	private boolean audioConnected;
	private boolean audioBindRequested;
	private AudioService audioService;

	private Podcast_1609616556_1fda004223_Episode.FileDownloaderReceiver fileDownloaderReceiver;

	private Podcast_1609616556_1fda004223_Episode.AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The same pair for the cache service, except that cacheBound becomes true on connection even
	 * if the binder yields no service.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;

	/**
	 * Static and shared by all instances; used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new NavigationHelper();
	/**
	 * Static and only read here; it gates the download entries in the context menu and in
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Captured in onCreateOptionsMenu and null until then; each use checks for null.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Views found lazily by id and kept. onStop clears only statusTextView and seekBar, which are
	 * looked up again on the next use.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private TextView statusTextView;
	private ProgressBar downloadProgress;

	// Toggles the current time text on and off while playback is not running.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// blinkVisible flips after each tick, so successive ticks alternate between
				// showing and hiding the time; without a cached time view nothing toggles.
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible;

	// Updates the seek bar once a second while the current track is playing.
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				// The position is drawn only when the service is on this playlist and track, but
				// the loop keeps running while the service plays any track.
				boolean isPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
				if (isPlaying) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// The runnable reposts itself every 1000 ms only while the service is playing.
				// When paused it draws once and the loop ends until setupSeekBar posts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Created with the activity, so its runnables run on the main thread; used for the delayed
	 * status restore after a deletion.
	 */
	private final Handler handler = new Handler();

	private int toolbarColor;
	/**
	 * Tint for the controls and texts. applyThemeColor replaces it when a color is given or the
	 * theme attribute resolves.
	 */
	private int textColor = 0xDFFFFFFF;

	/**
	 * Single instances that setPlayPauseButtons swaps on the buttons area.
	 */
	private Podcast_1609616556_1fda004223_Episode.PlayClickListener playClickListener = new Podcast_1609616556_1fda004223_Episode.PlayClickListener();
	private Podcast_1609616556_1fda004223_Episode.PauseClickListener pauseClickListener = new Podcast_1609616556_1fda004223_Episode.PauseClickListener();

	/**
	 * Set in onCreate. Every receiver is registered with this local manager, so only broadcasts
	 * sent through it inside the app arrive.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reconciles this screen's playlist with the service's when the audio service connects.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			// When the binder's reference yields null, the method returns and audioConnected stays
			// false.
			if (audioService == null) {
				return;
			}

			audioConnected = true;

			setupSeekBar();

			// With a playlist of its own, this screen hands it to the service when the service has
			// none. When both are the same playlist, it adopts the service's instance. It replaces
			// the service's playlist only when that one is not preparing, playing or paused.
			if (playlist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Rebuilds the options menu so the go-to-current-track item is recomputed now that
				// the service is bound.
				supportInvalidateOptionsMenu();

				// When the service is paused on this very item, the blink timer is stopped, as the
				// receiver does for a Paused broadcast.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
					final AudioItem playlistItem = playlist.getCurrentItem();
					if ((playlistItem != null) && playlistItem.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
				// Without a playlist, the service's playlist is taken only if it is non-empty, has
				// player type 2, and belongs to this class. It belongs when its activity class
				// name equals this class name or this class name contains its owner name. The
				// shown track then becomes that playlist's current index.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
					final String currentClass = getClass().getName();
					if (currentClass.equals(servicePlaylist.activityClassName) || currentClass.contains(servicePlaylist.ownerName)) {
						playlist = servicePlaylist;

						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioConnected = false;
			audioService = null;
		}
	};

	/**
	 * Points the cache service at the shared cache file and loads this podcast's file if it is
	 * absent, then shows the status and saved progress of the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

			cacheBound = true;

			if (cacheService != null) {
				cacheService.switchTo("audio_cache.dat");
				cacheService.loadIfNotFound("Podcast_1609616556_1fda004223_cache.dat");

				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						updateStatusFor(playlistItem.uri);

						// Saved progress is restored only when the service is not on this track;
						// otherwise setupSeekBar shows the live position.
						boolean isPlaylistPlaying = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
						if (!isPlaylistPlaying) {
							restoreDownloadProgress(playlistItem.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Finds the seek bar lazily; returns null when the layout has none.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Returns the cache status of fileUrl unless it is NONE or the cache service is unbound, in
	 * which case the given default is returned. For example, a downloaded file that is playing
	 * shows DOWNLOADED, while an uncached one shows the default PLAYING.
	 */
	private CacheItem.CacheState getCacheStatusOr(String fileUrl, CacheItem.CacheState defaultCacheStatus) {
		CacheItem.CacheState cacheStatus = (cacheService != null) ? cacheService.getStatus(fileUrl) : CacheItem.CacheState.NONE;
		if (cacheStatus != CacheItem.CacheState.NONE) {
			return cacheStatus;
		} else {
			return defaultCacheStatus;
		}
	}

	/**
	 * The value 0xFFFFFFFF means no color was given, so the text color comes from the
	 * toolbar_theme attribute; if that attribute resolves to 0, textColor keeps its previous
	 * value. The resulting color tints the play and pause icons with SRC_IN and colors five text
	 * views. Views missing from the layout are skipped.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == 0xFFFFFFFF) {
			int themeColorAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeColorAttr != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeColorAttr));
				textColor = themeColor;
			}
		} else {
			textColor = themeColor;
		}

		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(textColor);
		}

		final TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(textColor);
		}

		final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(textColor);
		}

		final TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(textColor);
		}

		final TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(textColor);
		}
	}

	/**
	 * startService runs first so the service receives the intent's action and keeps running apart
	 * from the binding. Binding happens only once. If already connected, onServiceConnected will
	 * not run again, so the seek bar is refreshed here instead.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);

		if (!audioConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Adds an item only when its id is not yet in the menu, so no id appears twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId) {
		final MenuItem menuItem = menu.findItem(id);
		if (menuItem == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	/**
	 * STOPPED and READY clear the text instead of showing a label; every other state shows its
	 * label from getLabel.
	 */
	private void setStatusText(CacheItem.CacheState status) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Does nothing without a playlist or when trackIndex is not a valid index. The service is
	 * given this playlist and activated first. Local files and assets always play. Remote non-live
	 * tracks need the cache service: they play when cached, stream when the mode is STREAM, and
	 * otherwise lead to a download request. A remote live stream matches neither branch, so
	 * nothing is started.
	 */
	private void playTrack(PlayMode playMode) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				audioService.setActive(true);
			}

			final AudioItem currentTrackItem = playlist.getItem(trackIndex);
			if (currentTrackItem != null) {
				if (currentTrackItem.isLocalFile() || currentTrackItem.isAsset()) {
					final Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

					// The seek bar holds milliseconds, so playback starts where the bar sits. A
					// bar at 45000 sends SEEK_TO 45000 and stores 45000 as the file's progress.
					int seekPosition = getSeekPosition();
					serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);

					if (cacheService != null) {
						cacheService.setProgress(currentTrackItem.uri, seekPosition);
					}
					setStatusText(CacheItem.CacheState.PLAYING);

					startAndBindAudio(serviceIntent);
				} else if (currentTrackItem.isRemote() && !currentTrackItem.isLiveStream()) {
					if (cacheService != null) {
						if (cacheService.hasFile(currentTrackItem.uri)) {
							final Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);

							cacheService.setProgress(currentTrackItem.uri, seekPosition);

							CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
							// A cached file is labelled STREAMING only when the service is already
							// streaming this same file.
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								status = CacheItem.CacheState.STREAMING;
							}

							setStatusText(status);

							startAndBindAudio(serviceIntent);
						} else {
							if (playMode == PlayMode.STREAM) {
								final Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

								int seekPosition = getSeekPosition();
								serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);

								cacheService.setProgress(currentTrackItem.uri, seekPosition);

								CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
								// An uncached file is labelled PLAYING when the service is already
								// playing it from a local file.
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
									status = CacheItem.CacheState.PLAYING;
								}

								setStatusText(status);

								startAndBindAudio(serviceIntent);
							} else {
								// A download is requested only when the status is not queued,
								// downloading, downloaded or playing and storage is available. The
								// current seek position is stored first, and a false result from
								// requestDownload shows an error toast.
								if (isDownloadable(currentTrackItem.uri)) {
									final String fromUri = currentTrackItem.uri;
									if ((fromUri != null) && (fromUri.length() > 0)) {
										if (StorageUtils.isStorageAvailable()) {
											cacheService.setProgress(currentTrackItem.uri, getSeekPosition());
											boolean result = cacheService.requestDownload(fromUri, true);
											if (!result) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					} else {
						// Remote files are not handled without the cache service, so the user is
						// shown a toast instead.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * showPause true shows the pause button, hides the play button and makes a tap on the buttons
	 * area pause; false does the reverse.
	 */
	private void setPlayPauseButtons(boolean showPause) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound. Otherwise it is true for every status except
	 * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new
	 * download.
	 */
	private boolean isDownloadable(String fileUrl) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheState currentStatus = cacheService.getStatus(fileUrl);
		return ((currentStatus != CacheItem.CacheState.QUEUED) && (currentStatus != CacheItem.CacheState.DOWNLOADING) && (currentStatus != CacheItem.CacheState.DOWNLOADED) && (currentStatus != CacheItem.CacheState.PLAYING));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast_1609616556_1fda004223_activity_title);
	}

	/**
	 * Fixed category name reported for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reads the parent class names from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Shows the item at index and makes it the shown track. An index with no item leaves
	 * everything unchanged, including trackIndex.
	 */
	private void loadTrack(int index) {
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		trackIndex = index;

		final String title = item.title;
		final String description = item.description;

		String formattedDateString = "";
		// A parsable date becomes relative text at minute resolution with abbreviations. An
		// unparsable one is shown as given, and an empty one hides the date view.
		if ((item.date != null) && (item.date.length() > 0)) {
			final Date itemDate = DateParser.parse(item.date);
			final Date currentDate = new Date();

			if (itemDate != null) {
				formattedDateString = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				formattedDateString = item.date;
			}
		}

		final TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		final TextView trackText = (TextView)findViewById(R.id.track_text);
		if ((trackIndex != -1) && (playlist != null)) {
			// The counter is one-based: index 0 in a 12-item playlist passes 1 and 12 to the
			// x_of_y string.
			final String trackStatusString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackStatusString);
				trackText.setVisibility(View.VISIBLE);
			}
		} else if (trackText != null) {
			trackText.setVisibility(View.GONE);
		}

		final TextView dateText = (TextView)findViewById(R.id.date_text);
		if ((formattedDateString != null) && (formattedDateString.length() > 0)) {
			if (dateText != null) {
				dateText.setText(formattedDateString);
				dateText.setVisibility(View.VISIBLE);
			}
		} else if (dateText != null) {
			dateText.setVisibility(View.GONE);
		}

		final TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			descriptionText.setText((description != null) ? description : getString(R.string.no_description));
		}

		// author is empty here, so the else branch runs and the author heading, line and text are
		// hidden.
		final String author = "";

		final TextView authorHeading = (TextView)findViewById(R.id.artist_heading);
		final View authorLine = findViewById(R.id.artist_line);
		final TextView authorText = (TextView)findViewById(R.id.artist_text);

		if (author.length() > 0) {
			if (authorHeading != null) {
				authorHeading.setVisibility(View.VISIBLE);
			}
			if (authorLine != null) {
				authorLine.setVisibility(View.VISIBLE);
			}
			if (authorText != null) {
				authorText.setText(author);
				authorText.setVisibility(View.VISIBLE);
			}
		} else {
			if (authorHeading != null) {
				authorHeading.setVisibility(View.GONE);
			}
			if (authorLine != null) {
				authorLine.setVisibility(View.GONE);
			}
			if (authorText != null) {
				authorText.setVisibility(View.GONE);
			}
		}

		updateStatusFor(item.uri);

		// The download bar stays only if this file is downloading, so switching tracks does not
		// leave another file's bar visible.
		if (getCacheItemStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// item.duration is in seconds and the bar in milliseconds, so a 90-second item gives a max
		// of 90000. With no duration, the previous max and total text remain.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Restored after the seek range is set, so the saved position is not clamped to the old max.
		restoreDownloadProgress(item.uri);

		// The menu and play controls are recomputed last, once trackIndex and the views describe
		// the new item.
		updateGotoTrackItem();
		updateMenuItems();
		syncPlaybackState();

		getActivityTitleForAnalytics();

		StringBuilder builder = new StringBuilder();
		builder.append("Podcast (");
		builder.append(ActivityUtils.getActivityName(this, sourceId));
		builder.append(")");
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistPlaying() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String fileUrl) {
		if (cacheService == null) {
			return false;
		}

		return (cacheService.getStatus(fileUrl) == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Compares the playlist's current index, not the service's track index, with trackIndex.
	 */
	private boolean isCurrentTrack() {
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}

	/**
	 * Used for the cancel entries, so a queued download can be cancelled as well as a running one.
	 */
	private boolean isQueuedOrDownloading(String fileUrl) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheState status = cacheService.getStatus(fileUrl);
		return ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING));
	}

	/**
	 * Stricter than isPlaylistPlaying: the service must also be on trackIndex.
	 */
	private boolean isCurrentTrackPlaying() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
	}

	/**
	 * Null or empty URLs never match, even though getCurrentFile returns an empty string when no
	 * track is shown.
	 */
	private boolean isCurrentFile(String fileUrl) {
		return ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFile()));
	}

	private CacheItem.CacheState getCacheItemStatus(String fileUrl) {
		return (cacheService != null) ? cacheService.getStatus(fileUrl) : CacheItem.CacheState.NONE;
	}

	/**
	 * Acts only when the service is on this playlist and track. The PAUSED status is stored in the
	 * cache before the PAUSE intent goes to the service.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex))) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}

			final Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	/**
	 * Returns the seek bar progress in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}

		return seekPosition;
	}

	private void setStatusMessage(String status) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			statusTextView.setText(status);
		}
	}

	/**
	 * URI of the shown item, or an empty string when there is no playlist or no item at
	 * trackIndex. Callers that compare URIs reject empty values first.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	private void updateStatusFor(String fileUrl) {
		if (cacheService != null) {
			setStatusText(cacheService.getStatus(fileUrl));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Moves the seek bar and time text to the progress saved for fileUrl. A saved value of 0 or
	 * less leaves them unchanged.
	 */
	private void restoreDownloadProgress(String fileUrl) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(fileUrl);
			if ((progress > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * Shows the go-to item only when the service plays this playlist while its current index
	 * differs from the shown track. The menu is invalidated only when the visibility actually
	 * changes.
	 */
	private void updateGotoTrackItem() {
		if (goToCurrentTrackItem != null) {
			final boolean menuItemVisible = goToCurrentTrackItem.isVisible();
			final boolean showItemIfHidden = ((audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack());

			if (menuItemVisible != showItemIfHidden) {
				goToCurrentTrackItem.setVisible(showItemIfHidden);

				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Keeps the download, cancel and delete items in step with the cache. Download shows for a
	 * remote, uncached, downloadable file; cancel for a remote, uncached file that is downloading;
	 * delete for a remote cached file. Without a cache service or playlist all three are hidden.
	 * The menu is rebuilt at most once, and only if some visibility changed.
	 */
	private void updateMenuItems() {
		boolean rebuildMenu = false;

		if ((cacheService != null) && (playlist != null)) {
			String fileUrl = getCurrentFile();

			final AudioItem item = playlist.getItem(trackIndex);
			final boolean isTrackRemote = (item != null) && item.isRemote();
			final boolean isTrackCached = cacheService.hasFile(fileUrl);

			if (downloadItem != null) {
				final boolean menuItemVisible = downloadItem.isVisible();
				final boolean showItemIfHidden = (isTrackRemote && !isTrackCached && isDownloadable(fileUrl));

				if (menuItemVisible != showItemIfHidden) {
					downloadItem.setVisible(showItemIfHidden);

					rebuildMenu = true;
				}
			}

			if (cancelDownloadItem != null) {
				final boolean menuItemVisible = cancelDownloadItem.isVisible();
				final boolean showItemIfHidden = (isTrackRemote && !isTrackCached && isDownloading(fileUrl));

				if (menuItemVisible != showItemIfHidden) {
					cancelDownloadItem.setVisible(showItemIfHidden);

					rebuildMenu = true;
				}
			}

			if (deleteItem != null) {
				final boolean menuItemVisible = deleteItem.isVisible();
				final boolean showItemIfHidden = (isTrackRemote && isTrackCached);

				if (menuItemVisible != showItemIfHidden) {
					deleteItem.setVisible(showItemIfHidden);

					rebuildMenu = true;
				}
			}
		} else {
			if (downloadItem != null) {
				final boolean menuItemVisible = downloadItem.isVisible();
				if (menuItemVisible) {
					downloadItem.setVisible(false);

					rebuildMenu = true;
				}
			}

			if (cancelDownloadItem != null) {
				final boolean menuItemVisible = cancelDownloadItem.isVisible();
				if (menuItemVisible) {
					cancelDownloadItem.setVisible(false);

					rebuildMenu = true;
				}
			}

			if (deleteItem != null) {
				final boolean menuItemVisible = deleteItem.isVisible();
				if (menuItemVisible) {
					deleteItem.setVisible(false);

					rebuildMenu = true;
				}
			}
		}

		if (rebuildMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Reads the state directly from the service and applies the same mapping as the STATE_CHANGED
	 * branch of AudioServiceReceiver; with no bound service nothing changes.
	 */
	private void syncPlaybackState() {
		if ((audioService != null)) {
			// As for a broadcast about another track, a service on another track shows this
			// episode as not playing; the saved progress and status shown are kept.
			if (!isCurrentTrackPlaying()) {
				setPlayPauseButtons(false);
				startBlinking();
				return;
			}
			setPlayPauseButtons(audioService.isPlaying());

			final AudioService.PlaybackState playbackState = audioService.getState();

			if (playbackState == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				startBlinking();
				setStatusText(getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				stopBlinking();
				setStatusText(CacheItem.CacheState.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();

				startBlinking();

				setStatusText(getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				startBlinking();

				if (playlist != null) {
					final AudioItem currentTrackItem = playlist.getItem(trackIndex);

					if (currentTrackItem != null) {
						final boolean isTrackRemote = currentTrackItem.isRemote();

						if (isTrackRemote && ((cacheService == null) || !cacheService.hasFile(currentTrackItem.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Puts the seek bar and time text back to zero without touching the progress saved in the
	 * cache.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the seek bar up again, since onStop clears it. With no bound service nothing
	 * more is set, not even the listener. When the service is prepared on this track, range,
	 * position and total come from the service, and polling starts if it is playing. Otherwise the
	 * bar shows the cached progress for the track.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean isPlaylistPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlaying = (isPlaylistPlaying && (audioService.trackIndex == trackIndex));
				if (audioService.isPrepared() && isPlaying) {
					seekBar.setMax(audioService.getDuration());

					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTimeText((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					AudioItem currentTrackItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
					if ((cacheService != null) && (currentTrackItem != null)) {
						int progress = cacheService.getProgress(currentTrackItem.uri);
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

				// Only user drags act. They seek the service when it is on this track and always
				// save the position, so a later play starts from it through getSeekPosition.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							boolean isPlaylistPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isPlaying = (isPlaylistPlaying && (audioService.trackIndex == trackIndex));
							if (isPlaying) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.formatMillis(progress));

							if (cacheService != null) {
								cacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The pause button is shown only when the service is playing this very track.
				setPlayPauseButtons(audioService.isPlaying() && isPlaying);
			}
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Needs timeCurrentView, which is cached only after setCurrentTimeText has run; before that
	 * the call does nothing. The view is made visible as the timer starts.
	 */
	private void startBlinking() {
		if ((blinkTimer != null) && (timeCurrentView != null)) {
			blinkTimer.start();

			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 are the entries added in onCreateContextMenu. Stream (14), play (15) and the
	 * started path of download-and-play (11) break out to the analytics call at the end; the
	 * others return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent serviceIntent;

		switch (item.getItemId()) {
			case 14: {
				playTrack(PlayMode.STREAM);
				break;
			}

			case 15: {
				playTrack(playMode);
				break;
			}

			case 16:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;

			case 17:
				if (isPlaylistPlaying()) {
					serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;

			case 11:
				if (playlist != null) {
					final AudioItem currentTrackItem = playlist.getItem(trackIndex);
					if (currentTrackItem != null) {
						// RequestCodes.next supplies the request code for the pending intent that
						// plays this track after the download. Without a bound cache service, the
						// same request is sent as a DOWNLOAD intent with the AUTOPLAY extras.
						final int requestCode = RequestCodes.next();
						final PendingIntent intentPending = Podcast_1609616556_1fda004223.buildPlayPendingIntent(this, playlist, trackIndex, currentTrackItem.title, requestCode);

						if (cacheService != null) {
							cacheService.download(getCurrentFile(), false, true, intentPending);
						} else {
							serviceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
							serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
							serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", intentPending);

							startService(serviceIntent);
						}
						break;
					}
				}
				return true;

			// Download only: requestDownload gets false, or the intent carries AUTOPLAY false.
			case 12:
				if (cacheService != null) {
					cacheService.requestDownload(getCurrentFile(), false);
				} else {
					serviceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
					serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);

					startService(serviceIntent);
				}
				return true;

			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;

			// Rewind seeks the service to 0 and saves 0 for the playlist's current item, which may
			// differ from the shown track. The bar itself is reset only when the service is on the
			// shown track.
			case 18:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null) {
						if (playlist != null) {
							AudioItem playlistItem = playlist.getCurrentItem();
							if (playlistItem != null) {
								cacheService.setProgress(playlistItem.uri, 0);
							}
						}
					}

					if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						return true;
					}
				}
				return true;

			// Delete goes through the bound cache service, or through a DELETE intent when it is
			// not bound.
			case 19:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentFile());
				} else {
					serviceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());

					startService(serviceIntent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Inflates the episode controls into the music_controls stub, wires the buttons and their
	 * context menus, and reads the saved track index. onStart shows that track once it has fetched
	 * the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		final int titleResourceId = R.string.Podcast_1609616556_1fda004223_activity_title;

		setToolbarTitle(titleResourceId);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);

			// -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking a new
			// one.
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);

			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
			sourceId = ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223");
		}

		if (savedInstanceState != null) {
			// getInt returns 0 when the "Track" key is absent.
			trackIndex = savedInstanceState.getInt("Track");

			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}

		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast_1609616556_1fda004223_PlaylistManager.getCurrentPlaylist();

				loadTrack(newIndex);
			}
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applied with the no-color value, so the theme's toolbar text color is used until
		// onToolbarSwatchReady supplies a swatch.
		applyThemeColor(0xFFFFFFFF);
	}

	/**
	 * Entries are built only when the cache service is bound and a playlist exists; otherwise just
	 * the header is set. A remote file not yet cached gets download, cancel, stream, pause and
	 * stop entries as they apply. Any other file gets play, plus pause and stop while the service
	 * is on this track.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((cacheService != null) && (playlist != null)) {
			AudioItem playlistItem = playlist.getItem(trackIndex);
			if ((playlistItem != null) && playlistItem.isRemote() && !cacheService.hasFile(getCurrentFile())) {
				if (downloadsEnabled && isDownloadable(getCurrentFile())) {
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				boolean isCurrentItemStreamable;
				String fileUrl = getCurrentFile();
				if (cacheService != null) {
					CacheItem.CacheState currentStatus = cacheService.getStatus(fileUrl);
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused.
					isCurrentItemStreamable = currentStatus != CacheItem.CacheState.STREAMING && currentStatus != CacheItem.CacheState.DOWNLOADING && currentStatus != CacheItem.CacheState.DOWNLOADED && currentStatus != CacheItem.CacheState.PLAYING && currentStatus != CacheItem.CacheState.PAUSED;
				} else {
					isCurrentItemStreamable = false;
				}

				if (isCurrentItemStreamable) {
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if ((!isCurrentTrackPlaying() || !audioService.isPlaying())) {
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if ((!isCurrentTrackPlaying() || !audioService.isPlaying())) {
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears once the seek bar is past 0, and delete once the file is in the
			// cache.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (cacheService.hasFile(getCurrentFile())) {
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Captures the four items that updateMenuItems and updateGotoTrackItem manage. When
	 * showShareAction is true the share item is always shown as an action with the share icon;
	 * otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareAction) {
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Repeats the ad loading done in onCreate when the base class triggers a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
	}

	/**
	 * Stops the blink timer so it no longer toggles the time view once the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		stopBlinking();

		super.onDestroy();
	}

	/**
	 * A new intent replaces the playlist only when the manager has one, then loads the given
	 * TRACK_INDEX. Without that extra, the shown track stays.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist currentPlaylist = Podcast_1609616556_1fda004223_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newIndex != -1) {
				loadTrack(newIndex);
			}
		}
	}

	/**
	 * share and preferences build an intent that is started after the switch; the other items
	 * return true directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.share: {
				// The shared text is the episode title, then artist, album and date in
				// parentheses, joined by commas where present, then the URI. For example, title T,
				// artist A and a parsable date give "T (A, <date>) <uri>". An unparsable date is
				// left out, but the parentheses stay.
				String itemTitle = "";
				String activityTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						itemTitle = playlistItem.title;

						String artist = playlistItem.artist;
						String album = playlistItem.album;
						String dateString = playlistItem.date;

						final boolean hasArtist = (artist != null) && (artist.length() > 0);
						final boolean hasAlbum = (album != null) && (album.length() > 0);
						final boolean hasDate = (dateString != null) && (dateString.length() > 0);

						if (hasArtist || hasAlbum || hasDate) {
							itemTitle += " (";
							if (hasArtist) {
								itemTitle += artist;
								if (hasAlbum) {
									itemTitle += ", " + album;
								}

								if (hasDate) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								itemTitle += album;
								if (hasDate) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							itemTitle += ")";
						}
						itemTitle += " ";
						itemTitle += playlistItem.uri;

						// With a track selected, the episode text replaces the screen title in the
						// shared message.
						activityTitle = itemTitle;
					}
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));

				break;
			}

			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentFile());
				} else {
					intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());

					startService(intent);
				}
				return true;

			case R.id.download:
				if (cacheService != null) {
					cacheService.requestDownload(getCurrentFile(), false);
				} else {
					intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
					intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);

					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;

			// Jumps to the playlist's current index. -1 means nothing is current, and a toast says
			// so.
			case R.id.goto_current_track:
				if (playlist != null) {
					int playlistTrackIndex = playlist.getCurrentIndex();
					if (playlistTrackIndex != -1) {
						loadTrack(playlistTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return true;

			// Same as context entry 18: seeks to 0, saves 0 for the playlist's current item, and
			// resets the bar only when the service is on this track.
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null) {
						if (playlist != null) {
							AudioItem playlistItem = playlist.getCurrentItem();
							if (playlistItem != null) {
								cacheService.setProgress(playlistItem.uri, 0);
							}
						}
					}

					if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case R.id.stop:
				if (isPlaylistPlaying()) {
					intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);

					startService(intent);
				}
				return true;

			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
			}
			break;

			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Recomputed each time the menu is prepared. The go-to item needs the service on this playlist
	 * and a current index other than -1 and the shown track. The download items follow
	 * updateMenuItems, except that cancel also appears for a queued download and all three are
	 * hidden when downloadsEnabled is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPlaylistIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(isPlaylistPlaying && (currentPlaylistIndex != -1) && (currentPlaylistIndex != trackIndex));
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && (cacheService != null) && (playlist != null)) {
			String fileUrl = getCurrentFile();

			final AudioItem item = playlist.getItem(trackIndex);
			boolean isTrackRemote = (item != null) && item.isRemote();

			final boolean isTrackCached = cacheService.hasFile(fileUrl);

			if (downloadItem != null) {
				downloadItem.setVisible(isTrackRemote && !isTrackCached && isDownloadable(fileUrl));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isTrackRemote && !isTrackCached && isQueuedOrDownloading(fileUrl));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(isTrackRemote && isTrackCached);
			}
		} else {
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only the track index is saved; onStart fetches the playlist again from the playlist manager.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * The playlist and track are loaded first, so service connections arriving later find
	 * trackIndex set. Then the play mode is read, each service is bound once, each receiver is
	 * registered once, and the seek bar is set up, which sets little until the audio service is
	 * bound.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1609616556_1fda004223_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newIndex != -1) {
						loadTrack(newIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// Here the audio service is only bound, using a START intent with player type 2;
		// startAndBindAudio starts it when playback begins.
		if (!audioConnected && !audioBindRequested) {
			audioBindRequested = true;

			final Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			final Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is both started and bound, with the flag 0x0040 added to
			// BIND_AUTO_CREATE. When it is already bound, switchTo and loadIfNotFound run again so
			// the shared cache and this podcast's file are selected.
			bindService(intent, cacheConnection, 0x0040 | Context.BIND_AUTO_CREATE);
		} else {
			if (cacheBound && (cacheService != null)) {
				cacheService.switchTo("audio_cache.dat");
				cacheService.loadIfNotFound("Podcast_1609616556_1fda004223_cache.dat");
			}
		}

		// Each receiver is created and registered only if none is held. onStop unregisters and
		// nulls them, so every start registers them exactly once.
		if (audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
			audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
			audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
			audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Podcast_1609616556_1fda004223_Episode.AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			final IntentFilter fileDownloaderFilter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new Podcast_1609616556_1fda004223_Episode.FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}

		if (cacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new Podcast_1609616556_1fda004223_Episode.AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		setupSeekBar();
	}

	/**
	 * The cache is saved before unbinding, while cacheService is still set. Unbinding also follows
	 * the request flags, so a bind still pending is released. Then the receivers are removed and
	 * two cached views are cleared.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, cacheService);

		if (audioBindRequested) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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

		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A primary color other than 0xFFFFFFFF becomes the background of the controls and the header.
	 * The swatch color, or the theme text color when the swatch is 0xFFFFFFFF, then tints the
	 * controls and text.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
		if (primaryColor != 0xFFFFFFFF) {
			toolbarColor = primaryColor;
			LinearLayout musicControlsBackground = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsBackground != null) {
				musicControlsBackground.setBackgroundColor(toolbarColor);

			}

			LinearLayout episodeHeaderBackground = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderBackground != null) {
				episodeHeaderBackground.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(swatchColor);
	}

	/**
	 * Uses the audio_episode_main layout, in which the views looked up by id throughout this class
	 * are searched.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
