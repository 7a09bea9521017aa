/*
 * Runs as an IntentService that loads a saved playlist, expands the current playlist from
 * string-array resources, or saves it, handling one queued intent at a time on its worker thread.
 * Every status change goes through setStatus, which persists it in private SharedPreferences, so
 * the static readStatus helpers can answer from any component without a service instance. Results
 * go out as local broadcasts on the BROADCAST_ constants, carrying the filename, playlist id or
 * status name as extras. A successful load or expand stores the playlist in the static
 * currentPlaylist, which EXPAND and SAVE read as their input, so one of those or
 * setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand, on the main thread, by
 * raising the cancelled flag and cancelling any live loader or expander.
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

public class Podcast_1609616200_239d317f2e_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.";
    private static final String STATUS_KEY = "STATUS";
    private static final String STATUS_PREF_FILE_KEY = "lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager";
    public static final String ACTION_LOAD = "lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_MAX_AGE_MILLISECS = "lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Shared by every instance and read by EXPAND and SAVE as their input; it is null until a
     * load, an expand or setCurrentPlaylist stores a playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, expander and cancelled fields are written by onHandleIntent on the worker thread
     * and read or changed by onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast_1609616200_239d317f2e_PlaylistManager() {
        super("Podcast_1609616200_239d317f2e_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted; an intent without this extra gets the one-day default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD,
                null, context, Podcast_1609616200_239d317f2e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the saved
     * copy is fresh enough. Every other path returns null with status ERROR_LOADING, STALE or
     * NOT_FOUND, except a plain cancel, which leaves status at LOADING for onHandleIntent to
     * replace with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long MAX_SERIALIZED_AGE_MILLISECS) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        Playlist playlist;
        try {
            // The clock is read before loading, so the age is measured from when the call started
            // rather than from when reading finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                playlist = null;
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                // A max age of zero or less skips the check. Example: a max of 86,400,000 ms and a
                // timestamp 90,000,000 ms before now give STALE; a timestamp later than now gives
                // a negative age and is also treated as STALE.
                long playlistAge = now - loader.timestamp;
                if (MAX_SERIALIZED_AGE_MILLISECS > 0L &&
                        (playlistAge < 0L || playlistAge > MAX_SERIALIZED_AGE_MILLISECS)) {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent stores it
                    // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

        } catch (FileNotFoundException e) {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            playlist = null;
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance. With no
     * stored key it returns UNKNOWN, and a stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String name = prefs.getString(STATUS_KEY, result.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is the current field value, so setStatus must run before this call for
     * receivers to see why it failed; a null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the caller goes on to
     * broadcast, and receivers that call readStatus see it.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs == null) {
            // Can't do anything.
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        editor.commit();
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise status goes to SAVING, then to SAVED plus PLAYLIST_SAVED, or to
     * ERROR_SAVING plus BROADCAST_ERROR when the loader's save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in a loader both performs the save and exposes it through the
        // loader field, which onDestroy leaves alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            //noinspection ConstantConditions
            if (false) throw new IOException();
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first and then the preferences, so in-process readers of status and later
     * readStatus calls agree.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(STATUS_KEY, status);
    }

    static Playlist getCurrentPlaylist() {
        // Non-volatile.
        return currentPlaylist;
    }

    /**
     * These three checks read the persisted status, not the field, so they work from callers
     * holding only a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus pStatus = readStatus(context);
        return (pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus pStatus = readStatus(context);
        return (pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled instead; a live expander is cancelled in either case.
        if (status == PlaylistStatus.SAVING) {
            // no-op. (Keep going until save is done.)
        } else if (loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here in order, one at a time, on the IntentService worker thread.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day: 24 × 60 × 60,000 = 86,400,000 ms.
            final long MAX_SERIALIZED_AGE_MILLISECS =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60L * 60000L);
            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                playlist = loadPlaylist(filename, MAX_SERIALIZED_AGE_MILLISECS);
            }
            // Cancellation is checked after loading and wins over any result, replacing whatever
            // status loadPlaylist set with CANCELLED_LOADING.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist is current; with none, the outer else reports
            // ERROR_EXPANDING with no id.
            final Playlist inputPlaylist = Podcast_1609616200_239d317f2e_PlaylistManager.currentPlaylist;
            Playlist playlist = null;
            String saveName;
            String currentPlaylistId;
            if (inputPlaylist != null) {
                currentPlaylistId = inputPlaylist.id;
                // A missing resource id extra becomes 0, which Resources.getStringArray rejects
                // with Resources.NotFoundException, so callers must pass all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                saveName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, since "".equals(null) is false, and
                // savePlaylist then reports ERROR_SAVING after the expand succeeds.
                boolean saveAfter = !"".equals(saveName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // cancelled is never cleared in this class, so once it is set, every later LOAD or
                // EXPAND on this instance ends as cancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else if (inputPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id, title, author,
                        // image, description and link, and builds a new playlist from the four
                        // parallel arrays.
                        expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            expander.author = inputPlaylist.author;
                            expander.imageUrl = inputPlaylist.imageUrl;
                            expander.description = inputPlaylist.description;
                            expander.link = inputPlaylist.link;
                            playlist = expander.expand(files, titles, descriptions, trackTypesArray).build();
                        }
                    }
                }
                // A cancelled expander wins even if a playlist was built, so nothing is stored or
                // saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The order is AudioService first, then currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent, then the optional save runs, whose SAVED or error
                    // broadcast follows.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfter) {
                        savePlaylist(playlist, saveName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the current playlist; if none is set, savePlaylist reports ERROR_SAVING.
            final Playlist playlist = Podcast_1609616200_239d317f2e_PlaylistManager.currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // no-op.
        }
    }

    /**
     * CANCEL is handled here because onStartCommand runs on the main thread as the intent arrives,
     * while onHandleIntent would reach a queued CANCEL only after the running job ended. The
     * CANCEL intent itself is still queued by super and does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
