/*
 * An Android screen that shows one episode of a podcast playlist, with play and pause buttons, a
 * seek bar, time labels, a status line and menus to download, cancel, delete, share, rewind and
 * stop. In onStart it binds to AudioService for playback and to AudioCacheService for downloads
 * and saved positions, and in onStop it unbinds from both. It also listens to three families of
 * local broadcasts, and each handler acts only when the broadcast concerns the episode at
 * currentTrackIndex. showTrack fills the views for an index and then reconciles them with cache
 * and service state. Most refreshes go through updateStatusText, refreshMenuItems, updateSeekBar
 * and updatePlayPauseButtons. The seek bar counts milliseconds, and positions are written back to
 * the cache so a later play resumes where the listener left off.
 */
package lk.buddhism.dharmadeshana;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import lk.buddhism.dharmadeshana.AudioService.PlaybackState;

/**
 * Most fields are lazily looked-up views, menu item handles and connection flags. Each one is null
 * or false until the matching lookup, bind or menu creation fills it, and onStop clears several of
 * them again. The playlist object may be replaced by the service's own instance, so index reads on
 * it reflect the service's current track.
 */
public class Podcast_1609617696_75e3e6d281_Episode extends AndromoActivity {

    /**
     * A value of -1 means not yet resolved. onCreate fills it once from
     * ActivityUtils.getActivityIndex, and showTrack passes it to ActivityUtils.getActivityName.
     */
    int colorScheme = -1;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. It differs from
     * playlist.getCurrentIndex(), which tracks the service's track. While it is -1, getCurrentFile
     * returns an empty string, which every broadcast filter rejects.
     */
    private int currentTrackIndex = -1;
    /**
     * Starts as STREAM and is replaced in onStart by the stored preference. startPlayback uses it
     * to decide whether an uncached remote episode is streamed or downloaded first.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Posts the delayed status restore that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * The request flag is set before bindService, so a second onStart cannot bind again while the
     * connection is still pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean audioBindRequested;
    private boolean audioServiceBound;
    private AudioService audioService;

    /**
     * Same request and bound pattern as the audio service flags, used for the cache service
     * connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Created in onCreate. onStart registers all three receivers through it, so onCreate must have
     * run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Visibility phase flipped by statusBlinker on each tick while the time label blinks.
     */
    private boolean statusVisible;

