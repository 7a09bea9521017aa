/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, elapsed and
 * total time, and a download and cache status line. The playlist and trackIndex fields pick the
 * shown episode. showTrack fills the views from them and then lines the controls up with the audio
 * service. onStart fetches the playlist, binds AudioService and AudioCacheService and registers
 * three local broadcast receivers; onStop saves the cache, unbinds both services and unregisters
 * the receivers. Commands go through the bound service objects when they are connected, and
 * otherwise as intents passed to startService, while the receivers keep the controls, status text
 * and menus in step with both services.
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

public class Podcast_1609616200_239d317f2e_Episode extends AndromoActivity {
    /**
     * Index of this screen's activity entry. onCreate looks it up once while it is still -1, and
     * showTrack later passes it to ActivityUtils.getActivityName.
     */
    int themeId = -1;
    /**
     * Background colour taken from the toolbar swatch and applied to the controls and the header
     * in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Static, so all instances share it. When false, the download entries stay hidden in both the
     * context menu and the options menu.
     */
    private static boolean canDownload = true;
    /**
     * One helper shared across instances, used only to answer isParentReachable.
     */
    private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();
    /**
     * Episode list whose entry at trackIndex is shown. It is filled from the playlist manager in
     * onStart or onNewIntent, or replaced by the audio service's own playlist when the two match
     * or when the service was started elsewhere for this screen. It stays null until one of those
     * happens, and every user checks for that.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the shown episode, or -1 for none. showTrack sets it only after the
     * index resolves to an item, and onSaveInstanceState keeps it under the key Track across
     * recreation.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Decides how the play button starts a remote, downloadable episode that is not cached. It is
     * reread from PodcastPreferences on each onStart, so a change made in the preferences screen
     * takes effect on return.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Options menu items cached by onCreateOptionsMenu. They stay null until that runs, so every
     * toggle checks for null first.
     */
    private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Views looked up lazily by the setters below and then cached. onStop clears statusTextView,
     * so it is looked up again on its next use.
     */
    private TextView timeCurrentView, timeTotalView, statusTextView;
    private ProgressBar downloadProgress;
    /**
     * Created on the thread that builds the activity, so runnables posted to it touch the views on
     * that same thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    /**
     * Tint for the play and pause icons and the control texts. applyAccentColor replaces it with
     * the toolbar swatch text colour or with the toolbar theme's text colour.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Each listener instance is shared by its own button and by buttonsView, which
     * updatePlayControls switches between the two.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * The Requested flags are set as soon as a bind is issued, so a second onStart does not bind
     * again while the first bind is pending. The Bound flags become true only in
     * onServiceConnected. onStop unbinds when either flag is set and then clears both.
     */
    private boolean audioServiceBound, audioBindRequested;
    private boolean cacheServiceBound, cacheBindRequested;

    /**
     * Non-null only between onStart and onStop. onStart registers a receiver only when its field
     * is null, so each receiver is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Visibility of the elapsed time that the next blink tick applies.
     */
    private boolean titleVisible;

