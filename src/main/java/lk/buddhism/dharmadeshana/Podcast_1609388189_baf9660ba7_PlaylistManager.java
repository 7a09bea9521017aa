/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. LOAD reads a file through a PlaylistLoader, rejects it if it is older than
 * a maximum age, and publishes it as the static current playlist. EXPAND builds a new playlist
 * from the current one plus four string-array resources, and can save it afterwards. SAVE writes
 * the current playlist. Every status change is stored both in the volatile field and under the
 * SharedPreferences key "STATUS", so the static query helpers can check progress without a service
 * instance. CANCEL is acted on in onStartCommand on the main thread, so it can flag a loader or
 * expander while a queued intent is still running.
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

public class Podcast_1609388189_baf9660ba7_PlaylistManager extends IntentService {
    /**
     * Static, so every service instance and any caller of getCurrentPlaylist share it. This class
     * replaces it only after a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. Both threads read and write them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and never cleared here, so every later LOAD or EXPAND handled by this
     * instance counts as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which must run before any broadcast method is used.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast_1609388189_baf9660ba7_PlaylistManager() {
        super("Podcast_1609388189_baf9660ba7_PlaylistManager");
    }

    /**
     * Puts a max age of 0 in the intent, which turns off the staleness check in loadPlaylist. The
     * file is loaded whatever its timestamp, unlike the one-day default used when the extra is
     * absent.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.action.LOAD", null, context, Podcast_1609388189_baf9660ba7_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the prefix shared by this class's action and broadcast names; adding
     * "broadcast.ERROR" gives the error action, for example. Extra keys use a different prefix.
     */
    public static String getPrefix() {
        return "lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is in progress, its loader is not marked cancelled. An expander is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // The check happens here rather than in onHandleIntent, which would see CANCEL only
            // after all earlier queued intents finished. Flagging the loader and expander lets
            // work already running notice the cancel.
            if ("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still handed to IntentService to be queued.
        // onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty name skips loading and falls through to ERROR_LOADING below.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // A cancel from any source (the flag, the loader or the expander) discards the
                    // result, even though loadPlaylist may already have notified AudioService.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", fileName);
                                broadcastIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        } else {
                            // The STATUS extra carries what loadPlaylist recorded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                }
                // Reached only when the file name was null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever LOAD or setCurrentPlaylist last stored. Without
                // it the result is ERROR_EXPANDING with neither a name nor an id.
                final Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    Playlist playlist = null;

                    // All four ids default to 0 and are passed directly to getStringArray, so the
                    // caller must supply real string-array ids.
                    final int filesRes = intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRes = intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descRes = intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRes = intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final boolean doSaving;
                    final String fileName = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME");

                    // A null name passes this test, so the SAVE_AFTER_EXPANDING flag is honoured,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName))
                        doSaving = intent.getBooleanExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    else
                        doSaving = false;

                    // A CANCEL received earlier ends the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the base playlist's id and title, and the other
                            // metadata is copied across before expand and build run.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (playlistExpander != null) {
                                final String[] urls = res.getStringArray(filesRes);
                                final String[] tls = res.getStringArray(titlesRes);
                                final String[] descs = res.getStringArray(descRes);
                                final String[] trackTypes = res.getStringArray(trackTypesRes);
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.imageUrl = basePlaylist.imageUrl;
                                playlistExpander.summary = basePlaylist.summary;
                                playlistExpander.link = basePlaylist.link;
                                playlist = playlistExpander.expand(urls, tls, descs, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion discards the result, even if build returned a
                    // playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }


                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify about it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers hear EXPANDED
                        // first and then SAVED or ERROR.
                        if (doSaving) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded or expanded yet, this is null and savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty name. Success returns early after the SAVED
     * broadcast. Every other path, including an IOException, ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null) {
            if (fileName != null) {
                if (!"".equals(fileName)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Kept in the field so onDestroy can see it. Because status is SAVING,
                    // onDestroy leaves it uncancelled.
                    playlistLoader = new Playlist.PlaylistLoader(playlist);
                    if (playlistLoader == null)
                        return;

                    try {
                        playlistLoader.save(this, fileName);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(fileName);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns null on a stale file, a missing file, an IO error or a cancel, and records which one
     * in status for the caller. A cancel without failure leaves status at LOADING.
     */
    private Playlist loadPlaylist(String aFileName, long aMaxAgeMilliSecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return playlist;

        try {
            // The current time is taken before the load starts. With the one-day default of
            // 86400000 ms, a timestamp 90000000 ms old gives an age above the limit, so the result
            // is STALE. A timestamp in the future also gives STALE.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, aFileName);

            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                final long age = now - playlistLoader.timestamp;

                // A max age of zero or less turns off the freshness check.
                if (aMaxAgeMilliSecs > 0) {
                    if (age < 0 || age > aMaxAgeMilliSecs) {
                        // it was too old
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent checks for a cancel.
                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist aCurrentPlaylist) {
        currentPlaylist = aCurrentPlaylist;
    }

    private void putStatus(final String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the value is stored by the time setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. Any other value is a name that putStatus
     * wrote and valueOf turns back into the enum.
     */
    static PlaylistStatus getStatus(final ContextWrapper aContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = aContext.getSharedPreferences("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statString);
            }
        }

        return result;
    }

    /**
     * The field feeds the STATUS extra in broadcasts, and the stored copy feeds the static
     * queries.
     */
    private void setStatus(final PlaylistStatus aStatus) {
        status = aStatus;
        putStatus("STATUS", status);
    }

    /**
     * Reads the stored status, which stays as last written even after the service stops.
     */
    static boolean isExpanding(final ContextWrapper aContext) {
        return (getStatus(aContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy because an expansion can end in a save.
     */
    static boolean isBusySaving(final ContextWrapper aContext) {
        final PlaylistStatus status = getStatus(aContext);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isBusyLoading(final ContextWrapper aContext) {
        final PlaylistStatus status = getStatus(aContext);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra carries the status set just before, such as CANCELLED_LOADING. The name and
     * id are added only when they are non-null.
     */
    private void broadcastError(final String fileName, final String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcastIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", fileName);
        if (playlistID != null)
            broadcastIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
