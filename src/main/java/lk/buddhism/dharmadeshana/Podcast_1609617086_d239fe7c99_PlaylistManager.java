package lk.buddhism.dharmadeshana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. The status is kept
 * both in memory and in shared preferences, so other components can read it through readStatus
 * without binding to the service.
 */
public class Podcast_1609617086_d239fe7c99_PlaylistManager extends IntentService {
	/**
	 * A prefix that is prepended to all custom action strings.
	 */
	private static final String ACTION_PREFIX = "lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager.";
	
	/**
	 * Used to load a playlist from a file, and to save a playlist to a file. 
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	/**
	 * Used to expand the loaded playlist.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	/**
	 * A custom action that asynchronously loads a playlist from a file in the app's
	 * internal storage area. The status of the load is stored in the app's shared 
	 * preferences store, and a broadcast tells whether the playlist has been loaded (or not).
	 * 
	 * Extra Data:
	 * 
	 * lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME
	 * The name of the file in the app's internal storage area that contains the playlist data.
	 * 
	 * lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS
	 * The maximum age of the saved playlist. When it is greater than zero and the saved playlist
	 * is older, the status is set to PlaylistStatus.STALE and no playlist is loaded.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * A custom action that asynchronously expands the currently loaded playlist using string 
	 * array resources. The status of the expansion is stored in the app's shared preferences
	 * store, and a broadcast tells whether the playlist has been expanded (or not).
	 * 
	 * Extra Data:
	 * 
	 * lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID
	 * The resource ID of a string array containing filenames.
	 * 
	 * lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID
	 * The resource ID of a string array containing titles.
	 * 
	 * lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID
	 * The resource ID of a string array containing descriptions.
	 * 
	 * lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID
	 * The resource ID of a string array containing track types.
	 * 
	 * lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING
	 * Set to true when the expanded playlist is to be saved.
	 * 
	 * lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME
	 * The name of the file in the app's internal storage area where the expanded playlist is saved.
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * A custom action that asynchronously saves the currently loaded playlist to a file in 
	 * the app's internal storage area.
	 * 
	 * Extra Data:
	 * 
	 * lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME
	 * The name of the file in the app's internal storage area where the playlist is saved.
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * A custom action that cancels any loading or expanding in progress and stops this service.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * A broadcast action that is sent when an ACTION_LOAD operation did not load a playlist.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * A broadcast action that is sent when an ACTION_LOAD operation has loaded the playlist.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * A broadcast action that is sent when an ACTION_EXPAND operation has expanded the loaded playlist.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * A broadcast action that is sent when an ACTION_SAVE operation has saved the playlist.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * A broadcast action that is sent when an ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE 
	 * operation fails or is cancelled.
	 */
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * The most recently loaded or expanded playlist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * The current status of the Playlist Manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set to true when an ACTION_CANCEL intent has been received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Used to broadcast status information within the app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Sole constructor.
	 */
	public Podcast_1609617086_d239fe7c99_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Podcast_1609617086_d239fe7c99_PlaylistManager");
	}
	
	/**
	 * Creates an intent that can be used to load a playlist from a file in the app's internal storage area.
	 * 
	 * @param context is the context to be used to create the intent to start this service.
	 * @param filename is the name of the file that stores the playlist data.
	 * @return the intent that can be used to load a playlist from a file in the app's internal storage area.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1609617086_d239fe7c99_PlaylistManager.class);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, so the saved file loads whatever its age.
		// Without this extra, onHandleIntent defaults to one day.
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * @return the first part of the action strings used by this class
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Loads the playlist using the given filename. If the local file is too old, the 
	 * playlist will not be loaded.
	 * 
	 * @param filename is the name of the local file to load from the app's internal storage area.
	 * @param maxAgeMillisecs is the maximum age of the local file before it needs to be refreshed.
	 * @return the Playlist object that contains the loaded playlist data.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// This local shadows the static field. The static field is only updated in onHandleIntent,
		// after the cancel check.
		Playlist loadedPlaylist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count towards its age.
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// On cancel the status is left as the caller set it, and a failure sets ERROR_LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Example: saved at 1,000 and now 5,000 gives an age of 4,000 ms, so with a max
				// age of 3,600 the file is stale. A negative age, meaning a saved time later than
				// now, is also treated as stale.
				long ageMillisecs = currentTimeMillisecs - playlistStore.timestamp;
				if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
					// The age of the local file cannot be determined, or the local file is stale.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				loadedPlaylist = playlistStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService receives the playlist here, before onHandleIntent checks for
				// cancellation.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException e) {
				// A missing file is an expected case, so no stack trace is printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * @param contextWrapper is the ContextWrapper object that is trying to read the status.
	 * @return the status of loading and/or expanding a playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		String statusName = PlaylistStatus.UNKNOWN.name();

		// This must use the same preferences name as saveStatus.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
			"lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager",  
			Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			}
		}
		// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant.
		return PlaylistStatus.valueOf(statusName);
	}
	
	/**
	 * Broadcasts the name of the file that was saved to registered listeners.
	 * 
	 * @param filename is the filename that has been saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts the current status to registered listeners after an error or a cancellation.
	 * 
	 * @param filename is the filename that was being loaded or saved.
	 * @param playlistID is the ID of the playlist that was being expanded.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets listeners tell the failed and cancelled cases apart.
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistID != null) {
			intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Saves the status of loading and/or expanding a playlist. This is read by the 
	 * readStatus method.
	 * 
	 * @param key is the sharedPreferences key that stores the playlist status.
	 * @param status is the status of the loading and/or expanding operation.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
			"lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager",  
			Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast sent
				// after setStatus returns.
				sharedPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Updates the data for the playlist that is to be displayed.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast_1609617086_d239fe7c99_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Saves the loaded playlist, or the expanded playlist, to a file in the app's 
	 * internal storage area.
	 * 
	 * @param playlist is the playlist that is to be saved. This may be an expanded playlist.
	 * @param filename is the filename that is to be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing playlistStore lets onDestroy see the saver, which it does not cancel while
			// the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the current status of the Playlist Manager.
	 * 
	 * @param status is the current status of the playlist.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcasts from this instance, while the stored preference is what other
		// components read.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * @return the data for the loaded playlist that is to be displayed.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * The status of any playlist expansion process is checked and if the playlist is being expanded,
	 * true is returned. Otherwise false is returned.
	 * 
	 * @param playlistManager is the playlist manager that is trying to read the status.
	 * @return true if the playlist is being expanded, and false otherwise.
	 */
	static boolean isExpanding(ContextWrapper playlistManager) {
		// These checks read the persisted status, which outlives the process, so a status can
		// remain from an earlier run that did not finish.
		PlaylistStatus status = readStatus(playlistManager);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The status of any playlist loading or expansion process is checked and if the playlist is 
	 * being loaded or expanded, this method returns true. Otherwise, this method returns false.
	 * 
	 * @param playlistManager is the playlist manager that is trying to read the status.
	 * @return true if the playlist is being loaded or expanded, and false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper playlistManager) {
		PlaylistStatus status = readStatus(playlistManager);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * The status of any playlist saving process is checked and if the playlist is being saved, or 
	 * data is being expanded, true is returned. Otherwise false is returned.
	 * 
	 * @param playlistManager is the playlist manager that is trying to read the status from the playlist manager.
	 * @return true if the playlist is being saved, or data is being expanded, and false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper playlistManager) {
		PlaylistStatus status = readStatus(playlistManager);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This is created before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not cancelled, so the file write is left to
		// finish.
		if ((status != PlaylistStatus.SAVING) && 
			(playlistStore != null) &&
			(playlistStore.isPending() || playlistStore.isRunning())) { 
			// Cancel the loader while it is still working.
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((playlistBuilder != null) && 
			(playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			// Cancel the playlist expander while it is still working.
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so even an invalid request
				// passes through LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = 
					intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent, and createLoadIntent
				// always sets 0.
				final long maxAgeMillisecs = 
					intent.getLongExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						(long)android.text.format.DateUtils.DAY_IN_MILLIS);
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// If the Playlist Manager was cancelled while the playlist was being loaded,
					// then none of the actions as a result of loading the playlist will be taken.
					if (cancelled || 
						((playlistStore != null) && (playlistStore.isCancelled())) ||
						((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (loadedPlaylist != null) {
						// Broadcast message to interested listeners.
						if (loadedPlaylist != null) {
							// The static playlist is set before the broadcast, so receivers
							// calling getLoadedPlaylist see the new one.
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Make the currently loaded playlist available to any interested app components.
							Podcast_1609617086_d239fe7c99_PlaylistManager.loadedPlaylist = loadedPlaylist;
							
							broadcastIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID", 
								loadedPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					} else {
						Intent broadcastIntent = new Intent();
						
						// The broadcast carries the status left by loadPlaylist, such as STALE or
						// NOT_FOUND.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
							"lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra(
							"lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the static playlist, so one must already have been loaded or set
				// with setLoadedPlaylist.
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist expandedPlaylist = null;
				String loadedPlaylistID = loadedPlaylist.id;
				
				// Each ID defaults to 0 when absent. getStringArray throws
				// Resources.NotFoundException for an ID that names no string array, so all four
				// must be supplied.
				final int filesResID = intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME"); 
				// A null filename also passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				boolean save = !"".equals(filename) && 
					   intent.getBooleanExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// The service-wide flag is checked once before expanding. The expander's own
				// cancel state is checked after expand returns.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistID);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						playlistBuilder = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (playlistBuilder != null) {
							String[] filenames = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							
							// The expander starts from the loaded playlist's tracks, durations,
							// start times and current track.
							playlistBuilder.files = loadedPlaylist.files;
							playlistBuilder.durations = loadedPlaylist.durations;
							playlistBuilder.startTimes = loadedPlaylist.startTimes;
							playlistBuilder.currentIndex = loadedPlaylist.getCurrentIndex();
							
							expandedPlaylist = 
								 playlistBuilder.expand(filenames, titles, descriptions, trackTypes)
								 	            .build();
						}
					}
				}
				
				// A cancelled expander takes precedence over any result, and the expanded playlist
				// is discarded.
				if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistID);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// Broadcast message to interested listeners.
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Make the expanded playlist available to any interested app components.
						Podcast_1609617086_d239fe7c99_PlaylistManager.loadedPlaylist = expandedPlaylist;
						
						broadcastIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID", 
							expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving happens after the EXPANDED broadcast, so the status moves on from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist loadedPlaylist = getLoadedPlaylist();
				String filename = 
					intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME");
				// This saves whichever playlist was last loaded or expanded.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// This is only processed by the onStartCommand method.
			}
		}
	}
	
	/**
	 * CANCEL is handled here because onStartCommand runs on the main thread straight away.
	 * onHandleIntent would only see it after the intent ahead of it had finished. The volatile
	 * flags carry the cancel over to the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This stays true for the rest of this instance, so any later LOAD or EXPAND that
				// it handles reports cancellation.
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
