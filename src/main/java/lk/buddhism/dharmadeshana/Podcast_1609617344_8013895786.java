/*
 * Shows a podcast playlist in a RecyclerView and controls playback, downloads and track info for
 * it through a bound AudioService and AudioCacheService. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by the playlist manager service, whose
 * replies arrive as local broadcasts. onStart binds both services and registers four receivers.
 * onStop saves, cancels the cache sync, unbinds and unregisters, so the service fields can be null
 * whenever a handler runs. CacheSyncTask reconciles cache entries with files and the player state,
 * while menus, buttons and the context menu send action intents to the services.
 */
package lk.buddhism.dharmadeshana;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter built in updateAdapter receives this activity three times, as its click listener,
 * its item-click listener and its context-menu listener. Clicks on rows and long-press menus
 * therefore come back to onItemClick, populateContextMenu and onContextItemSelected below.
 */
public class Podcast_1609617344_8013895786 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Runs one pass over the playlist on a background thread and brings each cache entry in line
     * with storage and with the player. It returns true when any entry was changed, and
     * onPostExecute then redraws the list. The raw AsyncTask types mean the result arrives as
     * Object and is cast back to Boolean.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // No redraw happens after cancel(true) from startCacheSync or onStop, or when the pass
            // changed nothing. The adapter is looked up fresh because updateAdapter may have
            // replaced the playlist behind it.
            if (!isCancelled() && bool && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed = false;
            // The local copy keeps one service reference for the whole pass, even if onStop sets
            // the field to null while the loop is running.
            final AudioCacheService cacheService = Podcast_1609617344_8013895786.this.cacheService;
            if (playlist != null && cacheService != null) {
                // Both settings are read once per pass. A change to storage or to the
                // auto-download preference during the pass is seen only by the next sync.
                boolean useExternalStorage = StorageUtils.isStorageAvailable();
                boolean allowDownloads = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Outside the service's playlist the current item is AudioItem.empty(). Every
                    // later check that treats a track as current also requires matches, so no
                    // track of this list is treated as current in that case.
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem audioItem = matches ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop stops at the next item once the task is cancelled. Entries already
                    // processed keep the changes made to them.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String str = item.uri;
                            boolean matches2 = item.isSameAs(audioItem);
                            // A kept entry loses its keep flag when storage is unavailable or its
                            // file is gone. A DOWNLOADED entry that is not kept is promoted to
                            // kept when its file exists, and otherwise reset to NONE. For example,
                            // keep false, state DOWNLOADED and an existing file on mounted storage
                            // lead to setKeep(true) and changed true.
                            if (cacheService.isCached(str)) {
                                CacheItem cacheItem = cacheService.getCacheItem(str);
                                if (cacheItem.keep) {
                                    if (!(useExternalStorage && isCachedFileExists(cacheItem.fileName))) {
                                        cacheService.setKeep(str, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useExternalStorage && isCachedFileExists(cacheItem.fileName)) {
                                        cacheService.setKeep(str, true);
                                    } else {
                                        cacheService.setStatus(str, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued entries go to the downloader only when auto-download is
                                // on and the item is a downloadable, non-live file; no change is
                                // recorded for that. PLAYING or STREAMING entries that are not the
                                // service's current track of this playlist are marked STOPPED. For
                                // example, an entry left STREAMING while the service plays another
                                // playlist has matches false and becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.requestDownload(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!matches || !matches2)) {
                                    cacheService.setStatus(str, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the service's current track, the cache status mirrors the
                            // player: STREAMING or PLAYING while playing, and PAUSED while paused.
                            // In any other player state the continue moves on to the next item
                            // with no status change.
                            if (matches && matches2) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState cacheState2;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService = cacheService;
                                        cacheState2 = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = cacheService;
                                        cacheState2 = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = cacheService;
                                    cacheState2 = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(str, cacheState2);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the keep and DOWNLOADED reconciliation
                    // runs. No play status is changed and no queued download is started.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item2 = playlist.getItem(i);
                        if (item2 != null) {
                            String str2 = item2.uri;
                            if (cacheService.isCached(str2)) {
                                CacheItem cacheItem2 = cacheService.getCacheItem(str2);
                                // A kept entry whose file still exists is skipped by continue, and
                                // so is a non-kept entry that is not DOWNLOADED. changed becomes
                                // true only after setKeep or setStatus has actually been called.
                                if (cacheItem2.keep) {
                                    if (useExternalStorage && isCachedFileExists(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    cacheService.setKeep(str2, false);
                                } else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useExternalStorage && isCachedFileExists(cacheItem2.fileName)) {
                                        cacheService.setKeep(str2, true);
                                    } else {
                                        cacheService.setStatus(str2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService, and
     * unregistered in onStop together with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist. NOT_LOADED falls back to expanding from resources. An ERROR whose status is
     * ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is given the new playlist only when it is bound and either has no
            // playlist or already holds the same one. A playlist from another screen that is
            // playing in the service is left untouched.
            boolean updateService = true;
            if ("lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The adopted playlist gets repeat OFF and the result of getShuffleMode, whatever
                // modes it carried from the manager.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1609617344_8013895786_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the playlist to the service, carrying
                    // over the current index and playback state. It returns early without doing so
                    // when the service holds a different playlist.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // Only this LOADED branch calls savePlaylist. The EXPANDED branch below does
                    // not, because the expand request built in startExpanding carries
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilding the options menu lets onPrepareOptionsMenu recompute whether
                    // goto_current_track is visible for the new playlist.
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            // When no saved playlist could be loaded, the list is rebuilt by expanding the
            // resource arrays. startExpanding also turns on the refresh indicator.
            if ("lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startExpanding();
                return;
            }
            if ("lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast_1609617344_8013895786_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // endRefresh runs even when the manager had no playlist to return, so an expansion
                // reply always turns the indicator off.
                endRefresh();
                return;
            }
            // A SAVED broadcast, and any action not listed, falls through with no effect. Only
            // ERROR is inspected further.
            if (!"lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant, and that exception is not caught in onReceive.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringExtra);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts. STATUS_CHANGE redraws the list. DELETED for a track
     * of this playlist shows a toast. LOADED for one of this screen's cache files starts a sync.
     * ERROR with a message shows it as a toast. DOWNLOADED, ALREADY_IN_CACHE and CANCELLED bring
     * no visible change.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // recyclerView is assigned in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                    // Deletions of URIs that are not in this playlist are ignored. The second
                    // argument 1 is Toast.LENGTH_LONG.
                    if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast_1609617344_8013895786.this, R.string.downloaded_file_deleted, 1).show();
                    }
                } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                    // Only the two cache files that onStart and cacheConnection select start a
                    // sync. A LOADED broadcast for any other file is ignored. startCacheSync
                    // cancels a sync that is still running before it starts the new one.
                    if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1609617344_8013895786_cache.dat"))) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
                    if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Toast.makeText(Podcast_1609617344_8013895786.this, errorMessage, 1).show();
                        }
                    }
                }
            } else {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            }
        }
    }

    /**
     * Player broadcasts are used only while this screen's playlist is the one held by the service.
     * Otherwise every action is dropped, so another screen's playback does not move this list or
     * its controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                    intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                    // A POSITION_CHANGED without the extra reads as 0, which puts the bar back to
                    // the start and shows the formatted zero time.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                } else {
                    // NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED change nothing here. An ERROR
                    // that carries a message replaces the text in the track_title view through
                    // setStatusText, which also keeps it for onSaveInstanceState.
                    if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        return;
                    }
                    if (!"lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
                        if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setStatusText(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, so the value is shared by every instance of this screen. populateContextMenu offers
     * the download entries only while it is true.
     */
    private static boolean showDownloadActions = true;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 means not yet resolved. onCreate fills it from ActivityUtils, and the share texts use it
     * to name the app.
     */
    int appId = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private String statusText;
    /**
     * cacheBindPending is set when bindService is called and cacheBound when onServiceConnected
     * runs. onStop unbinds when either one is set, so a bind that never connected is still
     * released.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recent sync task, kept so that startCacheSync and onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of track info dialog 2. The fetch callbacks fill them, and onSaveInstanceState
     * stores them so the dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackAlbum;
    String trackArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched for dialog 3. It is saved and restored with the
     * instance state, so a recreated progress dialog can start the fetch again in onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live-stream URL equal to it skips the metadata fetch. It is saved
     * under LastBad7Html and restored in onCreate.
     */
    volatile String lastHtml;
    /**
     * True when the track resource arrays describe a playlist that must be expanded through the
     * playlist manager. It selects the load path or the direct build in onCreate, and it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks updateAdapter and audioConnection to play track 0 once. onCreate sets it false, and no
     * other line of this class sets it to true.
     */
    private boolean autoPlayFirst;
    /**
     * Set true when the activity is retained across a configuration change, and set false again in
     * the next onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These two fields remember which sound type (1 ringtone, 2 notification, 3 alarm) and which
     * track a permission flow is for. -1 in both means no flow is pending. They live only in
     * memory and are not part of the saved instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Feature switches for the ringtone, notification and alarm context actions, checked in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * One Toast reused by setRepeatMode, so repeated taps on the repeat button update a single
     * toast instead of creating a new one each time.
     */
    private Toast toast = null;
    private boolean showShareAction = true;
    /**
     * audioBound is set by audioConnection and audioBindPending before each bindService call.
     * onStop unbinds when either is set and clears both.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    /**
     * Flipped on every blinkTask tick to toggle the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Track index to start once the service and adapter are ready; -1 means none. It comes from
     * the launch intent or the saved state and is set back to -1 after its first use.
     */
    private int autoPlayTrack = -1;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from fetch callbacks touch the views on the UI thread.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Playlist playlist;

    private int toolbarColor;
    private AudioCacheContract adapterSource;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playbackSource = PlayMode.STREAM;

    private int playerFlags = -536870913;
    private int cacheFlags = -536870913;

    /**
     * Sets up the list and restores the saved UI state, then gets a playlist. An expandable
     * playlist is requested from the playlist manager, unless a load or expansion is already
     * running. A plain one is built here from the four resource arrays. If an expansion is in
     * progress, the refresh indicator is started again.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1609617344_8013895786_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appId is an instance field that starts at -1, so this lookup runs on every create.
        if (appId == -1) {
            appId = ActivityUtils.getAppId(this);
        }
        // trackInfoPending becomes true when the restore shows a track info dialog or a fetch in
        // progress. In that case the playlist load below passes a maximum age of 0 instead of one
        // day.
        boolean trackInfoPending;
        if (bundle == null) {
            trackInfoPending = false;
        } else {
            // Each key read here is written by onSaveInstanceState. A key renamed on only one side
            // silently yields the default: false, null or 0.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // A restored status text is pushed to the track_title view straight away, before any
            // service broadcast arrives.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            // Only a not-yet-used autoplay is carried over; the intent extra is not read again, so a
            // recreated screen does not restart the track.
            autoPlayTrack = bundle.getInt("AutoPlayTrack", -1);
        }
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack from the intent. An intent without the extra
        // gives -1, meaning no autoplay.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is already loading or expanding, no new request is sent. Its reply is
        // handled by PlaylistManagerReceiver once onStart has registered it.
        if (!Podcast_1609617344_8013895786_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609617344_8013895786_track_types, R.array.Podcast_1609617344_8013895786_track_files);
            if (playlistExpandable) {
                // needRefreshAction makes onCreateOptionsMenu keep the refresh item, so the user
                // can expand the playlist again.
                needRefreshAction = true;
                long maxAge = 0L;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // The plain playlist is built synchronously from files, titles, descriptions and
                // types. It uses the same path, source, shuffle mode, repeat mode and episode
                // class that startExpanding sets, so both ways of building give playlists with the
                // same settings.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Podcast_1609617344_8013895786/podcast_playlist_17";
                Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Podcast_1609617344_8013895786_track_files, R.array.Podcast_1609617344_8013895786_track_titles, R.array.Podcast_1609617344_8013895786_track_descriptions, R.array.Podcast_1609617344_8013895786_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786_Episode";
                playlist = withTracks.build();
                // cacheService is still null at first creation, because binding happens in
                // onStart. The adapter gets the cache later from cacheConnection.
                updateAdapter();
            }
        } else {
            // After recreation the restored flags are kept. Only a fresh launch recomputes
            // expandability while a load is still in flight.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609617344_8013895786_track_types, R.array.Podcast_1609617344_8013895786_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1609617344_8013895786_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change the media volume
        // while this screen is shown.
        setVolumeControlStream(3);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
        // getRotation returns one of the Surface.ROTATION_ constants, 0 to 3. The value is kept
        // only when a default display exists.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609617344_8013895786_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names of possible parent activities come from the activity_000_classes resource
     * array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Wraps the play intent in a service PendingIntent. With flags 0, an existing PendingIntent
     * with the same request code and an equal intent is returned as it is, old extras included,
     * because intent equality ignores extras. Callers therefore pass a new RequestCodes.next()
     * value for each track.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix, a title only when it is
     * non-empty, and a PendingIntent with which the service can have the manager reload this
     * screen's playlist JSON.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1609617344_8013895786_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", title);
        }
        Intent intent2 = Podcast_1609617344_8013895786_PlaylistManager.createLoadIntent(context, "Podcast_1609617344_8013895786_playlist.json");
        // The nested load PendingIntent also gets a new request code, so it never reuses the
        // extras of an earlier one.
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), intent2, 0));
        return intent;
    }

    /**
     * False for a null or empty name and when no cache service is bound. Otherwise it checks for a
     * file at the path the service gives for the name. It is called from the sync task's
     * background thread.
     */
    private boolean isCachedFileExists(String filename) {
        AudioCacheService service = cacheService;
        return service != null && filename != null && filename.length() > 0
                && new File(service.getFilePath(filename)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * True for any non-null URL that differs from lastHtml. A null URL counts as not new, so a
     * live item without a URI opens the dialog with no stream statistics.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check returns true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending sound type and track, then asks the user to confirm. OK opens the system
     * write-settings screen with request code 50, and onActivityResult resumes the flow from
     * there. Cancel, the back key or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE.
                // showConfirmDialog attaches the same listener to both buttons, so this switch
                // tells them apart.
                switch (which) {
                    case -2:
                        Podcast_1609617344_8013895786.this.pendingRequestCode = -1;
                        Podcast_1609617344_8013895786.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast_1609617344_8013895786.this.pendingRequestCode = -1;
                        Podcast_1609617344_8013895786.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast_1609617344_8013895786.this.pendingRequestCode = -1;
                Podcast_1609617344_8013895786.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The second step of the set-as flow. With storage write permission granted it calls
     * setTrackAs at once. Otherwise it requests the permission, using the sound type as request
     * code, and shows a rationale dialog first when the system asks for one.
     * onRequestPermissionsResult then finishes the flow.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Podcast_1609617344_8013895786.this.pendingRequestCode = -1;
                                Podcast_1609617344_8013895786.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // pendingRequestCode still holds the type stored on entry, so the
                                // request code is again 1, 2 or 3, as onRequestPermissionsResult
                                // expects.
                                ActivityCompat.requestPermissions(Podcast_1609617344_8013895786.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                Podcast_1609617344_8013895786.this.pendingRequestCode = -1;
                                Podcast_1609617344_8013895786.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1609617344_8013895786.this.pendingRequestCode = -1;
                        Podcast_1609617344_8013895786.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Sound types 1, 2 and 3 map to ringtone types 1, 2 and 4. For example, an alarm request
        // (3) calls setTrackAs(track, 4). Any other type does nothing.
        switch (type) {
            case 1:
                setTrackAs(trackIndex, 1);
                break;
            case 2:
                setTrackAs(trackIndex, 2);
                break;
            case 3:
                setTrackAs(trackIndex, 4);
                break;
            default:
                break;
        }
        // The pending pair is cleared here only on the immediate path. The permission-request
        // paths return earlier and leave it set for onRequestPermissionsResult.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting data no older
     * than maxAge milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED replies.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager.action.LOAD", null, this, Podcast_1609617344_8013895786_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609617344_8013895786_playlist.json");
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener handles dismissal with the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Receives file tag information for downloaded or asset tracks
    private final class PodcastTrackInfoCallback implements TrackInfoCallback {
        /**
         * The item whose info is being fetched. Its title and description fill in when the tags
         * have none.
         */
        private final AudioItem item;

        PodcastTrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        /**
         * The dialog work is posted to the handler, so it runs on the main thread whatever thread
         * delivers the callback. The task and the item are cleared first, so the progress dialog's
         * cancel listener no longer finds a running fetch.
         */
        @Override
        public final void onTrackInfo(final TrackInfo info) {
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        // Tag values take priority over playlist metadata. An empty tag title
                        // falls back to the item's title, and the description comes from the item.
                        // With no info at all, artist, album and year become empty, and
                        // onPrepareDialog hides their rows.
                        if (info != null) {
                            trackInfoTitle = info.title;
                            trackArtist = info.artist;
                            trackAlbum = info.album;
                            trackInfoYear = info.year;
                            trackDescription = item.description;
                        } else {
                            trackInfoTitle = item.title;
                            trackArtist = "";
                            trackAlbum = "";
                            trackInfoYear = "";
                            trackDescription = item.description;
                        }
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            trackInfoTitle = item.title;
                        }
                        if (trackDescription == null || trackDescription.length() <= 0) {
                            trackDescription = item.description;
                        }
                        // The stream statistics row is emptied, the scroll position restarts at
                        // the top, and showingTrackInfo tells onPrepareDialog to fill dialog 2.
                        trackInfoShoutcast = "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Posted when opening an asset fails. showTrackInfo with a null result fills the dialog from
     * the item's own title and description.
     */
    private final class PodcastTrackInfoRunnable implements Runnable {
        private final AudioItem item;

        PodcastTrackInfoRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            showTrackInfo(item, null);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item. It closes the progress dialog and
     * reports that no track info could be fetched.
     */
    private final class PodcastTrackErrorRunnable implements Runnable {
        PodcastTrackErrorRunnable() {
        }

        @Override
        public final void run() {
            removeDialog(3);
            Toast.makeText(Podcast_1609617344_8013895786.this, R.string.error_unable_to_get_track_info, 1).show();
        }
    }

    // Receives stream metadata for live tracks
    private final class PodcastTrackListener implements StreamInfoTask2.DownloadListener {
        private final AudioItem item;

        PodcastTrackListener(AudioItem item) {
            this.item = item;
        }

        /**
         * Passes the stream result on. showTrackInfo posts the dialog work to the handler.
         */
        @Override
        public final void onResult(DownloadResult result) {
            showTrackInfo(item, result);
        }
    }

    /**
     * Builds the managed dialogs. Dialog 2 shows track info in the inflated audio_track_info view,
     * which is kept in trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is an
     * indeterminate progress dialog shown while info is fetched. Closing dialog 2 clears
     * showingTrackInfo, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // A managed dialog is created once per id until removeDialog, and dialog 2 is
                // never removed here, so this view is reused and refilled on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch with interrupt and
                // forgets the item. removeDialog discards the dialog, so the next showDialog(3)
                // builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the list menu and keeps or removes the share and refresh items. It also starts the
     * refresh indicator that beginRefresh deferred while the menu did not exist yet.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always appears in the toolbar.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // refreshMenuItem is kept so that beginRefresh and endRefresh can expand and collapse
            // its action view later. A start requested before the menu existed is carried out
            // here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                beginRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Returns true for handled items. The repeat items with no playlist, the shuffle items and
     * unknown ids go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
        switch (item.getItemId()) {
            // Opens the episode screen for the current track only when this playlist is the
            // service's and has a current index; otherwise a toast reports that there is no
            // current track. 67108864 is FLAG_ACTIVITY_CLEAR_TOP. The playlist reaches the episode
            // screen through the manager's static current playlist.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (matches && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1609617344_8013895786_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1609617344_8013895786_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            }
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            // The list position is saved before expanding, so restoreListPosition in updateAdapter
            // can return to it when the expanded playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                startExpanding();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                b = false;
                break;
            }
            // The share text is chosen in this order: the service's now-playing text, unless it
            // equals no_track, followed by the current item's URI; then the current item of this
            // playlist; then a generic line with the app name. For example, now playing X with URI
            // u gives the listening_to text for X, a space, and u.
            case R.id.share: {
                String listeningText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                b = false;
                break;
            }
            // The service's own stop action is used, so this stops playback whatever playlist the
            // service is playing.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            default: {
                b = false;
            }
        }
        return b || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    /**
     * Stops a running info fetch with interrupt and drops the item and the service reference.
     * Unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills each field, and for an empty or null field
     * it hides the heading, divider and text together. For example, artist A with no album shows
     * the artist rows and hides all three album views. For dialog 3 it starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                View heading_artist = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView text_artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (heading_artist != null) {
                        // 8 is View.GONE, so hidden rows take up no space in the dialog.
                        heading_artist.setVisibility(8);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(8);
                    }
                    if (text_artist != null) {
                        text_artist.setVisibility(8);
                    }
                } else {
                    if (heading_artist != null) {
                        heading_artist.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (text_artist != null) {
                        text_artist.setText(trackArtist);
                        text_artist.setVisibility(View.VISIBLE);
                    }
                }
                View heading_album = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView text_album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (heading_album != null) {
                        heading_album.setVisibility(8);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(8);
                    }
                    if (text_album != null) {
                        text_album.setVisibility(8);
                    }
                } else {
                    if (heading_album != null) {
                        heading_album.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (text_album != null) {
                        text_album.setText(trackAlbum);
                        text_album.setVisibility(View.VISIBLE);
                    }
                }
                View heading_year = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView text_year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading_year != null) {
                        heading_year.setVisibility(8);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(8);
                    }
                    if (text_year != null) {
                        text_year.setVisibility(8);
                    }
                } else {
                    if (heading_year != null) {
                        heading_year.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (text_year != null) {
                        text_year.setText(trackInfoYear);
                        text_year.setVisibility(View.VISIBLE);
                    }
                }
                View heading_shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView text_shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading_shoutcast != null) {
                        heading_shoutcast.setVisibility(8);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(8);
                    }
                    if (text_shoutcast != null) {
                        text_shoutcast.setVisibility(8);
                    }
                } else {
                    if (heading_shoutcast != null) {
                        heading_shoutcast.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (text_shoutcast != null) {
                        text_shoutcast.setText(trackInfoShoutcast);
                        text_shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                View heading_description = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView text_description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (heading_description != null) {
                        heading_description.setVisibility(8);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(8);
                    }
                    if (text_description != null) {
                        text_description.setVisibility(8);
                    }
                    // With no description the method returns here, so trackInfoScrollY is not
                    // applied.
                    return;
                }
                if (heading_description != null) {
                    heading_description.setVisibility(View.VISIBLE);
                }
                if (description_line != null) {
                    description_line.setVisibility(View.VISIBLE);
                }
                if (text_description != null) {
                    text_description.setText(trackDescription);
                    text_description.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, which runs after
                    // the ScrollView has laid out the new text.
                    final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (i == 3) {
            // Dialog 3 starts the fetch that fits the item. A live source uses StreamInfoTask2,
            // unless its URL equals lastHtml. An asset uses AssetInfoTask. Anything else uses
            // StreamInfoTask on the URL.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        // pendingTrackItem stays set while the fetch runs, so onSaveInstanceState
                        // can store it and cancelling can clear it.
                        pendingTrackItem = item;
                        PodcastTrackListener listener = new PodcastTrackListener(item);
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // When the URL equals lastHtml the dialog opens straight away with no stream
                    // statistics.
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingTrackItem = item;
                PodcastTrackInfoCallback callback = new PodcastTrackInfoCallback(item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String url = item.uri;
                        // Assets sit under the playlist folder when one is set. For example,
                        // folder talks and URI a.mp3 give talks/a.mp3; a null or empty folder uses
                        // the URI alone.
                        String folderName = playlist.folder;
                        String path = folderName != null && !"".equals(folderName) ? folderName + "/" + url : url;
                        // openFd throws for a missing asset and also for an asset stored
                        // compressed in the package. The catch then shows the dialog from the
                        // item's own data.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new PodcastTrackInfoRunnable(item));
                        }
                        return;
                    }
                }
                StreamInfoTask fileInfoTask = new StreamInfoTask(callback);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            // Reached when no item is pending. The error runnable closes the progress dialog and
            // shows a toast.
            if (handler != null) {
                handler.post(new PodcastTrackErrorRunnable());
            }
        }
    }

    /**
     * May be called from a task thread, so everything is posted to the handler. A null result is
     * treated like DownloadResult.empty().
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        // Clearing these first means the progress dialog's cancel listener and onSaveInstanceState
        // see that no fetch is running.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, downloadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Podcast_1609617344_8013895786.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, DownloadResult downloadResult) {
        String str;
        // DownloadResult.empty() is compared by reference. Only a real result adds stream
        // statistics.
        if (downloadResult != null && downloadResult != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title from the stream is added after a blank line. For example, item Radio
            // and song Song give Radio, two line separators, then Song. An empty song title leaves
            // the item title alone.
            trackInfoTitle = downloadResult.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle()
                    : audioItem.title;
            // The statistics block has five lines: online or offline, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate, each built from a format
            // string.
            str = getString(downloadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            str = "";
        }
        // Stream info never supplies artist, album or year, so those rows are hidden. The
        // description still comes from the playlist item.
        trackInfoShoutcast = str;
        trackArtist = "";
        trackAlbum = "";
        trackInfoYear = "";
        trackDescription = audioItem.description;
    }

    /**
     * Makes position current in this playlist, hands the playlist to the service, and starts the
     * service's play action at that index. Nothing is sent when the adapter has no item at that
     * position or the service is not bound, though the current index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                int trackPosition = cacheService.getProgress(audioItem.uri);
                // A negative stored progress leaves SEEK_TO out of the intent. Progress 0 still
                // adds SEEK_TO 0.
                if (trackPosition >= 0) {
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", trackPosition);
                }
            }
            startService(intent);
            // Dropping the cached view makes setStatusText look up track_title again on its next
            // call.
            trackTitleView = null;
            // Flag 1 is BIND_AUTO_CREATE. The pending flag makes onStop unbind even if this
            // connection never completes.
            if (!audioBound) {
                audioBindPending = true;
                bindService(intent, audioConnection, 1);
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored. The episode screen opens after an
     * interstitial through IntentLauncher, and the playlist is handed over through the manager's
     * static current playlist, not through the intent.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1609617344_8013895786_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1609617344_8013895786_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the menu for one track. Each entry's group id names the action: 11 download and play,
     * 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
     * delete, 4 share. Its item id is the track position, which onContextItemSelected reads back.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrent = true;
                // Remote downloadable items without a cached file get the download entries. Local
                // files, cached files and items that cannot be downloaded get the play entries
                // instead.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasFile(item.uri)) {
                    if (showDownloadActions) {
                        String url = item.uri;
                        CacheItem.CacheState status;
                        // Download is offered unless the entry is already queued, downloading,
                        // downloaded or playing. Download and play is also hidden while the entry
                        // is streaming.
                        boolean canDownload = cacheService != null && (status = cacheService.getStatus(url)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamStatus;
                    // Stream is offered unless the entry is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null && (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when this playlist is the service's and the
                    // position is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current track, rewind depends on the player position. For any other
                    // track it depends on the progress stored in the cache, so a partly heard
                    // episode can be reset without playing it.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // The state comes from the playlist's playbackState, which syncServicePlaylist
                    // copies from the service. Play is hidden only while the current track is
                    // Playing.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered in every current-track state except Stopped, so a
                        // Preparing or Paused track can be stopped too.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && cacheService.hasFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Carries out the action chosen in the context menu. Each branch reads the track from the
     * playlist by position and returns true even when a guard skips the work; unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position. -1 marks an entry that was not added by
        // populateContextMenu.
        int position = item.getItemId();
        boolean changed = false;
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            // Groups 1 to 3 run the set-as flow. With write access to system settings they go
            // straight to the storage permission step; otherwise they first ask for that access.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (canShare) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(position);
                        if (sharedItem != null) {
                            String listeningText = getListeningText(sharedItem);
                            String text = listeningText.length() == 0 ? getString(R.string.listening_to, ActivityUtils.getAppName(this, appId)) : listeningText;
                            sharingIntent = new Intent("android.intent.action.SEND");
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                return true;
            // Track info: the item is stored and showDialog(3) runs onPrepareDialog, which starts
            // the fetch.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Download and play gives the cache service a PendingIntent that starts this
                    // track's playback at this position. Without a bound cache service the same
                    // request goes to AudioCacheService as a started DOWNLOAD intent with AUTOPLAY
                    // true. Live streams and items that cannot be downloaded are skipped.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A new request code for each call keeps each track's play PendingIntent
                        // separate, as createPlayPendingIntent requires.
                        int requestId = RequestCodes.next();
                        PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestId);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent playIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                                playIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                                playIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(playIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // When the cache service is not bound, the request is sent as a
                        // started-service intent, so it does not depend on this activity's
                        // binding.
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri, false);
                        } else {
                            Intent intent2 = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                            intent2.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Stream (14) and Play (15) take the same path through playTrack.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the service's current track of this playlist. A menu
            // opened for another track does nothing but still reports the item as handled.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Rewinding the current track seeks the player to 0 and clears the stored progress.
            // For any other track only the stored progress is reset. The list is redrawn so the
            // rows reflect the change.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and a telephony device when the type is ringtone (1). The first failed check shows a
     * toast. For example, a notification sound (2) on a device without telephony passes, because
     * only type 1 needs it. SetRingtoneService does the work with the item, folder and type.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), 1).show();
                    } else if (isPhoneDevice() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), 1).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4, for ringtone, notification and alarm. Any other value throws
     * IllegalArgumentException, so callers must pass the mapped type, never the sound type 3.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(new StringBuilder("Invalid type: ").append(soundType).toString());
        }
        return getString(resId);
    }

    /**
     * For example, title "Talk", artist "A", no album, no date and URL "u" give "Talk (A) u".
     * Without a title only the URL is used. A null item leaves the text empty. A non-empty result
     * is wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            String text2;
            // For example, title Talk, artist A and album B give Talk (A, B); an album alone gives
            // Talk (B). The parts inside the brackets keep the order artist, album, date.
            if (hasArtist || hasAlbum || hasDate) {
                text2 = audioItem.title + " (";
                if (hasArtist) {
                    text2 = text2 + artist;
                    if (hasAlbum) {
                        text2 = text2 + ", " + album;
                    }
                    if (hasDate) {
                        // The date string is parsed by DateParser and formatted by DateUtils. This
                        // happens only when a date is present.
                        text2 = text2 + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                    }
                } else if (hasAlbum) {
                    text2 = text2 + album;
                    if (hasDate) {
                        text2 = text2 + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                    }
                } else if (hasDate) {
                    text2 = text2 + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                }
                text2 = text2 + ")";
            } else {
                text2 = audioItem.title;
            }
            text = text2;
            if (text.length() > 0) {
                text = text + " ";
            }
            text = text + audioItem.uri;
        } else if (audioItem != null) {
            String source = audioItem.uri;
            if (source != null && source.length() > 0) {
                text = audioItem.uri;
            }
        }
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * Keeps the text for onSaveInstanceState and caches the track_title view on first use.
     * playTrack and onStop drop the cached view, so the next call looks it up again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Storage mounted read-only (MEDIA_MOUNTED_READ_ONLY) counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The list position and player state are written on every pause, so restoreListPosition can
     * use them when the list is shown again.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists the manager's stored status decides what happens on return.
     * EXPANDED starts a new expansion, SAVED a reload accepting data up to a day old, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1609617344_8013895786_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpanding();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * A color of -1 is ignored, and toolbarColor keeps its previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int i) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being retained for a configuration change. configChanging stays
     * true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * goto_current_track is visible under the same condition its handler checks, so it appears
     * only when it can open the episode screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (matches && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the live ScrollView
     * only while dialog 2 is showing; otherwise the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        if (pendingTrackItem != null) {
            b.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        b.putString("LastBad7Html", lastHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackAlbum);
        b.putString("TrackInfoArtist", trackArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackDescription);
        b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putInt("AutoPlayTrack", autoPlayTrack);
        b.putString("StatusText", statusText);
    }

    /**
     * Supplies the audio_main layout, which holds the recycler, track_title and time_current views
     * that this class looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Starts the refresh indicator, or remembers to start it once the menu item exists
    private void beginRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator and drops any deferred start, so a refresh that ends before the menu
     * exists is not started later.
     */
    private void endRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is set as the manager's static current playlist before startService. Only the
     * file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager.action.SAVE", null, this, Podcast_1609617344_8013895786_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609617344_8013895786_playlist.json");
        Podcast_1609617344_8013895786_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * track in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state is stored by enum name, so renaming a PlaybackState
                        // constant invalidates stored values.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing has been saved yet.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Every call cancels the previous task and starts a new one, which is kept for cancellation
     * in onStop. execute uses AsyncTask's default serial executor.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the field but is the same list as
                // newPlaylist, the playing track is found in newPlaylist. First the service's
                // index is used if it still names the playing item, then item equality, then the
                // URI. For example, index 3 naming another item, with the playing item at 5 in the
                // new list, gives current index 5.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when no index is carried over, so
                // populateContextMenu sees the service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter once, and on later calls hands it the new playlist and cache service;
     * then it restores the scroll position. With a bound service it uses a pending autoplay index:
     * the track starts only when the service is stopped, or paused on another playlist. For
     * example, autoPlayTrack 2 while paused on this same playlist stays paused, and the index is
     * cleared.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1609617344_8013895786));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java precedence makes this isStopped() || (isPaused() && !matches).
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay index and autoPlayFirst false, the method returns before the
                // reset below.
                if (!autoPlayFirst) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Applies the mode to the service and to this playlist, and stores its enum name under
     * REPEAT_MODE in a shared preferences file, so renaming a RepeatMode constant changes what is
     * stored. A non-empty message is shown in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", 0);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Sets a playlist with this screen's path, source, modes and episode class as the manager's
     * current playlist. It then asks the manager to expand the four resource arrays and save the
     * result to the JSON file. A reply of PLAYLIST_EXPANDED or ERROR with ERROR_EXPANDING ends the
     * indicator that beginRefresh starts here.
     */
    private void startExpanding() {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1609617344_8013895786_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast_1609617344_8013895786/podcast_playlist_17";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786_Episode";
        Podcast_1609617344_8013895786_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1609617344_8013895786_track_files);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1609617344_8013895786_track_titles);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1609617344_8013895786_track_descriptions);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1609617344_8013895786_track_types);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609617344_8013895786_playlist.json");
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefresh();
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode tempMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (tempMode == null) {
            if (playlist != null) {
                tempMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    tempMode = audioService.getShuffleMode();
                } else {
                    tempMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return tempMode;
    }

    /**
     * True when this screen's playlist is the one the service holds. It decides whether player
     * broadcasts and the previous and next buttons go to the service.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Produces podcast_event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, a device without telephony. A missing
     * TelephonyManager counts as a phone, so the ringtone is allowed then.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next go to the service when it holds this
     * playlist; otherwise they only move the local current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", index);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.prev: {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    break;
                }
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
                break;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast. A null playlist or mode counts as OFF, so the first tap then
                // selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Binds the audio service, and starts and binds the cache service, unless a binding already
     * exists or is pending; then it registers the four local receivers. Binding is asynchronous,
     * so audioService and cacheService stay null until the connection callbacks run.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayMode(this);
        Intent serviceIntent;
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            // Flag 1 is BIND_AUTO_CREATE, so binding creates the service if it is not running.
            bindService(serviceIntent, audioConnection, 1);
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            serviceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it can keep running after onStop
            // unbinds it.
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, 65);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadIfNotFound("Podcast_1609617344_8013895786_cache.dat");
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field to null, so every start registers once.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter2 = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            filter2.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter2.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            filter2.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            filter2.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter2);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter3 = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
            filter3.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter3);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter4 = new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter4.addAction("lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter4.addAction("lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter4.addAction("lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter4.addAction("lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786.PlaylistManager.broadcast.ERROR");
            filter4.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter4);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync, unbinds the audio service, takes the cache away from the
     * adapter, asks the cache to save, unbinds it, and unregisters all four receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast_1609617344_8013895786_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheContract) null);
        }
        // requestSave runs before unbinding, while cacheService still refers to the bound
        // instance.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            // Unlike audioService, cacheService is set to null here; audioService is cleared in
            // onDestroy.
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        endRefresh();
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission. A grant (0) calls
     * setTrackAs with the mapped type, 3 becoming 4, and the pending pair is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAs(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAs(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAs(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 comes from the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is ignored and access is checked again directly. If it was granted, the stored
     * request goes on to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runnable for a BlinkTimer that switches the elapsed-time view between VISIBLE (0) and
     * INVISIBLE (4) on each tick. INVISIBLE keeps the view's space, so the layout does not shift.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                if (blinkVisible) {
                    view = currentTimeView;
                    visibility = 0;
                } else {
                    view = currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the player position to the seek bar and the time text, and reposts itself after 1000
     * ms while the service is playing. A position of -1 shows 0:00. It stops once playback stops,
     * or when the service or the seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };
    /**
     * On connecting it takes the service from the binder, selects the shared audio_cache.dat, and
     * loads this screen's cache file if needed. It then gives the service to the adapter and
     * starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadIfNotFound("Podcast_1609617344_8013895786_cache.dat");
            // A cache connection also marks the audio service active when it holds this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
            startCacheSync();
        }

        // Only cacheBound and the adapter's cache are cleared here; cacheService keeps its
        // reference until onStop.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adapterSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheContract) null);
            }
        }
    };

    /**
     * On connecting, if the service already holds a non-empty playlist equal to this one, this
     * screen adopts the service's instance. If the service has no playlist or an empty one, this
     * screen's playlist is given to it. A different non-empty playlist is left playing. Then a
     * cache sync starts and any pending autoplay is used.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this assignment the field and the service refer to the same
                        // Playlist object, so changes the service makes to it are visible here
                        // without copying.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                startCacheSync();
                // Autoplay runs once after binding and then resets both flags. As in updateAdapter,
                // the track starts only if the service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !matches) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilding the menu after connecting shows goto_current_track when this playlist is
            // now the service's.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // After an unexpected disconnect audioService keeps its reference; only audioBound is
            // cleared.
            audioBound = false;
        }
    };
}
