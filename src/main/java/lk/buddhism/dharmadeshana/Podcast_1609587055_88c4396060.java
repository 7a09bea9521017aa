/*
 * Shows one podcast's episodes in a list, plays them through a bound AudioService and tracks
 * download and resume state through a bound AudioCacheService. onCreate builds the playlist
 * straight from resource arrays, or asks the playlist manager service to load or expand it; the
 * result comes back as a local broadcast. onStart binds both services and registers four
 * receivers, the connection callbacks hand the playlist to the audio service and start a
 * CacheSyncTask, and onStop undoes all of it in reverse. Per-track context menu entries drive
 * download, stream, play, pause, stop, rewind, delete, share, track info and set-as-sound actions.
 * The playlist, audioService and audioCacheService fields are shared by UI callbacks, broadcast
 * receivers and the background sync task.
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
 * Also acts as the click listener for the transport buttons, the adapter's row click listener
 * (opens the episode screen) and the adapter's context menu builder, so the adapter calls back
 * into this activity for both taps and long presses.
 */
public class Podcast_1609587055_88c4396060 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs. The progress dialog is shown first; its onPrepareDialog starts
     * fetching metadata, and when the fetch ends showTrackInfo removes it and shows
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // The localBroadcast Manager
    private LocalBroadcastManager localBroadcast;

    // Set to true to show download options in the context menu
    private static boolean showDownloadOptions = true;

    // Checks whether the parent activity can be reached
    private static AndromoActivity.NavigationHelper navigationChecker = new AndromoActivity.NavigationHelper();

    // Theme color of the activity
    int themeColor = -1;

    // Used to remember the last button requested by the context menu while write settings permission is being granted
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode: -1 in both means nothing is pending. Both are set before any
     * permission prompt and reset to -1 after every outcome, so onActivityResult and
     * onRequestPermissionsResult know which item and sound type the user chose.
     */
    private int pendingItemIndex = -1;

    // Status text shown as the track title
    private String statusText;

    // Play mode from the preferences
    private PlayMode streamMode = PlayMode.STREAM;

    // Toasts: Use only one toast at a time
    private Toast toast = null;

    // Pending audio position when set
    private int pendingSeekPosition = -536870913;
    private int pendingSeekDuration = -536870913;

    // Track info dialog
    int trackInfoScrollY;
    /**
     * Filled by fillTrackInfo, written to and read back from the instance state, and read by
     * onPrepareDialog, so an open info dialog keeps its text across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Non-null while metadata for this item is being fetched. It is saved as "GettingTrackInfo",
     * and onCreate treats a restored value as track info still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose stream status fetch last returned code -3 or -1; isNewHtml compares against it so
     * that URL is not fetched again. Volatile so a write from the listener is seen by any thread
     * that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it. Saved in the
     * instance state, and in onCreate it selects a max age of 0 instead of 24 hours for the
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    // Audio service binding
    private boolean audioBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. With audioBound it
     * stops onStart and playTrack from binding twice, and onStop unbinds when either flag is set.
     */
    private boolean audioBinding = false;
    /**
     * Set from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, so each use is null-checked.
     */
    private AudioService audioService;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Gates both the Share context menu entry and its handler in onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When true the toolbar share item is shown always with an icon; when false it is removed from
     * the options menu.
     */
    private boolean showShareAction = true;

    // Audio cache service binding
    private boolean cacheBound;
    /**
     * Same pairing as audioBinding/audioBound, for the cache service connection.
     */
    private boolean cacheBinding;
    /**
     * Cleared in onStop after the final save request; the adapter and CacheSyncTask are handed
     * this reference to read download state.
     */
    private AudioCacheService audioCacheService;

    // Playlist
    private Playlist playlist;

    // Playlist mode
    private boolean playlistExpandable;

    // Cache Data
    private AudioCacheContract cacheData;

    // UI references
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row in saveListState and to scroll back to it in
     * restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily in setTrackTitle and reset to null in playTrack and onStop, so the next
     * call finds the view again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Looked up lazily in setCurrentTimeText; the blink runnable only toggles it once it has been
     * found.
     */
    private TextView currentTimeView;

    // Blink callback
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the UI thread;
     * task callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();

    // Track when automatic playback is requested on load
    private boolean autoPlayOnLoad;

    // Track device orientation for player UI changes
    private int displayRotation = -1;

    // autoplay track
    private int autoPlayTrack = -1;

    // Menus
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item when set and
     * removes it otherwise.
     */
    private boolean needRefreshAction;

    // Threads
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause.
     */
    private boolean configChanging;
    private int toolbarColor;

    // Receivers
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * A non-null receiver field means it is registered: onStart registers only when the field is
     * null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with whatever
     * the service already holds, then starts a cache sync and any requested autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Get the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The service is reached through the binder's serviceReference; the null check below
            // covers a missing service.
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            // Init playlist
            if (playlist != null && audioService != null) {

                // Check for pre-existing state
                Playlist currentPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist is adopted with its
                // current track and state. A different playlist is left in the service untouched,
                // so playback of another screen's list keeps going. An empty or missing one gets
                // this screen's playlist.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {

                        // Use the current playlist
                        playlist = currentPlaylist;
                        // The same player type value 2 is used in every intent and service call in
                        // this class.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Refresh UI and use icons from the current state
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter may not exist yet when playlist loading has not finished;
                        // refreshList creates it later.
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {

                    // Start from scratch
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Sync status
                startCacheSync();

                // Autoplay if requested
                if (autoPlayTrack >= 0) {
                    // A specific track from the start intent takes priority over playing from
                    // track 0. Both requests are cleared so a later rebind does not play again.
                    // As in refreshList, it starts only when the service is stopped, or paused
                    // on another playlist.
                    boolean isAudioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: autoPlayTrack 3 with the service stopped plays track 3; with the
                    // service paused on this same playlist it does not, and the request is dropped
                    // either way.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isAudioPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            // The goto_current_track item depends on audioService, so the menu is rebuilt once the
            // service is bound.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the state files, reactivates the
     * audio service when it plays this playlist, gives the adapter the cache service and starts a
     * sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Load state files from internal app storage
            audioCacheService.switchTo("audio_cache.dat");
            // Selects the shared state file, then asks for this screen's own state file. The
            // LOADED receiver accepts exactly these two names.
            audioCacheService.loadIfNotFound("Podcast_1609587055_88c4396060_cache.dat");

            // Marks the audio service active again only if it is playing this screen's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Inform the adapter when the service is connected (this is async). The updated cache
            // data pointer will be used to display the cache status for each track.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // Without this call the rows cannot show per-track download icons until the next
            // refreshList.
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            // Sync status
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The adapter is given null too, so no row reads download state from a disconnected
            // service.
            cacheData = null;

            // The old cache data is no longer needed.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheContract) null);
            }
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible. Starting from blinkVisible
     * false, the first run hides the view and the second shows it again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {

            // Blink status
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and elapsed time text, then reschedules itself
     * every second while playback continues.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to the seek bar as is, but the time text is
                    // shown as "0:00" instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while playing
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar so it runs on the UI thread; once playback stops
                        // the chain of posts ends by itself.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Creates a pending intent to play an item.
     * @param context Context for the pending intent
     * @param playlist Playlist to load in case it is not already loaded
     * @param trackToPlay Track index to play
     * @param id Title of the track
     * @param requestCode Request code of the pending intent
     * @return PendingIntent
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackToPlay, String id, int requestCode) {
        // PendingIntent matching ignores extras, so callers pass a fresh request code; otherwise
        // two play intents for different tracks would resolve to one PendingIntent, and flag 0
        // would keep the first one's extras.
        return PendingIntent.getService(
                context,
                requestCode,
                createPlayIntent(context, playlist, trackToPlay, id),
                0);
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type, playlist id, the playlist
     * manager action prefix and an optional title, plus a nested PendingIntent that loads the
     * saved playlist JSON, so the service can play even if the playlist is not in memory.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackToPlay, String id) {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackToPlay);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1609587055_88c4396060_PlaylistManager.getActionPrefix());
        // An empty or null title is left out rather than sent as an empty extra.
        if (id != null && !id.isEmpty()) {
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", id);
        }

        // Set pending intent to load the playlist file
        Intent loadIntent = Podcast_1609587055_88c4396060_PlaylistManager.createLoadIntent(context,
                "Podcast_1609587055_88c4396060_playlist.json");
        // Gets its own request code from RequestCodes.next() for the same reason as
        // createPlayPendingIntent.
        intent.putExtra(
                "lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                        context,
                        RequestCodes.next(),
                        loadIntent,
                        0));
        return intent;
    }

    /**
     * Builds share text. Example: title "Talk", no album, artist "Y", no date gives "Talk (Y) "
     * plus the uri, wrapped in the listening_to string. With an empty title only the uri is used,
     * and a null item gives "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String musicText = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {

                // Check for album/artist/year metadata
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parenthesised part lists only the metadata that exists, joined by ", ":
                // album, artist, date; date alone goes in without a leading comma.
                if (hasAlbum || hasArtist || hasDate) {

                    // Append album, artist and date (metadata values other than the main track title)
                    audioTitle += " (";
                    if (hasAlbum) {
                        audioTitle += album;
                        if (hasArtist) {
                            audioTitle += ", " + artist;
                        }
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            // The parsed date is formatted with the device locale as an
                            // abbreviated date without a time.
                            audioTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        audioTitle += artist;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            audioTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        audioTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    audioTitle += ")";
                }
                if (audioTitle.length() > 0) {
                    musicText += audioTitle + " ";
                }
                musicText += audioItem.uri;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    musicText += audioItem.uri;
                }
            }
        }
        // A non-empty musicText is wrapped in the listening_to string; "" is returned as is.
        if (musicText.length() > 0) {
            // listening_to is a format string and the built text fills its argument.
            musicText = getString(R.string.listening_to, musicText);
        }
        return musicText;
    }

    /**
     * Sets the specified item as a sound once the storage permission is granted.
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param itemIndex Index of the item in the playlist
     */
    private void requestSoundSetting(int requestCode, int itemIndex) {

        // Request codes 1, 2 and 3 are also used as permission request codes, so
        // onRequestPermissionsResult can map each back to a sound type through the same numbers.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Storage permission is checked first. If it is missing, the request goes through the
        // system dialog and the work continues in onRequestPermissionsResult; only when it is
        // already granted is the sound set straight away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog is shown first, and
            // only its OK button asks for the permission, with pendingRequestCode as the request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // Show an explanation to the user. After the user sees the explanation, they will
                // see the permission dialog.
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                // The same listener serves both buttons, so which tells them
                                // apart; any button other than OK drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:

                                        // Button Cancel
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Button OK
                                        ActivityCompat.requestPermissions(
                                                Podcast_1609587055_88c4396060.this,
                                                new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingRequestCode);
                                        return;

                                    default:

                                        // Button Cancel
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        },

                        // Dismiss
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                // Button Cancel
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                // Returns without asking yet; the request happens only if the user taps OK.
                return;
            }

            // No explanation needed, we can request the permission. The result is returned in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                    requestCode);
            // The pending fields stay set here because the permission result callback needs the
            // item index.
            return;
        }

        // Permission granted, continue
        switch (requestCode) {
            case 1:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after immediate handling so a later settings or permission result does not act
        // on this request again.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Loads the expanded playlist using the callbacks for future notification.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager service to load the saved playlist JSON with the given max
        // age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // onCreate and onRestart pass 86400000 ms (24 hours) or 0.
        Intent intent = new Intent(
                "lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager.action.LOAD",
                null, this, Podcast_1609587055_88c4396060_PlaylistManager.class);
        intent.putExtra(
                "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                "Podcast_1609587055_88c4396060_playlist.json");
        intent.putExtra(
                "lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Shows the rationale for a permission request.
     * @param displayText The text to display
     * @param okListener Listener to handle the dialog buttons.
     * @param cancelListener Listener to handle tapping outside the dialog
     */
    private void showPermissionRationale(String displayText, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by the which argument;
        // cancelListener handles dismissal by back or an outside tap.
        android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(displayText)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Displays the track info dialog with the retrieved metadata.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        // Cleared before posting, so a state save from now on records no fetch in progress.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posted so the dialog calls run on the handler's thread whichever thread delivered
            // the result; the progress dialog is removed before the info dialog opens.
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // Remove busy indicator
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(audioItem, downloadResult);
                    // Each new info dialog starts scrolled to the top; only a restored dialog uses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, and stores its enum name under
     * REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Remember the repeat mode
        SharedPreferences sharedPreferences = getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a single toast
        if (message != null && message.length() > 0) {
            // One Toast instance is reused, so repeated taps replace the message instead of
            // stacking toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void fillTrackInfo(AudioItem audioItem, DownloadResult downloadResult) {
        // Builds the dialog text. With a real stream result the title becomes the item title, a
        // blank line and the stream's song title, and the status text gets five lines: online
        // state, current and unique listeners, peak, max and bitrate.
        String shoutcastInfo;
        // The shared DownloadResult.empty() value is compared by identity and treated like no
        // result.
        if (downloadResult != null && downloadResult != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // An empty song title leaves just the item title, with no blank line.
            trackTitle = downloadResult.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + downloadResult.getSongTitle()
                    : audioItem.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(downloadResult.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(downloadResult.currentListeners),
                            Integer.valueOf(downloadResult.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(downloadResult.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(downloadResult.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(downloadResult.bitrate))).toString();
        } else {
            trackTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackShoutcast = shoutcastInfo;
        // Artist, album and year are always empty here, so onPrepareDialog hides those rows for a
        // fresh fetch.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    /**
     * False for a null URL and for the URL that last failed, so a live stream that failed is not
     * fetched again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty name whose file exists at the service's
     * path.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * On API 23 and later WRITE_SETTINGS is granted on a system settings screen rather than
     * through a runtime dialog. After an explanation, OK opens that screen with request code 50,
     * and onActivityResult resumes with the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {

                                // Open the system settings for this app; the result arrives in onActivityResult
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens this app's own entry on the settings
                                // screen.
                                intent.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void setTrackTitle(String text) {
        // Stored so the text survives recreation through the "StatusText" instance state key.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Hands the playlist to the audio service, keeping the current track when the service
     * plays the same playlist.
     */
    private void setPlaylistFor(Playlist newPlaylist) {
        // Hands a new playlist to the service without losing its place. Unless the service's
        // playlist matches the current playlist field, it must be the same playlist as
        // newPlaylist, and the current track is found by item, then by uri. The service's playback
        // state is then copied before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing an unrelated playlist, so it is left alone.
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when its item equals the item the
                    // service reports as current; otherwise the new playlist is searched.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts playback of one row. If the adapter or service is missing, only the playlist's
     * current index changes.
     */
    private void playTrack(int position) {

        // Set the selected index
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        } else {
            audioItem = null;
        }

        // Play
        if (audioItem != null && audioService != null) {

            // Load the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // Start the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The seek extra is added only for a saved position of 0 or more, so playback resumes
            // where the track was last left; a negative value means none is saved.
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", position);

            // Resume from last play position
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(audioItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
                }
            }
            // The service is started before binding so it is not tied only to this binding and
            // keeps running when onStop unbinds.
            startService(intent);
            titleView = null;

            // Bind to start playback and also receive callbacks for status updates
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the specified item as a ringtone, notification or alarm sound.
     * @param itemIndex Index of the item in the playlist
     * @param ringtoneType RingtoneManager type of the sound
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {

                // Check for playlist and item
                AudioItem audioItem;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {

                    // Check for live stream
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check telephony for ringtone
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Intent to perform in a background service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Returns a displayable name of the sound type.
     */
    private String getSoundTypeName(int type) {
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        int resourceId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resourceId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resourceId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resourceId = R.string.alarm_sound;
        }
        return getString(resourceId);
    }

    /**
     * The playlist receivers apply this to each loaded or expanded playlist.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Expands the manual playlist using the callbacks for future notification.
     */
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays and save it
        // as JSON. A skeleton playlist with path, source, modes and episode class goes through the
        // manager's static setter. The spinner starts here and stops on PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        Intent intent = new Intent(
                "lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1609587055_88c4396060_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast_1609587055_88c4396060/podcast_playlist_4";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060_Episode";
        Podcast_1609587055_88c4396060_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1609587055_88c4396060_track_files);
        intent.putExtra(
                "lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1609587055_88c4396060_track_titles);
        intent.putExtra(
                "lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1609587055_88c4396060_track_descriptions);
        intent.putExtra(
                "lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1609587055_88c4396060_track_types);
        intent.putExtra(
                "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                "Podcast_1609587055_88c4396060_playlist.json");
        intent.putExtra(
                "lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Redraws the list including cache status icons.
     */
    private void refreshList() {
        // Creates the adapter on the first call and refreshes it on later ones, restores the
        // scroll position, then runs any pending autoplay. It does nothing before onCreate has
        // found the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        // Provide the adapter with the data needed to show the list
        Context context = this;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            context,
                            this,
                            this,
                            playlist,
                            audioCacheService,
                            R.layout.podcast_list_row_podcast_1609587055_88c4396060));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                // Update data needed to display cache icons
                if (audioCacheService != null) {
                    // A null cache service is not passed here; onServiceDisconnected and onStop
                    // clear it instead.
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        // Restore scroll position
        restoreScrollPosition();

        // Autoplay if requested
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isAudioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a track the user paused here is not restarted.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isAudioPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnLoad) {
                    return;
                }
                boolean isAudioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isAudioPlaying)) {
                    playTrack(0);
                }
            }

            // Disable repeated requests
            autoPlayOnLoad = false;
        }
    }

    /**
     * Returns the selected shuffle order mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // New playlists get their shuffle mode from this method in onCreate, expandPlaylist and
        // both playlist receivers.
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

    /**
     * Scrolls the track list to the prior scroll position.
     */
    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity; a missing "listIndex" scrolls to
        // row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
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
     * Saves the scroll position and the player state.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, such as a very tall row or an empty list; 0
            // is saved then.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the state is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 the permission is granted at install, so it counts as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void startCacheSync() {
        // A new task each time, because an AsyncTask instance can execute only once.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as telephony when the manager is unavailable; only a reported PHONE_TYPE_NONE
        // blocks ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the spinner. If the menu is not built yet,
     * the request is remembered in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist goes to the manager through its static setter, then a SAVE intent writes it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager.action.SAVE",
                null, this, Podcast_1609587055_88c4396060_PlaylistManager.class);
        intent.putExtra(
                "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                "Podcast_1609587055_88c4396060_playlist.json");
        Podcast_1609587055_88c4396060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is shared through the manager's
     * static holder instead of the intent, and FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode
     * screen in the back stack. The launch goes through AdManager.showInterstitial with an
     * IntentLauncher.
     */
    @Override
    public void onItemClick(int position) {

        // Bounds check and validate
        if (position < 0) {
            return;
        }

        // Open the selected track
        Intent intent = new Intent(this, Podcast_1609587055_88c4396060_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1609587055_88c4396060_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Each entry uses the action as its group id and the row position as its item id;
     * onContextItemSelected reads them back the same way. Remote tracks not yet cached get
     * download and stream options; all other tracks get play controls.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {

        // Check for playlist
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Build menu
        if (audioCacheService != null) {
            // Remote items not yet in the cache get download and stream options. Local and cached
            // items get play controls driven by playlist.playbackState.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.hasFile(audioItem.uri)) {

                // Example: status NONE gives Download and play, Download and Stream. STREAMING
                // gives only Download. DOWNLOADING gives only Cancel download.
                if (showDownloadOptions) {

                    // Option to download if not already queued, downloading, cached, or playing
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(audioItem.uri);
                        canDownload = status != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                    }
                    // Download and play is left out while the track is streaming, but plain
                    // Download is still offered.
                    if (canDownload) {

                        // Check not already streaming
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {

                            // Download and play
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        // Download (only)
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Check for currently downloading
                boolean isDownloading = audioCacheService != null
                        && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
                // Cancel appears only while the cache service reports this uri as DOWNLOADING.
                if (isDownloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // Option to stream
                boolean isStreamable = false;
                // Stream is offered unless the track is already streaming, downloading, downloaded
                // or playing.
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(audioItem.uri);
                    isStreamable = status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
                }
                if (isStreamable) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // The row counts as playing only if the service holds this same playlist and the
                // row is its current index.
                boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (isPlaying && audioService.isPlaying()) {

                    // Pause
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop and rewind need a playing or paused service; otherwise rewind is offered
                // when the cache holds a saved position above 0.
                if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {

                    // Stop
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);

                    // Rewind
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {

                    // Rewind
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Here the choices follow playlist.playbackState rather than live service calls.
                boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                AudioService.PlaybackState state = playlist.playbackState;

                // Play
                if (!isPlaying || state != AudioService.PlaybackState.Playing) {
                    // Example: the current row with state Playing gets Pause and Stop but no Play;
                    // any other row gets Play.
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isPlaying) {
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {

                        // Pause
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered for every state except Stopped, including Paused and
                    // Preparing.
                    if (state != AudioService.PlaybackState.Stopped) {

                        // Stop
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    // Rewind
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {

                    // Rewind
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete
                if (audioItem != null && audioCacheService.hasFile(audioItem.uri)) {
                    // Delete appears only when the cache holds a file for the uri.
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share
        if (shareEnabled) {
            // Share is added for every valid row, whichever branch ran above.
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609587055_88c4396060_activity_title);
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
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If write access is now granted,
     * the stored request goes on to requestSoundSetting, which may still ask for storage
     * permission; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSoundSetting(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play pushes this playlist to the service and starts at the playlist's current index,
            // or 0 without a playlist.
            if (audioService != null) {

                // Load the service
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                // Start the service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(
                        "lk.buddhism.dharmadeshana.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                startService(intent);

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // While the service plays this playlist, Prev and Next go to the service; otherwise
            // only the highlighted row moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            // Shift the selection up
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            // Shift the selection down
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);

        } else if (id == R.id.indicator_repeat) {
            // A missing repeat mode counts as OFF. Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:

                    // set repeat current song
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:

                    // set repeat all songs
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:

                    // set repeat to off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id (the action), with the row index taken from the
     * item id. Groups handled here return true even when their guard skips the action; unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {

            // Set ringtone
            case 1:
                // Sound setting first needs system write access, then storage permission; each
                // step that is missing starts its own prompt and resumes later.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSoundSetting(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;

            // Set notification sound
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestSoundSetting(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;

            // Set alarm
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestSoundSetting(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;

            // Share
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // buildNowPlayingText returns "" only when both title and uri are
                            // empty; the app name is used instead.
                            String trackText = buildNowPlayingText(audioItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Display track info dialog
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Showing the progress dialog is what starts the fetch, in
                        // onPrepareDialog, for the item stored just above.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Download and play (autoplay when finished)
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Only remote tracks that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        // The pending intent plays the track once its download finishes.
                        PendingIntent pendingIntent = createPlayPendingIntent(
                                this,
                                playlist,
                                itemIndex,
                                audioItem.title,
                                requestCode);
                        if (pendingIntent != null) {
                            // Without a bound cache service the download request is sent as a
                            // start intent, carrying the autoplay pending intent so the service
                            // can act when it starts.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {

                                // Download when the service starts
                                Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Same fallback as Download and play, with autoplay false and no pending
                        // intent.
                        if (audioCacheService == null) {

                            // Download when the service starts
                            Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri, false);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancel needs a bound cache service; without one the choice is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Stream or play
            case 14:
            // Stream and Play both go through playTrack, which resumes from any saved position.
            case 15:
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                // Pause and Stop act only when the row is the service's current track in this same
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind
            case 18:
                if (audioService != null && playlist != null) {
                    boolean itemHandled = false;
                    // For the current track, playback seeks to 0 and the saved position is set to
                    // 0. For any other track only the saved position is reset, so the next
                    // playTrack starts from the beginning.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        int position = 0;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(position);

                        // Save the offset
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), position);
                        }
                        itemHandled = true;
                    } else if (audioCacheService != null) {

                        // Save the offset
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        itemHandled = true;
                    }

                    // Refresh data display if an adapter exists
                    if (itemHandled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Without a bound cache service the delete is sent as a start intent for
                        // the service to handle when it starts.
                        if (audioCacheService == null) {

                            // Delete when the service next starts
                            Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            // Unknown menu item
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores saved fields, reads an autoplay request on first creation only,
     * then either builds the playlist directly or asks the playlist manager to load it. The
     * service bindings are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1609587055_88c4396060_activity_title);

        // Track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeColor stays -1 until set here; it is later passed to ActivityUtils.getAppName for
        // the share text fallback.
        if (themeColor == -1) {
            themeColor = ActivityUtils.getAppId(this);
        }

        // Restore state
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // True if the info dialog was open; a saved fetch in progress also sets it below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Only an autoplay not yet attempted is carried over; the intent extra is not read
            // again, so a recreated screen does not restart the track.
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        } else {
            restoringTrackInfo = false;
        }

        // Autoplay request
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Takes a track index from the launching intent; -1 means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay here is driven only by autoPlayTrack; track 0 autoplay is off.
        autoPlayOnLoad = false;

        // Load or build the playlist
        if (!Podcast_1609587055_88c4396060_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609587055_88c4396060_track_types,
                    R.array.Podcast_1609587055_88c4396060_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads with a max age of 86400000 ms (24 hours), or 0 when the info dialog is
                // open or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist comes straight from the four resource arrays, and
                // refreshList shows it; autoplay waits until the service is bound.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast_1609587055_88c4396060/podcast_playlist_4";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Podcast_1609587055_88c4396060_track_files,
                        R.array.Podcast_1609587055_88c4396060_track_titles,
                        R.array.Podcast_1609587055_88c4396060_track_descriptions,
                        R.array.Podcast_1609587055_88c4396060_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060_Episode";
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on first creation; after recreation the restored values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1609587055_88c4396060_track_types,
                        R.array.Podcast_1609587055_88c4396060_track_files);
            }
            // Shows the spinner while an expansion started earlier is still running.
            if (Podcast_1609587055_88c4396060_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        // Remember the display rotation
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Rotation recorded once, at creation.
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; the progress dialog
     * is removed after each fetch, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later state save does not reopen
                // the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the busy dialog stops the fetch and forgets the item, so the info
                // dialog is not shown later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface di) {

                        // Stop retrieving the track info
                        if (trackInfoTask != null) {
                            // cancel(true) also interrupts the task's thread if it is running.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Removes the share and refresh items when they are not wanted. Keeping refresh also keeps a
     * handle to it for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show the share button if shown
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh option if needed
        if (needRefreshAction) {

            // Refresh icon animation
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show content ad
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    @Override
    public void onDestroy() {

        // Clean up track info display
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Clean up audio
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar actions. Cases that cannot act set handled to false so the superclass
     * gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean isActionHandled = false;
                // Opens the episode screen only when the service plays this playlist and it has a
                // current index; otherwise a toast tells the user there is no current track.
                if (playlist != null && audioService != null) {
                    boolean isAudioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isAudioPlaying && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast_1609587055_88c4396060_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1609587055_88c4396060_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        isActionHandled = true;
                    }
                }
                if (!isActionHandled) {

                    // Display the need for a track
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.refresh:

                // Refresh the current playlist
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String nowPlayingText = "";
                // Example: the service reports "Talk", which is neither empty nor the no_track
                // text, so it becomes listening_to("Talk") followed by a space and the current
                // item's uri. Without a current track in the service, the playlist's current item
                // is used, and the app name is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String streamName = audioService.getNowPlayingText();
                    if (streamName != null && streamName.length() > 0
                            && !streamName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, streamName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                }

                // Share
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        // The superclass is asked only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save list state
        saveListState();
        configChanging = false;
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown only when its value
     * is non-empty. For the progress dialog, it starts the metadata fetch matching the item type,
     * and every fetch ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                // Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    textView.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView dataView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackArtist);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                dataView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackAlbum);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                dataView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackYear);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                dataView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackShoutcast);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                dataView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackDescription);
                        dataView.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's layout pass; scrolling
                            // before layout would have no room to move.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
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
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {
            // Read into a local, because the callbacks below need a fixed item even if the field
            // changes.
            final AudioItem infoItem = this.trackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {

                    // Get live stream metadata
                    if (isNewHtml(infoItem.uri)) {
                        this.trackInfoItem = infoItem;
                        StreamInfoTask2.DownloadListener delegate = new StreamInfoTask2.DownloadListener() {

                            @Override
                            public void onResult(DownloadResult downloadResult) {
                                showTrackInfo(infoItem, downloadResult);
                            }

                            @Override
                            public void onStatus(String url, int code) {
                                // The failed URL is remembered, so it is not fetched again. The
                                // dialog still opens (onResult follows), without station details.
                                if (code == -3 || code == -1) lastBadHtml = url;
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(delegate);
                        trackInfoTask = task;
                        task.execute(new String[]{ infoItem.uri });
                        return;
                    }
                    showTrackInfo(infoItem, DownloadResult.empty());
                    return;
                }

                // Get audio file metadata
                this.trackInfoItem = infoItem;
                TrackInfoCallback delegate = new TrackInfoCallback() {

                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A file has no stream status; the dialog shows the item's own text.
                        showTrackInfo(infoItem, DownloadResult.empty());
                    }
                };
                // Asset tracks are read through a file descriptor from the APK assets; other
                // non-live tracks go through StreamInfoTask by uri.
                if (infoItem.isAsset()) {
                    AssetInfoTask t = new AssetInfoTask(delegate);
                    trackInfoTask = t;
                    try {

                        // playlist folder plus /, or only the file name
                        String url = infoItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "talks" and uri "a.mp3" open "talks/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        t.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch is forgotten and the busy
                        // dialog removed, and no info dialog is shown.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {

                                    // Remove busy indicator
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(delegate);
                trackInfoTask = task;
                task.execute(new String[]{ infoItem.uri });
                return;
            }
            // A progress dialog with no item just removes itself.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {

                        // Remove busy indicator
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Show the go to current track
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {

            // Enabled if the current position is within the list bounds
            boolean enabled = false;
            // Visible only while the service plays this playlist and it has a current index.
            if (playlist != null && audioService != null) {
                boolean isAudioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isAudioPlaying && playlist.getCurrentIndex() != -1) {
                    enabled = true;
                }
            }
            gotoCurrentTrack.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes 1 to 3 come from requestSoundSetting. On a grant the stored item index is
        // used; if the user cancelled, grantResults is empty and nothing happens.
        switch (requestCode) {
            case 1:

                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every result, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check if expanding
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            // Check playlist status
            PlaylistStatus status = Podcast_1609587055_88c4396060_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {

                // Load the expanded playlist
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here are the ones onCreate reads back. The dialog scroll offset is taken from
     * the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Track info
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Progress indicator
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Only an autoplay not yet attempted is still >= 0 here.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Load preferences
        streamMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            // Start the service in case it was created and then destroyed
            Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started before binding so the cache service keeps running after onStop unbinds.
            startService(intent);

            // Bind to the service
            bindService(
                    intent,
                    cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Already bound, for example after a restart in the same process: the same state files
            // are selected again, since no connection callback will run.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadIfNotFound("Podcast_1609587055_88c4396060_cache.dat");
        }

        // Register a broadcast receiver for audio cache status changes
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                // LocalBroadcastManager delivers only in-process broadcasts, so these receivers
                // see only this app's services.
                localBroadcast.registerReceiver(cacheReceiver, filter);
            }
        }

        // Register a broadcast receiver for audio service status changes
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        // Register a broadcast receiver for ringtone service status changes
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a broadcast receiver for playlist manager service status changes
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist when not saved by the playlist manager yet
        if (playlistExpandable
                && !Podcast_1609587055_88c4396060_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the task if it is still running
        if (cacheSyncTask != null) {
            // Cancelled so a long sync ends early. The task works on its own copy of
            // audioCacheService, so releasing the field below does not affect it.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // Clear the adapter's cache data
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheContract) null);
        }

        // Request save
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from the audio cache service
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Remove the localBroadcast receivers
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

        // View references are dropped so the next use looks them up again.
        titleView = null;
        seekBar = null;
        // The refresh item may not exist on return, so the spinner state is reset.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // -1 means no primary swatch color, and the old toolbar color is kept.
        if (primary != -1) {
            toolbarColor = primary;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Applies results of the playlist manager's load, expand, save and error broadcasts to this
     * screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Set the playlist and display
                boolean matchesCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast_1609587055_88c4396060_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // The loaded playlist replaces the current one and takes the default repeat
                    // and shuffle modes, keeps the service's track via setPlaylistFor, redraws and
                    // is saved again.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    setPlaylistFor(playlist);
                    refreshList();
                    savePlaylist();

                    // Restore state if currently playing
                    if (matchesCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Set the playlist and display
                boolean matchesCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast_1609587055_88c4396060_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    setPlaylistFor(playlist);
                    refreshList();

                    // Restore state if currently playing
                    if (matchesCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stopped even when the manager returns no playlist.
                stopRefreshAnimation();

            } else if (!"lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager.broadcast.ERROR".equals(action)) {

                String info = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
                if (info != null) {
                    // The extra must be a PlaylistStatus constant name; Enum.valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(info);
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
     * Updates the list for download state changes from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                // Refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String url = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOfUri(url);
                }

            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {

                // Show deletion message
                String url = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // Tracks of other screens share the cache, so the toast appears only when the
                // deleted uri is in this playlist.
                if (url != null && url.length() > 0 && playlist != null
                        && playlist.indexOfUri(url) != -1) {
                    Toast.makeText(
                            Podcast_1609587055_88c4396060.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }

            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {

                // Only the shared cache file and this activity's cache file are used
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // Load broadcasts for other screens' state files are ignored.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast_1609587055_88c4396060_cache.dat"))) {

                    // Sync status
                    startCacheSync();

                    // Refresh
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if (!"lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)
                    && "lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {

                // Any non-empty error message from the cache service is shown as a toast.
                String errMsg = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (errMsg != null && errMsg.length() > 0) {
                    Toast.makeText(
                            Podcast_1609587055_88c4396060.this,
                            errMsg,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors player events onto this screen, but only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Apply broadcast only if our playlist is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);

                // Update status icon in track list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {

                // Update seek bar and elapsed time display
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }

            } else if (!"lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)
                    && "lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {

                // Show error
                String error = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (error != null) {
                    // The error becomes the track title, and so it is also kept in statusText
                    // across recreation.
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Syncs the cache status of the playlist items with the files and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // doInBackground runs on a worker thread, while playlist and audioService are read
            // from the activity's fields on each use.
            final AudioCacheService audioCacheService = Podcast_1609587055_88c4396060.this.audioCacheService;

            // Sync
            boolean hasChanged = false;
            if (playlist != null && audioCacheService != null) {

                // Get the app level storage status
                boolean sdCardWriteable = StorageUtils.isStorageAvailable();
                boolean externalStorageWriteable = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {

                    // Only use the current item when the service is playing this playlist
                    boolean isAudioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentItem = isAudioPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Checks isCancelled on each step so a cancel from onStop ends a long sync
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // Verify status
                            if (audioCacheService.isCached(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                                // A kept item loses its keep flag when storage is unavailable or
                                // its file is missing.
                                if (cacheItem.keep) {

                                    // Verify the file exists
                                    boolean hasArchive = sdCardWriteable
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!hasArchive) {

                                        // Set keep flag to false
                                        audioCacheService.setKeep(url, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Check for keepable item
                                    boolean hasArchive = sdCardWriteable
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    // A downloaded item with its file present is marked keep;
                                    // without the file it goes back to NONE, so the row shows it
                                    // as not downloaded.
                                    if (hasArchive) {

                                        // Set keep flag
                                        audioCacheService.setKeep(url, true);
                                    } else {

                                        // Flag not-yet-downloaded status
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }

                                // Download items still in the download queue
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued item is re-requested when auto-download is on. An item
                                // still marked PLAYING or STREAMING that the service is not
                                // playing is set to STOPPED.
                                if (externalStorageWriteable && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.requestDownload(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isAudioPlaying || !isCurrentItem)) {

                                    // Recover from abnormal exit
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }

                            // Set current item status
                            if (isAudioPlaying && isCurrentItem) {
                                // Example: playing a downloaded file gives PLAYING, playing from
                                // the network gives STREAMING, paused gives PAUSED. A stopped
                                // service leaves the status as it was.
                                CacheItem.CacheState playingStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playingStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(url, playingStatus);
                                hasChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the keep and downloaded checks run. An
                    // item kept with its file present, or not kept and not DOWNLOADED, is skipped
                    // without counting as a change.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            // Verify status
                            if (audioCacheService.isCached(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                                if (cacheItem.keep) {

                                    // Verify the file exists
                                    boolean hasArchive = sdCardWriteable
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (hasArchive) {
                                        continue;
                                    }

                                    // Set keep flag to false
                                    audioCacheService.setKeep(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    // Check for keepable item
                                    boolean hasArchive = sdCardWriteable
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (hasArchive) {

                                        // Set keep flag
                                        audioCacheService.setKeep(url, true);
                                    } else {

                                        // Flag not-yet-downloaded status
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // True when any cache status was changed.
            return hasChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {

            // Refresh
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
