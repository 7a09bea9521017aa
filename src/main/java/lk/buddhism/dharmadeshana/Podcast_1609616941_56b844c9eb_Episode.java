/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download or
 * delete it through two bound services, an audio playback service and an audio cache service.
 * onStart restores the playlist and shown track, binds both services and registers three local
 * broadcast receivers. onStop saves the cache, unbinds, unregisters and clears the service
 * references, so those references and receivers are live only between start and stop. User actions
 * call a bound service directly or, when it is not bound, send it a start intent. Broadcasts about
 * playback state, position, cache status and download progress update the status text, seek bar,
 * progress bar and menu items. Each broadcast is applied only when it matches the shown track,
 * because the playlist and trackIndex are the shared state that every helper reads to find the
 * shown item.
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

import lk.buddhism.dharmadeshana.CacheItem.CacheState;

public class Podcast_1609616941_56b844c9eb_Episode extends AndromoActivity {

    /**
     * -1 means the theme index has not been resolved yet. onCreate looks it up only while it is
     * still -1, and showTrack passes it to ActivityUtils.getActivityName.
     */
    int themeId = -1;
    /**
     * Static, so every instance of this screen shares it. It gates the download entries in both
     * the context menu and onPrepareOptionsMenu, and nothing in this class assigns it.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared static helper that isParentReachable uses to decide whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set in audioConnection.onServiceConnected from the binder's reference, and cleared on
     * disconnect and in onStop. Most methods below check it for null before any call.
     */
    private AudioService audioService;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set before bindService is called, so onStart does not issue a second bind while the first is
     * still pending. onStop unbinds when either this flag or audioServiceConnected is set, then
     * clears both.
     */
    private boolean audioBindRequested;
    /**
     * True only after onServiceConnected has obtained a non-null service. startAudioService reads
     * it to choose between binding and just refreshing the seek bar.
     */
    private boolean audioServiceConnected;
    /**
     * Created and registered in onStart only while null, then unregistered and nulled in onStop.
     * This keeps one registration per start/stop cycle.
     */
    private AudioServiceReceiver audioReceiver;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Same create-on-start, null-on-stop lifecycle as audioReceiver. It receives FileDownloader
     * progress, cancel and error broadcasts.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Mirror of audioBindRequested for the cache service. It prevents a duplicate bind from
     * onStart while the connection is still pending.
     */
    private boolean cacheBindRequested;
    /**
     * Set as soon as the cache binder arrives, even if its service reference turns out to be null.
     */
    private boolean cacheServiceConnected;
    /**
     * Receives AudioCache broadcasts. Registered in onStart and unregistered in onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    // Status text
    private TextView statusText;

    // Blinking current time
    private boolean currentTimeVisible;

    // Playlist
    private Playlist playlist = null;
    /**
     * Index of the shown item in playlist. -1 means no track is shown. showTrack changes it only
     * for an index whose item exists, and onCreate restores it from saved state.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon. When false,
     * it removes the share item.
     */
    private boolean shareEnabled = true;
    /**
     * The play mode used by the play button and the Play context entry. It is STREAM until onStart
     * reads the preference.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Created on the main thread with the activity. It posts the delayed status reset after a
     * cached file is deleted.
     */
    private final Handler handler = new Handler();

    // Action bar menu items
    private MenuItem gotoCurrentTrackItem;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists. updateMenuItems and
     * onPrepareOptionsMenu toggle its visibility.
     */
    private MenuItem downloadItem;

    /**
     * Cancel-download toolbar item, with the same lifecycle as downloadItem.
     */
    private MenuItem cancelDownloadItem;

    /**
     * Delete-cached-file toolbar item. It is visible only when the shown item is downloadable and
     * already in the cache.
     */
    private MenuItem deleteItem;

    // Download progress
    private ProgressBar downloadProgressBar;

    // Seeks
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime. The blink runnable and stopTimeBlink do nothing with it
     * while it is still null.
     */
    private TextView currentTimeText;
    /**
     * Looked up lazily by setTotalTime.
     */
    private TextView totalTimeText;

    // Play/Pause button
    private ImageButton playButton;
    /**
     * Looked up lazily, like playButton. updatePlayPauseButtons keeps exactly one of the two
     * buttons visible.
     */
    private ImageButton pauseButton;
    /**
     * Parent layout of both buttons. Its click listener is swapped between play and pause to match
     * the playback state, and it is registered for the context menu.
     */
    private View buttonsView;

