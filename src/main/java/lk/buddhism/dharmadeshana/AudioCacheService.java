/*
 * Tracks cached audio downloads in an AudioCacheMap per named cache file and hands the work to
 * other services by intent: FileDownloader is given URIs to fetch, AudioCacheSaver and
 * AudioCacheLoader are given cache filenames to save or load, and AudioCacheUpdater is sent
 * SET_DOWNLOADED for completions that belong to a cache other than the current one. Four
 * local-broadcast receivers turn their results into state changes and re-broadcast them as
 * AudioCache actions. A static map shares cache maps by filename. A download() that passes the
 * pending check raises a foreground count that a finished, cancelled or failed download lowers; at
 * zero, unsaved changes are saved and the foreground notification is removed.
 */
package lk.buddhism.dharmadeshana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheContract by delegating item queries to the map in the cache field; when
 * that field is null the calls return fallbacks such as -1, NONE, an empty item, false or an empty
 * string.
 */
public class AudioCacheService extends Service implements AudioCacheContract {

    /**
     * Each FileDownloader event names a URI and the cache filename that was current when the
     * download began. An event counts when that filename is still current or the URI is in the
     * current map, so downloads started before a switch still reach their item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.AUDIO_CACHE_FILENAME");
            // A download started under another cache file, or an event without the filename extra,
            // gives false here.
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Events for a URI unknown to the current map that were started under another
                    // cache are dropped.
                    if (!isCurrent && !cache.contains(fromUri))
                        return;

                    String toPath = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Re-adding a URI that is already pending has no effect, since the set holds
                    // each URI once.
                    addPending(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item downloaded in the current map; if autoplay was requested, the
                    // AUTOPLAY_INTENT PendingIntent is sent once the file is in place, and a
                    // cancelled PendingIntent is ignored.
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The operation failed; ignore
                                }
                            }
                        }

                        // Read before the removal below, which would otherwise make
                        // isPending(fromUri) false. A current-cache download releases the
                        // foreground count even if it never entered the set;
                        // releaseForegroundNotification clamps the count at zero.
                        boolean isPending = (isCurrent || isPending(fromUri));

                        // The set goes back to null when it empties, so null means no pending
                        // downloads.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (isPending) {
                            releaseForegroundNotification();
                        }
                    }

                    // Runs for every download started under another cache file, whether or not the
                    // current map also knows the URI, so that file's own record is updated as
                    // well.
                    if (!isCurrent) {
                        // If this is not the current cache, then just update the item
                        String toPath = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.TO_PATH");

                        if (cacheFilename == null || cacheFilename.isEmpty()
                            || fromUri == null || fromUri.isEmpty()
                            || toPath == null || toPath.isEmpty())
                            return;

                        // All original extras are copied first, then AUDIO_CACHE_FILENAME, KEY and
                        // PATH are set so they override any copied values.
                        // AudioCacheUpdaterReceiver listens for the updater's SAVED, CANCELLED and
                        // ERROR broadcasts.
                        Intent updateIntent = new Intent(
                                "lk.buddhism.dharmadeshana.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null)
                            updateIntent.putExtras(intent.getExtras());

                        updateIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updateIntent.putExtra("lk.buddhism.dharmadeshana.extra.KEY", fromUri);
                        updateIntent.putExtra("lk.buddhism.dharmadeshana.extra.PATH", toPath);

                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !cache.contains(fromUri))
                        return;

                    // Both sizes default to 0 when the extras are absent.
                    long progressBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        // Takes the text after the last separator, trying '/' and then '\\'. For
                        // example, "/sdcard/audio/talk.mp3" has its last '/' at index 13, so
                        // substring(14) gives "talk.mp3"; a path with no separator is shown whole.
                        int fileNameIdx = toPath.lastIndexOf('/');
                        if (fileNameIdx < 0) {
                            fileNameIdx = toPath.lastIndexOf('\\');
                        }

                        filename = 0 <= fileNameIdx ? toPath.substring(1 + fileNameIdx) : toPath;
                    }

                    // Reuses the shared builder with this file's name and a determinate bar; the
                    // byte counts are cast to int because setProgress takes ints. Posting under
                    // the same id as startForeground replaces the foreground notification in
                    // place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !cache.contains(fromUri))
                        return;

                    // The status is set for any tracked URI, but only a pending or current-cache
                    // download lowers the foreground count.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        releaseForegroundNotification();
                    }
                }
            }

            else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !cache.contains(fromUri))
                        return;

                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String error = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");

                    // A non-empty message goes out in the ERROR_MESSAGE extra of the service's
                    // ERROR broadcast; otherwise FILE is empty.
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE", error);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        releaseForegroundNotification();
                    }
                }
            }

        }
    }

    /**
     * Acts only on the save recorded in savingFilename. Every outcome clears that name so
     * startSaver can save it again, then starts a loader for any filename waiting in
     * pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;

                // Uses the save's start time, not now: if a save starts at 1000 ms, a status
                // change at 1500 ms sets lastActivityTime to 1500, and the save ends at 2000 ms,
                // then lastSavedTime is 1000 and hasPendingChanges stays true, so the change made
                // during the save is written by a later save.
                lastSavedTime = savingStartTime;

                broadcastSaved(filename);

                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoader(pendingFilename);
                    pendingFilename = "";
                }
            }

            else if ("lk.buddhism.dharmadeshana.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;

                broadcastCancelled(filename);

                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoader(pendingFilename);
                    pendingFilename = "";
                }
            }

            else if ("lk.buddhism.dharmadeshana.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;

                broadcastError();

                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoader(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * A MERGE_AND_DELETE flag marks loads started by loadIfNotFound, which fold another cache file
     * into the current one; other loads come from startLoader and are matched against
     * loadingFilename or currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;

                boolean mergeAndDelete = intent.getBooleanExtra("lk.buddhism.dharmadeshana.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean filenameNotFound = true;
                    // The loaded map is looked up by name in the static caches; nothing happens if
                    // the name is the current one or no map is registered for it.
                    if (filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap cache = getCache(filename);
                        if (cache != null) {
                            // Listeners are rewired so status changes and deletes in the loaded
                            // map reach this service.
                            cache.deleteListener = deleteListener;
                            cache.statusListener = cacheStatusListener;

                            // Skipped when the loaded map already is the current one, which would
                            // merge a map with itself.
                            if (cache != AudioCacheService.this.cache
                                    && AudioCacheService.this.cache != null) {
                                // Merge the cache items
                                cache.merge(AudioCacheService.this.cache);
                            }
                            AudioCacheService.this.cache = cache;

                            // The loaded map becomes current and is registered under
                            // currentFilename, so from now on its contents are saved under the
                            // current cache name.
                            putCache(currentFilename, AudioCacheService.this.cache);

                            // Delete specified cache file
                            File file = getFileStreamPath(filename);
                            final String absolutePath = file.getAbsolutePath();
                            if (file.exists()) {
                                // The old cache file is deleted in the background; the callback
                                // ignores the outcome.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                    }
                                });

                                task.execute(absolutePath);
                            }

                            // Flagging the name as not found stops loadIfNotFound from loading it
                            // again, and removing it from caches drops the old name's entry.
                            markNotFound(AudioCacheService.this, filename);
                            if (caches != null)
                                caches.remove(filename);

                            filenameNotFound = false;
                        }
                    }

                    if (filenameNotFound)
                        return;

                    // Counts as activity so hasPendingChanges turns true and the merged map is
                    // written at the next save.
                    lastActivityTime = System.currentTimeMillis();

                    broadcastLoaded(filename);
                }
                else {
                    // A load finishing after the service switched to another file is ignored.
                    if (!filename.equals(currentFilename))
                        return;

                    // switchCache picks up the map registered under this name and passes the map
                    // in use until now to its merge.
                    switchCache(filename, true);

                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    lastActivityTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    // Clearing loadingFilename lets a later startLoader for this name run.
                    loadingFilename = "";
                }
            }

            else if ("lk.buddhism.dharmadeshana.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // Only the load tracked in loadingFilename is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            else if ("lk.buddhism.dharmadeshana.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("lk.buddhism.dharmadeshana.extra.MERGE_AND_DELETE", false);
                // A file missing for a merge-and-delete load is flagged so loadIfNotFound will not
                // try it again; no error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // A missing file for an ordinary load is reported as an error and frees
                    // loadingFilename.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            else if ("lk.buddhism.dharmadeshana.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("lk.buddhism.dharmadeshana.extra.MERGE_AND_DELETE", false);
                // Failed merge-and-delete loads are not reported; loadingFilename is never set for
                // them, as loadIfNotFound starts the loader directly.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Results are keyed by URI in the KEY extra. Any outcome for a URI that is still pending
     * removes it and lowers the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                String toPath = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.PATH");

                // Same autoplay handling as the downloader's DOWNLOADED branch, using the extras
                // copied into the update intent.
                boolean autoplay = intent.getBooleanExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // The operation failed; ignore
                        }
                    }
                }

                // Unlike the downloader's DOWNLOADED branch, only a URI in the pending set
                // releases the foreground count here, while DOWNLOADED is broadcast either way.
                boolean isPending = false;
                if (isPending(key)) {
                    isPending = true;

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                }

                broadcastDownloaded(key, toPath);

                if (isPending) {
                    releaseForegroundNotification();
                }
            }

            else if ("lk.buddhism.dharmadeshana.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // Cancels and errors for URIs that are not pending need no cleanup and are
                // dropped.
                if (!isPending(key)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                releaseForegroundNotification();
            }

            else if ("lk.buddhism.dharmadeshana.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (!isPending(key)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                releaseForegroundNotification();
            }
        }
    }

    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through this
     * app-local manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Maps cache filenames to their in-memory maps across service instances; created lazily by
     * putCache as a ConcurrentHashMap and read by the static getCache.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Millisecond timestamps: lastActivityTime moves on each status change or load, lastSavedTime
     * is the start time of the last completed save, and savingStartTime is when the save in flight
     * began; hasPendingChanges compares the first two.
     */
    private long lastActivityTime;
    private long lastSavedTime;
    private long savingStartTime;

