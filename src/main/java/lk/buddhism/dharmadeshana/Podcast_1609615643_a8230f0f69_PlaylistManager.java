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
 * Runs load, expand and save requests one at a time on a worker thread. Each status change is also
 * stored in shared preferences, so other components can query it through the static methods even
 * when no instance is alive.
 */
public class Podcast_1609615643_a8230f0f69_PlaylistManager extends IntentService {

	/*
		Static
	 */
	private static final String ACTION_PREFIX = "lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager.";
	/**
	 * Extras use a shorter prefix than actions, so senders and receivers must use these constants
	 * rather than retyping the strings.
	 */
	private static final String EXTRA_PREFIX = "lk.buddhism.dharmadeshana.PlaylistManager.";
	private static final String PREFERENCES_NAME = "lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager";
	static final String ACTION_LOAD = ACTION_PREFIX +  "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX +  "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX +  "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts - loaded, not loaded, expanded, saved, error
	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/*
		Definitions
	 */
	static final long DEFAULT_DOWNLOADED_PLAYLIST_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000; // 24 hours

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/*
		Members
	 */
	private volatile boolean cancelled = false;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is static so it outlives the service instance. Only a successful load or expand
	 * replaces it.
	 */
	private static Playlist currentPlaylist = null;

	public Podcast_1609615643_a8230f0f69_PlaylistManager() {
		super("Podcast_1609615643_a8230f0f69_PlaylistManager");
	}

	/*
		Static Methods
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1609615643_a8230f0f69_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check. Intents that omit this extra get the
		// 24-hour default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/*
		Private Methods
	 */

	/**
	 * Load Playlist from Context Filesystem
	 * Sets the status and returns the Playlist loaded, or null.
	 *
	 * @param filename	Filename to be loaded from
	 * @param maxAge	The maximum age in milliseconds for the playlist to be considered fresh.
	 *                  0 or less = age is not checked
	 * @return			The Playlist loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before the load starts. For example, a file modified 25
				// hours earlier with the 24-hour default gives STALE and null.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled here, result stays null and the status set by the
				// caller (LOADING) is left as is. A failure sets ERROR_LOADING.
				if (!loader.isCancelled() && loader.hasFailed()) {
					result = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!loader.isCancelled() && !loader.hasFailed()) {
					long modified = loader.timestamp;
					long age = start - modified;
					// A negative age (modification time later than now) also counts as stale, but
					// only when maxAge is positive.
					if (maxAge > 0 && (age < 0L || age > maxAge)) {
						result = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(Podcast_1609615643_a8230f0f69_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fex) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iex) {
				iex.printStackTrace();
				result = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}


	/*
		Static Methods
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// valueOf throws if the stored name is not a current constant, so renaming a
		// PlaylistStatus constant breaks previously stored values.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String statusStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}

	/**
	 * Broadcasts successful playlist saving
	 *
	 * @param filename	the filename of the playlist saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intentSaved = new Intent();
		intentSaved.setAction(ACTION_PLAYLIST_SAVED);
		intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
		intentSaved.putExtra(EXTRA_FILENAME, filename);

		// Broadcasts the ACTION_PLAYLIST_SAVED Intent.
		broadcaster.sendBroadcast(intentSaved);
	}

	/**
	 * Broadcasts an error of some kind
	 *
	 * @param file	File for which there was error
	 * @param playlistId	Playlist ID for which there was error
	 */
	private void broadcastError(String file, String playlistId) {
		Intent intentError = new Intent();
		intentError.setAction(ACTION_PLAYLIST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status, so setStatus must be called before broadcastError.
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			intentError.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcasts the ACTION_PLAYLIST_ERROR Intent.
		broadcaster.sendBroadcast(intentError);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// with an error broadcast, as does an IOException.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus("STATUS", s);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Queries if Playlist Manager is expanding playlist
	 *
	 * @param wrapper	The ContextWrapper instance expected to run this method
	 * @return			true if Playlist Manager is expanding
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Queries if Playlist Manager is loading or expanding playlist
	 *
	 * @param wrapper	The ContextWrapper instance expected to run this method
	 * @return			true if Playlist Manager is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Queries if Playlist Manager is saving or expanding playlist
	 *
	 * @param wrapper	The ContextWrapper instance expected to run this method
	 * @return			true if Playlist Manager is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/*
		Overrides
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loading but not saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel expanding too
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist newPlaylist = null;
			if (ACTION_LOAD.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_DOWNLOADED_PLAYLIST_MAX_AGE_MILLIS);
				// LOADING is recorded even for an invalid filename; the branch below then
				// overwrites it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loading completes. A playlist loaded
					// meanwhile is discarded and currentPlaylist stays unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {

							// Intent for broadcast.
							Intent intentLoaded = new Intent();
							intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							if (filename != null && !"".equals(filename)) {
								intentLoaded.putExtra(EXTRA_FILENAME, filename);
							}
							intentLoaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							// Broadcasts the ACTION_PLAYLIST_LOADED Intent.
							broadcaster.sendBroadcast(intentLoaded);

						}
					} else { // Report error

						// Intent for broadcast.
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, so
						// receivers can tell why nothing was loaded.
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						if (filename != null) {
							intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						}
						// Broadcasts the ACTION_PLAYLIST_NOT_LOADED Intent.
						broadcaster.sendBroadcast(intentNotLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else {
				// Expand existing playlist
				if (ACTION_EXPAND.equals(action)) {
					// Expanding needs an existing currentPlaylist; without one it ends in
					// ERROR_EXPANDING with no ID.
					setStatus(PlaylistStatus.EXPANDING);
					// Get inputs
					newPlaylist = null;
					Playlist oldPlaylist = currentPlaylist;
					String playlistId = null;
					if (oldPlaylist != null) {
						playlistId = oldPlaylist.id;
						// All four resource IDs must be supplied. The default 0 is not a valid
						// resource ID, and getStringArray throws for it.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename still passes this test. savePlaylist then reports
						// ERROR_SAVING.
						boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, oldPlaylist.id);
							return;
						} else if (oldPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander is seeded with the old playlist's ID, title, source
								// dir and track lists, then given the new arrays.
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
								if (expander != null) {
									expander.sourceDir = oldPlaylist.sourceDir;
									expander.files = oldPlaylist.files;
									expander.descriptions = oldPlaylist.descriptions;
									expander.types = oldPlaylist.types;
									String [] files = resources.getStringArray(filesResId);
									String [] titles = resources.getStringArray(titlesResId);
									String [] descriptions = resources.getStringArray(descriptionsResId);
									String [] types = resources.getStringArray(trackTypesResId);
									Playlist expanded = expander.expand(files, titles, descriptions, types).build();
									if (expanded != null) {
										newPlaylist = expanded;
									}
								}
							}
						}
						// Check that we have a new playlist.
						// If so broadcast its ID and save it otherwise broadcast error
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the new playlist before currentPlaylist
							// is replaced.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								// Intent for broadcast.
								Intent intentExpanded = new Intent();
								intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
								intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								intentExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								// Broadcasts the ACTION_PLAYLIST_EXPANDED Intent.
								broadcaster.sendBroadcast(intentExpanded);
							}
							// Save new Playlist if requested
							if (saveAfter) {
								savePlaylist(newPlaylist, filename);
							}
						} else { // Report error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}

				} else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(currentPlaylist, filename);
				} else if (ACTION_CANCEL.equals(action)) {
					// Nothing to do
				}
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker thread. The cancelled flag is never reset, so later load or expand
	 * intents handled by this instance report cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// onDestroy then cancels any loader or expander still running, except a loader that is
			// saving.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
