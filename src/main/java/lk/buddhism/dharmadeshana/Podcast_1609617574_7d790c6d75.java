/*
 * Shows a podcast playlist in a RecyclerView and controls playback and caching through
 * AudioService and AudioCacheService. Both are bound in onStart and released in onStop, together
 * with this screen's local broadcast receivers. The playlist is either built from resource arrays
 * or, when expandable, requested from the playlist manager service, whose LOADED, NOT_LOADED and
 * EXPANDED broadcasts install it and refresh the adapter. Service connections then start a
 * CacheSyncTask, which lines up cache entries with the files on disk and with the player. Context
 * menu choices act on one track; setting a ringtone first passes permission steps tracked in
 * pendingRequestCode and pendingTrackIndex.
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

public class Podcast_1609617574_7d790c6d75 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so all instances of this screen share it. When false, populateContextMenu leaves out
     * the download and download-and-play items; the cancel and stream items do not depend on it.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Text for the track info dialog. fillTrackInfo writes these fields, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog reads them for dialog 2.
     * fillTrackInfo always blanks artist, album and year, so those dialog rows end up hidden.
     */
    String trackInfoTitle, trackAlbum, trackArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * One Toast, created on first use by setRepeatMode and then reused for every repeat-mode
     * message.
     */
    private Toast toast = null;
    /**
     * Static helper that isParentReachable asks, passing the "material" key.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private int playerFlags = -536870913;
    private int cacheFlags = -536870913;
    private AudioService audioService;
    /**
     * audioBindPending is set before bindService and audioBound is set once the connection
     * arrives. onStart binds only when both are false, so the service is never bound twice. onStop
     * unbinds when either one is true, so a bind that has not connected yet is still released.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    private AudioCacheService cacheService;
    /**
     * Same bound and pending pair as for the audio service, used by onStart and onStop for
     * cacheConnection.
     */
    private boolean cacheBound = false;
    private boolean cacheBindPending = false;
    /**
     * Holds the most recently started sync task. Each start replaces the reference, and onStop
     * cancels only the task held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A non-null receiver field means the receiver is registered. onStart registers a receiver
     * only while its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * While these three flags are false, context menu groups 1 to 3 in onContextItemSelected do
     * nothing. canShare adds the share item (group 4) to the context menu and allows its handling.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as a toolbar action; when false, it
     * removes the item.
     */
    private boolean showShareAction = true;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. showTrackInfo resets it to 0 for a new dialog.
     * onSaveInstanceState reads it from the scroll view, and onPrepareDialog applies it once the
     * description is set.
     */
    int trackInfoScrollY;
    /**
     * Last status text given to showStatusText. It is kept in the saved state so a recreated
     * screen shows it again.
     */
    private String statusText;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is put in the saved
     * state as a Parcelable, so a recreated screen fetches again. It is cleared when the result
     * arrives, when the fetch is cancelled or when opening the asset fails.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in onPrepareDialog. When they are equal, no stream query
     * is made and the dialog opens with an empty result. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager service. In that case onRestart
     * reloads or re-expands it and onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item. A spinner requested before then is
     * recorded in startProgressWhenReady and started when the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Both the OK button and cancel clear it. onCreate
     * reads it to choose a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheContract adapterSource;
    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;
    private int toolbarColor;
    /**
     * -1 until onCreate looks up the app id. It is used to get the app name for the fallback share
     * text.
     */
    int appId = -1;
    /**
     * -1 means no pending request. Otherwise these hold the ringtone kind (1 ringtone, 2
     * notification, 3 alarm) and the track index while a permission dialog or the system settings
     * screen is open. They are reset after the request completes, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayMode playbackSource = PlayMode.STREAM;
    /**
     * Flipped on every blinkTask run.
     */
    private boolean blinkVisible = false;
    /**
     * Built during construction, so it posts to the thread that created the activity.
     * showTrackInfo and onPrepareDialog use it to change dialogs after the current call has
     * returned.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, taken in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start once both the playlist and the audio service exist; -1 means none. It comes
     * from the launching intent's "AutoPlayTrack" extra on a fresh create, or from the saved
     * state. updateAdapter or audioConnection uses it up, whichever has both pieces first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes out of the binder's serviceReference. The null test below covers
            // the case where none is returned.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                // Sync the player to this playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist, it is adopted only if it is
                // the same playlist. Another playlist that is playing is left untouched. When the
                // service holds no playlist or an empty one, it is given this screen's playlist
                // instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's own Playlist object means the screen and the
                        // player share one instance, so index and state changes made by the
                        // service show up in the list.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Started after the playlist has been settled, so the sync compares entries
                // against the service's current item.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) cacheSyncTask.execute();

                // Auto-play is consumed once. An explicit track from the launching intent wins
                // over "play first", and both flags are cleared so a later reconnect does not
                // start playback again. As in updateAdapter, the track starts only if the player is
                // stopped, or paused on a different playlist.
                if (autoPlayTrack >= 0) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the options menu so goto_current_track can become visible now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // Runs the same two calls, in the same order, as the rebind branch of onStart: first
            // switchTo the shared cache file, then loadIfNotFound for this screen's own file. A
            // later LOADED broadcast naming either file makes AudioCacheServiceReceiver resync.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadIfNotFound("Podcast_1609617574_7d790c6d75_cache.dat");
            // If the audio service is already playing this playlist, it is marked active once the
            // cache is available.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter may not exist yet while the playlist is still loading. In that case
            // updateAdapter passes cacheService in when it creates the adapter.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheService(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Rows stop reading from the cache service at once. The cacheService field itself is
            // only cleared in onStop.
            cacheBound = false;
            adapterSource = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheService(null);
            }
        }
    };
    /**
     * Each run toggles the current-time label between visible and invisible, using blinkVisible as
     * the next state.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Shows the player position on the seek bar and in the time label. It reposts itself every
     * 1000 ms only while the service reports playing, so the updates stop by themselves after a
     * pause or stop. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1609617574_7d790c6d75.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        // This screen lists tracks and is not a detail screen.
        return false;
    }

    /**
     * Wraps the intent from buildPlayIntent in a service PendingIntent. Callers pass
     * RequestCodes.next() so each pending intent gets its own request code; Android treats pending
     * intents whose intents differ only in extras as the same one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id, the manager's action prefix and an optional title. It also carries a nested
     * pending intent that asks the playlist manager to load this screen's playlist file, so the
     * receiver of the play intent has a way to reload the list.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
        // When there is no playlist, the playlist id extra is simply left out.
        if (playlist != null) {
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1609617574_7d790c6d75_PlaylistManager.getActionPrefix());
        // Null or empty titles are left out rather than sent as empty strings.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", title);
        }
        Intent intent2 = Podcast_1609617574_7d790c6d75_PlaylistManager.createLoadIntent(context, "Podcast_1609617574_7d790c6d75_playlist.json");
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), intent2, 0));
        return intent;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is shown only when the service plays this same playlist and that playlist has a
        // current index other than -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isCurrent && currentTrack != -1) visible = true;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Example: title "Talk", album "A", artist "B", no date, uri "u" gives "Talk (A, B) u".
     * Without a title only the uri is used. A null item gives an empty name. A non-empty text
     * is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String name = "";
        if (audioItem != null) {
            name = audioItem.title;
            if (name != null && name.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String strdate = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = strdate != null && strdate.length() > 0;
                // The parentheses list album, artist and date in that order, separated by commas
                // and leaving out missing parts. For example, artist "B" with a date and no album
                // gives " (B, <formatted date>)", and a date alone gives " (<formatted date>)".
                if (hasAlbum || hasArtist || hasDate) {

                    String parens = " (";
                    if (hasAlbum) {
                        parens += album;
                        if (hasArtist) {
                            parens += ", " + artist;
                        }
                        if (hasDate) {
                            // The stored date text is parsed by DateParser and formatted with
                            // DateUtils for this context. All three branches use the same flag
                            // value.
                            Date date = DateParser.parse(strdate);
                            parens += ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (hasArtist) {
                        parens += artist;
                        if (hasDate) {
                            Date date = DateParser.parse(strdate);
                            parens += ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(strdate);
                        parens += DateUtils.formatDateTime(this, date.getTime(), 524304);
                    }
                    name += parens + ")";
                }
                // The title was non-empty, so this always adds the space that separates the name
                // from the uri.
                if (name.length() > 0) {
                    name += " ";
                }
                name += audioItem.uri;
            } else {
                String link = audioItem.uri;
                if (link != null && link.length() > 0) {
                    name = audioItem.uri;
                } else {
                    name = "";
                }
            }
        }
        // Only a non-empty name is wrapped. Callers check for an empty result and fall back to the
        // app name.
        if (name.length() > 0) {
            name = getString(R.string.listening_to, name);
        }
        return name;
    }

    /**
     * Records the kind and track first, so the dialog listeners and onRequestPermissionsResult can
     * continue the request. When storage permission is already granted (a check result of 0), the
     * ringtone is applied at once, and kind 3 is mapped to 4. For example, kinds 1, 2 and 3 become
     * 1, 2 and 4, the values getTypeLabel accepts.
     */
    private void checkStorageAndSave(int type, int position) {

        this.pendingRequestCode = type;
        this.pendingTrackIndex = position;
        // With no grant, a rationale dialog is shown first if the system asks for one; otherwise
        // the permission is requested directly.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is the positive (OK) button. The pending values stay set so the
                            // permission result can use them.
                            case -1:
                                ActivityCompat.requestPermissions(Podcast_1609617574_7d790c6d75.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            // The negative button or any other value drops the pending request.
                            case -2:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {

                // The request code equals the kind (1 to 3), which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    this.applyRingtone(position, 1);
                    break;
                case 2:
                    this.applyRingtone(position, 2);
                    break;
                case 3:
                    this.applyRingtone(position, 4);
                    break;
            }
            // Cleared only after applyRingtone has read position, so no later callback reuses this
            // request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file, passing the allowed age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAge) {

        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager.action.LOAD",
                null, this, Podcast_1609617574_7d790c6d75_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609617574_7d790c6d75_playlist.json");
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons and tells them apart by the button value. The cancel
        // listener covers a dismissal with back or by touching outside.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called with the fetch result. The task and the pending item are dropped right away. Then, on
     * the handler, the progress dialog is removed, the fields are filled, the scroll is reset and
     * dialog 2 is shown. fillTrackInfo must run before showDialog(2) because onPrepareDialog reads
     * the fields it fills.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {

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
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, DownloadResult downloadResult) {
        String metadata;
        // A result identical to DownloadResult.empty() counts as having no stream data. The title
        // then stays plain and the stream section is empty, so onPrepareDialog hides it.
        if (downloadResult != null && downloadResult != DownloadResult.empty()) {
            String delim = System.getProperty("line.separator");
            // A known song title is appended to the track title after a blank line, made from two
            // line separators.
            if (downloadResult.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + delim + delim + downloadResult.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Builds five lines, joined by the platform line separator: online or offline status,
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            metadata = getString(downloadResult.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim
                    + getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + delim
                    + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + delim
                    + getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + delim
                    + getString(R.string.metadata_bitrate, downloadResult.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            metadata = "";
        }
        trackInfoShoutcast = metadata;
        trackArtist = "";
        trackAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Applies the mode to the service and to the playlist, then stores its enum name under
     * REPEAT_MODE with a synchronous commit. A toast is shown only for non-empty text: the options
     * menu passes null, and the repeat indicator passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Returns false for a null uri and for a uri equal to lastBadHtml; any other uri gives true.
     */
    private boolean isDifferentFromLastBad(String str) {
        return str != null && !str.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then asks the user for consent. OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult checks the
     * permission again for that code and, if it is now granted, goes on to checkStorageAndSave.
     */
    private void requestWriteSettingsPermission(int i, int i2) {

        this.pendingRequestCode = i;
        this.pendingTrackIndex = i2;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view lookup is cached. playTrackAt and onStop null trackTitleView, so the next call
     * looks the view up again.
     */
    private void showStatusText(String status) {

        this.statusText = status;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(status);
        }
    }

    /**
     * Looks up the time label once and reuses it. A missing view makes the call do nothing.
     */
    private void showCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track and state
    private void setRepeatModeFromPlaylist(Playlist playlist) {

        // When the service already holds a different playlist object, the current index is carried
        // over only if both are the same playlist. If the service's index still points at its
        // current item, that index is kept; otherwise the item is searched in the new list, first
        // by item and then by uri. For example, a track at index 3 in the old list that sits at 5
        // in the new one gives index 5. A track found by neither search leaves the index
        // unchanged.
        if (audioService != null && playlist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                if (!existingPlaylist.matches((Object) this.playlist)) {
                    if (!existingPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentTrack = existingPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(existingPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = playlist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied from the service whenever the service had a
                // playlist, including when it matched the old list.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path returned by
     * getFilePath exists on disk.
     */
    private boolean isAudioPlayingFile(String str) {
        AudioCacheService service = cacheService;
        return service != null && str != null && str.length() > 0
                && new File(service.getFilePath(str)).exists();
    }

    /**
     * Checks, in this order: external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and ringtone kind 1 is only set on a phone. It then hands the
     * item, the folder and the kind to SetRingtoneService. Each failed check shows a toast and
     * stops.
     */
    private void applyRingtone(int position, int type) {

        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), 1).show();
                        return;
                    }
                    // Only the ringtone kind needs telephony. Notification and alarm sounds are
                    // allowed on devices without it.
                    if (!isPhoneDevice() && type == 1) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), 1).show();
        }
    }

    /**
     * The item comes from the adapter, so nothing plays before updateAdapter has created one, or
     * without a service reference. The playlist index is still set in that case.
     */
    private void playTrackAt(int trackIndex) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {

            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;

            this.audioService.setActive(true);

            // Uses the service's own play action and class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // A saved position of 0 or more is sent as SEEK_TO, so a track resumes where it
                // stopped; rewind sets this to 0. A negative value sends no seek.
                int cachePosition = cacheService.getProgress(audioItem.uri);
                if (cachePosition >= 0) {
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", cachePosition);
                }
            }
            startService(intent);

            trackTitleView = null;
            // If the binding was dropped, the same intent is used to bind again, and
            // audioBindPending makes sure onStop unbinds it.
            if (!audioBound) {
                audioBindPending = true;
                bindService(intent, audioConnection, 1);
            }
        }
    }

    /**
     * Accepts only 1, 2 and 4. Any other value throws IllegalArgumentException, which is why
     * callers map kind 3 to 4 first.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(resId);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built from the path, manual source, current shuffle mode, repeat off
     * and episode class as the manager's current playlist. Only after that does it start the
     * EXPAND action with the resource array ids, asking for a save afterwards. The refresh spinner
     * runs until a PLAYLIST_EXPANDED broadcast, or an ERROR with status ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {

        Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Podcast_1609617574_7d790c6d75_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast_1609617574_7d790c6d75/podcast_playlist_19";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75_Episode";

        Podcast_1609617574_7d790c6d75_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1609617574_7d790c6d75_track_files);
        serviceIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1609617574_7d790c6d75_track_titles);
        serviceIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1609617574_7d790c6d75_track_descriptions);
        serviceIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1609617574_7d790c6d75_track_types);

        serviceIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609617574_7d790c6d75_playlist.json");
        serviceIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps in the playlist. Then it restores the
     * scroll position and uses up any autoplay request. A track is started only when the player is
     * stopped, or paused on another playlist, so a paused track of this same playlist is left as
     * it is.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This activity implements both adapter listener interfaces and is passed three times.
            // cacheService may still be null here; the cache connection adds it later.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    cacheService, R.layout.podcast_list_row_podcast_1609617574_7d790c6d75));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                // A null cache service is not pushed, so an adapter that already has one keeps it.
                if (cacheService != null) {
                    playlistAdapter.setCacheService(cacheService);
                }
            }
        }

        // Runs after the data is set, so the stored row exists to scroll to.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(autoPlayTrack);
                }
                // If only "play first" is set, the method returns early while the player cannot
                // start it, so the flag stays set for a later call.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {

        // Reads "listIndex" from this activity's private preferences, defaulting to the top row.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int firstVisibleItem = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible. It also stores the
     * playlist's playback state name and current index, all in one synchronous commit. It runs in
     * onPause and before a manual refresh.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * True when the service is bound and holds this same playlist, whether or not it is playing.
     * AudioServiceReceiver ignores broadcasts unless this is true.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23. Older versions need no runtime grant, so the
     * result is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only a phone type of 0 (none) gives false.
     */
    private boolean isPhoneDevice() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any recorded request, so a menu built later does not start the spinner.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The playlist is handed over through the manager's static current playlist, set before the
     * SAVE action is started.
     */
    private void savePlaylist() {

        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager.action.SAVE",
                null, this, Podcast_1609617574_7d790c6d75_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609617574_7d790c6d75_playlist.json");
        Podcast_1609617574_7d790c6d75_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored. The episode screen gets the track index and reads the
     * playlist from the manager's static current playlist. The launch runs through the
     * interstitial call, which is given an IntentLauncher for the intent.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1609617574_7d790c6d75_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", i);
        Podcast_1609617574_7d790c6d75_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoPlay = true;
            // autoPlay stays true when the service holds no playlist or this same one. It becomes
            // false when the service is unbound or holds a different playlist, so that playback is
            // not taken over.
            if ("lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoPlay = false;
                }

                // A newly loaded playlist always starts with repeat off and the screen's current
                // shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast_1609617574_7d790c6d75_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, so the current index is right before the
                    // adapter redraws. The playlist is then saved. When autoPlay is true, it is
                    // handed to the service again, and autoPlay implies audioService is non-null.
                    setRepeatModeFromPlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist exists, so it is built from the resource arrays through the
                // manager.
                expandPlaylist();
                return;
            }
            if ("lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, but with no save here, because expandPlaylist asked the
                // manager to save after expanding. The refresh spinner is always stopped, even
                // when no playlist came back.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast_1609617574_7d790c6d75_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setRepeatModeFromPlaylist(playlist);
                    updateAdapter();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, only the ERROR_EXPANDING status has an
            // effect, and it stops the spinner.
            if (!"lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            // A status change can affect any row, so the whole list is redrawn.
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String stringExtra = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");

                if (stringExtra != null && stringExtra.length() > 0 && playlist != null) {
                    playlist.indexOfUri(stringExtra);
                }

            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast is shown only when the deleted uri belongs to this playlist.
                String stringExtra = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUri(stringExtra);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast_1609617574_7d790c6d75.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                String stringExtra = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                if (stringExtra != null) {
                    // Only loads of the shared cache file or this screen's file start a resync and
                    // redraw; loads of other files are ignored.
                    if (stringExtra.equals("audio_cache.dat") || stringExtra.equals("Podcast_1609617574_7d790c6d75_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                // Null or empty error messages are not shown.
                if (stringExtra != null && stringExtra.length() > 0) {
                    Toast.makeText(Podcast_1609617574_7d790c6d75.this,
                            stringExtra, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // Runs on a background thread and reads the activity's fields. cacheService is copied
            // once, so onStop nulling the field does not affect the loop. The result is true when
            // any entry was changed, and onPostExecute redraws only in that case.
            boolean isChanged = false;
            final AudioCacheService cacheService = Podcast_1609617574_7d790c6d75.this.cacheService;
            if (playlist != null && cacheService != null) {
                boolean hasWriteAccess = StorageUtils.isStorageAvailable();
                boolean shouldDownload = StorageUtils.isAutoDownloadEnabled();

                // With the audio service, play states are also matched against the player. Without
                // it, only the keep and downloaded flags are checked against the files.
                if (audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared against
                    // AudioItem.empty().
                    AudioItem currentTrack = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // The loop also stops early when cancelled, which onStop does.
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A kept entry keeps its flag only while storage is writable and
                                // its file exists. A non-kept DOWNLOADED entry is promoted to kept
                                // if its file exists, and otherwise set to NONE. For example, a
                                // downloaded file removed outside the app turns the entry to NONE.
                                if (cacheItem.keep) {
                                    if (!(hasWriteAccess && isAudioPlayingFile(cacheItem.fileName))) {
                                        cacheService.setKeep(uri, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasWriteAccess && isAudioPlayingFile(cacheItem.fileName)) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // With auto download on, a QUEUED entry is requested again if the
                                // item is downloadable and not live. PLAYING or STREAMING marks on
                                // any track other than the one now playing are set to STOPPED.
                                if (shouldDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.requestDownload(audioItem.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                        || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentTrack)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                            // The current track of the playing playlist gets STREAMING, PLAYING or
                            // PAUSED from the service. A player that is neither playing nor paused
                            // leaves the entry unchanged.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    playState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, playState);
                                isChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the keep and downloaded rules apply. Any entry that
                    // reaches the end of an iteration counts as changed.
                    int playlistSize = playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (hasWriteAccess && isAudioPlayingFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setKeep(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasWriteAccess && isAudioPlayingFile(cacheItem.fileName)) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            return isChanged;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Runs on the main thread. A cancelled task, no change or a missing list view means no
            // redraw.
            Boolean changed = (Boolean) obj;
            if (isCancelled() || !changed || recyclerView == null) {
                return;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each item id carries the track index and each group id the action that onContextItemSelected
     * switches on. A downloadable, non-live item with no cached file gets download, cancel, stream
     * and transport items. Any other item gets play, transport and delete items. Share is added
     * last when canShare is set, even without a cache service.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLiveStream()
                        && !cacheService.hasFile(audioItem.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheState cacheState;
                        // Download is offered unless the state is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING. Download-and-play is also hidden while STREAMING. For
                        // example, a STREAMING track offers only "download".
                        boolean canDownload = cacheService != null
                                && (cacheState = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = cacheService != null
                            && cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is hidden while STREAMING, DOWNLOADING, DOWNLOADED or PLAYING.
                    boolean canStream = cacheService != null
                            && (streamState = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, i, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause needs the current track to be playing, and stop needs it to be playing
                    // or paused. Rewind appears when the player position is past 0. For other
                    // rows, rewind appears when a saved cache position past 0 exists.
                    boolean isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(i);
                    if (isCurrentItem && audioService.isPlaying()) {
                        contextMenu.add(16, i, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, i, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, i, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, i, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(i);
                    // This branch reads the playlist's stored playbackState instead of asking the
                    // service. Play is hidden only for the current track in Playing. Pause appears
                    // in Playing or Preparing, and stop in any state but Stopped.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isCurrentItem || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, i, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentItem) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, i, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, i, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, i, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, i, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when a cached file exists for the uri.
                    if (audioItem != null && cacheService.hasFile(audioItem.uri)) {
                        contextMenu.add(19, i, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (canShare) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen title reported to analytics.
        return getString(R.string.Podcast_1609617574_7d790c6d75_activity_title);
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
        // Parent screen class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Request code 50 comes back from the write-settings screen. If the grant now exists and a
     * request is pending, it goes on to the storage check; otherwise the pending request is
     * dropped. The result is always passed on to the superclass.
     */
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    checkStorageAndSave(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play starts the service on the playlist's current index, or 0 without a playlist,
            // after handing the playlist to it.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent2);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local selection moves and the list is redrawn, and with no
                // playlist a toast is shown.
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                String shuffleText;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleText = getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. It starts from
                // OFF when there is no playlist or no mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index from populateContextMenu. -1 means no track, so the
        // item goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            // Group 6 is handled after the switch. It stores the item in pendingTrackItem and
            // opens progress dialog 3, and onPrepareDialog starts the info fetch for it.
            if (groupId != 6) {
                Intent intent;
                switch (groupId) {
                    case 1:
                        // Each ringtone kind first needs write-settings access and then storage
                        // permission. Both steps carry the kind and track through
                        // pendingRequestCode and pendingTrackIndex.
                        if (this.canSetRingtone) {
                            if (canWriteSettings()) {
                                checkStorageAndSave(1, trackIndex);
                            } else {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                        }
                        break;
                    case 2:
                        if (this.canSetNotification) {
                            if (canWriteSettings()) {
                                checkStorageAndSave(2, trackIndex);
                            } else {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                        }
                        break;
                    case 3:
                        if (canSetAlarm) {
                            if (canWriteSettings()) {
                                checkStorageAndSave(3, trackIndex);
                            } else {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                        }
                        break;
                    case 4:
                        if (canShare) {
                            intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    // Uses the same text as the options-menu share fallback. An
                                    // empty result is replaced by "listening to" with the app
                                    // name.
                                    String text = buildListeningText(audioItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, ActivityUtils.getAppName(this, appId));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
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

                    case 11: // download and play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each download-and-play gets a new request code, so its play
                                // intent is not merged with others. A bound cache service
                                // downloads directly. Otherwise AudioCacheService is started with
                                // a DOWNLOAD action whose AUTOPLAY extras carry the same play
                                // intent.
                                PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next());

                                if (playIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, playIntent);
                                    } else {
                                        intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                                        intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }
                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Same paths as group 11, but with AUTOPLAY false and no play intent.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri, false);
                                } else {
                                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    // Cancelling needs a bound cache service; otherwise the choice does nothing.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    case 14:
                    // Stream and play both go through playTrackAt, which resumes from any saved
                    // cache position.
                    case 15:
                        playTrackAt(trackIndex);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        break;

                    case 16:
                        // Pause and stop act only on the current track of the playlist the service
                        // is playing; other rows are ignored.
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case 18: // rewind
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // For the current track, the player seeks to 0 and the saved position
                            // is zeroed. For any other track, only the saved position is zeroed,
                            // which playTrackAt would otherwise send as SEEK_TO. The list redraws
                            // only when something changed.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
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

                    case 19: // delete
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // Without a bound cache service, the delete goes through a service
                                // intent.
                                if (cacheService == null) {
                                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    cacheService.deleteCache(audioItem.uri);
                                }
                            }
                        }
                        break;

                    default:
                        // Groups not handled above go to the superclass.
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            // Any item with a track index counts as handled here.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The local broadcast manager must exist before onStart registers the receivers.
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1609617574_7d790c6d75_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up only once per instance.
        if (appId == -1) {
            appId = ActivityUtils.getAppId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was open or a fetch was pending. In that
        // case the playlist load below is given a max age of 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.showStatusText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            // Only a not-yet-used autoplay is carried over; the intent extra is not read again, so a
            // recreated screen does not restart the track.
            this.autoPlayTrack = bundle.getInt("AutoPlayTrack", -1);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh create, never when restoring.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayFirst is false from here on, so in this flow only autoPlayTrack can start
        // playback.
        this.autoPlayFirst = false;
        // If the manager is not busy, an expandable playlist is requested through the manager.
        // Otherwise the playlist is built from the resource arrays and shown at once. If the
        // manager is already loading, the result arrives through the receiver registered in
        // onStart. On a fresh create the expandable flags are computed, and a running expansion
        // shows the spinner.
        if (!Podcast_1609617574_7d790c6d75_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609617574_7d790c6d75_track_types,
                    R.array.Podcast_1609617574_7d790c6d75_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 3600 × 1000, one day.
                this.requestPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast_1609617574_7d790c6d75/podcast_playlist_19";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Podcast_1609617574_7d790c6d75_track_files,
                        R.array.Podcast_1609617574_7d790c6d75_track_titles,
                        R.array.Podcast_1609617574_7d790c6d75_track_descriptions,
                        R.array.Podcast_1609617574_7d790c6d75_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75_Episode";
                this.playlist = tracks.build();
                this.updateAdapter();
            }
        } else {
            // When recreated, both flags were already restored from the saved state.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1609617574_7d790c6d75_track_types,
                        R.array.Podcast_1609617574_7d790c6d75_track_files);
            }
            if (Podcast_1609617574_7d790c6d75_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        this.setVolumeControlStream(3);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {

        // Dialog 2 wraps the inflated info layout, kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3 is an
        // indeterminate progress dialog. Its cancel stops a running fetch and removes the dialog
        // so it is rebuilt for the next request.
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is turned into a toolbar action with its own icon, or removed entirely.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. It picks up any spinner request
        // recorded before the menu existed.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    @Override
    public void onDestroy() {
        // Stops a running info fetch, drops the pending item and releases the service reference
        // before the superclass runs.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled;

        switch (menuItem.getItemId()) {
            // The repeat options count as handled only when a playlist exists; otherwise the
            // superclass gets them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Opens the episode screen for the current track, like onItemClick but with no
                // interstitial. If there is no current track, the break is skipped and a toast is
                // shown instead.
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isCurrent && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast_1609617574_7d790c6d75_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1609617574_7d790c6d75_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, since the expanded list replaces the
                // adapter's data.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {

                String lastText = "";

                // When the service has a track, the text is its now-playing text, skipping the
                // no_track string, followed by the item's uri. Otherwise the text is built from
                // the playlist's current item, and the app name is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        lastText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (lastText.length() > 0) {
                            lastText += " ";
                        }
                        lastText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    lastText = buildListeningText(playlist.getCurrentItem());
                }
                if (lastText.length() == 0) {
                    lastText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", lastText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Both shuffle items return false here, so the superclass handles them.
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
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is written whenever the screen leaves the foreground.
        this.saveListPosition();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {

        super.onPrepareDialog(dialogId, dialog);
        // For dialog 2, each of the five sections (title aside) has a heading, divider and text.
        // All three are set to 8 (GONE) when the value is empty and to 0 (VISIBLE) with the text
        // set otherwise.
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                int artistHeadingVisibility = 8;
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(artistHeadingVisibility);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(artistHeadingVisibility);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(artistHeadingVisibility);
                    }
                } else {
                    artistHeadingVisibility = 0;
                    if (artistHeading != null) {
                        artistHeading.setVisibility(artistHeadingVisibility);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(artistHeadingVisibility);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(artistHeadingVisibility);
                    }
                }

                int albumHeadingVisibility = 8;
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(albumHeadingVisibility);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(albumHeadingVisibility);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(albumHeadingVisibility);
                    }
                } else {
                    albumHeadingVisibility = 0;
                    if (albumHeading != null) {
                        albumHeading.setVisibility(albumHeadingVisibility);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(albumHeadingVisibility);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(albumHeadingVisibility);
                    }
                }

                int yearHeadingVisibility = 8;
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(yearHeadingVisibility);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(yearHeadingVisibility);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(yearHeadingVisibility);
                    }
                } else {
                    yearHeadingVisibility = 0;
                    if (yearHeading != null) {
                        yearHeading.setVisibility(yearHeadingVisibility);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(yearHeadingVisibility);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(yearHeadingVisibility);
                    }
                }

                int shoutcastHeadingVisibility = 8;
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(shoutcastHeadingVisibility);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(shoutcastHeadingVisibility);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(shoutcastHeadingVisibility);
                    }
                } else {
                    shoutcastHeadingVisibility = 0;
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(shoutcastHeadingVisibility);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(shoutcastHeadingVisibility);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(shoutcastHeadingVisibility);
                    }
                }

                int descriptionHeadingVisibility = 8;
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(descriptionHeadingVisibility);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(descriptionHeadingVisibility);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(descriptionHeadingVisibility);
                    }
                    // With no description there is nothing to scroll, so the saved offset is not
                    // applied.
                    return;
                }
                descriptionHeadingVisibility = 0;
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(descriptionHeadingVisibility);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(descriptionHeadingVisibility);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(descriptionHeadingVisibility);
                    // The scroll is posted so it runs after layout, when the content height is
                    // known.
                    final ScrollView layout = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (layout != null) {
                        layout.post(new Runnable() {
                            @Override
                            public final void run() {
                                layout.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (dialogId == 3) {
            // For dialog 3, a live stream is queried with StreamInfoTask2, unless its uri equals
            // lastBadHtml, in which case the dialog opens at once with an empty result. Assets go
            // to AssetInfoTask and other uris to StreamInfoTask. Those two callbacks ignore the
            // TrackInfo, so the dialog shows only the title and description.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (this.isDifferentFromLastBad(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        StreamInfoTask2.DownloadListener shoutcastHandler = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public final void onResult(DownloadResult result) {
                                showTrackInfo(trackItem, result);
                            }
                        };
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(shoutcastHandler);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                    } else {
                        this.showTrackInfo(trackItem, DownloadResult.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoCallback infoHandler = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo result) {
                            showTrackInfo(trackItem, DownloadResult.empty());
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                        trackInfoTask = assetTask;

                        try {
                            String path = trackItem.uri;
                            String folder = playlist.folder;
                            // A non-empty folder is prefixed to the uri; for example, folder
                            // "talks" and uri "a.mp3" give "talks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor descriptor = this.getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog is removed through the handler, because this runs
                            // during dialog preparation.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast_1609617574_7d790c6d75.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(infoHandler);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending item, for example a restored dialog without one, the progress
                // dialog is removed.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Podcast_1609617574_7d790c6d75.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] strArr, int[] iArr) {
        // Codes 1 to 3 come from checkStorageAndSave; a first result of 0 means granted, and kind
        // 3 is applied as 4. An empty result array applies nothing. The pending request is cleared
        // in every case, including codes passed to the superclass.
        switch (requestCode) {

            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    this.applyRingtone(this.pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    this.applyRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    this.applyRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, strArr, iArr);
                break;
        }

        this.pendingRequestCode = -1;

        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status triggers another expansion,
        // and a SAVED status triggers a load with a one-day max age; any other status does
        // nothing.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast_1609617574_7d790c6d75_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only during a configuration change; onPause clears it again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A pending fetch item is put in the saved state so onCreate can open the fetch again.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read live from the dialog, so the saved value matches what the user sees.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sView = this.trackInfoView.findViewById(R.id.scrollview);
            if (sView != null) {
                this.trackInfoScrollY = sView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // An autoplay that has not been used yet survives recreation, so it can still run once.
        bundle.putInt("AutoPlayTrack", this.autoPlayTrack);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Play mode is re-read on each start, so preference changes made elsewhere apply.
        this.playbackSource = PodcastPreferences.getPlayMode(this);

        // The audio service is bound with the START action and player type 2. When a bind is
        // already pending or connected, nothing is done here.
        if (!this.audioBound && !this.audioBindPending) {
            this.audioBindPending = true;
            Intent startIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBindPending) {
            this.cacheBindPending = true;
            Intent startCacheService = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. If it is already bound, only its cache files are selected again.
            this.startService(startCacheService);
            this.bindService(startCacheService, this.cacheConnection, 65);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadIfNotFound("Podcast_1609617574_7d790c6d75_cache.dat");
        }

        // Each receiver is registered only while its field is null, so repeated starts do not add
        // duplicates.
        if (cacheReceiver == null) {

            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Podcast_1609617574_7d790c6d75_PlaylistManager.isSaving(this)) {
            // Save the playlist in case it was changed
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens when the bind is either connected or still pending, which matches the
        // bookkeeping in onStart.
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }

        // The adapter drops the cache service before it is unbound and set to null.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheService(null);
        }

        // The save is requested while cacheService still holds the bound instance.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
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

        // Cached views are dropped so they are looked up again after restart, and the spinner is
        // stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        // -1 leaves the previous toolbar color in place.
        if (i != -1) {
            toolbarColor = i;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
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


    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if (!Podcast_1609617574_7d790c6d75.this.isPlaylistPlaying()) {
                return;
            }
            // A state change can affect any row, so the list is redrawn; the extras are read but
            // not used.
            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast_1609617574_7d790c6d75.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time label only when a seek bar exists.
                if (Podcast_1609617574_7d790c6d75.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    Podcast_1609617574_7d790c6d75.this.seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            } else if (!"lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)
                    && "lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
                // Errors are shown in the track title view through showStatusText, so they are
                // also kept in the saved state.
                String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }
}
