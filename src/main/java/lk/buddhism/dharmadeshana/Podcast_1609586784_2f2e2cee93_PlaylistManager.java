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
 * A service that loads, expands and saves playlists on the background.
 * 
 */
public class Podcast_1609586784_2f2e2cee93_PlaylistManager extends IntentService
{
    // ========================================================
    // Constants
    // ========================================================

    private static final String INTENT_PREFIX
            = "lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager.";

    /**
     * Extras use their own prefix, distinct from INTENT_PREFIX, so senders and receivers must use
     * these constants rather than literal strings.
     */
    private static final String EXTRA_PREFIX = "lk.buddhism.dharmadeshana.PlaylistManager.extra.";

    /**
     * The status is stored as the enum constant's name and read back with PlaylistStatus.valueOf.
     * Renaming a constant makes an older stored value throw IllegalArgumentException in
     * readStatus.
     */
    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String PREF_NAME
            = "lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager";

    /**
     * Intent action to load a playlist from a file.
     */
    public static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";

    /**
     * Action to expand the current playlist with items from string array
     * resources.
     */
    public static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";

    /**
     * Action to save the current playlist to a file.
     */
    public static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";

    /**
     * Action to cancel the current load or expand operation.
     */
    public static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

    /**
     * Broadcast sent once a playlist is loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX
            + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast when a playlist is not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent once a playlist is saved to a file.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast sent when an error occurs while loading, expanding, or saving a
     * playlist.
     */
    public static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";

    /**
     * Broadcast sent when playlist expansion is finished.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A long value. Zero or less disables the age check. If the extra is missing, onHandleIntent
     * uses MILLISECS_PER_DAY.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Holds a PlaylistStatus name for receivers of the error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Integer resource id of a string array ({@code <string-array>}) with the
     * files of the expanded playlist items.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Integer resource id of an string array ({@code <string-array>}) with titles of
     * the expanded playlist items. The string array elements should describe
     * the items pointed to by {@link #EXTRA_FILES_RES_ID}
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Integer resource id of a string array with the descriptions of the expanded items, in the
     * same order as EXTRA_FILES_RES_ID.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Integer resource id of a string array with the track types of the expanded items, in the
     * same order as EXTRA_FILES_RES_ID.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * A boolean extra. If {@code true}, once expansion is complete, the
     * expanded playlist is saved to the file named by {@link #EXTRA_FILENAME}.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 h * 60 min * 60 s * 1000 ms = 86,400,000. This is the default maximum age when a load
     * intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_PER_DAY = 86400000;

    // ========================================================
    // Member variables
    // ========================================================

    /**
     * The status of the most recently loaded or expanded playlist. This status
     * is persisted and retrievable after the service is killed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile. The shown code only ever sets it to true.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by every load and save. onStartCommand and onDestroy reach it from the main thread
     * to cancel a running load.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives this service instance. ACTION_EXPAND and ACTION_SAVE work on it, and
     * it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate. All broadcasts go through it and stay inside the app process.
     */
    private LocalBroadcastManager broadcaster;

    // ========================================================
    // Constructors
    // ========================================================

    public Podcast_1609586784_2f2e2cee93_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Podcast_1609586784_2f2e2cee93_PlaylistManager");
    }

    // ========================================================
    // Getters and setters
    // ========================================================

    /**
     * Returns the prefix of the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        return INTENT_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // ========================================================
    // Other methods
    // ========================================================

    /**
     * Creates an {@code Intent} to load a playlist from a file, regardless of
     * its age.
     * 
     * @param context the context sending the intent
     * @param filename file name excluding path.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so it reaches this service only.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1609586784_2f2e2cee93_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check, so the file loads however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the specified playlist file.
     * 
     * @param filename file name excluding path.
     * @param maxAgeMilliSecs maximum age in milliseconds. If the data is older
     *            than what is specified, the status is set to stale and
     *            nothing is loaded. If the value is less than or equals 0,
     *            this parameter is ignored.
     * @return the playlist or {@code null} if the playlist was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            boolean fresh = false;
            try {
                // The time is taken before opening, so time spent in open() does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancelled or failed open, nothing is read, the status is set to
                // ERROR_LOADING (onHandleIntent turns a cancel into CANCELLED_LOADING), and null
                // is returned.
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    fresh = true;
                }

                if (!fresh) {
                    // A negative age means the file's modification time lies in the future; it is
                    // treated as stale too. Example: maxAge 86,400,000 and a file modified
                    // 90,000,000 ms ago gives STALE and returns null.
                    long file_age = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0
                            && (file_age < 0 || file_age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads and returns the most recent playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREF_KEY)) {
            String status_name = preferences.getString(STATUS_PREF_KEY, status.name());
            status = PlaylistStatus.valueOf(status_name);
        }
        return status;
    }

    /**
     * Sends a broadcast that a playlist was saved.
     * 
     * @param filename name of the saved playlist file.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an error broadcast with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        // The broadcast carries the current status field, so callers must call setStatus before
        // this method.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the specified status.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously. setStatus is only called from onHandleIntent, so
                // this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Saves the specified {@code Playlist} to a file.
     * 
     * @param playlist document to save
     * @param filename file name without path
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty file name, or an IOException, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and the stored preference, so readStatus in other components sees the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }

    /**
     * These checks read the stored status, not a live service. If the process dies mid-operation,
     * the last stored status stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // ========================================================
    // Methods from parent classes
    // ========================================================

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a Broadcast manager instance
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted, so the file write can finish. A pending or running
        // load is cancelled through its state.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                // A missing or empty file name is reported as ERROR_LOADING without touching the
                // file system.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    /*
                     * If the user decided to cancel while the playlist was
                     * loading, honor that cancellation.
                     */
                    if ((cancelled || loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static playlist. currentPlaylist is only swapped
                // after expansion succeeds.
                Playlist playlist = currentPlaylist;
                String playlistId = (playlist == null ? null : playlist.id);
                Playlist expanded = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Callers must supply all four resource ids. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int files_res_id = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int types_res_id = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test. savePlaylist then reports ERROR_SAVING.
                    final boolean saveFile = (!"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));

                    /*
                     * If the user decided to cancel playlist expansion while
                     * the earlier task of loading is in progress, honor that
                     * cancellation.
                     */
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(files_res_id);
                                String[] titles = resources
                                        .getStringArray(titles_res_id);
                                String[] descriptions = resources
                                        .getStringArray(descriptions_res_id);
                                String[] types = resources
                                        .getStringArray(types_res_id);
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                // The arrays are passed in matching order, and expand() runs on
                                // this worker thread.
                                expanded = expander.expand(files, titles,
                                        descriptions, types).build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel flag was found set.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            // currentPlaylist switches to the expanded one just below.
                            AudioService.onPlaylistExpanded(expanded);
                            /*
                             * Notify those interested that the playlist is
                             * expanded,
                             */
                            if (expanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expanded.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving happens after the expanded broadcast, so listeners see
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                            if (saveFile) { /*
                             * Save the expanded playlist to the
                             * given file.
                             */
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach a load or expansion
     * already running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy above.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