    /**
     * One instance each for play and pause, reused so updatePlayPauseButtons can swap listeners
     * without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Last swatch color from onToolbarSwatchReady, painted behind the media controls and the
     * episode header.
     */
    private int toolbarColor;
    /**
     * Overwritten by applyToolbarTint with either an explicit color or the toolbar theme's text
     * color. It is then applied to the buttons and the header texts.
     */
    private int tintColor = 0xDFFFFFFF;  // Default tint
    /**
     * Reconciles this screen's playlist with the one the audio service already holds. The service
     * playlist is adopted, replaced or left alone depending on whether it is the same one and
     * whether it is busy.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only holds a reference to the service. If get() yields null, the method
            // returns early and audioServiceConnected stays false.
            final ServiceBinder audioBinder = (ServiceBinder) service;
            audioService = (AudioService) audioBinder.serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioServiceConnected = true;
            // bindSeekBar needs audioService to be non-null, so it can only run after the
            // assignment above.
            bindSeekBar();

            if (playlist != null) {
                // Get the playlist of the service
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist is always replaced by ours. A non-empty one
                // is handled by the two cases below.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays this same playlist, its instance is adopted,
                    // so the current index and playback state are read from one shared object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the playlist of the service
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // The other playlist is idle, replace it with ours
                        audioService.setPlaylist(playlist);
                        // Player type 2 tags the service playlist as belonging to this kind of
                        // screen. AudioServiceReceiver ignores state broadcasts that carry any
                        // other player type. A busy playlist from elsewhere (Preparing, Playing or
                        // Paused) is never replaced here.
                        audioService.playerType = 2;
                    }
                } else {
                    // No playlist in the service, use ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The go-to-current-track item depends on the service's playlist, so the menu is
                // rebuilt once the service is known.
                supportInvalidateOptionsMenu();

                // Blink the current time if this track is paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    // Blinking starts only when the service is paused on the item this screen
                    // shows. An index match alone is not enough, so the item itself is compared
                    // too.
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        if (item.isSameAs(audioService.getCurrentItem())) {
                            startTimeBlink();
                        }
                    }
                }
            } else {
                // If we do not have a playlist, try to get a suitable playlist from the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, this screen adopts the service's playlist only
                // when it is non-empty and tagged with player type 2.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Check if the service playlist matches the current class
                    String currentClassName = Podcast_1609616941_56b844c9eb_Episode.this.getClass().getName();
                    // The playlist must belong to this screen, either by exact activity class name
                    // or by the class name containing the playlist's owner name.
                    if (currentClassName.equals(servicePlaylist.activityClassName) || currentClassName.contains(servicePlaylist.ownerName)) {
                        // Use the playlist
                        playlist = servicePlaylist;
                        // The service's current index becomes the shown track.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both fields are cleared, so every later null check treats the service as gone until
            // a new bind succeeds.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder cacheBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            // The connected flag is set before the null check. This makes onStop unbind even when
            // the reference is null.
            cacheServiceConnected = true;

            if (cacheService != null) {
                // Get cache file
                cacheService.switchTo("audio_cache.dat");
                // The shared cache file is selected first, then this feed's own cache file is
                // loaded if not already present. onStart repeats the same two steps when the
                // service is already connected.
                String fileName = "Podcast_1609616941_56b844c9eb_cache.dat";
                cacheService.loadIfNotFound(fileName);

                if (playlist != null) {
                    // Current status
                    AudioItem item = playlist.getItem(trackIndex);
                    // With trackIndex -1 or out of range, getItem gives no item and only the menu
                    // items are refreshed.
                    if (item != null) {
                        refreshStatus(item.uri);

                        boolean isThisTrackPlaying = false;
                        // The track counts as playing when the service holds the same playlist and
                        // sits at the shown index.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                            // This track is playing
                            isThisTrackPlaying = true;
                        }

                        // If the track is playing, the seek position comes from the media player
                        // through bindSeekBar and POSITION_CHANGED. Otherwise the position saved
                        // in the cache is restored.
                        if (isThisTrackPlaying == false) {
                            // Progress from the cache if this track is not playing (if playing, progress comes from the media player)
                            String fromUri = item.uri;
                            restoreDownloadProgress(fromUri);
                        }
                    }

                    // Menu items
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    /**
     * Lazily finds the seek bar. onStop nulls the field, so the next call after a restart looks
     * the view up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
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
        // The blink timer is stopped before teardown so it no longer toggles the time text.
        // stopTimeBlink acts only once currentTimeText has been looked up.
        stopTimeBlink();
        super.onDestroy();
    }

    /**
     * A tint of -1 means the color is resolved from the toolbar theme's text color. If the theme
     * attribute resolves to 0, tintColor keeps its previous value. onCreate calls this with -1,
     * and onToolbarSwatchReady calls it with the title color.
     */
    private void applyToolbarTint(int tint) {
        if (tint == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context firstToolbar = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
                tint = ThemeUtils.getTextColor(firstToolbar);
                tintColor = tint;
            }
        } else {
            tintColor = tint;
        }

        // Play/pause buttons
        ImageView buttonPlay = (ImageView) findViewById(R.id.play);
        if (buttonPlay != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its color with the tint.
            buttonPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonPause = (ImageView) findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Current and total time
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }

