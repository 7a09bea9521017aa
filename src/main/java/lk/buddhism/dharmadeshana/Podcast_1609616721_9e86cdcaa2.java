/*
 * Runs one podcast's episode list screen: a RecyclerView of playlist items, playback through a
 * bound AudioService, and download state through a bound AudioCacheService. Neither service is
 * called back directly. Each reports through local broadcasts, and four inner receivers turn them
 * into list redraws, toasts and playlist swaps. The playlist arrives in one of two ways: the
 * manager service loads the saved JSON file, or the playlist is expanded from resource arrays.
 * Either way the manager answers with a broadcast, and that broadcast installs the playlist, hands
 * it to the audio service and refreshes the adapter. onStart binds both services and registers the
 * receivers; onStop saves the playlist, cancels the background cache sync, unbinds and
 * unregisters, so all service-driven updates happen only while the screen is started.
 */
package lk.buddhism.dharmadeshana;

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

/**
 * PlaylistAdapter calls back into onItemClick and populateContextMenu through the two listener
 * interfaces. The activity passes itself as both listeners when refreshAdapter first creates the
 * adapter.
 */
public class Podcast_1609616721_9e86cdcaa2
		extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Registered in onStart and unregistered in onStop, so cache events are only seen while the
	 * screen is started. Every branch reads recyclerView, playlist or the cache file names from
	 * the outer activity.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A status change is not tied to a row here, so the whole list is redrawn to refresh
			// every download indicator.
			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)
					 || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (null != fromUri
						&& fromUri.length() > 0
						&& null != playlist)
				{
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (null != fromUri
						&& fromUri.length() > 0)
				{
					if (null != playlist)
					{
						// indexOfUri gives -1 for a URI outside this playlist. Files deleted for
						// other screens' playlists therefore produce no toast.
						int playlistIndex = playlist.indexOfUri(fromUri);
						if (-1 != playlistIndex)
						{
							Toast.makeText(Podcast_1609616721_9e86cdcaa2.this,
									R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
				// Only the shared audio cache and this podcast's own cache file matter; both are
				// the names passed to switchTo and loadIfNotFound when the cache service connects.
				// After either loads, the sync task compares the fresh cache data against the
				// playlist, and the list is redrawn at once as well.
				if (null != filename
						&& (filename.equals(AUDIO_CACHE_FILENAME)
								|| filename.equals(CACHE_FILENAME)))
				{
					syncCacheTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// nothing to report for a cancelled download
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
				// Empty or missing messages are dropped, so only a non-empty service error reaches
				// the user as a long toast.
				if (null != message
						&& message.length() > 0)
				{
					Toast.makeText(Podcast_1609616721_9e86cdcaa2.this, message,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives the two result actions that SetRingtoneService broadcasts after
	 * setAsRingtoneOrSound starts it. The filter is set up in onStart.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// no feedback once the ringtone is set
			}
			else if ("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR".equals(action))
			{
				// errors are not reported here
			}
		}
	}

	/**
	 * Handles the playlist manager's replies to loadPlaylist, expandPlaylist and savePlaylist. A
	 * failed load falls back to expansion from resources. Both success paths install the manager's
	 * current playlist with repeat OFF and the order mode from resolveOrderMode.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Must be computed before the playlist field is replaced: isSamePlaylist compares
				// against the old playlist. It is also true when the service holds no playlist
				// yet, so a fresh service receives the new one.
				boolean wasPlaying = null != audioService
										&& (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolveOrderMode();
				Playlist loadedPlaylist = Podcast_1609616721_9e86cdcaa2_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					// Only the loaded case saves here. The expansion request already asks the
					// manager to save via SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				// expandPlaylist also shows the refresh progress until PLAYLIST_EXPANDED or an
				// expansion error arrives.
				expandPlaylist();
			}
			else if ("lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = null != audioService
										&& (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolveOrderMode();
				Playlist loadedPlaylist = Podcast_1609616721_9e86cdcaa2_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}

				// Progress is hidden even when the manager returned no playlist, so the refresh
				// action never stays expanded after an expansion ends.
				hideProgress();
			}
			else if ("lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do once saved
			}
			else if ("lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
				if (null != statusString)
				{
					// Enum.valueOf throws IllegalArgumentException when the extra is not the exact
					// name of a PlaylistStatus constant. Only ERROR_EXPANDING changes the UI;
					// other statuses are accepted without effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist. Another
	 * podcast's playback therefore never redraws this list or moves its seek bar.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (!playingThisPlaylist)
			{
				return;
			}

			if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
				int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek position is in milliseconds: the same value drives the seek bar and the
				// mm:ss text from TimeFormatter.formatMillis.
				if (null != seekBar)
				{
					int seekPosition = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrentText(TimeFormatter.formatMillis(seekPosition));
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// now playing text is not shown in this list
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action))
			{
				// track changes are picked up through state changes
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
				if (null != message)
				{
					// The error replaces the track title text. setStatusText also keeps it in
					// statusText so it survives recreation through the saved instance state.
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Compares each playlist item with its cache entry off the main thread and returns Boolean
	 * true when any entry was changed. syncCacheTask starts it; triggers are either service
	 * connecting and the cache LOADED broadcast. onStop cancels it, and the loops check
	 * isCancelled on each item.
	 */
	final class CacheSyncTask
			extends AsyncTask<Object, Object, Object>
	{
		public CacheSyncTask()
		{
			super();
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Read once, because onStop may clear the field while this loop runs.
			AudioCacheService cacheService = Podcast_1609616721_9e86cdcaa2.this.cacheService;
			boolean result = false;
			if (null != playlist
					&& null != cacheService)
			{
				// Both checks are read once per run. When storage is not accessible every exists
				// test below is false, so kept entries lose their keep flag and downloaded entries
				// are reset to NONE.
				boolean fileSystemAccessible = StorageUtils.isStorageAvailable();
				boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();

				// With the audio service bound, the loop also aligns playing states with the
				// service. Without it, the second loop below only checks kept and downloaded files
				// on disk.
				if (null != audioService)
				{
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, a placeholder item stands in for the
					// current item, and the isPlayingThisPlaylist test guards every use of
					// isCurrentItem anyway.
					AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (null != item)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (cacheService.isCached(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								// A kept entry whose file has vanished is unkept. A DOWNLOADED
								// entry that is not yet kept becomes kept if its file exists, or
								// falls back to NONE otherwise. Example: a downloaded episode
								// whose file was removed outside the app ends as NONE, and result
								// becomes true so the list is redrawn.
								if (cacheItem.keep)
								{
									boolean exists = fileSystemAccessible && cacheFileExists(cacheItem.fileName);
									if (!exists)
									{
										cacheService.setKeep(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = fileSystemAccessible && cacheFileExists(cacheItem.fileName);
									if (exists)
									{
										cacheService.setKeep(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are only sent for download when the auto-download
								// setting allows it, and never for live streams or items that are
								// not downloadable.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable()
											&& !item.type.isLiveStream())
									{
										cacheService.requestDownload(item.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisPlaylist || !isCurrentItem))
								{
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The current item's cache state mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other service state
							// skips the item via continue and leaves its entry as it is.
							if (isPlayingThisPlaylist
									&& isCurrentItem)
							{
								CacheItem.CacheState state;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								cacheService.setStatus(uri, state);
								result = true;
							}
						}
					}
				}
				else
				{
					// The continue statements skip entries that need no change, so result is only
					// set for entries actually updated.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (null != item)
						{
							String uri = item.uri;

							if (cacheService.isCached(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.keep)
								{
									boolean exists = fileSystemAccessible && cacheFileExists(cacheItem.fileName);
									if (exists)
									{
										continue;
									}
									cacheService.setKeep(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									boolean exists = fileSystemAccessible && cacheFileExists(cacheItem.fileName);
									if (exists)
									{
										cacheService.setKeep(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								result = true;
							}
						}
					}
				}
			}
			else if (null != playlist)
			{
				AudioCacheService service = cacheService;
			}

			return result;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so the cast and unboxing hold. The adapter
			// is redrawn only when the task was not cancelled and something changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled()
					&& changed
					&& null != recyclerView)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Static, so the flag is shared by all instances of this screen. It gates the download entries
	 * in populateContextMenu.
	 */
	private static boolean offlineMenuEnabled = true;
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * AUDIO_CACHE_FILENAME is the cache shared through switchTo; CACHE_FILENAME is this podcast's
	 * own cache, loaded only if not found. PLAYLIST_FILENAME is the JSON file the manager loads,
	 * saves and expands into.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_FILENAME = "Podcast_1609616721_9e86cdcaa2_cache.dat";
	private static final String PLAYLIST_FILENAME = "Podcast_1609616721_9e86cdcaa2_playlist.json";

	/**
	 * Written into audioService.playerType and into play intents every time this screen hands its
	 * playlist to the service.
	 */
	private static final int PLAYER_TYPE = 2;

	/**
	 * Keys for the saved instance state bundle. KEY_AUTOPLAY_TRACK is also the intent extra read
	 * on first creation.
	 */
	private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_PENDING_ITEM = "GettingTrackInfo";

	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Ids for the managed dialogs: showDialog builds them through onCreateDialog, fills them in
	 * onPrepareDialog and disposes of them with removeDialog.
	 */
	private static final int DIALOG_PROGRESS = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Keys in the activity-private preferences written by saveScrollPosition and read by
	 * restoreScrollPosition.
	 */
	private static final String PREFERENCE_KEY_LIST_INDEX = "listIndex";
	private static final String PREFERENCE_KEY_PLAYER_STATE = "playerState";
	private static final String PREFERENCE_KEY_CURRENT_TRACK = "currentTrack";

	private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";
	private static final String INTENT_EXTRA_TRACK_INDEX = "TRACK_INDEX";

	/**
	 * These request codes double as context menu group ids 1 to 3 in onContextItemSelected, and
	 * are kept in pendingRequestCode across permission prompts. REQUEST_CHANGE_WRITE_SETTINGS
	 * identifies the return from the system write-settings screen.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;
	private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. onContextItemSelected matches them as literal numbers, and the menu
	 * item id carries the playlist index.
	 */
	private static final int CONTEXT_MENU_SHARE_ITEM = 4;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ITEM = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM = 13;
	private static final int CONTEXT_MENU_STREAM_ITEM = 14;
	private static final int CONTEXT_MENU_PLAY_ITEM = 15;
	private static final int CONTEXT_MENU_PAUSE_ITEM = 16;
	private static final int CONTEXT_MENU_STOP_ITEM = 17;
	private static final int CONTEXT_MENU_REWIND_ITEM = 18;
	private static final int CONTEXT_MENU_DELETE_ITEM = 19;

	/**
	 * Last status or error text shown in the title view. It is saved and restored so it reappears
	 * after recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * The bound and connecting flags keep onStart from binding twice and onStop from unbinding a
	 * connection that was never requested.
	 */
	private boolean cacheBound;
	private boolean cacheConnecting;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Only the newest CacheSyncTask is held here, so onStop can cancel it.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Inflated in onCreateDialog. onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being loaded for the progress dialog. It is saved in the instance
	 * state so a recreated screen reopens the dialog flow.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask loadTask;
	/**
	 * URI compared by hasNewHtml. It is volatile because info tasks may read it off the main
	 * thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// menu items that need to remain in the general scope
	private MenuItem refreshItem;

	/**
	 * Set when showProgress runs before the options menu exists. onCreateOptionsMenu then expands
	 * the refresh action once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheContract cacheSnapshot;

	// UI
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private int toolbarColor;
	int titleId = -1;
	/**
	 * A ringtone request survives permission and settings round trips in these two fields. -1
	 * means none is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayMode playbackMode = PlayMode.STREAM;
	private Toast toast = null;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
	private boolean serviceBound = false;
	private boolean serviceConnecting = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false; // blink state of the current time view
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Playlist index to start once both the playlist and the service are ready; -1 means none. It
	 * is cleared after one attempt, whether or not playback starts.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding result for the audio service. It either hands this playlist to an empty service or
	 * adopts the service's instance when both hold the same playlist. It then resyncs the cache
	 * and runs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			if (playlist != null
					&& audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (null == audioServicePlaylist
						|| audioServicePlaylist.size() == 0)
				{
					// service just started and has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(true);
				}
				else
				{
					// the service already holds a playlist; adopt it if it is this one
					if (playlist.isSamePlaylist(audioServicePlaylist))
					{
						// Adopting the service's own object means the current index and playback
						// state seen by the list are the ones the service changes. The adapter is
						// switched to it as well.
						playlist = audioServicePlaylist;
						audioService.playerType = PLAYER_TYPE;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				// Playing, paused and streaming marks depend on the service, so a sync follows
				// every connection.
				syncCacheTask();

				// maybe autoPlay by track option, only if the service is stopped, or paused on a
				// different playlist (the same rule as refreshAdapter)
				if (autoPlayTrack >= 0)
				{
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
					{
						playTrack(autoPlayTrack);
					}
					// Cleared even when the service was busy, so the requested track is tried only
					// once per connection.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				// or just autoPlay
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connection, the shared cache is selected and this podcast's cache is loaded, and the
	 * adapter gets the service so rows can show download state. A sync then runs. On disconnection
	 * the adapter is detached again.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.switchTo(AUDIO_CACHE_FILENAME);
			cacheService.loadIfNotFound(CACHE_FILENAME);
			if (null != audioService
					&& null != playlist
					&& playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter)
			{
				adapter.setCacheService(cacheService);
			}

			syncCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheSnapshot = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter)
			{
				adapter.setCacheService((AudioCacheContract) null);
			}
		}
	};

	/**
	 * Each tick applies the current flag and then flips it. Starting from false, the first tick
	 * hides the time text and the second shows it, giving a blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (null != timeCurrentView)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms only while isPlaying is true, so
	 * it stops after the first run in any other state. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (null != audioService)
			{
				if (null != seekBar)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Flags are 0, so a call with the same request code and an equal intent returns the existing
	 * PendingIntent with its old extras. Callers pass a fresh RequestCodes.next() code each time to
	 * get a distinct one.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist
																playlist,
																int index,
																String extraData,
																int requestCode)
	{
		return PendingIntent.getService(context, requestCode,
			buildPlayIntent(context, playlist, index, extraData), 0);
	}

	/**
	 * Builds the PLAY intent: track index, player type, playlist id when there is a playlist, the
	 * manager's action prefix, and a title when extraData is not empty. A PendingIntent for the
	 * manager's LOAD request of PLAYLIST_FILENAME is nested as an extra. It gets its own fresh
	 * request code.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String extraData)
	{
		Intent intent = new Intent(
								"lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", index);
		intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", PLAYER_TYPE);
		if (null != playlist)
		{
			intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast_1609616721_9e86cdcaa2_PlaylistManager.getActionPrefix());
		if (null != extraData
				&& !extraData.isEmpty())
		{
			intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", extraData);
		}
		Intent loadIntent = Podcast_1609616721_9e86cdcaa2_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds share text as "title (artist, album, date) uri". For example, title T, artist A and
	 * no album or date give "T (A) uri"; album B and a date with no artist give "T (B, date)". The
	 * date is formatted for the device locale with abbreviations. Without a title only the URI is
	 * used. A non-empty result is wrapped in listening_to; an empty one is returned as is.
	 */
	private String describeItem(final AudioItem item)
	{
		String result = "";

		if (null != item)
		{
			String title = item.title;
			if (null != title
					&& title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasDate = null != date && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasDate)
						{
							Date d = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasDate)
						{
							Date d = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						Date d = DateParser.parse(date);
						// With only a date there is no leading comma, so item T with a date gives
						// "T (date)".
						title += DateUtils.formatDateTime(this, d.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				result = title;
				if (result.length() > 0)
				{
					result += " ";
				}
				result += item.uri;
			}
			else
			{
				String uri = item.uri;
				if (null != uri
						&& uri.length() > 0)
				{
					result = item.uri;
				}
			}
		}

		if (result.length() > 0)
		{
			result = getString(R.string.listening_to, result);
		}
		return result;
	}

	/**
	 * The request code and item index are stored first, because a permission prompt finishes later
	 * in onRequestPermissionsResult, which reads pendingItemIndex. With the permission already
	 * granted, the ringtone type is applied at once and the pending pair cleared.
	 */
	private void ensureStorageThenSetRingtone(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							switch (i)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The listener runs after the dialog closes, so it uses the
									// stored request code rather than the method parameter.
									ActivityCompat.requestPermissions(Podcast_1609616721_9e86cdcaa2.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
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
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case REQUEST_PERMISSION_RINGTONE:
					setAsRingtoneOrSound(
						itemIndex,
						RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_PERMISSION_NOTIFICATION:
					setAsRingtoneOrSound(
						itemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_PERMISSION_ALARM:
					setAsRingtoneOrSound(
						itemIndex,
						RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load PLAYLIST_FILENAME, passing maxAgeMilliSecs with the
	 * request. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent(
								"lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2.PlaylistManager.action.LOAD",
								null,
								this,
								Podcast_1609616721_9e86cdcaa2_PlaylistManager.class);

		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		startService(intent);
	}

	private void showPermissionDialog(String permissionRequest,
																		DialogInterface.OnClickListener clickListener,
																		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the button constant
		// passed to onClick. Back or an outside tap goes to the cancel listener instead.
		AlertDialog dialog = new AlertDialog.Builder(this)
												.setMessage(permissionRequest)
												.setPositiveButton(android.R.string.ok, clickListener)
												.setNegativeButton(android.R.string.cancel, clickListener)
												.setOnCancelListener(cancelListener)
												.create();
		dialog.show();
	}

	/**
	 * Called from the info tasks' callbacks. The task and pending item are cleared at once, and
	 * the dialog work is posted to the handler, which was created with the activity on the main
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		loadTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Title and listener stats come from a non-empty result. Example: item "Talk" with song "Part
	 * 1" gives "Talk", a blank line, then "Part 1". Artist, album and year are always blank, so
	 * onPrepareDialog hides those three rows.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result)
	{
		if (null != result
				&& result != DownloadResult.empty())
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
			trackInfoShoutcast = getString(result.online != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
									getString(R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners) + newline +
									getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
									getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
									getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The mode goes to the service, the playlist and the preferences file under REPEAT_MODE. A
	 * single Toast object is reused, so quick repeated taps replace its text rather than queue new
	 * toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (null != audioService)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (null != message && message.length() > 0)
		{
			if (null == toast)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * True when the URI is present and differs from lastBadHtml. onPrepareDialog uses it to decide
	 * whether a live stream's info is fetched or shown as an empty result.
	 */
	private boolean hasNewHtml(String uri)
	{
		boolean result = (null != uri
						&& !uri.equals(lastBadHtml));
		return result;
	}

	/**
	 * The field is copied once because the background task calls this while onStop may clear
	 * cacheService. It is false without a service or with an empty file name.
	 */
	private boolean cacheFileExists(String filename)
	{
		AudioCacheService cacheService = this.cacheService;
		return null != cacheService
				&& null != filename
				&& filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Used when system settings cannot be written. After the explanation dialog, the positive
	 * button opens the system write-settings screen for this package; onActivityResult then
	 * continues with the storage permission step.
	 */
	private void ensureWriteSettingsThenSetRingtone(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					switch (i)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
							startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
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
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * The view is looked up lazily because trackTitleView is reset to null in onStop and
	 * playTrack.
	 */
	void setStatusText(String status)
	{
		statusText = status;

		if (null == trackTitleView)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView)
		{
			trackTitleView.setText(status);
		}
	}

	// hands this playlist to the service, carrying over the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (null != audioService
				&& null != newPlaylist)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist)
			{
				Playlist.prepare();
				// If the service's playlist differs from the current field and is not the same
				// playlist as newPlaylist, nothing is handed over. For the same playlist in
				// another instance, the service's current item is located in newPlaylist. The
				// service's index is used when its item still matches, otherwise a search by item
				// and then by URI.
				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem)
						{
							// Example: the service's index is -1 but it is playing item X, which
							// sits at position 5 of newPlaylist. The search yields 5, and
							// newPlaylist's current index becomes 5.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever it holds a playlist;
				// populateContextMenu later reads it from playlist.playbackState.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * The current index is set even when playback cannot start. The service is only started when
	 * the adapter yields an item and the service is bound. The play intent carries the index and
	 * any saved progress, and the service is bound again if the connection was dropped.
	 */
	private void playTrack(int index)
	{
		if (null != playlist)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (null != adapter)
		{
			item = (AudioItem) adapter.getItem(index);
		}

		if (null != item
				&& null != audioService)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setActive(true);

			Intent launchIntent = new Intent(
										audioService.getPlayAction(),
										null,
										Podcast_1609616721_9e86cdcaa2.this,
										audioService.getClass());
			launchIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", index);
			if (null != cacheService)
			{
				int progress = cacheService.getProgress(item.uri);
				// Saved progress lets an episode resume where it left off; a negative value adds
				// no seek extra.
				if (progress >= 0)
				{
					launchIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", progress);
				}
			}
			startService(launchIntent);

			trackTitleView = null; // forget cached values
			if (!serviceBound)
			{
				serviceConnecting = true;
				bindService(launchIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, item not a live stream,
	 * and a phone for the ringtone type. Each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsRingtoneOrSound(int itemIndex, int type)
	{
		if (isExternalStorageMounted())
		{
			if (null != playlist)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}

				if (null != item)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(Podcast_1609616721_9e86cdcaa2.this,
							getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type)),
							Toast.LENGTH_LONG)
							.show();
					}
					else
					{
						boolean phoneAvailable = isPhoneAvailable();
						// Notification and alarm sounds are allowed without telephony; only the
						// ringtone type needs isPhoneAvailable.
						if (phoneAvailable
							|| type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(Podcast_1609616721_9e86cdcaa2.this,
										SetRingtoneService.class);
							intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
						else
						{
							Toast.makeText(Podcast_1609616721_9e86cdcaa2.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(Podcast_1609616721_9e86cdcaa2.this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			}
			else
			{
				Toast.makeText(Podcast_1609616721_9e86cdcaa2.this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
				Podcast_1609616721_9e86cdcaa2.this,
				getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		int resourceId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	private static String eventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * A skeleton playlist carries the path, source, order, repeat mode and episode class. It
	 * becomes the manager's current playlist before the service starts. The intent then supplies
	 * the four resource arrays and asks for the result to be saved. Progress stays shown until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
										"lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2.PlaylistManager.action.EXPAND",
										null,
										getApplicationContext(),
										Podcast_1609616721_9e86cdcaa2_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Podcast_1609616721_9e86cdcaa2/podcast_playlist_12";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = resolveOrderMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2_Episode";
		Playlist thePlaylist = builder.build();

		Podcast_1609616721_9e86cdcaa2_PlaylistManager.setCurrentPlaylist(thePlaylist);
		expandIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast_1609616721_9e86cdcaa2_track_files);
		expandIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast_1609616721_9e86cdcaa2_track_titles);
		expandIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast_1609616721_9e86cdcaa2_track_descriptions);
		expandIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast_1609616721_9e86cdcaa2_track_types);

		expandIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showProgress();
	}

	/**
	 * The adapter is created on the first call; later calls only swap in the playlist and the
	 * cache service. Autoplay is attempted only once both the playlist and the service exist.
	 * Otherwise autoPlayTrack and autoPlayPending stay set for onServiceConnected.
	 */
	private void refreshAdapter()
	{
		if (null == recyclerView)
		{
			return;
		}
		if (null == recyclerView.getAdapter())
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
													this,
													this,
													this,
													playlist,
													cacheService,
													R.layout.podcast_list_row_podcast_1609616721_9e86cdcaa2);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter)
			{
				adapter.setPlaylist(playlist);
				if (null != cacheService)
				{
					adapter.setCacheService(cacheService);
				}
			}
		}

		restoreScrollPosition();
		if (null != playlist
				&& null != audioService)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only if the service is stopped, or paused on a different
				// playlist. autoPlayTrack is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a requested track or a pending autoplay there is nothing to start, so
				// the method ends here.
				if (!autoPlayPending)
				{
					return;
				}
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Supplies the shuffle mode for built, loaded and expanded playlists and for the shuffle
	 * indicator's toggle test.
	 */
	private Playlist.ShuffleMode resolveOrderMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (null == shuffleMode)
		{
			if (null != playlist)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (null != audioService)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the stored first visible row, or to row 0 when nothing has been saved yet.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs)
		{
			int scrollIndex = prefs.getInt(PREFERENCE_KEY_LIST_INDEX, 0);
			if (null != layoutManager)
			{
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
	}

	private void setTimeCurrentText(String text)
	{
		if (null == timeCurrentView)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (null != timeCurrentView)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * NO_POSITION occurs when no row is fully visible and is stored as 0. The playback state name
	 * and current index are saved alongside the scroll index.
	 */
	private void saveScrollPosition()
	{
		if (null != layoutManager)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor)
				{
					editor.putInt(PREFERENCE_KEY_LIST_INDEX, index);
					if (null != playlist)
					{
						editor.putString(PREFERENCE_KEY_PLAYER_STATE,
							playlist.playbackState.name());
						editor.putInt(PREFERENCE_KEY_CURRENT_TRACK,
							playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist is loaded and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = null != audioService
							&& null != playlist
							&& playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	/**
	 * Before API 23 no runtime grant is needed to write system settings, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Each call starts a new task; only the newest is kept in syncTask for cancellation.
	 */
	private void syncCacheTask()
	{
		syncTask = new CacheSyncTask();
		if (null != syncTask)
		{
			syncTask.execute();
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone being present; otherwise only PHONE_TYPE_NONE
	 * counts as no phone.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return null == manager || TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType();
	}

	private static boolean isExternalStorageMounted()
	{
		final String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	/**
	 * Before the options menu exists there is no refresh item, so the request is kept in
	 * progressPending for onCreateOptionsMenu.
	 */
	private void showProgress()
	{
		if (null != refreshItem)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideProgress()
	{
		if (null != refreshItem)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * The manager is given this playlist as its current one before SAVE starts, so it writes this
	 * instance to PLAYLIST_FILENAME.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
								"lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2.PlaylistManager.action.SAVE",
								null,
								this,
								Podcast_1609616721_9e86cdcaa2_PlaylistManager.class);

		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast_1609616721_9e86cdcaa2_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative indices are ignored. The episode screen is opened with CLEAR_TOP and the track
	 * index after the manager's current playlist is set to this one, and the launch goes through
	 * AdManager.showInterstitial.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}
		Intent intent = new Intent(this, Podcast_1609616721_9e86cdcaa2_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(INTENT_EXTRA_TRACK_INDEX, index);
		Podcast_1609616721_9e86cdcaa2_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Group ids pick the action and the item id is the playlist index, which onContextItemSelected
	 * reads back. One set of entries covers a remote downloadable file not yet cached: download,
	 * cancel, stream, pause, stop and rewind. The other covers local or cached items: play, pause,
	 * stop, rewind and delete. Invalid indices produce an empty menu.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index)
	{
		if (null != playlist
				&& playlist.isValidIndex(index))
		{
			AudioItem selectedItem = playlist.getItem(index);
			if (null != selectedItem)
			{
				menu.setHeaderTitle(selectedItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (null != cacheService)
			{
				if (null != selectedItem
						&& selectedItem.isDownloadable()
						&& !selectedItem.isLocalFile()
						&& !cacheService.hasFile(selectedItem.uri))
				{
					if (offlineMenuEnabled)
					{
						String uri = selectedItem.uri;
						boolean canDownload = false;
						if (null != cacheService)
						{
							CacheItem.CacheState state = cacheService.getStatus(uri);
							// Example: NONE allows download. QUEUED, DOWNLOADING, DOWNLOADED and
							// PLAYING do not. STREAMING allows only the plain download, because
							// download-and-play is hidden while streaming.
							canDownload = state != CacheItem.CacheState.QUEUED
											&& state != CacheItem.CacheState.DOWNLOADING
											&& state != CacheItem.CacheState.DOWNLOADED
											&& state != CacheItem.CacheState.PLAYING;
						}
						if (canDownload)
						{
							if (cacheService.getStatus(selectedItem.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM,
										index,
										0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD_ITEM,
									index,
									0,
									R.string.audio_context_menu_download);
						}
					}

					// show Cancel Download option
					boolean downloading = null != cacheService
											&& cacheService.getStatus(selectedItem.uri) == CacheItem.CacheState.DOWNLOADING;
					if (downloading)
					{
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM,
							index,
							0,
							R.string.audio_context_menu_cancel_download);
					}

					// show Stream option
					boolean canStream = false;
					if (null != cacheService)
					{
						CacheItem.CacheState state = cacheService.getStatus(selectedItem.uri);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						canStream = state != CacheItem.CacheState.STREAMING
										&& state != CacheItem.CacheState.DOWNLOADING
										&& state != CacheItem.CacheState.DOWNLOADED
										&& state != CacheItem.CacheState.PLAYING;
					}
					if (canStream)
					{
						menu.add(CONTEXT_MENU_STREAM_ITEM,
							index,
							0,
							R.string.audio_context_menu_stream);
					}

					boolean isCurrentTrack = null != audioService
											&& playlist.isSamePlaylist(audioService.getPlaylist())
											&& playlist.isCurrentIndex(index);
					// Pause only while playing and Stop while playing or paused. Rewind needs a
					// position above 0 on the current track, or saved cache progress above 0 on
					// any other track.
					if (isCurrentTrack && audioService.isPlaying())
					{
						menu.add(CONTEXT_MENU_PAUSE_ITEM,
							index,
							0,
							R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack
							&& (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CONTEXT_MENU_STOP_ITEM,
							index,
							0,
							R.string.audio_context_menu_stop);
						if (null != audioService
								&& audioService.getPosition() > 0)
						{
							menu.add(CONTEXT_MENU_REWIND_ITEM,
								index,
								0,
								R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(selectedItem.uri) > 0)
					{
						menu.add(CONTEXT_MENU_REWIND_ITEM,
							index,
							0,
							R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// show current status options
					boolean isCurrentTrack = null != audioService
											&& playlist.isSamePlaylist(audioService.getPlaylist())
											&& playlist.isCurrentIndex(index);
					// playbackState is the value syncServicePlaylist copied from the service.
					AudioService.PlaybackState status = playlist.playbackState;
					// Play is offered unless this is the service's current track and the state is
					// Playing.
					if (!isCurrentTrack
							|| status != AudioService.PlaybackState.Playing)
					{
						menu.add(CONTEXT_MENU_PLAY_ITEM,
							index,
							0,
							R.string.audio_context_menu_play);
					}
					if (isCurrentTrack)
					{
						// Preparing also offers Pause, and every state but Stopped offers Stop.
						if (status == AudioService.PlaybackState.Playing
								|| status == AudioService.PlaybackState.Preparing)
						{
							// show Pause option
							menu.add(CONTEXT_MENU_PAUSE_ITEM,
								index,
								0,
								R.string.audio_context_menu_pause);
						}
						if (status != AudioService.PlaybackState.Stopped)
						{
							// show Stop option
							menu.add(CONTEXT_MENU_STOP_ITEM,
								index,
								0,
								R.string.audio_context_menu_stop);
						}
						if (null != audioService
								&& audioService.getPosition() > 0)
						{
							menu.add(CONTEXT_MENU_REWIND_ITEM,
								index,
								0,
								R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(selectedItem.uri) > 0)
					{
						menu.add(CONTEXT_MENU_REWIND_ITEM,
							index,
							0,
							R.string.audio_context_menu_rewind);
					}

					// Delete appears only when the cache service reports a stored file for the
					// item.
					if (null != selectedItem
							&& cacheService.hasFile(selectedItem.uri))
					{
						menu.add(CONTEXT_MENU_DELETE_ITEM,
							index,
							0,
							R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE_ITEM,
					index,
					0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1609616721_9e86cdcaa2_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this,
											"material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * After returning from the write-settings screen, a pending ringtone request continues to the
	 * storage permission step once writing is allowed. Otherwise the request is dropped. The
	 * result is always passed on to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (-1 != pendingRequestCode
						&& -1 != pendingItemIndex)
				{
					ensureStorageThenSetRingtone(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons. Play sends the playlist's current index, or 0 without a
	 * playlist, and hands this playlist to the service first.
	 */
	@Override
	public void onClick(View view)
	{
		if (null != view)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;

					Intent playIntent = new Intent(
												audioService.getPlayAction(),
												null,
												Podcast_1609616721_9e86cdcaa2.this,
												audioService.getClass());
					playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX",
						((null != playlist) ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE",
						PLAYER_TYPE);
					startService(playIntent);

					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent playIntent = new Intent(audioService.getPauseAction(), null, Podcast_1609616721_9e86cdcaa2.this, audioService.getClass());
					startService(playIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent playIntent = new Intent(audioService.getStopAction(), null, Podcast_1609616721_9e86cdcaa2.this, audioService.getClass());
					startService(playIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local current index moves and the list is redrawn, with no
				// playback started.
				if (isPlayingThisPlaylist())
				{
					Intent navIntent = new Intent(audioService.getPreviousAction(), null,
															Podcast_1609616721_9e86cdcaa2.this,
															audioService.getClass());
					startService(navIntent);
				}
				else
				{
					if (null != this.playlist)
					{
						this.playlist.previous();

						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent navIntent = new Intent(audioService.getNextAction(), null,
															Podcast_1609616721_9e86cdcaa2.this,
															audioService.getClass());
					startService(navIntent);
				}
				else
				{
					if (null != this.playlist)
					{
						this.playlist.advance(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode;
				if (resolveOrderMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// A missing mode counts as OFF, and each tap cycles OFF, ONE_TRACK, ALL_TRACKS and
				// back to OFF with a toast.
				Playlist.RepeatMode repeatMode = (null != playlist && null != playlist.repeatMode) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the playlist index set in populateContextMenu, and -1 goes straight to super.
	 * The group id selects the action, and unknown groups also fall through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;

		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		boolean recognized = true;
		switch (item.getGroupId())
		{
			// Groups 1 to 3 run only when their allow flag is set. They check write-settings
			// access first and storage permission second, carrying the index as pendingItemIndex.
			case REQUEST_PERMISSION_RINGTONE:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						ensureStorageThenSetRingtone(REQUEST_PERMISSION_RINGTONE, index);
					}
					else
					{
						ensureWriteSettingsThenSetRingtone(REQUEST_PERMISSION_RINGTONE, index);
					}
				}
				break;

			case REQUEST_PERMISSION_NOTIFICATION:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						ensureStorageThenSetRingtone(REQUEST_PERMISSION_NOTIFICATION, index);
					}
					else
					{
						ensureWriteSettingsThenSetRingtone(REQUEST_PERMISSION_NOTIFICATION, index);
					}
				}
				break;

			case REQUEST_PERMISSION_ALARM:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						ensureStorageThenSetRingtone(REQUEST_PERMISSION_ALARM, index);
					}
					else
					{
						ensureWriteSettingsThenSetRingtone(REQUEST_PERMISSION_ALARM, index);
					}
				}
				break;

			case 4: // share
				if (shareEnabled)
				{
					if (null != playlist)
					{
						AudioItem track = playlist.getItem(index);
						if (null != track)
						{
							String body = describeItem(track);
							// describeItem yields an empty string when the item has neither title
							// nor URI, so a generic message with the app name is shared instead.
							if (body.length() == 0)
							{
								body = getString(R.string.listening_to,
									ActivityUtils.getAppName(this, titleId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
						}
						else
						{
							Toast.makeText(Podcast_1609616721_9e86cdcaa2.this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
					}
					else
					{
						Toast.makeText(Podcast_1609616721_9e86cdcaa2.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != intent)
					{
						startActivity(intent);
					}
				}
				break;

			case 6: // track info
				if (null != playlist)
				{
					AudioItem track = playlist.getItem(index);
					if (null != track)
					{
						// Only the item and the progress dialog are set up here. onPrepareDialog
						// starts the actual info task.
						pendingItem = track;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;

			case 11: // download and play
				if (null != playlist)
				{
					AudioItem track = playlist.getItem(index);
					if (null != track
							&& track.isDownloadable()
							&& !track.type.isLiveStream())
					{
						// Each download-and-play gets a new request code. If the cache service is
						// not bound, a DOWNLOAD intent with autoplay extras starts it instead.
						int requestCode = RequestCodes.next();
						PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, index, track.title, requestCode);
						if (null != playPendingIntent)
						{
							if (null != cacheService)
							{
								cacheService.download(track.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent(
																"lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
																null,
																getApplicationContext(),
																AudioCacheService.class);
								downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
									track.uri);
								downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY",
									true);
								downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT",
									playPendingIntent);
								startService(downloadIntent);
							}

							eventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12: // download
				if (null != playlist)
				{
					AudioItem track = playlist.getItem(index);
					if (null != track
							&& track.isDownloadable()
							&& !track.type.isLiveStream())
					{
						// A plain download uses the bound cache service when there is one, or
						// falls back to a DOWNLOAD intent with autoplay off.
						if (null != cacheService)
						{
							cacheService.requestDownload(track.uri, false);
						}
						else
						{
							Intent downloadIntent = new Intent(
															"lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
															null,
															getApplicationContext(),
															AudioCacheService.class);
							downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
								track.uri);
							downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY",
								false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13: // cancel download
				if (null != playlist
						&& null != cacheService)
				{
					AudioItem track = playlist.getItem(index);
					if (null != track)
					{
						cacheService.cancelDownload(track.uri);
					}
				}
				break;

			case 14: // stream
			case 15: // play
				// Stream and Play share playTrack; the index comes from the menu item id.
				playTrack(index);

				eventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // pause
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index))
				{
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(true);

					Intent playIntent = new Intent(
												audioService.getPauseAction(),
												null,
												this,
												audioService.getClass());
					startService(playIntent);
				}
				break;

			case 17: // stop
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index))
				{
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(true);

					Intent playIntent = new Intent(
												audioService.getStopAction(),
												null,
												Podcast_1609616721_9e86cdcaa2.this,
												audioService.getClass());
					startService(playIntent);
				}
				break;

			case 18: // rewind
				if (null != audioService
						&& null != playlist)
				{
					boolean updated = false;
					// For the service's current track the player seeks to 0 and the saved progress
					// is cleared. For any other track only the saved progress is reset, which
					// needs the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))
					{
						audioService.playerType = PLAYER_TYPE;
						audioService.setActive(true);

						audioService.seekTo(0);
						if (null != cacheService)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						updated = true;
					}
					else if (null != cacheService)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
						updated = true;
					}

					if (updated)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // delete
				if (null != this.playlist)
				{
					AudioItem track = this.playlist.getItem(index);
					if (null != track)
					{
						// Deletion goes through the bound cache service or a DELETE intent. Either
						// way the DELETED broadcast later shows the toast in
						// AudioCacheServiceReceiver.
						if (null != cacheService)
						{
							cacheService.deleteCache(track.uri);
						}
						else
						{
							Intent deleteIntent = new Intent(
																"lk.buddhism.dharmadeshana.AudioCache.action.DELETE",
																null,
																getApplicationContext(),
																AudioCacheService.class);
							deleteIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
								track.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				recognized = false;
				break;
		}

		if (!recognized)
		{
			return super.onContextItemSelected(item);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Saved state is restored first, then the autoplay extra (on first creation only, so a recreated
	 * screen keeps its saved, not-yet-used index), and only then is the playlist loaded
	 * or built. If the manager is still loading or expanding from an earlier instance, no new
	 * request is made and the pending broadcast delivers the result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1609616721_9e86cdcaa2_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app id is looked up once and later used as the fallback share text.
		if (titleId == -1)
		{
			titleId = ActivityUtils.getAppId(this);
		}

		boolean restoringTrackInfo = false;
		if (null != savedInstanceState)
		{
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			restoringTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_ITEM);
			if (null != pendingItem)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (null != statusText)
			{
				setStatusText(statusText);
			}

			progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
			autoPlayTrack = savedInstanceState.getInt(KEY_AUTOPLAY_TRACK, -1);
		}

		Intent intent = getIntent();
		if (null != intent && null == savedInstanceState)
		{
			autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);

			intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
		}

		// autoPlayPending starts false on every creation, so only autoPlayTrack can trigger
		// autoplay from here.
		autoPlayPending = false;

		boolean recovering = Podcast_1609616721_9e86cdcaa2_PlaylistManager.isLoadingOrExpanding(this);
		if (!recovering)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609616721_9e86cdcaa2_track_types, R.array.Podcast_1609616721_9e86cdcaa2_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: with the track info dialog showing or being restored, maxAge is 0.
				// Otherwise it is 86400000 ms, which is 24 hours.
				long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built on the spot from the four resource arrays and
				// shown at once, without the manager service.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Podcast_1609616721_9e86cdcaa2/podcast_playlist_12";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Podcast_1609616721_9e86cdcaa2_track_files, R.array.Podcast_1609616721_9e86cdcaa2_track_titles, R.array.Podcast_1609616721_9e86cdcaa2_track_descriptions, R.array.Podcast_1609616721_9e86cdcaa2_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = resolveOrderMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2_Episode";
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is still busy, saved state already holds the flags, so they are
			// recomputed only on first creation.
			if (null == savedInstanceState)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609616721_9e86cdcaa2_track_types, R.array.Podcast_1609616721_9e86cdcaa2_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast_1609616721_9e86cdcaa2_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display)
		{
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// trackInfoView is kept for onPrepareDialog and onSaveInstanceState. The OK button
				// and cancelling both clear showingTrackInfo, so the dialog is not restored later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialogInterface, int which)
								{
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialogInterface)
								{
									showingTrackInfo = false;
								}
							})
							.create();
				break;

			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the info task and drops the pending item. Without a running
				// task the dialog is left as it is.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (null != loadTask)
						{
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Menu superMenu = menu;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Share is either pinned to the toolbar with its icon or removed from the menu.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			superMenu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. A progress request that
		// came before the menu existed is applied now that the item is found.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				showProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument overload in AndromoActivity receives the inflater and the finished
		// menu.
		return super.onCreateOptionsMenu(inflater, superMenu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
	}

	@Override
	public void onDestroy()
	{
		// Unbinding and receiver removal already happened in onStop; here only the info task and
		// references are released.
		if (null != loadTask)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Opens the episode screen for the playing track only when the service plays this
				// playlist and has a current index, the same test onPrepareOptionsMenu uses for
				// visibility; otherwise it shows a toast.
				boolean error = true;
				if (null != playlist
						&& null != audioService)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (playingThisPlaylist
							&& currentIndex != -1)
					{
						error = false;
						intent = new Intent(
												this,
												Podcast_1609616721_9e86cdcaa2_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(INTENT_EXTRA_TRACK_INDEX, currentIndex);
						Podcast_1609616721_9e86cdcaa2_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				if (error)
				{
					Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				}
			}
			break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			case R.id.refresh:
				// The scroll position is saved before re-expansion, so refreshAdapter returns the
				// list to the same row.
				saveScrollPosition();
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				if (null != playlist)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					// Without a playlist the repeat items are reported unhandled, so super gets a
					// chance to handle them.
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (null != playlist)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (null != playlist)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.share:
			{
				String body = "";
				if (null != audioService
						&& audioService.hasCurrentTrack())
				{
					// The service's now-playing text is used unless it is empty or the no-track
					// placeholder; the current item's URI is appended after a space.
					String playing = audioService.getNowPlayingText();
					if (null != playing
							&& playing.length() > 0
							&& !playing.equals(getString(R.string.no_track)))
					{
						body = getString(R.string.listening_to, playing);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (null != currentItem)
					{
						if (body.length() > 0)
						{
							body += " ";
						}
						body += currentItem.uri;
					}
				}
				else if (null != playlist
						&& -1 != playlist.getCurrentIndex())
				{
					body = describeItem(playlist.getCurrentItem());
				}
				if (body.length() == 0)
				{
					body = getString(R.string.listening_to,
						ActivityUtils.getAppName(this, titleId));
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
				startActivity(intent);
			}
			break;

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
			}
			break;

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
			}
			break;

			case R.id.stop:
				if (null != audioService)
				{
					Intent playIntent = new Intent(audioService.getStopAction(), null, Podcast_1609616721_9e86cdcaa2.this, audioService.getClass());
					startService(playIntent);
				}
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// configRetained is reset here and set again in onRetainCustomNonConfigurationInstance
		// when a configuration change keeps the instance.
		saveScrollPosition();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each of the five sections is shown only when its text is non-empty, hiding the
				// heading, the line and the text together.
				if (showingTrackInfo
						&& null != trackInfoView)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (null != textView)
					{
						boolean notEmpty = null != trackInfoTitle
										&& trackInfoTitle.length() > 0;
						String title = notEmpty ? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(title);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (null != trackInfoArtist
							&& trackInfoArtist.length() > 0)
					{
						if (null != heading)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (null != textView)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != heading)
						{
							heading.setVisibility(View.GONE);
						}
						if (null != line)
						{
							line.setVisibility(View.GONE);
						}
						if (null != textView)
						{
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (null != trackInfoAlbum
							&& trackInfoAlbum.length() > 0)
					{
						if (null != heading)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (null != textView)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != heading)
						{
							heading.setVisibility(View.GONE);
						}
						if (null != line)
						{
							line.setVisibility(View.GONE);
						}
						if (null != textView)
						{
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (null != trackInfoYear
							&& trackInfoYear.length() > 0)
					{
						if (null != heading)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (null != textView)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != heading)
						{
							heading.setVisibility(View.GONE);
						}
						if (null != line)
						{
							line.setVisibility(View.GONE);
						}
						if (null != textView)
						{
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (null != trackInfoShoutcast
							&& trackInfoShoutcast.length() > 0)
					{
						if (null != heading)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (null != textView)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != heading)
						{
							heading.setVisibility(View.GONE);
						}
						if (null != line)
						{
							line.setVisibility(View.GONE);
						}
						if (null != textView)
						{
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (null != trackInfoDescription
							&& trackInfoDescription.length() > 0)
					{
						if (null != heading)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (null != textView)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// restore scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (null != scrollView)
							{
								// The scroll is posted so it runs after the new description text
								// has been laid out.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (null != heading)
						{
							heading.setVisibility(View.GONE);
						}
						if (null != line)
						{
							line.setVisibility(View.GONE);
						}
						if (null != textView)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_PROGRESS:
				final AudioItem item = pendingItem;
				if (null != item)
				{
					// Live streams fetch stream info only when hasNewHtml allows it; otherwise the
					// dialog opens with an empty result.
					if (item.type.isLiveStream())
					{
						if (hasNewHtml(item.uri))
						{
							pendingItem = item;
							StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener()
							{
								@Override
								public void onResult(DownloadResult result)
								{
									showTrackInfo(item, result);
								}
							};
							StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
							loadTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoCallback callback = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo result)
							{
								// The TrackInfo argument is not used, so file and asset items show
								// only their own title and description.
								showTrackInfo(item, DownloadResult.empty());
							}
						};

						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							loadTask = assetTask;

							try
							{
								// Asset paths are prefixed with the playlist folder when it is
								// set. Example: folder "talks" and uri "a.mp3" open "talks/a.mp3".
								// If openFd fails, the dialog still opens with the item's own
								// fields.
								String filename = item.uri;
								String folder = playlist.folder;
								if (null != folder
										&& !"".equals(folder))
								{
									filename = folder + "/" + filename;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								loadTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_PROGRESS);
											fillTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;

											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask fileTask = new StreamInfoTask(callback);
							loadTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					if (handler != null)
					{
						// Removal is posted so it runs after this prepare call returns.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Visibility follows the same test as the goto_current_track handler. The
		// supportInvalidateOptionsMenu calls after connection and playlist changes run it again.
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null)
		{
			boolean visible = false;
			if (null != this.playlist
					&& null != audioService)
			{
				boolean playingThisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				if (playingThisPlaylist && currentIndex != -1)
				{
					visible = true;
				}
			}
			gotoCurrentTrackItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSION_RINGTONE:
				// A grant applies the stored item index. Denial does nothing, and the pending pair
				// is cleared in every case below.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(
						pendingItemIndex,
						RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(
						pendingItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(
						pendingItemIndex,
						RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists the manager's stored status decides the refresh. EXPANDED
		// expands again from resources, SAVED reloads the file with a 24-hour max age, and other
		// statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast_1609616721_9e86cdcaa2_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The track info fields, the pending item and the autoplay index are saved so onCreate can
		// rebuild the dialog and autoplay state.
		if (null != pendingItem)
		{
			outState.putParcelable(KEY_PENDING_ITEM, pendingItem);
		}

		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// value is saved and onCreate restores 0.
		if (showingTrackInfo
				&& null != trackInfoView)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putInt(KEY_AUTOPLAY_TRACK, autoPlayTrack);

		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The play mode preference is read again each time the screen starts.
		playbackMode = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceConnecting)
		{
			serviceConnecting = true;
			// Binding uses the START action with the player type; onServiceConnected does the
			// playlist handoff.
			Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, this, AudioService.class);
			intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE",
				PLAYER_TYPE);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheConnecting)
		{
			cacheConnecting = true;
			Intent intent = new Intent(
											"lk.buddhism.dharmadeshana.AudioCache.action.START",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
			// The cache service is started as well as bound. When it is already bound, the shared
			// and per-podcast cache files are selected again instead.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheBound && null != cacheService)
		{
			cacheService.switchTo(AUDIO_CACHE_FILENAME);
			cacheService.loadIfNotFound(CACHE_FILENAME);
		}

		// The four receivers are registered only when absent; onStop unregisters them and nulls
		// the fields, so each start registers a fresh set.
		if (null == cacheReceiver)
		{
			IntentFilter intentFilter = new IntentFilter(
					"lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (null != cacheReceiver)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		if (null == audioReceiver)
		{
			IntentFilter intentFilter = new IntentFilter(
					"lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (null != audioReceiver)
			{
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (null == ringtoneReceiver)
		{
			IntentFilter intentFilter = new IntentFilter(
					"lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (null == playlistReceiver)
		{
			IntentFilter intentFilter = new IntentFilter(
					"lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding, so a
		// save never overlaps a running save or expansion.
		if (playlistExpandable)
		{
			if (!Podcast_1609616721_9e86cdcaa2_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (null != syncTask)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding happens only when a bind was requested, matching the flags set in onStart and
		// playTrack.
		if (serviceBound || serviceConnecting)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceConnecting = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (null != adapter)
		{
			adapter.setCacheService((AudioCacheContract) null);
		}
		// The cache save is requested with the service reference before the unbinding below sets
		// cacheService to null.
		AudioCacheService.requestSave(Podcast_1609616721_9e86cdcaa2.this, cacheService);

		if (cacheBound || cacheConnecting)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
			cacheService = null;
		}
		if (null != cacheReceiver)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (null != audioReceiver)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (null != ringtoneReceiver)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistReceiver)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the setters look them up again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A value of -1 leaves toolbarColor unchanged.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The list screen uses the shared audio_main layout, which holds the recycler view and the
		// track title.
		setContentView(R.layout.audio_main);
	}
}
