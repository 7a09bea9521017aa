/*
 * Shows a podcast's episode list and drives playback, downloads, caching, sharing, ringtones and
 * track info. It does this by binding to AudioService and AudioCacheService and by sending intents
 * to them and to the playlist manager service. onStart binds both services and registers four
 * local receivers; onStop saves the playlist when needed, cancels the cache sync task, unbinds and
 * unregisters. The playlist is either built from resource arrays in onCreate or loaded or expanded
 * through the manager, whose broadcasts replace the displayed list and hand it to the service.
 * After a service connects or a cache file loads, CacheSyncTask reconciles each row's cache state
 * with the files on storage and the player state.
 */
package lk.buddhism.dharmadeshana;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Lists the episodes of a podcast and controls their playback, download and
 * caching through the audio and audio cache services.
 */
public class Podcast_1609617447_97b048f394 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can stay
	 * non-null after onStop unbinds. Nearly every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * cacheBinding turns true as soon as onStart issues bindService, and cacheBound turns true
	 * once the connection arrives. onStop unbinds when either is set, so a bind still in flight is
	 * undone too, and then clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;

	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;	

	/**
	 * Each receiver is registered in onStart only while its field is null, and onStop unregisters
	 * it and nulls the field, so at most one of each is registered at a time.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds the one reconcile task, which startCacheSync may cancel and replace; onStop cancels it
	 * and sets the field to null.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for the track info dialog and read again by onPrepareDialog, and
	 * by onSaveInstanceState for its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo values are filled by loadTrackInfo, shown by onPrepareDialog and written to
	 * and read back from the instance state bundle, so an open info dialog shows the same text
	 * after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// For track info:
	AudioItem pendingTrackItem;
	/**
	 * Background lookup started from onPrepareDialog for the progress dialog. It is cancelled when
	 * that dialog is cancelled and in onDestroy, and reset to null by loadTrackInfo once a result
	 * arrives.
	 */
	TrackInfoTask pendingInfoTask;
	/**
	 * Compared with a stream URL by isDifferentFromLastHtml and carried across recreation under
	 * the key "LastBad7Html". Being volatile, a read sees the latest write from any thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expanding by the playlist manager. In onCreate it chooses
	 * between a load request and building the list in place, and it enables saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;

	// Tracks whether we want to automatically start a track playing
	// in the audio service when the playlist is set:
	private boolean autoPlayPending;
	// Set while the activity is retained across a configuration change:
	private boolean pausedForRetain;

	// Pending permission request and the track it is for:
	private int pendingRequestCode = -1;
	/**
	 * Both are -1 when no request is pending. pendingRingtoneType holds the second argument given
	 * to requestStorageAndSetRingtone, which callers set to the playlist row position; it is later
	 * passed as the index of setRingtoneFromItem.
	 */
	private int pendingRingtoneType = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again whenever
	 * needRefreshAction is false and the item is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while no menu item existed, so onCreateOptionsMenu can start
	 * it later; it is also saved across recreation.
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * One Toast is reused, so quick repeat-mode changes replace its text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Static, so one helper is shared by every instance; isParentReachable queries it with the
	 * "material" argument.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * -1 until onCreate fills it from ActivityUtils.getAppId. The share actions use it to look up
	 * the app name when a track gives no text.
	 */
	int themeId = -1;

	private int lastSeekPosition = -536870913;
	private int lastSeekDuration = -536870913;

	/**
	 * Same pairing as cacheBound and cacheBinding, but for the audio service connection.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;

	// Currently-displayed playlist:
	private Playlist playlist;
	private AudioCacheContract playlistObserver;

	/**
	 * These views are looked up lazily with findViewById. onStop clears titleView and seekBar, and
	 * playTrackAt clears titleView, so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	/**
	 * Kept from onToolbarSwatchReady; a -1 from that callback leaves the earlier value.
	 */
	private int toolbarColor;

	/**
	 * True while the track info dialog is meant to be open. It is saved across recreation, and
	 * when set, onCreate asks for a playlist load with a zero age limit instead of 24 hours.
	 */
	boolean showingTrackInfo;

	/**
	 * The three ringtone flags gate context menu groups 1, 2 and 3 in onContextItemSelected.
	 * shareEnabled gates the share row and its handler, and shareMenuVisible keeps or removes the
	 * share item in the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Last text passed to showStatusText, saved so the title view shows it again after recreation.
	 */
	private String statusText;

	// Whether download actions are offered in the context menu:
	private static boolean downloadActionsEnabled = true;

	// Blinking of the current time display:
	private boolean titleBlinkOn = false;
	/**
	 * Runs the blink runnable built in the constructor.
	 */
	private BlinkTimer blinker;
	/**
	 * Built in the constructor; each run copies the service position into the seek bar and the
	 * time label.
	 */
	private Runnable seekUpdater;

	/**
	 * Handles the audio service binding: it takes the service from the ServiceBinder's reference,
	 * lines up the playlists, starts a cache sync and consumes any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// If the service holds a non-empty playlist that is the same as this one, the
			// service's instance replaces the local one and goes into the adapter, so the activity
			// and service share one object and its current index. If the service holds nothing or
			// an empty list, this playlist is handed to it. A non-empty different playlist is left
			// in place.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// The value 2 is used for the player type in every assignment and intent
						// extra in this class.
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Reconciles cache states now that the player state can be read. If the cache
				// service is not yet bound, the task finds it null and returns false without
				// touching anything.
				startCacheSync();
				// autoPlayTrack from the launching intent wins over autoPlayPending. Both are
				// consumed here so refreshAdapter does not start the same track again. As there,
				// the track starts only when the service is stopped, or paused on another playlist.
				if (autoPlayTrack >= 0) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
			// go-to-current-track item using the service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps the old reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service is switched to its shared cache file and told to load this
			// screen's own cache file when it has not found it. onStart makes the same pair of
			// calls when the connection already exists.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadIfNotFound("Podcast_1609617447_97b048f394_cache.dat");
			// The audio service is marked active again only when it plays this screen's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// The adapter may not exist yet; refreshAdapter passes the service in when it creates
			// or updates the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter loses its cache service so its rows stop querying it.
			cacheBound = false;
			playlistObserver = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(null);
			}
		}
	};
	
	/**
	 * Builds the two UI runnables. Both touch views, so they must run on the UI thread.
	 */
	public Podcast_1609617447_97b048f394() {
		super();
		this.blinker = new BlinkTimer(new Runnable() {
			public void run() {
				if (currentTimeView != null) {
					// Each tick applies the current flag and then flips it, so ticks alternate
					// between visible and invisible.
					currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
					titleBlinkOn = !titleBlinkOn;
				}
			}
		});
		this.seekUpdater = new Runnable() {
			@Override
			public void run() {
				// Stops quietly, without posting again, when either the service or the seek bar is
				// null.
				if (audioService == null) return;
				if (seekBar == null) return;
				int pos = audioService.getPosition();
				// A position of -1 still goes to the seek bar, but the label shows 0:00; any other
				// value is shown through TimeFormatter.formatMillis.
				if (pos != -1) {
					seekBar.setProgress(pos);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(pos));
					}
				}
				else {
					seekBar.setProgress(pos);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				// Reposts itself every 1000 ms only while the service is playing, so the loop ends
				// after a pause or stop and must be posted again to restart.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		};
	}

	// Creates a PendingIntent (e.g. for use with notifications) that will start the audio service:
	static PendingIntent createPlayPendingIntent(Context parent, Playlist playlist, int trackIndex, String notificationTitle, int requestCode) {
		// With flags 0, a PendingIntent that matches an existing one with the same request code is
		// returned as it is, without its new extras. The caller in onContextItemSelected therefore
		// passes a fresh RequestCodes.next() code each time.
		Intent playIntent = createPlayIntent(parent, playlist, trackIndex, notificationTitle);
		return PendingIntent.getService(parent, requestCode, playIntent, 0);
	}

	/**
	 * Builds the PLAY intent for the audio service with the track index, player type 2, the
	 * playlist id when there is a playlist, the playlist manager's action prefix, the title when
	 * it is not empty, and a nested load intent.
	 */
	private static Intent createPlayIntent(Context parent, Playlist playlist, int trackIndex, String notificationTitle) {
		Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, parent, AudioService.class);
		playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
		}

		String prefix = Podcast_1609617447_97b048f394_PlaylistManager.getActionPrefix();
		playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX", prefix);
		if (notificationTitle != null && !notificationTitle.isEmpty()) {
			playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", notificationTitle);
		}

		// Pending intent the audio service can use to load the playlist:
		Intent loadIntent = Podcast_1609617447_97b048f394_PlaylistManager.buildPlayIntent(parent, "Podcast_1609617447_97b048f394_playlist.json");
		// The load PendingIntent takes its own fresh request code, so it is not merged with one
		// made for an earlier play intent.
		PendingIntent loadPendingIntent = PendingIntent.getService(parent, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return playIntent;
	}

	/**
	 * Builds the share text "title (artist, album, date) url" and wraps a non-empty one in
	 * R.string.listening_to. For example, title "Sutta", artist "A", album "B" and no date give
	 * "Sutta (A, B) " followed by the URL. Missing parts are dropped with their commas. With no
	 * title only the URL is used; with neither, the name is empty.
	 */
	private String describeTrack(AudioItem item) {
		String name = "";
		if (item != null) {
			String title = item.title;
			String url = item.uri;
			// Items with a title get the bracketed details and the URL; items without one fall
			// through to the URL-only branch.
			if ((title != null) && (title.length() > 0)) {
				boolean hasArtist = (item.artist != null && item.artist.length() > 0);
				boolean hasAlbum = (item.album != null && item.album.length() > 0);
				boolean hasDate = (item.date != null && item.date.length() > 0);
				if (hasArtist || hasAlbum || hasDate) {
					title += " (";
					if (hasArtist) {
						title += item.artist;
						if (hasAlbum) {
							title += ", " + item.album;
						}
						if (hasDate) {
							// DateParser.parse turns the stored date text into a Date, which
							// DateUtils prints as an abbreviated date for this context.
							Date date = DateParser.parse(item.date);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else {
						if (hasAlbum) {
							title += item.album;
							if (hasDate) {
								Date date = DateParser.parse(item.date);
								title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else {
							if (hasDate) {
								Date date = DateParser.parse(item.date);
								// With only a date, the bracket opens straight into the date, with
								// no leading comma.
								title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
				name = title;
			}
			else if ((url != null) && (url.length() > 0)) {
				name = item.uri;
			}
		}
		// Only a non-empty result is wrapped in R.string.listening_to, so callers can test for an
		// empty string and fall back to the app name.
		if (name.length() > 0) {
			name = getString(R.string.listening_to, name);
		}
		return name;
	}

	/**
	 * Stores the request code and row first, so the rationale dialog and
	 * onRequestPermissionsResult can finish the job later. Without the storage permission it
	 * either shows a rationale dialog or asks at once, and the answer arrives in
	 * onRequestPermissionsResult. With the permission, it maps the request code to a type and
	 * calls setRingtoneFromItem with the second argument as the row index. Request codes other
	 * than 1 to 3 do nothing.
	 */
	private void requestStorageAndSetRingtone(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored request code, which was set at the top of
									// this method before the dialog opened.
									ActivityCompat.requestPermissions(Podcast_1609617447_97b048f394.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								// showPermissionDialog gives both buttons this one listener, so
								// the negative button ends here and drops the pending request.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// We have permission so we can set the ringtone.
			// Map the request code to the ringtone type:
			switch (requestCode) {
			// Request codes 1, 2 and 3 become types 1, 2 and 4. For example, code 3 from the alarm
			// group gives type 4, which getRingtoneTypeName names with R.string.alarm_sound.
			case 1:
				setRingtoneFromItem(ringtoneType, 1);
				break;
			case 2:
				setRingtoneFromItem(ringtoneType, 2);
				break;
			case 3:
				setRingtoneFromItem(ringtoneType, 4);
				break;
			default:
				break;
			}
			// Cleared here because this path finishes without waiting for any answer.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to LOAD the saved playlist file with the given age limit
	 * in milliseconds. The reply arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
	 * broadcast handled by PlaylistManagerReceiver. Callers pass 0 or 86,400,000 (24 x 60 x 60 x
	 * 1000).
	 */
	private void refreshPlaylist(long timeoutInMilliseconds) {
		Intent loadIntent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.action.LOAD",
			null, this, Podcast_1609617447_97b048f394_PlaylistManager.class);
		loadIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609617447_97b048f394_playlist.json");
		loadIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutInMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Both buttons share posListener, which must tell them apart by its which argument; dismissing
	 * with back or an outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener posListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, posListener)
				.setNegativeButton(android.R.string.cancel, posListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Runs when a track info lookup ends. It clears the pending task and item, then posts the
	 * dialog work to handler, so the dialog calls run on the thread that constructed this activity
	 * whatever thread the caller is on.
	 */
	void loadTrackInfo(final AudioItem item, final DownloadResult result) {
		pendingInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next showDialog
					// rebuilds it through onCreateDialog.
					removeDialog(DIALOG_ID_PROGRESS);

					// A null result, or the very object returned by DownloadResult.empty(), gives
					// only the item title and no status text.
					if (result != null && result != DownloadResult.empty()) {
						String statusDetails;
						String newLine = System.getProperty("line.separator");
						// A non-empty song title is added after a blank line. For example, item
						// title "Talk" and song title "Live" give "Talk", two line separators,
						// then "Live".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						if (result.online != 0) {
							statusDetails = Podcast_1609617447_97b048f394.this.getString(R.string.metadata_status_online);
						}
						else {
							statusDetails = Podcast_1609617447_97b048f394.this.getString(R.string.metadata_status_offline);
						}
						// The status lines follow in a fixed order, one per line separator: online
						// state, current and unique listeners, peak, maximum and bitrate.
						statusDetails +=
							newLine +
							Podcast_1609617447_97b048f394.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
							newLine +
							Podcast_1609617447_97b048f394.this.getString(R.string.metadata_peak_listeners, result.peakListeners) +
							newLine +
							Podcast_1609617447_97b048f394.this.getString(R.string.metadata_max_listeners, result.maxListeners) +
							newLine +
							Podcast_1609617447_97b048f394.this.getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = statusDetails;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog starts scrolled to the top; only a recreated dialog uses a
					// saved offset.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog with DIALOG_ID_TRACK_INFO, which copies
					// these fields into the views. showingTrackInfo must be true first, or that
					// step is skipped.
					showDialog(DIALOG_ID_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the displayed playlist, saves its name under
	 * REPEAT_MODE in a private preferences file, and shows description as a toast when it is not
	 * empty. The options menu passes null; the repeat button passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String description) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Remember the chosen repeat mode:
		SharedPreferences sp = getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously on the calling thread.
				spe.commit();
			}
		}

		// Now show the user an onscreen notification if requested:
		if (description != null && description.length() > 0) {
			if (description != null && description.length() > 0) {
				// The toast is made once with empty text and then reused.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(description);
					toast.show();
				}
			}
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml. A null URL gives false, and so
	 * does a URL equal to it.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		if (url != null && (!url.equals(lastBadHtml))) {
			return true;
		}
		return false;
	}

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructed
	 * the activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private final static int DIALOG_ID_TRACK_INFO = 2;
	private final static int DIALOG_ID_PROGRESS = 3;

	// Track to start playing automatically, taken from the launching intent:
	private int autoPlayTrack = -1;

	private int displayRotation = -1;

	/**
	 * Stores the text for onSaveInstanceState before showing it, so it survives even when the
	 * title view is not found.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Stores the pending request and row, then offers to open the system screen where this app can
	 * be allowed to change system settings. That screen returns through onActivityResult with
	 * request code 50, which retries requestStorageAndSetRingtone. The negative button and cancel
	 * both drop the pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the settings entry for this app instead of the
							// general list.
							intent.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
							startActivityForResult(intent, 50);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * Marks the index as current, reads the row from the adapter and stops if there is none. With
	 * a service, it hands over the playlist, sends PLAY with the index and any saved position, and
	 * binds if no binding is live. With no service, nothing is started.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item == null) return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playAudioIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", index);

			// Resume from the saved position of this track:
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getProgress(item.uri);
				// getProgress is negative when nothing is saved, so SEEK_TO is left out; 0 is
				// still sent and starts from the beginning.
				if (seekTo >= 0) {
					playAudioIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
				}
			}
			startService(playAudioIntent);
			// Forces showStatusText to look the title view up again.
			titleView = null;

			// audioService can still be set after onStop cleared serviceBound, so this binds again
			// in that case, using the same intent.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playAudioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * gives an item, and the item is not a live stream; a ringtone (type 1) also needs a phone
	 * radio. Each failure shows a toast and stops. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the type, and its answer comes back to SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// Types other than 1, such as notification 2 and alarm 4, are allowed on devices
				// without telephony.
				if (hasTelephony() || ringtoneType != 1) {
					Intent saveAudioIntent = new Intent(this, SetRingtoneService.class);
					saveAudioIntent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", item);
					saveAudioIntent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					saveAudioIntent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(saveAudioIntent);
				}
				else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only 1, 2 and 4 have names; any other value throws IllegalArgumentException. Callers must
	 * therefore pass a mapped type, never a request code such as 3.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int res;
		switch (ringtoneType) {
		case 1:
			res = R.string.ringtone;
			break;
		case 2:
			res = R.string.notification_sound;
			break;
		case 4:
			res = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(res);
	}

	/**
	 * Analytics event name for this activity type.
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds a template playlist (path, MANUAL source, shuffle mode, repeat OFF, episode class)
	 * and stores it with setLastPlaylist, so it is in place before the EXPAND request goes out.
	 * The request carries the four resource array ids and the file name. The manager saves after
	 * expanding and answers with PLAYLIST_EXPANDED or ERROR, and those paths stop the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast_1609617447_97b048f394_PlaylistManager.class);

		Playlist.PlaylistExpander pbb = new Playlist.PlaylistExpander(this);
		pbb.path = "Podcast_1609617447_97b048f394/podcast_playlist_18";
		pbb.source = Playlist.PlaylistSource.MANUAL;
		pbb.shuffleMode = getPlaylistShuffleMode();
		pbb.repeatMode = Playlist.RepeatMode.OFF;
		pbb.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394_Episode";

		Playlist playlist = pbb.build();
		Podcast_1609617447_97b048f394_PlaylistManager.setLastPlaylist(playlist);
		expandIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1609617447_97b048f394_track_files);
		expandIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1609617447_97b048f394_track_titles);
		expandIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1609617447_97b048f394_track_descriptions);
		expandIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1609617447_97b048f394_track_types);
		expandIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609617447_97b048f394_playlist.json");
		expandIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call; afterwards it swaps in the current playlist and, when
	 * bound, the cache service. It then restores the saved scroll row and acts on any pending
	 * autoplay, which starts only when the service is stopped, or paused on another playlist. For
	 * example, autoPlayTrack 3 while the service is paused on this playlist starts nothing, yet
	 * autoPlayTrack is still reset to -1.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			// This activity is passed as context, row click listener and context menu listener.
			// audioCacheService can still be null here; the cache connection supplies it later.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1609617447_97b048f394));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
		}
		restoreScrollPosition();

		// Now that the adapter has been populated, we can update the player based on the
		// autoPlayTrack and autoPlayPending values:
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
				}
			}
			else {
				// Nothing was pending, so the flag reset below is skipped.
				return;
			}
			// Reached after either branch, so a pending autoplay is dropped even when it did not
			// start.
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		// The fastest way to get the mode is to read our current playlist, if possible:
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the row saved under listIndex in this activity's preferences, or to 0 when none
	 * was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored; when no row is fully visible, NO_POSITION
			// becomes 0. For example, rows 4 to 9 fully shown store 4.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Below API 23 the answer is always true; from 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSystemSettings() {
		boolean modifyAudioSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			modifyAudioSettings = Settings.System.canWrite(this);
		}
		return modifyAudioSettings;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// True unless the device reports that it has no phone radio:
	private boolean hasTelephony() {
		TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager also counts as having telephony.
		return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present, it expands its action view and clears the pending flag.
	 * Otherwise it sets refreshSpinning so onCreateOptionsMenu starts the spinner once the item
	 * exists.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item, so a spin requested before the menu existed is
		// cancelled too.
		refreshSpinning = false;
	}

	/**
	 * Stores the playlist with setLastPlaylist before sending SAVE, so it is in place before the
	 * request goes out; the PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.action.SAVE", null, this, Podcast_1609617447_97b048f394_PlaylistManager.class);
		saveIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609617447_97b048f394_playlist.json");
		Podcast_1609617447_97b048f394_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
	}

	private void startCacheSync() {
		// Each call cancels the previous task and starts a new one; onStop cancels the task held
		// in this field.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			// execute uses AsyncTask's default executor. A cancelled predecessor stops at its next
			// isCancelled check and, being cancelled, skips onPostExecute.
			cacheSyncTask.execute(new Void[0]);
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping its current track:
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a playlist, the new list is withheld only if the service's list
		// neither matches the new list nor is the same playlist. Otherwise the current index is
		// carried over and the service's playback state is copied. When the service has no
		// playlist, the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// At both call sites the playlist field was just set to newPlaylist, so this
				// checks the service's list against the new one; a match skips the index work
				// below.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newTrackIndex = audioPlaylist.getCurrentIndex();
					// The service list's current index is trusted only when it points at the
					// service's current item. Otherwise the new list is searched for that item,
					// first by equality and then by URI. For example, index -1 and a current item
					// whose URI is at row 6 of the new list give 6.
					if (newTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							newTrackIndex = newPlaylist.indexOf(currentAudioItem);
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						}
						else {
							newTrackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's current index
					// untouched.
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// populateContextMenu reads playbackState from the displayed playlist, so the
				// service's state is copied in here.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Opens the episode screen; negative positions are ignored. The playlist goes through
	 * setLastPlaylist rather than the intent, and the launch goes through AdManager.showInterstitial.
	 */
	@Override
	public void onItemClick(int position) {
		// Open the player activity:
		if (position < 0) return;
		Intent i = new Intent(this, Podcast_1609617447_97b048f394_Episode.class);
		// CLEAR_TOP brings an episode screen already in the task to the front and closes the
		// screens above it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("TRACK_INDEX", position);
		Podcast_1609617447_97b048f394_PlaylistManager.setLastPlaylist(this.playlist);
		AdManager.showInterstitial(this, new IntentLauncher(this, i));
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		// Adds rows only for a valid position. Each row uses the position as its item id and the
		// group id as the action code that onContextItemSelected reads: 11 download and play, 12
		// download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
		// delete and 4 share.
		if (playlist == null) return;
		if (!playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Without a bound cache service, only the share row can be added.
		if (audioCacheService != null) {
			// Local media can't be cached, so don't show any caching items:
			if (item != null && item.isDownloadable() && (!item.isLocalFile()) && (!audioCacheService.hasFile(item.uri))) {
				if (downloadActionsEnabled) {
					boolean downloadEnabled = isDownloadEnabled(item.uri);
					if (downloadEnabled) {
						// Download-and-play is hidden while the item is streaming, but plain
						// download stays offered.
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				// Cancel is offered whenever a download is running, regardless of
				// downloadActionsEnabled.
				if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}

				boolean streamEnabled = isStreamEnabled(item.uri);
				if (streamEnabled) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				
				// A row counts as current only when the service plays this playlist and the row is
				// its current index.
				boolean isCurrentPlaylist = false;
				if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					isCurrentPlaylist = true;
				}
				boolean isCurrentItem = false;
				if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
					isCurrentItem = true;
				}
				// In this branch, pause and stop follow the service's live state; the other branch
				// reads the playbackState copied into the displayed playlist.
				if (isCurrentItem && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if ((audioCacheService.getProgress(item.uri) > 0)) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {				
				boolean isCurrentPlaylist = false;
				if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					isCurrentPlaylist = true;
				}
				boolean isCurrentItem = false;
				if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
					isCurrentItem = true;
				}
				AudioService.PlaybackState state = playlist.playbackState;
				// Play is offered unless this row is current and Playing.
				if (!isCurrentItem || (state != AudioService.PlaybackState.Playing)) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (isCurrentItem) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				// Delete appears only when the cache holds a file for the URI.
				if (item != null && audioCacheService.hasFile(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * False with no cache service; otherwise true unless the state is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING.
	 */
	private boolean isDownloadEnabled(String url) {
		boolean downloadCheckResult = false;
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(url);
			if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
				downloadCheckResult = true;
			}
		}
		return downloadCheckResult;
	}

	/**
	 * Same pattern with STREAMING in place of QUEUED, so a QUEUED item can be streamed but not
	 * downloaded again, and a STREAMING item the reverse.
	 */
	private boolean isStreamEnabled(String url) {
		boolean streamCheckResult = false;
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(url);
			if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
				streamCheckResult = true;
			}
		}
		return streamCheckResult;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1609617447_97b048f394_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by
	 * requestWriteSettingsPermission. The result code is ignored and canWriteSystemSettings is
	 * asked again. When writing is allowed and both pending values are set, the ringtone request
	 * is retried; otherwise they are dropped. Every result is also passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSystemSettings()) {
				// We got permission to change sound settings. Retry the ringtone-set request:
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStorageAndSetRingtone(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the player buttons. Play, pause and stop need a bound service and do nothing without
	 * one. Previous and next go to the service when it holds this playlist, and otherwise move the
	 * local cursor and redraw the list. The repeat indicator cycles the repeat mode.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Sends the playlist's current index, or 0 when there is no playlist.
				playAudioIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playAudioIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
				startService(playAudioIntent);
				getEventName();
				getActivityTitleForAnalytics();
				return;
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseAudioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseAudioIntent);
				return;
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopAudioIntent);
				return;
			}
		}
		else if (id == R.id.prev) {
			// isCurrentPlaylistPlaying is true whenever the service holds this playlist, paused or
			// stopped included, and it requires audioService to be non-null.
			if (isCurrentPlaylistPlaying()) {
				Intent prevAudioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevAudioIntent);
				return;
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent nextAudioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextAudioIntent);
				return;
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				getString(R.string.audio_shuffle_is_on);
			}
			else {
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. No playlist or a null mode
			// counts as OFF, so the first tap turns on ONE_TRACK.
			Playlist.RepeatMode nextMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (nextMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/** Handles selections in the context menu of a playlist row. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent i = null;
		// The item id is the row position given to menu.add in populateContextMenu; -1 marks an
		// item not created there.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		// The group id picks the action; populateContextMenu uses groups 4 and 11 to 19, each with
		// the row position as the item id.
		switch (item.getGroupId()) {
		case 4:
			if (shareEnabled) {
				String msg = "";
				// The share text comes from describeTrack, falling back to listening_to with the
				// app name when that is empty. Each error case shows a toast and starts nothing.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						msg = describeTrack(audioItem);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
						}
						i = new Intent(android.content.Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, msg);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (i != null) {
					startActivity(i);
				}
			}
			break;
		case 14:
		case 15:
			// Stream and play both start the row through playTrackAt, which also resumes from the
			// saved progress.
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			if (audioService != null && playlist != null) {
				boolean isCurrentIndex = false;
				// Pause and stop act only on the row the service is playing from this playlist;
				// other rows are ignored.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					isCurrentIndex = true;
				}
				if (isCurrentIndex) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent pauseAudioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseAudioIntent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				boolean isCurrentIndex = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					isCurrentIndex = true;
				}
				if (isCurrentIndex) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopAudioIntent);
				}
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean isCurrentIndex = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					isCurrentIndex = true;
				}
				boolean doUpdate = false;
				// On the playing row, the service seeks to 0 and the saved progress is reset. On
				// other rows only the saved progress is reset, which needs the cache service. The
				// list is redrawn when anything changed.
				if (isCurrentIndex) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}
					doUpdate = true;
				}
				else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						doUpdate = true;
					}
				}
				if (doUpdate) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// Without a bound cache service, the delete goes out as a DELETE intent that
					// starts the service. The DELETED broadcast then shows a toast if the URI is
					// in this playlist.
					if (audioCacheService == null) {
						i = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
						startService(i);
					}
					else {
						audioCacheService.deleteCache(audioItem.uri);
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// Downloads without autoplay, only for downloadable items that are not live
					// streams. Like delete, it uses an intent when the cache service is not bound.
					if (audioItem.isDownloadable()) {
						if ((!audioItem.type.isLiveStream())) {
							if (audioCacheService == null) {
								i = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
								i.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
								startService(i);
							}
							else {
								audioCacheService.requestDownload(audioItem.uri, false);
							}
						}
					}
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioItem.isDownloadable()) {
						if ((!audioItem.type.isLiveStream())) {
							// The PLAY pending intent gets a fresh request code and travels with
							// the download request, with autoplay set.
							int pendingIntentCode = RequestCodes.next();
							PendingIntent pi = createPlayPendingIntent(this, playlist, index, audioItem.title, pendingIntentCode);
							if (pi != null) {
								if (audioCacheService == null) {
									i = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									i.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
									i.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
									i.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", pi);
									startService(i);
								}
								else {
									audioCacheService.download(audioItem.uri, false, true, pi);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the request is ignored.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 1:
			// Each ringtone group first checks that system settings can be written, asking through
			// the settings screen when not, and then moves on to the storage permission. Group 1
			// is the ringtone, 2 the notification and 3 the alarm; the row index rides along as
			// the second argument.
			if (ringtoneAllowed) {
				if (canWriteSystemSettings()) {
					requestStorageAndSetRingtone(1, index);
				}
				else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSystemSettings()) {
					requestStorageAndSetRingtone(2, index);
				}
				else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSystemSettings()) {
					requestStorageAndSetRingtone(3, index);
				}
				else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					// The item is kept for onPrepareDialog, which starts the lookup when the
					// progress dialog is shown.
					pendingTrackItem = selectedItem;
					showDialog(DIALOG_ID_PROGRESS);
				}
			}
			break;
		default:
			// Unknown groups go to super; every handled group returns true even when it did
			// nothing.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list, restores saved state, reads the autoplay request on a fresh start, and
		// then either asks the playlist manager for the playlist or builds it from resources. The
		// services are bound only in onStart, so audioService is still null here and any autoplay
		// waits for onServiceConnected.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1609617447_97b048f394_activity_title);

		// The list and its layout manager exist before refreshAdapter can run below.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ActivityUtils.getAppId(this);
		}

		boolean restartImmediately = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress at save time means the info dialog is being restored, which
			// also drops the 24 hour age limit below.
			if (pendingTrackItem != null) {
				restartImmediately = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// Only a not-yet-used autoplay is carried over; the intent extra is not read again, so a
			// recreated screen does not restart the track.
			autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
		}

		Intent appIntent = this.getIntent();
		if (appIntent != null && savedInstanceState == null) {
			// Read only on a fresh start; after recreation the saved value above is used, so the
			// track is not started twice.
			autoPlayTrack = appIntent.getIntExtra("AutoPlayTrack", -1);
			appIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is loading or expanding, no new request is sent and the list waits for
		// the manager's broadcast.
		if (!Podcast_1609617447_97b048f394_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609617447_97b048f394_track_types, R.array.Podcast_1609617447_97b048f394_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxTimeSinceLastUpdate = 0;
				if (!showingTrackInfo && !restartImmediately) {
					// 24 x 60 x 60 x 1000 = 86,400,000 ms. It stays 0 when a dialog or lookup is
					// being restored.
					maxTimeSinceLastUpdate = 24L * 60L * 60L * 1000L;
				}
				refreshPlaylist(maxTimeSinceLastUpdate);
			}
			else {
				// We can immediately populate the adapter:
				Playlist.PlaylistExpander pbb = new Playlist.PlaylistExpander(this);
				pbb.path = "Podcast_1609617447_97b048f394/podcast_playlist_18";
				// fromResources returns the builder that is used from here on.
				pbb = pbb.fromResources(this,
					R.array.Podcast_1609617447_97b048f394_track_files,
					R.array.Podcast_1609617447_97b048f394_track_titles,
					R.array.Podcast_1609617447_97b048f394_track_descriptions,
					R.array.Podcast_1609617447_97b048f394_track_types);
				pbb.source = Playlist.PlaylistSource.MANUAL;
				pbb.shuffleMode = getPlaylistShuffleMode();
				pbb.repeatMode = Playlist.RepeatMode.OFF;
				pbb.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394_Episode";
				playlist = pbb.build();
				// With the service not yet bound, refreshAdapter only fills the list and leaves
				// autoplay to the connection.
				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start the flags are set from the resources; after recreation the
				// saved values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609617447_97b048f394_track_types, R.array.Podcast_1609617447_97b048f394_track_files);
			}
			if (Podcast_1609617447_97b048f394_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the two managed dialogs; their content is filled in each time by onPrepareDialog.
	 */
	@Override 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null; 
        switch(id) {  
        case DIALOG_ID_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);  
            dialog = progressDialog;
            progressDialog.setMessage(Podcast_1609617447_97b048f394.this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// When a lookup task exists, it is cancelled and cleared along with the
					// pending item, and the dialog is removed so it is rebuilt next time.
					if (pendingInfoTask != null) {
						pendingInfoTask.cancel(true);
						pendingInfoTask = null;
						pendingTrackItem = null;
						Podcast_1609617447_97b048f394.this.removeDialog(DIALOG_ID_PROGRESS);
					}
				}            	
            });
            break;
        case DIALOG_ID_TRACK_INFO:
            LayoutInflater factory = null;
            factory = LayoutInflater.from(this); 
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            trackInfoView = factory.inflate(  
                R.layout.audio_track_info,  
                null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            	.setTitle(R.string.track_info_dialog_title)
            	.setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    				@Override
                    public void onClick(DialogInterface dialog, int whichButton) {
    					// OK and cancel both mark the dialog as closed, so the saved state no
    					// longer reports it as open.
    					showingTrackInfo = false;
                    }  
                })  
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    					showingTrackInfo = false;
    				}
                })
                .create();
	        break;  
        default:
        	dialog = super.onCreateDialog(id);
        	break;
        }  
        return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When shareMenuVisible is set, the share item is pinned as an action with its icon;
		// otherwise it is removed.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needRefreshAction is set, and a spinner requested
		// earlier is started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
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
		// Cancels a running lookup and drops the pending item and the service reference.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();  
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent i = null;
		// Each handled item sets handled. Unhandled ones, including the shuffle items and the
		// repeat items when there is no playlist, go to super.
		switch(item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
		case R.id.shuffle_mode_on:
			break;
		case R.id.stop:
			if (audioService != null) {
				i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		case R.id.preferences:
			i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
			handled = true;
			break;
		case R.id.share:
			{
				String name = "";
				// With a current track in the service, the text is listening_to with the
				// now-playing text, unless that equals R.string.no_track, followed by the item's
				// URL. Otherwise describeTrack builds it from the playlist's current row. An empty
				// result falls back to listening_to with the app name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
						(!trackTitle.equals(getString(R.string.no_track)))) {
						name = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (name.length() > 0) {
							name += " ";
						}
						name += currentItem.uri;
					}
				}
				else {
					if (playlist != null) {
						int currentIndex = playlist.getCurrentIndex();
						if (currentIndex != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							name = describeTrack(currentItem);
						}
					}
				}
				if (name.length() == 0) {
					name = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
				}
				i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, name);
				startActivity(i);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			{
				boolean found = false;
				// Opens the episode screen for the playlist's current index only when the service
				// plays this playlist; otherwise a toast reports that there is no current track.
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (isCurrentPlaylist && trackIndex != -1) {
						i = new Intent(this, Podcast_1609617447_97b048f394_Episode.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("TRACK_INDEX", trackIndex);
						Podcast_1609617447_97b048f394_PlaylistManager.setLastPlaylist(playlist);
						startActivity(i);
						found = true;
					}
				}
				if (!found) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll row is saved first, so refreshAdapter can return to it after the expanded
			// list arrives.
			saveScrollPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll row each time the screen leaves the foreground.
		saveScrollPosition();
		pausedForRetain = false;
	}

	@Override 
	protected void onPrepareDialog(int id, Dialog dialog) {  
		super.onPrepareDialog(id, dialog);
		switch (id) {
            case DIALOG_ID_TRACK_INFO:
            	// Fills the info views from the trackInfo fields. Each optional section, with its
            	// heading and line, is shown only when its text is non-empty and is set to GONE
            	// otherwise.
            	if (showingTrackInfo && trackInfoView != null) {
					final View v1 = trackInfoView.findViewById(R.id.title_text);
					final TextView title = (TextView) v1;
					if (title != null) {
						// An empty title shows R.string.track_has_no_title.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title.setText(trackInfoTitle);
						}
						else {
							title.setText(getString(R.string.track_has_no_title));
						}
					}
	
					View hdrArtist = trackInfoView.findViewById(R.id.artist_heading);
					View hdrArtistUL = trackInfoView.findViewById(R.id.artist_line);
					TextView tvArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (hdrArtist != null) hdrArtist.setVisibility(View.VISIBLE);
						if (hdrArtistUL != null) hdrArtistUL.setVisibility(View.VISIBLE);
						if (tvArtist != null) {
							tvArtist.setText(trackInfoArtist);
							tvArtist.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (hdrArtist != null) hdrArtist.setVisibility(View.GONE);
						if (hdrArtistUL != null) hdrArtistUL.setVisibility(View.GONE);
						if (tvArtist != null) tvArtist.setVisibility(View.GONE);
					}
	
					View hdrAlbum = trackInfoView.findViewById(R.id.album_heading);
					View hdrAlbumUL = trackInfoView.findViewById(R.id.album_line);
					TextView tvAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (hdrAlbum != null) hdrAlbum.setVisibility(View.VISIBLE);
						if (hdrAlbumUL != null) hdrAlbumUL.setVisibility(View.VISIBLE);
						if (tvAlbum != null) {
							tvAlbum.setText(trackInfoAlbum);
							tvAlbum.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (hdrAlbum != null) hdrAlbum.setVisibility(View.GONE);
						if (hdrAlbumUL != null) hdrAlbumUL.setVisibility(View.GONE);
						if (tvAlbum != null) tvAlbum.setVisibility(View.GONE);
					}
	
					View hdrYear = trackInfoView.findViewById(R.id.year_heading);
					View hdrYearUL = trackInfoView.findViewById(R.id.year_line);
					TextView tvYear = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (hdrYear != null) hdrYear.setVisibility(View.VISIBLE);
						if (hdrYearUL != null) hdrYearUL.setVisibility(View.VISIBLE);
						if (tvYear != null) {
							tvYear.setText(trackInfoYear);
							tvYear.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (hdrYear != null) hdrYear.setVisibility(View.GONE);
						if (hdrYearUL != null) hdrYearUL.setVisibility(View.GONE);
						if (tvYear != null) tvYear.setVisibility(View.GONE);
					}

					View hdrShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
					View hdrShoutcastUL = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView tvShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (hdrShoutcast != null) hdrShoutcast.setVisibility(View.VISIBLE);
						if (hdrShoutcastUL != null) hdrShoutcastUL.setVisibility(View.VISIBLE);
						if (tvShoutcast != null) {
							tvShoutcast.setText(trackInfoShoutcast);
							tvShoutcast.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (hdrShoutcast != null) hdrShoutcast.setVisibility(View.GONE);
						if (hdrShoutcastUL != null) hdrShoutcastUL.setVisibility(View.GONE);
						if (tvShoutcast != null) tvShoutcast.setVisibility(View.GONE);
					}

					View hdrDescription = trackInfoView.findViewById(R.id.description_heading);
					View hdrDescriptionUL = trackInfoView.findViewById(R.id.description_line);
					TextView tvDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (hdrDescription != null) hdrDescription.setVisibility(View.VISIBLE);
						if (hdrDescriptionUL != null) hdrDescriptionUL.setVisibility(View.VISIBLE);
						if (tvDescription != null) {
							tvDescription.setText(trackInfoDescription);
							tvDescription.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out.
								sv.post(new Runnable() {
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (hdrDescription != null) hdrDescription.setVisibility(View.GONE);
						if (hdrDescriptionUL != null) hdrDescriptionUL.setVisibility(View.GONE);
						if (tvDescription != null) tvDescription.setVisibility(View.GONE);
					}
            	}
            	break;
            case DIALOG_ID_PROGRESS:
            	final AudioItem item = pendingTrackItem;
            	// Starts the lookup for pendingTrackItem; with no item, TrackInfoErrorTask is
            	// posted instead.
            	if (item != null) {
            		// Streams are only queried again if they differ from the last bad response:
            		if (item.type.isLiveStream()) {
    					// A live stream whose URL equals lastBadHtml is not queried again and goes
    					// straight to loadTrackInfo with an empty result.
    					if (isDifferentFromLastHtml(item.uri)) {
    						pendingTrackItem = item;
    						AudioItemLoadCallback callback = new AudioItemLoadCallback(this, item);
    						StreamInfoTask2 task = new StreamInfoTask2(callback);
    						pendingInfoTask = task;
    						String[] urls = { item.uri };
    						task.execute(urls);
    					}
    					else {
    						loadTrackInfo(item, DownloadResult.empty());
    					}
            		}
            		else {
            			pendingTrackItem = item;
            			AudioInfoCallback callback = new AudioInfoCallback(this, item);
                        // Assets are opened from the app's assets, under the playlist folder when
                        // one is set. For example, folder "talks" and URI "a.mp3" open
                        // "talks/a.mp3".
                        if (item.isAsset()) {
                        	AssetInfoTask task = new AssetInfoTask(callback);
                        	pendingInfoTask = task;
                            try {
                            	String trackPath = item.uri;
                            	String folder = playlist.folder;
                            	if (folder != null && !"".equals(folder)) {
                            		trackPath = folder + "/" + trackPath;
                            	}
                            	AssetFileDescriptor afd = getAssets().openFd(trackPath);
                            	AssetFileDescriptor[] afds = { afd };
                            	task.execute(afds);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
            						handler.post(new TrackInfoRetryTask(this, item));
                                }
                            }
                        }
                        else {
                        	// Other items are queried by URL through StreamInfoTask.
                        	StreamInfoTask task = new StreamInfoTask(callback);
                        	pendingInfoTask = task;
                            String[] urls = { item.uri };
                            task.execute(urls);
                        }
            		}
            	}
            	else {
            		if (handler != null) {
    					handler.post(new TrackInfoErrorTask(this));
            		}
            	}
            	break;
        }  
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows go-to-current-track only when the service plays this playlist and the playlist has
		// a current index.
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean show = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isCurrentPlaylist && trackIndex != -1) {
					show = true;
				}
			}
			gotoCurrentItem.setVisible(show);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 map to types 1, 2 and 4, as in requestStorageAndSetRingtone. A
		// denial or an empty result does nothing, and the pending values are dropped in every
		// case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only for resource-expanded playlists, the manager's status decides the next step:
		// EXPANDED expands again, and SAVED loads the saved file with a 24 hour age limit.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast_1609617447_97b048f394_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		pausedForRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys match those read back in onCreate. The scroll offset is taken from the dialog
		// view only while the dialog is showing; otherwise no offset is written and onCreate reads
		// 0.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v1 = trackInfoView.findViewById(R.id.scrollview);
			if (v1 != null) {
				trackInfoScrollY = v1.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}

		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// An autoplay not yet consumed is kept, so it still runs after recreation.
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds to both services and registers the four receivers; onStop undoes each of these
		// steps.
		super.onStart();
		
		this.playerType = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound, with BIND_AUTO_CREATE, so it is created for the binding
		// if needed.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent startServiceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is also started, so it keeps running after onStop unbinds it.
			startService(startServiceIntent);
			bindService(startServiceIntent, cacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.loadIfNotFound("Podcast_1609617447_97b048f394_cache.dat");
			}
		}

		// Each receiver is created and registered once per start; the null test keeps a repeated
		// onStart from registering another one.
		if (audioCacheReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, cacheIntentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter serviceIntentFilter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
			serviceIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
			serviceIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
			serviceIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
			serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, serviceIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		// Releases in this order: save the playlist, stop the sync task, unbind the audio service,
		// detach the cache service from the adapter, ask the cache to save, unbind the cache
		// service, unregister the receivers and drop the view references.
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast_1609617447_97b048f394_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// The sync task is cancelled before the cache service is unbound; it stops at its next
		// isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService(null);
		}
		// requestSave receives the reference before the field is nulled below.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Acts on audio service broadcasts only while the service holds this playlist. State changes
	 * redraw the list, position changes move the seek bar and time label, and errors go to the
	 * title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
				intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position defaults to 0 when the extra is absent.
					int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(position));
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
				if (msg != null) {
					showStatusText(msg);
				}
			}
		}
	}

	/**
	 * Updates the list from cache service broadcasts. Status changes redraw the list, a deletion
	 * of a URI in this playlist shows a toast, a load of either cache file resyncs and redraws,
	 * and non-empty error messages are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(url);
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						final int index = playlist.indexOfUri(uri);
						if (index != -1) {
							// This is in the current playlist:
							Toast.makeText(Podcast_1609617447_97b048f394.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files this screen uses trigger a resync.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1609617447_97b048f394_cache.dat")) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do.
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast_1609617447_97b048f394.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			}
			else if ("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	/**
	 * Turns playlist manager broadcasts into a new displayed playlist, or into a follow-up expand
	 * request.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Replace the displayed playlist with the loaded one:
				boolean isCurrentPlaylist = false;
				// Whether the service should take the new list is decided against the old
				// displayed playlist, before it is replaced; a service with no playlist counts as
				// a match.
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
						isCurrentPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				// The new playlist comes from getLastPlaylist, not from the intent. Repeat is
				// reset to OFF and shuffle to getPlaylistShuffleMode.
				Playlist intentPlaylist = Podcast_1609617447_97b048f394_PlaylistManager.getLastPlaylist();
				if (intentPlaylist != null) {
					playlist = intentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A loaded list is saved back. The expanded list below is not, because the
					// EXPAND request already asked for SAVE_AFTER_EXPANDING.
					savePlaylistToFile();
					if (isCurrentPlaylist) {
						// audioService is non-null here, since isCurrentPlaylist can be true only
						// when it was.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist; expand it from the resources.
				expandPlaylist();
			}
			else if ("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Replace the displayed playlist with the expanded one:
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
						isCurrentPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist intentPlaylist = Podcast_1609617447_97b048f394_PlaylistManager.getLastPlaylist();
				if (intentPlaylist != null) {
					playlist = intentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			}
			else if ("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			}
			else if ("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs handling: it stops the spinner that expandPlaylist
				// started.
				String statusStr = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
		// -1 means no color was found, so the previous one is kept.
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;
		}
	}

	/**
	 * True whenever the service's playlist is this playlist, whatever its playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean isCurrentPlaylistPlaying = false;
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			isCurrentPlaylistPlaying = true;
		}
		return isCurrentPlaylistPlaying;
	}

	/**
	 * Brings the cache entries for every playlist row in line with the files on storage and with
	 * the player. Kept entries whose file is gone lose keep; unkept DOWNLOADED entries become kept
	 * when the file exists and NONE when not. With a service, it also queues pending downloads,
	 * marks non-current PLAYING or STREAMING rows STOPPED, and sets the current row to STREAMING,
	 * PLAYING or PAUSED. It returns true when anything changed, and onPostExecute then redraws the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
			super();
		}

		@Override
		protected Object doInBackground(Object[] args) {
			// The cache service is copied to a local once, so nulling the field in onStop cannot
			// affect a run in progress. The task returns false when the playlist or the cache
			// service is null.
			final AudioCacheService audioCacheService = Podcast_1609617447_97b048f394.this.audioCacheService;
			if (playlist == null || audioCacheService == null) return false;
			boolean result = false;
			// With storage unavailable, no file counts as found, so every kept entry loses keep
			// and every unkept DOWNLOADED entry becomes NONE.
			boolean storageOk = StorageUtils.isStorageAvailable();
			boolean downloadAndKeep = StorageUtils.isAutoDownloadEnabled();

			if (audioService != null) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// The current item is taken only when the service plays this list; isCurrentTrack
				// is always used together with playlistsMatch.
				AudioItem currentAudioItem = playlistsMatch ? audioService.getCurrentItem() : AudioItem.empty();
				int size = playlist.size();
				for (int i = 0; i < size; i++) {
					// Checked once per row, so a cancel stops the loop at the next row.
					if (isCancelled()) {
						break;
					}
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null) {
						String url = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
						if (audioCacheService.isCached(url)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							if (cacheItem.keep) {
								boolean fileFound = false;
								if (storageOk && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File f = new File(audioCacheService.getFilePath(cacheItem.fileName));
									if (f.exists()) {
										fileFound = true;
									}
								}
								if (!fileFound) {
									audioCacheService.setKeep(url, false);
									result = true;
								}
							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = false;
									if (storageOk && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File f = new File(audioCacheService.getFilePath(cacheItem.fileName));
										if (f.exists()) {
											fileFound = true;
										}
									}
									if (fileFound) {
										audioCacheService.setKeep(url, true);
									}
									else {
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto download on, a QUEUED remote item that is not a live
							// stream is sent to requestDownload without autoplay.
							if (downloadAndKeep && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
									audioCacheService.requestDownload(audioItem.uri, false);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!playlistsMatch || !isCurrentTrack) {
									audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}
						// The current row's state follows the player; when the player is neither
						// playing nor paused, the state is left as it is.
						if (playlistsMatch && isCurrentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								}
								else {
									audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								result = true;
							}
							else if (audioService.isPaused()) {
								audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
			}
			else {
				// Without a service, only the file checks run.
				int size = playlist.size();
				for (int i = 0; i < size; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null) {
						String url = audioItem.uri;
						if (audioCacheService.isCached(url)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							if (cacheItem.keep) {
								boolean fileFound = false;
								if (storageOk && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File f = new File(audioCacheService.getFilePath(cacheItem.fileName));
									if (f.exists()) {
										fileFound = true;
									}
								}
								if (!fileFound) {
									audioCacheService.setKeep(url, false);
									result = true;
								}
							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = false;
									if (storageOk && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File f = new File(audioCacheService.getFilePath(cacheItem.fileName));
										if (f.exists()) {
											fileFound = true;
										}
									}
									if (fileFound) {
										audioCacheService.setKeep(url, true);
									}
									else {
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object obj) {
			Boolean result = (Boolean)obj;
			// A cancelled task never redraws; onCancelled is empty.
			if (isCancelled()) return;
			if (result) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
