/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * a field and in shared preferences, which other components read through the static is…/readStatus
 * helpers. The static currentPlaylist links the actions: a successful load or expand replaces it,
 * expand builds from it (it fails with ERROR_EXPANDING if it is null), and save writes it out. A
 * cancel intent is handled on the main thread in onStartCommand by setting flags that the worker
 * checks after its long-running step.
 */
package lk.buddhism.dharmadeshana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1609616941_56b844c9eb_PlaylistManager extends IntentService {
	/**
	 * Static, so one playlist is shared by every caller and service instance; it is replaced only
	 * after a load or expand succeeds, just before the success broadcast goes out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the saver as well as the loader, because savePlaylist reuses this field; volatile
	 * because onStartCommand and onDestroy cancel it from the main thread while the worker is
	 * using it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent on the main thread and read by the worker; nothing in this class
	 * clears it again.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static final String PLAYLIST_MANAGER_PREFS = "lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager";
	static final String STATUS = "STATUS";
	public static final String ACTION_PREFIX = "lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PREFIX = Podcast_1609616941_56b844c9eb_PlaylistManager.ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * 3600 * 24 * 1000 = 86,400,000, which fits in an int; used as the default maximum age when a
	 * load intent carries no age extra.
	 */
	private static final int ONE_DAY_MILLISECS = 3600 * 24 * 1000;

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored name back
	 * through valueOf, which works because persistStatus only ever writes enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if((prefs != null) && (prefs.contains(STATUS))) result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so a cached playlist of
	 * any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent newIntent = new Intent(ACTION_LOAD, null, context, Podcast_1609616941_56b844c9eb_PlaylistManager.class);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return newIntent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Podcast_1609616941_56b844c9eb_PlaylistManager() {
		super("Podcast_1609616941_56b844c9eb_PlaylistManager");
	}

	/**
	 * Keeps the field and the stored copy in step, so readStatus in other components sees every
	 * transition the worker makes.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously before returning, so the status is already stored
				// when the following broadcast is sent.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playListId) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so receivers can tell ERROR_SAVING, ERROR_LOADING,
		// CANCELLED_LOADING, ERROR_EXPANDING and CANCELLED_EXPANDING apart on the single error
		// action.
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) newIntent.putExtra(EXTRA_FILENAME, filename);
		if(playListId != null) newIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);
		broadcastManager.sendBroadcast(newIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(newIntent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
		// an error broadcast, the same outcome as an IOException during the save.
		if((playlist != null) && (filename != null) && (!filename.equals(""))) {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlist);
			if(loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing, or hits an
	 * IOException. After a cancel the status stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		loadTask = new Playlist.PlaylistLoader();
		if(loadTask != null) {
			try {
				// The time is taken before the load starts. Example: with a maximum age of
				// 86,400,000 and a stored timestamp 90,000,000 ms before now, timeloaded exceeds
				// the limit and the result is STALE. A timestamp later than now gives a negative
				// value and is also treated as stale.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if(loadTask.isCancelled()) return null;
				if(loadTask.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
				long timeloaded = now - loadTask.timestamp;
				if((maxAgeMillisecs > 0) && ((timeloaded < 0) || (timeloaded > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				newPlaylist = loadTask.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before onHandleIntent sets
				// currentPlaylist and broadcasts the load.
				AudioService.onPlaylistLoaded(newPlaylist);
			} catch(FileNotFoundException e1) {
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must exist before the first intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file is finished. Pending or running loads and
		// expands are cancelled when the service stops.
		if((status != PlaylistStatus.SAVING) && (loadTask != null) && ((loadTask.isPending()) || (loadTask.isRunning()))) loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if((expandTask != null) && ((expandTask.isPending()) || (expandTask.isRunning()))) expandTask.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		// Executed in a separate thread
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets the one-day default, while createLoadIntent
				// passes 0 explicitly.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if((filename != null) && (!filename.equals(""))) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a cancel that arrives during the load
					// reports CANCELLED_LOADING even when a playlist was read.
					if((cancelled) || ((loadTask != null) && (loadTask.isCancelled())) || ((expandTask != null) && (expandTask.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver that calls getCurrentPlaylist sees
							// the playlist named by EXTRA_PLAYLIST_ID.
							Podcast_1609616941_56b844c9eb_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Podcast_1609616941_56b844c9eb_PlaylistManager.currentPlaylist; // use this copy instead of the static variable
				if(currentPlaylist != null) {
					playlist = null;
					String playListId = currentPlaylist.id;
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both a filename that is not empty and the flag. A null filename
					// still passes this test, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfter = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListId);
						return;
					} else if(currentPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expander copies its id and metadata from the current playlist
							// and builds a new playlist from the four resource string arrays. A
							// missing resource id extra is read as 0.
							expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(expandTask != null) {
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								expandTask.title = currentPlaylist.title;
								expandTask.author = currentPlaylist.author;
								expandTask.description = currentPlaylist.description;
								expandTask.imageUrl = currentPlaylist.imageUrl;
								playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// As with loading, a cancel observed on the expander takes priority over a
					// built playlist.
					if((expandTask != null) && (expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast_1609616941_56b844c9eb_PlaylistManager.currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Runs after the EXPANDED broadcast, so receivers first see EXPANDED and
						// then either SAVED or ERROR_SAVING.
						if(saveAfter) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playListId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this intent is handled, which may
				// already include an expand that was queued before it.
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles intents one by one, so a cancel routed through onHandleIntent
		// would wait behind the running task. Here it runs on the main thread straight away, marks
		// both tasks cancelled and stops the service.
		if((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if(loadTask != null) loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expandTask != null) expandTask.cancel();
			stopSelf();
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
