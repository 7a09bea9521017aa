/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. A load reads a playlist file through
 * Playlist.PlaylistLoader, rejects it as stale when it is older than the requested age, and keeps
 * the result in a static field that later expand and save requests work on. An expand builds a
 * larger playlist from four string-array resources with Playlist.PlaylistExpander and can save it
 * straight away. Progress is recorded as a PlaylistStatus both in a volatile field and in shared
 * preferences, so the static query methods can report it from outside the service. A cancel
 * request is caught before it is queued, so it can stop the current loader or expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1609587245_4e72c61693_PlaylistManager extends IntentService {
    // STATUS
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Must match the key that setStatus writes; when the key is absent the method returns
        // UNKNOWN.
        final String STATUS = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file and private mode as saveStatus, so a caller holding any context of
        // the app reads what the service last wrote.
        SharedPreferences prefs = wrapper.getSharedPreferences("lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager", 0);
        if (prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Writes with commit, which stores the value before returning, so a status query made right
     * after setStatus sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences("lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    // ACTIONS

    static final String ACTION_PREFIX = "lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Package-visible, unlike the other actions; a cancel is intercepted in onStartCommand on the
     * calling thread instead of waiting in the request queue.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // EXTRAS

    private static final String EXTRA_PREFIX = "lk.buddhism.dharmadeshana.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read by a load; 0 turns the staleness check off, while a missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Resource ids of the four string arrays that an expand passes to the expander; each defaults
     * to 0 when absent, so the caller must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // BROADCASTS

    static final String BROADCAST_PREFIX = ACTION_PREFIX;
    /**
     * BROADCAST_PREFIX equals ACTION_PREFIX, so broadcast names share the action namespace and
     * differ only by the broadcast segment.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Set in onCreate and used by every broadcast helper, so broadcasts can only be sent once the
     * service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    // ERRORS

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports the current status field, so callers set the failure or cancel status first;
     * filename and playlist id are added only when non-null, letting receivers tell which request
     * failed.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so it outlives a single service instance and is readable through getLoadedPlaylist;
     * replaced after a successful load or expand, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Mirrors the persisted status inside this instance; volatile because onStartCommand and
     * onDestroy run on the main thread while requests run on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and not cleared anywhere in this class, so requests handled later by
     * the same instance also see it.
     */
    private volatile boolean cancelled = false;

    /**
     * Held in fields so a cancel or onDestroy on the main thread can reach the work in progress on
     * the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Passes a maximum age of 0, which turns the staleness check off, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1609587245_4e72c61693_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a reference
     * to the running service and returns false when nothing has been recorded yet.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it saves
     * through a new loader kept in the loader field, then records SAVED and broadcasts
     * PLAYLIST_SAVED with the filename, or on IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            success = true;

            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            else
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    success = false;
                    e.printStackTrace();
                }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public Podcast_1609587245_4e72c61693_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Podcast_1609587245_4e72c61693_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish; any other pending or
        // running loader is marked cancelled, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so a load queued
        // before an expand finishes first and sets loadedPlaylist for it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded first so status queries see LOADING for the whole file read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading: a set cancel flag, a cancelled loader or a cancelled
                    // expander all turn the result into CANCELLED_LOADING, even when a playlist
                    // was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist == null) {
                            // Status was set by loadPlaylist().

                            Intent i = new Intent();
                            // Status here is NOT_FOUND, STALE or ERROR_LOADING.
                            i.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            i.putExtra(EXTRA_STATUS, status.name());

                            i.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(i);
                        } else
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast so receivers that call
                                // getLoadedPlaylist get this playlist.
                                loadedPlaylist = playlist;

                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(i);
                            }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by the last successful load or expand; with none, the
                // request ends with ERROR_EXPANDING and an error broadcast carrying neither
                // filename nor id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistID = playlist.id;  // For broadcasting.

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen before the expansion starts reports CANCELLED_EXPANDING at
                    // once and skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    }
                    else
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // A new expander for each request, kept in the field so a cancel
                                // can reach it while it runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] filesArray = res.getStringArray(filesResId);
                                    String[] titlesArray = res.getStringArray(titlesResId);
                                    String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                    String[] typesArray = res.getStringArray(typesResId);
                                    // Copied from the loaded playlist so the expanded playlist
                                    // keeps its options, attributes, metadata and settings.
                                    expander.options = playlist.options;
                                    expander.attributes = playlist.attributes;
                                    expander.metadata = playlist.metadata;
                                    expander.settings = playlist.settings;

                                    playlist = expander.expand(filesArray, titlesArray, descriptionsArray, typesArray).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel was seen above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called before loadedPlaylist is replaced below, so it is passed the
                        // expanded playlist directly.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the static playlist before the broadcast so receivers see
                            // the expanded one.
                            loadedPlaylist = playlist;

                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(i);
                        }

                        // Saving comes after the EXPANDED broadcast, so receivers learn of the
                        // expansion before SAVING, SAVED or ERROR_SAVING is recorded.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the last load or expand left in loadedPlaylist; with none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier request is still running instead of waiting its turn; the cancel
     * intent is still passed on to super and queued, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the field and the persisted value together, so in-service checks and static queries
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh; otherwise it returns null with the status set to ERROR_LOADING, STALE or NOT_FOUND,
     * or left at LOADING for a cancelled load, which onHandleIntent then reports as cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader  = new Playlist.PlaylistLoader();  // Kept in a field so that it can be cancelled.
        if (loader != null)
            try {
                // Taken before loading so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    playlist = null;
                else {
                    // Example: with a max age of 86400000 and a file timestamp 90000000 ms before
                    // now, age is 90000000, above the limit, so the file is STALE; a timestamp
                    // after now gives a negative age and is stale too, while a max age of 0
                    // accepts any age.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        // Playlist is stale.

                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Playlist is fresh.

                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Notified only for a fresh playlist, before onHandleIntent stores it in
                        // loadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it, so
                // a missing file is reported as NOT_FOUND rather than as a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }
}
