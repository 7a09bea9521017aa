/*
 * Shows a podcast's track list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The track list comes from a separate playlist
 * manager service, which loads or expands it and answers with local broadcasts.
 * PlaylistManagerReceiver turns those answers into the playlist field, then runs syncPlaylist and
 * refreshList. onStart binds both services and registers four receivers, and onStop saves, cancels
 * the cache refresh, unbinds and unregisters, so most service work only happens between those two
 * calls. Long-press menu entries carry the action as the group id and the track position as the
 * item id, and onContextItemSelected dispatches on them. Track info uses legacy managed dialogs 2
 * and 3, whose text fields are saved in the instance bundle and restored in onCreate.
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

/**
 * Serves as its own click listener for the player buttons, and as the item-click and context-menu
 * listener that refreshList hands to PlaylistAdapter. List taps and long-press menus therefore
 * land in onItemClick, populateContextMenu and onContextItemSelected below.
 */
public class Podcast_1609617198_732419dbf5 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Wraps the play intent from createPlayIntent in a service PendingIntent. Android treats two
     * PendingIntents as the same when their request codes match and their intents are equal apart
     * from extras, and with flags 0 it returns the existing one with its old extras. Callers
     * therefore pass a fresh nextId from RequestCodes.next() so one track's play request is not
     * reused for another.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                              String desc, int nextId) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, desc);
        return PendingIntent.getService(context, nextId, intent, 0);
    }

    /**
     * Builds the PLAY request for AudioService with these extras: the track index, the player
     * type, the playlist id when a playlist is given, the manager's action prefix, and a title
     * only when desc is non-empty. It also adds a nested PendingIntent carrying the manager's load
     * intent for this screen's JSON file. A null playlist still yields an intent, just without
     * PLAYLIST_ID.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String desc) {
        // Player type 2 is the same value this class writes into every play request and onto
        // audioService.playerType, so change all of them together.
        int playerType = 2;
        Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", playerType);
        if (playlist != null) {
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
        }
        String intentPrefix = Podcast_1609617198_732419dbf5_PlaylistManager.getActionPrefix();
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX", intentPrefix);
        if (desc != null && !desc.isEmpty()) {
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", desc);
        }
        Intent loadIntent = Podcast_1609617198_732419dbf5_PlaylistManager.createLoadIntent(context, "Podcast_1609617198_732419dbf5_playlist.json");
        // The load request takes its own request code so it does not collide with the outer play
        // PendingIntent or with load intents built for earlier tracks.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Static, so every instance of this screen shares it; only isParentReachable uses it.
     */
    private static NavigationHelper activityHelper = new NavigationHelper();
    /**
     * Static switch read by populateContextMenu. While it is true, remote tracks that are not yet
     * downloaded get the download entries in groups 11 and 12.
     */
    private static boolean allowDownload = true;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * The playlist on screen. It is replaced in three ways: by the manager's playlist on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED, by the service's own copy in onServiceConnected when
     * both describe the same playlist, or by a list built straight from resource arrays in
     * onCreate when the playlist is not expandable.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in audioServiceConnection and set to null only in onDestroy. After
     * onStop it can therefore still hold the last service while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Set in audioCacheConnection and cleared in onStop after the cache is asked to save. Several
     * context actions fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheContract cacheListener;
    /**
     * At most one refresh runs at a time, because every place that starts one first cancels the
     * previous task with cancel(true).
     */
    private CacheRefreshTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;

    /**
     * Whether the track list comes from the playlist manager (load or expand) rather than being
     * built directly from resources. It gates the save in onStop and the reload in onRestart, and
     * it survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both playlist and service are ready. onCreate resets it to
     * false, and each branch that acts on it clears it.
     */
    private boolean playFirstOnLoad;
    /**
     * Track index to start once playlist and service are both present, or -1 for none. It is read
     * from the launch extra AutoPlayTrack on a fresh start, or from the bundle after recreation.
     * refreshList or onServiceConnected resets it to -1 after one attempt, whether or not playback
     * started.
     */
    private int autoPlayTrack = -1;
    /**
     * True when a refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu then starts it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item. Without it, onCreateOptionsMenu removes the item and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Menu switches: shareOptionVisible keeps or removes the toolbar share action, and
     * shareMenuEnabled gates the per-track share entry. The three sound flags below gate context
     * groups 1 to 3 in onContextItemSelected.
     */
    private boolean shareOptionVisible = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * Pending sound request: 1 for ringtone, 2 for notification, 3 for alarm, or -1 for none,
     * together with the track it applies to. Both values survive the round trip through the
     * rationale dialog, the system permission prompt and the write-settings screen. Every outcome
     * resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The started flags are raised when bindService is issued and the bound flags when the
     * connection reports in. onStop unbinds when either is set, so a bind still in flight is
     * undone as well.
     */
    private boolean serviceStarted, cacheStarted;
    private boolean serviceBound, cacheBound;
    /**
     * Current phase of the blinking time label, flipped on each blinker tick.
     */
    private boolean timeBlinkOn;
    private TextView currentTimeView, trackTitleView;
    private String statusText;
    /**
     * Play mode read again from PodcastPreferences on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so quick taps replace the shown text instead of
     * stacking toasts.
     */
    private Toast toast = null;
    private SeekBar seekBar;

    /**
     * -1 means not yet filled. onCreate fills it from ActivityUtils.getAppId, and it is passed on
     * to ActivityUtils.getAppName when building share text.
     */
    int themeColor = -1;
    private int toolbarColor;
    private int unsetPosition = -536870913;
    private int unsetOffset = -536870913;
    /**
     * Screen rotation captured in onCreate; it stays -1 until then, or when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Created during construction on the main thread, so runnables posted to it (showTrackInfo,
     * dialog removal) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick shows the time label when timeBlinkOn is true and hides it otherwise, then flips
     * the flag, so consecutive ticks alternate between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Copies the player position into the seek bar and time label. A position of -1 from the
     * service means there is none, and the label then reads 0:00. The runnable reposts itself
     * every 1000 ms only while the service is playing, so a pause or stop ends the loop. It does
     * nothing once seekBar has been cleared in onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null) {
                        // The label is looked up lazily and cached, because the field is null
                        // until the first update.
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(currentPosition));
                    }
                } else {
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share line for a track, for example title "Talk", artist "Monk", no album or
     * year: "Talk (Monk) " followed by the uri, wrapped in the listening_to string. A track
     * without a title gives just its uri. A null item returns empty text, not wrapped.
     */
    private String getNowPlayingText(AudioItem ai) {
        String nowPlayingText = "";
        if (ai != null) {
            if (ai.title != null && ai.title.length() > 0) {
                nowPlayingText = ai.title;
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Details go inside one pair of parentheses in the order album, artist, date,
                // separated by commas. The year string goes through DateParser and is shown as an
                // abbreviated date. Example: title Talk, album Suttas, no artist and a year give
                // Talk (Suttas, <date>).
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            nowPlayingText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            nowPlayingText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        nowPlayingText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                    }
                    nowPlayingText += ")";
                }
                // The title is non-empty on this path, so a single space always separates the text
                // from the uri. Example: Talk (Monk), then a space, then the uri.
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += ai.uri;
            } else if (ai.uri != null && ai.uri.length() > 0) {
                nowPlayingText = ai.uri;
            }
        }
        if (nowPlayingText.length() > 0) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }
        return nowPlayingText;
    }

    /**
     * Records the request first, because the permission prompt answers later in
     * onRequestPermissionsResult and the rationale dialog answers in its listener, and both read
     * the pending fields. If storage permission is already granted, the code is mapped to a
     * ringtone type at once. Otherwise the method explains first when Android asks for a
     * rationale, or requests directly, with requestCode as the permission request code.
     */
    private void requestSetRingtone(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Podcast_1609617198_732419dbf5.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast_1609617198_732419dbf5.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code doubles as the permission request code,
                                        // so onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart from the result alone.
                                        ActivityCompat.requestPermissions(Podcast_1609617198_732419dbf5.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, neutral and back all drop the pending request,
                                        // so a later unrelated result cannot act on it.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Podcast_1609617198_732419dbf5.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any
            // other code sets nothing but still clears the pending state below.
            switch (requestCode) {
                case 1:
                    setAsRingtoneSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's JSON file, passing the given maximum
     * age in milliseconds. The answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local
     * broadcast handled by PlaylistManagerReceiver; NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5.PlaylistManager.action.LOAD",
                null, Podcast_1609617198_732419dbf5.this, Podcast_1609617198_732419dbf5_PlaylistManager.class);

        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609617198_732419dbf5_playlist.json");
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back goes to the cancel listener
     * instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Podcast_1609617198_732419dbf5.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Contents of the track info dialog, id 2. They are written before showDialog(2) and read in
     * onPrepareDialog. They are saved and restored through the instance bundle so a recreated
     * screen redraws the same dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; non-null means a lookup
     * is running. It is saved in the bundle so onCreate knows an info dialog was active.
     */
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Url that the stream info task last reported with a failing status. It is volatile because
     * the task callback that writes it may run off the main thread. isNewHtml returns false for
     * it, so the next lookup of that url skips the network and shows the item's own fields.
     */
    volatile String lastBadHtml;

    /**
     * Posts to the main-thread handler because it is called from a stream task's result callback.
     * It clears the running lookup, closes progress dialog 3, fills the dialog fields and opens
     * dialog 2. A stream song title, when present, follows the item title after two line
     * separators: Live Talk, a blank line, then Song A.
     */
    private void showTrackInfo(final AudioItem ai, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // A null result, or the very object that DownloadResult.empty() returns
                    // (compared with !=), yields only the item title and no stream section.
                    // Artist, album and year are emptied on every path through this method.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = ai.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = ai.title;
                        }
                        // Any non-zero online value is shown as online.
                        shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = ai.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(ai.uri);
                }
            });
        }
    }

    /**
     * True for any non-null url except the one stored in lastBadHtml. While lastBadHtml is null,
     * every non-null url counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checked before setting a sound. Any state other than MEDIA_MOUNTED, including a read-only
     * mount, counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A device counts as a phone when no TelephonyManager is returned, or when its phone type is
     * anything but PHONE_TYPE_NONE. setAsRingtoneSound refuses only the ringtone type on devices
     * that are not phones.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From Android M on, changing system sounds needs the WRITE_SETTINGS grant, which the user
     * gives on a system screen rather than in a prompt. OK opens that screen for this package with
     * request code 50. onActivityResult then checks canWriteSettings again and, if granted,
     * re-enters requestSetRingtone with the pending values, which also handles the storage
     * permission.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Also stores the text in statusText so onSaveInstanceState can carry it. The view is looked
     * up lazily because trackTitleView is cleared in onStop and after playTrack.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Takes RingtoneManager types, whose values are TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and
     * TYPE_ALARM 4, not the 1 to 3 request codes. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Applies the mode in three places: the live service, the shown playlist, and the shared
     * preferences file under REPEAT_MODE as the enum name. commit writes synchronously on the
     * calling thread. A null or empty msg, as sent from the options menu, changes the mode without
     * a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode r, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(r);
        }
        if (playlist != null) {
            playlist.repeatMode = r;
        }
        SharedPreferences prefs = getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", r.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                // The Toast is built once with empty text and refilled on each call.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Below Android M there is no runtime grant for system settings, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Podcast_1609617198_732419dbf5.this);
        }
        return true;
    }

    /**
     * Marks the track current, then starts it through the service with a PLAY action carrying the
     * index. When the cache service holds a saved position of 0 or more for the uri, that position
     * is sent as SEEK_TO: a track stopped at 90000 ms resumes there, and a rewound track with
     * progress 0 starts from the beginning. Nothing is sent when the adapter has no item at that
     * position or the service is null, although the playlist index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read through the adapter, so position is an adapter position, and
        // recyclerView must already be set.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem ai = null;
        if (adapter != null) {
            ai = (AudioItem)adapter.getItem(position);
        }
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast_1609617198_732419dbf5.this,
                    audioService.getClass());
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int savedPosition = audioCacheService.getProgress(ai.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;
            // If the connection is not marked bound, it binds with the same intent so that
            // onServiceConnected runs and the bound state is restored.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in this order: mounted external storage, a playlist, a valid index, not a live
     * stream, and, for the ringtone type, a phone device. The first failing check shows its own
     * toast. When all pass, the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setAsRingtoneSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(trackIndex)) {
                    ai = playlist.getItem(trackIndex);
                }
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(Podcast_1609617198_732419dbf5.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast_1609617198_732419dbf5.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Podcast_1609617198_732419dbf5.this, SetRingtoneService.class);
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", ai);
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Podcast_1609617198_732419dbf5.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast_1609617198_732419dbf5.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast_1609617198_732419dbf5.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On connect it reads the service from the binder's reference and reconciles playlists. If the
     * service already holds a non-empty copy of this same playlist, that copy replaces ours so its
     * current index and state are shown. If the service holds none or an empty one, ours is handed
     * over; a different non-empty playlist in the service is left alone. It then restarts the
     * cache refresh, runs any pending auto-play, and redraws the options menu so
     * goto_current_track visibility is recomputed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null) {
                if (audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    if (newPlaylist != null && newPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(newPlaylist)) {
                            playlist = newPlaylist;
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(newPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }
                    // Cache states depend on which track the service plays, so they are recomputed
                    // now that the service is known.
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    if (autoPlayTrack >= 0) {
                        // As in refreshList, auto-play starts only if the service is stopped,
                        // or paused on another playlist.
                        boolean isTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !isTrackSelected)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        playFirstOnLoad = false;
                    } else if (playFirstOnLoad) {
                        playTrack(0);
                        playFirstOnLoad = false;
                    }
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file audio_cache.dat and loads this screen's own
     * cache file if its data is not found, the same pair onStart uses when already bound. The
     * adapter then gets the service so rows can show cache states, and a refresh task is started.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadIfNotFound("Podcast_1609617198_732419dbf5_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses the cache service, so rows stop querying a disconnected service.
            cacheBound = false;
            cacheListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheContract)null);
            }
        }
    };

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs on a background thread and returns true when any cache state changed, which makes
         * onPostExecute redraw the list. It checks isCancelled on every track, so cancel(true)
         * stops a long playlist part-way. With the audio service known, it also reconciles playing
         * states and queued downloads; without it, only the stored files are checked.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // A local copy keeps one reference for the whole loop even if onStop clears the field
            // meanwhile.
            final AudioCacheService audioCacheService = Podcast_1609617198_732419dbf5.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Without external storage no cached file can be found, so a DOWNLOADED state
                // falls back to NONE and a keep flag is cleared.
                final boolean externalStorageAvailable = StorageUtils.isStorageAvailable();
                boolean autoCache = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Outside the service's playlist an empty item stands in for the current one,
                    // so no track here is treated as current.
                    AudioItem currentAudioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem ai = playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            boolean isCurrentTrack = ai.isSameAs(currentAudioItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // The keep flag and the DOWNLOADED state can disagree. A
                                // DOWNLOADED state is only confirmed by finding the file, and is
                                // otherwise reset to NONE.
                                if (!cacheItem.keep) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = false;
                                        if (externalStorageAvailable && audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                cachedFileExists = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                            }
                                        }
                                        if (cachedFileExists) {
                                            audioCacheService.setKeep(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                } else {
                                    boolean cachedFileExists = false;
                                    if (externalStorageAvailable && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            cachedFileExists = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (!cachedFileExists) {
                                        audioCacheService.setKeep(uri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState itemCacheState = cacheItem.state;
                                // With auto-download on, a queued item that is remote and not a
                                // live stream is asked for download. This step does not mark the
                                // result as changed.
                                if (autoCache && itemCacheState == CacheItem.CacheState.QUEUED) {
                                    if (ai.isRemote()) {
                                        if (!ai.type.isLiveStream()) {
                                            audioCacheService.requestDownload(ai.uri, false);
                                        }
                                    }
                                } else if (itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track then takes its state from the live player, whether
                            // or not it was cached: STREAMING or PLAYING while playing, PAUSED
                            // while paused. Other player states leave it unchanged. Example: track
                            // 3 streaming with a stored PLAYING mark keeps that mark through the
                            // step above, then is set to STREAMING here.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the keep flag and the DOWNLOADED state are checked
                    // against the files on disk.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem ai = playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (!cacheItem.keep) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = false;
                                        if (externalStorageAvailable && audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                cachedFileExists = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                            }
                                        }
                                        if (cachedFileExists) {
                                            audioCacheService.setKeep(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                } else {
                                    boolean cachedFileExists = false;
                                    if (externalStorageAvailable && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            cachedFileExists = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (!cachedFileExists) {
                                        audioCacheService.setKeep(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. A cancelled task, or one that changed nothing, leaves the
            // list alone.
            if (!isCancelled() && result) {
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
     * True only while the service holds a playlist that isSamePlaylist reports as the one shown.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Listens to the player's broadcasts while the screen is started, and ignores all of them
     * unless the service plays this playlist. A state change redraws the rows, and a position
     * change moves the seek bar and time label, using 0 when the extra is missing. An error
     * message replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                    String statePlaying = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                    int playMode = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                        }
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
    }

    /**
     * Follows the cache service. A status change redraws the list, and deleting a file that
     * belongs to this playlist shows a toast. A LOADED broadcast for either of this screen's cache
     * files restarts the refresh task and redraws, and a non-empty error message is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from_uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(from_uri);
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                String from_uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (playlist != null) {
                        int playlistIndex = playlist.indexOfUri(from_uri);
                        if (playlistIndex != -1) {
                            Toast.makeText(Podcast_1609617198_732419dbf5.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // Only the two cache files this screen selects in onStart and audioCacheConnection
                // trigger a refresh; loads of other files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1609617198_732419dbf5_cache.dat"))) {
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1609617198_732419dbf5.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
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
     * Receives the playlist manager's answers. LOADED and EXPANDED both adopt the manager's
     * current playlist with repeat reset to OFF and shuffle from getShuffleMode, sync it with the
     * service and redraw. LOADED then saves it back, while EXPANDED stops the refresh animation.
     * NOT_LOADED falls back to expanding from resources, and an ERROR whose status is
     * ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the
                // previous playlist. It is true when the service has no playlist or has this one.
                boolean startPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1609617198_732419dbf5_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before the redraw, so the new list already carries the
                    // service's current index and state.
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1609617198_732419dbf5_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be the exact name of a PlaylistStatus constant, as
                    // Enum.valueOf requires.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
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

    // Keeps the service's current track when it is playing a copy of the freshly loaded playlist.
    private void syncPlaylist(Playlist loadedPlaylist) {
        // When the service has no playlist, the loaded one is simply handed over. Otherwise, if
        // the service's playlist neither matches the one now shown nor is the same playlist, the
        // method returns without touching the service. For the same playlist it locates the
        // service's track in the loaded list: its current index if that slot still holds the
        // playing item, else a search by item and then by uri. Example: the service sits at index
        // 4 but the playing item is now at 5, so indexOf gives 5.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        trackIndex = ai != null ? loadedPlaylist.indexOf(ai) : -1;
                        if (trackIndex == -1 && ai != null) {
                            trackIndex = loadedPlaylist.indexOfUri(ai.uri);
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded copy takes the service's playback state, so rows and context menus
                // reflect what the player is doing.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays of files, titles,
     * descriptions and track types. Before the request goes out, a playlist built from an expander
     * with the fixed path, manual source, SEQUENTIAL shuffle and repeat OFF is set as the
     * manager's current playlist. SAVE_AFTER_EXPANDING asks the manager to write the JSON file
     * afterwards, so the EXPANDED handler does not save again. The result returns as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1609617198_732419dbf5_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String playlistId = "Podcast_1609617198_732419dbf5/podcast_playlist_16";

        expander.path = playlistId;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5_Episode";

        Podcast_1609617198_732419dbf5_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1609617198_732419dbf5_track_files);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1609617198_732419dbf5_track_titles);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1609617198_732419dbf5_track_descriptions);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1609617198_732419dbf5_track_types);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609617198_732419dbf5_playlist.json");
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // When no refresh menu item exists yet, this only sets startProgressWhenReady.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use; later calls hand it the current playlist and, when bound,
     * the cache service. It then scrolls to the saved row. Auto-play runs only when both playlist
     * and service exist, and only if the player is stopped or paused on another playlist, so a
     * paused track of this playlist is not restarted. Without a service, the pending auto-play is
     * kept for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The activity is passed three times: as context, as item-click listener and as
            // context-menu listener. The cache service may still be null here;
            // audioCacheConnection supplies it later.
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast_1609617198_732419dbf5);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter movieAdapter = (PlaylistAdapter)adapter;
            if (movieAdapter != null) {
                movieAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    movieAdapter.setCacheService(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isTrackSelected)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                boolean isTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isTrackSelected)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so playFirstOnLoad needs no reset.
                return;
            }
            playFirstOnLoad = false;
        }
    }

    // The shuffle mode is fixed to sequential, so the fallbacks below are never reached.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode returnMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (returnMode == null) {
            if (playlist != null) {
                returnMode = playlist.shuffleMode;
            } else if (audioService != null) {
                returnMode = audioService.getShuffleMode();
            } else {
                returnMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return returnMode;
    }

    /**
     * getPreferences uses a private file for this activity, so the saved row is kept per screen;
     * it is 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when no
     * row is fully visible, which is stored as 0. With a playlist, its playback state name and
     * current index are saved too. It is called from onPause and before a manual refresh, so
     * restoreListPosition can return to the same row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Player button handler. Play hands the shown playlist to the service and starts the current
     * index, or 0 without a playlist. Previous and next go through the service only while it plays
     * this playlist; otherwise they just move the playlist's own index and redraw, so no sound
     * starts. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a
     * missing playlist or mode as OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, Podcast_1609617198_732419dbf5.this,
                        audioService.getClass());
                intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Podcast_1609617198_732419dbf5.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Podcast_1609617198_732419dbf5.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast_1609617198_732419dbf5.this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Podcast_1609617198_732419dbf5.this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                String msg = getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                String msg = getString(R.string.audio_shuffle_is_off);
            }
        } else if (viewId == R.id.indicator_repeat) {

            Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores what onCreate needs to rebuild the track info dialog, the refresh state and the
     * auto-play state. The dialog's scroll offset is read from the live scroll view only while the
     * dialog is showing; otherwise the key is not written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // trackInfoItem is non-null only while a lookup is running; saving it makes onCreate treat
        // an info dialog as active.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key LastBad7Html must match the one read in onCreate.
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putInt("AutoPlayTrack", autoPlayTrack);
        bundle.putString("StatusText", statusText);
    }

    /**
     * With shareOptionVisible, the share item is pinned to the toolbar with its icon; otherwise it
     * is removed. The refresh item is kept only when needRefreshAction is set. Keeping its
     * reference lets a deferred animation start here, because startRefreshAnimation only sets
     * startProgressWhenReady while refreshMenuItem is null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuResId = R.menu.podcast_list_options_menu;
        inflater.inflate(menuResId, menu);
        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Sets up the list, restores saved state, then decides how to obtain the playlist. If the
     * manager is idle, an expandable playlist is requested through loadPlaylist, and a fixed one
     * is built at once from the resource arrays. If the manager is already loading or expanding,
     * only the flags are set and the animation resumes; the result then arrives through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showingInfo = false;
        // Receivers are registered with this manager in onStart, so it must exist before then.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1609617198_732419dbf5_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeColor is initialised to -1, so on a new instance this fills it from
        // ActivityUtils.getAppId.
        if (themeColor == -1) {
            themeColor = ActivityUtils.getAppId(this);
        }
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved in-flight lookup item also counts as showing info, which changes the load
            // age passed below.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Only a not-yet-used autoplay is carried over; the intent extra is not read again, so a
            // recreated screen does not restart the track.
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after recreation, the bundle values above
        // take precedence.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        if (!Podcast_1609617198_732419dbf5_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609617198_732419dbf5_track_types,
                    R.array.Podcast_1609617198_732419dbf5_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean needToLoadPlaylist = !showingTrackInfo && !showingInfo;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. A maximum age of 0 is passed
                // instead when a track info dialog was showing or being fetched.
                loadPlaylist(needToLoadPlaylist ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast_1609617198_732419dbf5/podcast_playlist_16";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Podcast_1609617198_732419dbf5_track_files,
                        R.array.Podcast_1609617198_732419dbf5_track_titles,
                        R.array.Podcast_1609617198_732419dbf5_track_descriptions,
                        R.array.Podcast_1609617198_732419dbf5_track_types);
                loadedExpander.source = Playlist.PlaylistSource.MANUAL;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;

                loadedExpander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5_Episode";
                // A playlist that is not expandable is built synchronously and shown at once, and
                // no manager broadcast follows.
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation, the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609617198_732419dbf5_track_types,
                        R.array.Podcast_1609617198_732419dbf5_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Podcast_1609617198_732419dbf5_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Returns podcast_event: the lowercased type name with _event appended.
     */
    private static String getEventName() {
        String target = "Podcast";
        target = target.toLowerCase();
        target += "_event";
        return target;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609617198_732419dbf5_activity_title);
    }

    /**
     * Handles toolbar and overflow items; anything not handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the current track only when the service plays this
                // playlist and an index is set, the same test onPrepareOptionsMenu uses for
                // visibility. Otherwise a toast says there is no current track. The playlist
                // travels through the manager's setCurrentPlaylist, and the intent carries only
                // the index.
                if (playlist != null && audioService != null) {
                    boolean isTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isTrackSelected && currentTrack != -1) {

                        Intent intent = new Intent(this, Podcast_1609617198_732419dbf5_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1609617198_732419dbf5_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(Podcast_1609617198_732419dbf5.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so the rebuilt list can return to it.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                sm = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.share:
                // Share text is chosen in order. First, the service's now-playing text wrapped in
                // listening_to (skipped when it equals the no_track string) plus the current
                // item's uri. Next, the shown playlist's current item through getNowPlayingText.
                // Last, listening_to with the app name. Example: now-playing text Talk and uri u
                // give listening_to applied to Talk, then a space, then u.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackText);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += ai.uri;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        message = getNowPlayingText(ai);
                    }
                }
                if (message.length() == 0) {
                    String appName = ActivityUtils.getAppName(this, themeColor);
                    message = getString(R.string.listening_to, appName);
                }
                Intent intent1 = new Intent(Intent.ACTION_SEND);
                intent1.setType("text/plain");
                intent1.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent1);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(),
                            null, Podcast_1609617198_732419dbf5.this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * goto_current_track is shown only when the service plays this playlist and the playlist has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                visible = isTrackSelected && currentTrack != -1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Only an expandable playlist is refreshed here. A manager status of EXPANDED triggers a new
     * expansion, and SAVED triggers a reload with a one-day maximum age; other statuses leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1609617198_732419dbf5_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saving the row here keeps it for restoreListPosition when the screen returns or is
        // recreated.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService with a START intent without starting it, and both starts and binds
     * AudioCacheService with BIND_IMPORTANT. Because the cache service was also started, unbinding
     * in onStop does not by itself end it. When the cache is already bound, it just reselects this
     * screen's cache files. Each receiver is registered only when its field is null, and onStop
     * unregisters and clears them, so each start registers one of each.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        // Both flags are checked so a bind already issued but not yet connected is not issued
        // twice.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent audioServiceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, Podcast_1609617198_732419dbf5.this, AudioService.class);
            audioServiceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.loadIfNotFound("Podcast_1609617198_732419dbf5_cache.dat");
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onDestroy() {
        // Cancels any running track info lookup and drops the service reference kept since
        // onServiceConnected.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Legacy managed dialogs: id 2 is the track info dialog built around audio_track_info, and id
     * 3 is an indeterminate progress dialog shown while info is fetched. The view of dialog 2 is
     * kept in trackInfoView, so onPrepareDialog and onSaveInstanceState can reach its fields and
     * scroll view.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog d = null;
        switch (dialogId) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag stops the dialog from being recorded as open in
                            // the saved state.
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
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the lookup and removes dialog 3,
                        // so the next showDialog(3) creates it fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(dialogId);
        }
        return d;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills the title, or track_has_no_title
     * when there is none. It shows artist, album, year, stream and description each with its
     * heading and divider, or hides all three views when the value is empty. For id 3 it starts
     * the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tt = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tt != null) {
                        tt.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artist_text != null) {
                            artist_text.setText(trackInfoArtist);
                            artist_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artist_text != null) {
                            artist_text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (album_text != null) {
                            album_text.setText(trackInfoAlbum);
                            album_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (album_text != null) {
                            album_text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (year_text != null) {
                            year_text.setText(trackInfoYear);
                            year_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (year_text != null) {
                            year_text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_text != null) {
                            shoutcast_text.setText(trackInfoShoutcast);
                            shoutcast_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcast_text != null) {
                            shoutcast_text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (description_text != null) {
                            description_text.setText(trackInfoDescription);
                            description_text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (description_text != null) {
                            description_text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams are queried with StreamInfoTask2, unless their url is the last one
                // that failed; then the dialog opens with the item's own fields. Bundled assets
                // are read through an AssetFileDescriptor, and other items go to StreamInfoTask.
                // Both of those report to the same TrackInfoCallback, which closes dialog 3 and
                // opens dialog 2.
                final AudioItem ai = trackInfoItem;
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        if (isNewHtml(ai.uri)) {
                            trackInfoItem = ai;
                            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(ai, result);
                                }

                                @Override
                                public void onStatus(String url, int code) {
                                    // Status codes -3 and -1 store the url in lastBadHtml, so
                                    // isNewHtml rejects it next time.
                                    if (code == -3 || code == -1) lastBadHtml = url;
                                }
                            });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{ai.uri});
                        } else {
                            showTrackInfo(ai, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = ai;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                // An empty or missing metadata title falls back to the item title,
                                // and the description is taken from the item in every case.
                                trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : ai.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                trackInfoDescription = ai.description;
                                trackInfoShoutcast = "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (ai.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String source = ai.uri;
                                String folder = playlist.folder;
                                // Asset path: folder audio and uri a.mp3 give audio/a.mp3, while a
                                // null or empty folder uses the uri alone. playlist must be
                                // non-null here.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch(IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = ai.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = ai.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            setTrackTitle(ai.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{ai.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, so the progress dialog is removed
                    // through a posted runnable.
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
    }

    /**
     * Order matters here. The playlist is saved unless the manager is already saving or expanding,
     * then the cache task is cancelled and the audio service unbound. The adapter then drops the
     * cache service, and the cache is asked to save while audioCacheService still holds the live
     * reference. Only then is the cache unbound and the field cleared. Receivers are unregistered
     * and their fields nulled, so the next onStart registers fresh ones.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean isSavingOrExpanding = Podcast_1609617198_732419dbf5_PlaylistManager.isSavingOrExpanding(this);
            if (!isSavingOrExpanding) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheContract)null);
        }
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        // Cached views are dropped: setTrackTitle looks its view up again, and progressRunnable
        // skips its work while seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    // Without a refresh item yet, the animation is started once the options menu is created.
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The deferred start is cleared too, so a menu created later does not start the animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The playlist is not in the intent; it is published through setCurrentPlaylist just
        // before the SAVE request is started.
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5.PlaylistManager.action.SAVE", null, this, Podcast_1609617198_732419dbf5_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609617198_732419dbf5_playlist.json");
        Podcast_1609617198_732419dbf5_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. The episode screen
     * gets only the index, while the playlist goes through setCurrentPlaylist. The launch is
     * wrapped in an IntentLauncher handed to AdManager.showInterstitial.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1609617198_732419dbf5_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1609617198_732419dbf5_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Each entry uses the group id for its action and the adapter position as its item id, which
     * onContextItemSelected reads back. Remote tracks not stored locally get download, cancel,
     * stream, pause, stop and rewind entries chosen by cache state. Other tracks get play, pause,
     * stop, rewind and delete chosen by playback state. Without a cache service, only the header
     * and the share entry appear.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(adapterPosition)) {
                AudioItem ai = playlist.getItem(adapterPosition);
                if (ai != null) {
                    menu.setHeaderTitle(ai.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (audioCacheService != null) {
                    if (ai != null && ai.isRemote() && !ai.isLocalFile() && !audioCacheService.hasFile(ai.uri)) {
                        String uri = ai.uri;
                        if (allowDownload) {
                            boolean show = false;
                            if (audioCacheService != null) {
                                CacheItem.CacheState state = audioCacheService.getStatus(uri);
                                // The download entries (11 and 12) are hidden while the item is
                                // queued, downloading, downloaded or playing. Download-and-play is
                                // also hidden while it streams. Example: a STREAMING item gets
                                // download (12) but not download-and-play (11).
                                show = state == CacheItem.CacheState.QUEUED ||
                                        state == CacheItem.CacheState.DOWNLOADING ||
                                        state == CacheItem.CacheState.DOWNLOADED ||
                                        state == CacheItem.CacheState.PLAYING;
                            }
                            if (!show) {
                                if (audioCacheService != null) {
                                    if (audioCacheService.getStatus(ai.uri) != CacheItem.CacheState.STREAMING) {
                                        menu.add(11, adapterPosition, 0,
                                                R.string.audio_context_menu_download_and_play);
                                    }
                                }
                                menu.add(12, adapterPosition, 0,
                                        R.string.audio_context_menu_download);
                            }
                        }
                        boolean isDownloading = false;
                        if (audioCacheService != null) {
                            isDownloading = audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                        }
                        if (isDownloading) {
                            menu.add(13, adapterPosition, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }
                        boolean showStream = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState cis = audioCacheService.getStatus(uri);
                            // Stream (14) is offered unless the item is already streaming,
                            // downloading, downloaded or playing.
                            showStream = cis != CacheItem.CacheState.STREAMING &&
                                    cis != CacheItem.CacheState.DOWNLOADING &&
                                    cis != CacheItem.CacheState.DOWNLOADED &&
                                    cis != CacheItem.CacheState.PLAYING;
                        }
                        if (showStream) {
                            menu.add(14, adapterPosition, 0, R.string.audio_context_menu_stream);
                        }
                        boolean isCurrentPlaylist = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist &&
                                playlist.isCurrentIndex(adapterPosition);
                        // Pause needs this track to be playing in the service, while stop also
                        // accepts paused. Rewind (18) appears when the player position is past 0,
                        // or, for another track, when the cache holds saved progress above 0.
                        if (isCurrentTrack && audioService.isPlaying()) {
                            menu.add(16, adapterPosition, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, adapterPosition, 0,
                                    R.string.audio_context_menu_stop);
                            if (audioService != null) {
                                if (audioService.getPosition() > 0) {
                                    menu.add(18, adapterPosition, 0,
                                            R.string.audio_context_menu_rewind);
                                }
                            }
                        } else if (audioCacheService.getProgress(ai.uri) > 0) {
                            menu.add(18, adapterPosition, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean isCurrentPlaylist = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist &&
                                playlist.isCurrentIndex(adapterPosition);
                        // For local or stored tracks the state comes from the playlist's
                        // playbackState, which syncPlaylist copies from the service.
                        AudioService.PlaybackState state = playlist.playbackState;
                        // Play (15) is offered unless this track is the current one and is
                        // playing.
                        if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                            menu.add(15, adapterPosition, 0,
                                    R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack) {
                            if (state == AudioService.PlaybackState.Playing ||
                                    state == AudioService.PlaybackState.Preparing) {
                                menu.add(16, adapterPosition, 0,
                                        R.string.audio_context_menu_pause);
                            }
                            if (state != AudioService.PlaybackState.Stopped) {
                                menu.add(17, adapterPosition, 0,
                                        R.string.audio_context_menu_stop);
                            }
                            if (audioService != null) {
                                if (audioService.getPosition() > 0) {
                                    menu.add(18, adapterPosition, 0,
                                            R.string.audio_context_menu_rewind);
                                }
                            }
                        } else if (audioCacheService.getProgress(ai.uri) > 0) {
                            menu.add(18, adapterPosition, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                        if (ai != null && audioCacheService.hasFile(ai.uri)) {
                            menu.add(19, adapterPosition, 0,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }
                if (shareMenuEnabled) {
                    menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in populateContextMenu, with the item id as the track index.
     * An id of -1 and unknown groups go to the base class. Every other matched group returns true,
     * even when its guard prevents any action. Sound groups 1 to 3 go through requestSetRingtone,
     * or through requestWriteSettings first when system settings cannot be written.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null) {
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the lookup.
                            trackInfoItem = ai;
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent1 = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(id);
                            if (ai != null) {
                                String shareText = getNowPlayingText(ai);
                                if (shareText.length() == 0) {
                                    String appName = ActivityUtils.getAppName(this, themeColor);
                                    shareText = getString(R.string.listening_to, appName);
                                }
                                intent1 = new Intent(Intent.ACTION_SEND);
                                intent1.setType("text/plain");
                                intent1.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                int labelId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Podcast_1609617198_732419dbf5.this, labelId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int labelId = R.string.error_no_playlist;
                            Toast.makeText(Podcast_1609617198_732419dbf5.this, labelId, Toast.LENGTH_LONG).show();
                        }
                        if (intent1 != null) {
                            startActivity(intent1);
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        case 14:
                        case 15:
                            playTrack(id);
                            getEventName();
                            getActivityTitleForAnalytics();
                            handled = true;
                            break;
                        case 16:
                            if (audioService != null && playlist != null) {
                                boolean trackIsSelected = playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(id);
                                if (trackIsSelected) {
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    Intent intent = new Intent(audioService.getPauseAction(),
                                            null, Podcast_1609617198_732419dbf5.this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        case 17:
                            if (audioService != null && playlist != null) {
                                boolean trackIsSelected = playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(id);
                                if (trackIsSelected) {
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    Intent intent = new Intent(audioService.getStopAction(),
                                            null, Podcast_1609617198_732419dbf5.this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        // Rewind: for the service's current track it seeks to 0 and zeroes the
                        // stored progress. For any other track it only zeroes the stored progress,
                        // which playTrack later sends as SEEK_TO 0. The list is redrawn only when
                        // something changed.
                        case 18:
                            boolean changed = false;
                            if (audioService != null && playlist != null) {
                                boolean trackIsSelected = playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(id);
                                if (trackIsSelected) {
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(id), 0);
                                    }
                                    changed = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(id), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        // Delete goes to the bound cache service directly, or as a DELETE intent
                        // when none is bound; the DELETED broadcast then shows its toast.
                        case 19:
                            if (playlist != null) {
                                AudioItem ai = playlist.getItem(id);
                                if (ai != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCache(ai.uri);
                                    } else {
                                        Intent deleteIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", ai.uri);
                                        startService(deleteIntent);
                                    }

                                }
                            }
                            break;
                        // Download and play: a play PendingIntent for this track is built with a
                        // fresh request code. It is handed to the cache service either directly or
                        // inside a DOWNLOAD intent with AUTOPLAY set, as the autoplay intent.
                        case 11:
                            if (playlist != null) {
                                AudioItem ai = playlist.getItem(id);
                                if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
                                    int nextId = RequestCodes.next();
                                    PendingIntent pi = getPlayPendingIntent(Podcast_1609617198_732419dbf5.this, playlist,
                                            id, ai.title, nextId);
                                    if (pi != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(ai.uri, false, true, pi);
                                        } else {
                                            Intent downloadPlayIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadPlayIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", ai.uri);
                                            downloadPlayIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                                            downloadPlayIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", pi);
                                            startService(downloadPlayIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(Podcast_1609617198_732419dbf5.this,
                                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        // Download only; live streams and items that are not remote are skipped.
                        case 12:
                            if (playlist != null) {
                                AudioItem ai = playlist.getItem(id);
                                if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(ai.uri, false);
                                    } else {
                                        Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", ai.uri);
                                        downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Cancel needs the bound cache service; when none is bound, nothing is
                            // sent.
                            if (playlist != null && audioCacheService != null) {
                                AudioItem ai = playlist.getItem(id);
                                if (ai != null) {
                                    audioCacheService.cancelDownload(ai.uri);
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
            handled = true;
        } else {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        // -1 counts as no colour, so the previous toolbarColor is kept.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(Podcast_1609617198_732419dbf5.this, "material");
    }

    /**
     * Request codes 1 to 3 are the pending codes set by requestSetRingtone. An empty grantResults
     * array, which Android delivers when the request is interrupted, counts as denied. The pending
     * request is cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 comes from the write-settings screen opened by requestWriteSettings. Its result code
     * is not read; canWriteSettings is checked instead. If the grant is present and a request is
     * still pending, it resumes through requestSetRingtone; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestSetRingtone(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
