/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A load reads a
 * stored playlist by name and may reject it as stale by age. An expand builds a fuller playlist
 * from the current one plus four string-array resources, and a save writes the current playlist
 * under a name. A successful load or expand is kept in the static currentPlaylist, so expand and
 * save only work after a load or setCurrentPlaylist has filled it. Every status change is also
 * committed to shared preferences, which lets the static readStatus helpers answer without a
 * service instance, while a cancel request is caught in onStartCommand on the main thread and
 * flips volatile fields the worker checks.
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

public class Podcast_1609616862_1d0ea41ec3_PlaylistManager extends IntentService {

    /**
     * Shared across instances and threads; replaced after each successful load or expand, and read
     * by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These four are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel request it stays set for the rest of this service instance, so later
     * queued loads and expands in the same instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save; savePlaylist replaces it, so cancel and
     * onDestroy reach only the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Created in onCreate; every broadcast goes through it, so only receivers in this app's
     * process see the results.
     */
    private LocalBroadcastManager broadcaster;

    private static final String SHAREDPREFS_NAME = "lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PREFIX = "lk.buddhism.dharmadeshana.PlaylistManager.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always sends 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_EXTRA_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;   // 24 hours
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    static void setCurrentPlaylist(Playlist plist) {
        currentPlaylist = plist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when the preferences or the key
     * are absent; the stored string is the enum name, turned back by valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        String statusStr = PlaylistStatus.UNKNOWN.name();
        PlaylistStatus status;
        SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            status = PlaylistStatus.UNKNOWN;
        } else {
            if (!prefs.contains(SHARED_PREF_STATUS)) {
                status = PlaylistStatus.UNKNOWN;
            } else {
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, statusStr));
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds a load request for the given asset name with a max age of 0, so loadPlaylist accepts
     * the stored playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String datafilesAssetName) {
        final Intent intent = new Intent(Podcast_1609616862_1d0ea41ec3_PlaylistManager.ACTION_LOAD, null, context, Podcast_1609616862_1d0ea41ec3_PlaylistManager.class);
        intent.putExtra(Podcast_1609616862_1d0ea41ec3_PlaylistManager.EXTRA_FILENAME, datafilesAssetName);
        intent.putExtra(Podcast_1609616862_1d0ea41ec3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Carries the current status name so receivers can tell ERROR_LOADING, CANCELLED_LOADING,
     * ERROR_SAVING and the other failure states apart; filename and playlist id are attached only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        final String action = BROADCAST_ERROR;
        intent.setAction(action);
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

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        final String action = BROADCAST_SAVED;
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Updates the in-memory field first, then persists it, so the instance and the static readers
     * agree once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save the new status to shared preferences
        saveStatus(SHARED_PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so a readStatus call right after
                // setStatus sees the new value.
                editor.commit();
            }
        }
    }

    public Podcast_1609616862_1d0ea41ec3_PlaylistManager() {
        super("Podcast_1609616862_1d0ea41ec3_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is cancelled, by
        // marking its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread as the intent arrives, so a cancel takes effect while
            // onHandleIntent is still busy with an earlier request.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here and later reaches onHandleIntent, which ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // This intent needs the filename to be supplied as the
                // extra field
                final String codename = intent.getStringExtra(EXTRA_FILENAME);
                // And the upper-limit for the age of the playlist, if any
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXTRA_MAX_AGE_MILLISECS);
                // A missing or empty name fails at once with ERROR_LOADING; the error broadcast
                // then carries no filename when it was null.
                if(codename == null || "".equals(codename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(codename, null);
                    return;
                }
                Playlist plist = null;
                plist = loadPlaylist(codename, maxAgeMillis);
                // Checked after loadPlaylist returns because a cancel can arrive mid-load; a
                // cancel wins over any result, even a loaded playlist.
                if(cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(codename, null);
                    return;
                }
                // loadPlaylist has already set FRESH here; currentPlaylist is set before the
                // broadcast so a receiver can fetch it with getCurrentPlaylist.
                if(plist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = plist;
                    loadedIntent.putExtra(EXTRA_FILENAME, codename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                } else {
                    // The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, codename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a playlist from an earlier load or setCurrentPlaylist this fails with
                // ERROR_EXPANDING and an error broadcast carrying only the status.
                Playlist currentPlist = currentPlaylist;
                if(currentPlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlist.id;
                // The four ids default to 0 when absent; the caller must supply real string-array
                // resource ids for getStringArray to find.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String outCodeName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // The save flag is read only when the output name isn't the empty string; with a
                // null name the flag is still read, and savePlaylist then reports ERROR_SAVING.
                if(!"".equals(outCodeName)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist plist = null;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlist.id);
                    return;
                } else {
                    Resources res;
                    // The expander is kept in the field, not a local, so a cancel or onDestroy
                    // arriving during expand can reach it.
                    if(currentPlist != null && (res = getResources()) != null && (
                            expander = new Playlist.PlaylistExpander(currentPlist.id, currentPlist.title)) != null) {
                        String[] filenames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.title = currentPlist.title;
                        expander.defaultArtist = currentPlist.defaultArtist;
                        expander.defaultAlbum = currentPlist.defaultAlbum;
                        expander.defaultYear = currentPlist.defaultYear;
                        // The expander starts from the current playlist's id and title and copies
                        // its default artist, album and year before expanding with the four
                        // arrays.
                        plist = (expander.expand(filenames, titles, descriptions, trackTypes)).build();
                    }
                }
                // A cancel during expand discards any built playlist; the error broadcast uses the
                // id captured before expanding.
                if(expander != null && expander.isCancelled()) { // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Order here: status becomes EXPANDED, AudioService is told, currentPlaylist is
                // swapped and the broadcast sent, and only then the optional save runs, moving
                // status on to SAVING and then SAVED or ERROR_SAVING.
                if(plist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(plist);
                    if(plist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = plist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    if(saveAfterExpanding) {
                        savePlaylist(plist, outCodeName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or empty name ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist plist = currentPlaylist;
                final String codename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(plist, codename);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on every failure path and leaves the reason in status as STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled load returns null with status still LOADING for the caller to
     * detect.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist plist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                final long time0 = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // age of the stored playlist
                    long elapsed = time0 - loader.timestamp;
                    // A max age of 0 or less skips the check. Example: with the 24-hour default of
                    // 86,400,000 ms and a stored timestamp 25 hours before time0, elapsed is
                    // 90,000,000, so the result is STALE; a timestamp later than time0 gives a
                    // negative elapsed and is also STALE.
                    if (maxAgeMillis > 0) {
                        if(elapsed < 0 || elapsed > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return plist;
                        }
                    }
                    plist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(plist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND, apart from other I/O errors, which give
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return plist;
    }

    /**
     * On success sets SAVED and broadcasts BROADCAST_SAVED with the name; a null playlist, a null
     * or empty name, or an IOException all fall through to ERROR_SAVING and an error broadcast
     * carrying the name.
     */
    private void savePlaylist(Playlist plist, String filename) {
        if(plist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while status is SAVING means onDestroy won't cancel this write.
            loader = new Playlist.PlaylistLoader(plist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
