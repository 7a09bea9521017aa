/*
 * Shows a podcast playlist as a list and drives playback, downloads and track-info lookups for its
 * episodes through separate services. An expandable playlist is loaded, expanded and saved by a
 * playlist-manager service that answers with local broadcasts; a fixed one is built straight from
 * resource arrays. onStart binds the audio and cache services and registers four receivers, and
 * onStop saves, cancels background work, unbinds and unregisters, so the service references are
 * only usable in between. The playlist field, both services and the PlaylistAdapter are shared by
 * the connection callbacks, menu handlers, receivers and CacheSyncTask, which reconciles cached
 * files and play states in the background.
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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import lk.buddhism.dharmadeshana.Playlist.AdvanceMode;
import lk.buddhism.dharmadeshana.Playlist.PlaylistSource;
import lk.buddhism.dharmadeshana.Playlist.PlaylistExpander;
import lk.buddhism.dharmadeshana.Playlist.RepeatMode;
import lk.buddhism.dharmadeshana.Playlist.ShuffleMode;

/**
 * Acts as the click listener for the player buttons and as PlaylistAdapter's row-click and
 * context-menu listener, so the adapter calls back into onItemClick and populateContextMenu with a
 * track index.
 */
public class Podcast_1609615943_0b1279668c extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Sent as the PLAYER_TYPE extra and written to audioService.playerType each time this screen
	 * hands the service a playlist, tagging those requests with this kind of player.
	 */
	private static final int PLAYER_TYPE = 2;
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Name of the playlist file the manager saves to and loads from; it travels in the LOAD,
	 * EXPAND and SAVE intents and in the load request embedded in every play intent.
	 */
	private static final String LOCAL_PLAYLIST_FILE_NAME = "Podcast_1609615943_0b1279668c_playlist.json";
	/**
	 * The cache service is switched to CACHE_FILE_NAME and asked to load LOCAL_CACHE_FILE_NAME if
	 * not found; a LOADED broadcast naming either one restarts CacheSyncTask.
	 */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";
	private static final String LOCAL_CACHE_FILE_NAME = "Podcast_1609615943_0b1279668c_cache.dat";
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; GETTING_TRACK_INFO
	 * holds the track whose info was still being fetched.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String PLAYER_ACTION_BUTTON_NEEDS_ANIMATION = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PARCEL_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String PARCEL_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String PARCEL_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String PARCEL_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String PARCEL_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String PARCEL_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String PARCEL_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * ringtone, notification or alarm request.
	 */
	private static final int YESNOPERMISSION_REQUEST_WRITE_SETTINGS = 50;
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Asset path handed to every PlaylistExpander built here, both for the manager's expansion and
	 * for the direct build from resources.
	 */
	private static final String ROOT_FOLDER = "Podcast_1609615943_0b1279668c/podcast_playlist_8";

	/**
	 * Managed dialog ids: showing the progress dialog makes onPrepareDialog start the info lookup,
	 * and the lookup's result opens the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Context-menu group ids name the action while each item's id carries the track index, so
	 * onContextItemSelected routes on getGroupId and acts on getItemId.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

	/**
	 * Static, so every instance shares it; when false, populateContextMenu offers no download
	 * entries.
	 */
	private static boolean downloadActionsEnabled = true;
	private static NavigationHelper navigationHelper = new NavigationHelper();

	/**
	 * Stays -1 until onCreate looks it up; it names the app in share text when no track text is
	 * available.
	 */
	int appId = -1;
	private String statusText;

	private AudioService audioService;
	private ServiceConnection audioConnection;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The bound flags are set in the connection callbacks and the pending flags when bindService
	 * is called; onStart checks both so it never binds twice while a connection is still on its
	 * way, and onStop unbinds if either is set.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Replaced whenever a service connects or a cache file finishes loading, and cancelled in
	 * onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
    /**
     * Track-info dialog content, filled by showTrackInfo or the TrackInfoCallback, read by
     * onPrepareDialog and carried across recreation in the saved Bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackAlbum;
    String trackArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Non-null while the progress dialog is fetching info for this track; saved under
	 * GETTING_TRACK_INFO so a recreated screen restarts the lookup.
	 */
	AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isDifferentHtml to decide whether stream info is
     * fetched; restored from the saved Bundle and declared volatile.
     */
    volatile String lastBad7Html;

	/**
	 * Set from Playlist.isExpandable or from the saved Bundle; it decides whether onRestart
	 * reloads or re-expands and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is requested before the refresh menu item exists, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog should be up; OK and cancel clear it, and a true value
	 * makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The list on screen; load and expand broadcasts replace it, and it is swapped for the audio
	 * service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private AudioCacheContract adapterSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;

	/**
	 * A ringtone-style request waiting on a permission answer: code 1 is ringtone, 2 notification,
	 * 3 alarm, and -1 in either field means none is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;
	/**
	 * One Toast reused by setRepeatMode so repeated taps replace its text.
	 */
	private Toast toast = null;
    private int playerFlags = -536870913;
    private int cacheFlags = -536870913;

	private boolean audioBound = false;
	private boolean audioBindPending = false;
	/**
	 * Gate the ringtone, notification, alarm and share actions in onContextItemSelected; canShare
	 * also gates the share entry in populateContextMenu, and showShareAction decides whether the
	 * toolbar share item is kept.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra or from the saved Bundle; -1 means
	 * nothing to autoplay, and it is reset once playback has been attempted.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Each run flips the current-time view: blinkVisible starts false, so the first run hides the
	 * view and the second shows it again. BlinkTimer decides when the runs happen.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Copies the audio service's position into the seek bar and the current-time text, and reposts
	 * itself every 1000 ms while the service reports it is playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null)
			{
				return;
			}

			int position = audioService.getPosition();

			// A position of -1 is passed to the bar as is, and the time text resets to "0:00".
			if (position != -1)
			{
				seekBar.setProgress(position);

				if (currentTimeView == null)
				{
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}

				if (currentTimeView != null)
				{
					currentTimeView.setText(TimeFormatter.formatMillis(position));
				}
			}
			else
			{
				seekBar.setProgress(position);

				if (currentTimeView == null)
				{
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}

				if (currentTimeView != null)
				{
					currentTimeView.setText("0:00");
				}
			}

			// Once the service stops playing nothing is reposted, which ends the chain.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Wraps the play intent in a service PendingIntent. Callers pass a fresh code from
	 * RequestCodes.next(), because PendingIntents whose intents differ only in extras would
	 * otherwise share one record; download-and-play hands the result to the cache service.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist p, int trackIndex, String title, int requestCode)
	{
		Intent intent = buildPlayIntent(context, p, trackIndex, title);

		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the PLAY intent for the audio service: track index, this player's type, the playlist
	 * id when a playlist is given, the manager's action prefix, an optional title, and a
	 * PendingIntent asking the playlist manager to load LOCAL_PLAYLIST_FILE_NAME.
	 */
	private static Intent buildPlayIntent(Context context, Playlist p, int trackIndex, String title)
	{
		Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", PLAYER_TYPE);

		if (p != null)
		{
			intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", p.id);
		}

		intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1609615943_0b1279668c_PlaylistManager.getActionPrefix());

		// A null or empty title leaves the TITLE extra out.
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", title);
		}

		// The load request gets its own code from RequestCodes.next() so it does not reuse an
		// earlier load PendingIntent.
		Intent loadIntent = Podcast_1609615943_0b1279668c_PlaylistManager.createLoadIntent(context, LOCAL_PLAYLIST_FILE_NAME);
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

		intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return intent;
	}

	/**
	 * Only creates the two ServiceConnection objects; they are bound in onStart and playTrack and
	 * unbound in onStop.
	 */
	public Podcast_1609615943_0b1279668c()
	{
		audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// audioBound is set before any playlist work so that playTrack, which may run
				// below, does not bind a second time.
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceReference.get();
				audioBound = true;
				Playlist cachedPlaylist = null;

				// Nothing is reconciled until onCreate or a manager broadcast has produced a
				// playlist.
				if (playlist != null && audioService != null)
				{
					cachedPlaylist = audioService.getPlaylist();

					// A service with no playlist, or an empty one, takes this screen's list and
					// becomes active.
					if (cachedPlaylist == null || cachedPlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
						audioService.setActive(true);
					}
					else if (playlist.isSamePlaylist(cachedPlaylist))
					{
						// When the service already holds the same playlist its instance is
						// adopted, so this screen and the service share one object with its
						// current index and playback state; the adapter is pointed at it too. A
						// different non-empty service playlist is left alone.
						playlist = cachedPlaylist;
						audioService.playerType = PLAYER_TYPE;
						audioService.setActive(true);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(cachedPlaylist);
						}
					}

					// With the service now known, cached entries are reconciled again against what
					// it is playing; the cache connection starts its own run as well.
					cacheSyncTask = new CacheSyncTask();

					if (cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}

					// A track index from the launching Intent wins over autoPlayFirst. Both are
					// cleared so a later reconnect does not start playback again. As in
					// updateTrackList, the track starts only when the service is stopped, or
					// paused on a different playlist.
					if (autoPlayTrack >= 0)
					{
						boolean isMyPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !isMyPlaylistPlaying))
						{
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayFirst = false;
					}
					else if (autoPlayFirst)
					{
						playTrack(0);
						autoPlayFirst = false;
					}
				}

				// Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track
				// now that the service is known.
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Only the flag changes here; the audioService field is cleared in onDestroy.
				audioBound = false;
			}
		};

		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;
				cacheService = (AudioCacheService) binder.serviceReference.get();
				cacheBound = true;

				// Selects the cache file and loads the local one if it is not found; onStart
				// repeats the same pair when the service is already bound on a later start.
				cacheService.switchTo(CACHE_FILE_NAME);
				cacheService.loadIfNotFound(LOCAL_CACHE_FILE_NAME);

				// If the audio service already holds this playlist it is marked active again.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setActive(true);
				}

				// Hands the adapter the cache service; onServiceDisconnected and onStop take it
				// away again.
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.setCacheService(cacheService);
				}

				cacheSyncTask = new CacheSyncTask();

				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// The adapter's cache service is set to null here; the cacheService field itself
				// is cleared in onStop.
				cacheBound = false;

				adapterSource = null;

				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.setCacheService((AudioCacheContract) null);
				}
			}
		};
	}

	/**
	 * Builds text such as "Talk (Author, Album, date) url". Missing parts are left out, and the
	 * parentheses are dropped when all three are missing. Without a title only the URL is used.
	 * A non-empty result is wrapped in listening_to.
	 */
	private String getListeningText(AudioItem item)
	{
		// Example: title "Talk", album "Vol 1", no artist or date and uri "u" builds "Talk (Vol 1)
		// u", which listening_to then formats. With an artist as well, the album follows the
		// artist after a comma.
		String text = "";

		if (item != null)
		{
			final String title = item.title;
			String _album = "";
			String _author = "";
			String _date = "";

			if (title != null && title.length() > 0)
			{
				_author = item.artist;
				_album = item.album;
				_date = item.date;

				boolean hasAuthor = (_author != null && _author.length() > 0);
				boolean hasAlbum = (_album != null && _album.length() > 0);
				boolean hasDate = (_date != null && _date.length() > 0);

				text = title;

				if (hasAuthor || hasAlbum || hasDate)
				{
					text += " (";
					String dateText;
					Date date;

					if (hasAuthor)
					{
						text += _author;

						if (hasAlbum)
						{
							text += ", " + _album;
						}

						if (hasDate)
						{
							// The date string goes through DateParser and is shown with an
							// abbreviated month; each of the three branches formats it the same
							// way.
							date = DateParser.parse(_date);
							dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
							text += ", " + dateText;
						}
					}
					else if (hasAlbum)
					{
						text += _album;

						if (hasDate)
						{
							date = DateParser.parse(_date);
							dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
							text += ", " + dateText;
						}
					}
					else if (hasDate)
					{
						date = DateParser.parse(_date);
						dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						text += dateText;
					}

					text += ")";
				}

				// The title is non-empty on this path, so a space always separates the text from
				// the uri.
				if (text.length() > 0)
				{
					text += " ";
				}

				text += item.uri;
			}
			else
			{
				// Without a title the uri alone is used; with neither, the text stays empty and
				// both share handlers fall back to the app name.
				String urlString = item.uri;

				if (urlString != null && urlString.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		// listening_to is applied only to non-empty text, so an empty result stays empty for the
		// callers' length checks.
		if (text.length() > 0)
		{
			text = getString(R.string.listening_to, text);
		}
		return text;
	}

	/**
	 * Records the request so a permission answer can finish it, and runs it at once if storage
	 * write is granted. The code doubles as the permission request code, so
	 * onRequestPermissionsResult sees 1, 2 or 3 and calls setSystemSound with pendingTrackIndex.
	 */
	private void saveSoundWithPermission(int code, int trackIndex)
	{
		pendingRequestCode = code;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the request is made only after the user confirms; OK uses
			// pendingRequestCode as the request code, while cancel, dismissal or any other button
			// clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why we need permission to save the sound file
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int button)
							{
								switch (button)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast_1609615943_0b1279668c.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;

									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
			}
		}
		else
		{
			// Permission already held: 1 sets the ringtone, 2 the notification sound and 3 the
			// alarm; any other code does nothing. The pending fields are cleared afterwards
			// because no answer will arrive.
			switch (code)
			{
				case 1:
					setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load LOCAL_PLAYLIST_FILE_NAME with the given max age in
	 * milliseconds; the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * makes the receiver expand the playlist instead.
	 */
	private void requestLoadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c.PlaylistManager.action.LOAD", null, this, Podcast_1609615943_0b1279668c_PlaylistManager.class);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", LOCAL_PLAYLIST_FILE_NAME);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, so callers switch on the button id; dismissing with back
	 * goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Clears the running task and pending item first, so a save from here on no longer records a
     * lookup in progress, then posts the dialog work to handler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a new one.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String details;

                    // Stream metadata, when present, extends the title and fills the Shoutcast
                    // section. Example: item "Radio" with song "Chant" gives "Radio", a blank
                    // line, then "Chant"; an empty song title leaves just "Radio".
                    if (result != null && result != DownloadResult.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        details = "";
                        // The lines are online or offline status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, joined with the system
                        // line separator.
                        String status = getString(
                                result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        details += status;
                        details += newline + getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        details += newline + getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners);
                        details += newline + getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners);
                        details += newline + getString(
                                R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        details = "";
                    }

                    trackInfoShoutcast = details;

                    // Artist, album and year are emptied so onPrepareDialog hides those rows; the
                    // description scroll starts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the view only while
                    // showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

	/**
	 * True when url is non-null and differs from lastBad7Html; a null url counts as not different.
	 */
	private boolean isDifferentHtml(String url)
	{
		return url != null && !url.equals(lastBad7Html);
	}

	/**
	 * Keeps the text for onSaveInstanceState and shows it in the track-title view, which is looked
	 * up again after playTrack or onStop clears the cached reference.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, persists it as REPEAT_MODE in a named
	 * preferences file, and shows message only when non-empty; the options-menu callers pass null
	 * to skip the toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(Podcast_1609615943_0b1279668c.this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Records the request and offers to open the system write-settings screen; the return lands in
	 * onActivityResult under YESNOPERMISSION_REQUEST_WRITE_SETTINGS, which resumes through
	 * saveSoundWithPermission.
	 */
	private void requestWriteSettingsPermission(final int code, final int trackIndex)
	{
		pendingRequestCode = code;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri is built from this class's Java package name.
						intent.setData(Uri.parse("package:" + Podcast_1609615943_0b1279668c.class.getPackage().getName()));
						startActivityForResult(intent, YESNOPERMISSION_REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Hands newPlaylist to the audio service while keeping playback on the same track. If the
	 * service's playlist differs from the current one but is the same playlist as newPlaylist, the
	 * service's track is located in newPlaylist; a service on some other playlist is left
	 * untouched and receives nothing.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null)
			{
				Playlist.prepare();

				if (!audioServicePlaylist.matches(playlist))
				{
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's index is kept only when it is valid and its item is still the
					// service's current item; otherwise that item is searched in newPlaylist by
					// identity, then by uri. Example: the service reports -1 but has a current
					// item found at 7 in newPlaylist, so 7 becomes the current index.
					int trackIndex = audioServicePlaylist.getCurrentIndex();

					if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);

							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// A -1 or out-of-range index leaves newPlaylist's current index as it was.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Copying the service's playback state keeps the context menu, which reads
				// playlist.playbackState, in line with what is playing.
				newPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service had no playlist at all, which hands it newPlaylist
			// directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * Selects the track, then asks the audio service to play it by index, resuming from the
	 * position the cache service saved for its uri. Nothing happens unless the adapter returns an
	 * item and the service is connected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setActive(true);

			// The service receives this screen's playlist first because the intent carries only an
			// index.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);

			if (cacheService != null)
			{
				// A saved progress of 0 or more is sent as SEEK_TO; a negative value sends no
				// SEEK_TO.
				int seekPosition = cacheService.getProgress(item.uri);
				if (seekPosition >= 0)
				{
					intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
				}
			}

			// startService keeps the service running after this screen unbinds; the bind below
			// covers a missing connection.
			startService(intent);
			// Cleared so setStatusText finds the view again.
			trackTitleView = null;

			if (!audioBound)
			{
				audioBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones only, that the device is a phone; then
	 * SetRingtoneService gets the item, the playlist folder and the sound type. Each failed check
	 * shows a toast.
	 */
	private void setSystemSound(int trackIndex, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;

			if (playlist.isValidIndex(trackIndex))
			{
				item = playlist.getItem(trackIndex);
			}

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types used by setSystemSound to display names; any other type
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Starts an expansion through the playlist manager. The manager's current playlist is first
	 * set to an expander-built list carrying this screen's folder, shuffle mode, repeat OFF and
	 * episode class; the intent then passes the four resource arrays and asks for the result to be
	 * saved to LOCAL_PLAYLIST_FILE_NAME. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the
	 * animation begun here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1609615943_0b1279668c_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = ROOT_FOLDER;
		expander.source = PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c_Episode";
        Podcast_1609615943_0b1279668c_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1609615943_0b1279668c_track_files);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1609615943_0b1279668c_track_titles);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1609615943_0b1279668c_track_descriptions);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1609615943_0b1279668c_track_types);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", LOCAL_PLAYLIST_FILE_NAME);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Pushes the playlist into the RecyclerView, creating the PlaylistAdapter on first use,
	 * restores the scroll position, then runs any pending autoplay once the audio service is
	 * connected.
	 */
	private void updateTrackList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this,	this, playlist, cacheService, R.layout.podcast_list_row_podcast_1609615943_0b1279668c));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);

				// A null cacheService leaves the adapter's current one in place; the connection
				// callbacks and onStop manage it separately.
				if (cacheService != null)
				{
					adapter.setCacheService(cacheService);
				}
			}
		}

		restoreListPosition();

		if (playlist != null)
		{
			if (audioService != null)
			{
				// Autoplay starts a track only when the service is stopped, or paused on another
				// playlist, so it never interrupts playback. Example: autoPlayTrack 3 while the
				// service plays another playlist skips playTrack but still resets autoPlayTrack to
				// -1.
				if (autoPlayTrack >= 0)
				{
					boolean isMyPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !isMyPlaylistPlaying))
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
				}
				else if (autoPlayFirst)
				{
					boolean isMyPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !isMyPlaylistPlaying))
					{
						playTrack(0);
					}
				}

				// autoPlayFirst is cleared whenever the service is present, whether or not a track
				// started.
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Supplies the shuffle mode given to every playlist built or adopted here and read by the
	 * shuffle button handler.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the listIndex stored by saveListPosition, or to 0 if none was stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			int listPosition = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible and is stored as 0. The playback state name and
			// current index are written alongside under playerState and currentTrack.
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listPosition == -1)
			{
				listPosition = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listPosition);

					if (playlist != null)
					{
						String value = playlist.playbackState.name();
						editor.putString("playerState", value);
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the audio service holds the same playlist as this screen, whether or not it is
	 * actually playing; false without a service or a playlist.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean isMyPlaylistPlaying = false;

		if (audioService != null)
		{
			if (playlist != null)
			{
				isMyPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}

		return isMyPlaylistPlaying;
	}

	/**
	 * Opens the episode screen for a row with the index as TRACK_INDEX, after setting the
	 * manager's current playlist; the launch goes through AdManager.showInterstitial with an
	 * IntentLauncher, and CLEAR_TOP brings an existing episode screen forward.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative indexes are ignored.
		if (trackIndex < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast_1609615943_0b1279668c_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast_1609615943_0b1279668c_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Builds a track's context menu. A remote track with no cached copy gets download, cancel,
	 * stream and live-service controls; a local or cached track gets play, pause, stop and rewind
	 * from playlist.playbackState, plus delete when cached. Nothing is added for an invalid index.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem track = playlist.getItem(index);

			if (track != null)
			{
				menu.setHeaderTitle(track.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a connected cache service only the header and the share entry appear.
			if (cacheService != null)
			{
				boolean isCurrentTrack = true;

				// This branch covers remote tracks with no cached copy; every other track goes to
				// the play branch below.
				if (track != null && track.isRemote() && !track.isLocalFile() && !cacheService.isCached(track.uri))
				{
					if (downloadActionsEnabled)
					{
						CacheItem.CacheState state;
						// Example: a QUEUED track gets neither download entry, while a STREAMING
						// one gets Download but not Download and play.
						boolean canDownload = cacheService != null
								&& (state = cacheService.getStatus(track.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;

						if (canDownload)
						{
							if (cacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
						}
					}

					if (cacheService != null && cacheService.getStatus(track.uri) == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					}

					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					CacheItem.CacheState state;
					boolean canStream = cacheService != null
							&& (state = cacheService.getStatus(track.uri)) != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;

					if (canStream)
					{
						menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
					}

					// isCurrentTrack stays true only when the service holds this playlist and
					// index is its current one; because that requires audioService to be non-null,
					// the service calls guarded by isCurrentTrack below always have a service.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index))
					{
						isCurrentTrack = false;
					}

					if (isCurrentTrack && audioService.isPlaying())
					{
						menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}

					// Stop and rewind need the service playing or paused, and rewind also a
					// position above 0; otherwise rewind is offered when the cache service holds
					// progress above 0 for the track.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(track.uri) > 0)
					{
						menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index))
					{
						isCurrentTrack = false;
					}

					// This state is copied from the service by syncPlaylistWithService.
					AudioService.PlaybackState state = playlist.playbackState;

					// Play shows for every track except the current one while it is playing; Pause
					// covers Playing and Preparing, and Stop shows for the current track in any
					// state but Stopped.
					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
					{
						menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentTrack)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(track.uri) > 0)
					{
						menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}

					if (track != null && cacheService.isCached(track.uri))
					{
						menu.add(MENU_GROUP_DELETE_CACHED_FILE, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added last whenever canShare is set.
			if (canShare)
			{
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The analytics overrides report this screen's title string and the fixed type "Podcast".
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1609615943_0b1279668c_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Reachability of the parent screen is decided by NavigationHelper with the "material"
	 * argument.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A value of -1 leaves toolbarColor unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent screen class names come from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		String[] parentClassNames = resources.getStringArray(R.array.activity_000_classes);

        return parentClassNames;
	}

	/**
	 * Back from the write-settings screen: if the permission now exists and a request is pending,
	 * its storage step runs through saveSoundWithPermission; otherwise the pending request is
	 * dropped. super still receives every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case YESNOPERMISSION_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						saveSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play, pause and stop go straight to the service; previous and
	 * next go to the service only when it holds this playlist, otherwise they move this playlist's
	 * selection and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		Intent intent;

		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 without a playlist.
					int index = 0;

					if (playlist != null)
					{
						index = playlist.getCurrentIndex();
					}

					intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", index);
					intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistPlaying())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
				// when no mode is set; each step shows a toast through setRepeatMode.
				RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;

				switch (repeatMode)
				{
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;

				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Routes a context-menu choice: the group id picks the action and the item id is the track
	 * index set in populateContextMenu. An id of -1 and unknown groups go to the superclass;
	 * handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int index = item.getItemId();
		Intent intent;

		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		// Stores the track and shows the progress dialog; onPrepareDialog then starts the lookup
		// for pendingTrackItem.
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(index);

				if (track != null)
				{
					pendingTrackItem = track;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}

			break;

		// With WRITE_SETTINGS already held the storage permission step runs at once; otherwise the
		// user is sent to the settings screen first. Notification and alarm follow the same
		// pattern with codes 2 and 3.
		case MENU_GROUP_RINGTONE:
			if (canSetRingtone)
			{
				if (canWriteSettings())
				{
					saveSoundWithPermission(1, index);
				}
				else
				{
					requestWriteSettingsPermission(1, index);
				}
			}
			break;

		case MENU_GROUP_NOTIFICATION:
			if (canSetNotification)
			{
				if (canWriteSettings())
				{
					saveSoundWithPermission(2, index);
				}
				else
				{
					requestWriteSettingsPermission(2, index);
				}
			}
			break;

		case MENU_GROUP_ALARM:
			if (canSetAlarm)
			{
				if (canWriteSettings())
				{
					saveSoundWithPermission(3, index);
				}
				else
				{
					requestWriteSettingsPermission(3, index);
				}
			}
			break;

		case MENU_GROUP_SHARE:
			if (canShare)
			{
				Intent shareIntent = null;

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(index);

					if (currentItem != null)
					{
						// see also share case in onOptionsItemSelected()

						String listeningToText = getListeningText(currentItem);

						// An item with neither title nor uri falls back to the app name.
						if (listeningToText.length() == 0)
						{
							String name = ActivityUtils.getAppName(this, appId);
							listeningToText = getString(R.string.listening_to, name);
						}

						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
					}
					else
					{
						String message = getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			break;

		// Only remote, non-live tracks are downloaded. With a bound cache service the request goes
		// through it; otherwise the cache service is started with a DOWNLOAD intent carrying the
		// uri and AUTOPLAY false.
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(index);

				if (track != null && track.isRemote() && !track.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.requestDownload(track.uri, false);
					}
					else
					{
						intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", track.uri);
						intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(index);

				if (track != null && track.isRemote() && !track.type.isLiveStream())
				{
					// A fresh request code keeps this play PendingIntent apart from earlier ones
					// for other tracks; the cache service receives it with autoplay set.
					int requestCode = RequestCodes.next();
					PendingIntent playPendingIntent = buildPlayPendingIntent(this, playlist, index, track.title, requestCode);

					if (playPendingIntent != null)
					{
						if (cacheService != null)
						{
							cacheService.download(track.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
							downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						String message = getString(R.string.error_unable_to_start_audio_service);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case MENU_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null)
			{
				if (cacheService != null)
				{
					AudioItem track = playlist.getItem(index);

					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
					}
				}
			}
			break;

		case MENU_GROUP_DELETE_CACHED_FILE:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(index);

				if (track != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCache(track.uri);
					}
					else
					{
						intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", track.uri);
						startService(intent);
					}
				}
			}

			break;

		case MENU_GROUP_STREAM:
		case MENU_GROUP_PLAY:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only on the service's current track of this playlist; a menu opened
		// for any other row does nothing here.
		case MENU_GROUP_PAUSE:
			if (audioService != null && playlist != null)
			{
				boolean isMyPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (isMyPlaylistPlaying && playlist.isCurrentIndex(index))
				{
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null)
			{
				boolean isMyPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (isMyPlaylistPlaying && playlist.isCurrentIndex(index))
				{
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(true);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		// Rewind on the current track seeks the service to 0 and clears saved progress; on any
		// other track only the saved progress is set to 0, so playTrack later sends SEEK_TO 0. The
		// list redraws when anything changed.
		case MENU_GROUP_REWIND:
			boolean needsNotifyDataSetChanged = false;

			if (audioService != null && playlist != null)
			{
				boolean isMyPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (isMyPlaylistPlaying && playlist.isCurrentIndex(index))
				{
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(true);
					audioService.seekTo(0);

					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
					}

					needsNotifyDataSetChanged = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUri(index), 0);
					needsNotifyDataSetChanged = true;
				}

				if (needsNotifyDataSetChanged)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the list, restores saved dialog and autoplay state, then obtains the playlist: an
	 * expandable one is loaded through the manager and arrives by broadcast, while a fixed one is
	 * built from resource arrays at once. If the manager is already loading or expanding, no new
	 * request is sent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1609615943_0b1279668c_activity_title);
		// recyclerView and layoutManager exist from here on; the connection callbacks and
		// updateTrackList rely on them.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1)
		{
			appId = ActivityUtils.getAppId(this);
		}

		boolean savedShowingTrackInfo = false;

		if (savedInstanceState != null)
		{
			savedShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = savedShowingTrackInfo;
			lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			// A lookup that was still running counts as showing track info, so the playlist load
			// below uses a max age of 0.
			if (pendingTrackItem != null)
			{
				savedShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(PARCEL_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(PARCEL_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(PARCEL_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(PARCEL_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(PARCEL_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(PARCEL_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(PARCEL_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);

			// The restored status text is put back into the track-title view.
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(PLAYER_ACTION_BUTTON_NEEDS_ANIMATION);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
			// Only an autoplay that has not been attempted yet is carried over; the intent extra
			// is not read again, so a recreated screen does not restart the track.
			autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
		}

		Intent intent = getIntent();

		// Extras are read only on first creation; AutoPlayTrack defaults to -1 when absent.
		if (intent != null && savedInstanceState == null)
		{
			final String autoPlayTrackKey = "AutoPlayTrack";
			autoPlayTrack = intent.getIntExtra(autoPlayTrackKey, -1);
			final String fromNotificationKey = "fromNotification";
			boolean fromNotification = intent.getBooleanExtra(fromNotificationKey, false);
		}

		autoPlayFirst = false;

		if (!(Podcast_1609615943_0b1279668c_PlaylistManager.isLoadingOrExpanding(this)))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609615943_0b1279668c_track_types, R.array.Podcast_1609615943_0b1279668c_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				// One day is 24 * 60 * 60 * 1000 = 86,400,000 ms; with track info showing the max
				// age drops to 0.
				long maxAgeMillis = 24 * 60 * 60 * 1000;  // 1 day

				if (savedShowingTrackInfo || showingTrackInfo)
				{
					maxAgeMillis = 0;
				}

				requestLoadPlaylist(maxAgeMillis);
			}
			else
			{
				// A fixed playlist is built synchronously from the four resource arrays and shown
				// at once, with no manager round trip.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = ROOT_FOLDER;

				expander = expander.fromResources(this, R.array.Podcast_1609615943_0b1279668c_track_files,
					R.array.Podcast_1609615943_0b1279668c_track_titles,
					R.array.Podcast_1609615943_0b1279668c_track_descriptions,
					R.array.Podcast_1609615943_0b1279668c_track_types);

				expander.source = PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c_Episode";

				playlist = expander.build();

				updateTrackList();
			}
		}
		else
		{
			// Manager busy: on first creation the flags come from the resources, otherwise the
			// saved values stay; the refresh animation runs only while it is expanding.
			if (savedInstanceState == null)
			{
				playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Podcast_1609615943_0b1279668c_track_types, R.array.Podcast_1609615943_0b1279668c_track_files);
			}

			if (Podcast_1609615943_0b1279668c_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// set the volume control stream type to MUSIC
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();

		// Records the rotation at creation time.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the two managed dialogs. The track-info view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Closing the dialog either way clears showingTrackInfo, so it is not restored
					// and onPrepareDialog stops refilling it.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;

		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the running lookup and removes the dialog so a later
					// request builds a new one; with no task, cancel only dismisses it.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

	/**
	 * Inflates the options menu, keeps share as an always-shown action or removes it, and keeps
	 * the refresh item only when needRefresh is set. A refresh animation requested earlier starts
	 * once refreshMenuItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareMenuItem = (MenuItem)menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            	if (shareMenuItem != null)
            	{
            		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
	}

	/**
	 * Cancels any info lookup with interruption and drops the pending item and the service
	 * reference.
	 */
	@Override
	public void onDestroy()
	{
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu; anything not marked handled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent;

		switch (item.getItemId())
		{
		// The scroll position is saved before expanding so the rebuilt list returns to it through
		// restoreListPosition.
		case R.id.refresh:
        	saveListPosition();
        	expandPlaylist();
			handled = true;
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.share:
			// see also share case in onContextItemSelected()
			AudioItem item2;
			String listeningToText = "";

			// Share prefers the service's now-playing text, skipped when it equals the no_track
			// string, followed by the current item's uri; without a service track it builds text
			// from this playlist's current item, and empty text falls back to the app name.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					listeningToText = getString(R.string.listening_to, title);
				}

				item2 = audioService.getCurrentItem();

				if (item2 != null)
				{
					if (listeningToText.length() > 0)
					{
						listeningToText += " ";
					}

					listeningToText += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				item2 = playlist.getCurrentItem();
				listeningToText = getListeningText(item2);
			}

			if (listeningToText.length() == 0)
			{
				String simpleAppName = ActivityUtils.getAppName(this, appId);
				listeningToText = getString(R.string.listening_to, simpleAppName);
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
			startActivity(shareIntent);
			handled = true;
			break;

		// Opens the episode screen for the current track only when the service holds this playlist
		// and it has a current index; the break inside skips the toast, which every other case
		// shows.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null)
			{
				boolean isMyPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				if (isMyPlaylistPlaying && index != -1)
				{
					intent = new Intent(this, Podcast_1609615943_0b1279668c_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // bring any existing instance of this activity to the front
					intent.putExtra("TRACK_INDEX", index);
					Podcast_1609615943_0b1279668c_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					handled = true;
					break;
				}
			}

			String message = getString(R.string.no_current_track);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

			handled = true;
			break;

		// Menu repeat choices pass a null message, so no toast appears.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
		{
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			break;
		}

		case R.id.shuffle_mode_on:
		{
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
		}

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;

		default:
			break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Saves the list position each time the screen leaves the foreground; configChanging is reset
	 * here and set again by onRetainCustomNonConfigurationInstance during a configuration change.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();

		configChanging = false;
	}

	/**
	 * Fills a managed dialog each time it is shown: the info dialog takes its fields from the
	 * trackInfo values, and the progress dialog starts the lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		ScrollView scrollView;
		TextView descriptionTextView;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Each section of heading, divider line and text is shown only when its value is
			// non-empty and set to GONE otherwise; the title instead falls back to
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleTextView != null)
				{
					String title = trackInfoTitle;

					if (title == null || title.length() == 0)
					{
						title = getString(R.string.track_has_no_title);
					}

					titleTextView.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null)
					{
						artistTextView.setText(trackArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null)
					{
						albumTextView.setText(trackAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							final ScrollView scrollViewFinal = scrollView;

							// The scroll is posted so it runs after the new text is laid out, when
							// the scroll view has content to scroll into.
							scrollViewFinal.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollViewFinal.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}

			break;

		case DIALOG_TRACK_INFO_PROGRESS:
		{
			// After recreation this runs again for the saved pendingTrackItem, restarting the
			// lookup.
			final AudioItem track = pendingTrackItem;

			if (track != null)
			{
				// Live streams query stream info with StreamInfoTask2 when isDifferentHtml allows
				// it; otherwise the dialog opens with an empty result, showing only the title and
				// description.
				if (track.type.isLiveStream())
				{
					if (isDifferentHtml(track.uri))
					{
						pendingTrackItem = track;
						StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener()
                        {
                        	@Override
                        	public void onResult(DownloadResult result)
							{
								showTrackInfo(track, result);
							}
						};

						StreamInfoTask2 task = new StreamInfoTask2(listener);
						trackInfoTask = task;
						task.execute(track.uri);
					}
					else
					{
						showTrackInfo(track, DownloadResult.empty());
					}
				}
				else
				{
					pendingTrackItem = track;

					// For files and remote tracks the callback copies title, album, artist and
					// year, keeping the track's own title when the info has none; the Shoutcast
					// section stays empty.
					final TrackInfoCallback listener = new TrackInfoCallback()
                    {
                    	@Override
                    	public void onTrackInfo(TrackInfo info)
						{
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);

							trackInfoTitle = (info.title != null && info.title.length() > 0) ? info.title : track.title;
							trackAlbum = info.album;
							trackArtist = info.artist;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = track.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
                    };

					final String urlString = track.uri;

					// Asset tracks are opened relative to the playlist folder. Example: folder
					// "talks" and uri "a.mp3" open "talks/a.mp3"; a null or empty folder uses the
					// uri as is.
					if (track.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try
						{
							String fileName = urlString;
							String rootFolder = (playlist != null) ? playlist.folder : null;

							if (rootFolder != null && ! "".equals(rootFolder))
							{
								fileName = rootFolder + "/" + fileName;
							}

							AssetFileDescriptor fd = getAssets().openFd(fileName);

							task.execute(fd);
						}
						catch (IOException e)
						{
							// An asset that cannot be opened still opens the dialog, with the
							// track's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(track, DownloadResult.empty());
									}
								});
							}
						}
					}
					else
					{
						// Other tracks are read from their uri by StreamInfoTask.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(urlString);
					}
				}
			}
			else if (handler != null)
			{
				// With no pending track there is nothing to fetch, so the progress dialog is
				// removed from a posted runnable, after this preparation finishes.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Shows goto_current_track only when the audio service holds this playlist and it has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);

        if (gotoCurrentTrackMenuItem != null)
        {
        	boolean enableGotoCurrentTrack = false;

        	if (playlist != null && audioService != null)
        	{
                boolean isMyPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                if (isMyPlaylistPlaying && currentIndex != -1)
                {
                	enableGotoCurrentTrack= true;
                }
        	}

        	gotoCurrentTrackMenuItem.setVisible(enableGotoCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Answers the storage permission request made by saveSoundWithPermission: codes 1 to 3 set the
	 * matching sound for pendingTrackIndex when granted. The pending fields are cleared for every
	 * request code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * After returning from the background, an expandable playlist is refreshed by the manager's
	 * saved status: EXPANDED expands again, SAVED reloads with a one-day max age, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

        if (playlistExpandable)
        {
    		AdManager.onActivityRestart();
    		PlaylistStatus status = Podcast_1609615943_0b1279668c_PlaylistManager.readStatus(this);

    		if (status == PlaylistStatus.EXPANDED)
    		{
        		expandPlaylist();
    		}
    		else if (status == PlaylistStatus.SAVED)
    		{
    			requestLoadPlaylist(24 * 60 * 60 * 1000);
    		}
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Called when the screen is being recreated for a configuration change, so configChanging
	 * marks that case until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back, including the info dialog's current scroll offset and the
	 * autoplay index that has not been attempted yet.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putString(LAST_BAD7_HTML, lastBad7Html);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is up; otherwise the
		// key is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt(PARCEL_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(PARCEL_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(PARCEL_TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(PARCEL_TRACK_INFO_ARTIST, trackArtist);
		outState.putString(PARCEL_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(PARCEL_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(PARCEL_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(PLAYER_ACTION_BUTTON_NEEDS_ANIMATION, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service, starts and binds the cache service, and registers the four local
	 * receivers. Each step is skipped when already done, so a repeated onStart without onStop does
	 * not bind or register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

        playbackSource = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBindPending)
        {
        	audioBindPending = true;
        	Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, this, AudioService.class);
			intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", PLAYER_TYPE);
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending)
        {
        	cacheBindPending = true;
        	// The cache service is started as well as bound, so it keeps running after onStop
        	// unbinds; BIND_IMPORTANT raises its importance while bound.
        	Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        	startService(intent);
        	bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
        	// Already bound from an earlier start: only the cache file selection is refreshed.
        	cacheService.switchTo(CACHE_FILE_NAME);
        	cacheService.loadIfNotFound(LOCAL_CACHE_FILE_NAME);
        }

        if (cacheReceiver == null)
        {
        	// All receivers here use LocalBroadcastManager, so they receive only in-process
        	// broadcasts, delivered on the main thread.
        	IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
        	filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
        	filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
        	filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
            {
            	localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
            	localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
			filter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Undoes onStart: saves the playlist, stops the sync task, unbinds audio, detaches and saves
	 * the cache, unbinds it, unregisters every receiver and drops view references.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding.
		if (playlistExpandable)
		{
			if (!Podcast_1609615943_0b1279668c_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when only a bind is pending also drops a connection still on its way.
		if (audioBound || audioBindPending)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter != null)
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			playlistAdapter.setCacheService((AudioCacheContract) null);
		}

		// requestSave runs while cacheService is still set, before the unbind below clears it.
		AudioCacheService.requestSave(this, cacheService);

		if (cacheBound || cacheBindPending)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

        if (cacheReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

    @Override
	protected void onUserLeaveHint()
	{
	}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each playlist track's cache entry with the files on disk and with the audio
     * service's current track, off the main thread; it returns true if any entry changed, and
     * onPostExecute then redraws the list. The loops stop early once cancel is called.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
    	@Override
    	protected void onCancelled()
    	{
    	}

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean saveCache = false;
			// Reads the service once into a local so a later change to the field does not affect
			// this run.
			AudioCacheService cacheService = Podcast_1609615943_0b1279668c.this.cacheService;

			if (playlist != null && cacheService != null)
			{
				// When storage is not available every file counts as missing.
				boolean externalStorageWritable = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

            	if (audioService != null)
            	{
            		boolean isMyPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The playing item is compared only when the service is on this playlist.
                    AudioItem playingItem = isMyPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                    	AudioItem track = playlist.getItem(i);

                    	if (track != null)
                    	{
                    		String url = track.uri;
                    		boolean isMyItemPlaying = track.isSameAs(playingItem);
                    		boolean fileExists;

                    		if (cacheService.isCached(url))
                            {
                            	CacheItem cacheItem = cacheService.getCacheItem(url);

                            	// Entries marked keep lose the mark when their file is gone.
                            	// Example: keep set and fileName "a.dat" missing on disk leads to
                            	// setKeep false.
                            	if (cacheItem.keep)
                            	{
                            		fileExists = false;

                            		if (externalStorageWritable && cacheService != null)
                            		{
                            			String fileName = cacheItem.fileName;

                            			if (fileName != null && fileName.length() > 0)
                            			{
                            				String pathString = cacheService.getFilePath(fileName);
                            				File cacheFile = new File(pathString);
                            				fileExists = cacheFile.exists();
                            			}
                            		}

                            		if (!fileExists)
                            		{
                            			cacheService.setKeep(url, false);
                                        saveCache = true;
                            		}
                            	}
                            	else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            	{
                            		// A DOWNLOADED entry without keep gets keep when its file
                            		// exists and reverts to NONE when it does not; either way the
                            		// cache counts as changed.
                            		fileExists = false;

                            		if (externalStorageWritable && cacheService != null)
                            		{
                            			String fileName = cacheItem.fileName;

                            			if (fileName != null && fileName.length() > 0)
                            			{
                            				String pathString = cacheService.getFilePath(fileName);
                            				File cacheFile = new File(pathString);
                            				fileExists = cacheFile.exists();
                            			}
                            		}

                            		if (fileExists)
                            		{
                            			cacheService.setKeep(url, true);
                            		}
                            		else
                            		{
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            		}

                                    saveCache = true;
                            	}

                            	CacheItem.CacheState cacheItemStatus = cacheItem.state;

                            	// With auto download on, QUEUED remote non-live tracks are
                            	// requested again; PLAYING or STREAMING entries for anything but
                            	// this playlist's current item become STOPPED.
                            	if (autoDownload && cacheItemStatus == CacheItem.CacheState.QUEUED)
                    			{
                    				if (track.isRemote() && !track.type.isLiveStream())
                    				{
                    					cacheService.requestDownload(track.uri, false);
                    				}
                    			}
                    			else if (cacheItemStatus == CacheItem.CacheState.PLAYING ||
                    					 cacheItemStatus == CacheItem.CacheState.STREAMING)
                    			{
                    				if (!isMyItemPlaying || !isMyPlaylistPlaying)
                    				{
                	                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                        				saveCache = true;
                    				}
                    			}
                            }

                    		// The current track's entry mirrors the service: STREAMING or PLAYING
                    		// while it plays, PAUSED while paused.
                    		if (isMyPlaylistPlaying && isMyItemPlaying)
                    		{
                    			if (audioService.isPlaying())
                    			{
	                    			if (audioService.isStreaming())
	                    			{
	                    				cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
	                    			}
	                    			else
	                    			{
	                    				cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
	                    			}

	                    			saveCache = true;
                    			}
                    			else if (audioService.isPaused())
                    			{
	                                cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
	                				saveCache = true;
                    			}
                    		}
                    	}
                    }
            	}
            	else
                {
                	// Without the audio service only the file checks run; play states are left as
                	// they are.
                	int trackCount = playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                    	AudioItem track = playlist.getItem(i);

                    	if (track != null)
                    	{
                    		String url = track.uri;

                    		if (cacheService.isCached(url))
                            {
                            	CacheItem cacheItem = cacheService.getCacheItem(url);

                            	if (cacheItem.keep)
                            	{
                            		boolean fileExists = false;

                            		if (externalStorageWritable && cacheService != null)
                            		{
                            			String fileName = cacheItem.fileName;

                            			if (fileName != null && fileName.length() > 0)
                            			{
                            				String pathString = cacheService.getFilePath(fileName);
                            				File cacheFile = new File(pathString);
                            				fileExists = cacheFile.exists();
                            			}
                            		}

                            		if (!fileExists)
                            		{
                            			cacheService.setKeep(url, false);
                                        saveCache = true;
                            		}
                            	}
                            	else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            	{
                            		boolean fileExists = false;

                            		if (externalStorageWritable && cacheService != null)
                            		{
                            			String fileName = cacheItem.fileName;

                            			if (fileName != null && fileName.length() > 0)
                            			{
                            				String pathString = cacheService.getFilePath(fileName);
                            				File cacheFile = new File(pathString);
                            				fileExists = cacheFile.exists();
                            			}
                            		}

                            		if (fileExists)
                            		{
                            			cacheService.setKeep(url, true);
                            		}
                            		else
                            		{
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            		}

                                    saveCache = true;
                            	}
                            }
                    	}
                    }
                }
            }
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}

			// Autoboxed to Boolean for onPostExecute.
			return saveCache;
		}

		/**
		 * Runs on the main thread after doInBackground and redraws only when an entry changed.
		 */
		@Override
		public void onPostExecute(Object result)
		{
			Boolean saveCache = (Boolean)result;

			if (!isCancelled() && saveCache)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
    }

    /**
     * Keeps the list in step with the cache service between onStart and onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
  	{
  		@Override
  		public void onReceive(Context context, Intent intent)
  		{
  			final String action = intent.getAction();

  			// Any status change redraws every row.
  			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action))
  			{
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();

	    		if (adapter != null)
	    		{
	    			adapter.notifyDataSetChanged();
	    		}
  			}
  			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) ||
  					 "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
  			{
  				String url = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");

				if (url != null && url.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(url);
					}
				}
  			}
  			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action))
  			{
  				String url = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");

				if (url != null && url.length() > 0)
				{
					if (playlist != null)
					{
						// The toast appears only when the deleted uri belongs to this playlist.
						if (playlist.indexOfUri(url) != -1)
						{
							Toast.makeText(Podcast_1609615943_0b1279668c.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
  			}
  			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action))
  			{
				String fileName = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");

				if (fileName != null)
				{
					// A reload of either cache file starts a new CacheSyncTask and redraws the
					// list.
					if (fileName.equals(CACHE_FILE_NAME) || fileName.equals(LOCAL_CACHE_FILE_NAME))
					{
						cacheSyncTask = new CacheSyncTask();

						if (cacheSyncTask != null)
						{
							cacheSyncTask.execute();
						}

			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();

			    		if (adapter != null)
			    		{
			    			adapter.notifyDataSetChanged();
			    		}
					}
				}
  			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action))
			{
				// Cache errors are shown as a toast when the message is non-empty.
				String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");

				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast_1609615943_0b1279668c.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
  		}
  	}

	/**
	 * Handles the audio service's broadcasts, but only while the service holds this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean isMyPlaylistPlaying = isPlaylistPlaying();

			if (!isMyPlaylistPlaying)
			{
				return;
			}

			if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action))
			{
	    		String state = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
				int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates move the seek bar and time text, and only when a seek bar is
				// attached.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}

					if (currentTimeView != null)
					{
						String timeText = TimeFormatter.formatMillis(position);
						currentTimeView.setText(timeText);
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action))
			{
				// Playback errors are shown in the track-title view through setStatusText.
				String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results to this screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: the service counts as this screen's when
				// it has no playlist or the same one as the old list.
				boolean isMyPlaylistPlaying = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands over the loaded list through getCurrentPlaylist rather than in
				// the broadcast.
				Playlist savedPlaylist = Podcast_1609615943_0b1279668c_PlaylistManager.getCurrentPlaylist();

				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					// set repeat and shuffle mode after loading
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing first gives the new list the service's current index and state
					// before the adapter draws it; the result is then saved back to the local
					// file.
					syncPlaylistWithService(playlist);

					updateTrackList();
					savePlaylist();

					if (isMyPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist could be loaded, so it is built by expansion.
				expandPlaylist();
			}
			else if ("lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isMyPlaylistPlaying = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Podcast_1609615943_0b1279668c_PlaylistManager.getCurrentPlaylist();

				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					// set repeat and shuffle mode after loading
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					updateTrackList();

					if (isMyPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					supportInvalidateOptionsMenu();
				}

				// The animation stops even when no playlist was handed over.
				stopRefreshAnimation();
			}
			else if ("lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING stops the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Expands the refresh item's action view; with no item yet, startProgressWhenReady defers the
	 * start to onCreateOptionsMenu and is saved across recreation.
	 */
	private void startRefreshAnimation()
	{
		startProgressWhenReady = false;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if present and drops any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The SAVE intent carries only the file name, so the list to write is handed over through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c.PlaylistManager.action.SAVE", null, this, Podcast_1609615943_0b1279668c_PlaylistManager.class);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", LOCAL_PLAYLIST_FILE_NAME);
		Podcast_1609615943_0b1279668c_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime WRITE_SETTINGS check, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * A device whose phone type is PHONE_TYPE_NONE counts as not a phone; a missing
	 * TelephonyManager counts as a phone.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}
