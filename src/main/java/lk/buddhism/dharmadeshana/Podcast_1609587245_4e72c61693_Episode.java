/*
 * Shows one podcast episode (title, date, description, position bar, and play, pause, download and
 * delete controls) and keeps it in step with two bound services: AudioService for playback and
 * AudioCacheService for downloads and saved positions. onStart loads the playlist, shows the
 * chosen track, binds both services and registers three local broadcast receivers; onStop saves
 * the cache, unbinds and unregisters. The shared state is the playlist, trackIndex (the episode on
 * screen, which may differ from the service's track) and the two service references. Those
 * references arrive asynchronously, so every service call is null-guarded. showTrack does a full
 * refresh, while the receivers, progressUpdater and the seek bar listener apply updates for the
 * shown file.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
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
import lk.buddhism.dharmadeshana.CacheItem.CacheState;

/**
 * Extends AndromoActivity and overrides its hooks for layout, toolbar colors, analytics and parent
 * navigation; the rest of the class is the episode player wiring.
 */
public class Podcast_1609587245_4e72c61693_Episode extends AndromoActivity {
    /**
     * Static, so every instance shares one helper; only isParentReachable reads it.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    /**
     * Stays -1 until onCreate looks up the index of the podcast list activity by its class name.
     */
    int podcastId = -1;
    private AudioServiceReceiver audioStateReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Receives the AudioService binding requested in onStart or startAudioService, and reconciles
     * this screen's playlist with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; if get() gives null, nothing is set
            // and the connected flag stays false.
            ServiceBinder binder = (ServiceBinder) service;
            Podcast_1609587245_4e72c61693_Episode.this.audioService = (AudioService) binder.serviceReference.get();
            if (Podcast_1609587245_4e72c61693_Episode.this.audioService != null) {
                Podcast_1609587245_4e72c61693_Episode.this.audioServiceConnected = true;
                Podcast_1609587245_4e72c61693_Episode.this.setupSeekBar();
                // With a playlist of its own, this screen hands that playlist to the service,
                // marked as player type 2, in two cases: the service has no playlist or an empty
                // one, or it holds a different playlist that is not preparing, playing or paused.
                // When both are the same playlist, the screen adopts the service's instance
                // instead, so the current index and state are shared. A different playlist that is
                // active is left alone, so another episode list keeps playing.
                if (Podcast_1609587245_4e72c61693_Episode.this.playlist != null) {
                    Playlist activePlaylist = Podcast_1609587245_4e72c61693_Episode.this.audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        Podcast_1609587245_4e72c61693_Episode.this.audioService.setPlaylist(Podcast_1609587245_4e72c61693_Episode.this.playlist);
                        Podcast_1609587245_4e72c61693_Episode.this.audioService.playerType = 2;
                    } else if (Podcast_1609587245_4e72c61693_Episode.this.playlist.isSamePlaylist(activePlaylist)) {
                        Podcast_1609587245_4e72c61693_Episode.this.playlist = activePlaylist;
                    } else if (!(activePlaylist.playbackState == PlaybackState.Preparing || activePlaylist.playbackState == PlaybackState.Playing || activePlaylist.playbackState == PlaybackState.Paused)) {
                        Podcast_1609587245_4e72c61693_Episode.this.audioService.setPlaylist(Podcast_1609587245_4e72c61693_Episode.this.playlist);
                        Podcast_1609587245_4e72c61693_Episode.this.audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so onPrepareOptionsMenu can compute the
                    // go-to-track item now that a service exists.
                    Podcast_1609587245_4e72c61693_Episode.this.supportInvalidateOptionsMenu();
                    // When the shown track is the playlist's current one and the service is paused
                    // on that same item, stopBlinking starts the blink timer for the paused look.
                    // Every branch from here returns, so the adoption code below runs only when
                    // this screen had no playlist.
                    if (Podcast_1609587245_4e72c61693_Episode.this.audioService != null && Podcast_1609587245_4e72c61693_Episode.this.playlist.getCurrentIndex() == Podcast_1609587245_4e72c61693_Episode.this.trackIndex && Podcast_1609587245_4e72c61693_Episode.this.audioService.state == PlaybackState.Paused) {
                        AudioItem currentItem = Podcast_1609587245_4e72c61693_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(Podcast_1609587245_4e72c61693_Episode.this.audioService.getCurrentItem())) {
                            Podcast_1609587245_4e72c61693_Episode.this.stopBlinking();
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Without a playlist of its own, the screen adopts a non-empty type-2 playlist
                // from the service when it belongs here. It belongs here when the activity class
                // name equals the playlist's activityClassName or contains its ownerName. The
                // service's current track is then shown.
                Playlist activePlaylist2 = Podcast_1609587245_4e72c61693_Episode.this.audioService.getPlaylist();
                if (activePlaylist2 != null && activePlaylist2.size() > 0 && Podcast_1609587245_4e72c61693_Episode.this.audioService.getPlayerType() == 2) {
                    String myName = Podcast_1609587245_4e72c61693_Episode.this.getClass().getName();
                    if (myName.equals(activePlaylist2.activityClassName) || myName.contains(activePlaylist2.ownerName)) {
                        Podcast_1609587245_4e72c61693_Episode.this.playlist = activePlaylist2;
                        Podcast_1609587245_4e72c61693_Episode.this.showTrack(Podcast_1609587245_4e72c61693_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioBindRequested stays true, so onStart will not bind again; onStop still unbinds
            // because of it and resets both flags.
            Podcast_1609587245_4e72c61693_Episode.this.audioServiceConnected = false;
            Podcast_1609587245_4e72c61693_Episode.this.audioService = null;
        }
    };
    /**
     * Null until onServiceConnected, and null again after a disconnect or onStop; every use checks
     * it first.
     */
    private AudioService audioService;
    private boolean audioServiceConnected;
    /**
     * Set before each bindService call, so onStart does not bind twice while a connection is
     * pending. onStop reads it to know that an unbind is due.
     */
    private boolean audioBindRequested;
    /**
     * The episode list shown here, taken from the playlist manager or adopted from the service. It
     * stays null until onStart, onNewIntent or the service connection finds a loaded one.
     */
    private Playlist playlist;
    /**
     * Index in playlist of the episode on screen, -1 for none. It is saved under Track.
     * getCurrentFile, the menus and the receivers compare against it rather than against the
     * playlist's current index.
     */
    private int trackIndex = -1;
    /**
     * Last toolbar background from onToolbarSwatchReady, applied to the controls and the header.
     */
    private int toolbarColor;
    /**
     * Runs once a second on the seek bar's message queue while the service plays. It updates the
     * bar only when the service is on this playlist and on the shown track. It reposts itself only
     * while isPlaying is true, so a pause or stop ends the loop until setupSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Podcast_1609587245_4e72c61693_Episode.this.seekBar != null && Podcast_1609587245_4e72c61693_Episode.this.audioService != null && (Podcast_1609587245_4e72c61693_Episode.this.audioService.isPlaying() || Podcast_1609587245_4e72c61693_Episode.this.audioService.isPaused())) {
                // Both conditions are needed: with the service on track 3 of this playlist and
                // track 5 on screen, the bar is left alone even though the playlists match.
                boolean isPlaylistPlaying = Podcast_1609587245_4e72c61693_Episode.this.playlist == null ? false : Podcast_1609587245_4e72c61693_Episode.this.playlist.isSamePlaylist(Podcast_1609587245_4e72c61693_Episode.this.audioService.getPlaylist());
                if (isPlaylistPlaying && Podcast_1609587245_4e72c61693_Episode.this.audioService.trackIndex == Podcast_1609587245_4e72c61693_Episode.this.trackIndex) {
                    isPlaylistPlaying = true;
                } else {
                    isPlaylistPlaying = false;
                }
                if (isPlaylistPlaying) {
                    int seekPosition = Podcast_1609587245_4e72c61693_Episode.this.audioService.getPosition();
                    // Positions are in milliseconds; zero or negative values are shown as 0:00.
                    if (seekPosition > 0) {
                        Podcast_1609587245_4e72c61693_Episode.this.seekBar.setProgress(seekPosition);
                        Podcast_1609587245_4e72c61693_Episode.this.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        Podcast_1609587245_4e72c61693_Episode.this.seekBar.setProgress(0);
                        Podcast_1609587245_4e72c61693_Episode.this.setCurrentTime("0:00");
                    }
                }
                // A paused service still gets one refresh above, but no repost.
                if (Podcast_1609587245_4e72c61693_Episode.this.audioService.isPlaying()) {
                    Podcast_1609587245_4e72c61693_Episode.this.seekBar.postDelayed(Podcast_1609587245_4e72c61693_Episode.this.progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Found lazily by getSeekBar or setupSeekBar and cleared in onStop, so the next start looks it
     * up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    /**
     * Flips on each blink tick; when true, the tick makes the time text visible, otherwise
     * invisible.
     */
    private boolean statusBlinkOn;
    // Toggles the current time text on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1609587245_4e72c61693_Episode.this.timeCurrentText != null) {
                // 4 is INVISIBLE rather than GONE, so the text keeps its space and the row does
                // not shift while it blinks.
                Podcast_1609587245_4e72c61693_Episode.this.timeCurrentText.setVisibility(Podcast_1609587245_4e72c61693_Episode.this.statusBlinkOn ? 0 : 4);
                Podcast_1609587245_4e72c61693_Episode.this.statusBlinkOn = !Podcast_1609587245_4e72c61693_Episode.this.statusBlinkOn;
            }
        }
    });
    private TextView statusText;
    /**
     * Read in onCreateOptionsMenu; false removes the share item.
     */
    private boolean shareEnabled = true;
    /**
     * Gates the download entries in the context menu and all three cache items in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Play and pause share one spot; setPlayPauseVisibility shows one of them and sets the other
     * to GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Download bar, found lazily; FileDownloaderReceiver shows it while a download of the shown
     * file is under way.
     */
    private ProgressBar downloadProgress;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Same pending-bind role as audioBindRequested, but for the cache service.
     */
    private boolean cacheBindRequested;
    /**
     * Receives the AudioCacheService binding made in onStart and fills in the cache-dependent
     * parts of the screen that showTrack could not do without the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Podcast_1609587245_4e72c61693_Episode.this.cacheService = (AudioCacheService) binder.serviceReference.get();
            // The bound flag is set even when the reference is null; onStart then neither rebinds
            // nor reloads until onStop clears the flags.
            Podcast_1609587245_4e72c61693_Episode.this.cacheServiceBound = true;
            if (Podcast_1609587245_4e72c61693_Episode.this.cacheService != null) {
                // Selects the shared audio_cache.dat store, then loads the podcast's own cache
                // file if it is not already present. onStart repeats this pair when the binding
                // already exists. A LOADED broadcast for either name makes
                // AudioCacheServiceReceiver refresh the menu.
                Podcast_1609587245_4e72c61693_Episode.this.cacheService.switchTo("audio_cache.dat");
                Podcast_1609587245_4e72c61693_Episode.this.cacheService.loadIfNotFound("Podcast_1609587245_4e72c61693_cache.dat");
                if (Podcast_1609587245_4e72c61693_Episode.this.playlist != null) {
                    AudioItem currentItem = Podcast_1609587245_4e72c61693_Episode.this.playlist.getItem(Podcast_1609587245_4e72c61693_Episode.this.trackIndex);
                    if (currentItem != null) {
                        Podcast_1609587245_4e72c61693_Episode.this.updateCacheStatus(currentItem.uri);
                        // When the service is on this exact track, its live position drives the
                        // bar, so the saved position is restored only in the other case.
                        boolean isPlaylistPlaying = false;
                        if (Podcast_1609587245_4e72c61693_Episode.this.audioService != null && Podcast_1609587245_4e72c61693_Episode.this.playlist.isSamePlaylist(Podcast_1609587245_4e72c61693_Episode.this.audioService.getPlaylist()) && Podcast_1609587245_4e72c61693_Episode.this.audioService.trackIndex == Podcast_1609587245_4e72c61693_Episode.this.trackIndex) {
                            isPlaylistPlaying = true;
                        }
                        if (!isPlaylistPlaying) {
                            Podcast_1609587245_4e72c61693_Episode.this.restoreDownloadProgress(currentItem.uri);
                        }
                    }
                    // Download, cancel and delete visibility depends on the cache service, so the
                    // menu is refreshed once the service arrives.
                    Podcast_1609587245_4e72c61693_Episode.this.updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Podcast_1609587245_4e72c61693_Episode.this.cacheServiceBound = false;
            Podcast_1609587245_4e72c61693_Episode.this.cacheService = null;
        }
    };
    /**
     * Captured in onCreateOptionsMenu and null before the menu exists, so updateGotoTrackItem and
     * updateMenuItems skip them until then.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Receiver fields are non-null only while registered: onStart creates and registers them, and
     * onStop unregisters and nulls them.
     */
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Starting text and icon tint, replaced by applyIconColor with the theme color in onCreate or
     * with the toolbar swatch color.
     */
    private int iconColor = -536870913;
    /**
     * Overwritten from PodcastPreferences in each onStart; the play button and context item 15 use
     * it, while item 14 always streams.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Single listener instances that setPlayPauseVisibility swaps onto the buttons container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Bound to the looper of the thread that constructs the activity; used for the delayed status
     * restore after a delete.
     */
    private final Handler uiHandler = new Handler();

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Returns null when the layout has no seek bar; callers check the result and then use the
     * field directly.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * The cache service's status wins unless it is NONE or the service is unbound; then the
     * fallback is used. For example, a playing track whose cache status is DOWNLOADED shows
     * DOWNLOADED, while one with status NONE shows PLAYING.
     */
    private CacheState resolveCacheState(String file, CacheState fallback) {
        CacheState cs = CacheState.NONE;
        if (this.cacheService != null) {
            cs = this.cacheService.getStatus(file);
        }
        if (cs != CacheState.NONE) {
            return cs;
        }
        return fallback;
    }

