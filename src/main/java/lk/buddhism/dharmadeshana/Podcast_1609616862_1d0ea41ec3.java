/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads of its items
 * through two bound services: an AudioService player and an AudioCacheService download cache.
 * onCreate either builds the list straight from resource arrays or asks the PlaylistManager
 * service to load or expand it. The PlaylistManagerReceiver later swaps the finished list into the
 * playlist field, the adapter and, through syncServicePlaylist, the player. onStart binds both
 * services and registers four local broadcast receivers, and onStop undoes all of it, so the
 * service references and receivers are only live between those calls. When either service connects
 * or the cache file reloads, a CacheSyncTask reconciles the cache entries of the list's items with
 * the files on disk and with the player's current track, then refreshes the rows.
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
import android.support.v4.view.MenuItemCompat;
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

public class Podcast_1609616862_1d0ea41ec3 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Cache file selected with cacheService.switchTo when the cache service connects and on each
     * later onStart while still bound. It is also one of the two filenames that make a LOADED
     * cache broadcast trigger a resync of the rows.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * File name the PlaylistManager service is given for load, save and expand requests, and for
     * the load intent packed into every play intent built by buildPlayIntent. All of these
     * requests must use this same name to refer to one stored list.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1609616862_1d0ea41ec3_playlist.json";
    /**
     * Passed to loadIfNotFound right after switchTo. It is the second filename that
     * AudioCacheServiceReceiver accepts in a LOADED broadcast.
     */
    private static final String CACHE_EXPORT_FILENAME = "Podcast_1609616862_1d0ea41ec3_cache.dat";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key renamed on one
     * side only would silently restore the default value, such as false or null.
     */
    private static final String SAVED_TRACK_INFO_DIALOG_VISIBLE = "ShowingTrackInfo";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_NEED_PLAYLIST_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_REFRESH_ACTION_PENDING = "StartProgressWhenActionReady";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Context menu ids are used as the group id of each menu item, while the item id carries the
     * playlist position; onContextItemSelected switches on the group. The literal request codes 1,
     * 2 and 3 used for the ringtone, notification and alarm flows equal the first three ids here.
     */
    protected static final int CONTEXTMENU_ID_SET_RINGTONE = 1;
    protected static final int CONTEXTMENU_ID_SET_NOTIFICATION = 2;
    protected static final int CONTEXTMENU_ID_SET_ALARM = 3;
    protected static final int CONTEXTMENU_ID_SHARE = 4;
    protected static final int CONTEXTMENU_ID_DETAILS = 6;
    protected static final int CONTEXTMENU_ID_DOWNLOAD_AND_PLAY = 11;
    protected static final int CONTEXTMENU_ID_DOWNLOAD = 12;
    protected static final int CONTEXTMENU_ID_CANCEL_DOWNLOAD = 13;
    protected static final int CONTEXTMENU_ID_STREAM = 14;
    protected static final int CONTEXTMENU_ID_PLAY = 15;
    protected static final int CONTEXTMENU_ID_PAUSE = 16;
    protected static final int CONTEXTMENU_ID_STOP = 17;
    protected static final int CONTEXTMENU_ID_REWIND = 18;
    protected static final int CONTEXTMENU_ID_DELETE = 19;

    /**
     * Holds -1 until onCreate fills it from ActivityUtils.getAppId. It is later passed to
     * ActivityUtils.getAppName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Static, so one helper instance serves every instance of this screen; isParentReachable
     * queries it.
     */
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();

    private LocalBroadcastManager localBroadcast;
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    /**
     * True once playerConnection has received the service. It is reset by onServiceDisconnected
     * and onStop.
     */
    private boolean playerBound = false;

    /**
     * Set when bindService is requested, before the connection arrives. onStart binds only when
     * both flags are false, and onStop unbinds when either is true, so a bind still in flight is
     * also released.
     */
    private boolean playerBinding = false;

    private CacheSyncTask cacheTask;

    /**
     * Same pair of flags as playerBound and playerBinding, for the cache service connection.
     */
    private boolean cacheBound;

    private boolean cacheBinding;

    private AudioCacheService cacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheContract cacheSource;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Request code (1, 2 or 3) and playlist index of a sound-setting action that waits on a
     * permission prompt or on the write-settings screen; -1 means none pending. Each way out of a
     * prompt (grant, deny, cancel, return from settings) resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Like the other three receivers, this is registered in onStart only while null, and
     * unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The list shown on screen. It is null until built or loaded. It may be replaced by the
     * player's own instance when playerConnection finds the same list, or by the PlaylistManager's
     * list when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart, so a preference change takes effect when
     * the screen returns.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * Reused by setRepeatMode, so quick taps on the repeat indicator replace the text of one toast
     * instead of stacking several.
     */
    private Toast toast = null;

    private int sentinelA = -536870913;
    private int sentinelB = -536870913;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean showShare = true;
    private boolean showShareIcon = true;

    /**
     * Static, so it is shared across instances; it gates the download entries in
     * populateContextMenu.
     */
    private static boolean showDownloadItems = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle, so an error message shown there survives recreation.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private boolean blinkOn = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;

    /**
     * The refresh action item, set only when onCreateOptionsMenu keeps it. While it is null,
     * startRefreshAnimation can only record refreshPending.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed. onCreateOptionsMenu replays
     * it once refreshItem is found.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for a playlist
     * that the PlaylistManager expands.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * autoPlayTrack is the track index from the launch intent, with -1 meaning none.
     * playerConnection and refreshAdapter consume it once and reset it to -1.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    /**
     * Fields shown by the track info dialog (id 2). fillTrackInfo sets them, and
     * onSaveInstanceState saves them, so the dialog can be rebuilt after rotation without fetching
     * again.
     */
    int trackScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Inflated once in onCreateDialog(2) and kept, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). Non-null while a fetch
     * runs. It is saved in the bundle, and on recreation it makes onCreate load the playlist with
     * a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream whose URI equals this value is shown without a fresh StreamInfoTask2 fetch
     * (see isNewBadHtml). It is saved and restored through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Created on the thread that builds the activity, which is the main thread. Task callbacks
     * post their UI work through it.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time text.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTimeText has looked the view up, so the blinker has
            // no effect before the first time update.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied. Starting from false, the first tick hides
                // the text, the second shows it, and so on.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Mirrors the player's position into the seek bar and the time label, then schedules itself
     * again one second later while the player is playing. Once playback stops, or seekBar is
     * nulled in onStop, the chain ends, and something must post it again to resume.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // -1 means the service has no position. The bar is set to -1 anyway, and the label is
            // reset to 0:00 instead of formatting a negative time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Restart the timer to tick again in a second
            if (audioService.isPlaying()) {
                // Posting on seekBar runs the next tick on the UI thread tied to that view.
                seekBar.postDelayed(progressTicker, 1000L);
            }
        }
    };

    /**
     * Called when the player binds. It reconciles which playlist instance the screen and the
     * service share, triggers a cache sync, and then fires any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceReference.get() may return null. In that case the block below is skipped, but
            // playerBound still becomes true.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            playerBound = true;
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's list. A service
                // playing a different non-empty list is left alone. A list that isSamePlaylist with this one
                // replaces the local instance, so the screen and the service share one object.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        // Every start intent in this activity sends the same player type, 2, and
                        // activates the service, so the service treats this screen as its current
                        // controller.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Set the player's adapter to match what we have.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    // The audio service has no playlist yet, so give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // We have just reconnected to service. Sync the cache state of this playlist's items.
                startCacheSync();

                // A specific track from the launch intent wins over autoPlayFirst. Both are
                // cleared once used, so a later reconnection does not start playback again. As in
                // refreshAdapter, the track plays only when the service is stopped, or paused on a
                // different list.
                if (autoPlayTrack >= 0) {
                    // playListsMatch is computed against the service's list as it stands now,
                    // after the reconciliation above. When the service was empty it now holds this
                    // list, so a paused service on it does not restart.
                    boolean playListsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && playListsMatch == false)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            playerBound = false;
        }
    };

    /**
     * Called when the cache service binds. It selects the cache files, hands the service to the
     * adapter, and resyncs the row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The same switchTo-then-loadIfNotFound order is used in onStart when the service is
            // already bound.
            cacheService.switchTo(AUDIO_CACHE_FILENAME);
            cacheService.loadIfNotFound(CACHE_EXPORT_FILENAME);

            AudioService playerService = audioService;
            // The player is reactivated only when it is already playing this screen's list, so
            // binding the cache alone never takes over another screen's playback.
            if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist())) {
                playerService.setActive(true);
            }
            // The adapter may not exist yet while the playlist is still loading. In that case
            // refreshAdapter passes cacheService in when it creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
            // We have just reconnected to service. Sync the cache state of this playlist's items.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSource = null;
            // Detaches the cache from the adapter, so rows stop querying a service that is gone.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheContract) null);
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached under the "material"
        // setting.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the recycler, time_current and track_title views that
        // this class looks up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before anything else, because onStart registers all receivers through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1609616862_1d0ea41ec3_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the first onCreate of this instance resolves the colour; a value already set is
        // kept.
        if (themeColor == -1) {
            themeColor = ActivityUtils.getAppId(this);
        }

        boolean statusIsPlaybackError = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_TRACK_INFO_DIALOG_VISIBLE);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            // A saved pendingItem means an info fetch was interrupted by recreation. Below, that
            // forces a reload with a maximum age of 0.
            statusIsPlaybackError = (pendingItem != null);
            trackTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackScrollY = savedInstanceState.getInt(SAVED_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // setTrackTitle both shows the restored text and stores it back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(SAVED_REFRESH_ACTION_PENDING);
            needRefresh = savedInstanceState.getBoolean(SAVED_NEED_PLAYLIST_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
            // Only a not-yet-used autoplay is carried over; the intent extra is not read again, so a
            // recreated screen does not restart the track.
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        Intent intent = getIntent();
        // The intent extra is read only on a fresh start. On recreation the bundle value from
        // above is used instead.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is idle, the list is set up now. An expandable list is requested from the
        // PlaylistManager service and arrives later by broadcast. Otherwise the list is built
        // synchronously from the four parallel resource arrays.
        if (!Podcast_1609616862_1d0ea41ec3_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609616862_1d0ea41ec3_track_types, R.array.Podcast_1609616862_1d0ea41ec3_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, passed as the maximum age extra.
                // 0 is sent when the info dialog was showing or a fetch was pending.
                loadPlaylist(showingTrackInfo || statusIsPlaybackError ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // Uses the same path, source, shuffle, repeat and episode class as expandPlaylist,
                // so both routes produce lists configured alike.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast_1609616862_1d0ea41ec3/podcast_playlist_13";
                expander = expander.fromResources(this,
                    R.array.Podcast_1609616862_1d0ea41ec3_track_files,
                    R.array.Podcast_1609616862_1d0ea41ec3_track_titles,
                    R.array.Podcast_1609616862_1d0ea41ec3_track_descriptions,
                    R.array.Podcast_1609616862_1d0ea41ec3_track_types
                    );
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3_Episode";
                playlist = expander.build();
                // At this point the player is normally not yet bound, so refreshAdapter skips
                // autoplay and playerConnection handles it once the service connects.
                refreshAdapter();
            }
        } else {
            // The manager is already busy, so no list is taken now; the PlaylistManagerReceiver
            // delivers it. The flags are recomputed only on a fresh start, while a recreated
            // screen keeps its restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609616862_1d0ea41ec3_track_types, R.array.Podcast_1609616862_1d0ea41ec3_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast_1609616862_1d0ea41ec3_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, this only sets refreshPending, and
                // onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        // Records the display rotation at creation time.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Stores the pending action, then asks the user to allow system settings writes. OK opens the
     * system write-settings screen for this package with request code 50, which onActivityResult
     * handles. The other button or cancelling clears the pending action.
     */
    private void requestWriteSettingsAndSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this app's package, so the settings screen opens
                                // on this app's own toggle.
                                i.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
                                startActivityForResult(i, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }});
    }

    /**
     * Runs a ringtone, notification or alarm action (request code 1, 2 or 3) once
     * WRITE_EXTERNAL_STORAGE is granted. If it is already granted, setAsSound runs at once and the
     * pending state is cleared. Otherwise the permission is requested with the same code, which
     * onRequestPermissionsResult maps back to the sound type.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first when the system says one should be shown. Its OK
            // button issues the request using pendingRequestCode, which still holds requestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast_1609616862_1d0ea41ec3.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }},
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }});
            } else {
                // No rationale is needed, so the system prompt is shown directly. The pending
                // fields stay set until the result arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Example: code 2 with trackIndex 4 calls setAsSound(4, TYPE_NOTIFICATION). Any other
            // code does nothing, but the pending fields are still cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Called when the user returns from the write-settings screen.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used in requestWriteSettingsAndSet.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Re-enters the permission step, which may still prompt for storage access
                    // before the sound is set.
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Called when the user grants or denies permission to write files.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 come from setRingtoneWithPermission. An empty grantResults, as
        // on an interrupted request, counts as denied. The pending fields are reset after every
        // code, including those passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load the stored list from PLAYLIST_FILENAME, passing the
     * given maximum age. The outcome comes back as a LOADED or NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long trackAgeMilliSeconds) {
        Intent i = new Intent("lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager.action.LOAD",
                null, this, Podcast_1609616862_1d0ea41ec3_PlaylistManager.class);
        i.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", trackAgeMilliSeconds);
        startService(i);
    }

    /**
     * From API 23 the user controls this permission in settings. Below that, the method returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        // Otherwise return true because this permission is granted at install time.
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or another value). Back or an outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as telephony. setAsSound uses this to refuse ringtones on devices without
     * phone service.
     */
    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a change made on the preferences screen applies when returning.
        streamMode = PodcastPreferences.getPlayMode(this);

        if (!playerBound && !playerBinding) {
            // If we aren't bound to an audio service, try to bind to one.
            playerBinding = true;
            // The player is bound here without being started. playTrack and the play buttons start
            // it with explicit play intents.
            Intent i = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, this, AudioService.class);
            i.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is both started and bound, so it can keep running after onStop
            // unbinds it.
            Intent i = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchTo(AUDIO_CACHE_FILENAME);
            cacheService.loadIfNotFound(CACHE_EXPORT_FILENAME);
        }

        // Each receiver is registered only while its field is null, so repeated onStart calls
        // cannot register it twice. onStop unregisters it and nulls the field.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcast.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Checks, in order, external storage, the playlist, the index, live streams, and telephony for
     * ringtones. Each failure shows a long toast. On success it hands the item, the playlist
     * folder and the type to SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;

                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings used in toasts. Any other type
     * throws IllegalArgumentException, but the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeStringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeStringId);
    }

    /**
     * Saves the first fully visible row index (0 when none is fully visible), the playback state
     * name and the current track index into this activity's private preferences.
     * restoreListPosition reads listIndex back. It is called from onPause and before a manual
     * refresh.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // No item may be complete, and then it's -1. So just choose the first.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so a refreshAdapter that follows sees the new
                    // listIndex.
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Sets the playlist's current index and reads the item from the adapter, so nothing plays
     * until the adapter exists. It then hands the list to the player and starts it with the track
     * index plus any saved cache progress. It rebinds if the player is not bound.
     */
    private void playTrack(int trackIndex) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            AudioService playerService = audioService;
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.playerType = 2;
                playerService.setActive(true);
                Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                AudioCacheService cacheService = this.cacheService;
                if (cacheService != null) {
                    // A progress of 0 or more is sent as the seek offset. For example, 45000
                    // resumes at 45 seconds, and a negative value sends no offset.
                    int progress = cacheService.getProgress(item.uri);
                    if (progress >= 0) {
                        playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", progress);
                    }
                }
                startService(playIntent);
                // Dropping the cached view makes the next setTrackTitle look it up again.
                this.titleView = null;
                // The play intent also serves as the bind intent. playerBinding makes onStop
                // release this bind even if it has not connected yet.
                if (!playerBound) {
                    playerBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is loaded, and the service's list isSamePlaylist
     * this one.
     */
    private boolean isPlayingThisPlaylist() {
        AudioService playerService = audioService;
        Playlist playlist = this.playlist;
        return (playerService != null && playlist != null
                && playlist.isSamePlaylist(playerService.getPlaylist()));
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState and onPrepareDialog
                                // from treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and forgets the item. removeDialog discards the
                // managed dialog, so it is not brought back after recreation.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            // Each section (artist, album, year, shoutcast, description) has a heading, a divider
            // line and a text view. All three are shown when the value is non-empty and set to
            // GONE otherwise. Nothing is filled unless showingTrackInfo is true.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll restore is posted so it runs after the new text has
                                // been laid out. Otherwise the offset could exceed the current
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackScrollY);
                                    }
                                }
                                );
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts the fetch for pendingItem each time the progress dialog is shown. Every path
            // ends in showTrackInfo, which closes this dialog. With no item, for example after a
            // cancelled fetch, the dialog is removed on the next loop.
            case 3: {
                final AudioItem ai = pendingItem;
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        // A live stream is fetched with StreamInfoTask2 unless its URI equals
                        // lastBadHtml. In that case the dialog goes straight to the item's own
                        // title and description.
                        if (isNewBadHtml(ai.uri)) {
                            pendingItem = ai;
                            StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(ai, result);
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            infoTask = task;
                            task.execute(new String[]{ai.uri});
                        } else {
                            showTrackInfo(ai, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = ai;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                // The TrackInfo result is not forwarded. showTrackInfo gets
                                // DownloadResult.empty(), so the dialog shows the item's title and
                                // description.
                                showTrackInfo(ai, DownloadResult.empty());
                            }
                        };
                        if (ai.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String path;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    // Example: folder "audio" and uri "track.mp3" open the asset
                                    // "audio/track.mp3". With a null or empty folder the uri is
                                    // used as is.
                                    path = folder + "/" + ai.uri;
                                } else {
                                    path = ai.uri;
                                }
                                AssetFileDescriptor fd =
                                        getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // Now update user interface on UI thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(ai, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{ai.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * False for a null URI, which leads to the basic dialog without fetching. True for any other
     * URI unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Can be reached from a task's callback thread, so all UI work is posted to the handler. The
     * fetch state is cleared first, so a state save in between does not record a finished fetch as
     * pending.
     */
    private void showTrackInfo(final AudioItem ai, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters. The progress dialog is closed and the fields filled before
                    // showingTrackInfo is set and dialog 2 shown, because onPrepareDialog fills
                    // the views only when that flag is set.
                    removeDialog(3);
                    fillTrackInfo(ai, result);
                    // A new track starts at the top rather than at the scroll offset of the
                    // previous one.
                    trackScrollY = 0;
                    showingTrackInfo = true;
                    Podcast_1609616862_1d0ea41ec3.this.showDialog(2);
                    isNewBadHtml(ai.uri);
                }
            });
        }
    }

    /**
     * With a real stream result, the title becomes the item title, a blank line and the current
     * song, or the item title alone when the song title is empty. The stream statistics are joined
     * line by line. Otherwise only the item title is used. Artist, album and year are cleared in
     * both cases, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem ai, DownloadResult result) {
        // The empty result is recognised by reference, comparing with the object returned by
        // DownloadResult.empty().
        if (result != null && result != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackTitle = (result.getSongTitle().length() > 0 ? ai.title + newline + newline + result.getSongTitle() : ai.title);
            // Status reads online when result.online is non-zero. The listener counts and bitrate
            // are inserted into the string resources in this order.
            trackShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    newline + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    newline + getString(R.string.metadata_max_listeners, result.maxListeners) +
                    newline + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackTitle = ai.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = ai.description;
    }

    /**
     * Builds the text shared for one item, wrapped in the listening_to string. With title
     * T, artist A, album B and date D it gives T (A, B, D') followed by a space and the URI, where
     * D' is D after formatShareDate. With only album B it gives T (B) and the URI. With no title
     * it is the URI alone. With neither a title nor a URI the result is empty and not wrapped.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            details = details + ", " + formatShareDate(date);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            details = details + formatShareDate(date);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + formatShareDate(date);
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty on this branch, so a single space always separates it from
                // the URI.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * DateParser turns the stored text into a Date. DateUtils then formats it in the device locale
     * as an abbreviated date with no time.
     */
    private String formatShareDate(String date) {
        Date parsed = DateParser.parse(date);
        return DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * Builds the PLAY intent for the player with the track index, player type 2, the playlist id,
     * the manager's action prefix and an optional title. It also wraps the manager's load intent
     * in a PendingIntent, with a code from RequestCodes.next(), so the service can fire it to load
     * the list.
     */
    private static Intent buildPlayIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String title) {
        Intent i = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
        i.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
        i.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            i.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
        }
        i.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1609616862_1d0ea41ec3_PlaylistManager.getActionPrefix());
        if (title != null && title.isEmpty() == false) {
            i.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1609616862_1d0ea41ec3_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent loadPending = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        i.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT", loadPending);
        return i;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent under the caller's request code.
     * Download-and-play uses it, so the cache service can start playback once the file is
     * downloaded. With flags 0, an existing PendingIntent with the same code and an equal intent
     * is reused unchanged.
     */
    static PendingIntent buildPlayPendingIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String title,
            int requestCode) {
        PendingIntent pi = PendingIntent.getService(
                context,
                requestCode,
                buildPlayIntent(
                        context,
                        playlist,
                        trackIndex,
                        title),
                0);
        return pi;
    }

    /**
     * Registers a freshly built list as the manager's current playlist, then sends EXPAND with the
     * resource array ids and the file name. The manager expands the list, saves it because
     * SAVE_AFTER_EXPANDING is true, and broadcasts PLAYLIST_EXPANDED. The refresh animation runs
     * until then.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
                "lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Podcast_1609616862_1d0ea41ec3_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast_1609616862_1d0ea41ec3/podcast_playlist_13";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.episodeClass =
                "lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3_Episode";
        Podcast_1609616862_1d0ea41ec3_PlaylistManager.setCurrentPlaylist(
                playlistExpander.build());

        i.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1609616862_1d0ea41ec3_track_files);
        i.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1609616862_1d0ea41ec3_track_titles);
        i.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1609616862_1d0ea41ec3_track_descriptions);
        i.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1609616862_1d0ea41ec3_track_types);

        i.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * The adapter is created only once; later calls swap in the playlist and the cache source.
     * Autoplay fires only when the service is stopped, or paused on a different list. autoPlayTrack
     * is cleared even when nothing was played, and autoPlayFirst is cleared whenever either
     * autoplay was pending.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as the context, item-click listener and context-menu listener.
            // cacheService may still be null here, and cacheConnection supplies it once bound.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast_1609616862_1d0ea41ec3));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cacheService does not replace the adapter's current cache source.
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }

        // Scrolls back to the saved row after every adapter refresh, including when a newly loaded
        // list replaces the old one.
        restoreListPosition();

        AudioService audioService = this.audioService;
        Playlist playlist = this.playlist;
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playListsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && playListsMatch == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playListsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && playListsMatch == false)) {
                    playTrack(0);
                }
            } else {
                // No autoplay is pending, so there is nothing to clear.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Resolves to SEQUENTIAL, which onCreate, expandPlaylist and the playlist receiver then
        // apply to each new list.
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

    private void restoreListPosition() {
        // Restore the scroll position of the playlist display.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position has been saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The view is looked up lazily and cached. Before the layout contains time_current, the text
     * is dropped.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so it is still saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A new task is created per call. cacheTask keeps only the latest one, and that is the one
     * onStop cancels.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * False with no cache service or an empty name. Otherwise it checks for the file at the path
     * the cache service builds for that name.
     */
    private boolean isCachedFileOnDisk(String filename) {
        AudioCacheService service = cacheService;
        return service != null && filename != null && filename.length() > 0
                && new File(service.getFilePath(filename)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it plays the same list.
    private void syncServicePlaylist(Playlist playlist) {
        // With no player or no new list, nothing is handed over. When the player has no list yet,
        // it receives the new one directly without any index reconciliation.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list neither matches this.playlist nor isSamePlaylist with the new one,
                // nothing is handed over and the service keeps its own list.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keeps the player's position inside the replacement list. For example, if the
                    // player's list is at index 3 and that slot holds the item the player reports
                    // as current, index 3 is used. Otherwise the current item is searched in the
                    // new list, first as an item and then by URI. If it sits at 5 there, index 5
                    // is applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range in the new list, leaves the new list's
                    // current index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets populateContextMenu read the player's state from the
                // playlist alone.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Background pass over the playlist that brings each cached item's keep flag and state in line
     * with the files on disk and with what the player is doing. doInBackground returns whether
     * anything changed, and onPostExecute then refreshes the rows. It reads the activity's fields
     * from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] objs) {
            boolean resultChanged = false;
            // A local copy, so the rest of the pass keeps using one service even if the field is
            // cleared meanwhile.
            AudioCacheService cacheService = Podcast_1609616862_1d0ea41ec3.this.cacheService;

            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem cpi;
                    // When the player is on another list, matchingPlaylist is false, so every
                    // later branch that tests currentTrack also needs matchingPlaylist and cannot
                    // treat any item as current.
                    if (matchingPlaylist) {
                        cpi = audioService.getCurrentItem();
                    } else {
                        cpi = AudioItem.empty();
                    }
                    int trackCount = playlist.size();
                    // Checking isCancelled on every iteration lets onStop end a long pass
                    // promptly.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem ci = playlist.getItem(i);
                        if (ci != null) {
                            String uri = ci.uri;
                            boolean currentTrack = ci.isSameAs(cpi);

                            if (cacheService.isCached(uri)) {
                                // Make sure 'keep' is right.
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                // A kept entry whose file is gone, or whose storage is
                                // unavailable, loses its keep flag.
                                if (cacheItem.keep) {
                                    // Is it actually there?
                                    boolean isCached = cacheEnabled && isCachedFileOnDisk(cacheItem.fileName);
                                    if (isCached == false) {
                                        cacheService.setKeep(uri, false);
                                        resultChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Set keep to true if the track is actually on disk.
                                    boolean isCached = cacheEnabled && isCachedFileOnDisk(cacheItem.fileName);
                                    if (isCached) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    resultChanged = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // With auto-download on, a queued entry is requested if it can be
                                // downloaded and is not a live stream. A PLAYING or STREAMING mark
                                // on an item that is not the player's current one is turned into
                                // STOPPED.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    // Can we download?
                                    if (ci.isDownloadable() && !ci.type.isLiveStream()) {
                                        cacheService.requestDownload(ci.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!matchingPlaylist || !currentTrack)) {
                                    // Not playing this track any more, so mark it stopped.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    resultChanged = true;
                                }
                            }

                            // The player's current item gets STREAMING, PLAYING or PAUSED from the
                            // live service. When the player is neither playing nor paused, the
                            // item is left untouched.
                            if (matchingPlaylist && currentTrack) {
                                // We are currently playing this track. Set to playing or paused.
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Not playing, not paused, do nothing.
                                    continue;
                                }
                                cacheService.setStatus(uri, state);
                                resultChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the keep and downloaded reconciliation runs. Entries
                    // that are already consistent are skipped with continue, so they do not mark a
                    // change.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem ci = playlist.getItem(i);
                        if (ci != null) {
                            String uri = ci.uri;

                            if (cacheService.isCached(uri)) {
                                // Make sure 'keep' is right.
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    // Is it actually there?
                                    boolean isCached = cacheEnabled && isCachedFileOnDisk(cacheItem.fileName);
                                    if (isCached) {
                                        continue;
                                    }
                                    cacheService.setKeep(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean isCached = cacheEnabled && isCachedFileOnDisk(cacheItem.fileName);
                                    if (isCached) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                resultChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return resultChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object res)
        {
            // doInBackground returns a boolean, autoboxed into the Object result.
            Boolean resultChanged = (Boolean)res;

            // A cancelled pass never refreshes the rows, even if it changed entries before
            // stopping.
            if (isCancelled() == false && resultChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles broadcasts from the player, but only while it is playing this screen's list. State
     * changes redraw the rows, position changes move the seek bar and time label, and errors
     * replace the track title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingThisPlaylist is false when the service is unbound, so stale broadcasts
            // after a disconnect are ignored.
            if (isPlayingThisPlaylist() == false) {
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
                    int pos = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. A status change redraws the rows. A deletion shows a toast if the
     * URI is in this list. A LOADED broadcast for one of this screen's cache files triggers a
     * resync. An error shows its message in a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String downloadedFrom = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (downloadedFrom != null && downloadedFrom.length() > 0 && playlist != null) {
                    playlist.indexOfUri(downloadedFrom);
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedFrom = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (deletedFrom != null && deletedFrom.length() > 0 && playlist != null
                        && playlist.indexOfUri(deletedFrom) != -1) {
                    // The deleted URI is part of the current playlist.
                    Toast.makeText(Podcast_1609616862_1d0ea41ec3.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                if (filename != null) {
                    // Loads of other cache files do not concern this screen and are ignored.
                    if (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(CACHE_EXPORT_FILENAME)) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1609616862_1d0ea41ec3.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered for the result broadcasts of SetRingtoneService. Neither the success action nor
     * the error action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Receives the PlaylistManager's results. A loaded or expanded list replaces the shown one and
     * is handed to the player. NOT_LOADED starts an expansion. An error while expanding stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if we are currently playing this playlist in the audio service.
                // If so, we will swap in the new playlist.
                boolean playingThisPlaylist = false;
                AudioService playerService = audioService;
                if (playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist))) {
                    playingThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1609616862_1d0ea41ec3_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded list is forced to repeat OFF and the shuffle mode from
                    // getShuffleMode.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order: the player gets the new list with its current index carried over
                    // first, then the adapter is refreshed. That way autoplay in refreshAdapter
                    // sees the player's updated list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // The loaded list is written back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylist();

                    if (playingThisPlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist wasn't loaded from JSON. Expand it.
                expandPlaylist();
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // After expansion, set this to the currently displaying playlist.
                // If we're currently playing this playlist, we will make it a
                // source for the audio service.
                boolean playingThisPlaylist = false;
                AudioService playerService = audioService;
                if (playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist))) {
                    playingThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1609616862_1d0ea41ec3_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (playingThisPlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The animation stops whether or not the manager returned a list.
                stopRefreshAnimation();
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager.broadcast.ERROR".equals(action)) {
                String phase = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");

                if (phase != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name the
                    // enum does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(phase);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Collapsing the action view ends the spinner shown in the refresh item. Clearing
     * refreshPending keeps onCreateOptionsMenu from restarting it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * The list is registered as the manager's current playlist before the SAVE request is sent, so
     * the request refers to this instance.
     */
    private void savePlaylist() {
        Intent i = new Intent("lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3.PlaylistManager.action.SAVE",
                null, this, Podcast_1609616862_1d0ea41ec3_PlaylistManager.class);
        i.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast_1609616862_1d0ea41ec3_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * If the menu is not built yet, the request is only remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Negative positions are ignored. The playlist is passed through the manager's current
     * playlist, and the episode screen opens through AdManager.showInterstitial.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1609616862_1d0ea41ec3_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1609616862_1d0ea41ec3_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen is opened through AdManager.showInterstitial, which receives an
        // IntentLauncher wrapping the intent.
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    /**
     * Cancels a running info fetch, so its callback cannot post into a destroyed screen, and drops
     * the player reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the 'go to current track' option to visible if there is a current track.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean currentTrackExists = false;
            Playlist playlist = this.playlist;
            // The option is shown only when the player holds this list and the list has a current
            // index.
            if (playlist != null && audioService != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) currentTrackExists = true;
                }
            }
            item.setVisible(currentTrackExists);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll and playback state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlayerState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For an expandable list, the manager's saved status decides what happens on return. EXPANDED
     * triggers a new expansion. SAVED reloads the stored list with a one-day maximum age. Any
     * other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable != false) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1609616862_1d0ea41ec3_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved only when non-null, so onCreate reads null otherwise, which means no fetch was
        // pending.
        if (pendingItem != null) {
            state.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);

        state.putBoolean(SAVED_TRACK_INFO_DIALOG_VISIBLE, showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the info dialog is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackScrollY = scrollView.getScrollY();
                state.putInt(SAVED_SCROLL_Y, trackScrollY);
            }
        }
        state.putString(SAVED_TRACK_INFO_TITLE, trackTitle);
        state.putString(SAVED_TRACK_INFO_ALBUM, trackAlbum);
        state.putString(SAVED_TRACK_INFO_ARTIST, trackArtist);
        state.putString(SAVED_TRACK_INFO_YEAR, trackYear);
        state.putString(SAVED_TRACK_INFO_SHOUTCAST, trackShoutcast);
        state.putString(SAVED_TRACK_INFO_DESCRIPTION, trackDescription);
        state.putBoolean(SAVED_REFRESH_ACTION_PENDING, refreshPending);
        state.putBoolean(SAVED_NEED_PLAYLIST_REFRESH_ACTION, needRefresh);
        state.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // Uses the same literal key as the launch intent extra and the onCreate restore, so an
        // autoplay not yet used survives recreation.
        state.putInt("AutoPlayTrack", autoPlayTrack);
        state.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the event name from the lower-cased prefix, which gives "podcast_event".
     */
    private static String getAnalyticsName() {
        String appPrefix = "Podcast";
        return appPrefix.toLowerCase() + "_event";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining this instance. onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * With showShareIcon set, share is pinned to the toolbar with its icon; otherwise it is
     * removed. Refresh is kept only for a list that needs refreshing, and any animation requested
     * earlier starts now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareIcon) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent i1 = new Intent(this, PodcastPreferences.class);
                startActivity(i1);
                break;
            // The list position is saved before expanding, so refreshAdapter scrolls back to it
            // when the expanded list arrives.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getAnalyticsName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            // When the player has a current track, the text is the now-playing text wrapped in
            // listening_to, unless it equals the no_track string, followed by a space and the item
            // URI. Otherwise the playlist's current item goes through buildShareText. If both give
            // nothing, the app name is shared.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack() == true) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ai.uri;
                    }
                } else {
                    Playlist playlist = this.playlist;
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            case R.id.goto_current_track: {
                Playlist playlist = this.playlist;
                AudioService audioService = this.audioService;
                int whichTrack = -1;
                boolean playlistsMatch = false;
                if (playlist != null && audioService != null) {
                    playlistsMatch = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    whichTrack = playlist.getCurrentIndex();
                }
                // The episode screen opens only when the player holds this list and the list has a
                // current track. Otherwise a toast explains that there is none.
                if (playlistsMatch && whichTrack != -1) {
                    Intent intent = new Intent(this, Podcast_1609616862_1d0ea41ec3_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", whichTrack);
                    Podcast_1609616862_1d0ea41ec3_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    // Toast to show that there is no active playlist.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    // A null message skips the toast; only the repeat indicator button passes one.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            }
            case R.id.repeat_mode_off: {
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            default:
                handled = false;
        }
        // Unhandled items, including both shuffle options, fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Undoes onStart. An expandable list is saved if the manager is idle, the cache sync is
     * cancelled, the player is unbound, the cache is detached from the adapter and saved, the
     * cache is unbound, all four receivers are unregistered, and the cached views are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable != false) {
            if (!Podcast_1609616862_1d0ea41ec3_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheContract) null);
        }

        // Save contents of audio cache.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar ends the progressTicker chain. Both views are looked up again when next
        // needed.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play, pause and stop send intents to the bound player.
     * Previous and next go to the player when it is on this list, and otherwise only move this
     * list's own current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int code = view.getId();
            if (code == R.id.play) {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Plays the list's current index, or index 0 when there is no list.
                    playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsName();
                    getActivityTitleForAnalytics();
                }
            } else if (code == R.id.pause) {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (code == R.id.stop) {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (code == R.id.prev) {
                // When the player is on another list, previous only moves this list's index and
                // redraws the rows; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    AudioService audioService = this.audioService;
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Toast to show that there is no active playlist.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (code == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    AudioService audioService = this.audioService;
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Toast to show that there is no active playlist.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (code == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist.ShuffleMode shuffleMode;
                String msg;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
            } else if (code == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or a
                // null mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist playlist = this.playlist;
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the player and to this list, then stores its name under REPEAT_MODE in
     * the preference file named after SoundBoardActivity. It shows the message in the shared toast
     * when the message is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int catColor, int statusColor) {
        // -1 means no colour was supplied, and the previous toolbarColor is kept.
        if (catColor != -1) {
            toolbarColor = catColor;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609616862_1d0ea41ec3_activity_title);
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // An invalid position, or a missing list, produces no menu entries at all.
        if (playlist == null || playlist.isValidIndex(position) == false)
        {
            return;
        }

        AudioItem ai = playlist.getItem(position);
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            // Remote items that can be downloaded and have no local file get the download, stream,
            // pause, stop and rewind choices. Every other item goes to the second branch, with
            // play, pause, stop, rewind and delete.
            boolean needCreateCacheContextMenu = (ai != null && ai.isDownloadable() && !ai.isLocalFile() && !cacheService.hasFile(ai.uri));

            if (needCreateCacheContextMenu) {
                if (showDownloadItems) {
                    CacheItem.CacheState downloadStatus = cacheService.getStatus(ai.uri);
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing. Download-and-play is additionally hidden while the item streams.
                    boolean createDownloadAndPlay = downloadStatus != CacheItem.CacheState.QUEUED
                            && downloadStatus != CacheItem.CacheState.DOWNLOADING
                            && downloadStatus != CacheItem.CacheState.DOWNLOADED
                            && downloadStatus != CacheItem.CacheState.PLAYING;
                    if (createDownloadAndPlay) {
                        if (cacheService.getStatus(ai.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CONTEXTMENU_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXTMENU_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }

                if (cacheService.getStatus(ai.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXTMENU_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState status = cacheService.getStatus(ai.uri);
                if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                    menu.add(CONTEXTMENU_ID_STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                // True only when the player holds this list and this row is its current index.
                // Pause and stop depend on it.
                boolean playerIsPlayingThisPlaylist = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                if (playerIsPlayingThisPlaylist && audioService.isPlaying()) {
                    menu.add(CONTEXTMENU_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }

                if (playerIsPlayingThisPlaylist
                        && (audioService.isPlaying()
                        || audioService.isPaused())) {
                    menu.add(CONTEXTMENU_ID_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXTMENU_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(ai.uri) > 0) {
                    // Don't offer 'rewind' when it can't do anything.
                    menu.add(CONTEXTMENU_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean playerIsPlayingThisPlaylist = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // The state comes from the list, where syncServicePlaylist copies the player's
                // state.
                AudioService.PlaybackState engineState = playlist.playbackState;

                // Give the user the chance to start if they are not currently
                // playing this item.
                if (!playerIsPlayingThisPlaylist || engineState != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXTMENU_ID_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (playerIsPlayingThisPlaylist) {
                    if (engineState == AudioService.PlaybackState.Playing
                            || engineState == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXTMENU_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (engineState != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXTMENU_ID_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXTMENU_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(ai.uri) > 0) {
                    // Don't offer 'rewind' when it can't do anything.
                    menu.add(CONTEXTMENU_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }

                if (ai != null && cacheService.hasFile(ai.uri)) {
                    menu.add(CONTEXTMENU_ID_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (showShare == true)
        {
            menu.add(CONTEXTMENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // populateContextMenu stores the playlist position as the item id, so it is read back
        // here. -1 goes to the base class.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Setting pendingItem before showDialog(3) is required, because onPrepareDialog starts
            // the fetch for that item.
            case CONTEXTMENU_ID_DETAILS:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        pendingItem = ai;
                        showDialog(3);
                    }
                }
                break;

            case CONTEXTMENU_ID_SET_RINGTONE:
                // Each sound action runs only when its flag allows it. If system settings can be
                // written, the storage permission step follows. Otherwise the write-settings
                // prompt comes first.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;

            case CONTEXTMENU_ID_SET_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;

            case CONTEXTMENU_ID_SET_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;

            case CONTEXTMENU_ID_SHARE:
                if (showShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String text = buildShareText(ai);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXTMENU_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        int intentCode = RequestCodes.next();
                        // The PendingIntent lets the cache service start playback after the
                        // download completes. With the cache unbound, the same request goes out as
                        // a DOWNLOAD start intent with AUTOPLAY true.
                        PendingIntent playPendingIntent = buildPlayPendingIntent(this, playlist, position, ai.title, intentCode);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(ai.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXTMENU_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // With the cache service unbound, the download is requested through a
                        // start intent with AUTOPLAY false.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", ai.uri);
                            downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.requestDownload(ai.uri, false);
                        }
                    }
                }
                break;

            case CONTEXTMENU_ID_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.uri);
                    }
                }
                break;

            case CONTEXTMENU_ID_PLAY:
            case CONTEXTMENU_ID_STREAM:
                playTrack(position);
                getAnalyticsName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXTMENU_ID_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case CONTEXTMENU_ID_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case CONTEXTMENU_ID_REWIND:
                // On the current item, the player seeks to 0 and the cached position is reset. On
                // any other item, only the cached position is reset, which needs the cache
                // service. The rows are redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXTMENU_ID_DELETE:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        // Deletion goes through a DELETE start intent when the cache is unbound,
                        // and through the bound service otherwise. The DELETED broadcast then
                        // triggers the toast.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", ai.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(ai.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
}
