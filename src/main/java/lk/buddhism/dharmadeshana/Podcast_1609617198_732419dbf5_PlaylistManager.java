/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, and saves it, reporting each outcome as a local
 * broadcast. Each step writes its PlaylistStatus both to the volatile field and to a private
 * SharedPreferences entry, so the static getStatus helpers can read progress from any
 * ContextWrapper. The loaded or expanded playlist is kept in the static currentPlaylist, which
 * ACTION_EXPAND and ACTION_SAVE read, so a load or setCurrentPlaylist must come first.
 * Cancellation arrives through onStartCommand on the main thread and sets flags that
 * onHandleIntent checks.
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
public class Podcast_1609617198_732419dbf5_PlaylistManager extends IntentService {
    /**
     * Action names are built from getActionPrefix, while the extras below use the separate fixed
     * prefix from getExtraPrefix.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Assigned in onCreate. Every broadcast helper uses it, so they only work once the service has
     * been created.
     */
    private LocalBroadcastManager broadcaster;
    private static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";
    private static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";
    /**
     * Name of the preferences file that keeps the status across service instances. The static
     * getStatus reads it from outside the service.
     */
    private static final String STATUS_PREFERENCE_NAME = "lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5.PlaylistManager";
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String STATUS_KEY = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy, which run on the main thread, read these and
     * change their state while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN in each new instance, while the persisted copy may still hold a value left
     * by an earlier one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared here, so once true it stays true for this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance. It is replaced only after a successful
     * load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Podcast_1609617198_732419dbf5_PlaylistManager() {
        super(Podcast_1609617198_732419dbf5_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that loads the given playlist file without checking
     * its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit 0 matters because onHandleIntent falls back to a 24-hour limit when this
        // extra is absent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1609617198_732419dbf5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Public so receivers can build the same action names, since the broadcast actions below all
     * begin with it.
     */
    public static String getActionPrefix() {
        return "lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5" + ".PlaylistManager.";
    }

    private static String getExtraPrefix() {
        return "lk.buddhism.dharmadeshana.PlaylistManager.extra.";
    }

    /**
     * Returns the playlist or null. Each null path except a plain cancel records its reason in
     * status, and onHandleIntent copies that into the not-loaded broadcast.
     */
    private Playlist loadPlaylist(final String simpleFilename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the load, so the time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, simpleFilename);
                // A cancelled or failed load returns null. A failure is stored as ERROR_LOADING;
                // onHandleIntent then decides which broadcast to send.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with a limit of 86,400,000 ms (24 h), a file stamped 25 h before now
                // gives an age of 90,000,000, which is over the limit and yields STALE. A
                // timestamp in the future gives a negative age and is also STALE, and a limit of 0
                // or less skips the check.
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // Only a fresh, readable playlist is marked FRESH and passed to AudioService. An
                // IOException from readPlaylist lands in the catch below.
                final Playlist playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status last persisted by any instance, defaulting to UNKNOWN when nothing was
     * stored. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // default (if there are no values in StatusContainer)
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusContainer =
                context.getSharedPreferences(STATUS_PREFERENCE_NAME, Context
                        .MODE_PRIVATE);
        if (statusContainer != null) {
            if (statusContainer.contains(STATUS_KEY))
                status = PlaylistStatus.valueOf(statusContainer.getString
                        (STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status name, which each caller sets just before calling, so receivers
     * learn which kind of error occurred. The filename and playlistId are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored value is current before this thread takes its
     * next step.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences statusContainer =
                getSharedPreferences(STATUS_PREFERENCE_NAME, Context
                        .MODE_PRIVATE);
        if (statusContainer != null) {
            SharedPreferences.Editor editor = statusContainer.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sets the playlist that a later ACTION_EXPAND or ACTION_SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast_1609617198_732419dbf5_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and falls through to
     * ERROR_SAVING with an error broadcast. A successful save returns early with SAVED and
     * ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, String saveFilename) {
        if (playlist != null &&
                saveFilename != null &&
                !"".equals(saveFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loader with one that wraps the playlist. While status is SAVING, onDestroy
            // leaves it alone, although ACTION_CANCEL still marks it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveFilename);
                return;
            } catch (IOException e) {
                // An IOException from save falls through to ERROR_SAVING below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    /**
     * Keeps the field and the persisted copy in step. Every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last step any instance
     * recorded, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status ==
                PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status ==
                PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once the service has its context. All broadcasts from this class go through it,
        // so they stay within the app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress. A running
        // or pending expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action.
     * A null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work starts, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age of playlist = 24 hours
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                // A null or empty filename never reaches loadPlaylist and is reported as
                // ERROR_LOADING.
                if (filename != null &&
                        !"".equals(filename)) {
                    Playlist playlist =
                            loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the null result, so a cancelled load is
                    // reported as CANCELLED_LOADING through ACTION_ERROR rather than as
                    // not-loaded. An expander cancelled earlier in this instance also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist == null) {
                        // A null playlist at this point carries the reason set in loadPlaylist,
                        // which is NOT_FOUND, STALE or ERROR_LOADING, in the status extra.
                        final Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction
                                (ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoaded.putExtra(EXTRA_STATUS,
                                status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME,
                                filename);
                        broadcaster.sendBroadcast(playlistNotLoaded);
                        return;
                    } else {
                        // Playlist is not null
                        if (playlist != null) {
                            final Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction
                                    (ACTION_PLAYLIST_LOADED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            playlistLoaded.putExtra(EXTRA_FILENAME,
                                    filename);
                            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(playlistLoaded);
                        }
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current one's id, title and metadata plus four
                // string arrays named by resource ids in the intent. All four ids must be
                // supplied, since a missing one defaults to 0 and getStringArray throws
                // Resources.NotFoundException for an id it cannot find.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String playlistId = source.id;
                    final int filesResId = intent.getIntExtra
                            (EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra
                            (EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra
                            (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra
                            (EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String saveFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because !"".equals(null) is true, and is
                    // then rejected inside savePlaylist as ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(saveFilename) &&
                                    intent.getBooleanExtra
                                            (
                                                    EXTRA_SAVE_AFTER_EXPANDING,
                                                    false
                                            );

                    Playlist playlist = null;
                    // A cancel that arrived before this point stops the work before any resources
                    // are read, and reports the source id.
                    if (cancelled) {
                        setStatus(PlaylistStatus
                                .CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(source
                                    .id,
                                    source
                                            .title);
                            if (expander != null) {
                                String[] files = resources.getStringArray
                                        (filesResId);
                                String[] titles = resources.getStringArray
                                        (titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descResId);
                                String[] types = resources.getStringArray
                                        (typesResId);
                                expander.author = source.author;
                                expander.imageUrl = source.imageUrl;
                                expander.description = source.description;
                                expander.language = source.language;
                                playlist = expander
                                        .expand(files, titles,
                                                descriptions, types
                                        )
                                        .build();
                            }
                        }
                    }
                    // An expander cancelled mid-expansion wins over any playlist it returned,
                    // which is then discarded.
                    if (expander != null &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        // EXPANDED is persisted and AudioService notified before currentPlaylist
                        // changes and the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Playlist is not null
                        if (playlist != null) {
                            final Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction
                                    (ACTION_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent
                                    .CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(playlistExpanded);
                        }
                        // The save runs on this same worker thread, so its SAVED or error
                        // broadcast follows the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        // Reached when getResources returned null or build gave null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. A null currentPlaylist or a
                // missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while
     * onHandleIntent is busy with an earlier intent. The flags are set before stopSelf, so a load
     * or expand in progress can see them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Cancel loading
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super queues every intent for onHandleIntent, including ACTION_CANCEL, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