        // Status text
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
        }

        // Header: Track, date
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView datetext = (TextView) findViewById(R.id.date_text);
        if (datetext != null) {
            datetext.setTextColor(tintColor);
        }
    }

    // Toggles the visibility of the current time
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick first applies the current flag and then flips it. Starting from false, the
        // first tick hides the time and the next tick shows it again. The time text blinks only
        // while a track is paused.
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (currentTimeVisible == true) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    // CONTEXT MENU

    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId) {
        // Menu ids 11 to 19 are matched in onContextItemSelected. Checking for the id first keeps
        // each entry from being added twice while the menu is built.
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * Builds the long-press menu for the play, pause and buttons views. Entries are added only
     * when both the cache service and the playlist are present. Otherwise the menu has just its
     * header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            // Get item to check whether it is downloaded
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers a downloadable item not yet cached: download, cancel and stream
            // entries. The Play entry (15) is never offered here, since Stream takes its place.
            if (item != null && item.isDownloadable() && !cacheService.hasFile(getCurrentItemUrl())) {
                // Download entries also need canDownload, which is false while the item is queued,
                // downloading, downloaded or playing.
                if (Podcast_1609616941_56b844c9eb_Episode.downloadEnabled == true && canDownload(getCurrentItemUrl())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                // Cancel is offered while the item is queued as well as while it is downloading.
                if (isQueuedOrDownloading(getCurrentItemUrl())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Get status
                CacheItem.CacheState cacheStatus = getDownloadStatus(getCurrentItemUrl());

                // Disable stream if downloading or download is finished
                boolean canStream = (cacheStatus != CacheItem.CacheState.STREAMING && cacheStatus != CacheItem.CacheState.DOWNLOADING &&
                        cacheStatus != CacheItem.CacheState.DOWNLOADED && cacheStatus != CacheItem.CacheState.PLAYING &&
                        cacheStatus != CacheItem.CacheState.PAUSED) ? true : false;

                // Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED. For example, NONE or QUEUED allow it.
                if (canStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause and Stop appear only when the service is on this playlist and this track.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no audio service, isPlayingThisTrack is false and the && short-circuits, so
                // Play is added without calling the service.
                if (!(isPlayingThisTrack() && audioService.isPlaying())) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // This branch is for items that are cached or not downloadable while the service
                // is bound. Play is offered unless this track is playing right now.
                if (!(isPlayingThisTrack() && audioService.isPlaying())) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // The field is used here, not getSeekBar, so Rewind is offered only when the bar has
            // been looked up and shows progress past 0.
            if (seekBar != null) {
                int currentProgress = seekBar.getProgress();
                if (currentProgress > 0) {
                    addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered for any item whose file is in the cache, whichever branch ran
            // above.
            if (cacheService.hasFile(getCurrentItemUrl())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each case handles one of the ids added in onCreateContextMenu. Unknown ids go to the
        // superclass.
        switch (item.getItemId()) {
            case 14: // Stream
                // Stream forces STREAM mode whatever the saved play-mode preference is.
                playWithMode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case 11: // Download and play
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        // Separate request code for each pending intent
                        int requestCode = RequestCodes.next();

                        // The pending intent is built for the shown index, so the cache service
                        // can start playback of this item once the download ends. A fresh request
                        // code keeps it distinct: PendingIntents with equal intents and request
                        // codes are shared by the platform, so their extras would be overwritten.
                        String title = item1.title;
                        PendingIntent autoPlayIntent = Podcast_1609616941_56b844c9eb.buildPlayPendingIntent(this, playlist, trackIndex, title, requestCode);

                        if (cacheService != null) {
                            // Use cache service
                            String fromUri = getCurrentItemUrl();
                            // The bound path passes the same autoplay intent that the unbound path
                            // puts into the service intent below.
                            cacheService.download(fromUri, false, true, autoPlayIntent);
                        } else {
                            // Create an event to start the service
                            Intent service = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            // When unbound, the cache service is started with a DOWNLOAD intent
                            // carrying the URI, the autoplay flag and the pending intent. It is
                            // started, not bound.
                            String fromUri = getCurrentItemUrl();
                            service.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", fromUri);
                            service.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                            service.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(service);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12: // Download
                if (cacheService != null) {
                    // Use cache service
                    String fromUri = getCurrentItemUrl();
                    // Download without autoplay, as the options-menu Download item does.
                    cacheService.requestDownload(fromUri, false);
                } else {
                    // Do not use cache service, just send an intent
                    Intent service = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    String fromUri = getCurrentItemUrl();
                    service.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", fromUri);
                    service.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(service);
                }
                return true;

            case 13: // Cancel download
                // Cancel only works through the bound service. With no service there is nothing to
                // send.
                if (cacheService != null) {
                    // Cancel download
                    String fromUri = getCurrentItemUrl();
                    cacheService.cancelDownload(fromUri);
                }
                return true;

            case 19: // Delete cache
                if (cacheService != null) {
                    // Delete cache file
                    String fromUri = getCurrentItemUrl();
                    // Delete goes through the bound service if present, otherwise through a DELETE
                    // start intent. The result arrives as a DELETED broadcast.
                    cacheService.deleteCache(fromUri);
                } else {
                    // Cache service is not running
                    Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    String fromUri = getCurrentItemUrl();
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", fromUri);
                    startService(intent);
                }
                return true;

            case 18: // Rewind
                // Rewind needs the service to hold this playlist. It seeks the service to 0 and
                // stores 0 as the saved position of the playlist's current item, which need not be
                // the shown item.
                if (isPlaylistActive()) {
                    int currentProgress = 0;
                    this.audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            cacheService.setProgress(item1.uri, currentProgress);
                        }
                    }

                    // The shown bar and time reset only when the service is on the shown track.
                    // Otherwise the bar keeps showing the shown item's own saved position.
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 15: // Play
                // Play uses the mode from the preferences, read in onStart.
                playWithMode(playbackMode);
                getActivityTitleForAnalytics();
                return true;

            case 16: // Pause
                // pausePlayback checks the same condition itself. This outer check keeps the
                // intent from being sent for another track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;

            case 17: // Stop
                // Stop is sent as a start intent to the audio service, not as a direct call, and
                // only when the service holds this playlist.
                if (isPlaylistActive()) {
                    Intent service = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(service);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Hands this playlist to the service and picks how to play the shown item. Local files and
     * assets play directly. Cached downloads play from the cache. Uncached downloadable items
     * stream in STREAM mode or are downloaded first in the other mode. No other kind of item
     * reaches startAudioService. An invalid index returns before the service is touched.
     */
    private void playWithMode(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        int currentProgress = 0;
        // Tell the service to use this playlist
        if (audioService != null) {
            // The playlist is set and tagged before the PLAY intent is sent, so the TRACK_INDEX
            // extra refers to this playlist inside the service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        // Track
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {

            if (item.isLocalFile() || item.isAsset()) {
                Intent service = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                service.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                service.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

                // SEEK_TO is the seek bar position, so playback starts where the bar shows. The
                // same value is stored as the cache progress for the item.
                currentProgress = getSeekProgress();
                service.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", currentProgress);
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, currentProgress);
                }
                // PLAYING is shown at once. The STATE_CHANGED broadcast may later replace it.
                setStatusForState(CacheState.PLAYING);

                startAudioService(service);

            } else if (!item.isLiveStream() && item.isDownloadable()) {
                // The cached/uncached choice needs the cache service, so without it nothing plays
                // and only a toast is shown.
                if (cacheService == null) {
                    // Cache service status
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                } else {
                    if (cacheService.hasFile(item.uri)) {
                        // Cache file is available, play it directly
                        Intent service = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        service.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                        service.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

                        currentProgress = getSeekProgress();
                        service.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", currentProgress);
                        cacheService.setProgress(item.uri, currentProgress);
                        CacheState status = CacheState.PLAYING;
                        // Even for a cached file, the status shows STREAMING when the service is
                        // already streaming this same URI.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                            status = CacheState.STREAMING;
                        }
                        setStatusForState(status);

                        startAudioService(service);

                    } else {
                        // No cache file found

                        if (playMode == PlayMode.STREAM) {
                            // Streaming path: the same PLAY intent as for a cached file, with the
                            // status picked below.
                            Intent service = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            service.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                            service.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

                            currentProgress = getSeekProgress();
                            service.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", currentProgress);
                            cacheService.setProgress(item.uri, currentProgress);
                            CacheState status;
                            // PLAYING is reported only when the service already plays this file
                            // from a local copy. Any other case counts as streaming.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                status = CacheState.PLAYING;
                            } else {
                                status = CacheState.STREAMING;
                            }
                            setStatusForState(status);

                            startAudioService(service);
                        } else {
                            // Download this file first
                            if (canDownload(item.uri)) {
                                // Download-first path. canDownload filters out queued, running or
                                // finished downloads, and an empty URI does nothing.
                                if (item.uri == null || item.uri.length() <= 0) {
                                    // Nothing to download
                                } else {
                                    if (StorageUtils.isStorageAvailable() == true) {
                                        // The current seek position is saved before the download
                                        // is requested, so the position is kept for when the file
                                        // is ready. requestDownload with true returns false when
                                        // the download cannot start.
                                        currentProgress = getSeekProgress();
                                        cacheService.setProgress(item.uri, currentProgress);
                                        if (cacheService.requestDownload(item.uri, true) == true) {
                                            // Waiting for cache/download service to service the download request
                                        } else {
                                            // Could not start the download
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // External storage not mounted
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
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
     * Returns 0 when the seek bar cannot be found, so a PLAY intent then starts from the
     * beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private boolean isCurrentFile(String fileName) {
        // A null or empty name never matches. Without the length check, an empty URI would equal
        // the "" that getCurrentItemUrl returns when there is no item.
        return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentItemUrl()));
    }

    /**
     * Only pauses when the service is on this playlist and this track. The cache status is set to
     * PAUSED first, then a PAUSE intent is sent. The buttons and blink update later from the
     * STATE_CHANGED broadcast, not here.
     */
    private void pausePlayback() {
        // Play service pause
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentItemUrl(), CacheItem.CacheState.PAUSED);
            }

            Intent service = new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(service);

        }
    }

    /**
     * The service is started first so it keeps running on its own. Binding follows only when not
     * already connected. When connected, the seek bar is re-bound to pick up the new duration and
     * position.
     */
    private void startAudioService(Intent service) {
        startService(service);
        if (audioServiceConnected == false) {
            audioBindRequested = true;
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            bindSeekBar();
        }
    }

    /**
     * Leaves the status text unchanged while the cache service is unbound.
     */
    private void refreshStatus(String fromUri) {
        if (cacheService != null) {
            CacheState status = cacheService.getStatus(fromUri);
            setStatusForState(status);
        }
    }

    /**
     * Reports NONE while unbound. For example, showTrack then keeps the progress bar hidden.
     */
    private CacheState getDownloadStatus(String fromUri) {
        if (cacheService != null) {
            return cacheService.getStatus(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * False while unbound. True only for QUEUED or DOWNLOADING. This drives the Cancel entries in
     * the context menu and in onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fromUri);
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Narrower than isQueuedOrDownloading: only DOWNLOADING counts. updateMenuItems uses it for
     * the cancel item.
     */
    private boolean isDownloading(String fromUri) {
        if (cacheService == null) {
            return false;
        }
        return (cacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * False while unbound, so every download entry is hidden or skipped until the cache service
     * connects.
     */
    private boolean canDownload(String fromUri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fromUri);
        return (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING);
    }

    /**
     * The go-to item should show when the service holds this playlist, a track is shown, and the
     * playlist's current index differs from the shown one. The menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack()) ? true : false;
            if (isVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Works out the three cache-related items for the shown track and invalidates the menu only if
     * one changed. Without both the cache service and a playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean update = false;

        if (cacheService != null && playlist != null) {
            String url = getCurrentItemUrl();

            AudioItem item = playlist.getItem(trackIndex);
            // A file already in the cache counts as not downloadable here, so the download and
            // cancel items key off this flag.
            boolean isDownloadable = (item != null && item.isDownloadable() && !cacheService.hasFile(url));

            // Visible when the item is downloadable, not cached, and canDownload allows it.
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean visible = (isDownloadable == true && canDownload(url) == true);
                if (oldVisible != visible) {
                    downloadItem.setVisible(visible);
                    update = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, a QUEUED item does not make cancel visible here,
                // because isDownloading is used.
                boolean visible = (isDownloadable == true && isDownloading(url) == true);
                if (oldVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    update = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                // Delete does not depend on isDownloadable, which is already false for any cached
                // file.
                boolean visible = (item != null && item.isDownloadable() && cacheService.hasFile(getCurrentItemUrl()));
                if (oldVisible != visible) {
                    deleteItem.setVisible(visible);
                    update = true;
                }
            }

        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                update = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                update = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                update = true;
            }
        }

        if (update == true) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Handles the five audio-service broadcasts registered in onStart: state changes, position
     * updates, now-playing text, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                // The broadcast carries the state name, the player type and the service's current
                // item.
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");

                // Check if the message is for this activity
                if (playerType != 2 ||
                        playlist == null || currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        currentItem.isSameAs(playlist.getCurrentItem()) == false) {
                    // Playback was stopped or playback state was changed on another activity
                    resetProgress();
                    // A state broadcast for another screen, another track or another item resets
                    // this screen to not playing. For example, while the service plays track 1 and
                    // track 3 is shown, the bar goes to 0:00 and the play button returns.
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    return;
                }

                // The STATE extra must be a PlaybackState constant name. valueOf rejects anything
                // else with an exception.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                CacheState status;
                if (playbackState == AudioService.PlaybackState.Playing) {
                    bindSeekBar();
                    stopTimeBlink();
                    // While playing, the cache's own status for the URI wins if it has one. For
                    // example, a cached file shows DOWNLOADED rather than PLAYING.
                    status = resolveCacheStatus(getCurrentItemUrl(), CacheState.PLAYING);
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    // Paused shows PAUSED directly and starts blinking the current time.
                    startTimeBlink();
                    status = CacheState.PAUSED;
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    // Stopped resets the bar. A URI unknown to the cache ends as STOPPED, which
                    // setStatusForState renders as empty text.
                    resetProgress();
                    stopTimeBlink();
                    status = resolveCacheStatus(getCurrentItemUrl(), CacheState.STOPPED);
                } else {
                    if (playbackState == AudioService.PlaybackState.Preparing) {
                        // Preparing to start playback
                        stopTimeBlink();
                        // The buffering message is shown only for downloadable items not yet
                        // cached, since local or cached files need no network. Preparing and any
                        // other state return without setting a cache status.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.hasFile(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                }

                setStatusForState(status);

                // The go-to item is re-evaluated only once playback is actually running.
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                    updateGotoMenuItem();
                }

            } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored. For the shown file, the bar and time move
                // and the position is stored in the cache, so it survives leaving the screen.
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (isCurrentFile(fromUri)) {
                    int seekPos = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatMillis(seekPos));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fromUri, seekPos);
                    }
                }

            } else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update

            } else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
                // -1 is the fallback when the extra is missing. showTrack then finds no item and
                // returns.
                int newTrackIndex = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
                // The screen is re-rendered only when the service, holding this playlist, moved to
                // a different index.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    // Track has changed. Show this track.
                    showTrack(newTrackIndex);
                }

            } else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while the service is bound.
                if (audioService == null) {
                    return;
                }

                setStatusForState(CacheState.ERROR);
            }
        }
    }

    /**
     * Renders the item at the given index. An index with no item is ignored, and trackIndex is
     * left as it was. After the header fields, the status, progress bar, duration, saved position,
     * menus and service state are refreshed, in that order.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(newTrackIndex);
        if (item == null) {
            return;
        }

        trackIndex = newTrackIndex;

        String title = item.title;
        String description = item.description;
        String relativeDateTime = "";
        String dateString = item.date;
        // A parseable date becomes a relative span at minute resolution with abbreviated units and
        // months. An unparseable date is shown raw. A missing or empty date hides the date view.
        if (dateString != null && dateString.length() > 0) {
            Date localDateTime = DateParser.parse(dateString);
            Date currentDateTime = new Date();
            if (localDateTime != null) {
                relativeDateTime = DateUtils.getRelativeTimeSpanString(localDateTime.getTime(), currentDateTime.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                // Unparsable date, show as is
                relativeDateTime = dateString;
            }
        }

        // Set the values in the UI
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The track number is 1-based. Index 0 in a playlist of 5 shows the x_of_y text for 1
            // and 5.
            String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackInfo);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (relativeDateTime != null && relativeDateTime.length() > 0) {
            if (dateText != null) {
                dateText.setText(relativeDateTime);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description text. An empty one is shown as is.
            descriptionText.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = (View) findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Status
        refreshStatus(item.uri);

        // The download bar stays only while this item is DOWNLOADING, so a bar left from the
        // previous track is hidden.
        CacheState status = getDownloadStatus(item.uri);
        if (status != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Duration
        int duration = item.duration;
        // The item duration is in seconds, while the seek bar works in milliseconds. 90 seconds
        // gives a max of 90000. A duration of 0 or less leaves the old max and total time in
        // place.
        if (duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(duration));
            if (getSeekBar() != null) {
                seekBar.setMax(duration * 1000);
            }
        }

        // Progress, restored after the max is set so it is not clamped to the old max
        restoreDownloadProgress(item.uri);

        // The menus and the playback state are refreshed after trackIndex changes, because each of
        // them compares the service's track against the new index.
        updateGotoMenuItem();
        updateMenuItems();

        // Playback state of the service
        updatePlaybackState();

        getActivityTitleForAnalytics();
        String label = "Podcast (" + ActivityUtils.getActivityName(this, themeId) + ")";
    }

    /**
     * Applies the same state-to-UI mapping as the STATE_CHANGED handler. It reads the state
     * directly from the bound service instead of waiting for a broadcast.
     */
    private void updatePlaybackState() {
        if (audioService == null) {
            return;
        }
        // As for a broadcast about another track, a service on another track shows
        // this one as not playing; the saved progress and the status shown are kept.
        if (!isPlayingThisTrack()) {
            // The play button is shown and the blink stopped. Progress and status set by showTrack
            // are kept.
            updatePlayPauseButtons(false);
            stopTimeBlink();
            return;
        }
        // The buttons follow the service directly, and the status below follows the same
        // cache-first rule as the broadcast handler.
        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState playbackState = audioService.getState();
        CacheState status;
        if (playbackState == AudioService.PlaybackState.Playing) {
            bindSeekBar();
            stopTimeBlink();
            status = resolveCacheStatus(getCurrentItemUrl(), CacheState.PLAYING);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startTimeBlink();
            status = CacheState.PAUSED;
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopTimeBlink();
            status = resolveCacheStatus(getCurrentItemUrl(), CacheState.STOPPED);
        } else {
            if (playbackState == AudioService.PlaybackState.Preparing) {
                stopTimeBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.hasFile(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        setStatusForState(status);
    }

    /**
     * Handles cache-service broadcasts. All but LOADED apply only when the URI matches the shown
     * track's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {

                // LOADED names a cache file, not a track. Only the two files selected in onStart
                // or on connect cause a menu refresh.
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                if (fromUri != null &&
                        (fromUri.equals("audio_cache.dat") || fromUri.equals("Podcast_1609616941_56b844c9eb_cache.dat"))) {
                    // Update menu
                    updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                // A download started for the shown track, so the download and cancel items may
                // change.
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    // Update menu
                    updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // A finished download and an already-cached file are handled the same way: hide
                // the bar, refresh the menu, show DOWNLOADED.
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    // Hide the download progress bar
                    hideDownloadProgress();

                    // Download finished
                    updateMenuItems();

                    setStatusForState(CacheState.DOWNLOADED);

                    if (cacheService != null && playlist != null) {
                        // -1 stands for "no player position on this track". The status is then
                        // stored without a progress value.
                        int progress = -1;
                        // If the service is at this track and playing or paused, its position is
                        // stored with the new status. For example, 125000 ms is saved together
                        // with DOWNLOADED.
                        if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            cacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    // Cache file is deleted
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The "deleted" text stays for the delay. Then the status returns to the
                    // playback state if the service is bound, or to the cache status, and the menu
                    // is refreshed.
                    if (handler != null) {
                        // After 4.5 seconds, clear the status
                        handler.postDelayed(new Runnable() {
                            // The service fields are read only when the runnable runs, so a
                            // service unbound in the meantime is seen as null.
                            @Override
                            public void run() {
                                // Clear status
                                if (Podcast_1609616941_56b844c9eb_Episode.this.audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusForState(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusForState(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        CacheState status = cacheService.getStatus(Podcast_1609616941_56b844c9eb_Episode.this.getCurrentItemUrl());
                                        setStatusForState(status);
                                    }
                                } else {
                                    if (cacheService != null) {
                                        CacheState status = cacheService.getStatus(Podcast_1609616941_56b844c9eb_Episode.this.getCurrentItemUrl());
                                        setStatusForState(status);
                                    }
                                }

                                // Update menu
                                updateMenuItems();
                            }

                        }, 4500);
                    }
                    // The toast is shown at once, alongside the temporary status text.
                    Toast.makeText(Podcast_1609616941_56b844c9eb_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows CANCELLED and refreshes the menu. The FileDownloader
                // CANCELLED broadcast also hides the progress bar.
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    // Cancelled
                    setStatusForState(CacheState.CANCELLED);

                    // Update menu
                    updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    // Download error

                    // Get error message
                    String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                    // A non-empty message is wrapped in the error_message text. Otherwise the
                    // generic ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Have error message
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        // No error message. Show generic [Error]
                        setStatusForState(CacheState.ERROR);
                    }

                    // Update menu
                    updateMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file in the FILE extra instead of FROM_URI, and STATUS
                // carries a CacheState constant name for valueOf.
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    String statusString = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
                    if (statusString != null) {
                        // Status changed
                        CacheState status = CacheState.valueOf(statusString);
                        setStatusForState(status);

                        // Update menu
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows byte-level download progress for the shown track and clears the progress bar on cancel
     * or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    // Both byte counts default to 0 when absent. A total of 0 or less takes the
                    // unknown-length branch below.
                    long progressBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);
                    if (totalBytes > 0) {
                        String progressString = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressString);

                        // Both byte counts go through TimeFormatter.toProgressValue before
                        // reaching the int-based ProgressBar.
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int max = TimeFormatter.toProgressValue(totalBytes);

                        // Show and update progress bar
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        // The bar is shown while progress is below max and hidden once it reaches
                        // max.
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(max);
                            downloadProgressBar.setProgress(progress);

                            // Hide progress bar if progress is completed
                            downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }

                    } else {
                        // No content length available
                        String progressString = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        // Without a content length, only the byte count is shown, and the progress
                        // bar is left as it was.
                        setStatusMessage(progressString);
                    }

                    // Update menu
                    updateMenuItems();
                }

            } else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancel shows CANCELLED, hides the bar and refreshes the menu.
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    // Cancelled
                    setStatusForState(CacheState.CANCELLED);

                    // Hide the progress bar
                    hideDownloadProgress();

                    // Update menu
                    updateMenuItems();
                }

            } else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error handling matches the cache service's ERROR branch, and additionally hides
                // the progress bar.
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    // Download error

                    // Get error message
                    String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Have error message
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        // No error message. Show generic [Error]
                        setStatusForState(CacheState.ERROR);
                    }

                    // Hide the progress bar
                    hideDownloadProgress();

                    // Update menu
                    updateMenuItems();
                }

            }
        }
    }

    /**
     * Re-finds the seek bar on every call. When the service is prepared on this track, the bar and
     * times come from the media player and a one-second updater starts if playing. Otherwise the
     * bar shows the cached position. Then it installs the drag listener and syncs the buttons. It
     * returns early with no service, so calls from onStart before connecting only re-find the
     * view.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isSameId = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

        // The player is used only when it is prepared and on this track. Another track's media
        // would give the wrong duration.
        if (audioService.isPrepared() == true && isSameId == true) {
            // Set the maximum seek to the current media
            seekBar.setMax(audioService.getDuration());
            int currentPos = audioService.getPosition();
            String progressString = "";
            if (currentPos > 0) {
                seekBar.setProgress(currentPos);
                progressString = TimeFormatter.formatMillis(currentPos);
            } else {
                seekBar.setProgress(0);
                progressString = "0:00";
            }
            setCurrentTime(progressString);

            // Set the total
            int duration = audioService.getDuration();
            // A duration of 0 or less shows 0:00 as the total.
            String durationString = "0:00";
            if (duration > 0) {
                durationString = TimeFormatter.formatMillis(duration);
            }
            setTotalTime(durationString);

            // Only started while playing. The updater stops rescheduling itself once playback
            // stops.
            if (audioService.isPlaying()) {
                // Periodically update the seek bar and current time
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Set the progress
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            // Without a cache service or item, the bar goes to 0 and the time text is left
            // unchanged.
            if (cacheService != null && item != null) {
                int seekPos = cacheService.getProgress(item.uri);
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    String timeCurrent = TimeFormatter.formatMillis(seekPos);
                    setCurrentTime(timeCurrent);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Installed on every call, replacing the previous listener.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Only user drags count. A drag on another track's screen does not seek the
                // service. It only stores the new position for this URL, which the next play then
                // sends as SEEK_TO.
                if (fromTouch == true && audioService != null) {

                    boolean isSameId = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

                    // Seek service
                    if (isSameId) audioService.seekTo(progress);

                    // Set the current time
                    String progressString = "";
                    progressString = TimeFormatter.formatMillis(progress);
                    setCurrentTime(progressString);

                    // Update cache progress
                    if (cacheService != null) {
                        // The dragged position is saved to the cache, so it is restored when the
                        // screen returns.
                        cacheService.setProgress(getCurrentItemUrl(), progress);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The play/pause buttons show playing only for this track.
        boolean isPlaying = (audioService.isPlaying() && isSameId);
        updatePlayPauseButtons(isPlaying);

    }

    /**
     * Reschedules itself every 1000 ms while the service is playing. A paused service gets one
     * last update. The loop ends when the service stops, or when onStop nulls seekBar and
     * audioService.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }
            // Ends the loop for a stopped or preparing service without touching the bar.
            if (!audioService.isPlaying() && !audioService.isPaused()) {
                return;
            }

            boolean isSameId = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
            // For another track the bar is left alone, but the loop continues while the service
            // plays.
            if (isSameId) {
                int currentProgress = audioService.getPosition();

                if (currentProgress > 0) {
                    seekBar.setProgress(currentProgress);
                    String progressString = TimeFormatter.formatMillis(currentProgress);
                    setCurrentTime(progressString);

                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Shows free text such as buffering or byte progress, as opposed to the label of a CacheState.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Both setters look up the status view lazily, because onStop clears the field.
     */
    private void setStatusForState(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY render as empty text, and every other state shows its label. A
            // null status would fail here, since getLabel is called on it.
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                // Empty status
                statusText.setText("");
            }
        }
    }

    /**
     * Hides the download bar, which FileDownloaderReceiver shows again on the next PROGRESS
     * broadcast.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the saved playback position for the URI from the cache. A stored 0 or less leaves
     * the bar and time as they are.
     */
    private void restoreDownloadProgress(String fromUri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fromUri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String currentTime = TimeFormatter.formatMillis(progress);
                    setCurrentTime(currentTime);
                }
            }
        }
    }

    /**
     * The cache's status wins unless it is NONE. For example, a PLAYING fallback becomes
     * DOWNLOADED for a cached file. It stays PLAYING for a URI the cache does not know, or when
     * the cache is unbound.
     */
    private CacheState resolveCacheStatus(String fromUri, CacheState status) {
        CacheState cacheStatus = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            cacheStatus = cacheService.getStatus(fromUri);
        }
        CacheState actualStatus = (cacheStatus != CacheItem.CacheState.NONE ? cacheStatus : status);
        return actualStatus;
    }

    /**
     * Sets the bar to 0 and the time to 0:00. It runs whenever playback stops or a broadcast
     * belongs to another track.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Blinks only after the BlinkTimer has started. The runnable skips ticks until the time view
     * exists.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the time visible after stopping, so it is not left hidden mid-blink. This is skipped
     * while the time view has not been looked up.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the total time text, looking up the view lazily on first use.
     */
    private void setTotalTime(String timeFormatted) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeFormatted);
        }
    }

    /**
     * Exactly one of play and pause is visible. The parent view's click follows the state, so
     * tapping the area pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Initialize play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // Set click listener on parent layout view
        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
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
     * Every current-time update goes through this setter, which the blink only shows or hides.
     */
    private void setCurrentTime(String timeFormatted) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeFormatted);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex, and otherwise the item's URI
     * as is. Broadcast handlers match URIs against this value.
     */
    private String getCurrentItemUrl() {
        String fromUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fromUri = item.uri;
            }
        }
        return fromUri;

    }

    /**
     * True only when the service holds this playlist and is at the shown index.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Looser than isPlayingThisTrack: the service holds this playlist at any index.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the shown index with the playlist's current index, without consulting the service.
     */
    private boolean isOnCurrentTrack() {
        boolean isCurrentSelected = (playlist != null && playlist.getCurrentIndex() == trackIndex) ? true : false;
        return isCurrentSelected;
    }

    /**
     * The title string used for analytics. The play, stream and download handlers call it.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609616941_56b844c9eb_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String homeActivity = "Podcast Episode";
        return homeActivity;
    }

    /**
     * Parent screen class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {

        finish();

        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls layout is inflated into the stub before any lookup, because the play,
        // pause, buttons and seek bar views live in it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1609616941_56b844c9eb_activity_title);

        // Init the media controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking the stub's id.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play, pause and their parent are registered for the context menu, so a long press on
            // any of them opens onCreateContextMenu.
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
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Get the activity theme ID
        if (themeId == -1) {
            // Resolved once, while still -1.
            themeId = ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609616941_56b844c9eb");
        }

        // Retrieve previous track
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing. The saved index is shown here only
            // if a playlist already exists. onStart shows it otherwise.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Retrieve track to play from intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The launching intent names the start track under TRACK_INDEX. The playlist is
                // taken from the playlist manager before it is shown.
                int startTrack = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1609616941_56b844c9eb_PlaylistManager.getCurrentPlaylist();

                showTrack(startTrack);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        // Hardware volume keys on this screen adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply default tint (-1 resolves it from the toolbar theme)
        applyToolbarTint(-1);
    }

    /**
     * Keeps references to the four items whose visibility changes later, then applies the share
     * setting.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);

        cancelDownloadItem = menu.findItem(R.id.cancel_download);

        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Handed to the base class's three-argument overload together with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes a later getIntent, such as in onStart, see the new extras. The
            // playlist is replaced only when the manager has one, and -1 keeps the shown track.
            setIntent(intent);
            Playlist currentPlaylist = Podcast_1609616941_56b844c9eb_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int startTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (startTrack != -1) {
                showTrack(startTrack);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options-menu counterparts of several context actions, plus go-to-current, preferences
        // and share.
        switch (item.getItemId()) {

            case R.id.stop:
                // Same STOP intent as the context menu's Stop, and only when the service holds
                // this playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.rewind: {
                // Same steps as the context menu's Rewind.
                if (isPlaylistActive()) {
                    int currentProgress = 0;
                    this.audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            cacheService.setProgress(item1.uri, currentProgress);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.download:
                if (cacheService != null) {
                    // Use cache service
                    String fromUri = getCurrentItemUrl();
                    // Without autoplay, matching the context menu's Download.
                    cacheService.requestDownload(fromUri, false);
                } else {
                    // Do not use cache service, just send an intent
                    Intent service = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    String fromUri = getCurrentItemUrl();
                    service.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", fromUri);
                    service.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(service);
                }

                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    // Cancel download
                    String fromUri = getCurrentItemUrl();
                    cacheService.cancelDownload(fromUri);
                }
                return true;

            case R.id.goto_current_track: {
                if (playlist != null) {
                    // Shows the playlist's current index. -1 means nothing is current and a toast
                    // is shown instead.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }
            }

            case R.id.preferences:
                // Opens the podcast preferences. The play mode chosen there is read again in
                // onStart.
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share: {

                // The share text defaults to the activity title. With an item, it becomes the
                // title, optional details in parentheses, and the URI. For example, title "Talk",
                // author "Speaker" and album "Series" with no date give "Talk (Speaker, Series) "
                // followed by the URI.
                String shareItem = "";
                String activityName = getTitle().toString();

                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String itemTitle = item1.title;
                        String itemAuthor = item1.artist;
                        String itemAlbum = item1.album;
                        String itemDate = item1.date;

                        boolean hasAuthor = (itemAuthor != null && itemAuthor.length() > 0);
                        boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                        boolean hasDate = (itemDate != null && itemDate.length() > 0);

                        if (hasAuthor || hasAlbum || hasDate) {
                            itemTitle += " (";

                            // Details are joined with ", " after the first one present. A date is
                            // added only when it parses.
                            if (hasAuthor) {
                                // Author
                                itemTitle += itemAuthor;

                                // Album
                                if (hasAlbum) {
                                    itemTitle += ", " + itemAlbum;
                                }

                                if (hasDate) {
                                    Date localDate = DateParser.parse(itemDate);
                                    if (localDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, localDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                // Album
                                itemTitle += itemAlbum;

                                if (hasDate) {
                                    Date localDate = DateParser.parse(itemDate);
                                    if (localDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, localDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date localDate = DateParser.parse(itemDate);
                                if (localDate != null) {
                                    itemTitle += DateUtils.formatDateTime(this, localDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            itemTitle += ")";

                        }

                        itemTitle += " ";

                        String itemUrl = item1.uri;
                        String urlText = itemTitle + itemUrl;

                        shareItem = urlText;
                        // With an item at trackIndex, the shared text replaces the activity title.
                        activityName = shareItem;
                    }
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The chosen text is wrapped in the listening_to string and sent as plain text
                // with ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityName));

                // Start the activity
                startActivity(shareIntent);
                return true;
            }

            case R.id.delete:
                // Delete cache file
                if (cacheService != null) {
                    // Request for file delete to cache service
                    String fromUri = getCurrentItemUrl();
                    // The bound service deletes directly. Otherwise a DELETE intent starts the
                    // service.
                    cacheService.deleteCache(fromUri);
                } else {
                    // Cache service not found
                    Intent service = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    String fromUri = getCurrentItemUrl();
                    service.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", fromUri);
                    startService(service);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recomputes every managed item each time the menu is prepared. The go-to item is visible when
     * the service holds this playlist with a current index other than the shown one. Download
     * items also require downloadEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set up go to current track menu
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                // Show goto option if playlist is on service and this is not the current track
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean visible = (isSamePlaylist && currentTrack != -1 && currentTrack != trackIndex);
                gotoCurrentTrackItem.setVisible(visible);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled == true && cacheService != null && playlist != null) {
            String fromUri = getCurrentItemUrl();

            AudioItem item = playlist.getItem(trackIndex);

            boolean isDownloadable = (item != null && item.isDownloadable() && !cacheService.hasFile(fromUri));

            if (downloadItem != null) {
                // Same rules as updateMenuItems, except that cancel also shows for QUEUED items
                // here.
                downloadItem.setVisible(isDownloadable && canDownload(fromUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasFile(getCurrentItemUrl()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the activity state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The shown index is saved under "Track", which onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        // Save current track
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // The playlist is re-read from the manager only if missing. The shown track is rendered
        // before the services bind, and the connection callbacks refresh it once they connect.
        super.onStart();

        // Restore playlist
        if (playlist == null) {
            playlist = Podcast_1609616941_56b844c9eb_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int startTrack = -1;
            if (trackIndex != -1) {
                // Show previous track
                startTrack = trackIndex;
                // Re-rendering the previous track on each start refreshes the date, status and
                // menus that may have changed while stopped.
                showTrack(startTrack);
            } else {
                // Get start track from intent if available
                Intent intent = getIntent();
                if (intent != null) {
                    startTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (startTrack != -1) {
                        showTrack(startTrack);
                    }
                }
            }
        }

        // Read on every start, so a change made in the preferences screen applies on return.
        playbackMode = PodcastPreferences.getPlayMode(this);

        // Bind the audio service
        if (audioServiceConnected == false && audioBindRequested == false) {
            // The audio service is only bound here, not started. It is tagged with player type 2
            // like the playlists this screen hands over.
            audioBindRequested = true;
            Intent service = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
            service.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service
        if (cacheServiceConnected == false && cacheBindRequested == false) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while bound.
            cacheBindRequested = true;
            Intent service = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(service);
            bindService(service, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheServiceConnected == true && cacheService != null) {
            // Get correct cache file
            cacheService.switchTo("audio_cache.dat");
            // Already connected: the same cache-file selection as in cacheConnection is repeated.
            String fileName = "Podcast_1609616941_56b844c9eb_cache.dat";
            cacheService.loadIfNotFound(fileName);
        }

        if (audioReceiver == null) {
            // Register the audio receiver
            IntentFilter audioFilter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            // The five audio actions handled by AudioServiceReceiver.
            audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            audioFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // Register the downloader receiver
            IntentFilter downloaderFilter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
            // The FileDownloader actions. FileDownloaderReceiver has branches for PROGRESS,
            // CANCELLED and ERROR.
            downloaderFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        if (cacheReceiver == null) {
            // Register the cache receiver
            IntentFilter cacheFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            // The seven AudioCache actions handled by AudioCacheServiceReceiver.
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // The services are usually not connected yet, so this only re-finds the seek bar. The
        // connection callbacks bind it fully.
        bindSeekBar();

    }

    @Override
    public void onStop() {
        // The cache is saved before unbinding, while cacheService still refers to the service.
        super.onStop();

        // Save cache file
        AudioCacheService.requestSave(this, cacheService);

        // Each service is unbound if it is connected or a bind was requested. Both flags are
        // cleared so the next onStart binds again.
        if (audioServiceConnected == true || audioBindRequested == true) {
            // Clearing both flags and the reference lets the next onStart bind again and makes
            // every later null check see no service.
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected == true || cacheBindRequested == true) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing the cached views makes them be looked up again. The null seekBar also ends the
        // progressUpdater loop.
        statusText = null;
        seekBar = null;
    }

    /**
     * Sets the layout view.
     */
    @Override
    protected void setContentView() {
        // The episode layout that holds the stub for the media controls.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int leftSwatchColor, int titleColor) {

        // -1 means no swatch, so the backgrounds keep their colors. The title color is still
        // passed on, and applyToolbarTint again treats -1 as "resolve from theme".
        if (leftSwatchColor != -1) {
            toolbarColor = leftSwatchColor;

            // Apply to media-controls area
            LinearLayout mediaControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            // Both the media-controls area and the episode header take the swatch color, so they
            // match the toolbar.
            if (mediaControlsLayout != null) {
                mediaControlsLayout.setBackgroundColor(toolbarColor);
            }

            // Apply to episode-header area
            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The title color tints the buttons and header texts drawn on the swatch background.
        applyToolbarTint(titleColor);
    }

    // LISTENERS

    final class PauseClickListener implements View.OnClickListener {
        /**
         * Tapping pause works only when the service is on the shown track.
         */
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Tapping play uses the preference mode, so in download-first mode an uncached item is
     * downloaded before playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

}
