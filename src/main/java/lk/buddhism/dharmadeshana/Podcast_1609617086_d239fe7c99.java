/*
 * Shows a podcast playlist in a RecyclerView and controls playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves state, cancels the cache sync task, unbinds and
 * unregisters them. When the resource arrays mark the playlist as expandable, it comes from a
 * playlist manager service that loads or expands it and replies by broadcast; the receiver then
 * adopts the new list and lines it up with the one the audio service holds. Otherwise the list is
 * built from resources at once. Context menu group ids link populateContextMenu to
 * onContextItemSelected, and setting a track as a ringtone runs a two-step permission flow tracked
 * in pendingPermissionRequest and pendingTrackIndex.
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

public class Podcast_1609617086_d239fe7c99 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Id of the app, used for the fallback share text; -1 means it has not been looked up yet, and
     * onCreate fills it from ActivityUtils.getAppId only in that case.
     */
    int appIdentifier = -1;
    /**
     * Static, so it is shared by every instance; when false, populateContextMenu offers no
     * download entries (groups 11 and 12) for remote tracks.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Controls both the share entry (group 4) in the context menu and the handling of that group
     * in onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share action instead of pinning it as an
     * always-visible action.
     */
    private boolean shareMenuVisible = true;
    /**
     * True when the track resources describe a playlist that the manager service must expand. It
     * decides whether onCreate loads through the manager, whether onStop saves and whether
     * onRestart reloads. It is carried across recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These four receivers are created and registered with localBroadcastManager in onStart, then
     * unregistered and set back to null in onStop. A null value means "not registered", and
     * onStart tests for that so it never registers one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by audioConnection once the bind completes and null before then, so every use is
     * guarded. onDestroy clears it, while onServiceDisconnected leaves it in place.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection when it connects and set back to null in onStop after unbinding. When
     * it is null, menu actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * The most recently started cache reconciliation task. onStop cancels it so a pass does not go
     * on after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list shown by the adapter. It may be replaced by the audio service's own copy when both
     * describe the same playlist, or by the playlist the manager service broadcasts as loaded or
     * expanded.
     */
    private Playlist playlist;
    /**
     * Only updated when the toolbar swatch callback supplies a color other than -1.
     */
    private int toolbarColor;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Index of a track to start automatically; -1 means none. A fresh launch reads it from the
     * "AutoPlayTrack" intent extra and a recreation reads it from saved state. refreshList or
     * audioConnection acts on it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once the list and the service are both ready; onCreate resets
     * it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Play mode read from PodcastPreferences each time onStart runs.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * The "binding" flags are set as soon as bindService is called and the "bound" flags once the
     * connection arrives. onStart skips binding while either flag is set, and onStop unbinds when
     * either is set, so a bind still in progress is released too.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Remembers that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreate sets it for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The refresh action, or null while the menu has not been created or the action was removed;
     * the spinner methods treat null as "defer".
     */
    private MenuItem refreshMenuItem;
    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
     * number is used as the runtime permission request code, so onRequestPermissionsResult can
     * tell which type to set.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting on a permission, or -1; it is cleared together with
     * pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;

    /**
     * Dialog ids used with showDialog; onCreateDialog builds the dialog for each and
     * onPrepareDialog fills it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Context menu group ids for play, pause, stop and rewind. The rest of the class also uses the
     * literal values 15 to 18 for these groups, so changing a constant alone would split the menu
     * from its handler.
     */
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;

    /**
     * Track whose information is being fetched for the "getting info" dialog. It is saved in
     * instance state so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    private AudioCacheContract cacheAccess;
    /**
     * The info task currently running; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask currentTask;
    private View trackInfoView;
    /**
     * URI that isNewBadHtml compares against; a live stream whose URI equals it skips the metadata
     * fetch. It is carried across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, saved so that onCreate can show it again after
     * recreation.
     */
    private String statusText;

    /**
     * One toast reused by setRepeatMode, so repeated taps change its text instead of creating new
     * toasts.
     */
    private Toast toast = null;
    private int unsetPositionA = -536870913;
    private int unsetPositionB = -536870913;
    /**
     * Contents of the track info dialog. showTrackInfo fills them and onPrepareDialog reads them,
     * and they are saved and restored across recreation together with the scroll offset and the
     * showing flag.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Gate context groups 1 to 3 (ringtone, notification, alarm) in onContextItemSelected; while
     * false, those groups do nothing.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;

    /**
     * Flipped by blinkTimer on each tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the activity's thread; used to post track info UI work from
     * task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Wraps createPlayIntent in a service PendingIntent. Under Android's PendingIntent rules with
     * flags 0, an equal intent under the same request code returns the existing PendingIntent, so
     * callers pass a fresh code from RequestCodes.next(). Group 11 passes the result to the cache
     * service as the autoplay intent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String trackTitle, int requestId) {
        Intent service = createPlayIntent(context, playlist, trackIndex, trackTitle);
        PendingIntent pending = PendingIntent.getService(context, requestId, service, 0);
        return pending;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the manager's
     * action prefix, the playlist id when a playlist is given and the title only when it is
     * non-empty. It also attaches a PendingIntent that starts the manager's load of the saved
     * playlist JSON.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
        if (playlist!=null)
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1609617086_d239fe7c99_PlaylistManager.getActionPrefix());
        if (trackTitle!=null&&!trackTitle.isEmpty())
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", trackTitle);
        Intent loadIntent = Podcast_1609617086_d239fe7c99_PlaylistManager.createLoadIntent(context,
                "Podcast_1609617086_d239fe7c99_playlist.json");
        // A new request code for every call keeps this load PendingIntent separate from any
        // created earlier.
        int nextId = RequestCodes.next();
        PendingIntent pending = PendingIntent.getService(context, nextId, loadIntent, 0);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT", pending);
        return intent;
    }

    /**
     * Routes the transport buttons. Play, pause and stop need a bound service. Previous and next
     * go to the service only when it holds this playlist; otherwise they move this list's own
     * cursor without playing. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        // A null view has no id to dispatch on, so it is ignored.
        if (view ==null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is given to the service before PLAY is sent so the index below
                // refers to this list; with no playlist the index defaults to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX",
                        playlist!=null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                startService(intent);
                logAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Sent to the service only when its playlist is the same as this one; otherwise the
            // service would step through a different list.
            if (isPlayingThisPlaylist()) { // if the current playlist is playing
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else { // not currently playing from this playlist
                if (playlist != null) {
                    // Only moves the local cursor; the adapter redraw shows the newly current row,
                    // and no playback starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) { // if the current playlist is playing
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else { // not currently playing from this playlist
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap turns on
            // single-track repeat. For example: OFF to ONE_TRACK, then ALL_TRACKS, then OFF again,
            // each with its own toast.
            Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row; negative indexes are ignored. CLEAR_TOP reuses
     * an existing episode screen in the task and removes the screens above it. The playlist is put
     * in the manager's static slot before the launch, and AdManager runs the launch through an
     * interstitial.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0)
            return;
        Intent intent = new Intent(this, Podcast_1609617086_d239fe7c99_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1609617086_d239fe7c99_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for a row; invalid positions get no entries. Each entry uses the
     * row position as its item id and an action group id. Playback and cache entries appear only
     * while the cache service is bound, and share depends only on shareEnabled.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null) {
                // True only when the service holds the same playlist and this row is that
                // playlist's current index.
                boolean isCurrentlyPlaying = false;
                if (audioService != null) {
                    Playlist cp = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(cp))
                        isCurrentlyPlaying = playlist.isCurrentIndex(position);
                }
                boolean canDownload = false;
                boolean canStream = false;
                // if the selected track is streaming and not already cached:
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasFile(item.uri)) {
                    if (downloadOptionsEnabled) {
                        String trackUri = item.uri;
                        CacheItem.CacheState trackState = cacheService==null ? null :
                                cacheService.getStatus(trackUri);
                        // Download is offered unless the state is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING; null or any other state allows it. For example, a STREAMING
                        // track gets plain "download" (12) but not "download and play" (11).
                        canDownload = (trackState == CacheItem.CacheState.QUEUED
                                || trackState == CacheItem.CacheState.DOWNLOADING
                                || trackState == CacheItem.CacheState.DOWNLOADED
                                || trackState == CacheItem.CacheState.PLAYING) == false;
                        if (canDownload) {
                            boolean canStreamAndDownload = cacheService.getStatus(item.uri)
                                    != CacheItem.CacheState.STREAMING;
                            if (canStreamAndDownload) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel (group 13) is offered only while the cache service reports
                    // DOWNLOADING for this URI.
                    String trackUri = item.uri;
                    boolean isCurrentlyDownloading = cacheService==null ? false :
                            cacheService.getStatus(trackUri) == CacheItem.CacheState.DOWNLOADING;
                    if (isCurrentlyDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String trackUri0 = item.uri;
                    CacheItem.CacheState trackState = cacheService==null ? null :
                            cacheService.getStatus(trackUri0);
                    // Stream (group 14) is offered unless the state is STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING, so a QUEUED track can still be streamed.
                    canStream = (trackState == CacheItem.CacheState.STREAMING
                            || trackState == CacheItem.CacheState.DOWNLOADING
                            || trackState == CacheItem.CacheState.DOWNLOADED
                            || trackState == CacheItem.CacheState.PLAYING) == false;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause needs this row to be playing now. Stop needs it playing or paused, and
                    // rewind needs a position above zero. For rows that are not current, rewind
                    // appears when the cache has saved progress above zero.
                    if (isCurrentlyPlaying && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    if (isCurrentlyPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService!=null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if (cacheService.getProgress(item.uri)>0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                } else {
                    // Local or cached tracks: here the playlist's own playbackState decides the
                    // entries rather than the service's flags. Play appears unless this row is
                    // current and Playing, pause when it is Playing or Preparing, and stop unless
                    // it is Stopped.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrentlyPlaying || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentlyPlaying) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService!=null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri)>0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    // Delete (group 19) is offered only when the cache service holds a file for
                    // the URI.
                    if (item!=null && cacheService.hasFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row, even when the cache service is not bound.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action chosen in the context menu. The item id is the row position given to
     * menu.add, and the group id selects the action. An id of -1 and any unknown group go to
     * super. Every known group returns true, even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId(); // for now ignore item.getOrder()
        if (id == -1)
            return super.onContextItemSelected(item);
        // These group ids must stay in step with populateContextMenu: 4 share, 11 download and
        // play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
        // 19 delete.
        switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification sound or alarm. Permission to
            // write system settings is checked first, and setSoundWithPermission then checks
            // storage permission. The group number becomes the pending type.
            case 1:
                if (ringtonePermitted) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                }
                break;
            case 2:
                if (notificationPermitted) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                }
                break;
            case 3:
                if (alarmPermitted) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                }
                break;
            // Shares describeItem's text, or "listening to" plus the app name when the item gives
            // no text; a missing item or playlist shows a toast instead.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            String shareMessage = describeItem(item2);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        ActivityUtils.getAppName(this, appIdentifier));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
            // fetch for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        pendingItem = item2;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            // Download, then play: only for remote tracks that are not live streams. A
            // PendingIntent to play this row is passed as the autoplay intent, either to the bound
            // cache service or, when unbound, as DOWNLOAD intent extras with AUTOPLAY set.
            case 11: { // cache now and play when cached
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent onCachedIntent = createPlayPendingIntent(this, playlist,
                                id, item2.title, requestCode);
                        if (onCachedIntent != null) {
                            if (cacheService!=null)
                                cacheService.download(item2.uri, false, true, onCachedIntent);
                            else {
                                Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", item2.uri);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", onCachedIntent);
                                startService(intent);
                            }
                            logAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download only: the same remote, non-live check, with AUTOPLAY false on the intent
            // path or requestDownload on the bound service.
            case 12: { // cache now
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        Intent intent;
                        if (cacheService==null) {
                            intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", item2.uri);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                            startService(intent);
                        } else
                            cacheService.requestDownload(item2.uri, false);
                    }
                }
                break;
            }
            // Cancel needs the bound service; with the cache service unbound there is nothing to
            // call, so the choice is dropped.
            case 13: { // cancel an in-progress download
                if (playlist!=null && cacheService!=null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            // Streaming and local play both go through playTrack, which starts the service with
            // the row index.
            case 14: // streaming
            case 15: { // local play
                playTrack(id);
                logAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when this row is the current track of the service's same
            // playlist; the service is marked active and the player type set before the action is
            // sent.
            case 16: {
                if (audioService!=null && playlist!=null) {
                    boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (isCurrentlyPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService!=null && playlist!=null) {
                    boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (isCurrentlyPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Rewind: when this row is playing, the service seeks to 0. In both cases the saved
            // progress is reset to 0 if the cache service is bound. For example, a row that is not
            // playing with 42000 saved and the cache bound ends with progress 0 and a redraw; with
            // the cache unbound nothing changes.
            case 18: {
                if (audioService!=null && playlist!=null) {
                    boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (isCurrentlyPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                    }
                    boolean needsRefresh = false;
                    if (isCurrentlyPlaying) {
                        needsRefresh = true;
                        if (cacheService!=null)
                            cacheService.setProgress(playlist.getUri(id), 0);
                    } else if (cacheService!=null) {
                        needsRefresh = true;
                        cacheService.setProgress(playlist.getUri(id), 0);
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Delete goes to the bound cache service, or through a DELETE intent when it is not
            // bound.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        if (cacheService==null) {
                            Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", item2.uri);
                            startService(intent);
                        } else
                            cacheService.deleteCache(item2.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * <p>Selects the track with the given index and starts the music service to play it.</p>
     */
    private void playTrack(int index) {
        // The cursor moves before the lookup, so the playlist's current index changes even when
        // the service is not bound and nothing plays.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        // The adapter is cast to PlaylistAdapter, so the RecyclerView must hold one; refreshList
        // installs it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", index);
            // Saved progress for the URI is sent as SEEK_TO whenever it is non-negative, including
            // 0, so playback continues where the cache left it.
            if (cacheService!=null) {
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo>=0)
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
            }
            startService(intent);
            // Clearing the cached view makes the next setTrackTitle look the title view up again.
            trackTitleView = null;
            // Binds with the PLAY intent when not yet bound, and sets audioBinding so onStop will
            // unbind.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds the share text "title (album, artist, date) uri", leaving out missing parts, and the
     * brackets when all three are missing. A non-empty result is wrapped in R.string.listening_to.
     * Example: title "Talk" with only an artist "B" gives "Talk (B) " followed by the URI. A track
     * without a title uses its URI alone.
     */
    private String describeItem(AudioItem item) {
        String shareMessage = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist)
                            title = title + ", " + artist;
                        if (hasDate) {
                            // DateParser's result is used directly, formatted as a date with
                            // abbreviated names, and comes after a comma when an album or artist
                            // comes first.
                            Date shareDate = DateParser.parse(date);
                            title = title + ", " + DateUtils.formatDateTime(this, shareDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasDate) {
                            Date shareDate = DateParser.parse(date);
                            title = title + ", " + DateUtils.formatDateTime(this, shareDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date shareDate = DateParser.parse(date);
                        // With only a date there is nothing before it, so no comma is added; for
                        // example "Talk (" plus the formatted date plus ")".
                        title = title + DateUtils.formatDateTime(this, shareDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                // The title is non-empty here, so a single space always separates it from the URI.
                shareMessage = (title.length() > 0 ? title + " " : title) + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                shareMessage = item.uri;
            }
        }
        // Only a non-empty description is wrapped in the listening_to format; an empty result
        // stays empty so callers can use their fallback.
        if (shareMessage.length() > 0)
            shareMessage = getString(R.string.listening_to, shareMessage);
        return shareMessage;
    }

    /**
     * Checks each condition in turn and stops with a toast at the first that fails: mounted
     * external storage, a playlist, a valid index, an item, not a live stream, and telephony for
     * ringtones. It then hands the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService; the outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any value other than the three constants
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int messageResId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageResId =  R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageResId);
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so storage mounted read-only returns false.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState);
        return mounted;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this
     * false, which blocks ringtones on devices without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean phoneExists = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phoneExists;
    }

    /**
     * Runtime permission to write system settings exists from API 23 (M); below that it is treated
     * as already granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * <p>Builds the analytics event name for this activity type.</p>
     */
    private static String logAnalyticsEvent() {
        String activityTitle = "Podcast";
        // "Podcast" lower-cased plus the suffix gives "podcast_event".
        String event = activityTitle.toLowerCase() + "_event";
        return event;
    }

    /**
     * Asks the manager service to expand the playlist from the resource arrays. A playlist with
     * this path, MANUAL source, current shuffle mode, repeat OFF and episode class is first put in
     * the static slot. The EXPAND intent also asks for saving afterwards. PlaylistManagerReceiver
     * handles the EXPANDED or ERROR reply and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1609617086_d239fe7c99_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast_1609617086_d239fe7c99"+'/'+"podcast_playlist_15";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99_Episode";
        Podcast_1609617086_d239fe7c99_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1609617086_d239fe7c99_track_files);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1609617086_d239fe7c99_track_titles);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1609617086_d239fe7c99_track_descriptions);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1609617086_d239fe7c99_track_types);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                "Podcast_1609617086_d239fe7c99_playlist.json");
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist in the manager's static slot before starting SAVE, so the slot
     * holds this list when the service handles the save.
     */
    private void savePlaylist() {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager.action.SAVE",
                null, this, Podcast_1609617086_d239fe7c99_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                "Podcast_1609617086_d239fe7c99_playlist.json");
        Podcast_1609617086_d239fe7c99_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAge in milliseconds. onCreate and
     * onRestart pass 86400000 (24 hours), and onCreate passes 0 when a dialog or info fetch is
     * being restored. A PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager.action.LOAD",
                null, this, Podcast_1609617086_d239fe7c99_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                "Podcast_1609617086_d239fe7c99_playlist.json");
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only gives it the new playlist and cache service, so
     * the list keeps its state. It then restores the scroll position and, when the service is
     * bound, handles a pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        // Don't swap the adapter if it already exists
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast_1609617086_d239fe7c99));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService!=null)
                    adapter.setCacheService(cacheService);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or is paused on another playlist.
            // Either way the request is used up: for example, with the service paused on this same
            // playlist nothing plays, but autoPlayTrack still becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentlyPlaying) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentlyPlaying) ) {
                    playTrack(0);
                }
            } else
                return;
            autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores its enum name under
     * REPEAT_MODE in a private preferences file. commit writes synchronously. A non-empty message
     * is shown through the shared toast; the options menu passes null, so it shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        // Save the repeat mode to the preferences
        SharedPreferences audioSettings = getSharedPreferences(
                "lk.buddhism.dharmadeshana.SoundBoardActivity", // file name
                Context.MODE_PRIVATE);
        if (audioSettings != null) {
            SharedPreferences.Editor audioEditor = audioSettings.edit();
            if (audioEditor != null) {
                audioEditor.putString("REPEAT_MODE", repeatMode.name());
                audioEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Scrolls to the index saved by saveListPosition in the activity's own preferences, or to the
     * top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0); // 0 is default value if not found
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, and saves the
     * playlist's playback state name and current index beside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Compares only playlist identity, so this is true while the service is paused or stopped on
     * this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
          playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Updates the screen from AudioService broadcasts. Every broadcast is ignored unless the
     * service holds this playlist. STATE_CHANGED redraws the list, POSITION_CHANGED moves the seek
     * bar and time text, and ERROR shows the message in place of the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) // every event we receive pertains to the player
                return;
            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                String stateChanged = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position in milliseconds drives both the bar and the formatted time;
                    // nothing is updated while seekBar is null.
                    int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.formatMillis(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(timeString);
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
     * The text is remembered for saved state even when the title view is absent; the view is
     * looked up once and cached until something clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Updates the screen from AudioCacheService broadcasts. Status changes redraw the list, a
     * deletion of a track in this playlist shows a toast, errors with text show a toast, and
     * loading one of this screen's cache files starts a new sync pass and redraws.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length()>0) {
                    if (playlist!=null)
                        playlist.indexOfUri(fromUri);
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length()>0) {
                    if (playlist!=null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index!=-1)
                            Toast.makeText(Podcast_1609617086_d239fe7c99.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // Only the shared cache file and this screen's own cache file, the two that
                // onStart and cacheConnection switch to, trigger a resync.
                if (filename != null && (filename.equals("audio_cache.dat")
                    || filename.equals("Podcast_1609617086_d239fe7c99_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1609617086_d239fe7c99.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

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
     * Handles manager replies. LOADED and EXPANDED adopt the playlist from the manager's static
     * slot and line it up with the audio service. NOT_LOADED falls back to expanding, and an ERROR
     * with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the same playlist as the old list.
                boolean isCurrentlyPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // default values:
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1609617086_d239fe7c99_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Leaving this labelled block early with break syncing means a service playing
                    // a different playlist keeps its own list.
                    syncing:
                    if (audioService != null) {
                        if (newPlaylist != null) {
                            Playlist cp = audioService.getPlaylist();
                            if (cp != null) {
                                Playlist.prepare();
                                // When the service's copy differs from the new one but is the same
                                // playlist, the playing position is carried over. If the old index
                                // is -1 or no longer holds the service's current item, the item is
                                // found in the new list first by item and then by URI. For
                                // example, an old index of -1 with the current item's URI at row 4
                                // of the new list gives 4.
                                if (!cp.matches((Object) playlist)) {
                                    if (!cp.isSamePlaylist(newPlaylist))
                                        break syncing;
                                    int oldIndex = cp.getCurrentIndex();
                                    // make sure we're still pointing at the correct episode
                                    if (oldIndex == -1 || !AudioItem.areSame(cp.getItem(oldIndex), audioService.getCurrentItem())) {
                                        AudioItem current = audioService.getCurrentItem();
                                        if (current != null) {
                                            oldIndex = newPlaylist.indexOf(current);
                                            if (oldIndex == -1)
                                                oldIndex = newPlaylist.indexOfUri(current.uri);
                                        } else
                                            oldIndex = -1;
                                    }
                                    // Only a valid index is applied; otherwise the new list keeps
                                    // the index it came with.
                                    if (newPlaylist.isValidIndex(oldIndex))
                                        newPlaylist.setCurrentIndex(oldIndex);
                                }
                                // The playback state is copied from the service so the rows show
                                // play or pause correctly.
                                newPlaylist.playbackState = audioService.getState();
                            }
                            audioService.setPlaylist(newPlaylist);
                            audioService.playerType = 2;
                        }
                    }
                    refreshList();
                    // After a load the list is saved again; the EXPANDED branch below does not
                    // call savePlaylist, because expandPlaylist asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // Based on the value worked out before the swap, the service is given the
                    // adopted list again even when the syncing block was left early.
                    if (isCurrentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Invalidates the menu so onPrepareOptionsMenu can update the "go to current
                    // track" item for the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrentlyPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // default values:
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1609617086_d239fe7c99_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncing:
                    if (audioService != null) {
                        if (newPlaylist != null) {
                            Playlist cp = audioService.getPlaylist();
                            if (cp != null) {
                                Playlist.prepare();
                                if (!cp.matches((Object) playlist)) {
                                    if (!cp.isSamePlaylist(newPlaylist))
                                        break syncing;
                                    int oldIndex = cp.getCurrentIndex();
                                    // make sure we're still pointing at the correct episode
                                    if (oldIndex == -1 || !AudioItem.areSame(cp.getItem(oldIndex), audioService.getCurrentItem())) {
                                        AudioItem current = audioService.getCurrentItem();
                                        if (current != null) {
                                            oldIndex = newPlaylist.indexOf(current);
                                            if (oldIndex == -1)
                                                oldIndex = newPlaylist.indexOfUri(current.uri);
                                        } else
                                            oldIndex = -1;
                                    }
                                    if (newPlaylist.isValidIndex(oldIndex))
                                        newPlaylist.setCurrentIndex(oldIndex);
                                }
                                newPlaylist.playbackState = audioService.getState();
                            }
                            audioService.setPlaylist(newPlaylist);
                            audioService.playerType = 2;
                        }
                    }
                    refreshList();
                    if (isCurrentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not a playlist was available.
                stopRefreshSpinner();
            } else if ("lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                PlaylistStatus status = null;
                String statusString = intent.getStringExtra(
                        "lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING gets handling.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Inflates the options menu and pins the share action with its icon, or removes it. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * starts once that item exists. Otherwise refreshMenuItem is set to null so the spinner
     * methods do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Handles options menu choices and returns true when a case sets eventHandled; otherwise the
     * item goes to super. The shuffle cases leave it false, and the repeat cases do so when there
     * is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean eventHandled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                eventHandled = true;
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Opens the episode screen for the service's current track only when the service holds
            // this playlist and the index is set; otherwise shows a toast.
            case R.id.goto_current_track:
                boolean isCurrentlyPlaying = false;
                int currentIndex = -1;
                if (playlist != null && audioService != null) {
                    isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                }
                if (!isCurrentlyPlaying || currentIndex == -1) {
                    eventHandled = true;
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    intent = new Intent(this, Podcast_1609617086_d239fe7c99_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast_1609617086_d239fe7c99_PlaylistManager.setLoadedPlaylist(playlist);
                    eventHandled = true;
                    startActivity(intent);
                }
                break;
            // Shares the service's now-playing text, unless it equals the no_track string,
            // followed by the current item's URI. Without a current track in the service it
            // describes the playlist's current item, and falls back to the app name when the text
            // is empty. For example, text "Talk" and URI U give listening_to("Talk") plus " " plus
            // U.
            case R.id.share: {
                eventHandled = true;
                String shareMessage = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length()>0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        shareMessage = describeItem(item2);
                    }
                }
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, ActivityUtils.getAppName(this, appIdentifier));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                break;
            }
            // The scroll position is saved before expanding, so refreshList can scroll back to it
            // once the new list arrives.
            case R.id.refresh: {
                eventHandled = true;
                saveListPosition();
                expandPlaylist();
                logAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // These set the repeat mode without a toast, and only when a playlist exists.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    eventHandled = true;
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    eventHandled = true;
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    eventHandled = true;
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                }
                break;
            }
            case R.id.stop:
                eventHandled = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }
        return eventHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh action view when the item exists; otherwise sets startProgressWhenReady
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        boolean unstarted = true;
        if (refreshMenuItem != null) {
            unstarted = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = unstarted;
    }

    /**
     * Also clears any deferred start, so a spinner requested earlier does not start after the
     * refresh has ended.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int resId = R.string.Podcast_1609617086_d239fe7c99_activity_title;
        return getString(resId);
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and the playlist has a
     * current index, matching the check in onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isCurrentlyPlaying = false;
            int currentIndex = -1;
            if (playlist != null && audioService != null) {
                isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();
            }
            item.setVisible(isCurrentlyPlaying && currentIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int alpha) {
        if (color != -1)
            this.toolbarColor=color;
    }

    /**
     * <p>Saves the track info dialog state, the playlist status and a not-yet-used autoplay track.</p>
     *
     * @param state The persistent data Bundle object in which we want to save the data.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);
        // The key "LastBad7Html" must stay identical to the one read back in onCreate.
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the key is left out and onCreate defaults to 0.
        if (showingTrackInfo && trackInfoView!=null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v!=null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Once used, autoPlayTrack is -1, so a recreated screen does not play the track again.
        state.putInt("AutoPlayTrack", autoPlayTrack);
        state.putString("StatusText", statusText);
    }

    /**
     * @param state A Bundle containing persistent state for this Activity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the list, restores saved state, and reads the autoplay request only on a fresh
     * launch. If the manager is idle, an expandable playlist is loaded through it and any other is
     * built from resources and shown at once. If the manager is busy, its reply arrives through
     * the receiver registered in onStart, and the spinner shows while it is expanding.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1609617086_d239fe7c99_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler); //creating the instance of RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The id is looked up only while it is unset.
        if (appIdentifier==-1)
            appIdentifier = ActivityUtils.getAppId(this);
        boolean resumeFromPause = false;
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            // getting track info was still in progress
            if (pendingItem != null)
                resumeFromPause = true;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText!=null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
            // Only a not-yet-used autoplay is carried over; the intent extra is not read again, so a
            // recreated screen does not restart the track.
            autoPlayTrack = state.getInt("AutoPlayTrack", -1);
        }
        Intent intent = getIntent();
        if (intent != null && state == null) {
            // Read only when there is no saved state, so a recreation keeps the autoplay value
            // restored above instead.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromLockScreen = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is loading or expanding, no new request is sent here; the pending
        // reply is waited for.
        if (!Podcast_1609617086_d239fe7c99_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1609617086_d239fe7c99_track_types,
                    R.array.Podcast_1609617086_d239fe7c99_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;
                // A restored info dialog or pending fetch passes a max age of 0 instead of 24
                // hours.
                if (showingTrackInfo || resumeFromPause)
                    maxAge = 0;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable lists are built directly from the four resource arrays with the
                // same path, source, modes and episode class that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast_1609617086_d239fe7c99"+'/'+"podcast_playlist_15";
                expander = expander.fromResources(this,
                        R.array.Podcast_1609617086_d239fe7c99_track_files, R.array.Podcast_1609617086_d239fe7c99_track_titles,
                        R.array.Podcast_1609617086_d239fe7c99_track_descriptions, R.array.Podcast_1609617086_d239fe7c99_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99_Episode";
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh launch the flags are still set from the resources; after recreation they
            // were already restored from the bundle.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1609617086_d239fe7c99_track_types,
                        R.array.Podcast_1609617086_d239fe7c99_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1609617086_d239fe7c99_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null)
            displayRotation = display.getRotation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the two managed dialogs. The track info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its child views, and OK or cancel clears
     * showingTrackInfo. The progress dialog's cancel stops the running task and removes the
     * dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case DIALOG_GETTING_INFO: {
                ProgressDialog task = new ProgressDialog(this);
                task.setMessage(getString(R.string.getting_track_info));
                task.setIndeterminate(true);
                task.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Nothing is cleared when no task is running.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                }
                );
                return task;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Background pass that makes the cache records match the files on storage and what the audio
     * service is playing. It returns a Boolean telling whether anything changed, checks
     * isCancelled before each item, and redraws on the UI thread only when something changed and
     * the pass was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        // automatically done on worker thread (separate from UI thread)
        protected final java.lang.Object doInBackground(final java.lang.Object... args) {
            // Read once, so onStop clearing the field does not affect this pass.
            AudioCacheService cacheService = Podcast_1609617086_d239fe7c99.this.cacheService;
            boolean dataChanged = false;
            if (playlist!=null && cacheService!=null) {
                // Storage availability and the auto-download setting are read once for the whole
                // pass.
                boolean sdcardWriteable = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                if (audioService!=null) {
                    boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The service's current item when it holds this playlist; otherwise a
                    // placeholder from AudioItem.empty().
                    AudioItem playingItem =
                        (isCurrentlyPlaying ?
                        audioService.getCurrentItem() :
                        AudioItem.empty());
                    int count = playlist.size();
                    for (int i=0; i<count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item!=null) {
                            String uri = item.uri;
                            boolean isCurrentItem =
                                    item.isSameAs(playingItem);
                            boolean isCached = false;
                            // For entries marked keep, a file that is missing or on unwritable
                            // storage clears keep. A DOWNLOADED entry without keep gets keep when
                            // its file exists and drops back to NONE when it does not. For
                            // example, a DOWNLOADED track whose file was deleted becomes NONE and
                            // the list redraws.
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    File f = null;
                                    if (sdcardWriteable && cacheService!=null &&
                                            cacheItem.fileName!=null &&
                                            cacheItem.fileName.length()>0) {
                                        String path = cacheService.getFilePath(cacheItem.fileName);
                                        f = new File(path);
                                    }
                                    isCached = sdcardWriteable && f!=null &&
                                            f.exists();
                                    if (!isCached) {
                                        cacheService.setKeep(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    File f = null;
                                    if (sdcardWriteable && cacheService!=null &&
                                            cacheItem.fileName!=null &&
                                            cacheItem.fileName.length()>0) {
                                        String path = cacheService.getFilePath(cacheItem.fileName);
                                        f = new File(path);
                                    }
                                    isCached = sdcardWriteable && f!=null &&
                                            f.exists();
                                    if (isCached) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                // The state comes from the cacheItem fetched above, so the
                                // setStatus calls just made do not change it.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED remote non-live entries are
                                // requested. In every other case a PLAYING or STREAMING entry is
                                // reset to STOPPED unless it is the service's current item on this
                                // playlist.
                                if (!autoDownload || cacheState != CacheItem.CacheState.QUEUED) {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentlyPlaying || !isCurrentItem) {
                                            cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            dataChanged = true;
                                        }
                                    }
                                } else {
                                    // only auto download remote files
                                    if (item.isRemote()
                                            && !item.type.isLiveStream())
                                        cacheService.requestDownload(item.uri, false);
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its status alone.
                            if (isCurrentlyPlaying && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState status =
                                            audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;
                                    cacheService.setStatus(uri, status);
                                    dataChanged = true;
                                } else if (audioService.isPaused()) {
                                    CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                                    cacheService.setStatus(uri, status);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file checks run; playing and streaming
                    // states are not changed.
                    int count = playlist.size();
                    for (int i=0; i<count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item!=null) {
                            String uri = item.uri;
                            boolean isCached = false;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    File f = null;
                                    if (sdcardWriteable && cacheService!=null &&
                                            cacheItem.fileName!=null &&
                                            cacheItem.fileName.length()>0) {
                                        String path = cacheService.getFilePath(cacheItem.fileName);
                                        f = new File(path);
                                    }
                                    isCached = sdcardWriteable && f!=null &&
                                            f.exists();
                                    if (!isCached) {
                                        cacheService.setKeep(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    File f = null;
                                    if (sdcardWriteable && cacheService!=null &&
                                            cacheItem.fileName!=null &&
                                            cacheItem.fileName.length()>0) {
                                        String path = cacheService.getFilePath(cacheItem.fileName);
                                        f = new File(path);
                                    }
                                    isCached = sdcardWriteable && f!=null &&
                                            f.exists();
                                    if (isCached) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist!=null) {
                AudioCacheService service = cacheService;
            }
            return dataChanged;
        }

        // can use UI thread here
        protected final void onPostExecute(final java.lang.Object result) {
            // The task returns a Boolean from doInBackground, so the cast holds; the comparison
            // unboxes it.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged==true) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {

        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels the info fetch and drops references; unbinding itself is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status expands again, SAVED loads with
     * a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1609617086_d239fe7c99_PlaylistManager.readStatus(this);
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
        // Saves the scroll position and current track each time the screen leaves the foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before it shows. The track info dialog shows each optional section
     * with its heading and divider only when it has text. The progress dialog starts the fetch for
     * pendingItem: live streams by metadata, asset tracks from an asset file descriptor, and other
     * tracks by stream. Without a pending item it posts the "unable to get info" runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleView.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View heading2 = trackInfoView.findViewById(R.id.album_heading);
                View line2 = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading2 != null)
                        heading2.setVisibility(View.VISIBLE);
                    if (line2 != null)
                        line2.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading2 != null)
                        heading2.setVisibility(View.GONE);
                    if (line2 != null)
                        line2.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View heading3 = trackInfoView.findViewById(R.id.year_heading);
                View line3 = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading3 != null)
                        heading3.setVisibility(View.VISIBLE);
                    if (line3 != null)
                        line3.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading3 != null)
                        heading3.setVisibility(View.GONE);
                    if (line3 != null)
                        line3.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View heading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading4 != null)
                        heading4.setVisibility(View.VISIBLE);
                    if (line4 != null)
                        line4.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading4 != null)
                        heading4.setVisibility(View.GONE);
                    if (line4 != null)
                        line4.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View heading5 = trackInfoView.findViewById(R.id.description_heading);

                View line5 = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading5 != null)
                        heading5.setVisibility(View.VISIBLE);
                    if (line5 != null)
                        line5.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once the view is laid out
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading5 != null)
                        heading5.setVisibility(View.GONE);
                    if (line5 != null)
                        line5.setVisibility(View.GONE);
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            AudioItem item2 = pendingItem;
            if (item2 != null) {
                // A live stream whose URI equals lastBadHtml skips the network task and shows the
                // dialog at once with an empty result.
                if (item2.type.isLiveStream()) { // for live streams, just check the metadata
                    boolean hasBadHtml = isNewBadHtml(item2.uri);
                    if (hasBadHtml) {
                        pendingItem = item2;
                        Podcast_1609617086_d239fe7c99_DownloadListener callback = new Podcast_1609617086_d239fe7c99_DownloadListener(this, item2);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        currentTask = task;
                        task.execute(new String[]{item2.uri});
                    }
                    else {
                        showTrackInfo(item2, DownloadResult.empty());
                    }
                    return;
                }
                pendingItem = item2;
                Podcast_1609617086_d239fe7c99_TrackInfoCallback callback = new Podcast_1609617086_d239fe7c99_TrackInfoCallback(this, item2);
                if (item2.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try {
                        String trackUri = item2.uri;
                        String folderUri = playlist.folder;
                        String uri;
                        // With folder "talks" and track "a.mp3" the asset path is "talks/a.mp3"; a
                        // null or empty folder uses the track URI alone.
                        if (folderUri==null || "".equals(folderUri))
                            uri = trackUri;
                        else
                            uri = folderUri + '/' + trackUri;
                        AssetFileDescriptor afd = getAssets().openFd(uri);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Podcast_1609617086_d239fe7c99_ShowTrackInfo(this, item2));
                    }
                } else {
                    StreamInfoTask task = new StreamInfoTask(callback);
                    currentTask = task;
                    task.execute(new String[]{item2.uri});
                }
            } else {
                if (handler != null) {
                    handler.post(new Podcast_1609617086_d239fe7c99_UnableToGetTrackInfo(this));
                }
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri != null && !uri.equals(lastBadHtml))
            return true;
        else
            return false;
    }

    /**
     * Clears the fetch state at once, then posts the UI work: it closes the progress dialog, fills
     * the info fields and shows the track info dialog. artist, album and year are emptied, so only
     * the title, metadata and description sections appear.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    String metadataText = "";
                    // The result is compared with DownloadResult.empty() by reference. A real
                    // result adds the song title after a blank line and lists online state,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + newline + newline + result.getSongTitle() : item.title;
                        metadataText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = metadataText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            }
            );
        }
    }

    /**
     * Records the pending type and track, then checks storage permission. If it is granted, the
     * sound is set at once and the pending values cleared. If not, a request is made directly, or
     * after a rationale dialog whose OK button makes the request. The type number is the request
     * code that onRequestPermissionsResult matches.
     */
    private void setSoundWithPermission(final int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        int hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1609617086_d239fe7c99.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale clears the pending
                                        // request, so a later result does not act on it.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen for writing settings with
     * REQUEST_CODE_WRITE_SETTINGS. onActivityResult checks again and continues into
     * setSoundWithPermission with the stored values.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this app, so the settings screen opens on
                                // its own entry.
                                intent.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button argument;
     * dismissing the dialog goes to cancelListener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener permissionRequestListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, permissionRequestListener)
            .setNegativeButton(android.R.string.cancel, permissionRequestListener)
            .setOnCancelListener(cancelListener)
            .create();
        alertDialog.show();
    }

    /**
     * On return from the settings screen, a granted permission continues the stored request only
     * when both pending values are set, and a refusal clears them. The result is always passed on
     * to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 match the sound types. A denied or empty grantResults array, as when
     * the request is interrupted, sets nothing. setAsSound reads pendingTrackIndex before the
     * pending values are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Kept separate from the permission request codes 1 to 3 so onActivityResult cannot confuse
     * them.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Reads the play mode, binds the audio service, and starts and binds the cache service, or if
     * it is still bound switches it back to this screen's cache files. It then registers each
     * receiver once, which the null checks ensure.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent start = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, this, AudioService.class);
            start.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent start = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started before binding, so under Android's started-service rules the cache service
            // stays running after onStop unbinds it.
            startService(start);
            bindService(start, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadIfNotFound("Podcast_1609617086_d239fe7c99_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter f = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            f.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            f.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            f.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            f.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            f.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            f.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, f);
        }

        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            f.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            f.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            f.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, f);
        }

        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
            f.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, f);
        }

        if (playlistReceiver == null) {
            IntentFilter f = new IntentFilter(
                    "lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, f);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the sync pass and unbinds audio, then detaches the cache service from the adapter before
     * unbinding and nulling it so rows stop querying it. Last it unregisters every receiver and
     * drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast_1609617086_d239fe7c99_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheService((AudioCacheContract) null);

        // Called while cacheService still refers to the bound service, before it is set to null
        // below.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        stopRefreshSpinner();
    }

    /**
     * Shows the service position on the seek bar and time text. A position of -1 shows as "0:00".
     * It posts itself again on the seek bar every 1000 ms while the service is playing, and stops
     * when playback stops or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar == null)
                    return;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.formatMillis(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                        currentTimeView.setText(timeString);
                }
                else {
                    seekBar.setProgress(position);
                    String timeString = "0:00";
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(timeString);
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Handles the audio service binding. If the service already holds a non-empty copy of the same
     * playlist, that copy replaces this one so both share state. If its list is missing or empty,
     * this playlist is handed over. A different non-empty list is left alone. It then starts a
     * sync pass and handles autoplay once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist cp = audioService.getPlaylist();
                if (cp != null && cp.size() != 0) {
                    if (playlist.isSamePlaylist(cp)) { // same playlist, so use the service's copy
                        playlist = cp;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(cp);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();
                // The auto-play request from the launching intent is acted on once, after binding,
                // then cleared. As in refreshList, it plays only when the service is stopped, or is
                // paused on another playlist.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isCurrentlyPlaying) ) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Unlike autoPlayTrack, this plays track 0 without checking whether the
                    // service is stopped or paused.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            supportInvalidateOptionsMenu(); // change visibility of a menu item
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Switches the cache service to the shared file, loads this screen's file if it is not already
     * loaded, gives the adapter the service and starts a sync pass. It also marks the audio
     * service active when it holds this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadIfNotFound("Podcast_1609617086_d239fe7c99_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(cacheService);

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        // The adapter loses the cache service here, while cacheService itself is cleared only in
        // onStop.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheAccess = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService((AudioCacheContract) null);
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; nothing changes while
     * that view has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

}
