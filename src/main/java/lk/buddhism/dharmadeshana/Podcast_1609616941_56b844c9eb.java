/*
 * Shows a podcast's episodes as a list and drives their playback, download caching, sharing,
 * track-info dialogs and ringtone setting from that screen. The playlist is either built at once
 * from resource arrays or loaded and expanded by the PlaylistManager service, whose result
 * broadcasts replace the playlist field and refresh the adapter. AudioService and
 * AudioCacheService are bound in onStart and unbound in onStop. Their connection callbacks, the
 * local broadcast receivers and the background CacheSyncTask all work through the shared playlist,
 * audioService and cacheService fields. Playback commands reach the service as intents, while
 * track details are fetched by tasks started when the progress dialog is prepared.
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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * Acts as its own adapter callback target: PlaylistAdapter reports row taps to onItemClick and
 * asks populateContextMenu for each row's long-press entries, which onContextItemSelected then
 * carries out.
 */
public class Podcast_1609616941_56b844c9eb extends AndromoActivity
                             implements View.OnClickListener,
                                        PlaylistAdapter.ItemClickListener,
                                        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the two managed dialogs. showDialog creates one through onCreateDialog and fills it
     * in onPrepareDialog, and removeDialog discards it so the next showDialog builds a fresh
     * instance.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Static, so it holds for every instance of this screen; while false, populateContextMenu adds
     * neither the download-and-play entry nor the download entry.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Shared by all instances; isParentReachable hands it this activity and the "material" key.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // state
    int themeColor = -1;
    /**
     * Last text given to setTrackTitle, stored by onSaveInstanceState and shown again by onCreate
     * after the activity is recreated.
     */
    private String statusText;
    /**
     * Ringtone action waiting on a permission answer: the code (1 ringtone, 2 notification, 3
     * alarm) and the track index. Both go back to -1 once the action runs, is declined or its
     * dialog is cancelled, and onActivityResult only continues while both differ from -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read again from PodcastPreferences in every onStart, since the user may have changed it on
     * the preferences screen.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Created on first use and reused by setRepeatMode, so each repeat-mode message replaces the
     * text of the same Toast instead of building a new one per tap.
     */
    private Toast toast = null;
    private int pendingIndexA = -536870913;
    private int pendingIndexB = -536870913;

    // services
    private boolean audioServiceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected arrives. This keeps onStart
     * from binding a second time and lets onStop unbind a connection that has not completed yet.
     */
    private boolean audioServiceBindRequested = false;

    // behavior
    private boolean ringtoneActionEnabled = false;
    /**
     * These flags gate the context-menu actions. The ringtone, notification and alarm cases in
     * onContextItemSelected do nothing while their flag is false, and the share flag also decides
     * whether populateContextMenu adds the share entry at all.
     */
    private boolean notificationActionEnabled = false;
    private boolean alarmActionEnabled = false;
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on each BlinkTimer tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks
     * (showTrackInfo, the asset error path) run on that thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured at the end of onCreate; -1 until then or when no
     * display is returned.
     */
    private int displayRotation = -1;

    /**
     * Every receiver here is registered and unregistered through this manager, so they only see
     * broadcasts sent inside the app process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Member variables
    private AudioService audioService;
    /**
     * The bound and requested pair for the cache service, kept the same way as the audio service
     * pair: requested is set when binding starts, bound when the connection arrives, and onStop
     * clears both.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private boolean cacheServiceBindRequested;

    /**
     * Inflated by onCreateDialog for the track info dialog. onPrepareDialog fills its text views,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Receivers registered in onStart and unregistered and nulled in onStop; a null field means
     * that receiver is not registered, which is what the checks in onStart rely on.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Most recent cache sync. Each start overwrites this reference, and onStop cancels only the
     * task it holds at that moment.
     */
    private CacheSyncTask cacheUpdateTask;
    /**
     * Contents of the track info dialog. The fetch callbacks set them before showDialog, and they
     * are saved in onSaveInstanceState so a restored dialog can be refilled by onPrepareDialog.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Item whose details are being fetched. Non-null means a fetch is in progress;
     * onSaveInstanceState stores it and onCreate treats its return as a track info dialog that is
     * still open.
     */
    AudioItem trackInfoItem;
    /**
     * Running details fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by each completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value is shown without querying its server (see
     * hasChangedBadHtml). Being volatile, a write to it from any thread is seen by the next read
     * on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays call for loading or expanding through PlaylistManager. It decides
     * between that route and building the playlist straight from resources, and whether onRestart
     * and onStop touch the saved playlist.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available; updateAdapter
     * and onServiceConnected each clear it after acting on it.
     */
    private boolean resumePlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last swatch from onToolbarSwatchReady other than -1.
     */
    private int toolbarSwatch;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is known. Saved in instance state so the
     * request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it while this is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. Its OK button and cancel clear it, and
     * onPrepareDialog skips filling the dialog while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. updateAdapter
     * or onServiceConnected, whichever finds both playlist and service first, tries it once and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Playlist shown in the list. PlaylistManagerReceiver replaces the whole object on load or
     * expansion, and onServiceConnected may swap in the service's own copy.
     */
    private Playlist playlist;
    private AudioCacheContract cacheSnapshot;

    /**
     * Runs when a bindService call from onStart or playTrack completes. It either seeds the
     * service with this screen's playlist or, when the service already holds the same playlist,
     * adopts the service's copy. It then resyncs the cache marks and acts on any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder is cast to ServiceBinder and the service is taken from its
            // serviceReference; the null check below covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A missing or empty service playlist means nothing else is queued, so this
                // screen's list is installed and the service marked active. A different, non-empty
                // playlist in the service is left untouched.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Service doesn't have a playlist, give it our playlist
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value every play and start intent in this class
                    // passes as PLAYER_TYPE.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Both playlists are same

                    // Update title and description on client
                    playlist = audioServicePlaylist;

                    // Update player to use current player type
                    audioService.playerType = 2;
                    // After this branch the field and the service hold one Playlist object, so
                    // index changes made by either side are seen by the other.
                    audioService.setActive(true);

                    // Update recyclerview with data from service's playlist
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                }

                // The sync runs again now that the service's current item is known, so the
                // PLAYING, STREAMING or PAUSED marks on rows match the service.
                cacheUpdateTask = new CacheSyncTask();
                if (cacheUpdateTask != null)
                    cacheUpdateTask.execute();

                // if autoplay, play now, but as in updateAdapter only when the service is
                // stopped, or paused on another playlist
                if (autoPlayTrack >= 0) {
                    // Autoplay only starts when the service is stopped, or paused on another
                    // playlist, so opening the screen does not interrupt a track already playing
                    // here. For example, with the service paused on this same playlist, nothing
                    // plays and autoPlayTrack is still reset to -1, so updateAdapter will not try
                    // again.
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    resumePlayPending = false;
                }
                // else if autoresume after config change, play if not already playing
                else if (resumePlayPending) {
                    // A pending resume starts the first track; this path plays without checking
                    // the service state first.
                    playTrack(0);
                    resumePlayPending = false;
                }

            }

            // Makes the menu be prepared again, so onPrepareOptionsMenu can recompute whether
            // goto_current_track is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it selects the shared cache file, loads this screen's own
     * cache file if needed, hands the service to the adapter and starts a sync. onStart repeats
     * the same two file calls when it finds the service already bound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;

            cacheService.switchTo("audio_cache.dat");

            cacheService.loadIfNotFound("Podcast_1609616941_56b844c9eb_cache.dat");

            // Check to see if audio service is playing our playlist
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                // A service that is already playing this playlist is marked active again, matching
                // what onServiceConnected does for the audio connection.
                audioService.setActive(true);
            }

            // With the cache service set, the adapter can show each row's download and progress
            // state.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setCacheService(cacheService);

            // Cache marks are checked against the files on storage as soon as the cache is usable.
            cacheUpdateTask = new CacheSyncTask();
            if (cacheUpdateTask != null)
                cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Both the snapshot and the adapter's reference are dropped, so rows stop reading from
            // a service that is gone.
            cacheSnapshot = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setCacheService((AudioCacheContract) null);
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; nothing happens while
     * that view has not been looked up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the elapsed-time text from the service position. It reposts
     * itself every 1000 ms only while the service reports playing, so pausing or stopping ends the
     * loop after one more update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;

            int position = audioService.getPosition();
            // The service returns -1 when it has no position. The bar then gets -1 and the text
            // reads "0:00" instead of a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);

                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);

                if (currentTimeView != null)
                    currentTimeView.setText(TimeFormatter.formatMillis(position));
            }
            else {
                seekBar.setProgress(position);

                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);

                if (currentTimeView != null)
                    currentTimeView.setText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;

    /**
     * True only when the service is bound, a playlist exists and the service is playing this same
     * playlist; the prev and next buttons and AudioServiceReceiver decide by this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the text shared for a track: the title, then album, artist and a formatted date in
     * parentheses, then the uri. With title "T", album "", artist "A", year "2010" and uri
     * "t.mp3", the text becomes "T (A, <date>) t.mp3" before it is wrapped in
     * R.string.listening_to. A track with no title contributes only its uri.
     */
    private String buildListeningToText(AudioItem track) {
        String str = "";
        if (track != null) {
            String title = track.title,
                    album = track.album,
                    artist = track.artist,
                    year = track.year;
            if (title != null && title.length() > 0) {
                boolean hasAlbum, hasArtist, hasYear;
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);

                str = title;
                if (hasAlbum || hasArtist || hasYear) {
                    str += " (";
                    Date date;
                    // The album comes first when present, followed by ", artist" and ", date";
                    // without an album the artist leads; with neither, the date stands alone
                    // inside the parentheses.
                    if (hasAlbum) {
                        str += album;
                        if (hasArtist)
                            str += ", " + artist;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            str += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasArtist) {
                        str += artist;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            str += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasYear) {
                        date = DateParser.parse(year);
                        str += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    str += ")";
                }

                // The title part is never empty here, so the uri is always joined to it by a
                // single space.
                if (str.length() > 0)
                    str += " ";
                str += track.uri;
            }
            else {
                // Without a title only the uri is used; when the uri is empty too, the result
                // stays empty and the caller falls back to the app name.
                String filename = track.uri;
                if (filename != null && filename.length() > 0)
                    str = track.uri;
            }
        }
        // A non-empty result is wrapped in the listening_to string; an empty one is returned as is.
        if (str.length() > 0)
            str = getString(R.string.listening_to, str);
        return str;
    }

    /**
     * Builds a PLAY intent for AudioService that names the track index, playlist id, playlist
     * manager prefix and optional title. It also carries a PendingIntent that can load this
     * screen's playlist JSON, so the service can rebuild the playlist without this activity.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast_1609616941_56b844c9eb_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", title);

        // The load intent gets a fresh request code from RequestCodes.next(), so Android does not
        // match this PendingIntent to an earlier one with the same request code and an equal
        // intent.
        Intent loadIntent = Podcast_1609616941_56b844c9eb_PlaylistManager.createLoadIntent(context,
                "Podcast_1609616941_56b844c9eb_playlist.json");
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(context, RequestCodes.next(),
                                                        loadIntent, 0));
        return intent;
    }

    /**
     * The caller supplies the request code; onContextItemSelected passes a new one from
     * RequestCodes.next() for each download-and-play request.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                        String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                                        buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Runs a ringtone action (request code 1, 2 or 3) once external-storage write permission is
     * held. If it is already granted, setRingtone runs at once. Otherwise the system prompt is
     * shown, after an explanation dialog when Android asks for one, and onRequestPermissionsResult
     * finishes the action using the saved track index.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Remember what we're doing and what user wants to set ringtone for
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // See if we already have this permission
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Codes other than 1, 2 or 3 do nothing here but still reset the saved code and index.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // If so, then we can just do the action and reset permission variables
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
            return;
        }

        // If not, check whether we need to explain the request first
        boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The explanation is only needed when Android reports the user declined before; otherwise
        // the system prompt is requested directly.
        if (shouldExplain) {
            // Prompt user to give the requested permission
            showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field saved above rather than the parameter, so the
                                // code is taken from the field when OK is tapped; the parameter
                                // and the field hold the same value at that point.
                                ActivityCompat.requestPermissions(Podcast_1609616941_56b844c9eb.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            // After the user responds to this dialog, wait for onRequestPermissionsResult,
            // where the permission results are handled
        }
        else {
            // No need to explain, just ask for permission
            ActivityCompat.requestPermissions(Podcast_1609616941_56b844c9eb.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
            // After the user responds to this dialog, wait for onRequestPermissionsResult,
            // where the permission results are handled
        }
    }

    /**
     * Asks PlaylistManager to load the saved playlist file if it is no older than maxAgeMs. The
     * answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist
     * in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent loadPlaylistIntent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager.action.LOAD",
                null, this, Podcast_1609616941_56b844c9eb_PlaylistManager.class);
        loadPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                "Podcast_1609616941_56b844c9eb_playlist.json");
        loadPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadPlaylistIntent);
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument; dismissing with
     * back goes to cancelListener instead. Each caller resets the saved permission state on
     * anything but the positive button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Completes a live-stream info request, either from the StreamInfoTask2 listener or directly
     * with an empty result. Task and item are cleared first, so a state save after this point does
     * not resume a finished fetch; the dialog switch itself is posted to the main-thread handler.
     */
    private void showTrackInfo(AudioItem item, DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the RETRIEVING TRACK INFO dialog
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Update info shown
                    if (result != null && result != DownloadResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after two line
                        // separators, e.g. "Radio" and "Song" become "Radio", a blank line, then
                        // "Song". The stream block lists online status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? (item.title + eol + eol + result.getSongTitle()) : item.title;
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Stream results carry no artist, album, year or description, so those come
                    // out blank or from the playlist item.
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // Show track info
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);


                    hasChangedBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist when each exists, and stores
     * its enum name under REPEAT_MODE in the lk.buddhism.dharmadeshana.SoundBoardActivity
     * preferences. A null or empty toastText, as the options-menu path passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Remember the repeat mode
        SharedPreferences settings = getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread, so the stored mode is on disk
                // before the toast appears.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private boolean hasChangedBadHtml(String url) {
        // True when the uri is non-null and differs from lastBadHtml. With lastBadHtml null, any
        // non-null uri counts as changed, so its stream is queried.
        return (url != null && !url.equals(lastBadHtml));
    }

    // This is how we check for permission to modify system settings
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Remember what we're doing and what user wants to set ringtone for
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // OK opens the system write-settings screen for this package with request code 50.
        // onActivityResult then checks again and, if writing is allowed, continues with
        // requestStoragePermission using the saved code and index.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Go to Settings screen and continue in onActivityResult
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
        // After the user responds to this dialog, wait for onActivityResult,
        // where the settings results are handled
    }

    private boolean canWriteSettings() {
        // Below Android M there is no separate write-settings grant, so the answer is true; from M
        // on, Settings.System.canWrite decides.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the text for instance state and shows it in the track title view. The view is looked
     * up lazily and cached; playTrack and onStop reset the cache to null so the next call finds it
     * again.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    // Hands the given playlist to the audio service if it is playing the same playlist
    private void syncAudioServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a bound service or a loaded playlist. When the service has no
        // playlist, the loaded one is installed directly, without carrying over a current index or
        // playback state.
        if (audioService == null || loadedPlaylist == null)
            return;

        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.prepare();
            // A service playlist that still matches the activity's list keeps its index as is. One
            // that no longer matches but is the same playlist has its current track carried over
            // to the loaded copy, and any other playlist makes the method return without replacing
            // it.
            if (!audioServicePlaylist.matches(playlist)) {
                if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist))
                    return;

                // Some fields have changed; keep the current track
                int trackIndex = audioServicePlaylist.getCurrentIndex();
                // The service's current index is trusted only when the item at that index is the
                // one being played. Otherwise the played item is looked up in the loaded playlist,
                // first as an item and then by uri. For example, an item moved from index 3 to 5
                // by a reload is found again at 5.
                if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        trackIndex = loadedPlaylist.indexOf(currentItem);
                        if (trackIndex == -1)
                            trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                    }
                    else {
                        trackIndex = -1;
                    }
                }
                // An index of -1, or one past the loaded playlist's end, leaves the loaded
                // playlist's own current index alone.
                if (loadedPlaylist.isValidIndex(trackIndex)) {
                    loadedPlaylist.setCurrentIndex(trackIndex);
                }
            }

            // Sync player state with audio service
            loadedPlaylist.playbackState = audioService.getState();
        }
        // Reached when the service had no playlist, or its playlist was the loaded one or still
        // matched; the copy that now holds the carried-over playback state replaces the service's.
        audioService.setPlaylist(loadedPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Makes trackIndex current, then starts the service on it with the saved cache position when
     * there is one. Only the index is changed when the adapter has no item there or the service is
     * not bound yet. Unbound, the service gets no play intent, so the track does not start from
     * this call.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = (playlistAdapter != null) ?
                                (AudioItem) playlistAdapter.getItem(trackIndex) :
                                null;

        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
            playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);

            // if this is a cached track, add its last saved position
            if (cacheService != null) {
                // A negative progress means nothing saved, so no SEEK_TO extra is sent and
                // playback starts from the beginning.
                int seekPosition = cacheService.getProgress(playItem.uri);
                if (seekPosition >= 0)
                    playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
            }

            startService(playIntent);

            // Forces setTrackTitle to look the view up again, since the layout may have changed
            // since it was cached.
            trackTitleView = null;

            // If we're not already bound to AudioService, do so now
            if (!audioServiceBound) {
                // The play intent is reused for binding; the requested flag keeps onStart from
                // binding again before the connection arrives.
                audioServiceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists and the index is valid.
     * It then refuses live streams, and refuses the phone ringtone on devices without a cellular
     * radio. Only after that does it hand the item, playlist folder and ringtone type to
     * SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (track != null) {
            if (track.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                return;
            }
            else if (!hasCellularRadio() &&
                    type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // The service gets the playlist folder alongside the item, so it can resolve a
            // relative uri against it.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", track);

            intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

            intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);

        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are named; any other value throws
     * IllegalArgumentException, which the callers here do not catch.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
    }

    /**
     * Lowercases the activity type, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the four resource arrays through PlaylistManager. It stores a
     * skeleton playlist with the path, source, shuffle and repeat settings before sending EXPAND,
     * and asks for the result to be saved to the JSON file. Completion arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        // Launch the playlist manager to expand the playlist
        Intent expandPlaylistIntent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1609616941_56b844c9eb_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast_1609616941_56b844c9eb/podcast_playlist_14";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb_Episode";
        // The skeleton must be the manager's current playlist before the EXPAND intent is sent,
        // since that request names only the resource arrays and the file.
        Podcast_1609616941_56b844c9eb_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set files to expand this part of the playlist from
        expandPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1609616941_56b844c9eb_track_files);
        expandPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1609616941_56b844c9eb_track_titles);
        expandPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1609616941_56b844c9eb_track_descriptions);
        expandPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1609616941_56b844c9eb_track_types);

        // Set filename where this part of the playlist should be saved
        expandPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                "Podcast_1609616941_56b844c9eb_playlist.json");

        // Tell manager service to save this part of the playlist when it's expanded
        expandPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        // Show busy indicator
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter the first time and afterwards only swaps in the current playlist
     * and cache service. It then restores the saved scroll position and handles a pending autoplay
     * or resume. When the playlist arrives before the service, this part is skipped and
     * onServiceConnected handles it.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                                                        this, playlist, cacheService, R.layout.podcast_list_row_podcast_1609616941_56b844c9eb));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (cacheService != null)
                    playlistAdapter.setCacheService(cacheService);
            }
        }
        // Restoring after the adapter holds data lets scrollToPosition reach the saved row.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // if autoplay, play now
            if (autoPlayTrack >= 0) {
                // Same rule as in onServiceConnected: play only when the service is stopped, or
                // paused on another playlist, and clear the request either way so it is tried
                // once.
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumePlayPending = false;
            }
            // else if autoresume after config change, play if needed
            else if (resumePlayPending) {
                // Unlike autoplay, a resume always starts track 0, and only under the same
                // stopped-or-paused-elsewhere condition.
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                resumePlayPending = false;
            }
        }

    }

    /**
     * Returns SEQUENTIAL; expandPlaylist, onCreate and both playlist receivers copy this into each
     * new playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Uses this activity's own preferences (getPreferences), falling back to row 0 when nothing
     * was saved.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, under listIndex. It
     * also stores the playlist's playback state name and current index next to it. Called from
     * onPause and before a manual refresh, so restoreListScroll can return to the same place.
     */
    private void saveListState() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio, so only a device that reports
        // PHONE_TYPE_NONE is refused the ringtone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as the busy indicator; before the menu exists, the
     * request waits in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        // If the refresh item isn't available yet, start once the menu is created
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // The pending flag is cleared even when no menu item exists, so a later
        // onCreateOptionsMenu does not restart the animation.
        startProgressWhenReady = false;
    }

    /**
     * Publishes this playlist as the manager's current one, then sends SAVE with the JSON
     * filename; the order matters because the intent carries only the filename.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager.action.SAVE",
                null, this, Podcast_1609616941_56b844c9eb_PlaylistManager.class);
        savePlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                "Podcast_1609616941_56b844c9eb_playlist.json");
        Podcast_1609616941_56b844c9eb_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    //////////
    // OVERRIDDEN METHODS
    //

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes are ignored. Otherwise the episode screen opens at that track, reusing
        // an existing instance through FLAG_ACTIVITY_CLEAR_TOP, after the playlist is shared
        // through PlaylistManager. The launch is passed to AdManager.showInterstitial wrapped in
        // an IntentLauncher.
        if (trackIndex < 0)
            return;

        Intent intent = new Intent(this, Podcast_1609616941_56b844c9eb_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1609616941_56b844c9eb_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        // Play hands this playlist to the service and resumes at its current index, or 0 without a
        // playlist; nothing happens while the service is unbound.
        if (id == R.id.play) {
            if (audioService == null)
                return;

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            startService(playIntent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (audioService == null)
                return;

            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
            startService(pauseIntent);
        }
        else if (id == R.id.stop) {
            if (audioService == null)
                return;

            Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(stopIntent);

        }
        else if (id == R.id.prev) {
            // When the service plays this list, skipping is left to the service. Otherwise only
            // the local current index moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent skipPrevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(skipPrevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent skipNextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(skipNextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        }
        else if (id == R.id.indicator_shuffle) {
            String toastText = "";
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF. A missing playlist or
            // repeat mode counts as OFF, so the first tap turns on repeat of the current track.
            String toastText = "";
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, toastText);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, toastText);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, toastText);
                    break;
                default:
                    break;
            }


        }
    }


    /**
     * The menu item id carries the track index and the group id carries the action. The group
     * numbers must match those added in populateContextMenu. Groups 1, 2 and 3 are also the
     * permission request codes used for ringtone, notification and alarm.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The track index is read from the item id before the group id is switched on.
        int trackIndex = menuItem.getItemId();

        // An item id of -1 means no track is attached to this menu item
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);

        String intentText = "";
        boolean isIntent = false;
        Intent intent = null;
        AudioItem item;
        switch (menuItem.getGroupId()) {
            // Download and play
            case 11:
                // Only downloadable, non-live items qualify. The completion intent replays this
                // track through buildPlayPendingIntent, and it goes to the bound cache service
                // directly or, without one, to AudioCacheService as a DOWNLOAD intent with
                // AUTOPLAY set.
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent completionIntent = buildPlayPendingIntent(this, playlist, trackIndex,
                                                                                item.title, requestCode);
                        if (completionIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, completionIntent);
                            } else {
                                intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", item.uri);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", completionIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download
            case 12:
                // Plain download without autoplay, again going through the bound service or else
                // through a DOWNLOAD intent.
                item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(item.uri, false);
                        }
                        else {
                            intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", item.uri);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs the bound cache service; without one this entry does nothing.
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;

            // Stream
            case 14:
            // Play
            case 15:
                // Stream and Play share this path: no case 14 body means execution falls through
                // to case 15's playTrack.
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                // Pause and stop only act on the track the service is playing from this playlist;
                // for any other row they do nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)
                        ) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)
                        ) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Share
            case 4:
                // A track that yields no text is shared as "listening to" followed by the app
                // name.
                if (shareActionEnabled) {
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            intentText = buildListeningToText(item);
                            if (intentText.length() == 0)
                                intentText = getString(R.string.listening_to,
                                        ActivityUtils.getAppName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, intentText);
                            isIntent = true;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            isIntent = false;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (isIntent) {
                        startActivity(intent);
                    }
                }
                break;

            // Set as ringtone
            case 1:
                // Writing system settings is required before storage permission is asked for.
                // Without it the settings screen comes first, and onActivityResult continues into
                // requestStoragePermission.
                if (ringtoneActionEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            // Set as notification sound
            case 2:
                if (notificationActionEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            // Set as alarm sound
            case 3:
                if (alarmActionEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;

            // Rewind
            case 18:
                // On the playing track the service seeks to 0 and the saved cache progress is
                // reset. On any other track only the saved progress is reset, and that needs the
                // bound cache service. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean isUpdated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        isUpdated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        isUpdated = true;
                    }

                    if (isUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Track info
            case 6:
                // Only the progress dialog is shown here; the fetch itself starts when
                // onPrepareDialog runs for GETTING_TRACK_INFO_DIALOG with trackInfoItem set.
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Delete download
            case 19:
                // Deletes through the bound service, or else sends a DELETE intent; the resulting
                // DELETED broadcast leads AudioCacheServiceReceiver to show a toast.
                item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        } else {
                            intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Group ids this class does not handle, including menu items from elsewhere, go to the
            // superclass.
            default:
                // If this is not a menu item added by us, let superclass handle it
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports the item as consumed, even when its checks led to no action.
        return true;
    }

    // populateContextMenu:
    // Called by RecyclerView adapter for each ViewHolder to
    // determine which menu items should be included in the context menu
    @Override
    public void populateContextMenu(ContextMenu menu, int trackIndex) {
        // Invalid indexes get an empty menu. Without a bound cache service only the share entry
        // can appear, since every playback and download entry depends on it.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);

        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null) {
            boolean isPlayingThisPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrentTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex);
            // Remote tracks that are downloadable but not yet cached get download and stream
            // choices. Cached files, local files and non-downloadable items take the else branch,
            // which offers play and delete instead.
            if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                if (downloadMenuEnabled) {
                    CacheItem.CacheState downloadState = cacheService.getStatus(item.uri);
                    // Download is offered unless the item is already queued, downloading,
                    // downloaded or playing. Download-and-play is further left out while it
                    // streams. For example, a STREAMING item gets only "Download", and a NONE item
                    // gets both.
                    boolean canDownload = downloadState != CacheItem.CacheState.QUEUED &&
                            downloadState != CacheItem.CacheState.DOWNLOADING &&
                            downloadState != CacheItem.CacheState.DOWNLOADED &&
                            downloadState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                CacheItem.CacheState streamState = cacheService.getStatus(item.uri);
                boolean canStream = streamState != CacheItem.CacheState.STREAMING &&
                        streamState != CacheItem.CacheState.DOWNLOADING &&
                        streamState != CacheItem.CacheState.DOWNLOADED &&
                        streamState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }

                // Pause needs the row to be the service's current track and the service to be
                // playing. Stop is also shown when paused, with rewind added once the position is
                // past 0. A row that isn't current gets rewind only when the cache holds a saved
                // position.
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                // This branch reads the playlist's stored playback state rather than asking the
                // service, so the entries follow the last synced state.
                AudioService.PlaybackState playerState = playlist.playbackState;

                // Play is offered unless this row is the current track and already playing. Pause
                // follows Playing or Preparing, and stop follows any state but Stopped.
                if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing)
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);

                if (isCurrentTrack) {
                    if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    if (playerState != AudioService.PlaybackState.Stopped)
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only when the cache actually holds the file.
                if (item != null && cacheService.isCached(item.uri)) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareActionEnabled) {
            menu.add(4, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609616941_56b844c9eb_activity_title);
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
        // The parent is reachable when the shared navigation helper finds it for this activity
        // under the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen opened from requestWriteSettingsPermission.
        // If writing is now allowed and an action is saved, the flow continues with the storage
        // permission check; if not, the saved action is dropped.
        if (requestCode == 50) {
            // After user grants/denies write permission in Settings, this code executes
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                    permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //////////
    // LIFECYCLE METHODS
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores dialog and refresh state from savedInstanceState, and reads
        // autoplay from the intent only on a fresh start. It then either waits for a
        // PlaylistManager request already running, sends a load request, or builds the playlist
        // straight from resources. The audio and cache services are not bound here; that waits for
        // onStart.
        super.onCreate(savedInstanceState);

        // Initialize local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1609616941_56b844c9eb_activity_title);

        // Set up list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Get theme color
        if (themeColor == -1)
            themeColor = ActivityUtils.getAppId(this);

        // Restore track info state
        boolean isShowingTrackInfo = false;
        // A saved bundle means the activity is being recreated, so the dialog fields, title text
        // and refresh flags come back from the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;

            // The key "LastBad7Html" must stay identical to the one written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was still running counts as showing track info, which later sets the
            // playlist load's maximum age to 0.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                isShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restoring this flag lets onCreateOptionsMenu restart a refresh animation requested
            // before the recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Only a not-yet-used autoplay is carried over; the intent extra is not read again, so a
            // recreated screen does not restart the track.
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        // If we've been passed a track index, keep track so
        // we can autoplay
        Intent intent = getIntent();
        boolean fromNotification = false;
        // Intent extras are read only on a fresh start; a recreated activity keeps the autoplay
        // value from the bundle instead.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Any resume request is dropped at creation; autoplay is the only playback started from
        // here.
        resumePlayPending = false;

        // A load or expansion already in progress is not started again; its broadcast will bring
        // the playlist. Expandability is worked out only on a fresh start, since the bundle
        // restored it otherwise.
        if (Podcast_1609616941_56b844c9eb_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The playlist is expandable when the track types and files arrays call for it;
                // that choice decides between PlaylistManager loading and a direct build from
                // resources.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1609616941_56b844c9eb_track_types,
                        R.array.Podcast_1609616941_56b844c9eb_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast_1609616941_56b844c9eb_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else {
            // See if we need to load or expand this playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1609616941_56b844c9eb_track_types,
                    R.array.Podcast_1609616941_56b844c9eb_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to 86,400,000 ms (one day) old. While track info is
                // shown or being fetched, the maximum age passed is 0 instead.
                long maxAgeMs = (!showingTrackInfo && !isShowingTrackInfo) ?
                        86400000L :
                        0;
                loadPlaylist(maxAgeMs);
            }
            else {
                // Playlist is not expandable; build it directly from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same path, source, shuffle, repeat and episode class as expandPlaylist,
                // but fills the tracks from the resource arrays here and now.
                expander.path = "Podcast_1609616941_56b844c9eb/podcast_playlist_14";

                expander = expander.fromResources(this,
                            R.array.Podcast_1609616941_56b844c9eb_track_files,
                            R.array.Podcast_1609616941_56b844c9eb_track_titles,
                            R.array.Podcast_1609616941_56b844c9eb_track_descriptions,
                            R.array.Podcast_1609616941_56b844c9eb_track_types);

                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb_Episode";

                // With no service round trip, the playlist exists before the first updateAdapter,
                // which sets the adapter and restores the scroll at once.
                playlist = expander.build();
                updateAdapter();
            }
        }

        // Make 'media volume' be the volume control whenever we're in this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        // Save current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can come back null, in which case displayRotation keeps -1.
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once. The track info dialog gets an inflated view that
        // onPrepareDialog fills. The progress dialog is indeterminate, and cancelling it stops the
        // running fetch.
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView, since onPrepareDialog and
                // onSaveInstanceState both read it instead of the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so the dialog isn't restored
                                // after recreation and onPrepareDialog stops refilling it.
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
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so a later request
                        // builds a new progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The share item is pinned to the toolbar with its icon when sharing is on and removed
        // otherwise. The refresh item is kept only while needRefreshAction is set, and a refresh
        // animation requested before the menu existed is started here.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here, so start and stopRefreshAnimation only touch the
        // toolbar after this point.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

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
        // Stopping the fetch here keeps its callback from opening a dialog for a destroyed
        // activity; the service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so updateAdapter can return to the
                // same row when the new playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String intentText = "";
                String title = "";
                // With a current track in the service, the shared text is "listening to" plus its
                // now-playing text, unless that text is the no_track string, followed by the
                // track's uri. Otherwise the playlist's current item is described by
                // buildListeningToText.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        intentText = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (intentText.length() > 0)
                            intentText += " ";
                        intentText += track.uri;
                    }
                }
                else if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                    intentText = buildListeningToText(playlist.getCurrentItem());
                }

                // With nothing else to say, the shared text names the app, so the share intent
                // always has text.
                if (intentText.length() == 0)
                    intentText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, intentText);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.goto_current_track:
                // Opens the episode screen at the current track only when the service plays this
                // playlist and a current index exists.
                if (playlist != null && audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (isPlayingPlaylist && currentTrackIndex != -1) {
                        intent = new Intent(this, Podcast_1609616941_56b844c9eb_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast_1609616941_56b844c9eb_PlaylistManager.setCurrentPlaylist(playlist);
                        // This break leaves the whole switch, so the no_current_track toast below
                        // only shows when the condition fails.
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                handled = false;
                break;
        }

        if (intent != null)
            startActivity(intent);

        // Items left unhandled, including the shuffle items, go to the superclass; an intent set
        // above is started first either way.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // List position and playback state are saved on every pause, so a later updateAdapter can
        // restore them.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each field fills its section, and empty sections have their
        // heading, divider and text hidden. For the progress dialog, preparing it is what starts
        // the fetch of trackInfoItem's details, by a different route for live streams, bundled
        // assets and other files.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // When the dialog is being closed, nothing is filled.
            if (!showingTrackInfo)
                return;

            // If this dialog was saved and restored, we don't get called to create it,
            // only to prepare it for re-showing. So we update its content here.
            TextView t = null;

            if (trackInfoView == null)
                return;

            final View layout = trackInfoView;

            t = (TextView) layout.findViewById(R.id.title_text);
            if (t != null)
                t.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));

            // Each section follows the same rule: a non-empty value shows the heading, divider and
            // text, while an empty or null one sets all three to GONE, so the dialog has no empty
            // headings.
            View artistHeading = layout.findViewById(R.id.artist_heading),
                    artistLine = layout.findViewById(R.id.artist_line);
            t = (TextView) layout.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (t != null) {
                    t.setText(trackInfoArtist);
                    t.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (t != null)
                    t.setVisibility(View.GONE);
            }


            View albumHeading = layout.findViewById(R.id.album_heading),
                    albumLine = layout.findViewById(R.id.album_line);
            t = (TextView) layout.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (t != null) {
                    t.setText(trackInfoAlbum);
                    t.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (t != null)
                    t.setVisibility(View.GONE);
            }


            View yearHeading = layout.findViewById(R.id.year_heading),
                    yearLine = layout.findViewById(R.id.year_line);
            t = (TextView) layout.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (t != null) {
                    t.setText(trackInfoYear);
                    t.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (t != null)
                    t.setVisibility(View.GONE);
            }


            View shoutcastHeading = layout.findViewById(R.id.shoutcast_heading),
                    shoutcastLine = layout.findViewById(R.id.shoutcast_line);
            t = (TextView) layout.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (t != null) {
                    t.setText(trackInfoShoutcast);
                    t.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (t != null)
                    t.setVisibility(View.GONE);
            }


            View descriptionHeading = layout.findViewById(R.id.description_heading),
                    descriptionLine = layout.findViewById(R.id.description_line);
            t = (TextView) layout.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (t != null) {
                    t.setText(trackInfoDescription);
                    t.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text is laid out; applied at
                    // once, the saved offset could be clipped to the old content height.
                    final ScrollView scrollView = (ScrollView) layout.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (t != null)
                    t.setVisibility(View.GONE);
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
           AudioItem item = trackInfoItem;
           if (item != null) {
                // A live stream whose uri differs from lastBadHtml is queried with
                // StreamInfoTask2, and showTrackInfo adds the listener and bitrate lines. When the
                // uri equals lastBadHtml, the dialog opens at once with only the playlist item's
                // title and description.
                if (item.type.isLiveStream()) {
                    // Live stream: query the stream server unless this page was already known to be bad
                    if (hasChangedBadHtml(item.uri)) {
                        trackInfoItem = item;
                        final AudioItem finalItem = item;
                        StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onResult(DownloadResult result) {
                                showTrackInfo(finalItem, result);
                            }
                        };
                        trackInfoTask = new StreamInfoTask2(listener);
                        ((StreamInfoTask2) trackInfoTask).execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    // Static file: read its details, from the assets if it is bundled
                    trackInfoItem = item;
                    // Details come from the file's own tags. A missing tag object leaves artist,
                    // album and year blank, while the title falls back to the playlist item.
                    final AudioItem finalItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo details) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Dismiss the RETRIEVING TRACK INFO dialog
                            removeDialog(GETTING_TRACK_INFO_DIALOG);

                            // Update info shown
                            // A file without a title tag shows the playlist item's title.
                            trackInfoTitle = (details != null && details.title != null) ? details.title : finalItem.title;
                            trackInfoArtist = (details != null) ? details.artist : "";
                            trackInfoAlbum = (details != null) ? details.album : "";
                            trackInfoYear = (details != null) ? details.year : "";
                            trackInfoShoutcast = "";
                            // A file has no description tag: the playlist item's description is used.
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            // Show track info dialog
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    // Bundled assets are opened relative to the playlist folder, e.g. folder
                    // "audio" and uri "a.mp3" give "audio/a.mp3". Other files go to StreamInfoTask
                    // with the uri itself.
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(listener);
                        try {
                            String filename = item.uri;

                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder))
                                filename = audioFolder + "/" + filename;

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            ((AssetInfoTask) trackInfoTask).execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog shows the playlist
                            // item's title and description. Posting defers removeDialog and
                            // showDialog until onPrepareDialog has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                final AudioItem finalItem3 = item;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismiss the RETRIEVING TRACK INFO dialog
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);

                                        // Update info shown
                                        trackInfoTitle = finalItem3.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = finalItem3.description;
                                        trackInfoScrollY = 0;

                                        // Show track info dialog
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset files are read by StreamInfoTask from their uri, reporting to
                        // the same callback as the asset path.
                        trackInfoTask = new StreamInfoTask(listener);
                        ((StreamInfoTask) trackInfoTask).execute(item.uri);
                    }
                }
           }
           else {

               // With no item to fetch, the info dialog is shown with the fields as they stand,
               // e.g. as restored from the bundle.
               if (handler != null) {
                   handler.post(new Runnable() {
                       @Override
                       public void run() {
                           // Dismiss the RETRIEVING TRACK INFO dialog
                           removeDialog(GETTING_TRACK_INFO_DIALOG);

                           // Show dummy track info dialog
                           showDialog(TRACK_INFO_DIALOG);
                       }
                   });
               }
           }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the current track item only when this playlist is playing and has a current track
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            // The item is hidden while the service is unbound or playing a different playlist.
            boolean isPlayingPlaylist = (playlist != null && audioService != null &&
                                            playlist.isSamePlaylist(audioService.getPlaylist())),
                    hasCurrentTrack = (isPlayingPlaylist && playlist.getCurrentIndex() != -1);

            currentTrackItem.setVisible(hasCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 match those passed by requestStoragePermission. An empty result array,
        // meaning the request was cancelled, leads to no action.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, perform the action
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, perform the action
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, perform the action
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                // Not one of ours; pass to super
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        // The saved action is cleared after every result, granted or not, so a stale track index
        // cannot be reused.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, the manager's saved status decides the next step.
        // An EXPANDED status starts a fresh expansion, and a SAVED one loads the file again with
        // the one-day maximum age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast_1609616941_56b844c9eb_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated with retained state; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info state, the refresh flags, the unused autoplay index and the title
        // text under the keys onCreate reads back.
        super.onSaveInstanceState(outState);

        // Remember a track info request that is still in progress
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        // The key must stay "LastBad7Html" to match onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the stored value is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View layout = trackInfoView;
            View scrollView = layout.findViewById(R.id.scrollview);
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


        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // An autoplay that already ran was reset to -1, so a recreated screen does not start it
        // again.
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds both services unless a bind is already bound or underway, and registers the four
        // local receivers that onStop removes. Receiver fields are null after onStop, so each is
        // registered exactly once per start.
        super.onStart();

        // Read the player setting each time, since it may have changed in the preferences
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to AudioService so our actions are synced to it
        // even if it's still running and we're launched from
        // its notification
        if (!audioServiceBound && !audioServiceBindRequested) {
            // The requested flag is set before bindService, so a second onStart before the
            // connection arrives does not bind twice.
            audioServiceBindRequested = true;
            Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindRequested) {
            // The cache service is started as well as bound, so it keeps running when onStop
            // unbinds.
            cacheServiceBindRequested = true;
            // Start service so we can use shared cache data
            Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null,
                                            getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);

            // Bind activity to cache service so our actions are synced to it
            bindService(serviceIntent, cacheServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            // Already bound: reload the cache data so new downloads are shown
            cacheService.switchTo("audio_cache.dat");

            // When the service stayed bound, the cache files are selected and loaded again so
            // downloads finished elsewhere appear in the rows.
            cacheService.loadIfNotFound("Podcast_1609616941_56b844c9eb_cache.dat");
        }

        // Register our receiver for audio cache service broadcasts
        if (cacheServiceReceiver == null) {
            // One filter covers every cache broadcast AudioCacheServiceReceiver handles, in the
            // default category.
            IntentFilter cacheServiceFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
        }

        // Register our receiver for audio service broadcasts
        if (audioServiceReceiver == null) {
            // Covers state, now-playing text, position, track and error broadcasts from
            // AudioService.
            IntentFilter stateChangedFilter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            stateChangedFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangedFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            stateChangedFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            stateChangedFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateChangedFilter);
        }

        // Register our receiver for ring tone service broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
        }

        // Register our receiver for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            // Covers the loaded, not-loaded, saved, expanded and error broadcasts of this screen's
            // PlaylistManager.
            IntentFilter playlistManagerFilter = new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable &&
                !Podcast_1609616941_56b844c9eb_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheUpdateTask != null) {
            // Cancelling sets the task's cancelled flag, so its loop stops early and onPostExecute
            // does not redraw the list.
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind from audio service
        if (audioServiceBound || audioServiceBindRequested) {
            // Unbinding also covers a bind still in progress, since bindService was already called
            // for it; both flags are then reset so onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The adapter lets go of the cache service before it is unbound, so rows don't read from
        // it after this point.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null)
            playlistAdapter.setCacheService((AudioCacheContract) null);

        // Asks the cache service to save its data while the reference is still set; the reference
        // is nulled just below.
        AudioCacheService.requestSave(this, cacheService);

        // Unbind from cache service
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so they are looked up again after the next start.
        trackTitleView = null;


        this.seekBar = null;


        // Also clears a pending start, so a recreated menu does not begin animating.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
        // A swatch of -1 leaves the previous value in place.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView() {
        // Every view looked up in onCreate and later comes from this layout.
        setContentView(R.layout.audio_main);
    }

    //////////
    // RECEIVER CLASSES
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playback membership is worked out before the field is replaced, using the old
                // playlist; a service with no playlist counts as playing this one.
                boolean isPlayingPlaylist = (audioService != null &&
                                                (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast_1609616941_56b844c9eb_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist replaces the field with repeat set to OFF and the
                    // shuffle mode from getShuffleMode, then goes to the service, the adapter and
                    // the saved file in that order.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update playlist used by audio service
                    syncAudioServicePlaylist(playlist);

                    updateAdapter();

                    // The loaded playlist is written back to the JSON file right after it is
                    // shown.
                    savePlaylist();

                    // Update service
                    if (isPlayingPlaylist) {
                        // The service gets the new playlist outright when it was playing the old
                        // one or had none.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist leads to a full expansion from the resource arrays.
                expandPlaylist();
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the load case, except that expandPlaylist already asked the
                // manager to save, and the refresh animation stops at the end.
                boolean isPlayingPlaylist = (audioService != null &&
                                                (audioService.getPlaylist() == null ||
                                                    audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast_1609616941_56b844c9eb_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update playlist used by audio service
                    syncAudioServicePlaylist(playlist);

                    updateAdapter();

                    // Update playlist used by audio service
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name it doesn't know.
                    // Only ERROR_EXPANDING ends the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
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


    // AudioCacheServiceReceiver CLASS
    // Receiver to get notified when cache service has downloaded an URL.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change redraws every row, since the broadcast is acted on without checking
            // which item changed.
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Get filename of downloaded URL and look it up in the playlist
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && playlist != null)
                    playlist.indexOfUri(filename);
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                // Get filename of deleted URL and tell the user if it is in this playlist
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // A toast appears only when the deleted uri is in this playlist.
                if (filename != null && filename.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUri(filename);
                    if (trackIndex != -1)
                        Toast.makeText(Podcast_1609616941_56b844c9eb.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // Only the shared cache file or this screen's own cache file trigger a new sync
                // and redraw; loads of other screens' cache files are ignored.
                if (cacheFilename != null &&
                        (cacheFilename.equals("audio_cache.dat") ||
                        cacheFilename.equals("Podcast_1609616941_56b844c9eb_cache.dat"))) {
                    cacheUpdateTask = new CacheSyncTask();
                    if (cacheUpdateTask != null)
                        cacheUpdateTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty or missing message shows no toast.
                String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast_1609616941_56b844c9eb.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    // AudioServiceReceiver CLASS
    // Receiver to get notified when state of AudioService changes.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service plays this playlist, so playback from
            // another screen does not move this screen's seek bar or rows.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar
                if (seekBar != null) {
                    // A missing position extra reads as 0, and the time text then shows the
                    // formatted 0.
                    int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION",
                                                       0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);

                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
                // Get any error message from service and show it
                String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                // An error replaces the track title text, which also lands in statusText and so
                // survives recreation.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //////////
    //

    // CacheSyncTask class
    // AsyncTask that syncs the cache state of each playlist item
    // with the files on storage and the audio service's playback state.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Runs off the main thread, checking each cached playlist item against the file on storage
         * and, with the audio service bound, against its playback state. Status changes go back
         * through the cache service, and onPostExecute redraws the list once when anything
         * changed.
         */
        public CacheSyncTask() { }

        @Override
        protected Boolean doInBackground(Object... args) {
            boolean result = false;

            // The playlist and cache service are read into locals once at the start; the loops
            // then read the playlist field directly.
            Playlist item = playlist;
            AudioCacheService cacheService = Podcast_1609616941_56b844c9eb.this.cacheService;

            if (item != null && cacheService != null) {
                // Storage availability is read once per run. With storage unmounted, every kept or
                // downloaded item is treated as missing its file.
                boolean mediaMounted = StorageUtils.isStorageAvailable();
                boolean storageAllowed = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Without this playlist in the service, the current item is AudioItem.empty(),
                    // so no track is treated as current.
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = (isPlayingPlaylist) ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();

                    // Step through each item in playlist
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String fileOrUrl = track.uri;
                            // A kept item whose file is gone loses its keep mark. A DOWNLOADED
                            // item is kept when its file exists and reset to NONE when it does
                            // not, and in both of those cases the run counts as changed.
                            boolean isCurrentItem = track.isSameAs(currentItem);
                            // Bring the cached state in line with the stored file
                            if (cacheService.isCached(fileOrUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fileOrUrl);
                                if (cacheItem.keep) {
                                    boolean canKeep = (mediaMounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists() :
                                            false;
                                    if (!canKeep) {
                                        cacheService.setKeep(fileOrUrl, false);

                                        if (!result)
                                            result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canKeep = (mediaMounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists() :
                                            false;
                                    if (canKeep)
                                        cacheService.setKeep(fileOrUrl, true);
                                    else
                                        cacheService.setStatus(fileOrUrl, CacheItem.CacheState.NONE);
                                    if (!result)
                                        result = true;
                                }
                                // A queued item is requested again only when automatic download is
                                // allowed and the item is downloadable and not live. A PLAYING or
                                // STREAMING mark on any item other than the service's current one
                                // becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (storageAllowed &&
                                        (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        cacheService.requestDownload(track.uri, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                            (!isPlayingPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(fileOrUrl, CacheItem.CacheState.STOPPED);
                                    if (!result)
                                        result = true;
                                }
                            }

                            // Mirror the audio service's state on the current item
                            if (isPlayingPlaylist && isCurrentItem) {
                                // The current item mirrors the service: STREAMING or PLAYING while
                                // it plays, depending on the source, and PAUSED while paused. A
                                // stopped service leaves its mark unchanged here.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        cacheService.setStatus(fileOrUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setStatus(fileOrUrl, CacheItem.CacheState.PLAYING);

                                    if (!result)
                                        result = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(fileOrUrl, CacheItem.CacheState.PAUSED);
                                    if (!result)
                                        result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Step through each item in playlist
                    // Check its status and set each to NONE or KEEP
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        // Without the service only the file checks run, so playback marks stay as
                        // the cache service last recorded them.
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String fileOrUrl = track.uri;

                            if (cacheService.isCached(fileOrUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fileOrUrl);
                                if (cacheItem.keep) {
                                    boolean canKeep = (mediaMounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists() :
                                            false;
                                    if (!canKeep) {
                                        cacheService.setKeep(fileOrUrl, false);
                                        if (!result)
                                            result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canKeep = (mediaMounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists() :
                                            false;
                                    if (canKeep)
                                        cacheService.setKeep(fileOrUrl, true);
                                    else
                                        cacheService.setStatus(fileOrUrl, CacheItem.CacheState.NONE);

                                    if (!result)
                                        result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Update UI if there were changes
            if (!isCancelled() && result && recyclerView != null) {
                // A cancelled task or a run with no changes leaves the list untouched.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() { }
    }

}
