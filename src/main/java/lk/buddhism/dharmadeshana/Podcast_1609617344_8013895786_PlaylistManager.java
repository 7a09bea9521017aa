/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, keeping the
 * result in a static currentPlaylist that callers read and replace. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences under "STATUS", so readStatus
 * and the is... helpers can report progress without touching the service. Outcomes go out as
 * LocalBroadcastManager intents carrying filename, status and playlist id extras. Cancel requests
 * are caught in onStartCommand, which runs on the main thread, so they can reach a load or expand
 * task that onHandleIntent is still running. Expansion builds a new playlist from string-array
 * resources named in the intent and can go straight on to a save.
 */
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

public class Podcast_1609617344_8013895786_PlaylistManager extends IntentService {

	/**
	 * Replaced on each successful load or expand; ACTION_EXPAND and ACTION_SAVE both work from
	 * whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because it is written on the worker thread in onHandleIntent and read from
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel in onStartCommand; nothing here resets it, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can reach the task currently running on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Assigned in onCreate; every broadcast method relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;

	public Podcast_1609617344_8013895786_PlaylistManager() {
		super("Podcast_1609617344_8013895786_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
     * its timestamp; an intent without this extra would instead get a one-day limit in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context,
            String filename) {
        Intent i;

        i = new Intent(
                Podcast_1609617344_8013895786_PlaylistManager.ACTION_LOAD,
                null, context, Podcast_1609617344_8013895786_PlaylistManager.class);
        i.putExtra(Podcast_1609617344_8013895786_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Podcast_1609617344_8013895786_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

	private static final String ACTION_PREFIX = "lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extras use a different prefix from actions and broadcasts, so receivers must read them
	 * through these exact constants.
	 */
	private static final String EXTRA_PREFIX = "lk.buddhism.dharmadeshana.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * These four extras carry resource ids of string arrays, read with getStringArray during
	 * ACTION_EXPAND.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
     * or reported an error. A cancel leaves the status unchanged; an error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
		try {
			loadTask = new Playlist.PlaylistLoader();
            if (loadTask != null) {
				// The age is taken from a time read before loading. Example: with maxAgeMillis
				// 86400000 and a stored timestamp 90000000 ms before now, t exceeds the limit and
				// the file is marked STALE without being read. A timestamp later than now (t < 0)
				// counts as stale too.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long t = now-loadTask.timestamp;
                    if (maxAgeMillis > 0 && (t < 0 || t > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
						playlist = loadTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
				} else if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
        return playlist;
	}

	/**
	 * Reads the copy that setStatus persists, so any context can query it without the service
	 * running; UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

    /**
     * Carries the current status name plus whichever of filename and playlist id is non-null;
     * receivers tell the failed action apart by that status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so the stored status is in place before the broadcast that
     * follows it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
		String name = "lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(
				name,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * A null or empty filename, a null playlist, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast; only a completed save sets SAVED and broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Held in loadTask; onDestroy leaves it alone while status is SAVING, so stopping the
			// service does not mark a running save as cancelled.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) return;
			try {
				loadTask.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Keeps both copies in step. The field feeds EXTRA_STATUS and onDestroy; the persisted value
	 * feeds the static is... queries.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status, so they report the last recorded step even when no service
	 * instance exists.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked CANCELLED
		// through its state field, and an expand is stopped through cancel().
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty request still
                // passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, one day; createLoadIntent always
                // passes 0.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel takes priority over any result: a playlist already read is dropped
                    // and CANCELLED_LOADING goes out as an error.
                    if (cancelled || loadTask != null && loadTask.isCancelled() ||
                            expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from currentPlaylist, so a load or setCurrentPlaylist must come
				// first; otherwise the result is ERROR_EXPANDING with no ids.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing id defaults to 0, for which getStringArray throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still allows saving. In that case savePlaylist rejects it
					// and reports ERROR_SAVING; only an empty string disables the save here.
					boolean saveAfterExpanding = (
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion begins ends the request here, leaving
					// currentPlaylist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expandTask != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(types);

								// The source playlist's link, title, author and image URL are
								// copied onto the expander before expand(...).build() produces the
								// new playlist.
								Playlist.PlaylistExpander expander = expandTask;
								expander.link = playlist.link;
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(
										files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Checked after the build, so a cancel during expansion discards the result
					// even if a playlist was produced.
					boolean expandCancelled = expandTask != null && expandTask.isCancelled();
					if (expandCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is recorded and AudioService notified before the broadcast and
						// the optional save. A save then moves the status on to SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							savePlaylist(
									expandedPlaylist,
									filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
                // Saving uses whatever currentPlaylist holds; a null one ends in ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any task still pending or
				// running.
				stopSelf();
			}
		}
    	return super.onStartCommand(intent, flags, startId);
    	
    }
}
