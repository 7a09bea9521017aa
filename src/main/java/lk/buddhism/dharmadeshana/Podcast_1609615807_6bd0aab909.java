/*
 * Shows one podcast's playlist as a scrolling list and drives playback and downloads through two
 * bound services: AudioService plays tracks, and AudioCacheService tracks download and progress
 * state per URI. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by the playlist manager service. The finished playlist comes back
 * through a static slot plus a local broadcast, and PlaylistManagerReceiver then installs it
 * through setupAdapter. onStart binds both services and registers four local receivers, and onStop
 * saves state, unbinds and unregisters them again. Track info dialogs are filled by background
 * tasks whose results are posted back to the main thread through a Handler.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Serves as the click listener for the player buttons, and as the row-click and context-menu
 * listener that setupAdapter hands to PlaylistAdapter, so the adapter calls back into onItemClick
 * and populateContextMenu.
 */
public class Podcast_1609615807_6bd0aab909 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Keys in this activity's own preferences; saveListState writes all three, and
	 * restoreScrollPosition reads LIST_INDEX back to scroll the list.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Preference file that holds the repeat mode, which setRepeatMode writes with commit().
	 */
	private static final String SHARED_PREFS_NAME = "lk.buddhism.dharmadeshana.SoundBoardActivity";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Cache state files handed to AudioCacheService.switchTo and loadIfNotFound; a CACHE_LOADED
	 * broadcast naming either one triggers a refresh of the rows.
	 */
	private static final String CACHE_MANAGER_FILENAME = "audio_cache.dat";
	private static final String PLAYLIST_FIRST_CACHED_URL = "Podcast_1609615807_6bd0aab909_cache.dat";
	/**
	 * File that the playlist manager service loads from and saves to; every load, save and expand
	 * request passes it as PM_PARAM_FILENAME.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast_1609615807_6bd0aab909_playlist.json";

	// Context menu groups
	private static final int GROUP_RINGTONE = 1;
	/**
	 * Context menu group ids; onContextItemSelected picks the action by group id, so each value
	 * must stay distinct within this menu.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_SHOW_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * These values are stored in pendingType and are also used as the request code for the storage
	 * permission request, so onRequestPermissionsResult switches on them.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult checks it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Bundle keys for a pending track info fetch and for the last URL recorded in lastHtml.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";

	private static final String PARAM_TRACK_INDEX = "lk.buddhism.dharmadeshana.extra.TRACK_INDEX";
	private static final String PARAM_PLAYER_TYPE = "lk.buddhism.dharmadeshana.extra.PLAYER_TYPE";
	private static final String PARAM_FROM_URI = "lk.buddhism.dharmadeshana.extra.FROM_URI";
	private static final String PARAM_ERROR_MESSAGE = "lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE";

	/**
	 * Lets a download be started by a plain startService call when the cache service is not bound
	 * yet.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD";

	private static final String PM_PARAM_FILENAME = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME";

	/**
	 * Actions this activity listens for from the audio service; onStart adds them to the filter of
	 * AudioServiceReceiver.
	 */
	private static final String BROADCAST_TRACK_CHANGED = "lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_STATE_CHANGED = "lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_ERROR = "lk.buddhism.dharmadeshana.broadcast.ERROR";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED";

	/**
	 * Cache service actions; AudioCacheServiceReceiver handles them.
	 */
	private static final String CACHE_DOWNLOADED = "lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED";
	private static final String CACHE_STATUS_CHANGE = "lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE";
	private static final String CACHE_ALREADY_IN_CACHE = "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String CACHE_DELETED = "lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED";
	private static final String CACHE_LOADED = "lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED";
	private static final String CACHE_CANCELLED = "lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED";
	private static final String CACHE_ERROR = "lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR";

	private static final String RINGTONE_SET = "lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR = "lk.buddhism.dharmadeshana.SetRingtoneService.ERROR";

	/**
	 * Replies from the playlist manager service, handled by PlaylistManagerReceiver.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "lk.buddhism.dharmadeshana.Podcast_1609615807_6bd0aab909.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "lk.buddhism.dharmadeshana.Podcast_1609615807_6bd0aab909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "lk.buddhism.dharmadeshana.Podcast_1609615807_6bd0aab909.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "lk.buddhism.dharmadeshana.Podcast_1609615807_6bd0aab909.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "lk.buddhism.dharmadeshana.Podcast_1609615807_6bd0aab909.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it applies to every instance; when false, populateContextMenu offers no download
	 * options.
	 */
	private static boolean offlineEnabled = true;
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Last status message shown in the track title view; it is saved in the bundle and shown again
	 * in onCreate after recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheBound turns true only once the connection callback runs, while cacheBindRequested is
	 * set as soon as bindService is called; onStart checks both so it never binds twice, and
	 * onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheRefreshTask cacheTask;
	private View trackInfoView;
	/**
	 * Track info dialog contents: showTrackInfo fills them, onPrepareDialog renders them and
	 * onSaveInstanceState keeps them across recreation.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; while non-null the progress dialog is in use, and it is
	 * saved as a parcelable so onCreate can treat the fetch as still pending.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Set in the StreamInfoTask2 status callback when a fetch fails with code -3 or -1; isNewHtml
	 * compares against it, so a second request for that same URL skips the download.
	 */
	volatile String lastHtml;
	private boolean playlistExpandable;
	// If true, then play the first item in the current playlist as soon as the audio service connects
	private boolean playFirstOnConnect;
	private boolean configurationRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning records that the refresh animation was asked for before the menu item
	 * existed; refreshActionPending decides whether the Refresh item stays in the menu at all.
	 */
	private boolean refreshSpinning;
	private boolean refreshActionPending;
	boolean trackInfoShowing;
	private Playlist playlist;
	private AudioCacheContract cacheData;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * Looked up once in onCreate while it still holds -1.
	 */
	int appId = -1;
	/**
	 * Ringtone request kept across the write-settings screen and the permission dialogs; -1 in
	 * both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	private Toast toast = null;
	private int flagsX = -536870913;
	private int flagsY = -536870913;
	/**
	 * Same pair as for the cache service: bound after the callback, requested after bindService;
	 * onStop unbinds when either is set.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private boolean timeLabelVisible = false;
	/**
	 * Created with the activity on the main thread, so the runnables the track info callbacks post
	 * here touch views on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	// If >= 0, then play this track as soon as the audio service connects
	private int autoPlayTrack = -1;

	/**
	 * Runs when the audio service binding completes; it reconciles this activity's playlist with
	 * the one the service already holds, then performs any autoplay that was waiting for the
	 * service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder only carries a reference to the service; the code below allows that
			// reference to be null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it unless it is this same playlist, in
				// which case its instance is adopted so both sides share one object with the same
				// cursor and state; a service with no playlist, or an empty one, receives this
				// one.
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(svcPlaylist)) {
						// The service already holds this playlist, so use its instance
						playlist = svcPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// The refresh can now compare every row with what the service is actually playing.
				startCacheRefresh();
				if (autoPlayTrack >= 0) {
					// If the user jumped to a specific track from another page,
					// then start playing at that track when the service connects, only when the
					// service is stopped, or paused on another playlist (as in setupAdapter).
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For example, a service paused on this same playlist is left alone so the
					// user's place is kept, while one paused on another playlist is switched over
					// to the requested track.
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(autoPlayTrack);
					}
					// Cleared even when no play was started, so the jump is tried only once per
					// request.
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
			// The goto-current-track item depends on the service, so the menu is rebuilt now that
			// it is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	/**
	 * Cache service binding: points the service at this playlist's cache files, gives it to the
	 * adapter, and starts a cache refresh; the disconnect callback removes it from the adapter
	 * again.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// switchTo comes first so that loadIfNotFound works against the right cache; when
			// loading finishes, a CACHE_LOADED broadcast arrives in AudioCacheServiceReceiver.
			cacheService.switchTo(CACHE_MANAGER_FILENAME);
			cacheService.loadIfNotFound(PLAYLIST_FIRST_CACHED_URL);
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// The adapter can still be missing while an expandable playlist loads; setupAdapter
			// passes the cache service on once it creates the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(cacheService);
			}
			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheData = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(null);
			}
		}
	};

	/**
	 * Each run sets the time label's visibility from timeLabelVisible and then flips it, so
	 * repeated runs make the label blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((timeLabelVisible ? View.VISIBLE : View.INVISIBLE));
				timeLabelVisible = !timeLabelVisible;
			}
		}
	});

	/**
	 * Has to be posted once to start; afterwards it reposts itself every 1000 ms, but only while
	 * the service reports playing, so it stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Update the seekbar progress display
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);  // this sets progress to 0
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the options menu: the Share item is pinned to the toolbar or removed, and the Refresh
	 * item is kept only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			// Configure the Share menu item
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// A refresh animation asked for before this menu existed only set refreshSpinning; it
		// starts here now that the item exists.
		if (refreshActionPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * The goto-current-track item is visible only when the service holds this playlist and that
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean show = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentTrack != -1) {
					show = true;
				}
			}
			item.setVisible(show);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items handled here and otherwise defers to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isCurrentPlaylist && trackIndex != -1) {
					// CLEAR_TOP lets an episode screen already in the back stack be reused instead
					// of stacking a second one.
					Intent intent = new Intent(this, Podcast_1609615807_6bd0aab909_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);

					// Be sure that the playlist is ready to be loaded on the next screen
					Podcast_1609615807_6bd0aab909_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(intent);
					handled = true;
				}
			}
			// With no current track the user gets a toast, and the item still counts as handled.
			if (!handled) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.refresh:
			// Saves the scroll position before asking the playlist manager to expand the playlist
			// again; the new list comes back as ACTION_PLAYLIST_EXPANDED, and setupAdapter then
			// restores the saved position.
			saveListState();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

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

		case R.id.share:
			// Build the message to share
			String messageToShare = "";
			// For example, now-playing text "Talk" and URI u give "listening_to(Talk) u"; when the
			// text equals the no_track string, only the URI is shared.
			if ((audioService != null) && audioService.hasCurrentTrack()) {
				String currentName = audioService.getNowPlayingText();
				if (currentName != null && currentName.length() > 0) {
					if (!currentName.equals(getString(R.string.no_track))) {
						messageToShare = getString(R.string.listening_to, currentName);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (messageToShare.length() > 0) {
						messageToShare += " ";
					}
					messageToShare += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				messageToShare = describeTrack(playlist.getCurrentItem());
			}

			// If there is no message available, use the default
			if (messageToShare.length() == 0) {
				messageToShare = getString(R.string.listening_to, ActivityUtils.getAppName(this, appId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
			startActivity(shareIntent);

			handled = true;
			break;

		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}

		// Stopping goes through a service intent rather than a direct call; without a service
		// nothing is sent, and the item still counts as handled.
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * For example, title "Talk" with artist "A", album "B" and a year gives "Talk (A, B, <date>)
	 * <url>". Missing parts drop out along with their comma. With no title, only the URL is used,
	 * and with neither, an empty message. A non-empty result is wrapped in listening_to.
	 */
	private String describeTrack(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The bracket opens only when at least one of artist, album or year is present, so
				// a bare title gets no empty "()".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
				}
				if (hasArtist) {
					title += artist;
					if (hasAlbum) {
						title += ", " + album;
					}
					// The year string is parsed as a date and shown in the locale's abbreviated
					// date format.
					if (hasYear) {
						// Convert to a date
						Date date = DateParser.parse(year);
						title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				else if (hasAlbum) {
					title += album;
					if (hasYear) {
						// Convert to a date
						Date date = DateParser.parse(year);
						title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				else if (hasYear) {
					// Convert to a date
					Date date = DateParser.parse(year);
					title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				if (hasArtist || hasAlbum || hasYear) {
					title += ")";
				}

				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.uri;

				message = title;
			}
			else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					message = audioItem.uri;
				}
			}
		}
		if (message.length() > 0) {
			message = getString(R.string.listening_to, message);
		}
		return message;
	}

	/**
	 * Sets up the list, restores saved dialog and refresh state, reads the autoplay request, and
	 * then either builds the playlist at once or asks the playlist manager to load it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize the layout
		setToolbarTitle(R.string.Podcast_1609615807_6bd0aab909_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = ActivityUtils.getAppId(this);
		}

		boolean trackInfoPending;
		// A fetch that was still running when the activity went away also counts as pending, so
		// the playlist file below is loaded regardless of its age.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoPending;
			lastHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// Only an autoplay that has not been attempted yet is carried over; the intent extra
			// is not read again, so a recreated screen does not restart the track.
			autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// The intent extra is read only on first creation; after recreation the value saved in the
		// bundle wins.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;

		// Check if the playlist for this activity has been saved or expanded
		if (!Podcast_1609615807_6bd0aab909_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609615807_6bd0aab909_track_types, R.array.Podcast_1609615807_6bd0aab909_track_files);
			// For expandable playlists the saved file is loaded with a maximum age of 86400000 ms,
			// that is 24 × 60 × 60 × 1000, one day.
			if (playlistExpandable) {
				// Show the Refresh action for expandable playlists
				refreshActionPending = true;

				// Load the playlist from a file; while track info is showing or loading, ignore the file's age
				loadPlaylist(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built here straight from the resource arrays, so
				// the adapter can be set up at once without the manager service.
				String playlistName = "Podcast_1609615807_6bd0aab909/podcast_playlist_7";
				Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
				ex.path = playlistName;
				ex = ex.fromResources(this, R.array.Podcast_1609615807_6bd0aab909_track_files, R.array.Podcast_1609615807_6bd0aab909_track_titles, R.array.Podcast_1609615807_6bd0aab909_track_descriptions, R.array.Podcast_1609615807_6bd0aab909_track_types);
				ex.source = Playlist.PlaylistSource.MANUAL;
				ex.shuffleMode = getShuffleMode();
				ex.repeatMode = Playlist.RepeatMode.OFF;
				ex.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609615807_6bd0aab909_Episode";
				playlist = ex.build();

				// Initialize the adapter that will be used by the recycler for loading the list rows
				setupAdapter();
			}
		}
		else {
			// If the activity is created for the first time but the playlist already exists,
			// activate the Refresh action if the playlist is expandable.
			if (savedInstanceState == null) {
				// Only on first creation; after recreation both flags were already restored from
				// the bundle.
				refreshActionPending = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609615807_6bd0aab909_track_types, R.array.Podcast_1609615807_6bd0aab909_track_files);
			}

			// If the loading icon should be spinning, make sure it is
			if (Podcast_1609615807_6bd0aab909_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();

		// Get current device orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Handles the player control buttons; next and previous go to the service only when it holds
	 * this playlist, otherwise they just move this list's cursor.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int rid = v.getId();
		// Hands the playlist to the service and sends the play action with the current index; a
		// started service keeps running after this activity unbinds.
		if (rid == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				// Pass the current track index so that the player starts at the right track
				int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(PARAM_TRACK_INDEX, currentTrackIndex);
				intent.putExtra(PARAM_PLAYER_TYPE, 2);
				startService(intent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (rid == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (rid == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (rid == R.id.prev) {
			// When the service is on another playlist or missing, only the local cursor moves and
			// the rows are redrawn, without touching playback.
			if (isPlaybackActive()) {
				// If the service is playing this playlist, then just go to the previous track
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				// rewind playlist
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (rid == R.id.next) {
			if (isPlaybackActive()) {
				// If the service is playing this playlist, then just go to the next track
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				// forward playlist
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (rid == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (rid == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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

	/**
	 * Builds the long-press menu for one row: each item's id is the row position and its group is
	 * the action, which onContextItemSelected reads back.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// With no bound cache service only Share can be offered, because the cache state decides
		// every other item.
		if (cacheService != null) {
			// This branch covers remote tracks not yet stored by the cache; local files and cached
			// tracks go to the play/pause/stop branch below.
			if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.hasFile(audioItem.uri)) {
				if (offlineEnabled) {
					String filename = audioItem.uri;
					CacheItem.CacheState state;
					// Downloading is offered unless the track is queued, downloading, downloaded
					// or playing; a track in STREAMING state still qualifies but gets only the
					// plain download item.
					boolean isDownloadable = cacheService != null &&
							(state = cacheService.getStatus(filename)) != CacheItem.CacheState.QUEUED &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING;
					if (isDownloadable) {
						// If the track is streaming, only offer to download it
						if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
						}
						menu.add(GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
					}
				}

				boolean isDownloading = cacheService != null && cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
				if (isDownloading) {
					// If the track is downloading, offer to cancel the download
					menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}

				// If the track is not streaming, downloading, downloaded, or playing, then offer to stream it
				CacheItem.CacheState streamState;
				boolean isStreamable = cacheService != null &&
						(streamState = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING &&
						streamState != CacheItem.CacheState.DOWNLOADING &&
						streamState != CacheItem.CacheState.DOWNLOADED &&
						streamState != CacheItem.CacheState.PLAYING;
				if (isStreamable) {
					menu.add(GROUP_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
				}

				// Current only when the service holds this playlist and the row is its cursor.
				boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				if (isCurrentTrack && audioService.isPlaying()) {
					// If the track is currently playing, offer the option of pausing it
					menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					// The current track is either playing or paused, so allow it to be stopped
					menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
					// Rewind appears only when the service reports a position past zero.
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getProgress(audioItem.uri) > 0) {
					// If the track has partially played, offer the option to rewind it
					menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}
			}
			else {
				boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				// Uses the state stored on the playlist, which syncServicePlaylist copies from the
				// service.
				AudioService.PlaybackState state = playlist.playbackState;

				if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
					// If the user clicked a track that is not currently playing, offer to start playing it
					menu.add(GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
				}

				if (isCurrentTrack) {
					if (state == AudioService.PlaybackState.Playing ||
							state == AudioService.PlaybackState.Preparing) {
						menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getProgress(audioItem.uri) > 0) {
					// If this track is not current, offer rewind option if its last play position is > 0
					menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}

				// Only tracks that the cache holds a file for can be deleted.
				if (audioItem != null && cacheService.hasFile(audioItem.uri)) {
					// Offer to delete a downloaded track
					menu.add(GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}

		if (canShare) {
			menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// populateContextMenu stores the row position as the menu item id and the action as the group
		// id, so both are read back here. An id of -1 did not come from that menu and goes to the
		// superclass.
		int position = item.getItemId();
		// Row positions start at 0, so -1 cannot come from populateContextMenu.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		boolean sendEvent = false;
		int group = item.getGroupId();
		switch (group) {
		case GROUP_SHOW_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Ringtone-type actions first need the write-settings grant and then storage permission;
		// without the grant, the request is parked in pendingType/pendingPosition until
		// onActivityResult.
		case GROUP_RINGTONE:
			if (canSetRingtone) {
				if (canWriteSettings()) {
					setRingtoneOrRequestPermission(SET_RINGTONE, position);
				}
				else {
					requestWriteSettings(SET_RINGTONE, position);
				}
			}
			break;

		case GROUP_NOTIFICATION:
			if (canSetNotification) {
				if (canWriteSettings()) {
					setRingtoneOrRequestPermission(SET_NOTIFICATION, position);
				}
				else {
					requestWriteSettings(SET_NOTIFICATION, position);
				}
			}
			break;

		case GROUP_ALARM:
			if (canSetAlarm) {
				if (canWriteSettings()) {
					setRingtoneOrRequestPermission(SET_ALARM, position);
				}
				else {
					requestWriteSettings(SET_ALARM, position);
				}
			}
			break;

		case GROUP_SHARE:
			if (canShare) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String messageToShare = describeTrack(audioItem);
						if (messageToShare.length() == 0) {
							messageToShare = getString(R.string.listening_to, ActivityUtils.getAppName(this, appId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		// Queues a download whose completion fires a play PendingIntent for this row; a fresh
		// request code keeps it apart from other PendingIntents this code creates.
		case GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
					if (pendingIntent != null) {
						if (cacheService != null) {
							// The pending intent starts playback once the download has finished
							cacheService.download(audioItem.uri, false, true, pendingIntent);
						}
						else {
							intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(PARAM_FROM_URI, audioItem.uri);
							intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
							intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", pendingIntent);
						}
						sendEvent = true;
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Live streams and local tracks are skipped, as in the download-and-play case.
					if (cacheService == null) {
						intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(PARAM_FROM_URI, audioItem.uri);
						intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
					}
					else {
						cacheService.requestDownload(audioItem.uri, false);
					}
				}
			}
			break;

		case GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Streaming and playing both go through playTrack; whether data comes from a stream or a
		// cached file is up to the services.
		case GROUP_STREAM:
		case GROUP_PLAY:
			playTrack(position);
			sendEvent = true;
			break;

		// Pause and stop act only when the row is the service's current track of this playlist;
		// for any other row nothing is sent.
		case GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
			}
			break;

		case GROUP_STOP:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
			}
			break;

		// For the playing track both the live position and the saved progress are reset to 0; for
		// any other track only the saved progress is reset, which needs the cache service.
		case GROUP_REWIND:
			if ((audioService != null) && (playlist != null)) {
				boolean rewound = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					// If this track had been partially played, reset its saved position as well.
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					rewound = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					rewound = true;
				}
				if (rewound) {
					// Notify the list adapter, so that all the rows can be updated with the new data.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case GROUP_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService == null) {
						intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(PARAM_FROM_URI, audioItem.uri);
					}
					else {
						cacheService.deleteCache(audioItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		// Service intents prepared by the cases above are started here, once, after the switch.
		if (intent != null) {
			startService(intent);
		}
		if (sendEvent) {
			buildEventName();
			getActivityTitleForAnalytics();
		}
		// Every group handled above consumes the selection, even when it did nothing.
		return true;
	}

	/**
	 * Checks only which playlist the service holds, not whether it is playing, so a paused or
	 * stopped service on this playlist also counts.
	 */
	private boolean isPlaybackActive() {
		// True if the audio service is playing this playlist
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The manager service reads the playlist from the static current-playlist slot, so the slot is
	 * set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609615807_6bd0aab909.PlaylistManager.action.SAVE", null, this,
				Podcast_1609615807_6bd0aab909_PlaylistManager.class);
		intent.putExtra(PM_PARAM_FILENAME, PLAYLIST_FILENAME);
		Podcast_1609615807_6bd0aab909_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Moves the cursor first, so the list reflects the choice even when no service is bound;
	 * playback itself needs both a row item and the service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(PARAM_TRACK_INDEX, position);
			if (cacheService != null) {
				int seekTo = cacheService.getProgress(item.uri);
				// A saved position of 0 or more is sent so the service resumes there; a negative
				// value sends no seek extra.
				if (seekTo >= 0) {
					// Resume the track from its saved play position
					intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Cleared so that showStatusText looks the view up again.
			trackTitleView = null;
			// The play intent doubles as the bind intent when the activity is not bound yet.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Remembers the request, then asks the user to open the system write-settings screen for this
	 * package; onActivityResult retries once the user returns, while a refusal or cancel clears
	 * the request.
	 */
	private void requestWriteSettings(int ringtoneType, int position) {
		pendingType = ringtoneType;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Applies the mode to the service and the playlist and stores it in preferences; one Toast is
	 * reused, so fast taps replace the text rather than queue several toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				// Save the repeat mode
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Below API 23 the write-settings permission needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A device without a TelephonyManager is treated as a phone, and only PHONE_TYPE_NONE counts
	 * as no phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Places a template playlist with path, source, modes and episode class in the static slot,
	 * then asks the manager to expand it from the resource arrays and save the result; the spinner
	 * runs until ACTION_PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void expandPlaylist() {
		String playlistName = "Podcast_1609615807_6bd0aab909/podcast_playlist_7";
		Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609615807_6bd0aab909.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast_1609615807_6bd0aab909_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = playlistName;
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609615807_6bd0aab909_Episode";
		Podcast_1609615807_6bd0aab909_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1609615807_6bd0aab909_track_files);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1609615807_6bd0aab909_track_titles);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1609615807_6bd0aab909_track_descriptions);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1609615807_6bd0aab909_track_types);
		intent.putExtra(PM_PARAM_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * maxAge is sent in milliseconds; onCreate passes 0 while track info is showing or pending,
	 * and one day otherwise.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609615807_6bd0aab909.PlaylistManager.action.LOAD", null, this,
				Podcast_1609615807_6bd0aab909_PlaylistManager.class);
		intent.putExtra(PM_PARAM_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter once and afterwards only swaps in the new playlist and cache service,
	 * then restores the scroll position and runs any autoplay that can happen now.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1609615807_6bd0aab909));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheService(cacheService);
				}
			}
		}

		// See if we need to restore the previous scroll position
		restoreScrollPosition();

		// Without the service, autoPlayTrack and playFirstOnConnect stay set, and
		// onServiceConnected carries them out instead.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// If the user jumped to a specific track from another page, then start playing at that track.
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (playFirstOnConnect) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same rule as the jump case: a service paused on this playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			}
			playFirstOnConnect = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * With no saved index the list scrolls to position 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int idx = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(idx);
			}
		}
	}

	/**
	 * Stores the first fully visible row plus the playlist's state and cursor, so a later
	 * restoreScrollPosition can return to the same row.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back, for example, when no row is fully visible, as with an empty
			// list.
			if (listIndex == RecyclerView.NO_POSITION) {
				// Unable to get the scroll position.  Choose the first item.
				listIndex = 0;
			}

			// Save the first visible position so that it can be restored later
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, listIndex);

					// Save the player's current state and track
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Before the menu exists there is no item to expand, so the request is kept in refreshSpinning
	 * and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Stores the text in statusText so it survives recreation; the view lookup is cached until
	 * playTrack or onStop clears it.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * An AsyncTask can be executed only once, so every refresh creates a new task.
	 */
	private void startCacheRefresh() {
		cacheTask = new CacheRefreshTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	/**
	 * False for a null or empty name or an unbound cache; otherwise checks the file at the path
	 * the cache service gives for that name.
	 */
	private boolean localFileExists(String filename) {
		AudioCacheService service = cacheService;
		return service != null && filename != null && filename.length() > 0
				&& new File(service.getFilePath(filename)).exists();
	}

	// Brings the service's playlist in line with a newly loaded copy of this playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing changes.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service still on the old copy of this playlist keeps its cursor; a service on
				// an unrelated playlist is left untouched by the early return.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// When the stored index no longer points at the item the service is playing,
					// the item is searched by identity and then by URI; for example, if a new
					// episode was added at the top, the track at index 5 is now found at 6.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the live playback state so rows and menus show the service's real state.
				newPlaylist.playbackState = audioService.getState();
			}
			// A service that had no playlist also receives the new one here.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast_1609615807_6bd0aab909_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		// Be sure that the playlist is ready to be loaded on the next screen
		Podcast_1609615807_6bd0aab909_PlaylistManager.setCurrentPlaylist(playlist);

		// The episode screen opens through the interstitial call, which is given an IntentLauncher
		// built around the intent.
		AdManager.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
	}

	/**
	 * Flags of 0 give a PendingIntent that is matched by its request code and intent; callers pass
	 * RequestCodes.next() to get a new one each time.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds an explicit play intent for AudioService carrying the track index, player type 2, the
	 * playlist id, the manager's action prefix and the title when one is present.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra(PARAM_TRACK_INDEX, trackIndex);
		intent.putExtra(PARAM_PLAYER_TYPE, 2);
		if (playlist != null) {
			intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1609615807_6bd0aab909_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", title);
		}
		// The audio service needs to know how to load the playlist
		Intent playlistIntent = Podcast_1609615807_6bd0aab909_PlaylistManager.buildPlayIntent(context, PLAYLIST_FILENAME);
		intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0));
		return intent;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1609615807_6bd0aab909_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String buildEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Takes RingtoneManager type values (TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM are 1, 2 and
	 * 4) and gives the localized name; any other value throws.
	 */
	private String getRingtoneTypeName(int which) {
		int id = 0;
		switch (which) {
		case 1:
			id = R.string.ringtone;
			break;

		case 2:
			id = R.string.notification_sound;
			break;

		case 4:
			id = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + which);
		}
		return getString(id);
	}

	/**
	 * Stores the request before asking for permission because the grant arrives later in
	 * onRequestPermissionsResult, which reads pendingPosition; with permission already granted, it
	 * acts at once and clears the request.
	 */
	private void setRingtoneOrRequestPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when the platform says the user refused before;
			// its OK button repeats the request with pendingType as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast_1609615807_6bd0aab909.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			switch (type) {
			case SET_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_NOTIFICATION:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_ALARM:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * grantResults can be empty when the request is interrupted, hence the length check; the
	 * pending request is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case SET_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case SET_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case SET_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
	 * and a phone for the ringtone type; only then is SetRingtoneService started with the item,
	 * its folder and the type.
	 */
	private void setAsRingtone(int position, int which) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItemToRing = null;
				if (playlist.isValidIndex(position)) {
					audioItemToRing = playlist.getItem(position);
				}

				if (audioItemToRing != null) {
					if (audioItemToRing.type.isLiveStream()) {
						// Live streams can't be used as ringtones
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(which)),
								Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneDevice() && which == RingtoneManager.TYPE_RINGTONE) {
						// This device has no phone, so a ringtone can't be set
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", audioItemToRing);
						intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", which);
						startService(intent);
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
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True only in the MEDIA_MOUNTED state; a read-only mount counts as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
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
	 * Runs after the write-settings screen; when the grant is now present the pending ringtone
	 * request continues with its storage permission check, and otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					setRingtoneOrRequestPermission(pendingType, pendingPosition);
				}
			}
			else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Dialog support

	@Override
	protected Dialog onCreateDialog(int id) {
		// The track info dialog shows stored fields, while the progress dialog stays up while a
		// fetch runs.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						trackInfoShowing = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						trackInfoShowing = false;
					}
				})
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running task and drops the pending item, so no result opens a
			// dialog later.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenuHelperUnused() {
		return false;
	}

	@Override
	public void onDestroy() {
		// A running fetch is cancelled so its callbacks do not post to this destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the list position even if the process ends before onStop.
		saveListState();
		configurationRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the dialogs each time they are shown: the track info fields are drawn from the
		// stored values, and the progress dialog starts the matching fetch.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (trackInfoShowing && trackInfoView != null) {
				String heading = (trackTitle != null && trackTitle.length() > 0) ?
						trackTitle : getString(R.string.track_has_no_title);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(heading);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional field is drawn the same way: heading, divider line and text are
				// shown together when the value is non-empty, and hidden together otherwise.
				if (trackArtist != null && trackArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the new text has been laid out;
							// before that the view could not scroll that far.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Live streams fetch their status page with StreamInfoTask2, asset tracks are read
			// through an asset file descriptor, and all other tracks go to StreamInfoTask by URL.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// Live streams get their track info from the stream's status page
					if (isNewHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
							@Override
							public void onResult(DownloadResult result) {
								showTrackInfo(audioItem, result);
							}

							@Override
							public void onStatus(String url, int code) {
								trackInfoTask = null;
								pendingTrackItem = null;
								// Recording the URL on codes -3 and -1 makes the next request for
								// the same stream skip the download and show only the item's own
								// details.
								if (code == -3 || code == -1) lastHtml = url;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Podcast_1609615807_6bd0aab909.this, R.string.error_retrieving_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						});
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
					else {
						// Same status page as last time, so skip it
						showTrackInfo(audioItem, DownloadResult.empty());
					}
				}
				else {
					this.pendingTrackItem = audioItem;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(audioItem, DownloadResult.empty());
						}

						public void streamInfoFailed(IOException exception) {
							trackInfoTask = null;
							pendingTrackItem = null;
							exception.printStackTrace();
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Podcast_1609615807_6bd0aab909.this, R.string.error_retrieving_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String filename = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// For example, folder "audio" and uri "talk.mp3" open the asset
							// "audio/talk.mp3"; a null or empty folder leaves the name unchanged.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;  // add folder name, if there is one
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Podcast_1609615807_6bd0aab909.this, R.string.error_retrieving_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			}
			else {
				// With no pending item, for example after recreation once the fetch had already
				// finished, the progress dialog is just closed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the fetch state right away, then on the main thread closes the progress dialog, fills
	 * the dialog fields and shows the track info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutCastInfo;
					// A null or empty() result leaves only the item title and no status lines;
					// otherwise, for example, title "Talk" and song "Part 2" give "Talk", a blank
					// line, then "Part 2".
					if (result != null && result != DownloadResult.empty()) {
						String lineSep = System.getProperty("line.separator");
						trackTitle = (result.getSongTitle().length() > 0) ? item.title + lineSep + lineSep + result.getSongTitle() : item.title;
						shoutCastInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackTitle = item.title;
						shoutCastInfo = "";
					}
					trackShoutcast = shoutCastInfo;
					// Artist, album and year are always cleared here, so those sections stay
					// hidden.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null URL that differs from the last one recorded.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastHtml);
	}

	@Override
	public boolean onPrepareOptionsMenuHelperUnused() {
		return false;
	}

	/**
	 * On returning to an expandable playlist, an EXPANDED status from the manager leads to a new
	 * expansion, and a SAVED status leads to loading the file if it is at most one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast_1609615807_6bd0aab909_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The pending item is saved only when a fetch is still running, and the scroll offset is read
	 * from the live dialog view because the field may be stale.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putString(KEY_LAST_BAD_7_HTML, lastHtml);

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshActionPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Refreshes the play mode, binds the services only when not bound or already requested, and
	 * registers each receiver only while its field is null, which pairs with onStop unregistering
	 * it and clearing the field.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayMode(this);

		if (!audioBound && !audioBindRequested) {
			// Bind to the audio service
			audioBindRequested = true;
			Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, this, AudioService.class);
			intent.putExtra(PARAM_PLAYER_TYPE, 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			// Start and bind to the audio cache service
			cacheBindRequested = true;
			// The cache service is started and not just bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.switchTo(CACHE_MANAGER_FILENAME);
			cacheService.loadIfNotFound(PLAYLIST_FIRST_CACHED_URL);
		}

		if (cacheReceiver == null) {
			// Listen for audio cache events
			IntentFilter filter = new IntentFilter(CACHE_DOWNLOADED);
			filter.addAction(CACHE_STATUS_CHANGE);
			filter.addAction(CACHE_ALREADY_IN_CACHE);
			filter.addAction(CACHE_DELETED);
			filter.addAction(CACHE_LOADED);
			filter.addAction(CACHE_CANCELLED);
			filter.addAction(CACHE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null) {
			// Enable receiver to handle status change messages sent to this activity
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET);
			filter.addAction(RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Enable receiver to handle playlist manager messages sent to this activity
			IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist, cancels the cache refresh, unbinds both services and
	 * unregisters all receivers; a later onStart binds and registers again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast_1609615807_6bd0aab909_PlaylistManager.isSavingOrExpanding(this)) {
			// Save an expandable playlist when the activity stops, unless the playlist manager is busy with it
			savePlaylist();
		}

		// Stop the cache refresh task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService(null);
		}
		// requestSave runs before cacheService is cleared below, so it still receives the bound
		// instance.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next start looks the views up again from the layout.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int alternateColor) {
		// Save the toolbar's color
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!RINGTONE_SET.equals(action)) {
				RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * Installs loaded or expanded playlists; whether the service is on this playlist is decided
	 * before the field is replaced, and a service with no playlist counts as on it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				boolean isCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Podcast_1609615807_6bd0aab909_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					// The new playlist comes from the manager's static slot; repeat is reset to
					// OFF and shuffle is taken from getShuffleMode.
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					// Only a loaded playlist is saved here; for expansion the manager was asked to
					// save it itself.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;
			}
			if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// When loading fails, the playlist is expanded from its sources instead.
				expandPlaylist();
				return;
			}
			if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				boolean isCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Podcast_1609615807_6bd0aab909_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
				return;
			}
			if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_ERROR.equals(action)) {
				String stat = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
				if (stat != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// define.
					PlaylistStatus status = PlaylistStatus.valueOf(stat);
					switch (status) {
					case ERROR_EXPANDING:
						// Stop the refresh animation if the playlist could not be expanded
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Refreshes the rows on cache state changes and reloaded cache files, and reports deletions
	 * and errors with a toast; deletions are reported only for URIs in this playlist.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (CACHE_STATUS_CHANGE.equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if (!CACHE_DOWNLOADED.equals(action) && !CACHE_ALREADY_IN_CACHE.equals(action)) {
				if (CACHE_DELETED.equals(action)) {
					String uri = intent.getStringExtra(PARAM_FROM_URI);
					if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast_1609615807_6bd0aab909.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
					return;
				}
				if (CACHE_LOADED.equals(action)) {
					String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
					// Only loads of this playlist's two cache files trigger a refresh; loads of
					// other files are ignored.
					if (filename != null && (filename.equals(CACHE_MANAGER_FILENAME)
							|| filename.equals(PLAYLIST_FIRST_CACHED_URL))) {
						startCacheRefresh();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					return;
				}
				if (!CACHE_CANCELLED.equals(action) && CACHE_ERROR.equals(action)) {
					String message = intent.getStringExtra(PARAM_ERROR_MESSAGE);
					if (message != null && message.length() > 0) {
						Toast.makeText(Podcast_1609615807_6bd0aab909.this, message, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			String uri = intent.getStringExtra(PARAM_FROM_URI);
			if (uri != null && uri.length() > 0 && playlist != null) {
				playlist.indexOfUri(uri);
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so playback elsewhere
	 * does not update this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive()) {
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
				intent.getIntExtra(PARAM_PLAYER_TYPE, 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					// A missing position extra moves the bar to 0.
					int seekPosition = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
				return;
			}
			if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				return;
			}
			if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
				String message = intent.getStringExtra(PARAM_ERROR_MESSAGE);
				if (message != null) {
					showStatusText(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache state of every row with the files on disk and with the audio service,
	 * working on snapshots of playlist and cacheService taken at the start; it returns whether
	 * anything changed, so rows are redrawn only then.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... nothings) {
			Playlist currentPlaylist = playlist;
			AudioCacheService currentCache = cacheService;
			boolean updated = false;
			if (currentPlaylist != null && currentCache != null) {
				boolean externalStorageAvailable = StorageUtils.isStorageAvailable();
				boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another playlist, an empty placeholder item stands in
					// for the current item.
					AudioItem currentAudioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = currentPlaylist.size();
					// The cancel flag is checked on every row, so the cancel(true) from onStop
					// ends the loop early.
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String filename = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
							if (currentCache.isCached(filename)) {
								CacheItem item = currentCache.getCacheItem(filename);
								if (item.keep) {
									// If an external downloaded version no longer exists, then reset its cache state.
									if (!(externalStorageAvailable && localFileExists(item.fileName))) {
										currentCache.setKeep(filename, false);
										updated = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (externalStorageAvailable && localFileExists(item.fileName)) {
										currentCache.setKeep(filename, true);
									}
									else {
										currentCache.setStatus(filename, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								// If auto download mode is enabled, then download any queued tracks
								CacheItem.CacheState state = item.state;
								// Queued remote tracks start downloading only while auto download
								// is enabled; live streams are never queued for download.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										currentCache.requestDownload(audioItem.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
									// A track that is not the current one can't be playing, so reset it to STOPPED.
									currentCache.setStatus(filename, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							if (isCurrentPlaylist && isCurrentTrack) {
								// Reflect the audio service's playback state in the cache
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										currentCache.setStatus(filename, CacheItem.CacheState.STREAMING);
									}
									else {
										currentCache.setStatus(filename, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									// A stopped service leaves the current row's state alone and
									// skips the update flag.
									if (!audioService.isPaused()) {
										continue;
									}
									currentCache.setStatus(filename, CacheItem.CacheState.PAUSED);
								}
								updated = true;
							}
						}
					}
				}
				else {
					// Without a service only the file checks run: kept tracks with missing files
					// lose the flag, and downloaded ones are kept or reset to NONE.
					int numTracks = currentPlaylist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String filename = audioItem.uri;
							if (currentCache.isCached(filename)) {
								CacheItem item = currentCache.getCacheItem(filename);
								if (item.keep) {
									// If an external downloaded version no longer exists, then reset its cache state.
									if (externalStorageAvailable && localFileExists(item.fileName)) {
										continue;
									}
									currentCache.setKeep(filename, false);
								}
								else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (externalStorageAvailable && localFileExists(item.fileName)) {
										currentCache.setKeep(filename, true);
									}
									else {
										currentCache.setStatus(filename, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// No redraw after cancellation or when nothing changed.
			if (!isCancelled() && updated && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