    /**
     * A requested color of -1, which is also the int of opaque white, always triggers a theme
     * lookup. The toolbar_theme attribute is resolved and, when found, its themed text color is
     * used; otherwise iconColor keeps its previous value. The color then goes to the play and
     * pause icons and to five text views, each skipped when absent.
     */
    private void applyIconColor(int newColor) {
        if (newColor == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.iconColor = newColor;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's shape from its alpha and replaces all of its colors with
            // iconColor.
            playIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView curText = (TextView) findViewById(R.id.time_current);
        if (curText != null) {
            curText.setTextColor(this.iconColor);
        }
        TextView statText = (TextView) findViewById(R.id.status_text);
        if (statText != null) {
            statText.setTextColor(this.iconColor);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(this.iconColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.iconColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.iconColor);
        }
    }

    /**
     * startService comes first, so the service receives the play intent and keeps running after
     * this screen unbinds. With no connection yet, a bind is requested and onServiceConnected sets
     * up the seek bar; with a connection, the bar is set up now.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!this.audioServiceConnected) {
            this.audioBindRequested = true;
            // Flag 1 is BIND_AUTO_CREATE.
            bindService(intent, this.audioConnection, 1);
            return;
        }
        setupSeekBar();
    }

    /**
     * Skips an id that is already present, so repeated calls never add a second entry; every item
     * goes into group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the status text, and every other state shows its own label. The text
     * view is looked up on first use and again after onStop clears it.
     */
    private void showCacheStatus(CacheState status) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText == null) {
            return;
        }
        if (status == CacheState.STOPPED || status == CacheState.READY) {
            this.statusText.setText("");
        } else {
            this.statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Does nothing unless the playlist exists and trackIndex is valid for it. The playlist goes to
     * a connected service first, then the item's kind picks the route. Local files and assets play
     * at once. A remote, non-live item plays from the cache when cached, streams in STREAM mode,
     * or else is queued for download when canDownload allows. A live stream matches neither
     * branch, so nothing happens for it.
     */
    private void startPlayback(PlayMode playMode2) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }
            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            if (currentItem != null) {
                if (currentItem.isLocalFile() || currentItem.isAsset()) {
                    Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", this.trackIndex);
                    playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                    // The bar position in milliseconds becomes the start point and is also stored
                    // as the cache progress, so playback begins at a restored or dragged position.
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(currentItem.uri, seekTo);
                    }
                    showCacheStatus(CacheState.PLAYING);
                    startAudioService(playIntent);
                } else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
                    if (this.cacheService != null) {
                        if (this.cacheService.isCached(currentItem.uri)) {
                            Intent playIntent2 = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent2.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", this.trackIndex);
                            playIntent2.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                            int seekTo2 = getSeekPosition();
                            playIntent2.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo2);
                            this.cacheService.setProgress(currentItem.uri, seekTo2);
                            // STREAMING is shown only when the service is already on this file and
                            // streaming it; any other case shows PLAYING.
                            showCacheStatus(this.audioService == null || !isCurrentFile(this.audioService.getCurrentItem().uri) || !this.audioService.isStreaming() ? CacheState.PLAYING : CacheState.STREAMING);
                            startAudioService(playIntent2);
                        } else if (playMode2 == PlayMode.STREAM) {
                            Intent playIntent3 = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent3.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", this.trackIndex);
                            playIntent3.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                            int seekTo3 = getSeekPosition();
                            playIntent3.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo3);
                            this.cacheService.setProgress(currentItem.uri, seekTo3);
                            // The reverse test: PLAYING only when the service is already on this
                            // file and playing a local copy, otherwise STREAMING.
                            showCacheStatus(this.audioService == null || !isCurrentFile(this.audioService.getCurrentItem().uri) || !this.audioService.isPlayingLocalFile() ? CacheState.STREAMING : CacheState.PLAYING);
                            startAudioService(playIntent3);
                        } else if (canDownload(currentItem.uri)) {
                            String uri = currentItem.uri;
                            if (uri == null || uri.length() <= 0) {
                                return;
                            }
                            // Storage is checked before the position is saved, so nothing is
                            // recorded when the download cannot start.
                            if (StorageUtils.isStorageAvailable()) {
                                this.cacheService.setProgress(currentItem.uri, getSeekPosition());
                                if (!this.cacheService.requestDownload(uri, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, 1).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, 1).show();
                            }
                        }
                    } else {
                        // Remote items need the cache service to choose between cache, stream and
                        // download, so without it the user only gets this message.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, 1).show();
                    }
                }
            }
        }
    }

    /**
     * The hidden button uses GONE (8), so the visible one takes the shared space. The container's
     * listener follows the same flag, so a tap anywhere on it does what the visible icon shows.
     */
    private void setPlayPauseVisibility(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? 8 : 0);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? 0 : 8);
        }
    }

    /**
     * False with no cache service. Otherwise only QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
     * refuse; any other status, such as CANCELLED or ERROR, allows a new request.
     */
    private boolean canDownload(String file) {
        if (this.cacheService == null) {
            return false;
        }
        CacheState status = this.cacheService.getStatus(file);
        if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED || status == CacheState.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * An index with no item is ignored, and trackIndex keeps its old value. trackIndex is set
     * before anything else because getCurrentFile, the menu updates and syncPlaybackState all read
     * it.
     */
    private void showTrack(int trackIndex2) {
        String articleText;
        if (this.playlist != null) {
            AudioItem track = this.playlist.getItem(trackIndex2);
            if (track != null) {
                this.trackIndex = trackIndex2;
                String title = track.title;
                String description = track.description;
                // A missing or empty date hides the date view. A date DateParser cannot read is
                // shown as written. A parsed date becomes a relative span against now, with minute
                // resolution.
                if (track.date == null || track.date.length() <= 0) {
                    articleText = "";
                } else {
                    Date published = DateParser.parse(track.date);
                    Date now = new Date();
                    if (published != null) {
                        articleText = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
                    } else {
                        articleText = track.date;
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex == -1 || this.playlist == null) {
                    if (trackText != null) {
                        trackText.setVisibility(8);
                    }
                } else if (trackText != null) {
                    // The counter is 1-based: index 0 of a 12-item playlist shows as 1 of 12.
                    trackText.setText(getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())));
                    trackText.setVisibility(0);
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (articleText == null || articleText.length() <= 0) {
                    if (dateText != null) {
                        dateText.setVisibility(8);
                    }
                } else if (dateText != null) {
                    dateText.setText(articleText);
                    dateText.setVisibility(0);
                }
                TextView descText = (TextView) findViewById(R.id.description_text);
                if (descText != null) {
                    // Only null is replaced by the no_description text; an empty description is
                    // shown as empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descText.setText(description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                updateCacheStatus(track.uri);
                // The download bar is hidden unless a download is running. The saved seek position
                // is restored either way, after the maximum below so it is not clamped to the old
                // one.
                if (getCacheState(track.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Durations are in seconds, while the bar works in milliseconds like the service
                // positions, so 1800 s gives a maximum of 1,800,000. A zero duration leaves the
                // previous maximum and total text in place.
                if (track.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(track.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(track.duration * 1000);
                    }
                }
                restoreDownloadProgress(track.uri);
                // Menu visibility and the play, pause and blink state are refreshed last, once
                // trackIndex and the bar reflect the new track.
                updateGotoTrackItem();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityUtils.getActivityName(this, this.podcastId)).append(")");
            }
        }
    }

    /**
     * Compares playlists only: true whatever track the service is on, and whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isDownloading(String file) {
        if (this.cacheService == null) {
            return false;
        }
        return this.cacheService.getStatus(file) == CacheState.DOWNLOADING;
    }

    /**
     * Uses the playlist's own current index, which is the service's once the instance is shared,
     * not the service's trackIndex field.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Unlike isDownloading, a queued file counts too; onPrepareOptionsMenu and the context menu
     * use this wider test for the cancel item.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (this.cacheService == null) {
            return false;
        }
        CacheState status = this.cacheService.getStatus(file);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * True when the service is on this playlist and on the shown track, even if it is paused or
     * stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;
    }

    /**
     * Null or empty names never match, so the empty result getCurrentFile gives without a track
     * cannot match an empty broadcast extra.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * Returns NONE while the cache service is unbound, so showTrack then hides the download bar.
     */
    private CacheState getCacheState(String item_uri) {
        if (this.cacheService != null) {
            return this.cacheService.getStatus(item_uri);
        }
        return CacheState.NONE;
    }

    /**
     * Acts only when the service is on the shown track of this playlist. The cache status becomes
     * PAUSED before the PAUSE action is sent, so the stored status agrees with the request.
     */
    private void pausePlayback() {
        boolean isPlaylistPlaying;
        if (this.audioService != null && this.playlist != null) {
            if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || this.audioService.trackIndex != this.trackIndex) {
                isPlaylistPlaying = false;
            } else {
                isPlaylistPlaying = true;
            }
            if (isPlaylistPlaying) {
                if (this.cacheService != null) {
                    this.cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                }
                startService(new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * The bar's progress in milliseconds, or 0 without a bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusText(String text) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    /**
     * Uri of the episode on screen, not of the playlist's current item; empty when there is no
     * playlist or the index has no item.
     */
    private String getCurrentFile() {
        AudioItem currentItem;
        if (this.playlist == null || (currentItem = this.playlist.getItem(this.trackIndex)) == null) {
            return "";
        }
        return currentItem.uri;
    }

    /**
     * Without the cache service, the status text keeps whatever it showed.
     */
    private void updateCacheStatus(String item_uri) {
        if (this.cacheService != null) {
            showCacheStatus(this.cacheService.getStatus(item_uri));
        }
    }

    /**
     * GONE, so the bar takes no space.
     */
    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(8);
        }
    }

    /**
     * Reads the playback position the cache service stored for the uri, in milliseconds as written
     * by setProgress in this class; a value of zero or less leaves the bar untouched.
     */
    private void restoreDownloadProgress(String item_uri) {
        if (this.cacheService != null) {
            int progress = this.cacheService.getProgress(item_uri);
            if (progress > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Visible only with a connected service, a shown track, the same playlist, and a shown track
     * that is not the playlist's current one. With the service on track 2 and track 5 on screen,
     * it appears. The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        boolean visible;
        if (this.gotoTrackItem != null) {
            boolean hadVisible = this.gotoTrackItem.isVisible();
            if (this.audioService == null || this.trackIndex == -1 || !isPlaylistPlaying()) {
                visible = false;
            } else {
                visible = !isCurrentTrack();
            }
            if (hadVisible != visible) {
                this.gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String total) {
        if (this.timeTotalText == null) {
            this.timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalText != null) {
            this.timeTotalText.setText(total);
        }
    }

    /**
     * Each item is toggled only when its visibility changes, and the menu is invalidated once if
     * any did. Without the cache service or a playlist, all three items hide. For a remote episode
     * that is downloading, download hides (canDownload refuses DOWNLOADING), cancel shows and
     * delete hides; once the episode is cached, only delete shows. downloadsEnabled is not read
     * here, but the invalidation reruns onPrepareOptionsMenu, which applies it.
     */
    private void updateMenuItems() {
        boolean canDownload;
        boolean menuChanged;
        boolean showDownload;
        boolean showDownload2;
        boolean menuChanged2;
        if (this.cacheService == null || this.playlist == null) {
            menuChanged = false;
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                menuChanged = true;
            }
        } else {
            String current_file = getCurrentFile();
            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            if (currentItem == null || !currentItem.isRemote() || this.cacheService.isCached(current_file)) {
                canDownload = false;
            } else {
                canDownload = true;
            }
            menuChanged = false;
            if (this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                if (canDownload && canDownload(current_file)) {
                    showDownload2 = true;
                } else {
                    showDownload2 = false;
                }
                if (visible != showDownload2) {
                    this.downloadItem.setVisible(showDownload2);
                    menuChanged = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean visible2 = this.cancelDownloadItem.isVisible();
                if (canDownload && isDownloading(current_file)) {
                    showDownload = true;
                } else {
                    showDownload = false;
                }
                if (visible2 != showDownload) {
                    this.cancelDownloadItem.setVisible(showDownload);
                    menuChanged = true;
                }
            }
            if (this.deleteItem != null) {
                boolean visible3 = this.deleteItem.isVisible();
                if (currentItem == null || !currentItem.isRemote() || !this.cacheService.isCached(getCurrentFile())) {
                    menuChanged2 = false;
                } else {
                    menuChanged2 = true;
                }
                if (visible3 != menuChanged2) {
                    this.deleteItem.setVisible(menuChanged2);
                    menuChanged = true;
                }
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String current) {
        if (this.timeCurrentText == null) {
            this.timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(current);
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling for the state the service holds right now, used when a
     * track is shown. A service on another track gives the idle look, keeping the restored bar.
     */
    private void syncPlaybackState() {
        if (this.audioService != null) {
            // When the service is on another track or playlist, the screen shows the play icon and
            // a steady, visible time text, and leaves the restored position on the bar.
            if (!isPlayingCurrentTrack()) {
                setPlayPauseVisibility(false);
                startBlinking();
                return;
            }
            // The pause icon shows only while the service is actually playing; paused, stopped and
            // preparing all show play.
            setPlayPauseVisibility(this.audioService.isPlaying());
            PlaybackState playbackState_ = this.audioService.getState();
            if (playbackState_ == PlaybackState.Playing) {
                // setupSeekBar re-reads the live duration and position and restarts
                // progressUpdater.
                setupSeekBar();
                startBlinking();
                showCacheStatus(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
            } else if (playbackState_ == PlaybackState.Paused) {
                // The paused state starts the blink timer through stopBlinking.
                stopBlinking();
                showCacheStatus(CacheState.PAUSED);
            } else if (playbackState_ == PlaybackState.Stopped) {
                // Stopped zeroes the bar and the time text on screen; the position stored in the
                // cache is not changed here.
                resetProgress();
                startBlinking();
                showCacheStatus(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
            } else if (playbackState_ == PlaybackState.Preparing) {
                startBlinking();
                // The buffering text appears only for a remote item that is not in the cache, or
                // when the cache service is unbound.
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                    if (currentItem != null && currentItem.isRemote() && (this.cacheService == null || !this.cacheService.isCached(currentItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Only the on-screen bar and text are reset; the saved cache position is untouched.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again, unlike getSeekBar, so a fresh view after onStop is picked up.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isPlaylistPlaying = this.playlist == null ? false : this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (isPlaylistPlaying && this.audioService.trackIndex == this.trackIndex) {
                isPlaylistPlaying = true;
            } else {
                isPlaylistPlaying = false;
            }
            boolean isSameTrack = isPlaylistPlaying;
            // isPrepared, not isPlaying, picks the live branch, so a prepared but paused player
            // also shows its own duration and position.
            boolean isPlaying = this.audioService.isPrepared();
            if (isPlaying && isSameTrack) {
                // Here the maximum comes from the service in milliseconds, replacing the one
                // showTrack derived from the item's duration.
                this.seekBar.setMax(this.audioService.getDuration());
                int seekPosition = this.audioService.getPosition();
                if (seekPosition > 0) {
                    this.seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = this.audioService.getDuration();
                setTotalTime(total > 0 ? TimeFormatter.formatMillis(total) : "0:00");
                if (this.audioService.isPlaying()) {
                    // The updater is started only while the service plays; when paused, the
                    // position above is shown once.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                // Not live: the bar shows the position the cache service saved for the shown
                // track. The maximum is not set here, so it stays at what showTrack set.
                AudioItem currentItem = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
                if (this.cacheService == null || currentItem == null) {
                    // Without the cache service or an item, only the bar is zeroed; the time text
                    // keeps its value.
                    this.seekBar.setProgress(0);
                } else {
                    int seekPosition2 = this.cacheService.getProgress(currentItem.uri);
                    if (seekPosition2 > 0) {
                        this.seekBar.setProgress(seekPosition2);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition2));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            // The listener is replaced on every call, so only one is attached at a time.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Only user drags count. The service seeks only when it is on the shown track. The
                // time text and the saved cache position for the shown file follow every drag, so
                // dragging on an idle episode sets where startPlayback will begin.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast_1609587245_4e72c61693_Episode.this.audioService != null) {
                        boolean isPlaylistPlaying = Podcast_1609587245_4e72c61693_Episode.this.playlist == null ? false : Podcast_1609587245_4e72c61693_Episode.this.playlist.isSamePlaylist(Podcast_1609587245_4e72c61693_Episode.this.audioService.getPlaylist());
                        if (isPlaylistPlaying && Podcast_1609587245_4e72c61693_Episode.this.audioService.trackIndex == Podcast_1609587245_4e72c61693_Episode.this.trackIndex) {
                            isPlaylistPlaying = true;
                        } else {
                            isPlaylistPlaying = false;
                        }
                        if (isPlaylistPlaying) {
                            Podcast_1609587245_4e72c61693_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast_1609587245_4e72c61693_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (Podcast_1609587245_4e72c61693_Episode.this.cacheService != null) {
                            Podcast_1609587245_4e72c61693_Episode.this.cacheService.setProgress(Podcast_1609587245_4e72c61693_Episode.this.getCurrentFile(), progress);
                        }
                    }
                }
            });
            // The pause icon needs both a playing service and the shown track.
            boolean showPause = this.audioService.isPlaying();
            if (showPause && isSameTrack) {
                showPause = true;
            } else {
                showPause = false;
            }
            setPlayPauseVisibility(showPause);
        }
    }

    /**
     * Starts the blink timer, so the current-time text toggles on each tick; used for the paused
     * state.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stops the blink timer and forces the time text visible. It does nothing while
     * timeCurrentText is still null, since setCurrentTime is what looks it up.
     */
    private void startBlinking() {
        if (this.blinkTimer != null && this.timeCurrentText != null) {
            this.blinkTimer.stop();
            this.timeCurrentText.setVisibility(0);
        }
    }

    /**
     * Returns the podcast activity title from resources; the analytics type below is a fixed
     * string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609587245_4e72c61693_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen under the material key can be reached.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Item ids 11 to 19 match those added in onCreateContextMenu, and any other id goes to the
     * superclass. Every handled id returns true; the stream and play ids do so through the shared
     * tail below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem currentItem;
        switch (item.getItemId()) {
            case 11:
                if (!(this.playlist == null || (currentItem = this.playlist.getItem(this.trackIndex)) == null)) {
                    // A fresh request code from RequestCodes.next() makes this PendingIntent
                    // distinct from earlier ones built from an otherwise equal intent.
                    int uniqueCode = RequestCodes.next();
                    PendingIntent autoPlayIntent = Podcast_1609587245_4e72c61693.buildPlayPendingIntent(this, this.playlist, this.trackIndex, currentItem.title, uniqueCode);
                    if (this.cacheService != null) {
                        this.cacheService.download(getCurrentFile(), false, true, autoPlayIntent);
                        break;
                    } else {
                        Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
                        downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                return true;
            // Download only: the same request without auto-play, sent directly or by intent.
            case 12:
                if (this.cacheService != null) {
                    this.cacheService.requestDownload(getCurrentFile(), false);
                } else {
                    Intent downloadIntent2 = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent2.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
                    downloadIntent2.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(downloadIntent2);
                }
                return true;
            case 13:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Id 14 always streams; id 15 uses the preferred play mode.
            case 14:
                startPlayback(PlayMode.STREAM);
                break;
            case 15:
                startPlayback(this.playMode);
                break;
            // Pause and stop act only on this screen's playback: pause needs the service on the
            // shown track, while stop needs only the same playlist.
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistPlaying()) {
                    startService(new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            // Seeks the service to 0 and zeroes the saved position of the playlist's current item,
            // which is the service's track and may differ from the one shown. The bar is zeroed
            // only when the service is on the shown track.
            case 18:
                if (isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem2 = this.playlist.getCurrentItem();
                        if (currentItem2 != null) {
                            this.cacheService.setProgress(currentItem2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            // Deletes the cached copy of the shown file, directly or by DELETE intent.
            case 19:
                if (this.cacheService != null) {
                    this.cacheService.deleteCache(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the episode controls into the stub, wires the buttons and their long-press menu,
     * restores the saved track index and sets the colors. Showing the track waits for a playlist,
     * which onStart loads.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1609587245_4e72c61693_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Play, pause and their container all open the audio context menu on long press.
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        // -1 means the index has not been looked up yet; it is found through the list activity's
        // class name.
        if (this.podcastId == -1) {
            this.podcastId = ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693");
        }
        if (bundle != null) {
            // The index saved by onSaveInstanceState under Track; onStart shows it once a playlist
            // is available.
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track2 = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1609587245_4e72c61693_PlaylistManager.getLoadedPlaylist();
                showTrack(track2);
            }
        }
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
        // 3 is the music stream, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        // -1 takes the colors from the toolbar theme until the toolbar swatch supplies its own.
        applyIconColor(-1);
    }

    /**
     * Builds the menu only when both the cache service and the playlist are present. A remote
     * episode that is not cached gets download, cancel, stream, pause and stop entries as its
     * states allow. A local or cached episode gets play, pause and stop instead. Rewind and delete
     * are then added for either kind.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AudioItem currentItem;
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.cacheService != null && this.playlist != null) {
                currentItem = this.playlist.getItem(this.trackIndex);
                if (currentItem != null && currentItem.isRemote() && !this.cacheService.isCached(getCurrentFile())) {
                    // Both download entries need downloads enabled and a status that canDownload
                    // accepts.
                    if (downloadsEnabled && canDownload(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String currentFile = getCurrentFile();
                    CacheState status;
                    boolean canStream;
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused.
                    if (this.cacheService != null && (status = this.cacheService.getStatus(currentFile)) != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (this.audioService == null) {
                    // With no service, isPlayingCurrentTrack is false, so play is always added
                    // here and isPlaying is not reached.
                    if (!isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // With a service, play is offered unless this track is already playing; pause
                    // and stop follow the service's state on this track.
                    if (!isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind follows the bar's own position, not the service's.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete appears whenever the shown file is cached, whatever its kind.
                if (this.cacheService.isCached(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps references to the four items whose visibility other methods change. Share is pinned to
     * the action bar with its icon (2 is SHOW_AS_ACTION_ALWAYS); with sharing off, the share item
     * is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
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
        // Stops the blink timer so its runnable no longer toggles the view once the activity is
        // gone.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new episode. setIntent makes later getIntent calls in onStart see
     * the new extras, a loaded playlist replaces the current one, and a given TRACK_INDEX is shown
     * at once.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist p = Podcast_1609587245_4e72c61693_PlaylistManager.getLoadedPlaylist();
            if (p != null) {
                this.playlist = p;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    /**
     * The cache and playback items act and return at once; preferences and share only build an
     * intent, which the shared tail starts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            // Cancel and delete act only on the shown file.
            case R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteCache(getCurrentFile());
                } else {
                    Intent intent2 = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
                    startService(intent2);
                }
                return true;
            // Download without auto-play, sent directly or by intent when the cache service is
            // unbound.
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.requestDownload(getCurrentFile(), false);
                } else {
                    Intent intent3 = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent3.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
                    intent3.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(intent3);
                }
                return true;
            // Jumps to the playlist's current track; an index of -1 or no playlist gives a toast
            // instead.
            case R.id.goto_current_track: {
                int messageRes = 0;
                boolean error = false;
                int idx = -1;
                if (this.playlist != null) {
                    idx = this.playlist.getCurrentIndex();
                    if (idx != -1) {
                        error = false;
                    } else {
                        error = true;
                        messageRes = R.string.no_current_track;
                    }
                } else {
                    messageRes = R.string.error_no_playlist;
                    error = true;
                }
                if (error) {
                    Toast.makeText(this, messageRes, 1).show();
                    return true;
                }
                // showTrack refreshes the whole screen for the found index.
                showTrack(idx);
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Same steps as context item 18.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds text such as T (A, B, date) uri from the shown item's title, artist, album
            // and parsed date, skipping empty parts and a date that does not parse. Without an
            // item, the window title is shared instead. The text goes through the listening_to
            // string into a plain-text SEND intent.
            case R.id.share: {
                String itemName = "";
                String itemTitle = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem currentItem2 = this.playlist.getItem(this.trackIndex);
                    if (currentItem2 != null) {
                        String itemTitle3 = currentItem2.title;
                        String itemArtist = currentItem2.artist;
                        String itemAlbum = currentItem2.album;
                        String published = currentItem2.date;
                        boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                        boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                        boolean hasDate = published != null && published.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle3 = itemTitle3 + " (";
                            if (hasArtist) {
                                itemTitle3 = itemTitle3 + itemArtist;
                                if (hasAlbum) {
                                    itemTitle3 = itemTitle3 + ", " + itemAlbum;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(published);
                                    if (pubDate != null) {
                                        itemTitle3 = itemTitle3 + ", " + DateUtils.formatDateTime(this, pubDate.getTime(), 524304);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle3 = itemTitle3 + itemAlbum;
                                if (hasDate) {
                                    Date pubDate2 = DateParser.parse(published);
                                    if (pubDate2 != null) {
                                        itemTitle3 = itemTitle3 + ", " + DateUtils.formatDateTime(this, pubDate2.getTime(), 524304);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate3 = DateParser.parse(published);
                                if (pubDate3 != null) {
                                    itemTitle3 = itemTitle3 + DateUtils.formatDateTime(this, pubDate3.getTime(), 524304);
                                }
                            }
                            itemTitle3 = itemTitle3 + ")";
                        }
                        itemName = itemTitle3 + " " + currentItem2.uri;
                        // Only an item at trackIndex replaces the window title.
                        itemTitle = itemName;
                    }
                }
                // The SEND intent is started directly, with no chooser.
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, itemTitle));
                break;
            }
            // Stops only when the service holds this playlist.
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    startService(new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs when the menu is built or invalidated. Go-to-track shows when the service has this
     * playlist and the playlist's current index is set and differs from the shown one. The cache
     * items follow updateMenuItems' rules plus the downloadsEnabled gate, and here cancel also
     * covers queued files.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoTrackItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.gotoTrackItem.setVisible(false);
            } else {
                boolean playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int current_track = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(playlistPlaying && current_track != -1 && current_track != this.trackIndex);
            }
        }
        if (!downloadsEnabled || this.cacheService == null || this.playlist == null) {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        } else {
            String current_file = getCurrentFile();
            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            boolean canDownload = currentItem != null && currentItem.isRemote() && !this.cacheService.isCached(current_file);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(canDownload && canDownload(current_file));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(current_file));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(currentItem != null && currentItem.isRemote() && this.cacheService.isCached(getCurrentFile()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves trackIndex under Track for onCreate to read back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", this.trackIndex);
    }

    /**
     * Order matters: first the playlist is loaded and the track shown, then the services are bound
     * and the receivers registered, then setupSeekBar runs. The services connect later, so this
     * first showTrack works without them, and the connection callbacks fill in the playback and
     * cache details.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast_1609587245_4e72c61693_PlaylistManager.getLoadedPlaylist();
        }
        if (this.playlist != null) {
            // A saved or previous index wins; otherwise the launching intent's TRACK_INDEX is
            // used, and -1 shows nothing.
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent2 = getIntent();
                if (intent2 != null) {
                    int track = intent2.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }
        this.playMode = PodcastPreferences.getPlayMode(this);
        // The audio service is only bound here, without startService; start requests come from the
        // play, pause and stop actions.
        if (!this.audioServiceConnected && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent i = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
            i.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(i, this.audioConnection, 1);
        }
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            // The cache service is both started and bound; flags 65 include BIND_AUTO_CREATE.
            Intent intent3 = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent3);
            bindService(intent3, this.cacheConnection, 65);
        } else if (this.cacheServiceBound && this.cacheService != null) {
            this.cacheService.switchTo("audio_cache.dat");
            this.cacheService.loadIfNotFound("Podcast_1609587245_4e72c61693_cache.dat");
        }
        // Each receiver is registered only while its field is null, so a repeated onStart cannot
        // register it twice. All three use LocalBroadcastManager, so only broadcasts sent through
        // it inside this process arrive.
        if (this.audioStateReceiver == null) {
            IntentFilter filter3 = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            filter3.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter3.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            filter3.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            filter3.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.audioStateReceiver = new AudioServiceReceiver();
            if (this.audioStateReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioStateReceiver, filter3);
            }
        }
        if (this.fileDownloadReceiver == null) {
            IntentFilter filter2 = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
            filter2.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
            filter2.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
            filter2.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.fileDownloadReceiver = new FileDownloaderReceiver();
            if (this.fileDownloadReceiver != null) {
                this.broadcastManager.registerReceiver(this.fileDownloadReceiver, filter2);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
        // Runs even before the services connect; with no service it only finds the bar.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving comes first, while cacheService still holds the bound reference that is nulled
        // below.
        AudioCacheService.requestSave(this, this.cacheService);
        // Unbinding is needed whether the connection finished or was only requested; the flags are
        // reset so the next onStart binds again.
        if (this.audioServiceConnected || this.audioBindRequested) {
            unbindService(this.audioConnection);
            this.audioServiceConnected = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound || this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }
        if (this.audioStateReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioStateReceiver);
            this.audioStateReceiver = null;
        }
        if (this.fileDownloadReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.fileDownloadReceiver);
            this.fileDownloadReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The cached views are dropped so setupSeekBar and the status helpers look them up again
        // after a restart.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no color: the existing backgrounds stay. The foreground still
        // goes to applyIconColor, where -1 falls back to the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout buttonHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonHolder != null) {
                buttonHolder.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout episodeHolder = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHolder != null) {
                episodeHolder.setBackgroundColor(this.toolbarColor);
            }
        }
        applyIconColor(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // Plays with the preferred mode, which each onStart reads again.
            Podcast_1609587245_4e72c61693_Episode.this.startPlayback(Podcast_1609587245_4e72c61693_Episode.this.playMode);
            Podcast_1609587245_4e72c61693_Episode.this.getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // pausePlayback itself checks that the service is on the shown track.
            Podcast_1609587245_4e72c61693_Episode.this.pausePlayback();
        }
    }

    /**
     * Handles the playback broadcasts from AudioService: state, position, track change and error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");
                // The state applies only when it comes from a type-2 player, the playlist's
                // current index is the shown track, and the broadcast item is the playlist's
                // current item. Otherwise the screen shows the idle look and zeroes the bar. With
                // the service starting track 4 while track 6 is shown, track 6 shows 0:00.
                if (playerType != 2 || Podcast_1609587245_4e72c61693_Episode.this.playlist == null || currentItem == null || Podcast_1609587245_4e72c61693_Episode.this.playlist.getCurrentIndex() != Podcast_1609587245_4e72c61693_Episode.this.trackIndex || !currentItem.isSameAs(Podcast_1609587245_4e72c61693_Episode.this.playlist.getCurrentItem())) {
                    Podcast_1609587245_4e72c61693_Episode.this.resetProgress();
                    Podcast_1609587245_4e72c61693_Episode.this.setPlayPauseVisibility(false);
                    Podcast_1609587245_4e72c61693_Episode.this.startBlinking();
                    return;
                }
                // valueOf needs the exact name of a PlaybackState constant; a null or unknown name
                // throws.
                PlaybackState playbackState = PlaybackState.valueOf(status);
                Podcast_1609587245_4e72c61693_Episode.this.setPlayPauseVisibility(playbackState == PlaybackState.Playing);
                if (playbackState == PlaybackState.Playing) {
                    Podcast_1609587245_4e72c61693_Episode.this.setupSeekBar();
                    Podcast_1609587245_4e72c61693_Episode.this.startBlinking();
                    Podcast_1609587245_4e72c61693_Episode.this.showCacheStatus(Podcast_1609587245_4e72c61693_Episode.this.resolveCacheState(Podcast_1609587245_4e72c61693_Episode.this.getCurrentFile(), CacheState.PLAYING));
                } else if (playbackState == PlaybackState.Paused) {
                    Podcast_1609587245_4e72c61693_Episode.this.stopBlinking();
                    Podcast_1609587245_4e72c61693_Episode.this.showCacheStatus(CacheState.PAUSED);
                } else if (playbackState == PlaybackState.Stopped) {
                    Podcast_1609587245_4e72c61693_Episode.this.resetProgress();
                    Podcast_1609587245_4e72c61693_Episode.this.startBlinking();
                    Podcast_1609587245_4e72c61693_Episode.this.showCacheStatus(Podcast_1609587245_4e72c61693_Episode.this.resolveCacheState(Podcast_1609587245_4e72c61693_Episode.this.getCurrentFile(), CacheState.STOPPED));
                } else if (playbackState == PlaybackState.Preparing) {
                    Podcast_1609587245_4e72c61693_Episode.this.startBlinking();
                    if (Podcast_1609587245_4e72c61693_Episode.this.playlist != null) {
                        AudioItem currentItem2 = Podcast_1609587245_4e72c61693_Episode.this.playlist.getItem(Podcast_1609587245_4e72c61693_Episode.this.trackIndex);
                        if (currentItem2 != null && currentItem2.isRemote() && (Podcast_1609587245_4e72c61693_Episode.this.cacheService == null || !Podcast_1609587245_4e72c61693_Episode.this.cacheService.isCached(currentItem2.uri))) {
                            Podcast_1609587245_4e72c61693_Episode.this.setStatusText(Podcast_1609587245_4e72c61693_Episode.this.getString(R.string.buffering));
                        }
                    }
                }
                // Go-to-track is refreshed only on Playing.
                if (playbackState == PlaybackState.Playing) {
                    Podcast_1609587245_4e72c61693_Episode.this.updateGotoTrackItem();
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                String file2 = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                // Positions for other files are dropped; for the shown file, the bar, the time
                // text and the saved cache position all follow.
                if (Podcast_1609587245_4e72c61693_Episode.this.isCurrentFile(file2)) {
                    int seek_pos = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    if (Podcast_1609587245_4e72c61693_Episode.this.getSeekBar() != null) {
                        Podcast_1609587245_4e72c61693_Episode.this.seekBar.setProgress(seek_pos);
                        Podcast_1609587245_4e72c61693_Episode.this.setCurrentTime(TimeFormatter.formatMillis(seek_pos));
                    }
                    if (Podcast_1609587245_4e72c61693_Episode.this.cacheService != null) {
                        Podcast_1609587245_4e72c61693_Episode.this.cacheService.setProgress(file2, seek_pos);
                    }
                }
            } else if (!"lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // NOW_PLAYING_TEXT_CHANGED is received but needs no update, so the negated test
                // above keeps it out of this block.
                if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
                    int track = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
                    // Shows the service's new track of this playlist unless it is already shown.
                    if (track != Podcast_1609587245_4e72c61693_Episode.this.trackIndex && Podcast_1609587245_4e72c61693_Episode.this.isPlaylistPlaying()) {
                        Podcast_1609587245_4e72c61693_Episode.this.showTrack(track);
                    }
                } else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action) && Podcast_1609587245_4e72c61693_Episode.this.audioService != null) {
                    // Playback errors show only while the service is bound.
                    Podcast_1609587245_4e72c61693_Episode.this.showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Follows direct file downloads; every action is ignored unless its uri is the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast_1609587245_4e72c61693_Episode.this.getCurrentFile())) {
                    long progress_bytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
                    long total_bytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);
                    // A known total gives both a progress text and a bar, with both byte counts
                    // converted by TimeFormatter.toProgressValue; the bar shows while progress is
                    // below the total and hides at completion. An unknown total of 0 gives only a
                    // byte count.
                    if (total_bytes > 0) {
                        Podcast_1609587245_4e72c61693_Episode.this.setStatusText(TimeFormatter.formatByteProgress(context, progress_bytes, total_bytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress_seconds = TimeFormatter.toProgressValue(progress_bytes);
                        int total_seconds = TimeFormatter.toProgressValue(total_bytes);
                        if (Podcast_1609587245_4e72c61693_Episode.this.downloadProgress == null) {
                            Podcast_1609587245_4e72c61693_Episode.this.downloadProgress = (ProgressBar) Podcast_1609587245_4e72c61693_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast_1609587245_4e72c61693_Episode.this.downloadProgress != null) {
                            Podcast_1609587245_4e72c61693_Episode.this.downloadProgress.setMax(total_seconds);
                            Podcast_1609587245_4e72c61693_Episode.this.downloadProgress.setProgress(progress_seconds);
                            Podcast_1609587245_4e72c61693_Episode.this.downloadProgress.setVisibility(progress_seconds < total_seconds ? 0 : 8);
                        }
                    } else {
                        Podcast_1609587245_4e72c61693_Episode.this.setStatusText(TimeFormatter.formatByteCount(context, progress_bytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The download items change with the status, so the menu is refreshed on each
                    // progress update.
                    Podcast_1609587245_4e72c61693_Episode.this.updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri2 = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri2 != null && uri2.length() > 0 && uri2.equals(Podcast_1609587245_4e72c61693_Episode.this.getCurrentFile())) {
                    Podcast_1609587245_4e72c61693_Episode.this.showCacheStatus(CacheState.CANCELLED);
                    Podcast_1609587245_4e72c61693_Episode.this.hideDownloadProgress();
                    Podcast_1609587245_4e72c61693_Episode.this.updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri3 = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri3 != null && uri3.length() > 0 && uri3.equals(Podcast_1609587245_4e72c61693_Episode.this.getCurrentFile())) {
                    String error_message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                    // A message from the downloader is shown in full; without one, the generic
                    // ERROR label is used.
                    if (error_message == null || error_message.length() <= 0) {
                        Podcast_1609587245_4e72c61693_Episode.this.showCacheStatus(CacheState.ERROR);
                    } else {
                        Podcast_1609587245_4e72c61693_Episode.this.setStatusText(context.getString(R.string.error_message, error_message));
                    }
                    Podcast_1609587245_4e72c61693_Episode.this.hideDownloadProgress();
                    Podcast_1609587245_4e72c61693_Episode.this.updateMenuItems();
                }
            }
        }
    }

    /**
     * Follows cache events; apart from LOADED, each event is acted on only for the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                String filename2 = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // Only the two cache files this screen selects trigger a menu refresh, since their
                // contents decide the cached and download states.
                if (filename2 != null && (filename2.equals("audio_cache.dat") || filename2.equals("Podcast_1609587245_4e72c61693_cache.dat"))) {
                    Podcast_1609587245_4e72c61693_Episode.this.updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(Podcast_1609587245_4e72c61693_Episode.this.getCurrentFile())) {
                    Podcast_1609587245_4e72c61693_Episode.this.updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from_uri2 = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (from_uri2 != null && from_uri2.length() > 0 && from_uri2.equals(Podcast_1609587245_4e72c61693_Episode.this.getCurrentFile())) {
                    // Completion hides the download bar, refreshes the menu and shows DOWNLOADED.
                    Podcast_1609587245_4e72c61693_Episode.this.hideDownloadProgress();
                    Podcast_1609587245_4e72c61693_Episode.this.updateMenuItems();
                    Podcast_1609587245_4e72c61693_Episode.this.showCacheStatus(CacheState.DOWNLOADED);
                    if (Podcast_1609587245_4e72c61693_Episode.this.cacheService != null && Podcast_1609587245_4e72c61693_Episode.this.playlist != null) {
                        int seek_progress = -1;
                        if (Podcast_1609587245_4e72c61693_Episode.this.audioService != null && Podcast_1609587245_4e72c61693_Episode.this.isPlayingCurrentTrack() && (Podcast_1609587245_4e72c61693_Episode.this.audioService.isPlaying() || Podcast_1609587245_4e72c61693_Episode.this.audioService.isPaused())) {
                            seek_progress = Podcast_1609587245_4e72c61693_Episode.this.audioService.getPosition();
                        }
                        // Stores the service's live position with the DOWNLOADED status, so a
                        // later cached play resumes there. The position is -1 when the service is
                        // not playing or paused on this track; then just the status is set.
                        if (seek_progress != -1) {
                            Podcast_1609587245_4e72c61693_Episode.this.cacheService.setProgressWithStatus(from_uri2, seek_progress, CacheState.DOWNLOADED);
                        } else {
                            Podcast_1609587245_4e72c61693_Episode.this.cacheService.setStatus(from_uri2, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                String from_uri3 = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (from_uri3 != null && from_uri3.length() > 0 && from_uri3.equals(Podcast_1609587245_4e72c61693_Episode.this.getCurrentFile())) {
                    // The deleted note shows first. 4500 ms later the status returns to PLAYING,
                    // PAUSED or the cache status, and the menu is refreshed. The runnable reads
                    // the fields when it runs, so if onStop has nulled the services by then, only
                    // the menu refresh has an effect, and it hides the cache items.
                    Podcast_1609587245_4e72c61693_Episode.this.setStatusText(context.getString(R.string.status_deleted));
                    if (Podcast_1609587245_4e72c61693_Episode.this.uiHandler != null) {
                        Podcast_1609587245_4e72c61693_Episode.this.uiHandler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (Podcast_1609587245_4e72c61693_Episode.this.audioService != null) {
                                    if (Podcast_1609587245_4e72c61693_Episode.this.audioService.isPlaying()) {
                                        Podcast_1609587245_4e72c61693_Episode.this.showCacheStatus(CacheState.PLAYING);
                                    } else if (Podcast_1609587245_4e72c61693_Episode.this.audioService.isPaused()) {
                                        Podcast_1609587245_4e72c61693_Episode.this.showCacheStatus(CacheState.PAUSED);
                                    } else if (Podcast_1609587245_4e72c61693_Episode.this.cacheService != null) {
                                        Podcast_1609587245_4e72c61693_Episode.this.showCacheStatus(Podcast_1609587245_4e72c61693_Episode.this.cacheService.getStatus(Podcast_1609587245_4e72c61693_Episode.this.getCurrentFile()));
                                    }
                                } else if (Podcast_1609587245_4e72c61693_Episode.this.cacheService != null) {
                                    Podcast_1609587245_4e72c61693_Episode.this.showCacheStatus(Podcast_1609587245_4e72c61693_Episode.this.cacheService.getStatus(Podcast_1609587245_4e72c61693_Episode.this.getCurrentFile()));
                                }
                                Podcast_1609587245_4e72c61693_Episode.this.updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1609587245_4e72c61693_Episode.this, context.getString(R.string.downloaded_file_deleted), 1).show();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from_uri4 = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (from_uri4 != null && from_uri4.length() > 0 && from_uri4.equals(Podcast_1609587245_4e72c61693_Episode.this.getCurrentFile())) {
                    // A cancelled cache download shows CANCELLED and refreshes the menu.
                    Podcast_1609587245_4e72c61693_Episode.this.showCacheStatus(CacheState.CANCELLED);
                    Podcast_1609587245_4e72c61693_Episode.this.updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                String from_uri5 = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (from_uri5 != null && from_uri5.length() > 0 && from_uri5.equals(Podcast_1609587245_4e72c61693_Episode.this.getCurrentFile())) {
                    String error_message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                    // As with downloader errors, a supplied message wins over the generic label.
                    if (error_message == null || error_message.length() <= 0) {
                        Podcast_1609587245_4e72c61693_Episode.this.showCacheStatus(CacheState.ERROR);
                    } else {
                        Podcast_1609587245_4e72c61693_Episode.this.setStatusText(context.getString(R.string.error_message, error_message));
                    }
                    Podcast_1609587245_4e72c61693_Episode.this.updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(Podcast_1609587245_4e72c61693_Episode.this.getCurrentFile())) {
                    String status = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
                    if (status != null) {
                        // valueOf requires the STATUS extra to be the exact name of a CacheState
                        // constant; otherwise it throws.
                        Podcast_1609587245_4e72c61693_Episode.this.showCacheStatus(CacheState.valueOf(status));
                        Podcast_1609587245_4e72c61693_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Answers false to the base class's custom window color query.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
