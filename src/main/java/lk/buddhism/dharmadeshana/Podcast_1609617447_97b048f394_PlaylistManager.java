/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored Playlist and may
 * reject it as stale. EXPAND builds a larger Playlist from the most recently loaded one plus four
 * string-array resources. SAVE writes the most recently loaded Playlist to a file. Each step
 * records a PlaylistStatus through setStatus, which updates the volatile field and also persists
 * the name to shared preferences, so static helpers such as isLoadingOrExpanding can query it.
 * Results go out as local broadcasts, and the static lastPlaylist links the calls: EXPAND and SAVE
 * act only on what an earlier LOAD or EXPAND left there.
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
 * PlaylistManager is an IntentService that loads, expands, and saves Playlists in the background.
 * Pass LOAD/EXPAND/SAVE Intents into the PlaylistManager via the context.startService(intent) method.
 */
public class Podcast_1609617447_97b048f394_PlaylistManager extends IntentService {
    /**
     * Every action string is built on this prefix, and getActionPrefix exposes it to other
     * classes.
     */
    private static final String ACTION_PREFIX = "lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.";
    /**
     * Shared-preferences key under which setStatus stores the status enum's name and readStatus
     * reads it back.
     */
    private static final String STATUS_PREF = "STATUS";
    private static final String BROADCAST_PREFIX = "lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager.broadcast.";

    /**
     * Status code broadcast with intent
     * {@value #BROADCAST_PLAYLIST_NOT_LOADED}.
     */
    private static final String EXTRA_STATUS = "lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS";
    /**
     * Boolean extra for EXPAND; when true and the filename is not empty, the expanded playlist is
     * then saved to that file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Long extra for LOAD; a value of 0 or less turns off the age check, and when the extra is
     * absent onHandleIntent uses 24 hours (86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME";
    /**
     * The four *_RES_ID extras carry string-array resource ids that EXPAND reads as files, titles,
     * descriptions and track types, in that order.
     */
    private static final String EXTRA_FILES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * ID of playlist for which broadcast is being sent
     */
    private static final String EXTRA_PLAYLIST_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * onHandleIntent dispatches on these actions; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Sent when a Playlist has been loaded
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Sent when a Playlist could not be loaded
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Sent when an error occurred. Parameters are EXTRA_STATUS
     * and optionally EXTRA_FILENAME or EXTRA_PLAYLIST_ID
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Sent when a Playlist has been expanded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Sent after a successful save, carrying EXTRA_FILENAME.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";


    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. The status starts as UNKNOWN for each instance,
     * even though the persisted copy may still hold a value from an earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with the static getters;
     * EXPAND and SAVE read it, while LOAD and EXPAND replace it.
     */
    private static Playlist lastPlaylist = null;