    private int toolbarColor;
    /**
     * Default ARGB text color for the control row. applyTextColor replaces it with the toolbar
     * text color or the theme's text color.
     */
    private int textColor = 0xdfffffff;
    private Podcast_1609617696_75e3e6d281_Episode.PlayClickListener playClickListener = new Podcast_1609617696_75e3e6d281_Episode.PlayClickListener();
    private Podcast_1609617696_75e3e6d281_Episode.PauseClickListener pauseClickListener = new Podcast_1609617696_75e3e6d281_Episode.PauseClickListener();

    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private Playlist playlist;
    /**
     * Gates the download entries in both the options menu and the context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Looks the view up only while the field is null. Callers then use the field directly after a
     * non-null result, and onStop clears the field so the lookup runs again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache's status wins unless it is NONE or the cache service is unbound, and then the
     * caller's fallback is used. For example, a fully downloaded episode that starts playing shows
     * the DOWNLOADED label rather than PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallback) {
        CacheItem.CacheState cacheItemState = audioCacheService != null
                ? audioCacheService.getStatus(file)
                : CacheItem.CacheState.NONE;
        if (cacheItemState != CacheItem.CacheState.NONE) {
            return cacheItemState;
        }
        return fallback;
    }

    /**
     * Handles cache service broadcasts. Each branch returns after handling its action, and every
     * branch that carries a URI or file drops broadcasts for episodes other than the one shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // The length check also screens out the empty string that getCurrentFile returns
                // when no episode is shown, so an empty URI can never match.
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }
                // The progress bar is hidden and the menu is refreshed first, so delete replaces
                // download before the final status label appears.
                hideDownloadProgress();
                refreshMenuItems();
                updateStatusText(CacheItem.CacheState.DOWNLOADED);
                // Stores the live playback position together with the DOWNLOADED state, so the
                // resume point is not lost when the state changes. A position of -1 means the
                // service is not playing or paused on this episode, and then only the state is
                // written.
                if (audioCacheService != null && playlist != null) {
                    int progress = -1;
                    // isCurrentTrackPlaying returns false when audioService is null, so the calls
                    // after the && only run on a bound service that holds this playlist at this
                    // track.
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        progress = audioService.getPosition();
                    }
                    if (progress != -1) {
                        audioCacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                    } else {
                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
                return;
            }

            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // Only the two cache files that this screen selects when the cache service
                // connects trigger a menu refresh. LOADED broadcasts for any other file are
                // ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1609617696_75e3e6d281_cache.dat"))) {
                    refreshMenuItems();
                }
                return;
            }

            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }
                refreshMenuItems();
                return;
            }

            // Treated exactly like DOWNLOADED: the episode is marked downloaded and its live
            // position is kept if it is playing or paused.
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }
                hideDownloadProgress();
                refreshMenuItems();
                updateStatusText(CacheItem.CacheState.DOWNLOADED);
                if (audioCacheService != null && playlist != null) {
                    int progress = -1;
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        progress = audioService.getPosition();
                    }
                    if (progress != -1) {
                        audioCacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                    } else {
                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
                return;
            }

            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }
                // Unlike the downloader's CANCELLED branch, this one leaves the progress bar as it
                // is and only updates the label and menu.
                updateStatusText(CacheItem.CacheState.CANCELLED);
                refreshMenuItems();
                return;
            }

            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }
                // A non-empty error message from the broadcast is shown inside the error_message
                // string. Otherwise the generic ERROR label is used.
                String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
                refreshMenuItems();
                return;
            }

            // STATUS_CHANGE carries the file under FILE rather than FROM_URI, and STATUS holds a
            // CacheState constant name. valueOf throws IllegalArgumentException if the string
            // names no constant.
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (file == null || file.length() <= 0 || !file.equals(getCurrentFile())) {
                    return;
                }
                String status = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
                if (status != null) {
                    CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                    updateStatusText(cacheState);
                    refreshMenuItems();
                }
                return;
            }

            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }
                // The deleted notice stays for 4500 ms. The posted runnable then replaces it with
                // PLAYING or PAUSED from the service, or else with the cache status.
                setStatusText(context.getString(R.string.status_deleted));
                if (handler != null) {
                    // The runnable reads getCurrentFile when it runs, not when it is posted. If
                    // the user has moved to another episode within the 4.5 seconds, the status
                    // shown is that episode's.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    updateStatusText(CacheItem.CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
                                    updateStatusText(CacheItem.CacheState.PAUSED);
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                            } else if (audioCacheService != null) {
                                updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                            }
                            refreshMenuItems();
                        }
                    }, 4500);
                }
                Toast.makeText(Podcast_1609617696_75e3e6d281_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles downloader broadcasts for the shown episode: byte progress, cancellation and errors.
     * Each of these updates the status line, the progress bar and the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }
                // Both extras default to 0. A total of 0 means the size is unknown, so only the
                // byte count is shown and the progress bar is not touched.
                long currentBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);
                if (totalBytes > 0) {
                    setStatusText(TimeFormatter.formatByteProgress(context, currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both byte counts go through the same conversion, so the bar keeps their
                    // ratio. That lets the bar work with the int max and progress that ProgressBar
                    // needs.
                    int progress = TimeFormatter.toProgressValue(currentBytes);
                    int max = TimeFormatter.toProgressValue(totalBytes);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(max);
                        downloadProgress.setProgress(progress);
                        // The bar hides itself once progress reaches max. For example, 5,000,000
                        // of 5,000,000 bytes gives progress equal to max, so the bar becomes GONE.
                        downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                    }
                } else {
                    setStatusText(TimeFormatter.formatByteCount(context, currentBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                refreshMenuItems();
                return;
            }

            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }
                updateStatusText(CacheItem.CacheState.CANCELLED);
                hideDownloadProgress();
                refreshMenuItems();
                return;
            }

            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }
                String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
                hideDownloadProgress();
                refreshMenuItems();
            }
        }
    }

    /**
     * Handles playback broadcasts from AudioService: state changes, position ticks, track changes
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                // Player type 2 is the value this screen writes into the service and into its PLAY
                // intents. Broadcasts with any other type come from another player, and they reset
                // this screen's controls to idle.
                int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");
                // The controls reset to idle unless the broadcast comes from this screen's player
                // type, a playlist is loaded, the service's current index equals the shown index,
                // and the broadcast item matches the playlist's current item.
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != currentTrackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                } else {
                    // valueOf throws if STATE is null or names no PlaybackState, so the service
                    // must send a constant name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);

                    if (playbackState == PlaybackState.Playing) {
                        updateSeekBar();
                        stopTimeBlink();
                        // While playing, a cache status other than NONE is shown in place of
                        // PLAYING, for example DOWNLOADED for a downloaded file.
                        CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        updateStatusText(cacheState);
                    } else if (playbackState == PlaybackState.Paused) {
                        startTimeBlink();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopTimeBlink();
                        CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        updateStatusText(cacheState);
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopTimeBlink();
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(currentTrackIndex);
                            // Buffering is shown only for remote items the cache does not hold. A
                            // cached file is prepared from disk, and the label keeps its previous
                            // text.
                            if (playlistItem != null && playlistItem.isRemote()
                                    && (audioCacheService == null || !audioCacheService.hasFile(playlistItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // The go-to-current-track item is re-evaluated only on Playing, when the
                    // service's track is settled.
                    if (AudioService.PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGoToTrackVisibility();
                    }
                }
                return;
            }

            if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                // Position ticks for other files are ignored. The position is in milliseconds,
                // matching the seek bar max, and it is also saved to the cache so the resume point
                // follows playback.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
                return;
            }

            // This action is registered but changes nothing here; returning keeps it out of the
            // branches below.
            if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
                // Follows the service to its new track, but only when the index actually changes
                // and the service holds this playlist.
                if (newTrackIndex != currentTrackIndex && isServicePlayingPlaylist()) {
                    showTrack(newTrackIndex);
                }
                return;
            }

            // A playback error sets the ERROR label only while the service is bound.
            if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action) && audioService != null) {
                updateStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Binds to AudioService through a ServiceBinder that holds a reference to the service. If that
     * reference yields null, the screen stays unbound and audioServiceBound remains false.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            updateSeekBar();

            // There are four outcomes. An empty service playlist takes ours. A matching playlist
            // is adopted as the service's own instance, so both share indices. A different
            // playlist is replaced only while the service is not preparing, playing or paused. A
            // busy playlist from elsewhere is left alone.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Marks playback as belonging to this screen, which the STATE_CHANGED receiver
                    // checks before updating the controls.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState != PlaybackState.Preparing
                        && servicePlaylist.playbackState != PlaybackState.Playing
                        && servicePlaylist.playbackState != PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The options menu is rebuilt because go-to-current-track depends on which
                // playlist the service now holds.
                supportInvalidateOptionsMenu();
                // If the service is paused on the shown episode, the time label starts blinking
                // right away rather than waiting for the next state broadcast.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex
                        && audioService.state == PlaybackState.Paused) {
                    AudioItem current = playlist.getCurrentItem();
                    if (current != null) {
                        if (current.isSameAs(audioService.getCurrentItem())) {
                            startTimeBlink();
                        }
                    }
                }
                return;
            }

            // With no local playlist, the service's playlist is adopted only if it belongs to this
            // screen, matched by class name or by ownerName as a substring, and its current track
            // is then shown.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0
                    && audioService.getPlayerType() == 2) {
                // activityClassName must match this class exactly, while ownerName only needs to
                // occur inside the class name.
                String activityName = Podcast_1609617696_75e3e6d281_Episode.this.getClass().getName();
                if (activityName.equals(servicePlaylist.activityClassName)
                        || activityName.contains(servicePlaylist.ownerName)) {
                    playlist = servicePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // audioBindRequested is left set, so onStart will not bind again until onStop has
            // unbound and cleared it.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio connection. Here cacheBound is set even if the
            // reference yields null, and the work below is then skipped.
            ServiceBinder binder = ((ServiceBinder) service);
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected first, then the podcast-specific file is
                // passed to loadIfNotFound. The LOADED receiver refreshes the menu for either of
                // these two file names.
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.loadIfNotFound("Podcast_1609617696_75e3e6d281_cache.dat");

                if (playlist != null) {
                    AudioItem current = playlist.getItem(currentTrackIndex);
                    if (current != null) {
                        refreshCacheStatus(current.uri);
                        // When the service holds this playlist at this track, the live position
                        // owns the seek bar. Only otherwise is the position saved in the cache
                        // written to it.
                        boolean serviceIsPlaying = (audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == currentTrackIndex);

                        if (!serviceIsPlaying) {
                            restoreDownloadProgress(current.uri);
                        }
                    }
                    refreshMenuItems();
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Shows exactly one of play and pause when both views exist. The surrounding container's click
     * is pointed at the opposite action, so tapping it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(!isPlaying ? View.VISIBLE : View.GONE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts playback in the stored preference mode, so an uncached remote episode is streamed or
     * downloaded first depending on that setting.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Acts only when the service holds this playlist at the shown track, so pausing from one
     * episode cannot pause another. The cache is marked PAUSED before the PAUSE intent goes to the
     * service.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null
                || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex)) {
            return;
        }

        if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
        }

        Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    // Stops the blinking and leaves the current time shown
    private void stopTimeBlink() {
        if (statusBlinker != null && timeCurrent != null) {
            statusBlinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. stopTimeBlink and
     * onStop make it visible again when the blinking ends.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    private void startTimeBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing, and ends once it is paused or
     * stopped or the service is gone. It draws the position only when the service's track is the
     * shown one. On other tracks it keeps looping without drawing.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null || ((!audioService.isPlaying()) && (!audioService.isPaused()))) {
                return;
            }
            boolean isPlaylistCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isTrackCurrent = (isPlaylistCurrent && audioService.trackIndex == currentTrackIndex);

            if (isTrackCurrent) {
                int progress = audioService.getPosition();
                // A position of 0 or less resets the bar and shows "0:00" rather than formatting
                // it.
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };

    /**
     * Skips ids already in the menu, so the rule-driven adds in onCreateContextMenu never produce
     * duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int resourceId) {
        if (menu.findItem(menuId) == null) {
            menu.add(0, menuId, 0, resourceId);
        }
    }

    /**
     * Clears both the bar and the current-time label, but leaves the bar's max and the total-time
     * label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Returns 0 when the seek bar cannot be found. startPlayback sends this value as SEEK_TO, so
     * playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * The seek bar is looked up again on every call. There are two sources: the live service when
     * it is prepared on the shown track, and otherwise the position saved in the cache. The method
     * then reinstalls the drag listener and syncs the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isPlaylistCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isTrackCurrent = (isPlaylistCurrent && audioService.trackIndex == currentTrackIndex);

        if (audioService.isPrepared() && isTrackCurrent) {
            // The max is set before the progress so the position is not clamped by a max left over
            // from another track.
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getPosition();

            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

            // Starts the once-per-second refresh loop only when audio is actually playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        } else {
            AudioItem current = playlist != null ? playlist.getItem(currentTrackIndex) : null;
            if (audioCacheService != null && current != null) {
                int progress = audioCacheService.getProgress(current.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without a cache service or a valid item, the bar is zeroed while the time label
                // keeps its previous text.
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count. The service seeks only when it holds the shown track.
                // Otherwise the position is just stored, so the next play starts there through
                // getSeekProgress.
                if (fromUser && audioService != null) {
                    boolean isPlaylistCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isTrackCurrent = (isPlaylistCurrent && audioService.trackIndex == currentTrackIndex);
                    if (isTrackCurrent) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause is shown only when the service holds the shown track and is playing. Every other
        // case shows play.
        boolean isTrackPlaying = isTrackCurrent && audioService.isPlaying();
        updatePlayPauseButtons(isTrackPlaying);
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own label.
     */
    private void updateStatusText(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    private void setStatusText(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /**
     * Visible when the service holds this playlist but the shown episode is not the playlist's
     * current one. The menu is invalidated only when the visibility actually changes.
     */
    private void updateGoToTrackVisibility() {
        if (goToCurrentTrackItem != null) {
            boolean wasVisible = goToCurrentTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null &&
                    (currentTrackIndex != -1) &&
                    isServicePlayingPlaylist() && !isCurrentTrack());
            if (wasVisible != shouldBeVisible) {
                goToCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns an empty string when there is no playlist or the index has no item. isCurrentFile
     * and the broadcast filters reject the empty string, so it matches nothing.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(currentTrackIndex);
            if (playlistItem != null) {
                return playlistItem.uri;
            }
        }
        return "";
    }

    private boolean isDownloading(String file) {
        return (audioCacheService != null) &&
                (audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Returns false while the cache service is unbound. Otherwise every state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING may start a download, including NONE, CANCELLED and
     * ERROR.
     */
    private boolean isDownloadable(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(file);
        return !(state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING
                || state == CacheItem.CacheState.DOWNLOADED
                || state == CacheItem.CacheState.PLAYING);
    }

    /**
     * Used for the cancel entries in the options and context menus. Unlike isDownloading, it also
     * accepts QUEUED.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(file);
        return state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares playlists only. isCurrentTrackPlaying adds the test that the service's track index
     * is the shown one.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares against the playlist's current index, which follows the service once the service's
     * instance is adopted.
     */
    private boolean isCurrentTrack() {
        return playlist != null &&
                (playlist.getCurrentIndex() == currentTrackIndex);
    }

    private boolean isCurrentFile(String file) {
        return (file != null) && (file.length() > 0) && (file.equals(getCurrentFile()));
    }

    private boolean isCurrentTrackPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.trackIndex == currentTrackIndex);
    }

    /**
     * Returns NONE while the cache service is unbound, so the callers' state tests treat the
     * episode as not cached.
     */
    private CacheItem.CacheState getCacheState(String file) {
        return audioCacheService != null ?
                audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
    }

    /**
     * There are four paths: a live stream plays at once; a remote file already in the cache plays
     * from there; an uncached remote file streams in STREAM mode; otherwise it is queued for
     * download. The playlist is handed to the service first, so the TRACK_INDEX sent in the intent
     * points into the same list.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem trackInfo = playlist.getItem(currentTrackIndex);
        if (trackInfo == null) {
            return;
        }

        if (trackInfo.isLiveStream()) {
            Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", currentTrackIndex);
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            // The seek bar position becomes the start point and is also saved as the episode's
            // progress. Dragging the bar while stopped therefore chooses where playback begins.
            intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(trackInfo.uri, seekPosition);
            }

            updateStatusText(CacheItem.CacheState.PLAYING);

            startPlaybackService(intent);
            return;
        }

        if (!trackInfo.isLocalFile() && trackInfo.isRemote()) {
            // Without the cache service, whether the file is cached cannot be checked, so playback
            // is refused with a toast.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioCacheService.hasFile(trackInfo.uri)) {
                Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekProgress();
                intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(trackInfo.uri, seekPosition);

                // The label is STREAMING only when the service's current item is this file and it
                // is still being streamed. Otherwise PLAYING is shown.
                CacheItem.CacheState cacheState = audioService != null
                        && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming()
                        ? CacheItem.CacheState.STREAMING
                        : CacheItem.CacheState.PLAYING;
                updateStatusText(cacheState);

                startPlaybackService(intent);
                return;
            }

            if (playMode == PlayMode.STREAM) {
                Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekProgress();
                intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(trackInfo.uri, seekPosition);

                // This is the reverse of the cached case: PLAYING only when the service already
                // plays this file from local storage, and STREAMING otherwise.
                CacheItem.CacheState cacheState = audioService != null
                        && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isPlayingLocalFile()
                        ? CacheItem.CacheState.PLAYING
                        : CacheItem.CacheState.STREAMING;
                updateStatusText(cacheState);

                startPlaybackService(intent);
                return;
            }

            String url = trackInfo.uri;
            // Episodes that are queued, downloading, downloaded or playing are skipped, so
            // repeated taps do not queue a second download.
            if (!isDownloadable(url)) {
                return;
            }

            if (url == null || url.length() <= 0) {
                return;
            }

            if (StorageUtils.isStorageAvailable()) {
                int seekPosition = getSeekProgress();
                audioCacheService.setProgress(trackInfo.uri, seekPosition);

                // Here the second argument is true. The plain download menu entries pass false and
                // send AUTOPLAY false in their intent fallback.
                if (!audioCacheService.requestDownload(url, true)) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The service is started so it outlives the binding, and then bound if needed. When already
     * bound, the seek bar is refreshed at once. Otherwise onServiceConnected does it once the
     * binding arrives.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Writes the saved position for the file into the seek bar. A saved value of 0 or less leaves
     * the bar as it is.
     */
    private void restoreDownloadProgress(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Indexes without an item are ignored, and the shown index changes only after the item is
     * found. The method sets the title, the "x of y" text, the date, the description and the
     * artist rows, then the cache status, progress bar, duration, saved position, menus and live
     * playback state.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem track = playlist.getItem(trackIndex);
        if (track == null) {
            return;
        }

        currentTrackIndex = trackIndex;
        String title = track.title;
        String description = track.description;
        String date = "";

        // A parsed date becomes an abbreviated relative span measured against the current time. A
        // date string the parser cannot read is shown unchanged.
        if (track.date != null && track.date.length() > 0) {
            Date parsed = DateParser.parse(track.date);
            Date now = new Date();
            if (parsed != null) {
                date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = track.date;
            }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        TextView trackIndexView = (TextView) findViewById(R.id.track_text);
        if (currentTrackIndex != -1 && playlist != null) {
            // The position is shown 1-based: index 0 in a playlist of 12 passes 1 and 12 to the
            // x_of_y string.
            String trackIndexText = getString(R.string.x_of_y, (currentTrackIndex + 1), playlist.size());
            if (trackIndexView != null) {
                trackIndexView.setText(trackIndexText);
                trackIndexView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackIndexView != null) {
                trackIndexView.setVisibility(View.GONE);
            }
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A missing description falls back to the no_description string rather than leaving
            // the view empty.
            descriptionView.setText(description == null ? getString(R.string.no_description) : description);
        }

        // The artist string is empty here, so the else branch hides the heading, the divider line
        // and the artist text.
        String artist = "";
        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = (View) findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }
        refreshCacheStatus(track.uri);
        // The download bar stays only while this episode is downloading, so a bar left from the
        // previous episode disappears.
        if (getCacheState(track.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // The item duration is in seconds, and the seek bar works in milliseconds. For example,
        // 1800 s gives a max of 1,800,000. A duration of 0 leaves the previous max and total time.
        if (track.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(track.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(track.duration * 1000);
            }
        }
        // After setMax, so the saved position is not clamped to the old maximum.
        restoreDownloadProgress(track.uri);
        updateGoToTrackVisibility();
        refreshMenuItems();
        // Called last so the live service state of this episode overrides the cached status set
        // above.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityUtils.getActivityName(Podcast_1609617696_75e3e6d281_Episode.this, colorScheme)).append(")");
    }

    /**
     * The title resource name reported to the analytics hooks of the base activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Podcast_1609617696_75e3e6d281_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Podcast Episode";
        return type;
    }

    /**
     * Each start reloads the playlist if needed, shows the saved index or the intent's
     * TRACK_INDEX, and rereads the play mode. It then binds both services unless a bind is already
     * pending, registers the receivers dropped in onStop, and syncs the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1609617696_75e3e6d281_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(Podcast_1609617696_75e3e6d281_Episode.this);

        // The audio service is only bound here. It is started later by startPlaybackService when
        // the user plays. The cache service is started and bound with BIND_IMPORTANT.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadIfNotFound("Podcast_1609617696_75e3e6d281_cache.dat");
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Runs before the services connect on a fresh start. With the audio service still null it
        // returns at once, and the connection callback calls it again.
        updateSeekBar();
    }

    /**
     * Leaves the status text unchanged while the cache service is unbound.
     */
    private void refreshCacheStatus(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            updateStatusText(status);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling, but reads the state straight from the bound service.
     * showTrack uses it so the views are right without waiting for a broadcast.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        // A service on another playlist or track shows this episode as idle, as the
        // STATE_CHANGED receiver does.
        if (!isCurrentTrackPlaying()) {
            updatePlayPauseButtons(false);
            stopTimeBlink();
            return;
        }

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
        PlaybackState playbackState = audioService.getState();

        if (playbackState == PlaybackState.Playing) {
            updateSeekBar();
            stopTimeBlink();
            CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
            updateStatusText(cacheState);
        } else if (playbackState == PlaybackState.Paused) {
            startTimeBlink();
            updateStatusText(CacheItem.CacheState.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            resetSeekBar();
            stopTimeBlink();
            CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
            updateStatusText(cacheState);
        } else if (playbackState == PlaybackState.Preparing) {
            stopTimeBlink();
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(currentTrackIndex);
                if (playlistItem != null && playlistItem.isRemote()
                        && (audioCacheService == null || !audioCacheService.hasFile(playlistItem.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Saves the cache, stops blinking and shows the time, unbinds both services, unregisters all
     * three receivers, and clears cached views so onStart starts from scratch.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is requested while the service reference is still set, before the unbind below
        // nulls it.
        AudioCacheService.requestSave(this, audioCacheService);

        if (statusBlinker != null) {
            statusBlinker.stop();
        }
        if (timeCurrent != null) {
            timeCurrent.setVisibility(View.VISIBLE);
        }

        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next use looks the views up again instead of holding on to old
        // references.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    /**
     * Keeps handles to four menu items so refreshMenuItems and the receivers can change their
     * visibility without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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

        // Hands the inflated menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    /**
     * Recomputes visibility each time the menu is shown. The cancel item here uses
     * isQueuedOrDownloading, so a queued download is cancellable, while refreshMenuItems uses
     * isDownloading for the same item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            goToCurrentTrackItem.setVisible(playlist != null &&
                    audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    (playlist.getCurrentIndex() != -1) &&
                    (playlist.getCurrentIndex() != currentTrackIndex));
        }

        // Download, cancel and delete appear only with downloads enabled, the cache bound and a
        // playlist loaded. Delete appears only for remote items already in the cache.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem playlistItem = playlist.getItem(currentTrackIndex);
            boolean show = playlistItem != null && playlistItem.isRemote()
                    && !audioCacheService.hasFile(file);

            if (downloadItem != null) {
                downloadItem.setVisible(show && isDownloadable(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(show && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(playlistItem != null && playlistItem.isRemote()
                        && audioCacheService.hasFile(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Options menu actions for the shown episode. Download and delete use the bound cache service
     * when available, and otherwise send the same request to it as an intent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }
            case R.id.share:
                // Starts from the screen title and, when an item exists, becomes the item title
                // with optional details and its URI. For example, title "Talk" and artist "A" with
                // no album or date gives "Talk (A) " followed by the URI.
                String shareString = getTitle().toString();
                if (playlist != null) {
                    String itemText = "";
                    AudioItem playlistItem = playlist.getItem(currentTrackIndex);
                    if (playlistItem != null) {
                        String title = playlistItem.title;
                        String artist = playlistItem.artist;
                        String album = playlistItem.album;
                        String date = playlistItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // Details go inside one pair of parentheses: artist, then album, then
                        // formatted date, separated by commas. A date the parser cannot read is
                        // left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date realDate = DateParser.parse(date);
                                    if (realDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, realDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date realDate = DateParser.parse(date);
                                    if (realDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, realDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date realDate = DateParser.parse(date);
                                if (realDate != null) {
                                    title += DateUtils.formatDateTime(this, realDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        title += " ";

                        String url = playlistItem.uri;
                        title += url;
                        itemText = title;
                        shareString = itemText;
                    }
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));
                startActivity(intent);
                return true;

            // With the cache unbound, the same request is sent as a DOWNLOAD intent with AUTOPLAY
            // false, which starts the service if needed.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            // Cancel has no intent fallback, so it does nothing while the cache service is
            // unbound.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;

            // Seeks the service to 0 and saves 0 for the playlist's current item. The visible bar
            // is reset only when the service holds the shown track.
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.preferences:
                Intent prefsIntent = new Intent(Podcast_1609617696_75e3e6d281_Episode.this, PodcastPreferences.class);
                startActivity(prefsIntent);
                return true;

            default:
                result = super.onOptionsItemSelected(item);
                break;

        }


        return result;
    }

    /**
     * Ids for the items that onCreateContextMenu adds by hand, matched in onContextItemSelected.
     */
    private static final int PLAY_MENU_ID = 11;
    private static final int DOWNLOAD_MENU_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ID = 13;
    private static final int STREAM_MENU_ID = 14;
    private static final int PLAY_PREFERRED_MENU_ID = 15;
    private static final int PAUSE_MENU_ID = 16;
    private static final int STOP_MENU_ID = 17;
    private static final int REWIND_MENU_ID = 18;
    private static final int DELETE_MENU_ID = 19;

    /**
     * Builds the long-press menu on the play and pause controls from cache and playback state.
     * Without the cache service or a playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem playlistItem = playlist.getItem(currentTrackIndex);

        // A remote episode not yet cached can offer download-and-play, download, cancel, stream,
        // pause and stop, each under its own condition.
        if (playlistItem != null && playlistItem.isRemote() && !audioCacheService.hasFile(getCurrentFile())) {
            if (downloadEnabled && isDownloadable(getCurrentFile())) {
                addMenuItem(menu, PLAY_MENU_ID, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, DOWNLOAD_MENU_ID, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, CANCEL_DOWNLOAD_MENU_ID, R.string.audio_context_menu_cancel_download);
            }

            CacheItem.CacheState cacheState = getCacheState(getCurrentFile());
            // Streaming is offered only while the episode is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean canStream = (cacheState != CacheItem.CacheState.STREAMING
                    && cacheState != CacheItem.CacheState.DOWNLOADING
                    && cacheState != CacheItem.CacheState.DOWNLOADED
                    && cacheState != CacheItem.CacheState.PLAYING
                    && cacheState != CacheItem.CacheState.PAUSED);

            if (canStream) {
                addMenuItem(menu, STREAM_MENU_ID, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, PAUSE_MENU_ID, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, STOP_MENU_ID, R.string.audio_context_menu_stop);
            }
        } else {
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, PLAY_PREFERRED_MENU_ID, R.string.audio_context_menu_play);
                }
            } else {
                // Play is offered unless the shown track is the one playing. Pause requires it to
                // be playing, and stop requires it to be playing or paused.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, PLAY_PREFERRED_MENU_ID, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE_MENU_ID, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, STOP_MENU_ID, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears only when the seek bar is past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, REWIND_MENU_ID, R.string.audio_context_menu_rewind);
        }

        // Delete appears for any cached file, whatever its playback state.
        if (audioCacheService.hasFile(getCurrentFile())) {
            addMenuItem(menu, DELETE_MENU_ID, R.string.audio_context_menu_delete);
        }

    }

    /**
     * Every custom id reports the item as handled, even when its action does nothing because a
     * service is unbound. Unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        Intent intent;
        switch (item.getItemId()) {
            case PLAY_PREFERRED_MENU_ID:
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                result = true;
                break;

            case STREAM_MENU_ID:
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                result = true;
                break;

            case DOWNLOAD_MENU_ID:
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                result = true;
                break;

            case PLAY_MENU_ID:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(currentTrackIndex);
                    if (playlistItem != null) {
                        // A fresh request code keeps each play PendingIntent distinct, since
                        // PendingIntents that differ only in extras would otherwise match and be
                        // reused. The intent is handed over with the download, together with the
                        // autoplay flag.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast_1609617696_75e3e6d281.createPlayPendingIntent(this,
                                playlist,
                                currentTrackIndex,
                                playlistItem.title,
                                requestCode);
                        if (audioCacheService != null) {
                            // The third argument is true, like the AUTOPLAY extra in the intent
                            // fallback, with the play PendingIntent attached.
                            audioCacheService.download(getCurrentFile(), false, true, playIntent);
                        } else {
                            intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                result = true;
                break;

            case CANCEL_DOWNLOAD_MENU_ID:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                result = true;
                break;

            case PAUSE_MENU_ID:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                result = true;
                break;

            case STOP_MENU_ID:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                result = true;
                break;

            case REWIND_MENU_ID:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        result = true;
                    } else {
                        result = true;
                    }
                } else {
                    result = true;
                }
                break;

            case DELETE_MENU_ID:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                result = true;
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * The new intent replaces the stored one, so a later onStart reads its TRACK_INDEX. The
     * playlist is replaced only when the manager has one, and an index of -1 leaves the shown
     * episode unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1609617696_75e3e6d281_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
        // A background color of -1 means none was supplied, so the control row and header keep
        // their colors. The text color is still applied.
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTextColor(toolbarTextColor);
    }

    /**
     * A text color of -1 resolves the color from the toolbar theme attribute. If that attribute
     * resolves to 0, the previous textColor is kept. The chosen color then tints the play and
     * pause icons and colors five text views.
     */
    private void applyTextColor(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context textStyle = ThemeUtils.getThemedContext(this, theme);
                toolbarTextColor = ThemeUtils.getTextColor(textStyle);
                textColor = toolbarTextColor;
            }
        } else {
            textColor = toolbarTextColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(textColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(textColor);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(textColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(textColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(textColor);
        }

    }

    /**
     * Same visibility rules as onPrepareOptionsMenu, except cancel follows isDownloading. The menu
     * is invalidated only when at least one item actually changed, so frequent progress broadcasts
     * do not rebuild an unchanged menu.
     */
    private void refreshMenuItems() {
        boolean shouldInvalidate = false;
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem playlistItem = playlist.getItem(currentTrackIndex);
            boolean show = playlistItem != null && playlistItem.isRemote()
                    && !audioCacheService.hasFile(file);

            if (downloadItem != null) {
                boolean shouldBeVisible = show && isDownloadable(file);
                boolean isVisible = downloadItem.isVisible();
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    shouldInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean shouldBeVisible = show && isDownloading(file);
                boolean isVisible = cancelDownloadItem.isVisible();
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    shouldInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean shouldBeVisible = playlistItem != null && playlistItem.isRemote()
                        && audioCacheService.hasFile(getCurrentFile());
                boolean isVisible = deleteItem.isVisible();
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    shouldInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                shouldInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                shouldInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                shouldInvalidate = true;
            }
        }
        if (shouldInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * The broadcast manager is created before anything that registers receivers. The control row
     * is then inflated into its stub, the buttons are wired for click and long press, the saved or
     * intent index is shown, and volume keys are pointed at the music stream.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1609617696_75e3e6d281_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than one
            // assigned by the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the stub is inflated, because the play and pause
        // views come from the inflated control layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (colorScheme == -1) {
            colorScheme = ActivityUtils.getActivityIndex(Podcast_1609617696_75e3e6d281_Episode.this, "lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281");
        }
        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState under "Track". It is shown here only
            // when a playlist is already set, and otherwise onStart shows it.
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1609617696_75e3e6d281_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        View layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        // Makes the hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyTextColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The shown index is saved under "Track" so onCreate can restore the same episode after
        // the activity is recreated.
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delayed ad loading calls the same AdManager.loadAd that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        View layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

}
