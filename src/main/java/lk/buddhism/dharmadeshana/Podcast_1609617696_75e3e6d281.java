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

/**
 * Lists the episodes of a podcast and controls their playback.
 */
public class Podcast_1609617696_75e3e6d281 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // config properties used in the code
    private static boolean downloadMenuEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * These flags gate context-menu actions: with ringtoneEnabled, notificationEnabled and
     * alarmEnabled false, groups 1 to 3 do nothing in onContextItemSelected; shareEnabled decides
     * both whether populateContextMenu adds group 4 and whether that group does anything, and
     * showShareAction decides whether onCreateOptionsMenu keeps the toolbar share item or removes
     * it.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // widgets and system services
    protected RecyclerView recyclerView;
    /**
     * Used in two directions: restoreScrollPosition scrolls it to the saved "listIndex", and
     * saveScrollAndState reads the first fully visible row from it before writing that index back.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Found lazily by showStatusText; playTrack and onStop set it back to null so the next status
     * text looks the view up again.
     */
    private TextView titleView;
    /**
     * progressUpdater and the POSITION_CHANGED branch of AudioServiceReceiver both skip their work
     * while this is null, and onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by showCurrentTime and toggled by the blink timer; both check it for null
     * first.
     */
    private TextView currentTimeView;
    /**
     * One Toast reused by setRepeatMode, so a quick series of repeat changes updates the text of
     * the same toast instead of stacking new ones.
     */
    private Toast toast = null;
    /**
     * Taken from the binder's serviceReference in onServiceConnected and set to null in onDestroy;
     * it may be null at any other time, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * serviceBinding turns true before bindService is called and serviceBound turns true on
     * connection; onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still in flight is also released.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Each receiver is created and registered in onStart only if its field is null, and
     * unregistered and set to null in onStop, so one start registers it once.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set from the cache binder in the cache connection, and set to null in onStop after
     * unbinding; the adapter is given this reference so its rows can show download state.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same pattern as serviceBinding and serviceBound, for the cache service connection.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Holds the latest CacheSyncTask only; onStop cancels that one and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Obtained in onCreate, which the lifecycle runs before onStart, where the receivers are
     * registered with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in onCreateOptionsMenu only when the refresh item is kept; while it is null,
     * startRefreshIndicator records the request in progressPending instead of showing the spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * Kept so the last status line can be written into the saved state and shown again when the
     * activity is recreated.
     */
    private String statusText;
    /**
     * True from showTrackInfo until the track info dialog is closed with OK or cancelled; it is
     * saved in the instance state and decides whether onPrepareDialog fills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads the scroll offset of its description from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog: saved in onSaveInstanceState,
     * restored in onCreate, reset to 0 by showTrackInfo and applied by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle; // metadata title (may include description)
    /**
     * showTrackInfo sets album, artist and year to empty strings, so those sections of the dialog
     * stay hidden unless other values come back from saved state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched behind the progress dialog; a non-null value is
     * saved and, on recreation, makes onCreate treat track info as being shown.
     */
    AudioItem trackInfoItem;

    // variables used when restoring instance state
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from whether
     * the playlist is expandable, and it survives recreation through the saved state.
     */
    private boolean needRefresh;

    // miscellaneous variables
    private boolean playlistExpandable;
    /**
     * The list shown on screen; replaced by the service's instance when the service already plays
     * the same playlist, and by the playlist manager's result on LOADED and EXPANDED broadcasts.
     */
    private Playlist playlist;
    private AudioCacheContract cacheListener;

    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    /**
     * When true, track 0 starts once both the playlist and the service are available, in
     * refreshList or onServiceConnected; both clear it afterwards, and onCreate starts it as
     * false.
     */
    private boolean resumePending;
    /**
     * Turns true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    private int toolbarColor;
    private int initialTextColor = -536870913;
    private int initialBackgroundColor = -536870913;
    /**
     * -1 until onCreate fills it from ActivityUtils.getAppId; sharing uses it to get the app name
     * when a track has nothing to describe it.
     */
    int themeId = -1;

    /**
     * Read again from PodcastPreferences at each onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    // variables used to give the service information about
    // what to do after it finishes initializing itself
    private int autoPlayTrackIndex = -1;
    /**
     * pendingTrackIndex and pendingRequestCode carry a ringtone request across the settings and
     * permission dialogs; -1 means no request is waiting, and every path that ends or abandons the
     * request resets both together.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;

    // values to track the last HTML page downloaded when getting
    // live stream metadata
    volatile String badPageHtml;

    // long running tasks
    TrackInfoTask infoTask;

    // miscellaneous helper objects and variables
    private final Handler handler = new Handler();
    /**
     * Flipped by the blink timer on each tick; its value decides whether the time is shown or
     * hidden on the next tick.
     */
    private boolean timeBlinkVisible = false;

    /********************************************************************/

    /**
     * Handles communication with the audio player.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        /**
         * Called when the connection with the service is established.
         *
         * @param className The concrete component name of the service that has been connected.
         * @param service The IBinder of the Service's communications channel.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service taken from its reference; a
            // binder of another type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Three cases follow: if the service has no playlist it gets this one; if it plays the
            // same playlist, the activity adopts the service's instance; if it plays another
            // playlist, the service is left alone so that its playback is not disturbed.
            if (playlist!=null && audioService!=null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist==null || servicePlaylist.size()==0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Using the service's instance keeps the current index and playback state the
                    // service is working with, and the adapter is switched to it so the rows match
                    // what is playing.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                    if (a!=null) {
                        a.setPlaylist(servicePlaylist);
                    }
                }
                // A bound player lets the sync mark the current track as playing, streaming or
                // paused, so it is rerun now.
                startCacheSync();
                // An autoplay index from the launching intent wins over a pending resume. Both are
                // cleared here so that a later reconnect does not start playback again. As in
                // refreshList, the track starts only if the service is stopped, or paused on
                // another playlist.
                if (autoPlayTrackIndex >= 0) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // The goto_current_track item depends on the service, so the menu is rebuilt now that
            // the service is known.
            supportInvalidateOptionsMenu();
        }

        /**
         * Called when the connection with the service disconnects unexpectedly.
         *
         * @param className The concrete component name of the service whose connection has been lost.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes: audioService keeps its last reference and serviceBinding
            // stays true, so onStart binds again only after onStop has reset both flags.
            serviceBound = false;
        }

    };

    /**
     * Handles communication with the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Called when the connection with the service is established.
         *
         * @param className The concrete component name of the service that has been connected.
         * @param service The IBinder of the Service's communications channel.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the player connection; the cache service is reached through
            // the ServiceBinder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The service is pointed at the shared cache file name first and then given this
            // podcast's cache file for loadIfNotFound; onStart repeats the same pair when already
            // bound, and AudioCacheServiceReceiver reacts to a LOADED broadcast for either name.
            String cacheFilename = "audio_cache.dat";
            audioCacheService.switchTo(cacheFilename);
            audioCacheService.loadIfNotFound("Podcast_1609617696_75e3e6d281_cache.dat");
            // When the player is already working on this playlist it is marked active again once
            // the cache is bound.
            if (audioService!=null && playlist!=null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // The adapter may already exist from refreshList; giving it the service lets its rows
            // show cache and download state.
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a!=null) {
                a.setCacheService(audioCacheService);
            }
            // Cache state can be reconciled only once the cache service is present, so the sync
            // starts here as well as on player connection.
            startCacheSync();
        }

        /**
         * Called when the connection with the service disconnects unexpectedly.
         *
         * @param className The concrete component name of the service whose connection has been lost.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the cache service from the adapter keeps rows from querying a service that
            // has gone away.
            cacheBound = false;
            cacheListener = null;
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a!=null) {
                a.setCacheService((AudioCacheContract) null);
            }
        }

    };

    /**
     * Blinks the time display on the play screen.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // The view is set from the flag before it is flipped: with the flag false the time
            // hides, then the flag becomes true and the next tick shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the time display while a track is playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Reads the player position once a second; when the player stops or pauses, the
            // runnable simply does not post itself again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none; the seek bar still receives -1
                    // while the time text falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    // Rescheduled on the seek bar's own queue, which runs on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /********************************************************************/

    /* miscellaneous helpers (to get intents and such) */

    /**
     * Creates a PendingIntent to play a track in a playlist.
     * @param context The Context.
     * @param playlist The playlist with the track to be played.
     * @param trackIndex The zero-based index to the track to be played, related to the playlist given in the first parameter.
     * @param title An optional title for the playlist displayed in various places.
     * @param requestCode A request code for the intent.
     * @return An intent wrapped in a PendingIntent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // With flags 0 an existing PendingIntent for an equal intent and the same request code is
        // returned unchanged, extras included. Callers therefore pass a fresh code from
        // RequestCodes.next() so that each track index and title is carried.
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Creates an Intent to play a track in a playlist.
     * @param context The Context.
     * @param playlist The playlist with the track to be played.
     * @param trackIndex The zero-based index to the track to be played, related to the playlist given in the first parameter.
     * @param title An optional title for the playlist displayed in various places.
     * @return An intent.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // An explicit intent with the PLAY action for AudioService; player type 2 is the same
        // value this activity sets on audioService everywhere else.
        Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
        int playerType = 2;
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", playerType);
        // The playlist id is sent only when a playlist is given; without it the service receives
        // only the track index and the other extras.
        if (playlist!=null) {
            String playlistId = playlist.id;
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlistId);
        }
        // The action prefix tells the service which playlist manager to address for this podcast.
        String prefix = Podcast_1609617696_75e3e6d281_PlaylistManager.getActionPrefix();
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        // A null or empty title is left out instead of being sent as an empty extra.
        if (title!=null && !title.isEmpty()) {
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", title);
        }

        // Lets the audio service reload the playlist.
        Intent loadIntent = Podcast_1609617696_75e3e6d281_PlaylistManager.createLoadIntent(context, "Podcast_1609617696_75e3e6d281_playlist.json");
        // The load intent gets its own fresh request code from RequestCodes.next(), so the nested
        // PendingIntent is separate from the play PendingIntent that wraps this intent.
        PendingIntent pi = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT", pi);
        return intent;
    }

    /**
     * Gets the name used for analytics events of this activity.
     * @return The event name.
     */
    private static String getAnalyticsEventName() {
        // "Podcast" in lower case plus the suffix gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Describes a track for sharing.
     * @param b The AudioItem to be described.
     * @return A string describing the given AudioItem.
     */
    private String describeTrack(AudioItem b) {
        // Sample output is "Title (Album, Artist, Mar 3, 2015) uri". With a title and only a date
        // it is "Title (Mar 3, 2015) uri". With no title it is just the uri. With neither title
        // nor uri it is empty, and a non-empty result is wrapped in R.string.listening_to.
        String s = "";
        // A null item gives an empty string, which callers replace with the app name.
        if (b!=null) {
            String u = b.uri;
            String t = b.title;
            if (t!=null && t.length()>0) {
                s = t;
                String a = b.album;
                String r = b.artist;
                String d = b.date;
                // These three flags choose the text in parentheses: album comes first, then
                // artist, then the date, each joined by ", " only when something precedes it.
                boolean album = a!=null && a.length()>0;
                boolean artist = r!=null && r.length()>0;
                boolean dateIncluded = d!=null && d.length()>0;
                // With no album, artist or date the result is just the title, a space and the uri,
                // with no parentheses.
                if (album || artist || dateIncluded) {
                    s = t + " (";
                    if (album) {
                        s += a;
                        if (artist) {
                            s += ", " + r;
                        }
                        if (dateIncluded) {
                            // The date string is parsed and shown in abbreviated form, for example
                            // "Mar 3, 2015", as chosen by the two DateUtils flags.
                            Date date = DateParser.parse(d);
                            s += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (artist) {
                        s += r;
                        if (dateIncluded) {
                            Date date = DateParser.parse(d);
                            s += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (dateIncluded) {
                        Date date = DateParser.parse(d);
                        s += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    s += ")";
                }
                // In this branch s begins with a non-empty title, so a space always separates it
                // from the uri.
                if (s.length()>0) s += " ";
                s += b.uri;
            } else if (u!=null && u.length()>0) {
                s = b.uri;
            }
        }
        // The description is placed into the R.string.listening_to format only when something was
        // found.
        if (s.length()>0) s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Checks if the device has a phone radio.
     * @return true if the device can receive calls or its phone type is unknown.
     */
    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as having a phone radio, so ringtones are not refused
        // on that account.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm!=null) {
            // PHONE_TYPE_NONE marks a device without a radio, such as a tablet that only uses
            // Wi-Fi.
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Checks if external storage is available for ringtones.
     * @return true if external storage is available.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks if the app may change system settings.
     * @return true if writing system settings is allowed.
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing system settings, so the answer is
        // true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks if the audio service is using this activity's playlist.
     * @return true if the service's playlist matches the current playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // False whenever the service is not bound or no playlist is loaded; otherwise it is
        // isSamePlaylist applied to the service's playlist.
        return audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Gets the play order used for new playlists.
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /*** updating UI elements **/

    /**
     * Starts the progress indicator for the action bar's refresh item.
     */
    private void startRefreshIndicator() {
        // If the menu has not been created yet, progressPending records the request, and
        // onCreateOptionsMenu starts the spinner once the item exists; the flag also survives
        // recreation in the saved state.
        if (refreshMenuItem!=null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Stops the progress indicator for the action bar's refresh item.
     */
    private void stopRefreshIndicator() {
        // Without a reference to the progress indicator, we can't stop it.
        // Instead, just save time by not starting it.
        if (refreshMenuItem!=null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also stops a later onCreateOptionsMenu from starting a spinner that
        // was already meant to stop.
        progressPending = false;
    }

    /**
     * Sets the status text.
     * @param s The status text to be displayed.
     */
    private void showStatusText(String s) {
        // Stored before the view lookup so the text can be saved and shown again even if the view
        // is not found yet.
        statusText = s;
        if (titleView==null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView!=null) {
            titleView.setText(s);
        }
    }

    /**
     * Sets the current playback time text.
     * @param time The formatted time to be displayed.
     */
    private void showCurrentTime(String time) {
        // Looked up once and kept; showCurrentTime does nothing while the layout has no such view.
        if (currentTimeView==null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView!=null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Creates or updates the list adapter and scrolls to the saved position.
     */
    private void refreshList() {
        // Nothing can be shown before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; the activity passes itself three times because it is
        // the Context as well as both listener interfaces, and the cache service may still be null
        // here.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1609617696_75e3e6d281));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
                // While the cache service is unbound the adapter keeps whatever it had, which
                // onStop has set to null.
                if (audioCacheService != null) {
                    a.setCacheService(audioCacheService);
                }
            }
        }
        // Scrolls back to the saved "listIndex" each time the list is refreshed.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrackIndex is 3 and the service is paused on another playlist, so
            // track 3 starts; if it is paused on this playlist it is left paused; either way the
            // index drops to -1 so the request is used once.
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without autoplay or resume there is nothing to start, and resumePending is
                // already false.
                if (!resumePending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            // Reached after either request has been handled, so a resume is never tried twice.
            resumePending = false;
        }
    }

    /**
     * Scrolls the list to the saved position.
     */
    private void restoreScrollPosition() {
        // getPreferences gives a file private to this activity, which saveScrollAndState writes.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when no position has been saved yet.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the list position and the playlist's playback state.
     */
    private void saveScrollAndState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list; that is
            // stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state is stored by its enum name and the track by its
                        // index, next to the list position; commit writes synchronously.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts checking the cache state of the playlist's tracks.
     */
    private void startCacheSync() {
        // An AsyncTask can run only once, so a new one is made for each sync; an earlier task may
        // still be running, and only the newest is kept for onStop to cancel.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /*** helpers for setting up a new player ***/

    /**
     * Start playing the given track in the current playlist.
     * @param trackIndex The index to the track to be played.
     */
    private void playTrack(int trackIndex) {
        AudioItem b = null;
        if (playlist!=null) {
            // The playlist's current index moves first, even if the item lookup below finds
            // nothing.
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter, so trackIndex is read as an adapter position.
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        if (a!=null) {
            b = (AudioItem) a.getItem(trackIndex);
        }
        // Nothing starts without an item or a bound service; the moved current index stays as it
        // is.
        if (b !=null) {
            if (audioService!=null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                // Each request reuses the service's own play action and class, so the intent
                // matches what the service expects.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService!=null) {
                    // Saved progress lets playback resume: getProgress returning 45000 sends
                    // SEEK_TO 45000, while a negative value sends no seek so the track starts from
                    // its beginning.
                    int seekpos = audioCacheService.getProgress(b.uri);
                    if (seekpos>=0) {
                        intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekpos);
                    }
                }
                // startService keeps the player running after this activity unbinds in onStop.
                startService(intent);
                // The title view may have been replaced, so the next status text finds it again.
                titleView = null;
                // serviceBinding is raised before binding so onStart does not bind a second time.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current
     * track and playback state when the service uses an equivalent playlist.
     * @param newPlaylist The loaded playlist.
     */
    private void syncWithService(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Without a service playlist no index or state is copied; the new playlist is simply
            // handed over below.
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the playlists are compared; keep it ahead of
                // matches and isSamePlaylist.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist on the service is left untouched, so the new one is not
                    // handed over either.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service has a different playlist.
                        return;
                    }
                    // Starting from the service's index: if it is -1 or points to another item
                    // than the one playing, the playing item is searched in the new list, first
                    // with indexOf and then by uri; for example an item playing at index 4 that is
                    // now sixth in the new list gives 5.
                    int position = servicePlaylist.getCurrentIndex();
                    // Both lookups failing leaves position at -1, and the validity check below
                    // then keeps the new playlist's own index.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 never reaches setCurrentIndex.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Reached whenever the service has a playlist and no return happened, so the new
                // list shows the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // playerType 2 is set along with the playlist, as in every other hand-over in this
            // activity.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /*** track info dialog ***/

    /**
     * Checks if the given page differs from the last bad HTML page.
     * @param uri The address of the page.
     * @return true if the page is not the last bad page.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(badPageHtml);
    }

    /**
     * Shows the track info dialog for an item.
     *
     * @param item The AudioItem containing the track info
     * @param metadata Additional metadata for the AudioItem.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        // These two are cleared before the dialog work so that onSaveInstanceState no longer
        // records a fetch in progress.
        infoTask = null;
        trackInfoItem = null;
        if (handler!=null) {
            // The dialog work is posted to the activity's handler, which was created with the
            // activity and runs on its thread, since the caller may be a task callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (3) is discarded before the track info dialog (2) is
                    // shown.
                    removeDialog(3);
                    String shoutcast = "";
                    // DownloadResult.empty() is compared by reference, so the title alone is shown
                    // only for that exact instance or for null.
                    if (metadata==null || metadata == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // The platform line separator is used between every part of the text.
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title is added after a blank line: "Talk 1" and "Now singing"
                        // become "Talk 1", two separators, then "Now singing"; an empty song title
                        // leaves the item title alone.
                        String s = metadata.getSongTitle();
                        if (s.length()>0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + s;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each follows for online status, current and unique listeners,
                        // peak, maximum and bitrate, the last without a trailing separator; online
                        // status is read from whether metadata.online is non-zero.
                        shoutcast = getString(metadata.online!=0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Cleared so onPrepareDialog hides the album, artist and year sections for
                    // this item.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item's description starts at the top instead of at the previous scroll
                    // offset.
                    trackInfoScrollY = 0;
                    Podcast_1609617696_75e3e6d281 .this.showingTrackInfo = true;
                    // showDialog(2) goes through onPrepareDialog, which copies the fields set
                    // above into the dialog's views.
                    Podcast_1609617696_75e3e6d281 .this.showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /*** managing ringtone permissions ***/

    /**
     * Shows a dialog explaining a permission request.
     * @param message The explanation.
     * @param listener Receives the button clicks.
     * @param cancelListener Receives the cancellation.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same listener, which tells OK from Cancel by the "which"
        // argument; back or an outside touch goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets a track as a ringtone, notification or alarm sound once storage permission is granted.
     * @param requestCode 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound.
     * @param trackIndex The index of the track in the playlist.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Stored first, because the dialog and the permission result come back later and need both
        // values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Writing the sound file needs WRITE_EXTERNAL_STORAGE; if it is already granted the method
        // falls through to the switch below.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for an explanation, OK requests the permission with
            // pendingRequestCode as the request code, so onRequestPermissionsResult can map 1, 2
            // or 3 back to a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The request code is read from the field when OK is tapped,
                                    // which still holds the value stored at the start.
                                    ActivityCompat.requestPermissions(Podcast_1609617696_75e3e6d281.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Without an explanation the request is made at once; the pending values stay set for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // 1, 2 and 3 select ringtone, notification and alarm; any other code does nothing.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is complete here, so nothing is left waiting.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow changing system settings.
     * @param requestCode 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound.
     * @param trackIndex The index of the track in the playlist.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        // The pending values wait for onActivityResult, which runs when the user returns from the
        // system settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Opens the system page where the user may let this app modify system
                            // settings; request code 50 is what onActivityResult checks for.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
                            startActivityForResult(intent, 50);
                        } else {
                            // Declining or cancelling drops the waiting request.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets a track as a ringtone, notification or alarm sound.
     * @param trackIndex The index of the track in the playlist.
     * @param ringtoneType The RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Each check below shows its own toast and stops: storage, playlist, valid index, live
        // stream, and, for ringtones only, a phone radio.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are still allowed on devices without a phone radio; only
        // the ringtone is refused.
        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The work is done by SetRingtoneService, which gets the item, the playlist folder and the
        // type; its result comes back as a broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Gets the display name of a ringtone type.
     * @param ringtoneType The RingtoneManager type.
     * @return The name.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Every shown caller passes one of these three RingtoneManager types; any other value
        // throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Opens the episode screen for a list position.
     * @param position The position of the selected item.
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position<0) return;
        Intent intent = new Intent(this, Podcast_1609617696_75e3e6d281_Episode.class);
        // With FLAG_ACTIVITY_CLEAR_TOP an episode screen already on the back stack is reused and
        // the screens above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // All episode activities use the same playlist object.
        Podcast_1609617696_75e3e6d281_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen is launched through an IntentLauncher handed to
        // AdManager.showInterstitial instead of a direct startActivity.
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Populates the context menu and implements the -populateContextMenu()- method specified in {@link lk.buddhism.dharmadeshana.PlaylistAdapter.ContextMenuListener ContextMenuListener}.
     * @param menu The context menu to be populated.
     * @param position The position of the item that will be related to the menu.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty, without even the share item.
        if (playlist==null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item!=null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Playback and cache items need the cache service.
        if (audioCacheService!=null) {
            // This branch covers remote, downloadable items with no cached file; local or already
            // downloaded items use the else branch.
            if (item!=null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasFile(item.uri)) {
                if (downloadMenuEnabled) {
                    String uri = item.uri;
                    CacheItem.CacheState state;
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing; states such as NONE or STOPPED allow it.
                    boolean canDownload = audioCacheService!=null
                            && (state = audioCacheService.getStatus(uri))
                            !=CacheItem.CacheState.QUEUED
                            && state
                            !=CacheItem.CacheState.DOWNLOADING
                            && state
                            !=CacheItem.CacheState.DOWNLOADED
                            && state
                            !=CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        // While the item is streaming, download-and-play (group 11) is hidden but
                        // plain download (group 12) stays.
                        if (audioCacheService.getStatus(item.uri)
                                !=CacheItem.CacheState.STREAMING) {
                            menu.add(
                                    11,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        // Every menu item carries the position as its id, which
                        // onContextItemSelected reads back as the track index.
                        menu.add(
                                12,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }
                String uri = item.uri;
                // Cancel appears only while a download is running.
                boolean canCancel = audioCacheService!=null
                        && audioCacheService.getStatus(uri)
                        ==CacheItem.CacheState.DOWNLOADING;
                if (canCancel) {
                    menu.add(
                            13,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }
                uri = item.uri;
                CacheItem.CacheState streamState;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = audioCacheService!=null
                        && (streamState = audioCacheService.getStatus(uri))
                        !=CacheItem.CacheState.STREAMING
                        && streamState
                        !=CacheItem.CacheState.DOWNLOADING
                        && streamState
                        !=CacheItem.CacheState.DOWNLOADED
                        && streamState
                        !=CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(
                            14,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_stream);
                }
                // The item counts as current only when the service holds this playlist and the
                // position is the playlist's current index.
                boolean isCurrentPlaylist = audioService!=null
                        &&playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(position);
                // Pause follows the live player state, so it appears only while the player is
                // actually playing.
                if (isCurrentItem && audioService.isPlaying()) {
                    menu.add(
                            16,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_pause);
                }
                // Stop appears for a current item that is playing or paused; rewind additionally
                // needs a player position above 0.
                if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(
                            17,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_stop);
                    // The player position is used here because the item is the one loaded in the
                    // player.
                    boolean canRewind = audioService!=null
                            && audioService.getPosition()>0;
                    if (canRewind) {
                        menu.add(
                                18,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For any other item, rewind depends on the progress the cache service saved,
                    // for example 30000 ms.
                    boolean canRewind = audioCacheService.getProgress(item.uri)>0;
                    if (canRewind) {
                        menu.add(
                                18,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Local or already downloaded items can be played, paused, stopped,
                // rewound and (when downloaded) deleted.
                boolean isCurrentPlaylist = audioService!=null
                        &&playlist.isSamePlaylist(audioService.getPlaylist());
                // Same test as in the first branch, but below the playlist's own playbackState is
                // used instead of querying the player.
                boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(position);
                // This state is the one copied from the service by syncWithService, or restored
                // with the playlist.
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered for every item except the current one while it is playing, where
                // it would only repeat what is already happening.
                boolean playOrResume = !isCurrentItem || state!= AudioService.PlaybackState.Playing;
                if (playOrResume) {
                    menu.add(
                            15,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_play);
                }
                if (isCurrentItem) {
                    // Pause is offered while the player is preparing as well as playing.
                    if (state==AudioService.PlaybackState.Playing || state==AudioService.PlaybackState.Preparing) {
                        menu.add(
                                16,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_pause
                        );
                    }
                    // Stop is offered in any state but Stopped, so a paused current track can be
                    // stopped.
                    if (state!=AudioService.PlaybackState.Stopped) {
                        menu.add(
                                17,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stop
                        );
                    }
                    // A current track can be rewound only once the player has moved past position
                    // 0.
                    boolean canRewind = audioService!=null
                            && audioService.getPosition()>0;
                    if (canRewind) {
                        menu.add(
                                18,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind
                        );
                    }
                } else {
                    // Same saved-progress check as for remote items.
                    boolean canRewind = audioCacheService.getProgress(item.uri)>0;
                    if (canRewind) {
                        menu.add(
                                18,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind
                        );
                    }
                }
                // Delete appears only when the cache service holds a file for the uri.
                if (item!=null && audioCacheService.hasFile(item.uri)) {
                    menu.add(
                            19,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_delete
                    );
                }
            }
        }
        // Share is added whether or not the cache service is bound.
        if (shareEnabled) {
            menu.add(
                    4,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_share
            );
        }
    }

    /*** playlist management ***/

    /**
     * Gets the activity title to be used for Google Analytics.
     * @return The title text.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609617696_75e3e6d281_activity_title);
    }

    /**
     * Gets the activity type to be used for Google Analytics.
     * @return The type text.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Indicates if the calling Activity handles its own custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        // This Activity just uses the default window color.
        return false;
    }

    /**
     * Gets an array with the class names of every parent activity.
     * @return An array containing the class name of each parent activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Indicates if this is a detail activity.
     * @return false, since this activity is a list.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks to see if the parent activity is reachable.
     * @return true if the parent activity is reachable, and false otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    /**
     * Indicates if this activity uses a standard toolbar.
     * @return true.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the result after the system settings screen has been displayed.
     * @param requestCode The code originally sent with the request.
     * @param resultCode The result code from the activity.
     * @param data The Intent returned by the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestSettingsPermission.
        if (requestCode == 50) {
            // Whether access was given is read again from Settings.System.canWrite, not from
            // resultCode.
            if (canWriteSettings()) {
                // Resuming the waiting request leads to the storage permission check next.
                if (pendingRequestCode!=-1 && pendingTrackIndex!=-1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Without settings access the waiting request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result is still passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Performs additional actions when the softkey back button is pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Responds to a delayed ad loading request.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    /**
     * Responds to a click from user interface elements in this activity.
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view==null) return;
        int id = view.getId();
        // Play hands the activity's playlist to the service and plays its current index, or 0
        // without a playlist, as player type 2.
        if (id==R.id.play) {
            if (audioService!=null) {
                // The service always switches to this playlist here, even if it was playing
                // another one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX",
                        playlist!=null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE",
                        2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id==R.id.pause) {
            // Pause and stop are sent as service intents with the service's own actions; nothing
            // happens without a bound service.
            if (audioService!=null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id==R.id.stop) {
            if (audioService!=null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (id==R.id.prev) {
            // While the service plays this playlist, it moves to the previous track itself;
            // otherwise only the local playlist index moves and the rows are redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Without playback this changes the highlighted row and nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id==R.id.next) {
            // Same split as for previous: the service advances while playing this playlist,
            // otherwise the local list advances.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // AdvanceMode.MANUAL marks the step as a user action rather than the end of a
                // track.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id==R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlayOrder();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id==R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap turns on ONE_TRACK and shows its toast.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Responds to an item of a track's context menu being selected.
     * @param item The menu item that was selected.
     * @return A boolean indicating if the context menu selection was handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set by populateContextMenu; -1 means the item did not
        // come from that menu.
        int trackIndex = item.getItemId();
        if (trackIndex==-1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action, and the switch below decodes it.
        int groupId = item.getGroupId();
        // Group 6 shows the progress dialog (3); its onPrepareDialog starts fetching the item's
        // information.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem b = playlist.getItem(trackIndex);
                if (b != null) {
                    trackInfoItem = b;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // For groups 1 to 3, settings access is checked first, and the storage permission
                // check inside setRingtoneWithPermission comes second.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Share sends plain text through ACTION_SEND, which the system offers to apps that
            // accept text.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist!=null) {
                        AudioItem b = playlist.getItem(trackIndex);
                        if (b!=null) {
                            String s = describeTrack(b);
                            // An empty description is replaced with the app name in the
                            // listening_to text.
                            if (s.length()==0) {
                                String text = ActivityUtils.getAppName(this, themeId);
                                s = getString(R.string.listening_to, text);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent!=null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: the play PendingIntent lets playback start once the download
            // completes; a fresh request code keeps it from being merged with an earlier one.
            case 11:
                if (playlist!=null) {
                    AudioItem b = playlist.getItem(trackIndex);
                    if (b!=null && b.isDownloadable() && !b.type.isLiveStream()) {
                        // Each call gets a new code, so PendingIntents for different tracks stay
                        // separate.
                        int requestCode = RequestCodes.next();
                        PendingIntent pi = createPlayPendingIntent(this, playlist, trackIndex, b.title, requestCode);
                        if (pi!=null) {
                            // Without a bound cache service the request goes as a DOWNLOAD intent
                            // with AUTOPLAY true and the play PendingIntent; bound, it is a direct
                            // download call with the same PendingIntent.
                            if (audioCacheService==null) {
                                Intent intent = new Intent(
                                        "lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", b.uri);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            } else {
                                // The same request made directly on the bound service.
                                audioCacheService.download(b.uri, false, true, pi);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download: the same two routes as above, with AUTOPLAY false and no play
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem b = playlist.getItem(trackIndex);
                    if (b != null && b.isDownloadable() && !b.type.isLiveStream()) {
                        if (audioCacheService==null) {
                            Intent intent = new Intent(
                                    "lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", b.uri);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            // requestDownload takes the uri and the same false flag as the
                            // download-and-play call.
                            audioCacheService.requestDownload(b.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; unbound, the selection is just consumed.
            case 13:
                if (playlist!=null && audioCacheService!=null) {
                    AudioItem b = playlist.getItem(trackIndex);
                    if (b!=null) {
                        audioCacheService.cancelDownload(b.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack; they differ only in when
            // populateContextMenu offers them.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the item loaded in the player; for any other item the
            // selection is just consumed.
            case 16:
                if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind needs a bound service even when only the saved progress is reset.
            case 18:
                if (audioService!=null && playlist!=null) {
                    boolean refresh = false;
                    // For the playing track the player seeks to 0 and the saved progress is reset
                    // as well, so a later resume does not jump back.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService!=null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService!=null) {
                        // Reset the cached progress of a track that isn't playing.
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a!=null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete uses the same two routes as download: a DELETE intent when unbound, a direct
            // call when bound.
            case 19:
                if (playlist!=null) {
                    AudioItem b = playlist.getItem(trackIndex);
                    if (b != null) {
                        if (audioCacheService==null) {
                            Intent intent = new Intent(
                                    "lk.buddhism.dharmadeshana.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", b.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(b.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class, which decides whether they are handled.
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the selection as consumed, even when nothing could be
        // done.
        return true;
    }

    /**
     * Handles the Activity.onCreate() event.
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1609617696_75e3e6d281_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Fetched once; a value restored in the field is kept.
        if (themeId==-1) themeId = ActivityUtils.getAppId(this);

        // This local shadows the field: it is also set when a fetch was in progress, while the
        // field keeps only the saved dialog flag.
        boolean showingTrackInfo = false;
        if (savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            badPageHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Example: the dialog was not open but a fetch was running, so the local becomes true
            // while the field stays false.
            showingTrackInfo |= trackInfoItem!=null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText!=null) {
                // The restored status text is shown again at once.
                showStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Only a not-yet-used autoplay is carried over; the intent extra is not read again, so a
            // recreated screen does not restart the track.
            autoPlayTrackIndex = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start; after recreation the saved value above
        // is used instead.
        if (intent!=null && savedInstanceState==null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A resume is never carried over from a previous instance.
        resumePending = false;
        // While the playlist manager is still loading or expanding, no new request is sent; its
        // broadcast will deliver the playlist.
        if (Podcast_1609617696_75e3e6d281_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1609617696_75e3e6d281_track_types,
                        R.array.Podcast_1609617696_75e3e6d281_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is shown only when the manager is expanding, not when it is only
            // loading.
            if (Podcast_1609617696_75e3e6d281_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        } else {
            // Expandable playlists go through the playlist manager; the others are built here from
            // the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1609617696_75e3e6d281_track_types,
                    R.array.Podcast_1609617696_75e3e6d281_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist up to a day old is used unless track info is being restored.
                long maxAgeMilliseconds = !this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays and shows it at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                final String directory = "Podcast_1609617696_75e3e6d281/podcast_playlist_20";
                playlistExpander.path = directory;
                int fileResIds = R.array.Podcast_1609617696_75e3e6d281_track_files;
                int titleResIds = R.array.Podcast_1609617696_75e3e6d281_track_titles;
                int descriptionResIds = R.array.Podcast_1609617696_75e3e6d281_track_descriptions;
                int typeResIds = R.array.Podcast_1609617696_75e3e6d281_track_types;
                // fromResources returns the builder to use, so its result replaces the variable
                // before the remaining settings are applied.
                playlistExpander = playlistExpander.fromResources(this, fileResIds, titleResIds, descriptionResIds, typeResIds);
                playlistExpander.source = Playlist.PlaylistSource.MANUAL;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                playlistExpander.shuffleMode = playOrder;
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281_Episode";
                // Repeat starts OFF and the order comes from getPlayOrder, as in expandPlaylist.
                playlist = playlistExpander.build();
                // The service is not bound yet at this point, so any autoplay waits for
                // onServiceConnected.
                refreshList();
            }
        }
        // Volume keys then adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
        // The current rotation is stored in the rotation field.
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display!=null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Creates the specified dialog.
     * @param id A code that identifies the desired dialog.
     * @return The new dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track info; both OK and cancel clear showingTrackInfo so it is not
            // shown again after recreation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                Podcast_1609617696_75e3e6d281.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Podcast_1609617696_75e3e6d281.this.showingTrackInfo = false;
                            }
                        });

                dialog = trackInfoDialogBuilder.create();
                break;

            // Dialog 3 is an indeterminate progress dialog shown while the information is fetched.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the item and discards the dialog;
                        // without a running task, cancel only closes it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                // Other ids are left to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menus.
     * @param menu The menu to be inflated.
     * @return true if the options menu should be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem shareItem;
        // When enabled, the share item is forced into the toolbar with its icon; otherwise it is
        // removed.
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem!=null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that need refreshing; a spinner requested
        // before the menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshIndicator();
            }
        } else {
            // Without the item, startRefreshIndicator falls back to recording progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    /**
     * Cancels the running track info task before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled with interruption before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Clearing the item and the service reference leaves no fetch or player reference tied to
        // this instance.
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles item selections in the options menu.
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A case that sets intent has it started after the switch, and that counts as handled.
        Intent intent = null;
        boolean response = false;
        switch (item.getItemId()) {
            // The menu changes the repeat mode without a toast, since it passes a null message.
            case R.id.repeat_mode_off:
                if (playlist!=null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    response = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist!=null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    response = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist!=null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    response = true;
                }

                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // Preferences open as a separate screen.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // The episode screen opens only when the service plays this playlist and it has a
            // current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (playlist!=null && audioService!=null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    // The break inside this block leaves the switch with the intent set, skipping
                    // the toast below.
                    if (isCurrentPlaylist && trackIndex != -1) {
                        intent = new Intent(this, Podcast_1609617696_75e3e6d281_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        // All episode activities use the same playlist object.
                        Podcast_1609617696_75e3e6d281_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }
                // Reached when no current track could be opened.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                response = true;
                break;
            // The scroll position is saved first so the list comes back to the same row after
            // expanding.
            case R.id.refresh:
                saveScrollAndState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                response = true;
                break;
            // Share prefers the service's now-playing text and uri, then the playlist's current
            // item, and last the app name.
            case R.id.share:
                String s = "";
                // The service's current track is used even when it belongs to another playlist.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem b = audioService.getCurrentItem();
                    if (b != null) {
                        if (s.length() > 0) s += " ";
                        s += b.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack gives the title, details and uri of the item.
                    AudioItem b = playlist.getCurrentItem();
                    s = describeTrack(b);
                }
                // Empty text falls back to the app name, as in the context menu share.
                if (s.length() == 0) {
                    String text = ActivityUtils.getAppName(this, themeId);
                    s = getString(R.string.listening_to, text);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                break;
            // Stop sends the stop action to the service and counts as handled even without one.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                response = true;
                break;
            default:
                response = false;
                break;
        }
        // Starting an intent marks the item as handled.
        if (intent!=null) {
            startActivity(intent);
            response = true;
        }
        // Unhandled items go to the base class.
        return response || super.onOptionsItemSelected(item);
    }

    /**
     * Responds to the activity being paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and playback state current.
        saveScrollAndState();
        // Cleared on each pause.
        retainingConfig = false;
    }

    /**
     * Fills in the track info dialog, or starts getting the track info.
     * @param id A code that identifies the dialog.
     * @param dialog The dialog to be prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base class prepares the dialog first.
        super.onPrepareDialog(id, dialog);
        ScrollView s;

        // Dialog 2 is filled only while showingTrackInfo is true and its view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows R.string.track_has_no_title instead.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section below (artist, album, year, listener info, description) is shown
                // with its heading and rule only when its text is non-empty; otherwise all three
                // views are set to GONE.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist is always empty after showTrackInfo, so it is shown only with a value
                // restored from saved state.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album follows the same show-or-hide rule as artist.
                heading = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year follows the same rule.
                heading = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Listener info is non-empty only for streams that returned metadata.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // The description also restores its scroll offset.
                heading = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The ScrollView is looked up only when there is a description to scroll.
                        s = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (s != null) {
                            final ScrollView scrollView = s;
                            // Posting waits until the new text has been laid out, so the saved
                            // offset can actually be reached.
                            s.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch; a null item means the fetch was cancelled or finished,
            // and the dialog is removed.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are read with StreamInfoTask2 and other items with AssetInfoTask or
                // StreamInfoTask.
                if (item.type.isLiveStream()) {
                    // A uri equal to the last bad page skips the download and shows the dialog
                    // with empty metadata.
                    boolean newHtml = hasNewBadHtml(item.uri);
                    if (newHtml) {
                        trackInfoItem = item;
                        StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {

                            @Override
                            public void onResult(DownloadResult metadata) {
                                if (item != null && metadata != null) {
                                    showTrackInfo(item, metadata);
                                }
                            }
                        };
                        // Extract metadata from the stream.
                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        // infoTask is kept so cancel and onDestroy can stop it.
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        // Shows title and description without listener details.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    // trackInfoItem stays set while the fetch runs, so recreation can start it
                    // again.
                    trackInfoItem = item;
                    // For files, showTrackInfo receives DownloadResult.empty(), so the dialog
                    // lists the item's title and description.
                    TrackInfoCallback listener = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            if (item != null && metadata != null) {
                                showTrackInfo(item, DownloadResult.empty());
                            }
                        }
                    };
                    // Asset files are opened through the AssetManager; the rest are read from
                    // their uri.
                    if (item.isAsset()) {
                        // Read metadata from the file in the assets directory.
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            // A playlist folder is put in front of the file name: folder "talks"
                            // and uri "a.mp3" give "talks/a.mp3".
                            String filename = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        } catch (IOException e1) {
                            // On failure the fetch state is cleared and the progress dialog
                            // removed on the handler's thread.
                            e1.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Read metadata from the remote file.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // With no item the progress dialog is removed on the handler's thread.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Prepares the options menu before it is displayed.
     * @param menu The menu to be prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrackItem!=null) {
            // The item is shown only when the service plays this playlist and it has a current
            // index.
            boolean isCurrentPlaylist = playlist!=null && audioService!=null
                    &&playlist.isSamePlaylist(audioService.getPlaylist());
            boolean hasCurrentItem = isCurrentPlaylist && playlist.getCurrentIndex() != -1;
            goToCurrentTrackItem.setVisible(hasCurrentItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Responds to a request for app permissions.
     * @param requestCode The code originally sent with the request.
     * @param permissions The list of original requested permissions.
     * @param grantResults The result(s) sent back for the permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone, notification and alarm requests made by
        // setRingtoneWithPermission.
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, which counts as
                // not granted.
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(pendingTrackIndex, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(pendingTrackIndex, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(pendingTrackIndex, ringtoneType);
                }
                break;
            default:
                // Other request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The waiting request is dropped after any result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reloads or expands an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed when the activity restarts.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // The saved status decides what happens: EXPANDED expands again, SAVED loads the saved
            // copy up to a day old, and any other status does nothing.
            PlaylistStatus status = Podcast_1609617696_75e3e6d281_PlaylistManager.readStatus(this);
            if (status==PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status==PlaylistStatus.SAVED) {
                // 86,400,000 ms, one day, is the same age limit as in onCreate.
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Restores the instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Responds to the activity being resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Notes that the activity is being recreated for a configuration change.
     * @return The object from the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised when the activity is recreated for a configuration change.
        retainingConfig = true;
        Object obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }

    /**
     * Saves the instance state.
     * @param outState A Bundle object that is used to save instance information.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is running, so onCreate can show the progress
        // dialog again.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Saved under the key "LastBad7Html", which onCreate reads back.
        outState.putString("LastBad7Html", badPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the stored value
        // is kept.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // -1 is saved once the autoplay has been used, so recreation does not play the track
        // again.
        outState.putInt("AutoPlayTrack", autoPlayTrackIndex);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the services and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The play mode is read again on each start, so changes made on the preferences screen
        // apply.
        playbackMode = PodcastPreferences.getPlayMode(this);
        Intent intent;
        // Both flags are checked so that a bind still in flight is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 2 go with the bind intent.
            intent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            cacheBinding = true;
            intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the service with the priority of a
            // foreground client.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService!=null) {
            String cacheFilename = "audio_cache.dat";
            audioCacheService.switchTo(cacheFilename);
            audioCacheService.loadIfNotFound("Podcast_1609617696_75e3e6d281_cache.dat");
        }
        // Cache broadcasts: downloaded, status change, already in cache, deleted, loaded,
        // cancelled and error.
        if (audioCacheReceiver==null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver!=null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Player broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver==null) {
            IntentFilter playIntentFilter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            playIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            playIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            playIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            playIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver!=null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playIntentFilter);
            }
        }
        // Ringtone results from SetRingtoneService.
        if (setRingtoneReceiver==null) {
            IntentFilter registerFilter = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
            registerFilter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
            registerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver!=null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, registerFilter);
            }
        }
        // Playlist manager results use action names specific to this podcast, so other podcasts'
        // broadcasts are not received.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction(
                    "lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction(
                    "lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction(
                    "lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction(
                    "lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver!=null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        playlistManagerIntentFilter
                );
            }
        }
    }

    /**
     * Stops the activity, i.e. frees up resources in use.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast_1609617696_75e3e6d281_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running sync is cancelled because the cache service is about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Detach AudioService without stopping it.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter drops the cache service before it is unbound.
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        if (a!=null) {
            a.setCacheService((AudioCacheContract) null);
        }
        // The save is requested before unbinding, while audioCacheService still refers to the
        // bound service.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinding does not stop the cache service, because onStart also started it.
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        // The receivers are unregistered and cleared so that onStart registers them fresh.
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
        if (playlistManagerReceiver!=null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are looked up again on the next use.
        titleView = null;
        seekBar = null;
        // Stopping the spinner also clears progressPending.
        stopRefreshIndicator();
    }

    /**
     * Saves the toolbar color so it can be reused.
     * @param toolbarColor The toolbar color, or -1 if none.
     * @param notificationBarColor The notification bar color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int notificationBarColor) {
        // -1 means no color is available, and the stored color stays as it was.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*** helpers for processing UI responses ***/

    /**
     * Allows the repeat and looping mode to be changed with a button.
     * @param repeatMode The repeat mode: off, single track, or all tracks.
     * @param message A Toast message to be displayed immediately, assuming that the message string isn't null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the playlist and the shared preferences, in that order.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Without a playlist the mode is still sent to the service and saved.
        if (playlist!=null) {
            playlist.repeatMode = repeatMode;
        }
        // The mode is stored by name under "REPEAT_MODE" in a preferences file shared by this
        // name.
        SharedPreferences preferences = getSharedPreferences(
                "lk.buddhism.dharmadeshana.SoundBoardActivity",
                Context.MODE_PRIVATE
        );
        if (preferences!=null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor!=null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // A toast appears only for a non-empty message; the options menu passes null and so stays
        // silent.
        if (message!=null && message.length()>0) {
            if (message!=null && message.length()>0) {
                if (toast==null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast!=null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param maxAgeMilliseconds The maximum age of a saved playlist that may be used.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent(
                "lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast_1609617696_75e3e6d281_PlaylistManager.class);
        // The same file name is used by expandPlaylist and savePlaylist, so a saved playlist can
        // be loaded again.
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609617696_75e3e6d281_playlist.json");
        // The age limit comes from the caller: one day, or 0 when track info is being restored.
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Asks the playlist manager to build the playlist from the track resources and save it.
     */
    private void expandPlaylist() {
        // The application context is used for the request.
        Intent intent = new Intent(
                "lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1609617696_75e3e6d281_PlaylistManager.class);
        // A playlist with only the path, source, order, repeat mode and episode class is placed in
        // the manager; the resource array ids travel in the intent for the manager to use.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast_1609617696_75e3e6d281/podcast_playlist_20";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getPlayOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281_Episode";
        // The playlist manager reads this playlist through its static current playlist.
        Podcast_1609617696_75e3e6d281_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The same four arrays are used by onCreate for the non-expandable path.
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1609617696_75e3e6d281_track_files);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1609617696_75e3e6d281_track_titles);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1609617696_75e3e6d281_track_descriptions);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1609617696_75e3e6d281_track_types);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                "Podcast_1609617696_75e3e6d281_playlist.json");
        // SAVE_AFTER_EXPANDING true asks the manager to save the result to the file above.
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshIndicator();
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // Saving writes the playlist to the same file loadPlaylist reads.
        Intent intent = new Intent(
                "lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1609617696_75e3e6d281_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609617696_75e3e6d281_playlist.json");
        // The playlist reaches the manager through its static current playlist, not through the
        // intent.
        Podcast_1609617696_75e3e6d281_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*** miscellaneous callback implementations, plus helper objects used by those methods ***/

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
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * activity's own, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist is adopted, given repeat OFF and the current play order,
            // synchronized with the service, shown, and saved.
            if ("lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service is updated later only if
                // it had no playlist or had the same one as the old list.
                boolean playlistUpdatePending = false;
                if (audioService!=null) {
                    if (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playlistUpdatePending = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                // The manager's static current playlist is the result; a null result leaves
                // everything as it was.
                Playlist p = Podcast_1609617696_75e3e6d281_PlaylistManager.getCurrentPlaylist();
                if (p!=null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithService runs first, so the service's current index and state are
                    // copied into the new list before it is shown.
                    syncWithService(playlist);
                    refreshList();
                    // The loaded playlist is saved again right away.
                    savePlaylist();
                    // A service with no playlist, or with the old one, is given the new list even
                    // if syncWithService returned early.
                    if (playlistUpdatePending) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is built fresh.
                expandPlaylist();
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, without the save, since the expansion was asked to
                // save its result.
                boolean playlistUpdatePending = false;
                if (audioService!=null) {
                    if (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playlistUpdatePending = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist p = Podcast_1609617696_75e3e6d281_PlaylistManager.getCurrentPlaylist();
                if (p!=null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    if (playlistUpdatePending) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is stopped even when no playlist came back.
                stopRefreshIndicator();
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is sent by name; valueOf throws IllegalArgumentException for a name
                // that PlaylistStatus does not contain.
                String statusName = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
                if (statusName!=null) {
                    // Only ERROR_EXPANDING has an effect: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Handles cache broadcasts by redrawing rows, showing toasts for deletions in this playlist
     * and for errors, and rerunning the sync once a cache file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change may affect any row, so the whole list is redrawn.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a!=null) {
                    a.notifyDataSetChanged();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri!=null && uri.length()>0 && playlist!=null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the uri belongs to this playlist.
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri!=null && uri.length()>0) {
                    if (playlist!=null && playlist.indexOfUri(uri)!=-1) {
                        Toast.makeText(Podcast_1609617696_75e3e6d281.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache file names used by this activity trigger a new sync and
                // redraw.
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                if (filename!=null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast_1609617696_75e3e6d281_cache.dat"))) {
                    // Refresh the list because the cache state has just been restored.
                    startCacheSync();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a!=null) {
                        a.notifyDataSetChanged();
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing error messages show no toast.
                String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (errorMessage!=null && errorMessage.length()>0) {
                    Toast.makeText(Podcast_1609617696_75e3e6d281.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Handles player broadcasts, but only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                // A state change may move the highlighted row, so the list is redrawn.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a!=null) {
                    a.notifyDataSetChanged();
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing; the time text shows the position
                // in formatted form.
                if (seekBar!=null) {
                    int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.formatMillis(position));
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
                // Player errors appear in the title line instead of as a toast.
                String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (errorMessage!=null) {
                    showStatusText(errorMessage);
                }
            }
        }

    }

    /**
     * Reconciles every item's cache entry with the files on disk and with the player, off the UI
     * thread, and redraws the list afterwards if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Brings the cache state of the playlist's tracks up to date, outside of the UI thread.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true whenever an entry changes, which decides whether onPostExecute redraws.
            Boolean refreshPending = false;
            // A local copy keeps the loop on one service reference even if onStop clears the field
            // while it runs.
            final AudioCacheService audioCacheService = Podcast_1609617696_75e3e6d281.this.audioCacheService;
            // Nothing happens without a playlist and a cache service.
            if (playlist!=null && audioCacheService!=null) {
                boolean externalEnabled = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                // With a bound player the current track's state is also synced; without one, only
                // file checks are made.
                if (audioService!=null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist a placeholder from AudioItem.empty() is used as the
                    // current item, so no item is taken as the track being played.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = playlist.size();
                    // isCancelled is checked on each item so onStop's cancel stops the loop early.
                    for (int i=0; i<n; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        // Only items with a cache entry are checked against the disk.
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A kept entry whose file is missing, or whose storage is unavailable,
                            // loses its keep flag.
                            if (cacheItem.keep) {
                                // Remove the keep flag if the file doesn't exist.
                                boolean cacheFileExists = externalEnabled
                                        && audioCacheService!=null
                                        && cacheItem.fileName!=null
                                        && cacheItem.fileName.length()>0
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!cacheFileExists) {
                                    audioCacheService.setKeep(uri, false);
                                    refreshPending = true;
                                }
                            } else {
                                // A downloaded entry that is not kept becomes kept if its file
                                // exists, or is reset to NONE if the file is gone; the list is
                                // redrawn either way.
                                if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = externalEnabled
                                            && audioCacheService!=null
                                            && cacheItem.fileName!=null
                                            && cacheItem.fileName.length()>0
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    // The path comes from the service's getFilePath for the
                                    // entry's file name, checked with File.exists.
                                    if (cacheFileExists) {
                                        audioCacheService.setKeep(uri, true);
                                    } else {
                                        // The downloaded file is gone.
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshPending = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items that can be downloaded and are
                            // not live streams are requested.
                            if (autoDownload && state==CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.requestDownload(item.uri, false);
                                }
                            } else if (state==CacheItem.CacheState.PLAYING || state==CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !currentTrack) {
                                    // Only the service's current track can be playing.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshPending = true;
                                }
                            }
                        }
                        // The current track's state follows the player: playing and streaming
                        // gives STREAMING, playing alone PLAYING, paused PAUSED; otherwise its
                        // state is left as it is.
                        if (isCurrentPlaylist && currentTrack) {
                            // Match the current track's status with the player.
                            CacheItem.CacheState streamStatus = CacheItem.CacheState.NONE;
                            // isStreaming is checked only while playing, so a paused stream
                            // becomes PAUSED.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    streamStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    streamStatus = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                streamStatus = CacheItem.CacheState.PAUSED;
                            }
                            if (streamStatus != CacheItem.CacheState.NONE) {
                                audioCacheService.setStatus(uri, streamStatus);
                                refreshPending = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the keep and downloaded checks run.
                    int n = playlist.size();
                    for (int i=0; i<n; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.keep) {
                                // Remove the keep flag if the file doesn't exist.
                                boolean cacheFileExists = externalEnabled
                                        && audioCacheService!=null
                                        && cacheItem.fileName!=null
                                        && cacheItem.fileName.length()>0
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!cacheFileExists) {
                                    audioCacheService.setKeep(uri, false);
                                    refreshPending = true;
                                }
                            } else {
                                if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = externalEnabled
                                            && audioCacheService!=null
                                            && cacheItem.fileName!=null
                                            && cacheItem.fileName.length()>0
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists) {
                                        audioCacheService.setKeep(uri, true);
                                    } else {
                                        // The downloaded file is gone.
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshPending = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist!=null) {
                AudioCacheService service = audioCacheService;
            }
            // The result goes to onPostExecute.
            return refreshPending;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Refreshes the list if the cache state changed.
         * @param refreshPending A boolean indicating if the list
         * needs to be updated to reflect changes in the cache.
         */
        @Override
        protected void onPostExecute(Boolean refreshPending) {
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it
            // is.
            if (!isCancelled() && refreshPending && recyclerView!=null) {
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a!=null) {
                    a.notifyDataSetChanged();
                }
            }
        }

    }

}
