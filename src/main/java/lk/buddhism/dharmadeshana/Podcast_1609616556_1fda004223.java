/*
 * Runs the podcast episode list screen. It builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives playback and downloads by sending intents to AudioService,
 * AudioCacheService and the playlist manager service. onStart binds both services and registers
 * four local broadcast receivers. onStop saves the playlist and cache, unbinds and unregisters, so
 * service work is tied to the time the screen is started. Expandable playlists arrive from the
 * manager as PLAYLIST_LOADED or PLAYLIST_EXPANDED replies to LOAD and EXPAND requests, while other
 * playlists are built from resource arrays in onCreate. Per-track actions go through a context
 * menu whose item id is the track index and whose group id picks the action.
 */
package lk.buddhism.dharmadeshana;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import java.util.Date;

public class Podcast_1609616556_1fda004223 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /***********************************************************************************************
     *                                                                                             *
     *                                                                                             *
     *                                     CONSTANTS                                               *
     *                                                                                             *
     *                                                                                             *
     **********************************************************************************************/
    private static final String PLAYLIST_FILENAME = "Podcast_1609616556_1fda004223_playlist.json";
    /**
     * Second cache file loaded by the cache service after it switches to audio_cache.dat, both on
     * connect and in onStart. A LOADED broadcast naming either this file or audio_cache.dat starts
     * a CacheRefreshTask.
     */
    private static final String CACHE_FILENAME_2 = "Podcast_1609616556_1fda004223_cache.dat";

    /**
     * Keys in this activity's private preferences. saveScrollPosition writes all three, and
     * restoreScrollPosition reads back only LIST_INDEX_KEY, defaulting to row 0.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Dialog ids for showDialog. GETTING_TRACK_INFO_DIALOG shows a spinner while a track info task
     * runs; showTrackInfo then removes it and shows TRACK_INFO_DIALOG with the gathered fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request types for setting a sound. ensureStorageAndSetRingtone also passes them as runtime
     * permission request codes, so onRequestPermissionsResult switches on these same values to
     * pick the ringtone type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from the values 1 to 3
     * so onActivityResult can tell this result from the others.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int CTX_MENU_GROUP_SET_RINGTONE = 1;
    /**
     * Each context menu entry carries its action in the group id and the track index in the item
     * id, and onContextItemSelected switches on the group.
     */
    private static final int CTX_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CTX_MENU_GROUP_SET_ALARM = 3;
    private static final int CTX_MENU_GROUP_SHARE = 4;
    private static final int CTX_MENU_GROUP_INFO = 6;
    private static final int CTX_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_MENU_GROUP_DOWNLOAD = 12;
    private static final int CTX_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_GROUP_STREAM = 14;
    private static final int CTX_MENU_GROUP_RESUME = 15;
    private static final int CTX_MENU_GROUP_PAUSE = 16;
    private static final int CTX_MENU_GROUP_STOP = 17;
    private static final int CTX_MENU_GROUP_REWIND = 18;
    private static final int CTX_MENU_GROUP_DELETE = 19;

    /***********************************************************************************************
     *                                                                                             *
     *                                                                                             *
     *                                         STATIC                                              *
     *                                                                                             *
     *                                                                                             *
     **********************************************************************************************/

    static PendingIntent buildPlayPendingIntent(final Context context,
                                                Playlist playlist,
                                                int track,
                                                String title,
                                                int requestCode) {
        // PendingIntent matching ignores extras, so two play intents for different tracks would
        // share one token under the same request code. Callers therefore pass a fresh code, as
        // onContextItemSelected does with RequestCodes.next().
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, track, title), 0);
    }

    /**
     * Builds the PLAY request for AudioService with the track index, player type 2, the manager
     * prefix, and optional playlist id and title.
     */
    private static Intent buildPlayIntent(final Context context,
                                          Playlist playlist,
                                          int track,
                                          String title) {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", track);
        // Player type 2 is the value this screen sends or assigns everywhere it talks to the audio
        // service.
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
        // A null playlist is allowed; the playlist id extra is then simply left out.
        if (playlist != null) {
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1609616556_1fda004223_PlaylistManager.getActionPrefix());

        // Null and empty titles are both treated as absent, so the TITLE extra appears only for a
        // real title.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", title);
        }

        // Also attaches a PendingIntent that would start the manager's load of PLAYLIST_FILENAME.
        // It gets its own request code from RequestCodes.next() so it does not collide with the
        // outer play PendingIntent.
        Intent loadIntent = Podcast_1609616556_1fda004223_PlaylistManager.
                createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(),
                        loadIntent, 0));
        return intent;
    }

    /**
     * cacheEnabled gates the download entries in populateContextMenu. parentChecker backs
     * isParentReachable.
     */
    private static boolean cacheEnabled;
    private static AndromoActivity.NavigationHelper parentChecker;

    static {
        cacheEnabled = true;
        parentChecker = new AndromoActivity.NavigationHelper();
    }

    /***********************************************************************************************
     *                                                                                             *
     *                                                                                             *
     *                                           MEMBERS                                           *
     *                                                                                             *
     *                                                                                             *
     **********************************************************************************************/
    private View trackInfoView;
    /**
     * Color.WHITE is 0xFFFFFFFF, which as an int is -1. The accentColor == -1 test in onCreate is
     * therefore true on a fresh instance, and the color is replaced there by
     * ActivityUtils.getAppId.
     */
    int accentColor = Color.WHITE;
    /**
     * A value of -1 means no pending set-sound request. The pair is filled before the
     * write-settings screen or permission prompt opens, so the request can be resumed from
     * onActivityResult or onRequestPermissionsResult. Every denial, cancel or completion path
     * resets both to -1.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    private int toolbarColor;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheContract playlistAdapterSource;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Track info dialog state. onSaveInstanceState and onCreate carry it across recreation, so
     * onPrepareDialog can refill the dialog with the same values after rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A restored non-null value makes onCreate treat the start
     * as a configuration change and load the playlist with maxAge 0.
     */
    AudioItem pendingTrack;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * hasNewHtml compares a stream uri against this value. It is saved and restored with the
     * instance state.
     */
    volatile String lastErrorHtml;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last error text shown in the title view. It is saved so a recreated screen shows it again.
     */
    private String statusText;

    /**
     * One Toast reused by setRepeatMode. Quick repeated taps replace its text instead of stacking
     * new toasts.
     */
    private Toast toast = null;

    /**
     * Track to play once both the playlist and the audio service exist, or -1 for none. It comes
     * from the launching intent's AutoPlayTrack extra on first creation, and from saved state
     * afterwards.
     */
    private int autoPlayTrack = -1;

    private int playerFlags = -536870913;
    private int cacheFlags = -536870913;

    /**
     * Each flag must be true for its set-sound context action to do anything. They start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread. It
     * is used to remove and show dialogs outside onPrepareDialog.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * shareEnabled adds the Share context entry and allows its action. shareIconShown pins the
     * toolbar share action or removes it from the menu.
     */
    private boolean shareEnabled = true;

    private boolean shareIconShown = true;

    /**
     * Refresh action captured in onCreateOptionsMenu. It stays null until the menu exists, or when
     * refresh is removed because the playlist is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the menu item existed.
     * onCreateOptionsMenu shows it once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * True only for expandable playlists. It decides whether the refresh menu item is kept.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once the playlist and service exist. onCreate sets it false and
     * nothing here sets it true.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Next visibility the blinker applies to the current time view.
     */
    private boolean blinkVisible = false;

    // Playlist manager and cache service
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Service instance taken from the binder on connect. It is set to null only in onDestroy, so
     * it can outlive the unbind in onStop.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives. onStart checks both to avoid binding twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Same pair for the cache service. onStop also nulls audioCacheService when it unbinds.
     */
    private boolean cacheBound;
    private boolean cacheConnecting;
    /**
     * Every receiver here is registered with this LocalBroadcastManager, so only broadcasts sent
     * in-process through it reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Each receiver field is non-null exactly while it is registered; onStart creates and
     * registers it, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Async task for refreshing the statuses of the cache items.
     */
    private CacheRefreshTask cacheRefreshTask;

    /***********************************************************************************************
     *                                                                                             *
     *                                                                                             *
     *                                          CLASSES                                            *
     *                                                                                             *
     *                                                                                             *
     **********************************************************************************************/
    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the broadcast action. Actions that are not matched are ignored.
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Any cache status change redraws every row, since the broadcast is not tied to a
                // position here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromPath = intent.getStringExtra(
                        "lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromPath);
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                String fromPath = intent.getStringExtra(
                        "lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    // The deletion toast appears only when the deleted uri belongs to this
                    // playlist (indexOfUri is not -1). Deletions for other screens stay silent.
                    if (playlist != null && playlist.indexOfUri(fromPath) != -1) {
                        Toast.makeText(Podcast_1609616556_1fda004223.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // Reacts only to loads of the two cache files this screen uses, then starts a
                // status reconcile and redraws the rows with the loaded data.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals(CACHE_FILENAME_2))) {
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do.
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                String toastText = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                // Null or empty error messages produce no toast.
                if (toastText != null && toastText.length() > 0) {
                    Toast.makeText(Podcast_1609616556_1fda004223.this,
                            toastText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Playback broadcasts are dropped unless the service holds this playlist, so another
            // screen's playback does not move this seek bar or title.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position in milliseconds drives both the seek bar and the time label. It
                    // defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    // The time view is looked up lazily and then kept, so the lookup cost is paid
                    // once.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                // Errors are routed through setStatusText, which also stores the text for
                // onSaveInstanceState.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "lk.buddhism.dharmadeshana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean playing = true;
                // && binds tighter than ||, so this reads: no service, or the service has a
                // playlist that differs from ours. A service with a null playlist leaves playing
                // true and receives the loaded list below. For example, a fresh service with no
                // playlist gets playing true, while a service holding another podcast's list gets
                // false.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }
                // The loaded playlist always starts with repeat off and the shuffle mode from
                // currentShuffleMode, whatever the saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // A null result from the manager leaves the current playlist, adapter and menus
                // unchanged.
                Playlist loadedPlaylist =
                        Podcast_1609616556_1fda004223_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge playlists
                    Podcast_1609616556_1fda004223.this.mergePlaylists(playlist);

                    // The adapter is refreshed after the merge so rows show the service's current
                    // track and state. The merged list is then saved through the manager.
                    refreshAdapter();
                    savePlaylist();
                    // Only when the service was free or already on this list does it get the new
                    // instance and player type 2.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Call this to force redraw of menus.
                    supportInvalidateOptionsMenu();
                }
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                // That request ends in PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same service test as for PLAYLIST_LOADED: false only when a service exists and
                // holds a different non-null playlist.
                boolean playing = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist =
                        Podcast_1609616556_1fda004223_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge playlists
                    Podcast_1609616556_1fda004223.this.mergePlaylists(playlist);

                    // Unlike the loaded branch, nothing is saved here, because expandPlaylist
                    // already asked the manager to save after expanding.
                    refreshAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Call this to force redraw of menus.
                    supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when the manager returns no playlist, so a finished
                // expansion never leaves it spinning.
                hideRefreshSpinner();
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status travels as an enum name. Only ERROR_EXPANDING has an effect, hiding
                // the spinner that expandPlaylist showed.
                String statusString =
                        intent.getStringExtra(
                                "lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws IllegalArgumentException for a string that is not
                    // exactly one of the PlaylistStatus constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        } // onReceive
    }

    /**
     * Async task for refreshing the statuses of the cache items.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Perform an action in the background.
         *
         * @param params Parameters used for the action.
         * @return Whether any cache status was changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // The field is read once into a local, so the whole loop uses one service even if
            // onStop later sets the field to null.
            final AudioCacheService audioCacheService =
                    Podcast_1609616556_1fda004223.this.audioCacheService;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false, so onPostExecute does not redraw.
            if (playlist != null && audioCacheService != null) {
                // Both storage checks are read once per run rather than once per item.
                boolean externalStorageReady = StorageUtils.isStorageAvailable();
                boolean downloadOnWifi = StorageUtils.isAutoDownloadEnabled();
                // Update cache status of each item.
                if (audioService != null) {
                    // playing means the service holds this same playlist. Otherwise
                    // AudioItem.empty() is the item each row is compared with, and the
                    // current-track branches below apply only when playing is true.
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked before each item, so the cancel(true) in onStop stops the loop
                        // at the next item boundary.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        boolean initialChanged = false;
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // A kept download whose file is missing, or whose storage is not
                                // ready, loses its keep flag. With storage unmounted, every kept
                                // item is downgraded this way.
                                if (cacheItem.keep) {
                                    // See if the file is still available.
                                    boolean hasFile = externalStorageReady &&
                                            cachedFileExists(cacheItem.fileName);
                                    if (!hasFile) {
                                        audioCacheService.setKeep(fromUri, false);
                                        initialChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if the file is still available.
                                    boolean hasFile = externalStorageReady &&
                                            cachedFileExists(cacheItem.fileName);
                                    if (hasFile) {
                                        audioCacheService.setKeep(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    initialChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED remote item that is not a live
                                // stream is asked to download. This does not mark a change.
                                if (downloadOnWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.requestDownload(item.uri, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !currentTrack) {
                                        audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        initialChanged = true;
                                    }
                                }
                            }
                            // The current track's row mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. Any other service state
                            // leaves the row as set above.
                            if (playing) {
                                if (currentTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setStatus(fromUri,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setStatus(fromUri,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                            // Per-item changes are folded into the overall result the task
                            // returns.
                            changed = changed || initialChanged;
                        }
                    }
                } else {
                    // Without an audio service only file existence is reconciled. No queued
                    // downloads are started and no play states are touched.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.keep) {
                                    // See if the file is still available.
                                    boolean hasFile = externalStorageReady &&
                                            cachedFileExists(cacheItem.fileName);
                                    if (!hasFile) {
                                        audioCacheService.setKeep(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if the file is still available.
                                    boolean hasFile = externalStorageReady &&
                                            cachedFileExists(cacheItem.fileName);
                                    if (hasFile) {
                                        audioCacheService.setKeep(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean returned by doInBackground arrives here on the UI thread.
            Boolean changedResult = (Boolean)result;
            // Results of a cancelled run are dropped, since onStop cancels the task and may
            // already have torn down the views.
            if (isCancelled()) {
                return;
            }
            if (changedResult) {
                // Update status of each item (i.e., live vs queued).
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives notification when the audio service is bound or unbound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Takes the service object from the binder's serviceReference and marks the binding
            // complete.
            audioService =
                    (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. A service with a non-empty copy of the same playlist is
                // adopted, so the adapter and service share one object. A service with no or an
                // empty playlist receives ours. A service holding a different non-empty playlist
                // is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Get the service's playlist.
                        playlist = servicePlaylist;
                        // After adopting, the service is switched to this screen's player type and
                        // marked active.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Reassign to new adapter.
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so this screen's playlist becomes its
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Update cache statuses, and update those that are temporary.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute(new Void[0]);
                }

                // An explicit track index wins over autoPlayPending, which plays track 0. Both
                // apply only if the playlist already exists; otherwise refreshAdapter handles them
                // after the load. As there, the track starts only when the service is stopped, or
                // paused on another playlist.
                if (autoPlayTrack >= 0) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Autoplay the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Call this to force redraw of menus.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Receives notification when the cache service is bound or unbound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Takes the cache service from the binder. audio_cache.dat becomes the primary cache
            // and the second file is loaded too.
            audioCacheService =
                    (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // Switch to primary cache.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadIfNotFound(CACHE_FILENAME_2);
            // Marks the audio service active again only when it is playing this playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // Reassign to new cache.
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            // The adapter reads cache states through the service, so it gets the new instance
            // before the refresh task starts.
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            // Update statuses.
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The adapter's cache source is cleared so rows stop reading a service that has gone
            // away.
            cacheBound = false;
            playlistAdapterSource = null;

            // Reassign to new cache.
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheContract)null);
            }
        }
    };

    /**
     * Used to cause the current time TextView to blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run flips the time label. Because blinkVisible starts false, the first run hides it
        // and the next shows it.
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Shows the service position on the seek bar and time label. It does nothing until
            // both the service and seek bar exist.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The bar is set to -1 and the
                    // label to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Reposts itself every 1000 ms only while audio plays, so the updates stop on
                    // their own after pause or stop.
                    if (audioService.isPlaying()) {
                        // Set up again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /***********************************************************************************************
     *                                                                                             *
     *                                                                                             *
     *                                        OVERRIDES                                            *
     *                                                                                             *
     *                                                                                             *
     **********************************************************************************************/
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609616556_1fda004223_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If permission was granted and a request is
        // pending, it continues with the storage check. Otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    ensureStorageAndSetRingtone(permissionRequestType, permissionTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored. Otherwise the view id picks the transport action.
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service, then sends PLAY for the playlist's current
        // index, or 0 when there is no playlist. It needs a bound service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // Trigger everything to play the current or first item.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", track);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the highlighted row moves back, without starting audio.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                // Display previous track without playing it.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                // Display next track without playing it.
                if (playlist != null) {
                    // Same as previous, but forward, using MANUAL advance mode.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode;
            String message;
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode;
            String message;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or null
            // mode counts as OFF, so the first tap then selects ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called when context menu item selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // populateContextMenu stores the track index as the item id, so position is the playlist
        // index and the group id chooses the action.
        int position = item.getItemId();
        if (position != -1) {
            String message = null;
            Intent intent = null;
            switch (item.getGroupId()) {
                case CTX_MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrack = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case CTX_MENU_GROUP_SET_RINGTONE:
                    // A set-sound request goes straight to the storage check when settings can be
                    // written. Otherwise it first asks for write-settings access and keeps the
                    // track in the pending fields.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(PERMISSION_REQUEST_SET_RINGTONE, position);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case CTX_MENU_GROUP_SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(PERMISSION_REQUEST_SET_NOTIFICATION,
                                    position);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case CTX_MENU_GROUP_SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(PERMISSION_REQUEST_SET_ALARM, position);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                case CTX_MENU_GROUP_SHARE:
                    // The share text comes from describeTrack and falls back to listening_to with
                    // the app name. The send intent starts only when an item was found.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ActivityUtils.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CTX_MENU_GROUP_STREAM:
                // Stream and Play both go through playTrack, which resumes from any saved
                // progress.
                case CTX_MENU_GROUP_RESUME:
                    playTrack(position);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CTX_MENU_GROUP_PAUSE:
                    // Pause and Stop act only on the current track of the playlist the service is
                    // playing. On any other row they do nothing.
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent serviceIntent =
                                    new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case CTX_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent serviceIntent =
                                    new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case CTX_MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        // Rewind on the current playing track seeks the service to 0 and clears
                        // the saved progress. On another track it only clears saved progress, and
                        // needs the cache service for that. The rows redraw only if something was
                        // reset.
                        boolean currentSong = false;
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            currentSong = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                currentSong = true;
                            }
                        }

                        if (currentSong) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CTX_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Download and play is offered only for remote, non-live
                                    // items. The play PendingIntent, with its fresh request code,
                                    // is handed to the cache service as the autoplay intent.
                                    int requestCode = RequestCodes.next();
                                    PendingIntent pendingIntent = buildPlayPendingIntent(this,
                                            playlist, position, audioItem.title, requestCode);
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri, false,
                                                    true, pendingIntent);
                                        } else {
                                            // Without a bound cache service, the same request is
                                            // sent as a DOWNLOAD intent carrying AUTOPLAY true and
                                            // the PendingIntent.
                                            intent = new Intent(
                                                    "lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
                                                    audioItem.uri);
                                            intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY",
                                                    true);
                                            intent.putExtra(
                                                    "lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                            startService(intent);
                                        }

                                        buildEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case CTX_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Download only uses requestDownload, or sends a DOWNLOAD
                                    // intent with AUTOPLAY false when the cache is not bound.
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(audioItem.uri, false);
                                    } else {
                                        intent = new Intent(
                                                "lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case CTX_MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CTX_MENU_GROUP_DELETE:
                    // Delete goes through the bound service when it exists, and otherwise through
                    // a DELETE intent to the cache service.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Groups this screen does not own go to the superclass.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        // An item id of -1 is not a track entry, so it goes to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is fetched first, before anything that might register receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1609616556_1fda004223_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ActivityUtils.getAppId(this);
        }

        boolean addTrackInfoTab = false;
        // Restores the values onSaveInstanceState wrote. A non-null pending track marks this start
        // as a configuration change for the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                addTrackInfoTab = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored error text is shown again in the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Only an autoplay that has not been used yet is carried over; the intent extra is not
            // read again, so a recreated screen does not restart the track.
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        Intent intent = getIntent();
        // The launch intent is read only on first creation. After recreation the saved
        // AutoPlayTrack, which is already -1 once used, takes over.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the playlist manager is loading or expanding, leave the playlist to it.
        boolean isLoadingOrExpanding =
                Podcast_1609616556_1fda004223_PlaylistManager.isLoadingOrExpanding(this);
        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // none is built here.
        if (!isLoadingOrExpanding) {
            // Determine if the playlist can be expanded later.  If not, simply set up the playlist
            // here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1609616556_1fda004223_track_types,
                    R.array.Podcast_1609616556_1fda004223_track_files);
            // Expandable playlists are loaded from the saved file and get a refresh action.
            if (playlistExpandable) {
                needRefreshAction = true;

                boolean isConfigChange = (showingTrackInfo || addTrackInfoTab);
                // maxAge is in milliseconds: 86400000 is 24 × 60 × 60 × 1000, one day. A
                // configuration change passes 0, leaving the age decision to the manager.
                long maxAge = isConfigChange ? 0 : 86400000;
                loadPlaylist(maxAge);
            } else {
                // Playlist cannot be expanded.  Simply set up the playlist and adapter.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Playlists that cannot be expanded are built at once from the four resource
                // arrays. They use the same path, source, shuffle, repeat and episode class as
                // expandPlaylist.
                playlistExpander.path = "Podcast_1609616556_1fda004223/podcast_playlist_11";

                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Podcast_1609616556_1fda004223_track_files,
                        R.array.Podcast_1609616556_1fda004223_track_titles,
                        R.array.Podcast_1609616556_1fda004223_track_descriptions,
                        R.array.Podcast_1609616556_1fda004223_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;

                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.episodeClass =
                        "lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223_Episode";

                playlist = resourceExpander.build();

                refreshAdapter();
            }
        } else{
            // On first creation the expandable flag is computed here. After recreation the
            // restored flags are kept.
            if (savedInstanceState == null) {
                // Determine if the playlist can be expanded later.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1609616556_1fda004223_track_types,
                        R.array.Podcast_1609616556_1fda004223_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Podcast_1609616556_1fda004223_PlaylistManager.
                    isExpanding(this);
            // An expansion already in progress shows the spinner. It is deferred if the menu does
            // not exist yet.
            if (isExpanding) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
        // Records the display rotation when the display is available.
        Display defaultDisplay =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                // The info view is inflated once per dialog creation and kept in trackInfoView,
                // where onPrepareDialog and onSaveInstanceState reach it.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a dismissed dialog
                                // is not saved as showing.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Indeterminate progress dialog shown while track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task and clears the pending item.
                        // removeDialog discards the cached dialog, so the next showDialog builds a
                        // fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is either pinned as an always-visible icon or removed from the menu.
        if (shareIconShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater is passed on to the superclass version together with the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    @Override
    public void onDestroy() {
        // Cancel task if running.
        if (infoTask != null) {
            // Any running info task is cancelled before the activity goes away.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        // The service reference is dropped on destroy. onStop only unbinds.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Opens the podcast preferences screen.
            case R.id.preferences: {
                result = true;
                Intent settingsActivity =
                        new Intent(this, PodcastPreferences.class);
                startActivity(settingsActivity);
                break;
            }

            // Opens the episode screen for the track the service is playing from this playlist.
            // CLEAR_TOP reuses an existing episode screen, and the playlist is handed to the
            // manager for it. A toast reports when there is no such track.
            case R.id.goto_current_track: {
                boolean found = false;
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    int track = playlist.getCurrentIndex();
                    if (playing && track != -1) {
                        found = true;
                        Intent intent = new Intent(this,
                                Podcast_1609616556_1fda004223_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", track);
                        Podcast_1609616556_1fda004223_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                    }
                }
                if (!found) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }

            // The scroll position is saved first, so the list returns to the same row after the
            // expanded playlist arrives.
            case R.id.refresh:
                result = true;
                saveScrollPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Stop is sent to the service only when one is bound.
            case R.id.stop:
                result = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share: {
                result = true;

                // Build the content.
                String message = "";
                // With a current track in the service, the message is listening_to with the
                // now-playing text, skipped when it equals no_track, followed by the item's uri.
                // Otherwise it describes this playlist's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String streamInfo = audioService.getNowPlayingText();
                    if (streamInfo != null && streamInfo.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!streamInfo.equals(noTrack)) {
                            message = getString(R.string.listening_to, streamInfo);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        int length = message.length();
                        if (length > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int track = playlist.getCurrentIndex();
                        if (track != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            message = describeTrack(audioItem);
                        }
                    }
                }
                // An empty message falls back to listening_to with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ActivityUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            // Repeat menu items apply only when a playlist exists. They pass no message, so no
            // toast appears.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            default:
                break;
        }
        // If none of the cases handled the item, the superclass gets it.
        result = result || super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The visible row is saved on every pause so a later refreshAdapter can scroll back to it.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Called before each showDialog. It fills the info view from the trackInfo fields, which
        // survive recreation.
        if (dialogId == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String title;
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }
                // Each section (heading, divider line and text) is shown only for a non-empty
                // value and hidden with GONE otherwise. The same pattern repeats for album, year,
                // stream data and description.
                View viewId = trackInfoView.findViewById(R.id.artist_heading);
                View viewId2 = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewId != null) {
                        viewId.setVisibility(View.VISIBLE);
                    }
                    if (viewId2 != null) {
                        viewId2.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewId != null) {
                        viewId.setVisibility(View.GONE);
                    }
                    if (viewId2 != null) {
                        viewId2.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.album_heading);
                View lineView = trackInfoView.findViewById(R.id.album_line);
                TextView textView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The album view variables are reused for the year section.
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description
                            // has its height. The restored trackInfoScrollY then lands on the same
                            // spot.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == GETTING_TRACK_INFO_DIALOG) {
            // Starts the info fetch for the pending item. Live streams use StreamInfoTask2, assets
            // use AssetInfoTask, and other items use StreamInfoTask.
            if (pendingTrack != null) {
                final AudioItem audioItem = pendingTrack;
                if (audioItem.type.isLiveStream()) {
                    // A live stream is queried only when its uri differs from lastErrorHtml.
                    // Otherwise the dialog is filled from the item alone.
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrack = audioItem;
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onResult(final DownloadResult downloadResult) {
                                showTrackInfo(audioItem, downloadResult);
                            }
                        });
                        // The task is kept in infoTask so cancelling the dialog or destroying the
                        // activity can stop it.
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    // Show progress dialog and start task.
                    pendingTrack = audioItem;
                    // For non-live items the callback fills the dialog from the item with an empty
                    // download result.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    };
                    // Asset items are opened through the asset manager, inside the playlist folder
                    // when one is set. For example, folder talks and uri a.mp3 open talks/a.mp3,
                    // while an empty folder opens a.mp3.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;

                            // Post to the handler to force removing the dialog after
                            // it is finished preparing.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        showTrackInfo(audioItem, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote non-live items are queried with StreamInfoTask on their uri.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Hide dialog.
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is visible only when the service plays this playlist and it has a
        // current index.
        MenuItem goToCurrentItem = menu.findItem(R.id.goto_current_track);
        if (goToCurrentItem != null) {
            boolean showLink = false;
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                showLink = playing && track != -1;
            }
            goToCurrentItem.setVisible(showLink);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes equal the request types, so each granted code maps to its ringtone type. A
        // denial or an empty result array does nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, including denial and codes passed to the
        // superclass.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On restart an expandable playlist is synced with the manager's stored status. EXPANDED
        // triggers a new expansion and SAVED a load with a one-day age limit. Any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status =
                    Podcast_1609616556_1fda004223_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag notes that a retained instance was handed over. onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Mirrors the keys read in onCreate. The pending item is written only when present.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the last
        // known value is kept but not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Writes the autoplay track, which is -1 once it has been used, so a restore does not
        // start playback again.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the player type from the shared preferences.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binds the audio service once per start. BIND_AUTO_CREATE creates it if needed, and
        // serviceBinding prevents a second bind before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Player type 2 is sent with the START action used for binding.
            Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            // Bind, but use auto-create flag.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. A started service keeps running after
        // onStop unbinds, so downloads can continue.
        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;
            // Start service.
            Intent cacheIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // Bind, but use auto-create flag.
            bindService(cacheIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            // Already bound from before: it switches back to the primary cache and loads the
            // second file, as on connect.
            if (audioCacheService != null) {
                // Switch to primary cache.
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.loadIfNotFound(CACHE_FILENAME_2);
            }
        }

        // Each receiver is created and registered only when its field is null, so repeated onStart
        // calls never register twice.
        if (audioCacheReceiver == null) {
            // Register for audio cache results.
            IntentFilter intentFilter =
                    new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Audio playback broadcasts: state, now-playing text, position, track and error.
        if (audioServiceReceiver == null) {
            // Register for audio stream results.
            IntentFilter intentFilter =
                    new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register for ringtone results.
            IntentFilter intentFilter =
                    new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager replies: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Podcast_1609616556_1fda004223_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel the refresh task if running.
        if (cacheRefreshTask != null) {
            // The refresh task is cancelled so it does not touch the adapter after the views are
            // released.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds if a bind is complete or still pending; unbinding a pending bind also drops its
        // later connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Clear the adapter's cache source.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter stops reading the cache service before it is unbound below.
        if (adapter != null) {
            adapter.setCacheService((AudioCacheContract)null);
        }

        // Save the cache.
        AudioCacheService.requestSave(this, audioCacheService);
        // requestSave runs before the field is cleared, so it receives the bound cache service, or
        // null if it never connected.
        if (cacheBound || cacheConnecting) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheConnecting = false;
            audioCacheService = null;
        }

        // Unregisters each receiver and nulls its field so the next onStart registers a fresh one.
        if (audioCacheReceiver !=  null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped here and looked up again lazily the next time they are
        // needed.
        titleView = null;
        seekBar = null;

        // Clean up spinning refresh action.
        hideRefreshSpinner();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored. A tapped row opens the episode screen for that index,
        // after any interstitial.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1609616556_1fda004223_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The playlist is handed to the manager so the episode screen can read it.
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1609616556_1fda004223_PlaylistManager.setCurrentPlaylist(playlist);
        // Launch intent.
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /***
     * Build the context menu.
     *
     * menu = The menu to populate.
     * track = Number of the track.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int track) {
        // Entries are built only for a valid index. The item's title is the header, with a generic
        // title when the item is null.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Play and download entries need the cache service. Without it only Share can be
            // added.
            if (audioCacheService != null) {
                boolean currentTrack = true;
                // This branch covers remote items that are neither local files nor already cached,
                // and offers download and stream actions. The else branch covers local or
                // downloaded items.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.hasFile(audioItem.uri)) {
                    if (cacheEnabled) {
                        CacheItem.CacheState state;
                        // Download entries appear unless the item is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. Download and play is also left out while
                        // STREAMING; for example, a STREAMING item gets only Download.
                        boolean canDownload =
                                audioCacheService != null &&
                                        (state = audioCacheService.getStatus(audioItem.uri)) !=
                                                CacheItem.CacheState.QUEUED &&
                                        state != CacheItem.CacheState.DOWNLOADING &&
                                        state != CacheItem.CacheState.DOWNLOADED &&
                                        state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // Download and play
                            if (audioCacheService.getStatus(audioItem.uri) !=
                                    CacheItem.CacheState.STREAMING) {
                                menu.add(CTX_MENU_GROUP_DOWNLOAD_AND_PLAY,
                                        track, 0, R.string.audio_context_menu_download_and_play);
                            }
                            // Download only
                            menu.add(CTX_MENU_GROUP_DOWNLOAD, track, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel download appears only while the item is DOWNLOADING.
                    boolean isDownloading =
                            audioCacheService != null &&
                                    audioCacheService.getStatus(audioItem.uri) ==
                                            CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(CTX_MENU_GROUP_CANCEL_DOWNLOAD,
                                track, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState cacheState;
                    // Stream is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING.
                    boolean canStream =
                            audioCacheService != null &&
                                    (cacheState = audioCacheService.getStatus(audioItem.uri)) !=
                                            CacheItem.CacheState.STREAMING &&
                                    cacheState != CacheItem.CacheState.DOWNLOADING &&
                                    cacheState != CacheItem.CacheState.DOWNLOADED &&
                                    cacheState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(CTX_MENU_GROUP_STREAM, track, 0, R.string.audio_context_menu_stream);
                    }

                    // currentTrack ends up true only when a service exists, holds this playlist,
                    // and this row is its current index. So the calls on audioService just below
                    // never see null.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(track)) {
                        currentTrack = false;
                    }
                    // Pause appears while the current track plays. Stop appears while it plays or
                    // is paused, and Rewind as well when its position is past 0. Other tracks get
                    // Rewind only when saved progress exists.
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(CTX_MENU_GROUP_PAUSE, track, 0, R.string.audio_context_menu_pause);
                    }
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CTX_MENU_GROUP_STOP, track, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CTX_MENU_GROUP_REWIND, track, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CTX_MENU_GROUP_REWIND, track, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(track)) {
                        currentTrack = false;
                    }
                    // For local or downloaded items the playlist's own playbackState decides the
                    // entries rather than the service.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play appears unless this row is the current track and the state is Playing.
                    if (!currentTrack || state != AudioService.PlaybackState.Playing) {
                        // Play
                        menu.add(CTX_MENU_GROUP_RESUME, track, 0, R.string.audio_context_menu_play);
                    }

                    // For the current track, Pause appears while Playing or Preparing and Stop
                    // appears unless Stopped. Rewind follows the service position, as above.
                    if (currentTrack) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            // Pause
                            menu.add(CTX_MENU_GROUP_PAUSE, track, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            // Stop
                            menu.add(CTX_MENU_GROUP_STOP, track, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            // Rewind
                            menu.add(CTX_MENU_GROUP_REWIND, track, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CTX_MENU_GROUP_REWIND, track, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache service has a local file for the uri.
                    if (audioItem != null && audioCacheService.hasFile(audioItem.uri)) {
                        menu.add(CTX_MENU_GROUP_DELETE, track, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid index whenever sharing is enabled, even without the
            // cache service.
            if (shareEnabled) {
                menu.add(CTX_MENU_GROUP_SHARE, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int primaryColor) {
        // A white accent from the swatch is ignored and the previous toolbar color kept.
        if (accentColor != Color.WHITE) {
            this.toolbarColor = accentColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /***********************************************************************************************
     *                                                                                             *
     *                                                                                             *
     *                                          PRIVATE                                            *
     *                                                                                             *
     *                                                                                             *
     **********************************************************************************************/
    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds this same playlist, whether or not audio is currently
        // playing.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void requestSettingsPermission(int requestType, int track) {
        // Stores the pending request before the dialog, so a grant on the settings screen can
        // resume it in onActivityResult.
        permissionRequestType = requestType;
        permissionTrackIndex = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button opens the system write-settings page for this
                        // package with REQUEST_WRITE_SETTINGS. Any other button clears the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent1 = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent1.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
                                startActivityForResult(intent1, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument. The
        // cancel listener covers back and outside taps.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    private boolean hasNewHtml(String fromUri) {
        // True for a non-null uri that differs from lastErrorHtml. For example, uri u1 with
        // lastErrorHtml u1 gives false, and with null gives true.
        return fromUri != null && !fromUri.equals(lastErrorHtml);
    }

    private boolean cachedFileExists(String path) {
        // This is false without a cache service or for a null or empty path; the path is resolved
        // through getFilePath.
        AudioCacheService service = audioCacheService;
        return service != null && path != null && path.length() > 0
                && new File(service.getFilePath(path)).exists();
    }

    /**
     * Examples with uri "t1.mp3": a title "Talk 1" with album "Series" gives "Talk 1 (Series)
     * t1.mp3". With artist only and a date it gives "Talk 1 (Artist, <date>) t1.mp3". Without a
     * title it gives just the uri, or an empty description. A non-empty result is wrapped in
     * listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        // Starts empty. A null item or an item without a title or uri returns an empty string,
        // which callers replace with a fallback.
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String albumDate = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = albumDate != null && albumDate.length() > 0;
                description = title;
                // Without album, artist or date, the description is just the title and uri, with
                // no parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(albumDate);
                            description = description + ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            description = description + artist;
                            if (hasYear) {
                                Date date = DateParser.parse(albumDate);
                                description = description + ", " + DateUtils.formatDateTime(this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            // With only a date, no comma is written before it: a title Talk 1
                            // gives Talk 1 (<date>) t1.mp3.
                            if (hasYear) {
                                Date date = DateParser.parse(albumDate);
                                description = description + DateUtils.formatDateTime(this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    description = description + ")";
                }
                if (description.length() > 0) {
                    description = description + " ";
                }
                description = description + audioItem.uri;
            } else {
                // Untitled items are described by their uri alone.
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        if (description.length() > 0) {
            description = getString(R.string.listening_to, description);
        }
        return description;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from Android 6.0 (API 23). Below that, writing settings
        // is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void ensureStorageAndSetRingtone(int requestType, int track) {
        // Records the request so the permission callbacks can find the track again.
        permissionRequestType = requestType;
        permissionTrackIndex = track;
        // Without storage permission it either shows a rationale dialog first or asks straight
        // away. The outcome comes back through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale is shown when Android says the user has denied the permission
                // before. Confirming asks again, and declining or cancelling clears the pending
                // request.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(
                                                Podcast_1609616556_1fda004223.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
                // The rest is handled in onRequestPermissionsResult().
            }
        } else {
            // Permission is already held, so the request type maps directly to a RingtoneManager
            // type and the sound is set at once.
            int ringtoneType = -1;
            switch (requestType) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(track, ringtoneType);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(track, ringtoneType);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(track, ringtoneType);
                    break;
                default:
                    break;
            }
            // The request is finished, so the pending fields are reset to -1.
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    private void setAsRingtone(int track, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for the phone ringtone only. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }

                if (audioItem != null) {
                    // Step 1: make sure the audio item is not a stream.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A device without telephony cannot set a phone ringtone, but notification
                        // and alarm sounds still go ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The actual work runs in SetRingtoneService, which receives the item, the
                        // playlist folder and the type.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // Add audio item, folder, and ringtone type to the intent.
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setStatusText(String status) {
        // The text is stored even when the title view is missing, so onSaveInstanceState still
        // saves it.
        statusText = status;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is applied to the service, the playlist and the stored preference, so all three
        // stay in step.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Stored as the enum name under REPEAT_MODE in the named preferences file.
        SharedPreferences preferences =
                getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously before the toast is shown.
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // A message is shown only when non-empty. The single toast is created on first use and
            // reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        int stringId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names. Every caller here passes one of
                // them.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private void playTrack(int newTrack) {
        if (playlist != null) {
            // The current index moves even when no item or service is found, so the row highlight
            // changes regardless.
            playlist.setCurrentIndex(newTrack);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The item is read through the adapter at the same index. A missing adapter or item
            // sends nothing.
            audioItem = (AudioItem)adapter.getItem(newTrack);
        }
        if (audioItem != null) {
            // The service gets this playlist and becomes active before PLAY is sent for the chosen
            // index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent =
                        new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", newTrack);
                if (audioCacheService != null) {
                    // Saved progress is passed as SEEK_TO when it is 0 or more, so playback
                    // resumes where it stopped.
                    int seekTo = audioCacheService.getProgress(audioItem.uri);
                    if (seekTo >= 0) {
                        intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
                    }
                }
                startService(intent);
                // The title view is looked up again on the next status update.
                titleView = null;
                // If the service is not bound yet, the PLAY intent is also used to bind it, so a
                // later connection can update this screen.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void showTrackInfo(final AudioItem audioItem,
                               final DownloadResult downloadResult) {
        // Task state is cleared at once; the dialog work is posted to the UI thread because task
        // callbacks may arrive on any thread.
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String downloadInfo = "";
                    // An empty or missing download result uses the item title alone. A real result
                    // adds the current song and the listener data.
                    if (downloadResult == null || downloadResult == DownloadResult.empty()) {
                        // Just use the item info.
                        trackInfoTitle = audioItem.title;
                    } else {
                        String eol = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song: for example Radio, empty line, Song A.
                        if (downloadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol + eol + downloadResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Stream data is one line each: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, joined
                        // with the platform line separator.
                        downloadInfo = getString(downloadResult.online != 0 ?
                                R.string
                                        .metadata_status_online :
                                R.string.metadata_status_offline);
                        downloadInfo = downloadInfo + eol +
                                getString(R.string.metadata_current_listeners,
                                        downloadResult.currentListeners,
                                        downloadResult.uniqueListeners);
                        downloadInfo = downloadInfo + eol +
                                getString(R.string.metadata_peak_listeners,
                                        downloadResult.peakListeners);
                        downloadInfo = downloadInfo + eol +
                                getString(
                                        R.string.metadata_max_listeners,
                                        downloadResult.maxListeners);
                        downloadInfo = downloadInfo + eol +
                                getString(R.string.metadata_bitrate,
                                        downloadResult.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    // The scroll starts at the top.
                    trackInfoShoutcast = downloadInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load PLAYLIST_FILENAME, passing maxAge in milliseconds. The reply
        // comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.action.LOAD",
                null, this, Podcast_1609616556_1fda004223_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // Sets the manager's current playlist to this one before sending the SAVE request for
        // PLAYLIST_FILENAME.
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.action.SAVE",
                null, this, Podcast_1609616556_1fda004223_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Update current playlist.
        Podcast_1609616556_1fda004223_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager's current playlist with a playlist built from the same path and
        // settings as in onCreate. It then sends the four resource array ids, asks for a save
        // after expanding, and shows the spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING.
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1609616556_1fda004223_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast_1609616556_1fda004223/podcast_playlist_11";
        playlistExpander.source =
                Playlist.PlaylistSource.MANUAL;

        playlistExpander.shuffleMode =
                currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.episodeClass =
                "lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223_Episode";
        Podcast_1609616556_1fda004223_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1609616556_1fda004223_track_files);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1609616556_1fda004223_track_titles);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1609616556_1fda004223_track_descriptions);
        intent.putExtra(
                "lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1609616556_1fda004223_track_types);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshSpinner();
    }

    private void refreshAdapter() {
        // Creates the adapter on first use and only swaps its playlist and cache source later. The
        // scroll position is restored afterwards.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            audioCacheService, R.layout.podcast_list_row_podcast_1609616556_1fda004223));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        // Set up the saved position.
        restoreScrollPosition();

        // Autoplay waits until both the playlist and the service exist. It starts only when the
        // service is stopped, or paused on another playlist; for example, a service paused on this
        // playlist is not restarted.
        if (playlist != null && audioService != null) {
            // The explicit track wins over autoPlayPending and is cleared to -1 even when playback
            // was not started.
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            }
            // The pending flag is cleared once both the playlist and the service were present.
            autoPlayPending = false;
        }
    }

    private void restoreScrollPosition() {
        // Reads the saved row index from this activity's private preferences, defaulting to 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row. When no row is fully visible, NO_POSITION is
            // stored as row 0.
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefEditor = preferences.edit();
                if (prefEditor != null) {
                    prefEditor.putInt(LIST_INDEX_KEY, listIndex);
                    // With a playlist, its playback state name and current index are saved too.
                    if (playlist != null) {
                        prefEditor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        prefEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is returned. Otherwise a PHONE_TYPE_NONE
        // device counts as having none.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        // Only the MEDIA_MOUNTED state counts as mounted. Read-only and other states return false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mounted = true;
        }
        return mounted;
    }

    private void mergePlaylists(Playlist target) {
        // Takes the service's playlist state into target. With no service playlist, target is
        // still handed to the service below.
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If it is the same as ours, only take over the playback state.
                if (!servicePlaylist.matches(playlist)) {
                    // Playlist differs.  Only continue if it is the same as the service's.
                    if (!servicePlaylist.isSamePlaylist(target)) {
                        // The two lists differ and the service's is not the same playlist as
                        // target, so the service keeps its own and target is not handed over.
                        return;
                    }
                    // Find the current track.
                    int newTrack = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is searched in target by
                    // item, then by uri.
                    if (newTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem =
                                audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrack = target.indexOf(currentItem);
                            if (newTrack == -1) {
                                newTrack = target.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    // The index is applied only when valid. A -1 from a failed search leaves
                    // target's index unchanged.
                    if (target.isValidIndex(newTrack)) {
                        target.setCurrentIndex(newTrack);
                    }
                }

                // target always takes the service's playback state before the service gets target.
                target.playbackState = audioService.getState();
            }

            audioService.setPlaylist(target);
            audioService.playerType = 2;
        }
    }

    private void showRefreshSpinner() {
        boolean deferred = false;
        // Without the refresh item the spinner is deferred through progressWhenReady, which
        // onCreateOptionsMenu picks up. With it, the action view is expanded now and the flag
        // cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            deferred = true;
        }
        progressWhenReady = deferred;
    }

    private void hideRefreshSpinner() {
        // Collapses the spinner when the item exists, and always drops any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private static String buildEventName() {
        // Returns podcast_event.
        return "Podcast".toLowerCase()  +
                "_event";
    }
}