    public Podcast_1609617447_97b048f394_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast_1609617447_97b048f394_PlaylistManager.class.getSimpleName());
    }

    /**
     * build an ACTION_LOAD Intent to tell PlaylistManager to load a stored Playlist
     */
    static Intent buildPlayIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1609617447_97b048f394_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age limit of 0 makes loadPlaylist skip the staleness check, so any stored copy is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * try to load the specified playlist
     *
     * @return null if the playlist is missing, stale, cannot be read, or if loading was cancelled
     */
    private Playlist loadPlaylist(String filename, long millisecsAgeLimit) {
        // Stored in the field so that onStartCommand and onDestroy can mark this load cancelled
        // from the main thread.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before load runs, so the age is measured from when loading
                // started.
                final long nowMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    if (millisecsAgeLimit > 0) {
                        // Example: with a limit of 86,400,000 ms and a file stamped 25 hours ago,
                        // the age is 90,000,000 ms, which exceeds the limit, so the status becomes
                        // STALE and null is returned. A timestamp in the future gives a negative
                        // age and is also treated as STALE.
                        final long playlistAgeMillisecs = nowMillisecs - playlistLoader.timestamp;
                        final boolean tooYoungToDie = playlistAgeMillisecs < 0;
                        final boolean tooOldToContinue = playlistAgeMillisecs > millisecsAgeLimit;
                        if (tooYoungToDie || tooOldToContinue) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // A cancelled load skips this block without setting a status; a failed one
                    // sets ERROR_LOADING below.
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the new playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, kept apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read last saved status from shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper aContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must use the same preferences name as saveStatusPref. If the stored string is not a
        // PlaylistStatus name, valueOf throws IllegalArgumentException.
        SharedPreferences prefs = aContext.getSharedPreferences("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            String unknown = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(unknown);
        }
        return result;
    }

    /**
     * broadcast that Playlist has been saved
     * @param filename name of playlist file or null
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Relies on broadcastManager, which onCreate sets.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcast an error
     * @param filename name of playlist file or null
     * @param playlistId Id of playlist or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers call setStatus first to choose the status
        // that is reported.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save current status in shared preferences
     */
    private void saveStatusPref(String statusPref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("lk.buddhism.dharmadeshana.Podcast_1609617447_97b048f394.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusPref, status.name());
                // commit writes synchronously, so the new status is stored before the worker goes
                // on to its next step.
                editor.commit();
            }
        }
    }

    /**
     * set the most recently loaded Playlist
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * save the specified playlist to permanent storage
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (nothing loaded yet) or a null or empty filename fails at once with
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field; while the status is SAVING, onDestroy leaves this loader alone,
        // though a CANCEL intent still flags it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * set internal status and save it in shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        // Every status change goes through here, so the field and the stored preference stay in
        // step.
        this.status = status;
        saveStatusPref(STATUS_PREF, status);
    }

    /**
     * @return null if no Playlist has been loaded yet
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Is the last saved status of the PlaylistManager EXPANDING?
     */
    static boolean isExpanding(ContextWrapper aContext) {
        return readStatus(aContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the last saved status of the PlaylistManager LOADING or EXPANDING?
     */
    static boolean isLoadingOrExpanding(ContextWrapper aContext) {
        // These helpers read the persisted status rather than the field, so any ContextWrapper can
        // call them without a service instance.
        PlaylistStatus status = readStatus(aContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the last saved status of the PlaylistManager SAVING or EXPANDING?
     */
    static boolean isSavingOrExpanding(ContextWrapper aContext) {
        PlaylistStatus status = readStatus(aContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING the loader is not flagged, so a save in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the extra is absent; buildPlayIntent always
            // passes 0.
            long millisecsAgeLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            final String extrasPlaylistId = null;
            if (filename != null && !"".equals(filename)) {
                // load the Playlist from the file
                Playlist playlist = loadPlaylist(filename, millisecsAgeLimit);
                // Cancellation is checked first, since a cancelled load also returns null. A
                // cancelled expander left over from an earlier EXPAND in this instance also makes
                // the load report CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, extrasPlaylistId);
                } else if (playlist != null) {
                    // notify interested parties that Playlist can be shown
                    if (playlist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is set before sending, so receivers that call
                        // getLastPlaylist see the new playlist.
                        lastPlaylist = playlist;
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bIntent);
                    }
                } else {
                    Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    bIntent.putExtra(EXTRA_STATUS, status.name());
                    bIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bIntent);
                }
            } else {
                // A null or empty filename is reported as ERROR_LOADING through BROADCAST_ERROR,
                // not through PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, extrasPlaylistId);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // expand most recently loaded Playlist
            setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so the rest of this branch works on one playlist even if
            // setLastPlaylist changes the static field meanwhile.
            final Playlist loaded = lastPlaylist;
            if (loaded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                final String extrasPlaylistId = null;
                broadcastError(null, extrasPlaylistId);
                return;
            }
            String playlistId = loaded.id;
            // A missing resource id defaults to 0, which is not a valid id, so getStringArray
            // would throw Resources.NotFoundException; callers must pass all four ids.
            final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a null filename with the flag set gives shouldSave true, and savePlaylist
            // then ends in ERROR_SAVING; an empty filename gives false, and saving is skipped.
            final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;
            // A CANCEL received before expansion starts stops here without building anything.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (loaded != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // Stored in the field so that a CANCEL can call cancel on it while expand
                    // runs.
                    playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResourceId);
                        final String[] titles = resources.getStringArray(titlesResourceId);
                        final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        playlistExpander.title = loaded.title;
                        playlistExpander.author = loaded.author;
                        playlistExpander.description = loaded.description;
                        playlistExpander.imageUrl = loaded.imageUrl;
                        // Header fields are copied from the loaded playlist, then the four arrays
                        // are passed to expand in matching order.
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expand is reported as CANCELLED_EXPANDING even if build returned a
            // playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                if (expanded != null) {
                    // AudioService receives the expanded playlist before lastPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    lastPlaylist = expanded;
                    bIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(bIntent);
                }
                // Saving happens only after the EXPANDED broadcast, and its result is sent as a
                // separate SAVED or ERROR broadcast.
                if (shouldSave) {
                    savePlaylist(expanded, filename);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // save most recently loaded Playlist
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // SAVE writes whatever lastPlaylist holds; when nothing has been loaded, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(lastPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL can reach work already
        // running on the worker thread.
        boolean canceling = intent != null && ACTION_CANCEL.equals(intent.getAction());
        if (canceling) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Once the service stops, onDestroy cancels any loader or expander that is still
            // pending or running.
            stopSelf();
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
