/*
 * Shows one episode of a podcast playlist and controls its playback and its offline copy. The
 * activity binds to AudioService for playback and to AudioCacheService for download state, stored
 * positions and files. It listens to local broadcasts from the player, the cache and
 * FileDownloader, and uses them to keep the seek bar, time texts, status line, play/pause buttons
 * and menu items in step. onStart binds both services and registers the receivers; onStop saves
 * the cache and undoes all of this, so every service and receiver field may be null at other
 * times. Most checks compare the shown currentTrackIndex and playlist with what the service holds.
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

public class Podcast_1609617198_732419dbf5_Episode extends AndromoActivity {
    /**
     * Cache file of this feed. On connection the cache service first switches to
     * DEFAULT_CACHE_FILE_NAME and is then given this name through loadIfNotFound. A LOADED
     * broadcast that names either file refreshes the menu items.
     */
    private static final String CACHE_FILE_NAME = "Podcast_1609617198_732419dbf5_cache.dat";
    private static final String DEFAULT_CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * Bundle key for currentTrackIndex. onSaveInstanceState writes it and onCreate reads it back.
     */
    private static final String KEY_TRACK_INDEX = "Track";
    /**
     * Passed to ActivityUtils.getActivityIndex in onCreate to fill resourceId when it is still -1.
     */
    private static final String FEED_CLASS_NAME = "lk.buddhism.dharmadeshana.Podcast_1609617198_732419dbf5";
    /**
     * Player-type tag that is set on the audio service and sent in play and start intents. A
     * STATE_CHANGED broadcast with another type is treated as not concerning this screen. The
     * service's playlist is adopted only when the service reports this type.
     */
    private static final int PLAYER_TYPE_PODCAST = 2;
    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu. When it is false, the
     * download entries are hidden in both menus.
     */
    private static boolean downloadEnabled = true;
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Local item ids for the context menu. onCreateContextMenu adds them through addMenuItem and
     * onContextItemSelected matches them.
     */
    private static final int CONTEXT_MENU_DOWNLOAD =           11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY =      12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD =    13;
    private static final int CONTEXT_MENU_PLAY_STREAM =        14;
    private static final int CONTEXT_MENU_PLAY =               15;
    private static final int CONTEXT_MENU_PAUSE =              16;
    private static final int CONTEXT_MENU_STOP =               17;
    private static final int CONTEXT_MENU_REWIND =             18;
    private static final int CONTEXT_MENU_DELETE =             19;
    /**
     * Error action from the player. AudioServiceReceiver handles it by showing the ERROR status.
     */
    private static final String LOCAL_BROADCAST_ERROR = "lk.buddhism.dharmadeshana.broadcast.ERROR";

    private AudioService audioService;
    /**
     * playerConnected becomes true only after onServiceConnected receives a live service.
     * playerBinding marks a bindService call that onStop must still undo, whether or not the
     * connection ever arrived.
     */
    private boolean playerConnected;
    private boolean playerBinding;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * cacheConnected becomes true on connection even when the service reference is empty.
     * cacheBinding plays the same role for the cache service that playerBinding plays for the
     * player.
     */
    private boolean cacheConnected;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private static final String LOCAL_BROADCAST_POSITION = "lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED";
    private static final String LOCAL_BROADCAST_NOW_PLAYING_TEXT = "lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED";
    /**
     * Visibility that the next blink tick gives the current-time text. The ticker flips it on each
     * tick.
     */
    private boolean textBlinkVisible;
    /**
     * Last background colour received in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Created in onCreate. onStart and onStop need it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * Playlist being browsed. It stays null until it is taken from the playlist manager or adopted
     * from the audio service.
     */
    private Playlist playlist;
    int resourceId = -1;                                // Resource ID is lazy loaded
    /**
     * Index into playlist of the episode on screen, or -1 while none is shown. Only showTrack and
     * the saved-state restore in onCreate change it.
     */
    private int currentTrackIndex = -1;
    /**
     * onCreateOptionsMenu uses this to decide whether the share item is kept and pinned to the
     * toolbar, or removed.
     */
    private boolean showShare = true;
    /**
     * Play mode used by the play button and by the context menu's Play item. onStart reloads it
     * from PodcastPreferences.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Items taken from the inflated options menu so their visibility can be changed without
     * inflating again. They stay null until onCreateOptionsMenu runs.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View fields are filled lazily by the methods that use them. onStop clears seekBar and
     * statusText so they are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Handler on the main thread. It runs the delayed status restore after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Fallback colour kept when the toolbar theme attribute does not resolve. Each
     * applyAccentColor call overwrites it with the colour it applied.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Listeners shared by the play and pause buttons. updateControls also swaps them on the
     * buttons container, so a tap there toggles between play and pause.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the one the
     * service holds, or adopts the service's playlist when this screen has none. On disconnect it
     * drops the reference.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If get() yields null, the method returns here and the connection stays marked as not
            // connected.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }

            playerConnected = true;
            // Runs before the playlist is reconciled, so the seek bar first reflects whatever the
            // service held at the moment of connection.
            setupSeekBar();
            if (playlist != null) {
                // If the service already holds the same playlist, use its copy. Otherwise hand our
                // playlist to the service unless it is busy with another one.

                final Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() != 0) {
                    if (playlist.isSamePlaylist(temp)) {
                        playlist = temp;
                    } else {
                        // Example: the service is Playing another feed, so this condition is
                        // false. The service keeps that playlist and this screen keeps its own.
                        if (temp.playbackState != AudioService.PlaybackState.Preparing
                                && temp.playbackState != AudioService.PlaybackState.Playing
                                && temp.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE_PODCAST;
                        }
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                }

                // Menu visibility depends on the service and playlist state that was just settled,
                // so the menu is rebuilt.
                supportInvalidateOptionsMenu();

                // If the player is paused on this same track, blink the time display.

                if (audioService != null
                        && playlist.getCurrentIndex() == currentTrackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    final AudioItem currentTrack = playlist.getCurrentItem();
                    if (currentTrack != null
                            && currentTrack.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }

            } else {

                // We don't have a playlist, so try to load the current playlist from the player service.

                final Playlist temp = audioService.getPlaylist();
                // With no playlist of its own, the activity adopts the service's playlist only if
                // that playlist is non-empty, belongs to the podcast player type, and was created
                // for this activity. Its class name must match exactly or contain the playlist's
                // ownerName.
                if (temp != null && temp.size() > 0
                        && audioService.getPlayerType() == PLAYER_TYPE_PODCAST) {
                    // The name test is exact equality with activityClassName, or a substring
                    // match: an ownerName that appears anywhere in this class's full name is
                    // enough.
                    final String activityClassName = Podcast_1609617198_732419dbf5_Episode.this.getClass().getName();
                    if (activityClassName.equals(temp.activityClassName) || activityClassName.contains(temp.ownerName)) {
                        playlist = temp;
                        // showTrack then fills the whole screen for the service's current track
                        // and syncs the buttons with the player.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // playerBinding is left as it is, so onStop still unbinds after a lost connection.
            playerConnected = false;
            audioService = null;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects the cache files and refreshes the
     * status, stored progress and menu for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Marked connected even when get() returned null; the null check that follows, and
            // every later cacheService check, cover that case.
            cacheConnected = true;
            if (cacheService != null) {
                // switchTo runs before loadIfNotFound. onStart repeats the same pair when the
                // service is already connected.
                cacheService.switchTo(DEFAULT_CACHE_FILE_NAME);
                cacheService.loadIfNotFound(CACHE_FILE_NAME);
                // If we have a playlist, update the status display and restore the progress bar for the current track.
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {
                        updateStatus(currentItem.uri);
                        // Restore the progress bar unless the player is already playing this same
                        // playlist and track. Then it will display the current progress instead.
                        boolean isThisTrackPlaying = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == currentTrackIndex;
                        if (!isThisTrackPlaying) {
                            restoreProgress(currentItem.uri);
                        }
                    }
                    // The menu items depend on cacheService, which has only now become available.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheService = null;
        }
    };
    /**
     * Play button action. It plays the shown track in the preferred playMode, which can mean
     * playing at once, streaming or queueing a download.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Pause button action. pausePlayback does nothing unless the service is on this playlist and
     * track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
    // Toggles the visibility of the current time display while blinking.
    private BlinkTimer ticker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks that arrive before the time view is found are skipped, and the flag is not
            // flipped on them.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Prefers a known cache state over the caller's default: a state of NONE, or no cache service
     * at all, yields defaultState. Example: a playing item whose cache state is DOWNLOADED shows
     * DOWNLOADED, while one whose state is NONE shows PLAYING.
     */
    private CacheItem.CacheState resolveStatus(final String url, final CacheItem.CacheState defaultState) {
        final CacheItem.CacheState cacheState = cacheService != null ? cacheService.getStatus(url) : CacheItem.CacheState.NONE;
        return cacheState != CacheItem.CacheState.NONE ? cacheState : defaultState;
    }

    /**
     * A requestedColor of -1 means use the text colour of the toolbar theme, or keep the current
     * accentColor if the attribute resolves to 0. The chosen colour is stored, tinted onto the
     * play and pause icons with SRC_IN, and set on the time, status, track and date texts. Views
     * that are missing are skipped.
     */
    private void applyAccentColor(final int requestedColor) {
        int color;
        if (requestedColor == -1) {
            final int attr = ThemeUtils.resolveAttribute(this, lk.buddhism.dharmadeshana.R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            } else {
                color = accentColor;
            }
        } else {
            color = requestedColor;
        }
        accentColor = color;

        final ImageView play = (ImageView) findViewById(lk.buddhism.dharmadeshana.R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(lk.buddhism.dharmadeshana.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeCurrent = (TextView) findViewById(lk.buddhism.dharmadeshana.R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        final TextView status = (TextView) findViewById(lk.buddhism.dharmadeshana.R.id.status_text);
        if (status != null) {
            status.setTextColor(accentColor);
        }

        final TextView timeTotal = (TextView) findViewById(lk.buddhism.dharmadeshana.R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }

        final TextView trackText = (TextView) findViewById(lk.buddhism.dharmadeshana.R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }

        final TextView dateText = (TextView) findViewById(lk.buddhism.dharmadeshana.R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * startService runs before binding, so the service is also started. A started service keeps
     * running after this activity unbinds in onStop. When the service is already bound, only the
     * seek bar is refreshed.
     */
    private void startAndBindService(final Intent serviceIntent) {
        startService(serviceIntent);
        if (!playerConnected)  {
            // Service is not bound yet
            playerBinding = true;
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Service is already bound, so just update the display.
            setupSeekBar();
        }
    }

    /**
     * Adds the item only when the menu has no item with that id yet, so several calls for the same
     * id add it once.
     */
    private static void addMenuItem(final ContextMenu menu, final int id, final int titleId) {
        final MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, 0, titleId);
        }
    }

    /**
     * STOPPED and READY both show an empty status line; every other state shows its own label.
     */
    private void showStatus(final CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(lk.buddhism.dharmadeshana.R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Finds the progress bar on first use; if the layout has no such view, nothing happens.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(lk.buddhism.dharmadeshana.R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The bar is visible only while progressBytes is less than totalBytes. Example: 400 of 1000
     * shows it 40% full; 1000 of 1000, or 0 of 0, hides it.
     */
    private void setDownloadProgress(final int progressBytes, final int totalBytes) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(lk.buddhism.dharmadeshana.R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(totalBytes);
            downloadProgress.setProgress(progressBytes);
            downloadProgress.setVisibility(progressBytes < totalBytes ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only DOWNLOADING counts here; an item that is QUEUED returns false.
     */
    private boolean isDownloading(final String url) {
        if (cacheService == null) {
            return false;
        }
        final CacheItem.CacheState state = cacheService.getStatus(url);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * False without a cache service. The cancel entries in onPrepareOptionsMenu and
     * onCreateContextMenu use it, so a queued item can also be cancelled from there.
     */
    private boolean isQueuedOrDownloading(final String url) {
        if (cacheService == null) {
            return false;
        }
        final CacheItem.CacheState state = cacheService.getStatus(url);
        return state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Determines whether to enable the "Download" menu item.
     */
    private boolean canDownload(final String url) {
        // Nothing is offered without a cache service. Otherwise any state outside QUEUED,
        // DOWNLOADING, DOWNLOADED and PLAYING allows a download, for example NONE, CANCELLED or
        // ERROR.
        if (cacheService == null) {
            return false;
        }
        final CacheItem.CacheState state = cacheService.getStatus(url);
        return state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Without a bound cache service the previous status text stays.
     */
    private void updateStatus(final String url) {
        if (cacheService != null) {
            final CacheItem.CacheState state = cacheService.getStatus(url);
            showStatus(state);
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whichever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * A null or empty url never matches. This keeps the empty string that getCurrentUrl returns
     * when no track is shown from matching an empty broadcast value.
     */
    private boolean isCurrentItem(final String url) {
        return url != null
                && url.length() > 0
                && url.equals(getCurrentUrl());
    }

    /**
     * Incremental form of onPrepareOptionsMenu. Each item is changed only when its required
     * visibility differs, and the menu is invalidated once if anything changed. Without a cache
     * service or playlist, all three items are hidden.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (cacheService != null && playlist != null) {
            final String currentUrl = getCurrentUrl();
            final AudioItem currentItem = playlist.getItem(currentTrackIndex);
            // This shared gate hides the download and cancel items unless the shown item is
            // downloadable and has no stored file yet.
            final boolean isVisible = currentItem != null && currentItem.isDownloadable() && !cacheService.hasFile(currentUrl);

            if (downloadItem != null) {
                final boolean current = downloadItem.isVisible();
                // Download needs the shared gate and a state that canDownload allows.
                final boolean required = isVisible && canDownload(currentUrl);
                if (current != required) {
                    downloadItem.setVisible(required);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                final boolean current = cancelDownloadItem.isVisible();
                // Cancel needs the shared gate and a DOWNLOADING state.
                final boolean required = isVisible && isDownloading(currentUrl);
                if (current != required) {
                    cancelDownloadItem.setVisible(required);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                final boolean current = deleteItem.isVisible();
                // Delete uses the opposite gate: the item is downloadable and a stored file
                // exists.
                final boolean required = currentItem != null && currentItem.isDownloadable() && cacheService.hasFile(currentUrl);
                if (current != required) {
                    deleteItem.setVisible(required);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        // A single invalidation lets onPrepareOptionsMenu evaluate the whole menu again.
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Synchronizes the buttons and status of this activity with the current state of the player. The player
     * state is stored in the instance of the audio service.
     */
    private void syncPlayerState() {
        // Nothing can be synced before the audio service connects.
        if (audioService == null) {
            return;
        }
        // A service on another playlist or track shows this track as not playing, like the
        // STATE_CHANGED receiver does.
        if (!isCurrentTrackPlaying()) {
            updateControls(false);
            stopBlinking();
            return;
        }

        // From here on the service is on this playlist and track. The branches below match
        // onPlaybackStateChanged, so a state that arrives by broadcast and one that is read
        // directly display the same way.
        updateControls(audioService.isPlaying());
        final AudioService.PlaybackState state = audioService.getState();

        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            // A cached state such as DOWNLOADED or STREAMING is shown in place of PLAYING.
            showStatus(resolveStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            showStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            showStatus(resolveStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
        } else {
            // In the Preparing state, 'buffering' is shown only for a downloadable item that has
            // no stored file. Any other state leaves the status line as it is.
            if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (cacheService == null || !cacheService.hasFile(currentItem.uri)) {
                            showStatusText(getString(lk.buddhism.dharmadeshana.R.string.buffering));
                        }
                    }
                }

            }
        }
    }

    /**
     * Moves the seek bar to 0 and shows 0:00. The total time and the seek bar maximum are kept.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(lk.buddhism.dharmadeshana.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Makes the time text visible again, so stopping mid-blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (ticker != null && currentTimeText != null) {
            ticker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (ticker != null) {
            ticker.start();
        }
    }

    /**
     * Position of the seek bar in milliseconds, or 0 when there is no seek bar. playEpisode sends
     * it as the SEEK_TO extra and stores it as progress.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Restores the progress (position) of the specified URL from the cache service and
     * updates the current time and progress bar.
     */
    private void restoreProgress(final String url) {
        // Without a cache service the display keeps its current values.
        if (cacheService != null) {
            final int progressMs = cacheService.getProgress(url);
            // Only update the display if a position has been stored for this item.
            if (progressMs > 0 && getSeekBar() != null) {
                seekBar.setProgress(progressMs);
                setCurrentTime(TimeFormatter.formatMillis(progressMs));
            }
        }
    }

    /**
     * The item is visible when the service holds this playlist and the shown track differs from
     * the playlist's current index. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoMenu() {
        if (gotoTrackItem != null) {
            final boolean isVisible = gotoTrackItem.isVisible();
            final boolean shouldBeVisible = audioService != null && currentTrackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (isVisible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * When isPlaying is true, pause is shown, play is hidden, and taps on the buttons container go
     * to pause. When it is false, the opposite applies.
     */
    private void updateControls(final boolean isPlaying) {

        if (playButton == null) {
            playButton = (ImageButton) findViewById(lk.buddhism.dharmadeshana.R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(lk.buddhism.dharmadeshana.R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(lk.buddhism.dharmadeshana.R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Compares the shown index with the playlist's own current index. That index can differ from
     * the service's trackIndex, which isCurrentTrackPlaying uses.
     */
    private boolean isCurrentTrack() {
        return playlist != null
                && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * True only when the service holds this playlist and is on the shown track, whatever its
     * playback state.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == currentTrackIndex;
    }

    /**
     * Returns NONE when no cache service is bound.
     */
    private CacheItem.CacheState getCacheStatus(final String url) {
        return cacheService != null ? cacheService.getStatus(url) : CacheItem.CacheState.NONE;
    }

    /**
     * Returns an empty string when there is no playlist or no item at the shown index; callers
     * compare broadcast urls against this value.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing for a null url, or when the cache service or the playlist is missing.
     */
    private void updateCacheStatus(final String url, final CacheItem.CacheState status) {
        if (url != null && cacheService != null && playlist != null) {
            // Set the cache status, together with the player position if the player is playing or
            // paused on this track.
            final int progressMs = isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
            // -1 means the player has no position for this track, and then only the status is
            // stored.
            if (progressMs != -1) {
                // Example: the service is paused on this track at 65000 ms, so DOWNLOADED is
                // stored together with position 65000. If another track is playing, only the
                // status changes.
                cacheService.setProgressWithStatus(url, progressMs, status);
            } else {
                cacheService.setStatus(url, status);
            }
        }
    }

    /**
     * Same test as isCurrentTrackPlaying, so a pause request while the service is on another track
     * is ignored.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex) {
            // Cache the status of this audio file as PAUSED:
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }
            // Then send a pause intent to the player service.
            final Intent pauseIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            // startService delivers the PAUSE action even when the binding has not completed.
            startService(pauseIntent);
        }
    }

    /**
     * Entry point for play actions. The service first gets this playlist, the podcast type and the
     * active flag. Local files and assets play at once. A remote, downloadable, non-live item
     * plays from storage if a file is stored, streams in STREAM mode, or is otherwise queued for
     * download. Each path stores the seek position as progress before acting.
     */
    private void playEpisode(final PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            // Make sure our playlist is sent to the audio service.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PODCAST;
                audioService.setActive(true);
            }

            // Now either stream or download and play the episode:
            final AudioItem currentItem = playlist.getItem(currentTrackIndex);
            if (currentItem != null) {
                if (currentItem.isLocalFile() || currentItem.isAsset()) {
                    final Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                    final int seekTo = getSeekPosition();
                    playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setProgress(currentItem.uri, seekTo);
                    }
                    showStatus(CacheItem.CacheState.PLAYING);
                    startAndBindService(playIntent);
                } else if (!currentItem.isLiveStream() && currentItem.isDownloadable()) {
                    if (cacheService != null) {
                        if (cacheService.hasFile(currentItem.uri)) {
                            // The file has been downloaded, so play from storage.
                            final Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                            final int seekTo = getSeekPosition();
                            playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(currentItem.uri, seekTo);
                            // If the service's current item is this url and it is streaming,
                            // STREAMING is shown; otherwise PLAYING is shown.
                            showStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAndBindService(playIntent);
                        } else if (playMode == PlayMode.STREAM) {
                            // The user has chosen to stream, so stream the audio.
                            final Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                            final int seekTo = getSeekPosition();
                            playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(currentItem.uri, seekTo);
                            // The reverse case: if the service is already playing this item from a
                            // local file, PLAYING is shown instead of STREAMING.
                            showStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAndBindService(playIntent);
                        } else if (canDownload(currentItem.uri)) {
                            // The user has chosen to download: queue the download so that when it is complete the audio
                            // player will start.
                            final String fromUri = currentItem.uri;
                            // An empty url is never queued.
                            if (fromUri != null && fromUri.length() > 0) {
                                // Make sure the external storage is available:
                                if (StorageUtils.isStorageAvailable()) {
                                    // Stores the seek position first, so it can be restored once
                                    // the file is available.
                                    cacheService.setProgress(currentItem.uri, getSeekPosition());
                                    // A false result means the request was not accepted, and the
                                    // user is told with a toast.
                                    if (!cacheService.requestDownload(fromUri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // The external storage is not available. Let the user know.
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Without a bound cache service the stored-file test cannot be made, so
                        // the user is told instead.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(lk.buddhism.dharmadeshana.R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(lk.buddhism.dharmadeshana.R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Polls the service once a second while it is playing. A paused player gets a single update
     * and then the loop ends. A null seekBar, as left by onStop, also ends it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar == null) {
                return;
            }
            // Only update while the player is playing or paused.
            if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isThisTrack = isThisPlaylist && audioService.trackIndex == currentTrackIndex;

                if (isThisTrack) {
                    // Sync the seekbar position to the player position and update the time display
                    final int position = audioService.getPosition();
                    // A position of 0 or less is displayed as 0:00.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Only continue the timer if the player is currently playing, otherwise let it stop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Applies a state from a STATE_CHANGED broadcast that concerns the shown track. The display
     * rules are the same as in syncPlayerState.
     */
    private void onPlaybackStateChanged(final AudioService.PlaybackState state) {
        updateControls(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            showStatus(resolveStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            showStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            showStatus(resolveStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
        } else {
            if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (cacheService == null || !cacheService.hasFile(currentItem.uri)) {
                            showStatusText(getString(lk.buddhism.dharmadeshana.R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609617198_732419dbf5_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Creates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Keeps the four items whose visibility changes later; onPrepareOptionsMenu and
        // updateMenuItems set them.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(lk.buddhism.dharmadeshana.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Every time the menu is prepared, all visibility is computed again from scratch.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int playingIndex = playlist.getCurrentIndex();
                // Example: the playlist's current index is 3 while track 5 is shown, so the item
                // appears. If track 3 is shown, or the index is -1, it is hidden.
                gotoTrackItem.setVisible(isSamePlaylist && playingIndex != -1 && playingIndex != currentTrackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && cacheService != null && playlist != null) {
            final String currentUrl = getCurrentUrl();
            final AudioItem currentItem = playlist.getItem(currentTrackIndex);
            final boolean isVisible = currentItem != null && currentItem.isDownloadable() && !cacheService.hasFile(currentUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(isVisible && canDownload(currentUrl));
            }
            if (cancelDownloadItem != null) {
                // Here the cancel item appears for QUEUED as well as for DOWNLOADING.
                cancelDownloadItem.setVisible(isVisible && isQueuedOrDownloading(currentUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && cacheService.hasFile(currentUrl));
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
    public boolean onOptionsItemSelected(final MenuItem item) {
        int messageId;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop applies only when the service holds this playlist.
                if (isPlaylistPlaying()) {
                    intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    // Rewinds whatever track the service plays in this playlist and stores 0 as
                    // that item's progress. The seek bar is reset only if that track is also the
                    // one shown.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setProgress(item2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    final int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        // This break skips the toast. Both other paths reach the toast with
                        // messageId set.
                        break;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                break;
            case R.id.download:
                if (cacheService != null) {
                    // Download without autoplay. When the cache service is not bound, the same
                    // request is sent as an intent with AUTOPLAY false.
                    cacheService.requestDownload(getCurrentUrl(), false);
                } else {
                    // The cache service is not connected to this activity so send it an intent. The intent will be processed
                    // asynchronously by the cache service.
                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    cacheService.cancelDownload(getCurrentUrl());
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUrl());
                } else {
                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.share:
                // The share text is built as title (artist, album, date) url, keeping only the
                // parts that are present. Example: title 'Talk', album 'Part 1', a date that
                // parses, and no artist give 'Talk (Part 1, <date>) <url>'. Without a playlist,
                // the activity title is used on its own.
                String videoName = "";
                final String activityTitle = getTitle().toString();
                String dateString = "";
                String artist = "";
                String subTitle = "";
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {
                        videoName = currentItem.title;
                        artist = currentItem.artist;
                        subTitle = currentItem.album;
                        dateString = currentItem.date;

                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasSubTitle = subTitle != null && subTitle.length() > 0;
                        final boolean hasDate = dateString != null && dateString.length() > 0;

                        if (hasArtist || hasSubTitle || hasDate) {
                            videoName += " (";
                            if (hasArtist) {
                                videoName += artist;
                                if (hasSubTitle) {
                                    videoName += ", " + subTitle;
                                }
                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out of the text.
                                    final Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        videoName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasSubTitle) {
                                videoName += subTitle;
                                if (hasDate) {
                                    final Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        videoName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                final Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    videoName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            videoName += ")";
                        }
                        videoName += " ";
                        videoName += currentItem.uri;
                    }
                } else {
                    videoName = activityTitle;
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The built text is placed into the listening_to string and sent as plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, videoName));
                startActivity(sendIntent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (null == menu) {
            return;
        }
        menu.setHeaderTitle(lk.buddhism.dharmadeshana.R.string.audio_context_menu_title);

        // Without a bound cache service or a playlist, only the header title is set.
        if (cacheService != null && playlist != null) {

            final AudioItem currentItem = playlist.getItem(currentTrackIndex);
            // A remote item that is not yet stored gets download, stream, cancel, pause and stop
            // entries, as its state allows. Any other item gets play, pause and stop.
            if (currentItem != null && currentItem.isDownloadable() && !cacheService.hasFile(getCurrentUrl())) {
                if (downloadEnabled && canDownload(getCurrentUrl())) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                if (cacheService != null) {
                    final CacheItem.CacheState cacheState = cacheService.getStatus(getCurrentUrl());
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = cacheState != CacheItem.CacheState.STREAMING
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING
                            && cacheState != CacheItem.CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // isCurrentTrackPlaying is false when there is no service, so this branch adds
                // Play in every case.
                if (audioService == null) {
                    // No service connected, so show only the play menu option
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        // Already playing this track
                    } else {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // Service connected, so show play, pause and stop menu options
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        // Already playing this track
                    } else {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears once the shown seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            if (cacheService.hasFile(getCurrentUrl())) {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles context menu clicks for the play controls.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case CONTEXT_MENU_PLAY_STREAM:
                // The user has chosen to stream, regardless of the default playback mode.
                playEpisode(PlayMode.STREAM);
                break;
            case CONTEXT_MENU_PLAY:
                // The user has chosen to play, using the default playback mode. See the playEpisode method for details.
                playEpisode(playMode);
                break;
            case CONTEXT_MENU_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_MENU_STOP:
                if (isPlaylistPlaying()) {
                    final Intent stopIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        // Queue the download so that when it is complete the audio player will start and play the file.
                        final int requestId = RequestCodes.next();
                        final PendingIntent pendingIntent = Podcast_1609617198_732419dbf5.getPlayPendingIntent(this, playlist, currentTrackIndex, item.title, requestId);
                        if (cacheService != null) {
                            cacheService.download(getCurrentUrl(), false, true, pendingIntent);
                        } else {
                            // The cache service is not connected to this activity so send it an intent. The intent will be processed
                            // asynchronously by the cache service.
                            final Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                            downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        // This break leads to the analytics call after the switch. A missing
                        // playlist or item returns without it.
                        break;
                    }
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD_ONLY:
                if (cacheService != null) {
                    cacheService.requestDownload(getCurrentUrl(), false);
                } else {
                    // The cache service is not connected to this activity so send it an intent. The intent will be processed
                    // asynchronously by the cache service.
                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case CONTEXT_MENU_REWIND:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            cacheService.setProgress(item.uri, 0);
                        }
                    }
                    if (getSeekBar() != null
                            && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case CONTEXT_MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUrl());
                } else {
                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached only by the stream, play and download-and-play cases; every other case returns
        // directly.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // setIntent makes later getIntent calls, such as the one in onStart, see this intent. The
        // playlist manager's current playlist replaces ours only when it is not null.
        if (intent != null) {
            setIntent(intent);
            final Playlist playlist2 = Podcast_1609617198_732419dbf5_PlaylistManager.getCurrentPlaylist();
            if (playlist2 != null) {
                playlist = playlist2;
            }
            // Without a TRACK_INDEX extra, the shown track stays.
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // If we don't have a playlist, use the most recent one from the playlist manager.
        if (playlist == null) {
            // Taken from the playlist manager only when none is held, so a playlist already
            // adopted from the service or from a new intent is kept.
            playlist = Podcast_1609617198_732419dbf5_PlaylistManager.getCurrentPlaylist();
        }

        // Show the current track index...
        if (playlist != null) {
            // An index other than -1, such as one restored from saved state, takes precedence over
            // the intent extra.
            if (this.currentTrackIndex != -1) {
                // If we have a saved state, use that one.
                showTrack(this.currentTrackIndex);
            } else {
                // Otherwise use the track index from the intent extra, if any.
                final Intent intent = getIntent();
                if (intent != null) {
                    final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Reload the play mode in case the preferences have changed.
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio player service.
        if (!playerConnected && !playerBinding) {
            // playerBinding blocks a second bindService while the first is still pending. Both
            // flags are cleared in onStop, which also unbinds a still pending bind.
            playerBinding = true;
            // The player service is only bound here, with BIND_AUTO_CREATE. startAndBindService
            // starts it later, when playback begins.
            final Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the audio cache service:
        if (!cacheConnected && !cacheBinding) {
            // The cache service is both started and bound; BIND_IMPORTANT raises its priority
            // while it is bound.
            cacheBinding = true;
            final Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && cacheService != null) {
            cacheService.switchTo(DEFAULT_CACHE_FILE_NAME);
            cacheService.loadIfNotFound(CACHE_FILE_NAME);
        }

        // Register for broadcasts from the audio player service.

        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            intentFilter.addAction(LOCAL_BROADCAST_NOW_PLAYING_TEXT);
            intentFilter.addAction(LOCAL_BROADCAST_POSITION);
            intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            intentFilter.addAction(LOCAL_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register for broadcasts from FileDownloader so that we can show the progress.

        if (downloadReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
        }

        // Register for broadcasts from AudioCacheService.

        if (cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Returns early while the audio service is not yet connected; onServiceConnected calls it
        // again later.
        setupSeekBar();
    }

    @Override
    public void onStop() {

        super.onStop();

        // The save runs before the cacheService reference is cleared below.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinds even when a bind is still pending, then resets the flags so the next onStart
        // binds again.
        if (playerConnected || playerBinding) {
            unbindService(playerConnection);
            playerConnected = false;
            playerBinding = false;
            audioService = null;
        }

        if (cacheConnected || cacheBinding) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so both views are looked up again after a restart. A null seekBar also stops
        // progressUpdater.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // -1 is saved when no track was shown; onCreate reads the value back.
        bundle.putInt(KEY_TRACK_INDEX, currentTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1609617198_732419dbf5_activity_title);

        // Use the player controls ViewStub to load or inflate the layout.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            final View inflated;
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id of the inflated layout's root instead of assigning a new one.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Get the button controls to set themselves up and set global references.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // A long press on the play button, the pause button or the buttons view opens the
            // context menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (resourceId == -1) {
            resourceId = ActivityUtils.getActivityIndex(this, FEED_CLASS_NAME);
        }

        // Restore the current track index...
        if (savedInstanceState != null) {
            // Restores the index saved under KEY_TRACK_INDEX. onStart shows that track once a
            // playlist is set.
            currentTrackIndex = savedInstanceState.getInt(KEY_TRACK_INDEX);
            if (playlist != null && currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }

        // Use the track index from the intent extra together with the most recent playlist.
        if (playlist != null && currentTrackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1609617198_732419dbf5_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyAccentColor use the text colour of the toolbar theme.
        applyAccentColor(-1);
    }

    @Override
    public void onDestroy() {
        // Stops the blink ticker so it does not keep toggling the view after the activity is
        // destroyed.
        if (ticker != null) {
            ticker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Gets the navigation parent class names from the array resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    /**
     * Handles the player broadcasts that onStart registers for: state changes, position,
     * now-playing text, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {

                final String stateName = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                final int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                final AudioItem playingItem = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");

                // This event is only relevant to us if it is for the podcast player, it relates
                // to this activity's playlist, and it relates to this activity's current track number.

                if (playerType == PLAYER_TYPE_PODCAST
                        && playlist != null
                        && playingItem != null
                        && playlist.getCurrentIndex() == currentTrackIndex
                        && playingItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs the STATE extra to hold the name of a PlaybackState constant;
                    // it throws for null or for an unknown name.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateName));
                    final boolean isPlaying = AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing;
                    if (isPlaying) {
                        updateGotoMenu();
                    }
                } else {
                    // A state change for another player type, playlist or track shows this track
                    // as idle: seek bar at 0, play button shown, no blinking.
                    resetProgress();
                    updateControls(false);
                    stopBlinking();
                }

            } else if (LOCAL_BROADCAST_POSITION.equals(action)) {
                final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (isCurrentItem(fromUri)) {
                    // Example: a SEEK_POSITION of 30000 sets the bar to 30000 and shows
                    // formatMillis(30000) as the time.
                    final int seekPosition = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    // Save the current position so that it can be restored later.
                    if (cacheService != null) {
                        cacheService.setProgress(fromUri, seekPosition);
                    }
                }

            } else if (LOCAL_BROADCAST_NOW_PLAYING_TEXT.equals(action)) {

                // The now playing text is not shown in this activity.

            } else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
                final int trackIndex = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
                // A different index from the service, while it holds this screen's playlist, makes
                // the screen follow the player to the new track.
                if (trackIndex != currentTrackIndex && isPlaylistPlaying()) {
                    showTrack(trackIndex);
                }
            } else if (LOCAL_BROADCAST_ERROR.equals(action)) {
                // The error is shown only while the service is bound.
                if (audioService != null) {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. Each branch acts only when the url matches the shown track, except
     * LOADED, which is matched against the two cache file names.
     */
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(final android.content.Context context, final android.content.Intent intent) {
            String file;

            final String action = intent.getAction();
            final String urlString;

            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {

                file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                if (file != null
                        && (file.equals(DEFAULT_CACHE_FILE_NAME) || file.equals(CACHE_FILE_NAME))) {
                    updateMenuItems();
                }

            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                // The status could have changed from "Queued" to "Downloading", so update the UI.
                urlString = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0) {
                    // If this broadcast relates to the file currently being viewed, update the menu items.
                    if (urlString.equals(getCurrentUrl())) {
                        updateMenuItems();
                    }
                }

            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // If this broadcast relates to the file currently being viewed, update the
                // menu items and hide the download progress display.
                urlString = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0) {
                    if (urlString.equals(getCurrentUrl())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showStatus(CacheItem.CacheState.DOWNLOADED);
                        // This records DOWNLOADED in the cache together with the player's position
                        // when the service is playing or paused on this track.
                        updateCacheStatus(urlString, CacheItem.CacheState.DOWNLOADED);
                    }
                }

            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {

                // If this broadcast relates to the file currently being viewed, update the
                // menu items and show the appropriate message in the cached status display.
                urlString = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0) {
                    if (urlString.equals(getCurrentUrl())) {
                        // Show a message in the status display and revert to the previous state
                        // after a few seconds:
                        showStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // After 4500 ms the status line reverts: to PLAYING or PAUSED from the
                            // service, or otherwise to the cache status. The menu is refreshed at
                            // the same time.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Restore the playing, pause or stopped status:
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            showStatus(cacheService.getStatus(getCurrentUrl()));
                                        }
                                    } else if (cacheService != null) {
                                        showStatus(cacheService.getStatus(getCurrentUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast_1609617198_732419dbf5_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {

                // If this broadcast relates to the file currently being viewed, update the
                // menu items and show the appropriate message in the cached status display.
                urlString = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0) {
                    if (urlString.equals(getCurrentUrl())) {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }

            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {

                // If this broadcast relates to the file currently being viewed, update the
                // menu items and show the error message in the cached status display.
                urlString = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0) {
                    if (urlString.equals(getCurrentUrl())) {
                        final String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the url in the FILE extra rather than in FROM_URI.
                file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentUrl())) {
                        final String statusString = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
                        if (statusString != null) {
                            // The STATUS extra must be the name of a CacheState constant; valueOf
                            // throws otherwise.
                            final CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                            showStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts for progress, cancellation and errors, filtered to the url
     * of the shown track.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(final android.content.Context context, final android.content.Intent intent) {

            final String action = intent.getAction();
            final String urlString;

            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // If the broadcast relates to the file in the current track, update the progress.
                urlString = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0) {
                    if (urlString.equals(getCurrentUrl())) {
                        final long progressSize = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0L);
                        final long totalSize = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0L);
                        // A total of 0 means the size is unknown: only the byte count is shown,
                        // and the bar is left unchanged. Example: 2 MB of 8 MB gives the 'x of y'
                        // text and a bar a quarter full.
                        if (totalSize > 0L) {
                            final String downloadingText = TimeFormatter.formatByteProgress(context, progressSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
                            showStatusText(downloadingText);
                            // The byte counts are longs while ProgressBar takes ints, so both
                            // values go through toProgressValue.
                            setDownloadProgress(TimeFormatter.toProgressValue(progressSize), TimeFormatter.toProgressValue(totalSize));
                        } else {
                            final String downloadingText = TimeFormatter.formatByteCount(context, progressSize, context.getString(R.string.downloading_x_bytesize));
                            showStatusText(downloadingText);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // If the broadcast relates to the file in the current track, show it as cancelled.
                urlString = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0) {
                    if (urlString.equals(getCurrentUrl())) {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
                // If the broadcast relates to the file in the current track, show the error.
                urlString = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0) {
                    if (urlString.equals(getCurrentUrl())) {
                        final String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Applies the toolbar swatch colours to the player controls and the episode header.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // A background of -1 means there is no swatch colour. The text colour is still passed on,
        // and a text colour of -1 makes applyAccentColor use the theme instead.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout topSection = (LinearLayout) findViewById(R.id.music_controls);
            if (topSection != null) {
                topSection.setBackgroundColor(toolbarColor);
            }
            final LinearLayout bottomSection = (LinearLayout) findViewById(lk.buddhism.dharmadeshana.R.id.episode_header);
            if (bottomSection != null) {
                bottomSection.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(textColor);
    }

    /**
     * Looks the seek bar up again on every call, unlike getSeekBar. When the service is prepared
     * on the shown track, the bar takes the service's duration and position, and the polling
     * starts if it is playing. Otherwise only the stored progress is shown, and the maximum that
     * showTrack set stays.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isThisTrack = isThisPlaylist && audioService.trackIndex == currentTrackIndex;

        // Use different values depending on whether this is the currently playing track
        // or not. If it's the current track, reference the audio service.
        if (audioService.isPrepared() && isThisTrack) {
            // The maximum is the service's duration in milliseconds, the same unit as the
            // positions set below.
            seekBar.setMax(audioService.getDuration());
            final int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            final int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
            if (audioService.isPlaying()) {
                // Starts the one-second loop; progressUpdater posts itself again while the player
                // keeps playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
            // For any other track, use the values stored in the cache.
        } else {
            AudioItem currentItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;

            // Get the seekbar progress from the cache service if possible:
            if (cacheService != null && currentItem != null) {
                final int progressMs = cacheService.getProgress(currentItem.uri);
                if (progressMs > 0) {
                    seekBar.setProgress(progressMs);
                    setCurrentTime(TimeFormatter.formatMillis(progressMs));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without a cache service or an item, the bar goes to 0 but the time text is left
                // as it was.
                seekBar.setProgress(0);
            }
        }

        // Seek the player when the user moves the seekbar and remember the position.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressMs, boolean fromUser) {
                // Only user drags act here, so the setProgress calls made by the updater do not
                // seek the player.
                if (fromUser && audioService != null) {
                    boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isThisTrack = isThisPlaylist && audioService.trackIndex == currentTrackIndex;
                    // Only seek the player if this is the playlist and track currently playing.
                    if (isThisTrack) {
                        audioService.seekTo(progressMs);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progressMs));
                    // Save the current position so that it can be restored later.
                    if (cacheService != null) {
                        // Stored under the shown track's url even while the player is on another
                        // track, so this track later shows and starts from here.
                        cacheService.setProgress(getCurrentUrl(), progressMs);
                    }
                }
            }
        });

        // The buttons show pause only if the service is playing this very track.
        updateControls(audioService.isPlaying() && isThisTrack);
    }

    /**
     * Finds the seek bar on first use. Code that reads the seekBar field directly calls this first
     * to be sure the field is filled.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void showStatusText(final String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(lk.buddhism.dharmadeshana.R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Loads the episode at trackIndex into the screen. An index with no item leaves the screen and
     * currentTrackIndex unchanged.
     */
    private void showTrack(final int trackIndex) {
        if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(trackIndex);
            if (playlistItem != null) {

                // The index changes only when it names an existing item. The updates below all
                // read it, and syncPlayerState runs last so the live player state of this track
                // replaces the cached status shown by updateStatus.
                this.currentTrackIndex = trackIndex;

                String title = playlistItem.title;
                String description = playlistItem.description;
                String dateString = "";

                if (playlistItem.date != null && playlistItem.date.length() > 0) {
                    // A date that DateParser cannot parse is shown as the raw string.
                    final Date date = DateParser.parse(playlistItem.date);
                    final Date now = new Date();
                    if (date != null) {
                        // The date is shown relative to now with minute resolution, as a short
                        // text such as a count of days ago.
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = playlistItem.date;
                    }
                }

                final TextView title1 = (TextView) findViewById(R.id.title_text);
                if (title1 != null) {
                    title1.setText(title);
                }

                final TextView trackText = (TextView) findViewById(R.id.track_text);
                // Update the track text to "x of y"
                if (currentTrackIndex != -1 && playlist != null) {
                    // Example: index 4 in a playlist of 12 passes 5 and 12 to the x_of_y string.
                    final String trackText2 = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackText2);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                final TextView dateText = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                final TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                String artist = "";
                final TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistText = (TextView) findViewById(R.id.artist_text);
                boolean isArtistSet = artist.length() > 0;
                if (isArtistSet) {

                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }

                }

                // Show the cache status of the item.
                updateStatus(playlistItem.uri);

                // Hide the download progress bar unless this item is downloading.

                if (getCacheStatus(playlistItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                if (playlistItem.duration > 0) {
                    // The duration is in seconds while the seek bar counts milliseconds, so 90 s
                    // becomes a maximum of 90000.
                    setTotalTime(TimeFormatter.formatSeconds(playlistItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(playlistItem.duration * 1000);
                    }
                }
                // Get the seekbar progress from the cache service if possible. This comes after
                // setMax, so the position is not clamped to the old maximum.
                restoreProgress(playlistItem.uri);

                // Show the "Go to current track" menu item if this track is not the current one.

                updateGotoMenu();

                // Then determine which options menu items can be displayed:
                updateMenuItems();

                // Now synchronize the buttons and status with the current state of the player.

                syncPlayerState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityUtils.getActivityName(this, resourceId)).append(")");
            }
        }
    }
}