    /**
     * Connection to AudioService. Once the binder arrives, it reconciles this screen's playlist
     * with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service in serviceReference. When get() returns null the
            // connection is ignored and the Bound flag stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) return;
            audioServiceBound = true;
            // Called before the playlists are compared, so the seek bar shows the service's
            // position only if the playlist already matches. It runs again from later steps such
            // as showTrack.
            setupSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service has no tracks, it takes this playlist. If
                // it holds an equal playlist, this screen adopts that instance so both share its
                // current index and state. If it holds a different one, that one is replaced only
                // while it is idle.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // no playlist with audio service, pass the current one
                    audioService.setPlaylist(playlist);
                    // Player type 2 marks playback started from this episode screen. The
                    // STATE_CHANGED receiver follows only broadcasts that carry this type, and
                    // every PLAY intent here sends the same value.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // use the service's playlist
                    playlist = servicePlaylist;
                } else {
                    // playlists not matching and player in non playing state, set playlist to this episode playlist
                    if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
                // go-to-current-track item now that the service playlist is known.
                supportInvalidateOptionsMenu();
                // When the service is paused on the shown index with the same item, the elapsed
                // time stops blinking and stays steady.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    // current track of this playlist is paused
                    AudioItem current = playlist.getCurrentItem();
                    if (current != null && current.isSameAs(audioService.getCurrentItem())) {
                        stopTimeBlink();
                    }
                }
            } else {
                // switch episode to playlist that was started externally
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // check if episode can handle the service playlist
                        String activityName = getClass().getName();
                        if (activityName.equals(servicePlaylist.activityClassName) ||
                                activityName.contains(servicePlaylist.ownerName)) {
                            // if so, activate episode for service playlist
                            playlist = servicePlaylist;
                            // Shows the track the service is on, which also sets trackIndex.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, every method that checks audioService falls back to the
            // saved progress and idle controls.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Each tick applies titleVisible to the elapsed time view and then flips it, so the view
     * alternates between visible and invisible while the blinker runs. startTimeBlink runs it when
     * the track is not actively playing, and stopTimeBlink halts it while paused.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Connection to AudioCacheService. It selects the cache files and then restores the shown
     * track's status and saved progress.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unlike the audio connection, the Bound flag is set here even when get() returns
            // null; the rest of the work is then skipped.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // select the cache files
                cacheService.switchTo("audio_cache.dat");
                cacheService.loadIfNotFound("Podcast_1609616200_239d317f2e_cache.dat");
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // restore cache state if any
                        updateCacheStatus(track.uri);
                        // restore saved progress if not playing track
                        if (audioService == null ||
                            !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                            audioService.trackIndex != trackIndex) {
                            restoreCachedProgress(track.uri);
                        }
                    }
                    // update cache options menu items' status
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Looks the seek bar up again whenever the cached reference is null, for example after onStop
     * cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns zero when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? getSeekBar().getProgress() : 0;
    }

    /**
     * Prefers the cache service's state, and uses fallback when the service is absent or reports
     * NONE. For example, while playing, a downloaded file yields DOWNLOADED, and an uncached file
     * reporting NONE yields the fallback PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String fileUrl, CacheItem.CacheState fallback) {
        CacheItem.CacheState cacheState = (cacheService != null) ?
                cacheService.getStatus(fileUrl) : CacheItem.CacheState.NONE;
        return (cacheState != CacheItem.CacheState.NONE) ? cacheState : fallback;
    }

    /**
     * Returns an empty string when there is no playlist or when trackIndex does not resolve to an
     * item. The download, cancel and delete commands pass this value on unchanged.
     */
    private String getCurrentFileUrl() {
        String fileUrl = "";
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) fileUrl = track.uri;
        }
        return fileUrl;
    }

    /**
     * NONE stands in for an unbound cache service, so callers cannot tell that case apart from an
     * unknown file.
     */
    private CacheItem.CacheState getCacheState(String fileUrl) {
        if (cacheService != null) return cacheService.getStatus(fileUrl);
        return CacheItem.CacheState.NONE;
    }

    /**
     * True for any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE,
     * CANCELLED and ERROR all allow a new download. It is always false while the cache service is
     * unbound.
     */
    private boolean isDownloadable(String fileUrl) {
        if (cacheService == null) return false;
        CacheItem.CacheState cacheState = cacheService.getStatus(fileUrl);
        return cacheState != CacheItem.CacheState.QUEUED &&
               cacheState != CacheItem.CacheState.DOWNLOADING &&
               cacheState != CacheItem.CacheState.DOWNLOADED &&
               cacheState != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String fileUrl) {
        if (cacheService == null) return false;
        CacheItem.CacheState cacheState = cacheService.getStatus(fileUrl);
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * The context menu and onPrepareOptionsMenu use this to offer cancel; updateMenuItems uses the
     * narrower isDownloading instead.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        if (cacheService == null) return false;
        CacheItem.CacheState cacheState = cacheService.getStatus(fileUrl);
        return cacheState == CacheItem.CacheState.QUEUED ||
               cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index. That equals the service's index only when
     * both share the same Playlist instance.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True whenever the service holds an equal playlist, whatever its playback state, including
     * stopped.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Also requires the service's track index to equal the shown one. Because audioService is
     * checked first, a true result lets callers use audioService without another null check.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    /**
     * Matches a broadcast's file URL against the episode this screen shows, not against what the
     * service plays. Null or empty URLs never match, so broadcasts without a URL are ignored even
     * when no track is shown.
     */
    private boolean isNowPlaying(String fileUrl) {
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
    }

    /**
     * Saved progress of zero or less leaves the seek bar and the time text as they are.
     */
    private void restoreCachedProgress(String fileUrl) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fileUrl);
            // restore progress
            if (progress > 0 && getSeekBar() != null) {
                getSeekBar().setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * The bar hides itself once progress reaches max. For example, 100 of 100 hides it, and 40 of
     * 100 shows it at 40 percent.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * The service's current position is stored together with the status when the service is
     * playing or paused on this track. Otherwise (position -1), only the status is written.
     */
    private void saveCacheState(String fileUrl, CacheItem.CacheState cacheState) {
        // Nothing is written without a file URL, a cache service or a playlist.
        // isPlayingCurrentTrack is evaluated first, which guarantees audioService is non-null for
        // the other calls in the same expression.
        if (fileUrl != null && cacheService != null && playlist != null) {
            // store the playback position together with the state when known
            int position = (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) ? audioService.getPosition() : -1;
            if (position != -1) {
                cacheService.setProgressWithStatus(fileUrl, position, cacheState);
                return;
            }
            cacheService.setStatus(fileUrl, cacheState);
        }
    }

    /**
     * Switches both the visible button and the listener of the surrounding buttons area, so a tap
     * anywhere on that area does what the visible button does.
     */
    private void updatePlayControls(boolean isPlaying) {
        // Show either play or pause button on audio controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void stopTimeBlink() {
        if (timeBlinker != null) timeBlinker.stop();
    }

    /**
     * Does nothing when the elapsed time view has not been looked up yet. The view is made visible
     * right after start, so blinking begins from a shown state.
     */
    private void startTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setStatusMessage(String message) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setText(message);
    }

    /**
     * Acts only when the service is on the shown track. The cache entry is marked PAUSED before
     * the PAUSE intent is sent, so the saved status does not wait for the service.
     */
    private void pausePlayback() {
        if (isPlayingCurrentTrack()) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }
            // The pause reaches the service as a start command, not through the bound reference.
            Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Adds the entry only when its id is missing, so an id appears at most once even when several
     * branches below ask for it.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) menu.add(0, id, 0, titleId);
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609616200_239d317f2e_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The parent screen is reachable only if the shared helper reports it for the material layout
     * name.
     */
    @Override protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
        // cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch (item.getItemId()) {
            case 11:
                AudioItem track;
                if (playlist != null && (track = playlist.getItem(trackIndex)) != null) {
                    // RequestCodes.next supplies the request code for the PendingIntent that plays
                    // this track, which is handed to the cache service as the autoplay intent.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = Podcast_1609616200_239d317f2e.createPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                    // start download service with autoplay
                    if (cacheService != null) {
                        // With the cache service bound, the download is requested directly.
                        // Otherwise the same URL, autoplay flag and play intent travel as extras
                        // of a DOWNLOAD start command.
                        cacheService.download(getCurrentFileUrl(), false, true, playIntent);
                    } else {
                        Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
                        intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                        intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                    }
                    getActivityTitleForAnalytics();
                }
                return true;
            case 12:
                // start download service without autoplay
                if (cacheService != null) {
                    // Same request as above but without autoplay; the unbound fallback sends the
                    // URL with AUTOPLAY set to false.
                    cacheService.requestDownload(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it, this entry does nothing.
                if (cacheService != null) cacheService.cancelDownload(getCurrentFileUrl());
                return true;
            case 14: {
                // Streams regardless of the preferred play mode, while entry 15 uses the mode read
                // in onStart.
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }
            case 15: {
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                pausePlayback();
                return true;
            }
            case 17: {
                // Stops only when the service holds this playlist, so other playback is not
                // stopped from here.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: {
                if (isPlayingPlaylist()) {
                    // Rewinds the service's current item, which can differ from the shown track.
                    // That item's saved progress becomes 0, and the seek bar and time text reset
                    // only when the service is on the shown track.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        // store new position in cache map
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        getSeekBar().setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case 19: {
                if (cacheService != null) {
                    // Delete follows the same pattern as download: the bound service is called
                    // directly, and otherwise a DELETE start command carries the URL.
                    cacheService.deleteCache(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart and onStop register and unregister the receivers through this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1609616200_239d317f2e_activity_title);

        // The controls layout is inflated in place of the stub, and the lookups of the play, pause
        // and buttons views below rely on it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) viewStub.setVisibility(View.GONE);
        }

        // episode controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long presses on play, pause and the buttons area open the menu built by
            // onCreateContextMenu.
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
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (themeId == -1)
            themeId = ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e");

        // The restored index is also shown by onStart, which fetches the playlist when none is set
        // and prefers this index over the intent extra.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1609616200_239d317f2e_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // load banner ad
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // use default accent color
        applyAccentColor(-1);
    }

    /**
     * A colour of -1 picks the text colour of the toolbar theme; if the theme attribute is not
     * found, the previous accentColor stays. The chosen colour is then applied to the play and
     * pause icons and to the time, status, track and date texts.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            // No swatch found, use theme default
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = textColor;
            }
        } else {
            accentColor = color;
        }
        // Apply accent color to play, pause and state indicator icons
        ImageView ivPlay = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps the icon's shape and replaces its pixels with the accent colour.
        if (ivPlay != null) ivPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView ivPause = (ImageView)findViewById(R.id.pause);
        if (ivPause != null) ivPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(accentColor);
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(accentColor);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(accentColor);
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(accentColor);
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(accentColor);
    }

    /**
     * Builds the long-press menu from the cache and player state. Tracks that cannot be
     * downloaded, or are already cached, get play, pause and stop. Other tracks get download,
     * cancel and stream choices, plus pause and stop while this track plays. Rewind and delete are
     * checked in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Only the header is shown until the cache service is bound and a playlist is loaded,
        // because everything below relies on both.
        if (cacheService == null || playlist == null) return;
        AudioItem track = playlist.getItem(trackIndex);
        if (track == null || !track.isDownloadable() || cacheService.hasFile(getCurrentFileUrl())) {
            // With no audio service, isPlayingCurrentTrack is false, so the condition below is
            // true without calling audioService and Play is offered.
            if (audioService == null) {
                // Not playing or playing different track
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // service playing another track
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download entries appear only for a state that allows a new download, such as NONE or
            // CANCELLED, and not for QUEUED or DOWNLOADED.
            if (canDownload && isDownloadable(getCurrentFileUrl())) {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            CacheItem.CacheState state = getCacheState(getCurrentFileUrl());
            // Streaming is offered only while nothing is streaming, downloading, downloaded,
            // playing or paused for this file.
            boolean canStream = cacheService != null && state != CacheItem.CacheState.STREAMING &&
                    state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED &&
                    state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
            if (canStream) {
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }
            // A true isPlayingCurrentTrack guarantees audioService is non-null for the calls that
            // follow.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Reads the field directly, so after onStop has cleared it, no rewind entry appears until
        // the seek bar is looked up again.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }
        // cacheService is known to be non-null here because of the early return above.
        if (cacheService.hasFile(getCurrentFileUrl())) {
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Caches the menu items that updateMenuItems and onPrepareOptionsMenu toggle later. The share
     * item is pinned to the toolbar with its icon when sharing is enabled, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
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
        // Hands the inflater and menu to the base class overload with its flag set to true.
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
        // Stops the blinker so its runnable no longer fires once the activity is gone.
        stopTimeBlink();
        super.onDestroy();
    }

    /**
     * Called when the activity is reused. The newest playlist from the manager replaces the
     * current one only if it is non-null, and an intent without TRACK_INDEX keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1609616200_239d317f2e_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            // This local shadows the field; showTrack assigns the field itself when the index
            // resolves.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    /**
     * Cases that prepare an intent break out of the switch and share the startActivity call at the
     * end, while all service commands return directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent = null;
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.share:
                // Builds the shared text from the episode title, then in parentheses whichever of
                // author, source and formatted date exist, separated by commas, then a space and
                // the episode URL. For example, title Talk with author A, source S and no date
                // gives Talk (A, S) followed by a space and the URL.
                String url = "", title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        title = item.title;
                        String author = item.artist, source = item.album, downloadUrl = item.uri, date = item.date;
                        boolean haveAuthor = author != null && author.length() > 0;
                        boolean haveSource = source != null && source.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;
                        if (haveAuthor || haveSource || haveDate) {
                            String by = " (";
                            if (haveAuthor) {
                                by += author;
                                if (haveSource) {
                                    by += ", " + source;
                                }
                                if (haveDate) {
                                    // The date is added only when DateParser can parse it; an
                                    // unparsable date adds nothing to the text.
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        by += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveSource) {
                                by += source;
                                if (haveDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        by += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    by += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            by += ")";
                            title += by;
                        }
                        title += " ";
                        url = downloadUrl;
                    } else {
                        // With a playlist but no item at trackIndex, title and URL are both empty,
                        // so listening_to receives an empty argument. Without a playlist, the
                        // activity title is shared with no URL.
                        title = "";
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The listening_to string receives the combined title and URL as its single format
                // argument.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title + url));
                break;
            case R.id.download:
                if (cacheService != null) {
                    // Same download request as context entry 12, including the start-command
                    // fallback.
                    cacheService.requestDownload(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) cacheService.cancelDownload(getCurrentFileUrl());
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFileUrl());
                } else {
                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same rewind steps as context entry 18.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        // store new position in cache
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        getSeekBar().setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // A current index of -1 means the playlist has no current track, and a toast
                    // says so instead.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        // Only preferences and share reach this point, and their intents are set above.
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isVisible;
        // The go-to item shows only when the service holds this playlist and its current index is
        // a different track. For example, with index 2 shown, a current index of 5 shows the item,
        // and a current index of 2 or -1 hides it.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                int currentIndex = playlist.getCurrentIndex();
                isVisible = currentIndex != -1 && currentIndex != trackIndex;
                gotoCurrentTrackItem.setVisible(isVisible);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download and cancel require a downloadable track without a cached file, and then also
        // depend on its cache state. Delete shows for a remote track whose file is cached.
        if (canDownload && cacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            isVisible = false;
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null && track.isDownloadable() && !cacheService.hasFile(fileUrl))
                isVisible = true;
            if (downloadItem != null)
                downloadItem.setVisible(isVisible && isDownloadable(fileUrl));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isVisible && isQueuedOrDownloading(fileUrl));
            if (deleteItem != null)
                deleteItem.setVisible(track != null && track.isRemote() && cacheService.hasFile(getCurrentFileUrl()));
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stored under Track, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Takes the manager's current playlist only when none is set, so an adopted service
        // playlist survives a stop and start.
        if (playlist == null) {
            playlist = Podcast_1609616200_239d317f2e_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // Prefers the index kept from before, and otherwise the TRACK_INDEX extra of the
            // launching intent; -1 in both leaves the screen empty.
            int trackIndex = this.trackIndex;
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) showTrack(trackIndex);
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // bind to audio service if not bound yet
        if (!audioServiceBound && !audioBindRequested) {
            // request to bind the service
            audioBindRequested = true;
            // With BIND_AUTO_CREATE, the bind alone creates the service if needed. The START
            // action and player type ride on the bind intent, and playback commands are sent later
            // through startService.
            Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to audio cache service if not bound yet
        if (!cacheServiceBound && !cacheBindRequested) {
            // request to bind the service
            cacheBindRequested = true;
            // The service is started before binding, so it keeps running after this screen unbinds
            // in onStop. BIND_IMPORTANT raises its priority while it is bound.
            Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // A cache service that is still bound gets the same file selection as in
            // onServiceConnected.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadIfNotFound("Podcast_1609616200_239d317f2e_cache.dat");
        }

        // Local broadcasts reach only receivers in this process, and this filter lists every
        // action that AudioServiceReceiver checks.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // register FileDownloaderReceiver for file downloader broadcasts
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        // register AudioCacheServiceReceiver to receive intents from AudioCacheService
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        // Until the audio service connects, this only looks up the seek bar; onServiceConnected
        // calls it again once the service is there.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The save request runs before cacheService is cleared below.
        AudioCacheService.requestSave(this, cacheService);
        // Unbinding also covers a bind that is still pending, so a connection that has not arrived
        // yet is dropped too.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        // Unregistering each receiver and nulling its field lets onStart register a new one on the
        // next start.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // release some resources
        statusTextView = null;
        // Cached views are dropped here and looked up again by the lazy getters.
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background colour, and the current backgrounds stay.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) header.setBackgroundColor(toolbarColor);
        }
        // A text colour of -1 makes applyAccentColor fall back to the toolbar theme's colour.
        applyAccentColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Follows AudioService broadcasts for state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                // update audio state; play or pause button
                String state = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");
                // A broadcast counts for this screen only when it comes from the episode player,
                // the playlist's current index is the shown track and the broadcast item is that
                // same item. Otherwise the controls show the idle look.
                if (playerType == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf throws if the state extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    updatePlayControls(newState == AudioService.PlaybackState.Playing);
                    if (newState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startTimeBlink();
                        String fileUrl = getCurrentFileUrl();
                        // While playing, a known cache state such as DOWNLOADED or STREAMING is
                        // shown, and otherwise PLAYING.
                        CacheItem.CacheState cacheState = resolveCacheState(fileUrl, CacheItem.CacheState.PLAYING);
                        showCacheStatus(cacheState);
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        // Stopped sets the position back to 0 and makes the elapsed time blink.
                        resetSeekBar();
                        startTimeBlink();
                        String fileUrl = getCurrentFileUrl();
                        CacheItem.CacheState cacheState = resolveCacheState(fileUrl, CacheItem.CacheState.STOPPED);
                        showCacheStatus(cacheState);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        startTimeBlink();
                        // check if track is downloadable, not locally cached and show buffering message
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isDownloadable()) {
                                boolean isCached = cacheService != null && cacheService.hasFile(track.uri);
                                if (!isCached)
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // The go-to item is updated only when playback starts.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Any state broadcast for another track or another player resets this screen
                    // to idle with position 0.
                    resetSeekBar();
                    updatePlayControls(false);
                    startTimeBlink();
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                // update position of seek bar
                String fileUrl = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                // Only positions for the shown episode move the seek bar. They are also saved as
                // its progress, so a later visit restores them.
                if (isNowPlaying(fileUrl)) {
                    int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        getSeekBar().setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (cacheService != null)
                        cacheService.setProgress(fileUrl, position);
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text is not shown here
            } else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
                // Follows the service to its new track when the service holds this playlist. A
                // broadcast for the index already shown causes no redraw.
                if (index != trackIndex && isPlayingPlaylist())
                    showTrack(index);
            } else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Follows AudioCacheService broadcasts about loading, downloading, status, deletion,
     * cancellation and errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                // one of this episode's cache files was loaded
                String fileName = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // Only this episode's two cache files refresh the menus; other files loaded by the
                // service are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast_1609616200_239d317f2e_cache.dat")))
                    updateMenuItems();
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (isNowPlaying(fileUrl))
                    updateMenuItems();
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUrl = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (isNowPlaying(fileUrl)) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    // For instance, with the service paused on this track at 120000 ms, DOWNLOADED
                    // is stored together with 120000. Otherwise only the status is stored.
                    saveCacheState(fileUrl, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUrl = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // The status first shows the deleted message. After 4500 ms it is replaced by
                // whatever state then applies: playing, paused or the cache status.
                if (isNowPlaying(fileUrl)) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // restore the regular status after a while
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Evaluated only when the runnable runs, so it uses whichever
                                // services are bound at that moment.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentFileUrl()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getStatus(getCurrentFileUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1609616200_239d317f2e_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (isNowPlaying(fileUrl)) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (isNowPlaying(fileUrl)) {
                    String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                    // A non-empty error text is shown through the error_message format; otherwise
                    // the generic ERROR label appears.
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUrl = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (isNowPlaying(fileUrl)) {
                    String status = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
                    if (status != null) {
                        // valueOf throws for a status that is not a CacheState name.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                        showCacheStatus(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows byte progress, cancellation and errors from the file downloader for the shown
     * episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (isNowPlaying(fileUrl)) {
                    long progressBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows bytes of total and the bar is updated.
                    // Without one, only the byte count is shown and the bar is left as it was.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts pass through the same conversion, so the bar fills by
                        // their ratio and hides once they are equal.
                        showDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
                                TimeFormatter.toProgressValue(totalBytes));
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (isNowPlaying(fileUrl)) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (isNowPlaying(fileUrl)) {
                    String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Sets the position to 0 and the time text to 0:00, but leaves max unchanged.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private SeekBar seekBar;
    /**
     * Polls the service once a second while it plays: the shown track's position goes to the seek
     * bar and time text, and the runnable posts itself again. It is not posted again once playback
     * pauses or stops, the service unbinds or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlayingPlaylist = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlayingThisTrack = isPlayingPlaylist &&
                        audioService.trackIndex == trackIndex;
                // Positions of other tracks do not move this seek bar, although polling continues
                // while the service plays.
                if (isPlayingThisTrack) {
                    int progress = audioService.getPosition();
                    // A position of 0 or less shows 0:00.
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Shows the go-to item while the service holds this playlist and its current index is not the
     * shown track. The menu is rebuilt only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isCurrentTrackVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldShowGotoCurrent = audioService != null &&
                    trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
            if (isCurrentTrackVisible != shouldShowGotoCurrent) {
                gotoCurrentTrackItem.setVisible(shouldShowGotoCurrent);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Always looks the seek bar up again. If the service is prepared on the shown track, it takes
     * duration and position from the service and starts polling while it plays; otherwise it shows
     * the saved progress. It then installs the drag listener and sets the play or pause button.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlayingPlaylist = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isPlayingThisTrack = isPlayingPlaylist &&
                    audioService.trackIndex == trackIndex;

            // Example: a duration of 300000 ms and a position of 90000 ms set the max to 300000
            // and show the time formatted from 90000.
            if (audioService.isPrepared() && isPlayingThisTrack) {
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                // Polling starts one second later, and each call while playing posts the updater
                // once more.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // get saved progress from cache database
                AudioItem track = null;
                if (playlist != null) track = playlist.getItem(trackIndex);
                if (cacheService != null && track != null) {
                    int progress = cacheService.getProgress(track.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache service or a track, the bar goes to 0 and the time text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here. Programmatic setProgress calls from polling and
                    // broadcasts report fromUser as false, so they do not seek.
                    if (fromUser && audioService != null) {
                        boolean isPlayingPlaylist = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingThisTrack = isPlayingPlaylist &&
                                audioService.trackIndex == trackIndex;
                        // Seeks the service only when it plays the shown track; otherwise the
                        // dragged value just becomes the start point stored as saved progress.
                        if (isPlayingThisTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (cacheService != null)
                            cacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // update play/pause buttons state
            updatePlayControls(audioService.isPlaying() && isPlayingThisTrack);
        }
    }

    /**
     * Play uses the preferred mode read in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Hands this playlist to the service and starts the shown track. Local files and assets play
     * directly. Downloadable non-live tracks play from the cache when present, stream in STREAM
     * mode, and otherwise start a download. Live streams, and remote tracks that are not
     * downloadable, reach none of these branches.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Setting the playlist first means the TRACK_INDEX in the PLAY intent refers to this
            // playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                if (track.isLocalFile() || track.isAsset()) {
                    // start this Uri in AudioService directly
                    Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                    // Playback begins where the seek bar stands, in milliseconds, since showTrack
                    // sets the max to the duration times 1000. The same value is saved as the
                    // track's progress.
                    int progress = getSeekPosition();
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", progress);
                    if (cacheService != null)
                        cacheService.setProgress(track.uri, progress);
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAndBindAudio(intent);
                } else if (!track.isLiveStream() && track.isDownloadable()) {
                    if (cacheService != null) {
                        if (cacheService.hasFile(track.uri)) {
                            // start this Uri in AudioService, for local playback, if it is downloaded
                            Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", progress);
                            cacheService.setProgress(track.uri, progress);
                            // If the service is already streaming this episode, the status reads
                            // STREAMING; otherwise it reads PLAYING for the cached file.
                            boolean isPlayingCachedTrack = audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isStreaming();
                            showCacheStatus(isPlayingCachedTrack ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAndBindAudio(intent);
                        } else if (mode == PlayMode.STREAM) {
                            // start this Uri in AudioService, for streaming
                            Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", progress);
                            cacheService.setProgress(track.uri, progress);
                            // If the service already plays this episode from a local file, the
                            // status reads PLAYING; otherwise it reads STREAMING.
                            boolean isPlayingCachedTrack = audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
                            showCacheStatus(isPlayingCachedTrack ?
                                    CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAndBindAudio(intent);
                        } else if (isDownloadable(track.uri)) {
                            // start AudioCacheService to download it, then start this Uri in AudioService, from downloaded file
                            String fileUrl = track.uri;
                            if (fileUrl != null && fileUrl.length() > 0) {
                                // Downloading needs available storage, and the seek position is
                                // saved as the track's progress before the download is requested.
                                if (StorageUtils.isStorageAvailable()) {
                                    // Save the current progress, then start download
                                    int seekPosition = getSeekPosition();
                                    cacheService.setProgress(track.uri, seekPosition);
                                    // set a flag to start playing when download is complete
                                    if (!cacheService.requestDownload(fileUrl, true))
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Without a bound cache service, no remote downloadable track can be
                        // started from here.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * STOPPED and READY leave the status line empty; any other state shows its label.
     */
    private void showCacheStatus(CacheItem.CacheState cacheState) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            if (cacheState == CacheItem.CacheState.STOPPED ||
                    cacheState == CacheItem.CacheState.READY)
                statusTextView.setText("");
            else
                statusTextView.setText(cacheState.getLabel(this));
        }
    }

    /**
     * Does nothing when there is no playlist or when which does not resolve to an item, so
     * trackIndex keeps its old value. Otherwise it sets trackIndex and fills the title, position,
     * date, description and artist views. It then refreshes the cache status, total time, seek bar
     * and menus, and finally lines the controls up with the audio service.
     */
    private void showTrack(int which) {
        String songTitle, description, artist = "", date, status = "";
        AudioItem track;

        if (playlist != null && (track = playlist.getItem(which)) != null) {
            trackIndex = which;
            songTitle = track.title;
            description = track.description;
            date = track.date;
            if (date != null && date.length() > 0) {
                Date then = DateParser.parse(date);
                Date now = new Date();
                if (then != null) {
                    // A parsable date is shown relative to now at minute resolution, with
                    // abbreviated month and units; an unparsable one is shown as written.
                    status = DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                } else {
                    status = track.date;
                }
            }
            // Display the new songTitle
            TextView tv = (TextView) findViewById(R.id.title_text);
            if (tv != null) tv.setText(songTitle);
            tv = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // Shown one-based: for example, index 0 in a playlist of 12 fills x_of_y with 1
                // and 12.
                String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (tv != null) {
                    tv.setText(trackText);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (tv != null) tv.setVisibility(View.GONE);
            }
            tv = (TextView) findViewById(R.id.date_text);
            if (status != null && status.length() > 0) {
                if (tv != null) {
                    tv.setText(status);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (tv != null) tv.setVisibility(View.GONE);
            }
            tv = (TextView) findViewById(R.id.description_text);
            // A null description shows the no_description string instead.
            if (tv != null)
                tv.setText(description == null ? getString(R.string.no_description) : description);
            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView) findViewById(R.id.artist_text);
            // artist is initialised empty and not reassigned in this method, so the artist
            // heading, line and text take the hidden branch below.
            if (artist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(artist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            // make sure we have current caching status
            updateCacheStatus(track.uri);
            // The download bar stays only while this file is downloading; any other state hides
            // it.
            if (getCacheState(track.uri) != CacheItem.CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }
            // Track duration is in seconds: 300 gives a total time formatted from 300 seconds and
            // a seek bar max of 300000 ms. Without a duration, the max stays as it was.
            if (track.duration > 0) {
                setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
                if (getSeekBar() != null) getSeekBar().setMax(track.duration * 1000);
            }
            // restore saved progress (after the max, so it is not clamped to the old max)
            restoreCachedProgress(track.uri);
            updateGotoTrackItem();
            updateMenuItems();
            // Runs last, so the service state overrides the status and controls set above.
            syncWithAudioService();
            getActivityTitleForAnalytics();
            String name = ActivityUtils.getActivityName(this, themeId);
            String screenName = "Podcast (" + name + ")";
        }
    }

    /**
     * Without a bound cache service, the status line keeps its current text.
     */
    private void updateCacheStatus(String fileUrl) {
        if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getStatus(fileUrl);
            showCacheStatus(cacheState);
        }
    }

    /**
     * Uses the same visibility rules as onPrepareOptionsMenu, except that cancel shows only while
     * DOWNLOADING. Only items whose visibility differs are changed, and the menu is rebuilt once
     * if any of them did.
     */
    private void updateMenuItems() {
        boolean needsUpdate = false;
        if (cacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            boolean isVisible = false;
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null && track.isDownloadable() && !cacheService.hasFile(fileUrl))
                isVisible = true;
            if (downloadItem != null &&
                    downloadItem.isVisible() != (isVisible && isDownloadable(fileUrl))) {
                downloadItem.setVisible(isVisible && isDownloadable(fileUrl));
                needsUpdate = true;
            }
            if (cancelDownloadItem != null &&
                    cancelDownloadItem.isVisible() != (isVisible && isDownloading(fileUrl))) {
                cancelDownloadItem.setVisible(isVisible && isDownloading(fileUrl));
                needsUpdate = true;
            }
            if (deleteItem != null &&
                    deleteItem.isVisible() != (track != null && track.isRemote() && cacheService.hasFile(getCurrentFileUrl()))) {
                deleteItem.setVisible(track != null && track.isRemote() && cacheService.hasFile(getCurrentFileUrl()));
                needsUpdate = true;
            }
        } else {
            // Without a cache service or a playlist, all three cache items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsUpdate = true;
            }
        }
        if (needsUpdate) supportInvalidateOptionsMenu();
    }

    /**
     * Applies the service's current state to the controls, mirroring the STATE_CHANGED branches;
     * without a bound service nothing changes.
     */
    private void syncWithAudioService() {
        if (audioService != null) {
            // While the service is on another track, this screen keeps its idle look, as in the
            // STATE_CHANGED branch, but leaves the restored progress.
            if (!isPlayingCurrentTrack()) {
                updatePlayControls(false);
                startTimeBlink();
                return;
            }
            // The play or pause button follows whether the service is playing this track.
            updatePlayControls(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startTimeBlink();
                String fileUrl = getCurrentFileUrl();
                CacheItem.CacheState cacheState = resolveCacheState(fileUrl, CacheItem.CacheState.PLAYING);
                showCacheStatus(cacheState);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopTimeBlink();
                CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                showCacheStatus(cacheState);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startTimeBlink();
                String fileUrl = getCurrentFileUrl();
                CacheItem.CacheState cacheState = resolveCacheState(fileUrl, CacheItem.CacheState.STOPPED);
                showCacheStatus(cacheState);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startTimeBlink();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // show buffering message if the track is downloadable and not cached
                    if (track != null && track.isDownloadable()) {
                        boolean isCached = cacheService != null && cacheService.hasFile(track.uri);
                        if (!isCached)
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Sends the command through startService, which keeps the service running after this screen
     * unbinds. A bind is requested when none is in place yet; an existing binding refreshes the
     * seek bar at once.
     */
    private void startAndBindAudio(Intent intent) {
        // start AudioService and request bind if not bound yet
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

}