    /**
     * The current map; null only after onDestroy.
     */
    private AudioCacheMap cache;

    /**
     * Number of download() calls still holding the foreground notification;
     * releaseForegroundNotification keeps it at zero or above.
     */
    private int foregroundCount;

    /**
     * Name of the cache file the current map belongs to; an empty string means none has been
     * chosen, which switchTo handles separately.
     */
    private String currentFilename = "";

    /**
     * URIs with a download in progress; null instead of an empty set.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A cache filename waiting to be loaded; each saver outcome starts its load. An empty string
     * means none.
     */
    private String pendingFilename = "";

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in flight, or empty; while set, startSaver skips a second save of the
     * same name.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the ordinary load in flight, or empty; startLoader skips a second load of the
     * same name while set.
     */
    private String loadingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional outside listener that cacheStatusListener forwards each status change to after
     * broadcasting it.
     */
    private StatusListener statusListener;

    /**
     * Each broadcast helper below builds an AudioCache action intent tagged CATEGORY_DEFAULT, like
     * the filters this service registers, and sends it through broadcastManager.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but FILE carries the failing URI and ERROR_MESSAGE the text;
     * both delete paths use it.
     */
    final void broadcastErrorFor(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", fromUri);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", fromUri);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", fromUri);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", fromUri);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the ArraySet on first use, in line with pendingDownloads being null when empty.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();

        pendingDownloads.add(uri);
    }

    /**
     * A null URI or an absent set counts as not pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Saves the current map under the given name; switchTo uses it to write the outgoing map
     * before replacing it.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Ignores an empty name, a null map or a name already being saved. The intent carries only the
     * filename, so the map is registered in caches under that name first. savingStartTime is later
     * copied into lastSavedTime by the saver receiver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            saveIntent.putExtra("lk.buddhism.dharmadeshana.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * Skips an empty name or one already loading; AudioCacheLoaderReceiver clears loadingFilename
     * when the result arrives. A name waiting in pendingFilename is cleared once its load starts.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Makes the map registered under filename current. If none is registered, an empty map of
     * getMaxCacheSize() capacity is registered in its place and a load is started; the LOADED
     * handler later finds the name equal to currentFilename and switches again with merging.
     * currentFilename is updated in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            this.cache.statusListener = cacheStatusListener;
            putCache(filename, this.cache);
            startLoader(filename);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;

            // Merging happens only when asked and when an earlier, different map exists to pass
            // in.
            if (merge && this.cache != null && cache != this.cache) {
                // Merge the cache items
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Reports deletions made by a map itself: success as DELETED, failure as an error naming the
     * file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uri, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(uri, path);
            else
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built once and reused, so text or progress set by one caller stays until the next sets it;
     * download() clears the content text before each use. The channel id matches the channel made
     * in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // Counted before startForeground. Each call must be matched by one decrement when a
        // pending download finishes, is cancelled or fails, or when download() starts none.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes one startForegroundNotification. Example: downloads A and B raise the count to 2; A
     * finishing leaves 1 and the notification stays; B finishing brings it to 0, so the current
     * map is saved if it changed and stopForeground(true) removes the notification. Extra releases
     * are clamped at zero.
     */
    private void releaseForegroundNotification() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * A null map removes the entry, since ConcurrentHashMap rejects null values; a null or empty
     * name is ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(filename, cache);
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * Attached to each map made current here. Each change counts as activity for
     * hasPendingChanges, goes out as a STATUS_CHANGE broadcast, and then reaches statusListener if
     * one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (statusListener != null)
                statusListener.onStatusChanged(filename, status);
        }
    };

    /**
     * True when activity happened after the start of the last completed save. A fresh instance has
     * both at 0, so it reports no changes.
     */
    private boolean hasPendingChanges() {
        return lastActivityTime > lastSavedTime;
    }

    /**
     * Stores a "notfound_" + filename flag in the private preferences file that loadIfNotFound
     * reads; apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * With a live instance, saves directly. Otherwise starts the service with SAVE_CACHE and
     * ONLY_IF_CHANGED but no filename, so onStartCommand falls back to currentFilename; a freshly
     * created instance has an empty name and no changes, so nothing is saved then.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        }
        else {
            Intent saveIntent = new Intent(
                    "lk.buddhism.dharmadeshana.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("lk.buddhism.dharmadeshana.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    /**
     * The map is made before onCreate runs; its status listener is attached in onCreate.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
    }



    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed before any receiver below is registered.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; this one is low importance, hidden on the lock
        // screen and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the constructor's map only if it was cleared or is the shared EMPTY instance,
        // then attaches the status listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered once, guarded by its null field; the saver and loader
        // registrations also reset their in-flight names so nothing counts as being saved or
        // loaded.
        if (downloaderReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
            playerFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADING");
            playerFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
            playerFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
            playerFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, playerFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("lk.buddhism.dharmadeshana.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("lk.buddhism.dharmadeshana.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("lk.buddhism.dharmadeshana.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("lk.buddhism.dharmadeshana.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("lk.buddhism.dharmadeshana.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("lk.buddhism.dharmadeshana.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("lk.buddhism.dharmadeshana.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no result arrives during teardown. savingFilename is
        // cleared before saveIfChanged, so that final save is not skipped as a duplicate, though
        // its result is no longer received.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may still be held in the static caches, so its listeners are detached to stop
        // callbacks into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        String cacheFilename;

        // START and SET_ITEM only start the service; no work follows.
        if (action.equals("lk.buddhism.dharmadeshana.AudioCache.action.START")) {

        }

        else if (action.equals("lk.buddhism.dharmadeshana.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current cache name.
            cacheFilename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                cacheFilename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("lk.buddhism.dharmadeshana.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs unconditionally.
            if (!onlyIfChanged || hasPendingChanges())
                saveFile(cacheFilename);
        }

        else if (action.equals("lk.buddhism.dharmadeshana.AudioCache.action.LOAD_CACHE")) {
            cacheFilename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                cacheFilename = currentFilename;
            }

            startLoader(cacheFilename);
        }

        else if (action.equals("lk.buddhism.dharmadeshana.AudioCache.action.SET_ITEM")) {

        }

        else if (action.equals("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("lk.buddhism.dharmadeshana.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("lk.buddhism.dharmadeshana.AudioCache.action.DELETE")) {
            // The FROM_URI extra names the item whose file is deleted, not a cache file.
            String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
            deleteCache(filename);
        }

        // With START_NOT_STICKY the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Gets the capacity used for new cache maps.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * STATUS carries the enum constant's name, which CacheItem.CacheState.valueOf turns back into
     * the constant; FILE carries the name the map reported.
     */
    private void broadcastStatusChange(String filename, CacheItem.CacheState status) {
        // Broadcast that the cache has changed
        Intent intent = new Intent();
        intent.setAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.STATUS", status.name());
        intent.putExtra("lk.buddhism.dharmadeshana.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final int getProgress(String filename) {
        return cache != null ? cache.getProgress(filename) : -1;
    }

    public final void setProgress(String filename, int progress) {
        if (cache != null)
            cache.setProgress(filename, progress);
    }

    public final void setProgressWithStatus(String filename, int progress, CacheItem.CacheState status) {
        if (cache != null)
            cache.setProgress(filename, progress, status);
    }

    @Override
    public final CacheItem.CacheState getStatus(String filename) {
        return cache != null ? cache.getStatus(filename) : CacheItem.CacheState.NONE;
    }

    public final void setStatus(String filename, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(filename, status);
    }

    /**
     * Does nothing for the current name. With no current name yet, the new file's map takes over
     * and merges the items gathered so far. Otherwise the current map is registered and saved
     * under its own name first, which must precede switchCache because saveFile reads the cache
     * field that switchCache replaces. If cache is null, it switches without saving.
     */
    public final void switchTo(String filename) {
        if (filename.length() <= 0)
            return;

        if (cache != null) {
            if (filename.equals(currentFilename)) {
                // It is the current cache. Do nothing.
                return;
            } else {
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No current cache; switch and merge into the new one
                    switchCache(filename, true);
                    return;
                }

                // Save changes to the current cache.
                putCache(currentFilename, cache);

                // Save to disk
                saveFile(currentFilename);
            }
        }

        switchCache(filename, false);
    }

    /**
     * Keeping is stored as the map's downloaded flag.
     */
    public final void setKeep(String filename, boolean keep) {
        if (cache != null)
            cache.setDownloaded(filename, keep);
    }

    public final boolean requestDownload(String fromUri, boolean autoplay) {
        return download(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when a download is started, already pending or the file already exists, and
     * false when there is no map, no URI or no storage.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Returns before the count is raised, so one pending URI holds one count.
        if (isPending(fromUri))
            return true;

        // The count is raised before any check, so every early return below must release it.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);

        if (cache == null) {
            releaseForegroundNotification();
            return false;
        }

        if (fromUri == null || fromUri.length() <= 0) {
            releaseForegroundNotification();
            return false;
        }

        // With overwrite unset, an item whose file is still on disk is reported as already cached
        // and marked READY; if the recorded file is gone, it is downloaded again.
        if (!overwrite && cache.hasFile(fromUri)) {
            // The item may already have been downloaded
            String toPath = cache.getFilePath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                releaseForegroundNotification();
                return true;
            }
        }

        if (!StorageUtils.isStorageAvailable()) {
            releaseForegroundNotification();
            return false;
        }

        // Marked QUEUED before the directory and path are set up; the DOWNLOADING event later
        // moves it on.
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        File destDir = new File(cache.getDirectory());
        destDir.mkdirs();
        String toPath = cache.createFilePath(fromUri);

        cache.setFilePath(fromUri, toPath);

        Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
        fileDownloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", fromUri);
        fileDownloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.TO_PATH", cache.getFilePath(fromUri));
        fileDownloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.ACCEPT_HEADER", "audio/*");
        fileDownloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver compares this name from the downloader's broadcasts with
        // currentFilename to tell whether the download belongs to the cache still in use.
        fileDownloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUDIO_CACHE_FILENAME", currentFilename);
        fileDownloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            fileDownloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        fileDownloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        fileDownloadIntent.putStringArrayListExtra("lk.buddhism.dharmadeshana.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(fileDownloadIntent);

        // The count stays raised after returning; an end-of-download branch in one of the
        // receivers releases it.
        addPending(fromUri);

        return true;
    }

    /**
     * Starts a merge-and-delete load of another cache file unless preferences flag it as missing
     * or it is the current file. loadingFilename is not set, so this load is not deduplicated
     * against startLoader.
     */
    public final void loadIfNotFound(String filename) {

        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFilename)) {
                // File hasn't been noted to not exist.
                // Start a background load of the cache from disk, and then merge with (and delete) this one.
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FILENAME", filename);
                loadIntent.putExtra("lk.buddhism.dharmadeshana.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Returns false when there is no map, no URI, no storage or no file for the URI. An empty
     * recorded path returns true with nothing changed. A file on disk is deleted in the background
     * and the outcome broadcast later; a file already gone just has its item marked not downloaded
     * and READY, without a broadcast.
     */
    public final boolean deleteCache(String uri) {

        if (cache == null)
            return false;

        if (uri == null || uri.length() <= 0)
            return false;

        if (!StorageUtils.isStorageAvailable()) {
            return false;
        }

        if (!cache.hasFile(uri)) {
            return false;
        }

        final String filename = cache.getFilePath(uri);
        if (filename == null || filename.length() <= 0) {
            return true;
        }

        File file = new File(filename);
        if (file.exists()) {
            final String key = uri;
            final AudioCacheMap itemCache = cache;
            // The callback runs after the background delete and updates the map that held the
            // item when the delete started. The item stays in the map, marked not downloaded and READY.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleted) {
                        itemCache.setDownloaded(key, false);
                        itemCache.setStatus(key, CacheItem.CacheState.READY);

                        broadcastDeleted(key, filename);
                    }
                    else {
                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filename));
                    }
                }
            });

            task.execute(filename);
        }
        else {
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, CacheItem.CacheState.READY);
        }

        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, by asking FileDownloader to stop the URI.
     * Pending state and the foreground count are left to the CANCELLED branch of
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {

        if (cache == null)
            return;

        if (uri == null || uri.length() <= 0) {
            return;
        }

        CacheItem.CacheState status = cache.getStatus(uri);
        boolean canCancel = status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
        if (canCancel) {
            Intent cancelIntent = new Intent(
                    "lk.buddhism.dharmadeshana.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", uri);
            cancelIntent.putExtra("lk.buddhism.dharmadeshana.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }

    /**
     * The getters below read the current map and fall back to an empty item, false or an empty
     * string when it is null.
     */
    public final CacheItem getCacheItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    public final boolean isCached(String uri) {
        return cache != null && cache.contains(uri);
    }

    public final boolean hasFile(String uri) {
        return cache != null && cache.hasFile(uri);
    }

    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    public final String getCachedName(String uri) {
        return cache != null ? cache.getCachedName(uri) : "";
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }
}
