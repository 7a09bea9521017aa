/*
 * Shows one podcast episode from a shared playlist (title, relative date, "x of y" position,
 * description, seek bar, times and a download or playback status line) and lets the user play,
 * pause, stop, rewind, stream, download, cancel or delete it. onStart binds an audio playback
 * service and an audio cache service, and onStop unbinds them; either reference can be null at any
 * moment, so almost every helper checks it first. Play, pause and stop requests go to the playback
 * service as intents, while per-URI cache state and saved seek positions are read from and written
 * to the cache service. Three local broadcast receivers push playback state, positions and
 * download events into the views, keeping only events for the URI or track index of the episode
 * shown. The shown episode is the trackIndex field; loadTrack sets it and refreshes the views,
 * menus and playback controls.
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

public class Podcast_1609616721_9e86cdcaa2_Episode extends AndromoActivity {
    /**
     * Static, so shared by every instance of this screen. It gates the two download entries of the
     * long-press menu, and when false onPrepareOptionsMenu hides the download, cancel and delete
     * options outright.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static helper used only by isParentReachable, always with the fixed key "material".
     */
    private static AndromoActivity.NavigationHelper parentNavigator = new AndromoActivity.NavigationHelper();
    /**
     * -1 means not yet resolved; onCreate looks up this screen's index among the app's activities
     * and loadTrack reads it when naming the activity.
     */
    int sourceId = -1;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, or -1 when none is loaded. loadTrack sets it
     * only after confirming the item exists. It is compared with audioService.trackIndex and
     * playlist.getCurrentIndex() to decide whether the service is playing what this screen shows,
     * and with no valid index getCurrentFileUri returns an empty string, which no URI check
     * accepts.
     */
    private int trackIndex = -1;
    /**
     * These four option items stay null until onCreateOptionsMenu runs, so every method that
     * toggles them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private boolean showShareOption = true;
    /**
     * Defaults to STREAM and is replaced in onStart by the saved preference. The play button and
     * the Play context entry pass it to playTrack, while the Stream entry always passes STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The view fields below are looked up lazily on first use. onStop clears statusView and
     * seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ProgressBar downloadProgress;
    private TextView statusView;
    private View buttonsView;
    private SeekBar seekBar;
    /**
     * serviceBindRequested is set before bindService and serviceBound only once the connection
     * delivers a service. onStop unbinds when either is set, so a bind still pending at stop is
     * released too.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Drives the paused-state blink of the elapsed time. Each tick shows or hides timeCurrentView
     * according to timeVisible and then flips it; it does nothing until that view has been looked
     * up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the elapsed time and the next one shows it
     * again. stopTimeBlink forces the view visible without resetting this flag.
     */
    private boolean timeVisible;
    /**
     * Created while the activity is constructed on the main thread, so its delayed runnables run
     * on the main thread; the DELETED cache broadcast uses it to restore the status text later.
     */
    private final Handler handler = new Handler();
    /**
     * Default icon and text tint, kept until applyToolbarColor replaces it; with a -1 accent and
     * an unresolvable theme attribute the previous value stays in use.
     */
    private int tintColor = -536870913;
    /**
     * Background color taken from the toolbar swatch and applied to the controls and header
     * panels.
     */
    private int toolbarColor;
    /**
     * Single listener instances, so setPlayPauseVisibility can switch the buttons container
     * between them without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Looks the seek bar up once and caches it. Callers check the result for null and then use the
     * seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's own state, falling back to the given state when the cache reports NONE
     * or is not bound. Example: while playing, a cache state of NONE shows PLAYING, while
     * DOWNLOADED is shown as DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState serviceFallback) {
        CacheItem.CacheState state;
        if (cacheService != null) {
            state = cacheService.getStatus(fileUri);
        } else {
            state = CacheItem.CacheState.NONE;
        }
        return state == CacheItem.CacheState.NONE ? serviceFallback : state;
    }

    /**
     * An accent of -1 means no swatch color is ready, so the text color of the theme's toolbar
     * style is used instead. If that theme attribute resolves to 0, tintColor keeps its previous
     * value. The tint is then applied to the play and pause icons with SRC_IN, which recolors
     * their opaque pixels, and to the five text views.
     */
    private void applyToolbarColor(int accentColor) {
        int iconColor = accentColor;

        // If the accent color is not ready, fall back to theme-based color
        if (iconColor == -1) {
            int toolbarThemeColor = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeColor != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeColor));
                tintColor = iconColor;
            }
        } else {
            tintColor = iconColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * startService runs first so playback keeps going after this screen unbinds. When not yet
     * bound, the bind is requested with the same intent and the connection callback sets up the
     * seek bar; when already bound the seek bar is refreshed at once.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);

        // Bind to the audio service if not already bound
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, 1);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adds the entry with group 0 and order 0 only when no item with that id exists yet, so
     * entries added by a superclass or an earlier call are not duplicated.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label, so the blank
     * text is the idle look of the player.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to start the shown episode. Local files and assets play at once. Live streams do
     * nothing here. Remote episodes need the cache service: a cached copy plays from the cache,
     * STREAM mode streams it, and any other mode asks the cache to download it when isDownloadable
     * allows. Every branch that plays also saves the seek bar position as the cache progress, so
     * the same point is used when the episode is resumed.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist is handed to the service before the PLAY intent so that the TRACK_INDEX
        // extra refers to this playlist and not to one the service held before.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            if (item.isLocalFile() || item.isAsset()) {
                Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                // SEEK_TO carries the seek bar progress in milliseconds, so play resumes where the
                // bar stands; a bar at 0 starts from the beginning.
                int seekPos = getSeekPosition();
                intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPos);
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekPos);
                }
                showCacheStatus(CacheItem.CacheState.PLAYING);
                startPlaybackService(intent);
            } else if (!item.isLiveStream()) {
                if (item.isRemote()) {
                    // Without a bound cache service a remote episode cannot be checked or
                    // downloaded, so only a toast is shown and nothing is played.
                    if (cacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else {
                        if (cacheService.hasFile(item.uri)) {
                            Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekPosition();
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPos);
                            cacheService.setProgress(item.uri, seekPos);
                            // If the service is already on this file and streaming it, the label
                            // says STREAMING even though a cached copy now exists; otherwise
                            // PLAYING.
                            boolean isStreaming = audioService != null
                                && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming();
                            showCacheStatus(isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startPlaybackService(intent);
                        } else if (playMode == PlayMode.STREAM) {
                            Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekPosition();
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPos);
                            cacheService.setProgress(item.uri, seekPos);
                            // The reverse of the cached case: a service already playing this file
                            // from a local copy keeps the PLAYING label, and otherwise the label
                            // is STREAMING.
                            boolean isLocal = audioService != null
                                && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isPlayingLocalFile();
                            showCacheStatus(isLocal ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startPlaybackService(intent);
                        } else if (isDownloadable(item.uri)) {
                            String fileUri = item.uri;
                            if (fileUri != null && fileUri.length() > 0) {
                                if (!StorageUtils.isStorageAvailable()) {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                } else {
                                    cacheService.setProgress(item.uri, getSeekPosition());
                                    // Passes true here, where the plain Download entries pass
                                    // false; a false return only produces a toast and leaves the
                                    // saved progress as set above.
                                    if (!cacheService.requestDownload(fileUri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible at a time, and the whole buttons
     * container is routed to the matching action, so a tap anywhere on it pauses while playing and
     * plays otherwise.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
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
            // Update button click handler
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when no cache service is bound. Any state other than QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING counts as downloadable, including NONE, CANCELLED and ERROR, so a failed or
     * cancelled download can be retried.
     */
    private boolean isDownloadable(String fileUri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileUri);
        return status != CacheItem.CacheState.QUEUED
            && status != CacheItem.CacheState.DOWNLOADING
            && status != CacheItem.CacheState.DOWNLOADED
            && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Switches the screen to the episode at the given index. If there is no playlist or getItem
     * gives null, nothing changes, trackIndex included. The field is assigned before any view work
     * because the helpers called later, such as getCurrentFileUri, read it.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String artist = "";
                String description = item.description;
                String relativeDate = "";

                // A date DateParser understands is shown relative to now with minute resolution
                // and abbreviated units and months; a date it cannot parse is shown as the raw
                // string, and an empty date hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        relativeDate = item.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView) findViewById(R.id.track_text);
                // The label is 1-based: the first of three episodes gives x_of_y the values 1 and
                // 3.
                if (this.trackIndex != -1 && playlist != null) {
                    String trackLabel = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackLabel);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (relativeDate != null && relativeDate.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(relativeDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descView = (TextView) findViewById(R.id.description_text);
                if (descView != null) {
                    // A null description shows the no_description text instead of an empty area.
                    descView.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
                View artistDivider = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // The status line comes from the cache first. The download bar is hidden unless
                // this episode is downloading, so a bar left over from another episode does not
                // stay on screen.
                updateCacheStatus(item.uri);
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // item.duration is in seconds and the seek bar works in milliseconds, so 90
                // seconds gives a max of 90000. A duration of 0 leaves both the total time and the
                // previous max unchanged.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Restored after the max is set, so the saved position is not clamped to the old max.
                restoreSeekPosition(item.uri);

                // After the views are filled, the goto item, the option items and the play
                // controls are brought in line with the new episode and the services.
                updateGotoItem();
                updateMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityUtils.getActivityName(this, sourceId)).append(")");
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whichever track it is on; stop and rewind
     * need only this weaker check.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileUri) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares with the playlist's own current index, not the service's track index;
     * updateGotoItem uses it to show the goto item only while another episode is on screen.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Unlike isDownloading, this also accepts QUEUED, so a download that has not started yet can
     * still be cancelled.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileUri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * The strict check used before pausing, seeking or reading the position: the service is bound,
     * holds this playlist and is on the index shown here.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.trackIndex == trackIndex;
    }

    /**
     * A null or empty URI never matches. Because getCurrentFileUri gives an empty string when
     * nothing is loaded, such a URI is also never taken as matching a missing episode.
     */
    private boolean isCurrentFile(String fileUri) {
        if (fileUri == null || fileUri.length() <= 0) {
            return false;
        }
        return fileUri.equals(getCurrentFileUri());
    }

    /**
     * NONE stands for both an unknown file and an unbound cache service.
     */
    private CacheItem.CacheState getCacheState(String fileUri) {
        if (cacheService != null) {
            return cacheService.getStatus(fileUri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the service is on the shown episode, so the pause button cannot pause another
     * track. The cache is marked PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex) {
            return;
        }
        if (cacheService != null) {
            cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
        }
        String action = "lk.buddhism.dharmadeshana.audio.action.PAUSE";
        startService(new Intent(action, null, getApplicationContext(), AudioService.class));
    }

    /**
     * The bar's progress in milliseconds, or 0 when the seek bar view cannot be found.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Writes free text into the same view that showCacheStatus fills, so buffering, byte progress
     * or error text replaces the state label until the next update.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Empty string when there is no playlist or no item at trackIndex; every caller that compares
     * URIs checks for an empty value first.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void updateCacheStatus(String fileUri) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(fileUri);
            showCacheStatus(state);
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
     * A saved progress of 0 or less leaves the bar and time as they are. The call comes after
     * setMax in loadTrack because SeekBar clamps progress to its current max.
     */
    private void restoreSeekPosition(String fileUri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fileUri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Visible only when an episode is shown, the service holds this playlist and the playlist's
     * current index differs from the shown one. The menu is invalidated only when visibility
     * actually changes, which avoids rebuilding it on every update.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean shouldShow = audioService != null
                && trackIndex != -1
                && isServicePlayingPlaylist()
                && !isCurrentTrack();
            if (gotoCurrentItem.isVisible() != shouldShow) {
                gotoCurrentItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * isFileItem means a remote file not yet in the cache, and only such files get download or
     * cancel entries; delete is offered for cached remote files. The menu is invalidated at most
     * once, and only if something changed.
     */
    private void updateMenuItems() {
        boolean shouldInvalidate = false;

        if (cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isFileItem = item != null && item.isRemote() && !cacheService.hasFile(fileUri);

            if (downloadItem != null) {
                boolean shouldShow = isFileItem && isDownloadable(fileUri);
                if (downloadItem.isVisible() != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    shouldInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                // Only DOWNLOADING counts here, while onPrepareOptionsMenu also counts QUEUED;
                // onPrepareOptionsMenu sets all three items again whenever the menu is prepared.
                boolean shouldShow = isFileItem && isDownloading(fileUri);
                if (cancelDownloadItem.isVisible() != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    shouldInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean shouldShow = item != null && item.isRemote() && cacheService.hasFile(getCurrentFileUri());
                if (deleteItem.isVisible() != shouldShow) {
                    deleteItem.setVisible(shouldShow);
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

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Reads the state straight from the bound service and applies the same mapping as the
     * STATE_CHANGED broadcast handler, so a screen that missed broadcasts while stopped catches
     * up. It does nothing until the service is bound.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }

        // As for a broadcast about another item, a service on another track shows this episode
        // as not playing; the saved position and the status shown are kept.
        if (!isPlayingCurrentTrack()) {
            setPlayPauseVisibility(false);
            stopTimeBlink();
            return;
        }

        setPlayPauseVisibility(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getState();

        // Playing restarts the seek bar updates from the service position; the status falls back
        // to PLAYING when the cache has no state for the file.
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopTimeBlink();
            showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startTimeBlink();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopTimeBlink();
            showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopTimeBlink();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    if (cacheService == null || !cacheService.hasFile(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Unlike getSeekBar, this always looks the view up again. When the service is prepared and on
     * this episode, max, position and total time come from the service; otherwise the bar shows
     * the progress saved in the cache, or 0. Nothing happens without both a seek bar and a bound
     * service.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isServiceForCurrentTrack = (playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);

            if (audioService.isPrepared() && isServiceForCurrentTrack) {
                seekBar.setMax(audioService.getDuration());

                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();
                setTotalTimeText(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");

                // Starts the progressUpdater chain one second from now; a paused service gets no
                // updates.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one each time this runs.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user are handled, so setProgress calls from the updater
                    // and broadcasts do not seek back into the service. When the service is on
                    // another track only the time text and the saved progress change, and the next
                    // play starts there through SEEK_TO.
                    if (fromUser && audioService != null) {
                        boolean samePlaylist = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.trackIndex == trackIndex;

                        if (samePlaylist) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                    // no-op
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    // no-op
                }
            });

            // The pause button shows only when the service is playing this very episode; playback
            // of another track shows the play button.
            setPlayPauseVisibility(audioService.isPlaying() && isServiceForCurrentTrack);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Besides stopping the blinker, this forces the time text visible, since a stop between ticks
     * could otherwise leave it hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The possible parent activities are listed in a string array resource rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the long-press menu of the play, pause and buttons views. A remote episode not yet
     * cached gets download, cancel, stream, pause and stop entries as its states allow; any other
     * episode gets play, pause and stop. Rewind is added when the bar is past 0 and delete when a
     * cached copy exists. Nothing but the header is added without both a cache service and a
     * playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !cacheService.hasFile(getCurrentFileUri())) {
                // Both download entries need downloadsEnabled and a downloadable state; 11
                // downloads and then plays, 12 only downloads.
                if (downloadsEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String fileUri = getCurrentFileUri();
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused, so it is not started twice.
                boolean canStream = false;
                if (cacheService != null) {
                    CacheItem.CacheState status = cacheService.getStatus(fileUri);
                    canStream = status != CacheItem.CacheState.STREAMING
                        && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED
                        && status != CacheItem.CacheState.PLAYING
                        && status != CacheItem.CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the bar is past the start; a bar at 0 gets no entry.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.hasFile(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so later state changes can
     * toggle them without a new inflate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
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
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * The numeric cases match the ids added in onCreateContextMenu: 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Handled
     * ids return true; anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case 14:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 11:
                if (playlist != null) {
                    AudioItem podcastItem = playlist.getItem(trackIndex);
                    if (podcastItem != null) {
                        // A fresh request code keeps this pending intent from being matched with
                        // one made earlier for another episode, since request codes take part in
                        // pending intent identity.
                        int requestCode = RequestCodes.next();
                        PendingIntent resultIntent = Podcast_1609616721_9e86cdcaa2.createPlayPendingIntent(this, playlist, trackIndex, podcastItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentFileUri(), false, true, resultIntent);
                        } else {
                            Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", resultIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (cacheService != null) {
                    cacheService.requestDownload(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            // Uses the preferred play mode, unlike entry 14, which always streams.
            case 15:
                playTrack(playMode);
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case 17:
                if (isServicePlayingPlaylist()) {
                    startService(new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            case 18:
                // Seeks the service to 0 and clears the saved progress of the playlist's current
                // item. The on-screen bar is reset only when this screen shows the track the
                // service is on, so rewinding from another episode leaves its bar alone.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.download:
                if (cacheService != null) {
                    cacheService.requestDownload(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            // Breaks instead of returning, and the method still returns true at its end.
            case R.id.preferences:
                Intent intent1 = new Intent(this, PodcastPreferences.class);
                startActivity(intent1);
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // -1 means the playlist has no current item, which gives a toast instead of a
                    // reload.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    startService(new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            // Builds "title (artist, album, date) uri", leaving out missing parts. Example: artist
            // "A" with no album or date gives "Talk (A) <uri>". An unparseable date is dropped, so
            // a date-only item can give "Talk () <uri>". Without a playlist or a valid track the
            // activity title is shared instead.
            case R.id.share:
                String title = "";
                String titleString = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String trackTitle = item.title;
                        String artistName = item.artist;
                        String albumName = item.album;
                        String dateStr = item.date;
                        boolean haveArtist = artistName != null && artistName.length() > 0;
                        boolean haveAlbum = albumName != null && albumName.length() > 0;
                        boolean haveDate = dateStr != null && dateStr.length() > 0;
                        if (haveArtist || haveAlbum || haveDate) {
                            trackTitle += " (";
                            if (haveArtist) {
                                trackTitle += artistName;
                                if (haveAlbum) {
                                    trackTitle += ", " + albumName;
                                }
                                if (haveDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                trackTitle += albumName;
                                if (haveDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date date = DateParser.parse(dateStr);
                                if (date != null) {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        title = trackTitle + item.uri;
                        titleString = title;
                    }
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text, or the activity title when no episode could be read, is wrapped
                // in the listening_to string before sharing as plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleString));
                startActivity(shareIntent);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Recomputes every toggled item each time the menu is prepared, so state changes applied while
     * the menu was closed still show. Goto needs the service to hold this playlist and a current
     * index other than -1 and other than the shown one; with nothing shown (-1) and current index
     * 2 it is visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean shouldShow = isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex;
                gotoCurrentItem.setVisible(shouldShow);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // downloadsEnabled, the cache service and the playlist must all be present; otherwise
        // download, cancel and delete are all hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isFileItem = item != null && item.isRemote() && !cacheService.hasFile(fileUri);

            if (downloadItem != null) {
                downloadItem.setVisible(isFileItem && isDownloadable(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isFileItem && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasFile(getCurrentFileUri()));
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

    /**
     * A new launch intent replaces the stored intent and, when the manager has one, the playlist.
     * A missing TRACK_INDEX (-1) keeps the episode already shown. The extra key has no package
     * prefix, unlike the service extras.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1609616721_9e86cdcaa2_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Only the track index is saved; onCreate reads it back, and onRestoreInstanceState adds
     * nothing to the superclass.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1609616721_9e86cdcaa2_activity_title);

        // The episode controls are inflated into the stub's place. NO_ID leaves the inflated root
        // with the id from its own layout instead of giving it a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Registering the buttons for context menus is what makes a long press open the menu built
        // in onCreateContextMenu.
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

        if (sourceId == -1) {
            sourceId = ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2");
        }

        // The saved index is restored even when the playlist is still null; onStart then fetches
        // the playlist and loads this index.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            }
        }

        // Runs only when a playlist is already present and no index was restored, so the launch
        // intent never overrides a saved episode.
        if (playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1609616721_9e86cdcaa2_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 stands for no accent yet, so the initial tint comes from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    /**
     * Loads the episode (saved index first, then the launch intent), reads the play mode
     * preference, binds both services, registers the three receivers and prepares the seek bar.
     * The bind flags keep a second onStart from binding again while a bind is pending.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast_1609616721_9e86cdcaa2_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);
        String serviceAction;
        Intent intent;
        // The playback service is only bound here with a START intent; it is started with
        // startService only when playback is requested.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            serviceAction = "lk.buddhism.dharmadeshana.audio.action.START";
            intent = new Intent(serviceAction, null, getApplicationContext(), AudioService.class);
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, 1);
        }

        // The cache service is started and bound. When it is still bound from before, the two
        // cache files are selected again directly, just as the connection callback would.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            serviceAction = "lk.buddhism.dharmadeshana.AudioCache.action.START";
            intent = new Intent(serviceAction, null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            int flags = 1 | 64;
            bindService(intent, cacheConnection, flags);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadIfNotFound("Podcast_1609616721_9e86cdcaa2_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and clears them, so exactly one registration exists per started period. Local broadcasts
        // reach only receivers inside this app's process.
        if (audioReceiver == null) {
            IntentFilter audioReceiverFilter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioReceiverFilter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // The services bind asynchronously, so with no service yet this only looks up the seek
        // bar; the audio connection callback runs it again once the service arrives.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Asks the cache service to save before its reference is dropped, then unbinds both services,
     * unregisters the receivers and stops the blink. Clearing the flags lets the next onStart bind
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, cacheService);
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        stopTimeBlink();
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A background of -1 leaves the panel colors unchanged; the accent goes to applyToolbarColor,
     * where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            // Update background colors
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609616721_9e86cdcaa2_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Parent reachability is delegated to the shared static helper with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    /**
     * The service instance comes from the binder's reference. If that gives null the connection is
     * ignored and serviceBound stays false.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            setupSeekBar();
            // Reconciles playlists: an empty service takes this one; a service holding the same
            // playlist supplies its own object, so current index and state match; a different
            // playlist is replaced only when it is not preparing, playing or paused. A service
            // busy with another playlist keeps it.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                } else if (serviceList.playbackState != AudioService.PlaybackState.Preparing &&
                    serviceList.playbackState != AudioService.PlaybackState.Playing &&
                    serviceList.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                // A service paused on this very episode makes the elapsed time blink straight
                // away, as the Paused broadcast would.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startTimeBlink();
                    }
                }
            } else {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    if (className.equals(serviceList.activityClassName) || className.contains(serviceList.ownerName)) {
                        playlist = serviceList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // serviceBindRequested stays true, so onStart does not bind again until onStop has cleared
        // it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and this podcast's file, shows the shown episode's
            // cache state, and refreshes the menu items. The saved position is restored only when
            // the service is not on this episode, because then the service position governs the
            // bar.
            if (cacheService != null) {
                cacheService.switchTo("audio_cache.dat");
                cacheService.loadIfNotFound("Podcast_1609616721_9e86cdcaa2_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean skipSeek = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (!skipSeek) {
                            restoreSeekPosition(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /*******************************************************************************************
     * Event handlers
     *******************************************************************************************/

    // Receiver for broadcasts sent by the file downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles progress, cancel and error events from the downloader, each applied only when
         * the URI matches the episode shown; DOWNLOADED events are also registered for but no
         * branch here acts on them.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // Progress for any other file is ignored. Bytes pass through toProgressValue before
                // reaching the int-based ProgressBar, and the bar hides once current units reach
                // the maximum.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long bytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0L);
                    // With an unknown total (0) only the downloaded byte count is shown and the
                    // bar is left untouched.
                    if (total > 0L) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, bytes, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int currentUnits = TimeFormatter.toProgressValue(bytes);
                        int maxUnits = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxUnits);
                            downloadProgress.setProgress(currentUnits);
                            // The bar hides once the current units reach the max, so a finished
                            // download leaves no full bar behind.
                            downloadProgress.setVisibility(currentUnits < maxUnits ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, bytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // A cancelled download shows the CANCELLED label and drops its progress bar.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMsg = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                    // A message from the downloader is shown inside error_message; without one the
                    // generic ERROR label is used.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // Receiver for broadcasts sent by the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache service events. Except for LOADED, which is keyed by cache file name, each
         * is applied only when its URI matches the shown episode, so downloads of other episodes
         * leave this screen unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the two cache files this screen selects trigger a menu refresh; loads of other
            // files are ignored.
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                    || filename.equals("Podcast_1609616721_9e86cdcaa2_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    CacheItem.CacheState downloadedState = CacheItem.CacheState.DOWNLOADED;
                    if (cacheService != null && playlist != null) {
                        // If the service is playing or paused on this episode, its current position
                        // is stored together with the DOWNLOADED state. Otherwise only the state is stored.
                        int seekPosition = isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
                        if (seekPosition != -1) {
                            cacheService.setProgressWithStatus(fromUri, seekPosition, downloadedState);
                        } else {
                            cacheService.setStatus(fromUri, downloadedState);
                        }
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CacheItem.CacheState state;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        state = CacheItem.CacheState.PLAYING;
                                        showCacheStatus(state);
                                    } else if (audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                        showCacheStatus(state);
                                    } else if (cacheService != null) {
                                        state = cacheService.getStatus(getCurrentFileUri());
                                        showCacheStatus(state);
                                    }
                                } else if (cacheService != null) {
                                    state = cacheService.getStatus(getCurrentFileUri());
                                    showCacheStatus(state);
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast_1609616721_9e86cdcaa2_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMsg = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String toFile = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (toFile != null && toFile.length() > 0 && toFile.equals(getCurrentFileUri())) {
                    String statusName = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // Receiver for broadcasts sent by AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to playback state, position, track change and error broadcasts from the playback
         * service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");

                // Events from another player type, or when the playlist's current index or item is
                // not the shown episode, make this screen look idle: bar at 0:00, play button, no
                // blink. Example: the service playing index 4 while index 2 is shown resets the
                // bar here.
                if (playerType != 2
                    || playlist == null
                    || currentItem == null
                    || playlist.getCurrentIndex() != trackIndex
                    || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    stopTimeBlink();
                    return;
                }

                // valueOf throws IllegalArgumentException if STATE is not a PlaybackState
                // constant, and NullPointerException if it is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);

                if (state == AudioService.PlaybackState.Playing) {
                    setupSeekBar();
                    stopTimeBlink();
                    showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                } else if (state == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                    showCacheStatus(CacheItem.CacheState.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    stopTimeBlink();
                    showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                } else if (state == AudioService.PlaybackState.Preparing) {
                    stopTimeBlink();

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()
                            && (cacheService == null || !cacheService.hasFile(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }

                // The goto item is refreshed only when playback starts, the moment the playlist's
                // current index can change.
                if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                    updateGotoItem();
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                // Matched by file URI, not track index. The position is shown and also saved as
                // the cache progress, so the next visit opens at the same point.
                String fileUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int seekPosition = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileUri, seekPosition);
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
                // Reloads only when the service, holding this playlist, moved to a different index
                // than the one shown.
                if (newTrackIndex != trackIndex && isServicePlayingPlaylist()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action) && audioService != null) {
                showCacheStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Used by the pause button and, while playing, by the buttons container; pausePlayback ignores
     * taps unless the service is on this episode.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Used by the play button and, while not playing, by the buttons container; plays in the
     * preferred mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    // Periodically updates seek bar progress and elapsed time text while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop nulls the seek bar and the service, so the next run returns without reposting
            // and the update chain ends.
            if (seekBar == null || audioService == null) {
                return;
            }

            // A paused service gets one last position update and no repost; only a playing service
            // reposts every second.
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;

                // When the service is on another track the bar is left alone, but the chain keeps
                // running while it plays, so returning to that episode resumes updates.
                if (sameTrack) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
