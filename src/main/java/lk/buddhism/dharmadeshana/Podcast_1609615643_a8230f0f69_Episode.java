/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, delete or share it. onStart loads the playlist, binds the audio playback service and
 * the audio cache service, and registers three local broadcast receivers; onStop saves the cache,
 * unbinds both services and unregisters the receivers. The two ServiceConnection callbacks
 * reconcile this screen's playlist with the one the playback service holds and restore the saved
 * position. From then on, the receivers keep the seek bar, play/pause buttons, status text,
 * download bar and menu items in step with playback and download events. trackIndex names the
 * episode on screen, and most checks compare it against the service's own track index.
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

public class Podcast_1609615643_a8230f0f69_Episode extends AndromoActivity {

    /**
     * Static, so one helper is shared by every instance of this activity; it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Each of the three receiver fields is non-null exactly while its receiver is registered.
     * onStart creates and registers it only when the field is null, and onStop unregisters it and
     * sets the field back to null, so a second onStart never registers a duplicate.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Null until audioServiceConnection reports a connection, and null again after a disconnect or
     * onStop. Binding is asynchronous, so this is still null while onStart first calls showTrack.
     * That is why nearly every use below tests it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * The menu item fields are filled in onCreateOptionsMenu and stay null until the options menu
     * exists; refreshMenuItems, updateGotoTrackItem and onPrepareOptionsMenu each test them for
     * null.
     */
    private MenuItem gotoCurrentTrackItem;
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * cacheServiceBound and serviceBound become true only in the connection callbacks. The
     * matching ...Requested flags are set as soon as bindService is called, before any callback
     * arrives. onStart checks both flags so it does not bind twice. onStop checks either flag, so
     * it still unbinds a connection that was requested but has not yet connected.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStartRequested;
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * The visibility the blink timer applies on its next tick to the current-time text, which
     * despite the name is not the title. The flag flips after each tick, so the text alternates
     * between visible and invisible.
     */
    private boolean titleVisible;
    private boolean shareEnabled = true;

    private Playlist playlist;
    /**
     * Decides what the play button does with an uncached remote episode: STREAM plays it from the
     * network, and any other mode starts a download instead. onStart replaces this default with
     * the stored preference.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * When false, onPrepareOptionsMenu hides every cache menu item and the context menu offers no
     * download entries.
     */
    private static boolean downloadsEnabled = true;

    /**
     * -1 means the index has not been looked up yet; onCreate resolves it from the podcast's list
     * activity name, and it is then used for the activity name given to analytics.
     */
    int themeIndex = -1;

    /**
     * -1 means no episode is shown. showTrack sets this only after the playlist yields an item,
     * and onCreate restores it from the "Track" value saved in onSaveInstanceState.
     */
    private int trackIndex = -1;
    private int toolbarColor;

    /**
     * Tint for the play and pause icons and the text colour of the time, status, track and date
     * labels. applyColorScheme replaces it with a swatch colour or the toolbar theme's text
     * colour.
     */
    private int controlColor = 0xdfffffff;

    /**
     * Created during activity construction on the main thread, so runnables posted here run on the
     * UI thread; the DELETED broadcast uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * One instance of each click listener is kept, so updatePlayPauseButtons can swap the buttons
     * container between them without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Runs when the playback service binds. It decides whose playlist wins: an empty service
     * receives this screen's playlist; a different playlist replaces the service's only while that
     * one is idle; and an identical playlist makes this screen adopt the service's own instance.
     * When this screen has no playlist yet, it may take over the service's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // If the reference yields no service, the callback returns before serviceBound is set,
            // so the screen behaves as if the service were not bound.
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;
            // This needs audioService, so it comes right after the field is set. It updates the
            // seek bar and play/pause buttons from the service's live position when the service is
            // already on this episode.
            bindSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // playerType 2 is the same value this class puts in every PLAYER_TYPE extra and
                // requires in STATE_CHANGED broadcasts. Setting it marks the service's playlist as
                // one handed over by this kind of screen.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(servicePlaylist)) {
                    // A different playlist replaces the service's one only when that one is not
                    // preparing, playing or paused. This keeps playback started from another
                    // screen from being cut off just by opening this episode.
                    if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // For the same playlist, this screen switches to the service's instance, so
                    // the current index and playbackState seen here are the ones the service
                    // updates.
                    playlist = servicePlaylist;
                }

                // The goto-current-track item depends on whether the service holds this playlist,
                // so the options menu is rebuilt now that that is known.
                supportInvalidateOptionsMenu();

                // If the service is paused on the very episode shown, the current time starts
                // blinking, just as a Paused broadcast would do.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        if (item.isSameAs(audioService.getCurrentItem())) {
                            blinkCurrentTime();
                        }
                    }
                }
            } else {
                // Adopt the service's playlist when it was started from this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's playlist only when
                // it is non-empty, was handed over with playerType 2, and names this activity
                // class as owner, either by exact class name or as a part of it. The screen then
                // shows the track the service is on.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className2 = Podcast_1609615643_a8230f0f69_Episode.this.getClass().getName();
                    if (className2.equals(servicePlaylist.activityClassName) || className2.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The service stopped unexpectedly. Clearing the reference makes the guarded code
            // paths treat playback as absent until a new connection arrives.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache service binds. It first selects the shared cache file and then loads
     * this podcast's cache file if that is not found. Afterwards it refreshes the status text and
     * menu items for the shown episode. onStart repeats the same two file calls when the service
     * is already bound.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.loadIfNotFound("Podcast_1609615643_a8230f0f69_cache.dat");

                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        updateStatusFor(current.uri);

                        // When the playback service is already on this episode, the seek bar shows
                        // the live position, which bindSeekBar has set. The saved cache position
                        // is then not applied, so it cannot overwrite the live one.
                        boolean isPlayingThis = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;

                        if (!isPlayingThis) {
                            restoreCacheProgress(current.uri);
                        }
                    }
                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. A paused episode
     * therefore shows a blinking time until showCurrentTime stops the timer and forces the text
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (timeCurrentText != null) {
                if (titleVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    // Polls the playback position once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // The bar moves only when the service is on the episode shown here, although the
                // loop itself runs for any playing track. A position of 0 or less shows as "0:00";
                // otherwise, for example, 65000 ms is formatted by TimeFormatter.formatMillis.
                boolean isPlayingThisTrack = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex;

                if (isPlayingThisTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // The runnable reschedules itself every 1000 ms only while the service is playing.
                // After a pause, the next tick updates the bar once and then stops the loop;
                // bindSeekBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks up the seek bar once and caches it. onStop clears the cache so the view is looked up
     * again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A known cache state takes priority, and the fallback is used only when the cache service is
     * unbound or reports NONE. For example, with fallback PLAYING, a cached STREAMING yields
     * STREAMING, while NONE yields PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState state;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(uri);
        } else {
            state = CacheItem.CacheState.NONE;
        }
        return state != CacheItem.CacheState.NONE ? state : fallback;
    }

    private void applyColorScheme(int swatchColor) {
        // -1 means no palette swatch is available. The colour then comes from the text colour of
        // the theme named by the toolbar_theme attribute. If that attribute resolves to 0,
        // controlColor keeps its previous value.
        if (swatchColor != -1) {
            controlColor = swatchColor;
        } else {
            int toolbarThemeStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeStyle != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle));
            }
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(controlColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(controlColor);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(controlColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(controlColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(controlColor);
        }
    }

    /**
     * The service is started as well as bound, so playback keeps running after onStop unbinds. It
     * is bound here only when not already bound; otherwise the seek bar is re-synced at once,
     * because no connection callback will come to do it.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            bindSeekBar();
        }
    }

    /**
     * The framework rebuilds the context menu each time it opens, and this guard keeps an id from
     * appearing twice within one build.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleRes);
        }
    }

    private void setStatusFromState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line rather than showing a label; every other
            // state shows its own label.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(Podcast_1609615643_a8230f0f69_Episode.this));
            }
        }
    }

    /**
     * The order of checks decides how the shown episode is played. Local files and assets are
     * played directly. Live streams and non-remote items are ignored. A remote item needs the
     * cache service: if its file is cached, it is played; in STREAM mode it is streamed; otherwise
     * it is queued for download when downloadable. Each PLAY intent carries the seek bar position,
     * so playback resumes where the bar stands.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist is handed to the service before the item is checked, so even a return on
        // the next checks leaves the service holding this screen's playlist and marked active.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

            // The seek bar works in milliseconds, so a bar at 30000 sends SEEK_TO 30000 and also
            // stores 30000 as this uri's saved position.
            int progress = getSeekProgress();
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", progress);
            if (audioCacheService != null) {
                audioCacheService.setProgress(audioItem.uri, progress);
            }

            setStatusFromState(CacheItem.CacheState.PLAYING);
            startPlaybackService(serviceIntent);
            return;
        }

        if (audioItem.isLiveStream() || !audioItem.isRemote()) {
            return;
        }

        // From here on the item is remote and not a live stream. Every remaining branch needs the
        // cache service, so without it the user sees an error and nothing plays.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.hasFile(audioItem.uri)) {
            Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

            int progress = getSeekProgress();
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", progress);
            audioCacheService.setProgress(audioItem.uri, progress);

            // A cached file normally shows PLAYING. It shows STREAMING instead when the service's
            // current item is this uri and the service reports streaming, because the service is
            // still on the stream it started earlier.
            CacheItem.CacheState playState = CacheItem.CacheState.PLAYING;
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                playState = CacheItem.CacheState.STREAMING;
            }
            setStatusFromState(playState);
            startPlaybackService(serviceIntent);
        } else if (mode == PlayMode.STREAM) {
            Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

            int progress = getSeekProgress();
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", progress);
            audioCacheService.setProgress(audioItem.uri, progress);

            CacheItem.CacheState streamState = CacheItem.CacheState.STREAMING;
            // The reverse of the cached case: when the service is already playing this uri from a
            // local file, the status shows PLAYING rather than STREAMING.
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                streamState = CacheItem.CacheState.PLAYING;
            }
            setStatusFromState(streamState);
            startPlaybackService(serviceIntent);
        } else if (isDownloadable(audioItem.uri)) {
            String uri = audioItem.uri;
            if (uri != null && uri.length() > 0) {
                if (StorageUtils.isStorageAvailable()) {
                    audioCacheService.setProgress(audioItem.uri, getSeekProgress());
                    if (!audioCacheService.requestDownload(uri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * While playing, only the pause button is visible and a tap on the buttons container pauses.
     * Otherwise only the play button is visible and a tap plays. The views are looked up lazily
     * because this may run before onCreate has cached them.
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
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for every state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, STREAMING,
     * PAUSED, CANCELLED and ERROR all allow a new download. Without the cache service it returns
     * false.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Makes trackIdx the shown episode. It fills in the labels, sets the seek bar range, restores
     * the saved position, and then re-syncs the menus and play controls with the services. An
     * index with no item leaves trackIndex and the whole screen unchanged.
     */
    private void showTrack(int trackIdx) {
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIdx);
        if (audioItem == null) {
            return;
        }

        this.trackIndex = trackIdx;

        String title = audioItem.title;
        String description = audioItem.description;
        String dateText = "";

        // A parseable date is shown relative to now with a minimum resolution of one minute (60 *
        // 1000 ms) and abbreviated units and months. A date that cannot be parsed is shown as the
        // raw text.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date parsedDate = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (parsedDate != null) {
                dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
                        60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = audioItem.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is 1-based for display, so trackIndex 0 in a five-item playlist passes
            // 1 and 5 to the x_of_y string.
            String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackString);
                trackText.setVisibility(View.VISIBLE);
            }
        } else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            descriptionText.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
        View artistDivider = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistLabel != null) {
                artistLabel.setVisibility(View.VISIBLE);
            }
            if (artistDivider != null) {
                artistDivider.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistLabel != null) {
                artistLabel.setVisibility(View.GONE);
            }
            if (artistDivider != null) {
                artistDivider.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        updateStatusFor(audioItem.uri);

        // The download bar stays visible only while this episode is downloading; for any other
        // state it is hidden, since it may still be showing a previous episode's progress.
        CacheItem.CacheState cacheState = getCacheStatus(audioItem.uri);
        if (cacheState != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The item duration is in seconds and the bar works in milliseconds, so 90 seconds gives a
        // maximum of 90000. If the duration is 0 or less, the total time and the maximum are left
        // as they were.
        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                getSeekBar().setMax(audioItem.duration * 1000);
            }
        }

        restoreCacheProgress(audioItem.uri);

        // The menu and play-control refreshes come last, because they compare the now-updated
        // trackIndex with the service's track.
        updateGotoTrackItem();
        refreshMenuItems();
        syncPlaybackState();
        getActivityTitleForAnalytics();

        StringBuilder analyticsBuilder = new StringBuilder("Podcast (");
        analyticsBuilder.append(ActivityUtils.getActivityName(this, themeIndex));
        analyticsBuilder.append(")");
    }

    /**
     * True when the service holds this playlist, whichever track it is on; the stop, rewind and
     * goto-track actions use it.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isCurrentTrack() {
        // This compares with the playlist's own current index and does not ask the service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist and its track index equals the shown one. Despite
     * the name, this is also true while the service is paused or stopped on that track, so callers
     * check isPlaying or isPaused separately.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private boolean isCurrentFile(String uri) {
        // getCurrentUri returns an empty string when nothing is shown, and the length check stops
        // that from matching a broadcast that carries an empty uri.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609615643_a8230f0f69_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The parent screen counts as reachable according to the shared navigation helper, queried
     * with "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns NONE while the cache service is unbound, so callers can compare states without a
     * null check.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    private void pausePlayback() {
        // A pause applies only when the service is on this exact episode of this playlist;
        // otherwise a tap on pause does nothing.
        if (audioService == null || playlist == null ||
                !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex) {
            return;
        }

        if (audioCacheService != null) {
            // The cache records PAUSED before the PAUSE intent is sent, so the stored status is
            // already correct when the service's state broadcast comes back.
            audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
        }

        Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
        startService(serviceIntent);
    }

    /**
     * Returns the bar position in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekProgress() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        // The empty string stands for no episode. isCurrentFile and every broadcast check test the
        // length, so it never matches an incoming uri.
        return "";
    }

    /**
     * Does nothing while the cache service is unbound, leaving the old status text in place until
     * its connection callback calls this again.
     */
    private void updateStatusFor(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(uri);
            setStatusFromState(state);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied; 0 or a missing entry leaves the bar as it is.
     */
    private void restoreCacheProgress(String uri) {
        if (audioCacheService != null) {
            int savedProgress = audioCacheService.getProgress(uri);
            if (savedProgress > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedProgress);
                setCurrentTime(TimeFormatter.formatMillis(savedProgress));
            }
        }
    }

    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisibility = gotoCurrentTrackItem.isVisible();
            // The item is shown when the service holds this playlist but the playlist's current
            // track differs from the one on screen. supportInvalidateOptionsMenu runs only when
            // the visibility actually changes.
            boolean newVisibility = audioService != null && trackIndex != -1 &&
                    isServicePlayingPlaylist() && !isCurrentTrack();

            if (currentVisibility != newVisibility) {
                gotoCurrentTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds. Stream (14), play (15) and
     * download-and-play (11) break out of the switch and reach the analytics call at the end; the
     * other ids return straight away.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int autoplayCode;

        switch (item.getItemId()) {
            case 14:
                // Stream forces STREAM mode whatever the stored preference, while Play (15) uses
                // the preference.
                startPlayback(PlayMode.STREAM);
                break;

            case 15:
                startPlayback(playbackMode);
                break;

            case 11:
                if (playlist == null) {
                    return true;
                }
                AudioItem autoplayItem = playlist.getItem(trackIndex);
                if (autoplayItem == null) {
                    return true;
                }
                // The download is given a PendingIntent that plays this episode from this playlist
                // when the download completes. If the cache service is unbound, the same request
                // goes out as a DOWNLOAD intent with AUTOPLAY true, and that intent starts the
                // service.
                autoplayCode = RequestCodes.next();
                PendingIntent autoplayIntent = Podcast_1609615643_a8230f0f69.buildPlayPendingIntent(this,
                        playlist, trackIndex, autoplayItem.title, autoplayCode);
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, true, autoplayIntent);
                } else {
                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                }
                break;

            case 12:
                // Plain download without autoplay. The bound service is called directly, and
                // otherwise an intent starts the service with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                // Cancel has no intent fallback, so nothing happens while the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case 16:
                pausePlayback();
                return true;

            case 17:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                // Rewind moves the service to 0 and clears the saved position of the playlist's
                // current item, which can be a different episode from the shown one. The bar on
                // screen is reset only when the service is on the shown episode.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Local broadcasts stay inside this process and are delivered on the main thread, so the
        // receivers below can touch views directly.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1609615643_a8230f0f69_activity_title);

        // The controls layout is inflated into the stub. setInflatedId(View.NO_ID) means the
        // inflated view gets no id from the stub, and the stub is hidden if inflation returns
        // nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for the context menu makes a long press on play, pause or the buttons
            // container open the menu that onCreateContextMenu builds.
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

        if (themeIndex == -1) {
            // The index is looked up by the name of the podcast's list activity, and it is then
            // used to build the analytics activity name.
            themeIndex = ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69");
        }

        if (bundle != null) {
            // Restores the episode index saved in onSaveInstanceState. onStart then shows it,
            // because trackIndex is no longer -1.
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1609615643_a8230f0f69_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Until the toolbar swatch is ready, controls take the toolbar theme's text colour;
        // onToolbarSwatchReady later calls this again with a swatch.
        applyColorScheme(-1);
    }

    /**
     * Builds the long-press menu from the current download and playback state. The header is
     * always set, but with either service unbound or no playlist the menu stays empty. Each
     * entry's id is handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem currentItem = playlist.getItem(trackIndex);
        // This branch covers a remote episode with no cached file. It offers download entries,
        // cancel, stream, pause and stop, depending on the state; local, asset or cached episodes
        // fall to the else branch below.
        if (currentItem != null && currentItem.isRemote() && !audioCacheService.hasFile(getCurrentUri())) {
            if (downloadsEnabled && isDownloadable(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String uri = getCurrentUri();
            CacheItem.CacheState status;
            if (audioCacheService == null) {
                status = CacheItem.CacheState.NONE;
            } else {
                status = audioCacheService.getStatus(uri);
            }

            // Stream is offered only when the episode is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean isInUse = status == CacheItem.CacheState.STREAMING ||
                    status == CacheItem.CacheState.DOWNLOADING ||
                    status == CacheItem.CacheState.DOWNLOADED ||
                    status == CacheItem.CacheState.PLAYING ||
                    status == CacheItem.CacheState.PAUSED;

            if (!isInUse) {
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no playback service, isCurrentTrackPlaying is false, so Play is added and the
            // isPlaying call on the null service is never reached.
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears whenever the bar is past 0, even if the service is not on this episode.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }

        // audioCacheService was checked before the branches, so it is non-null here. Delete is
        // offered for any cached file of the shown episode.
        if (audioCacheService.hasFile(getCurrentUri())) {
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The references kept here let refreshMenuItems and onPrepareOptionsMenu toggle visibility
        // later without searching the menu again.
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
        if (blinkTimer != null) {
            // Stops the blink timer before the activity is destroyed, so it no longer toggles the
            // time text.
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // A new intent can arrive while this activity already exists. The playlist manager's
            // current playlist replaces this one only when non-null, and the screen switches
            // episode only when TRACK_INDEX is present.
            Playlist newPlaylist = Podcast_1609615643_a8230f0f69_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itmVal) {
        Intent shareIntent;

        switch (itmVal.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            // The shared text is the episode title, followed by any details in parentheses, then a
            // space and the episode's uri. With no playlist it is the activity title, and with no
            // item at trackIndex it is empty.
            case R.id.share:
                String shareText = "";
                String title = getTitle().toString();
                if (playlist == null) {
                    shareText = title;
                } else {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String itemTitle = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String date = item.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // Appends artist, album and date in parentheses when present
                        if (hasArtist || hasAlbum || hasDate) {
                            // For example, title T with artist A, album B and a parseable date D
                            // gives "T (A, B, D)". Album B only gives "T (B)". A date that cannot
                            // be parsed adds nothing, so a date-only item then becomes "T ()".
                            StringBuilder sb = new StringBuilder(itemTitle);
                            sb.append(" (");
                            if (hasArtist) {
                                sb.append(artist);
                                if (hasAlbum) {
                                    sb.append(", ").append(album);
                                }
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        sb.append(", ").append(DateUtils.formatDateTime(this, releaseDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasAlbum) {
                                sb.append(album);
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        sb.append(", ").append(DateUtils.formatDateTime(this, releaseDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasDate) {
                                Date releaseDate = DateParser.parse(date);
                                if (releaseDate != null) {
                                    sb.append(DateUtils.formatDateTime(this, releaseDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                }
                            }
                            sb.append(")");
                            itemTitle = sb.toString();
                        }

                        shareText = itemTitle + " " + item.uri;
                    }
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text is inserted into the listening_to string resource before it is
                // sent.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
                break;

            // The options-menu download matches context item 12: a direct call when the cache
            // service is bound, otherwise a DOWNLOAD intent with AUTOPLAY false. Delete below
            // likewise matches context item 19.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentUri(), false);
                } else {
                    shareIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    shareIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUri());
                    shareIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(shareIntent);
                }
                break;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    shareIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    shareIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUri());
                    startService(shareIntent);
                }
                break;

            // Same behaviour as rewind in the context menu: the service seeks to 0, the playlist's
            // current item loses its saved position, and the bar resets only for the episode the
            // service is on.
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current track, which the service updates when it
                    // holds this playlist instance. -1 means the playlist has no current track.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                return super.onOptionsItemSelected(itmVal);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Here the goto item is visible when the service holds this playlist and the playlist's
        // current index is set and differs from the shown one.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        boolean isUncachedRemote;
        // The cache items are shown only with downloads enabled, the cache service bound and a
        // playlist loaded. Download needs an uncached remote episode that is downloadable; cancel
        // needs one that is queued or downloading; delete needs a remote episode whose file is
        // cached.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            isUncachedRemote = audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(isUncachedRemote && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isUncachedRemote && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.hasFile(getCurrentUri()));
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the index is saved. The playlist itself is fetched again from the playlist manager
        // in onStart.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // The order matters. The playlist and the shown track come first, so that the service
        // connection callbacks, which run later, find them set. Then the services are bound and
        // the receivers registered, and the seek bar is synced last.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1609615643_a8230f0f69_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackToShow = -1;
            if (trackIndex != -1) {
                trackToShow = trackIndex;
                showTrack(trackToShow);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackToShow != -1) {
                        showTrack(trackToShow);
                    }
                }
            }
        }

        // The play mode is read again on every onStart, so a changed preference takes effect the
        // next time this screen starts.
        playbackMode = PodcastPreferences.getPlayMode(this);

        // The playback service is only bound here, not started, and BIND_AUTO_CREATE creates it if
        // needed. Only startPlaybackService starts it, so playback can outlive this screen.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            startIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        // When it is already bound, it is simply pointed at this podcast's cache files again.
        if (!cacheServiceBound && !cacheServiceStartRequested) {
            cacheServiceStartRequested = true;
            Intent startIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadIfNotFound("Podcast_1609615643_a8230f0f69_cache.dat");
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

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // On a first start audioService is usually still null, so this only looks up the seek bar.
        // The service connection callback calls it again once the service is bound.
        bindSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save request comes before the unbind below, while audioCacheService still refers to
        // the bound service; if the service never connected, the reference is null.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding also covers a bind that was requested but has not yet connected. The flags are
        // cleared, so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceStartRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStartRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are cleared, so getSeekBar, setStatusText and setStatusFromState look
        // them up again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int fromSwatch, int toolbarSwatch) {
        // -1 means no swatch. The controls and header backgrounds then keep their layout colours,
        // while toolbarSwatch is still passed on to tint the controls.
        if (fromSwatch != -1) {
            toolbarColor = fromSwatch;

            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorScheme(toolbarSwatch);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * The seek bar view is looked up afresh on every call. When the service is prepared on this
     * exact episode, the bar takes the service's duration and position in milliseconds. Otherwise
     * it shows the cache's saved position. In both cases the bar gets the drag listener and the
     * play/pause buttons are updated.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isMatchingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isSameTrack = audioService.trackIndex == trackIndex;
        boolean isSameFile = isMatchingPlaylist && isSameTrack;

        if (audioService.isPrepared() && isSameFile) {
            // The service's duration is in milliseconds, so it replaces the range showTrack set
            // from the item's duration in seconds times 1000.
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatMillis(duration));
            } else {
                setTotalTime("0:00");
            }
            // The one-second position polling starts only while the service is playing this
            // episode.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem currentItem = null;
            if (playlist != null) {
                currentItem = playlist.getItem(trackIndex);
            }

            if (audioCacheService == null || currentItem == null) {
                seekBar.setProgress(0);
            } else {
                int savedProgress = audioCacheService.getProgress(currentItem.uri);
                if (savedProgress > 0) {
                    seekBar.setProgress(savedProgress);
                    setCurrentTime(TimeFormatter.formatMillis(savedProgress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag seeks the service only when it is on this episode. The new position is
                // still shown and saved for the shown uri, so dragging an idle episode sets the
                // point that startPlayback later sends as SEEK_TO.
                if (fromUser && audioService != null) {
                    boolean isMatchingPlaylist = playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSameTrack = audioService.trackIndex == trackIndex;
                    boolean isSameFile = isMatchingPlaylist && isSameTrack;

                    if (isSameFile) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), progress);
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

        // The pause button shows only when the service is playing this exact episode; playback of
        // another episode shows the play button here.
        boolean isPlaying = audioService.isPlaying() && isSameFile;
        updatePlayPauseButtons(isPlaying);
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(currentTime);
        }
    }

    private void resetSeekBar() {
        // Unlike getSeekBar-based paths, this resets the bar and the time label together, so the
        // time shows "0:00" even when the layout has no bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(totalTime);
        }
    }

    private void showCurrentTime() {
        // The time text is only known once setCurrentTime has looked it up; before that this does
        // nothing and the blink timer keeps running.
        if (blinkTimer == null || timeCurrentText == null) {
            return;
        }

        blinkTimer.stop();
        timeCurrentText.setVisibility(View.VISIBLE);
    }

    private void blinkCurrentTime() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        // While the service is on another track, this screen keeps the idle controls, as in the
        // receiver, but leaves the restored progress.
        if (!isCurrentTrackPlaying()) {
            updatePlayPauseButtons(false);
            showCurrentTime();
            return;
        }

        // The rest mirrors the STATE_CHANGED handler in AudioServiceReceiver, but it reads the
        // state directly from the bound service instead of from a broadcast.
        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            bindSeekBar();
            showCurrentTime();
            // While playing, a known cache state such as STREAMING or DOWNLOADED is shown; PLAYING
            // is shown only when the cache reports NONE or is unbound.
            setStatusFromState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            blinkCurrentTime();
            setStatusFromState(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            showCurrentTime();
            setStatusFromState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            showCurrentTime();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // Buffering is shown only for a remote episode with no cached file. For a local or
                // cached file the Preparing state leaves the status text unchanged.
                if (audioItem != null && audioItem.isRemote() &&
                        (audioCacheService == null || !audioCacheService.hasFile(audioItem.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * This uses the same visibility rules as onPrepareOptionsMenu, except that cancel shows only
     * while downloading. It calls supportInvalidateOptionsMenu only when some item's visibility
     * actually changed, so frequent download progress broadcasts do not rebuild the menu each
     * time.
     */
    private void refreshMenuItems() {
        boolean needsInvalidate = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isUncachedRemote = audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(uri);

            if (downloadItem != null) {
                boolean downloadable = isUncachedRemote && isDownloadable(uri);
                if (downloadItem.isVisible() != downloadable) {
                    downloadItem.setVisible(downloadable);
                    needsInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean downloading = isUncachedRemote && isDownloading(uri);
                if (cancelDownloadItem.isVisible() != downloading) {
                    cancelDownloadItem.setVisible(downloading);
                    needsInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean cached = audioItem != null && audioItem.isRemote() && audioCacheService.hasFile(getCurrentUri());
                if (deleteItem.isVisible() != cached) {
                    deleteItem.setVisible(cached);
                    needsInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }
        }

        if (needsInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reacts to cache service broadcasts. Except for LOADED, which is matched by cache file name,
     * each action is applied only when its uri equals the shown episode's uri, so events for other
     * episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // Only the two cache files this screen selects in the connection callback trigger
                // a menu refresh.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast_1609615643_a8230f0f69_cache.dat"))) {
                    refreshMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentUri())) {
                    refreshMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    refreshMenuItems();
                    setStatusFromState(CacheItem.CacheState.DOWNLOADED);

                    if (audioCacheService != null && playlist != null) {
                        // -1 means no bound service, or a service that is not playing or paused on
                        // this episode. Then only the status is stored, and the saved position is
                        // left as it was.
                        int progress = -1;
                        // The live position is taken only when the service is playing or paused on
                        // this episode, so the saved resume point matches where playback is.
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            audioCacheService.setProgressWithStatus(uri, progress, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The deleted message stays for 4500 ms. After that, the runnable replaces it
                    // with PLAYING or PAUSED from the service, or else with the cache's stored
                    // state, and refreshes the menu.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusFromState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusFromState(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusFromState(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusFromState(audioCacheService.getStatus(getCurrentUri()));
                                }
                                refreshMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast_1609615643_a8230f0f69_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusFromState(CacheItem.CacheState.CANCELLED);
                    refreshMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMsg = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMsg));
                    } else {
                        setStatusFromState(CacheItem.CacheState.ERROR);
                    }
                    refreshMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                    String str = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
                    if (str != null) {
                        // The STATUS extra must be the exact name of a CacheState constant,
                        // because Enum.valueOf throws IllegalArgumentException for any other
                        // string.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(str);
                        setStatusFromState(status);
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback service broadcasts: state changes update the buttons, time display and
     * status; position changes move the bar; track changes follow the service to its new episode;
     * and errors show the ERROR status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                String str = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");

                // The broadcast counts for this screen only when it comes from playerType 2 and
                // its item is the playlist's current item, and only when that current index is the
                // shown episode. Any other broadcast resets this screen to idle controls at 0:00.
                boolean isMatchingPlaylist = playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem());

                if (!isMatchingPlaylist) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    showCurrentTime();
                    return;
                }

                // The STATE extra must name a PlaybackState constant; it is parsed only after the
                // match check, so broadcasts for other screens are never parsed here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(str);
                updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                CacheItem.CacheState cacheState;
                if (state == AudioService.PlaybackState.Playing) {
                    bindSeekBar();
                    showCurrentTime();
                    cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
                } else if (state == AudioService.PlaybackState.Paused) {
                    blinkCurrentTime();
                    cacheState = CacheItem.CacheState.PAUSED;
                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    showCurrentTime();
                    cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
                } else {
                    if (state == AudioService.PlaybackState.Preparing) {
                        showCurrentTime();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.hasFile(audioItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                }
                setStatusFromState(cacheState);

                // Only a Playing broadcast updates the goto item, since playback of a new track is
                // what can make the shown episode differ from the current one.
                if (AudioService.PlaybackState.valueOf(str) == AudioService.PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                String str = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (isCurrentFile(str)) {
                    // The position is in milliseconds and is written both to the bar and to the
                    // cache as the resume point for that uri. A missing extra counts as 0.
                    int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(str, position);
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track when the service holds this
                // playlist.
                int trackIdx = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
                // The service's track change is followed only when the service holds this
                // playlist, so episodes played from another playlist do not move this screen.
                if (trackIdx != trackIndex && audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) {
                    showTrack(trackIdx);
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action) && audioService != null) {
                setStatusFromState(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Pausing happens only when the service is on the shown episode; pausePlayback checks that.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }

        private PauseClickListener() {
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // A play tap uses the stored play mode, so on an uncached remote episode it either
            // streams or starts a download.
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }

        private PlayClickListener() {
        }
    }

    /**
     * Reacts to file download broadcasts for the shown episode: it shows byte progress and the
     * download bar, and on cancel or error it hides the bar. The menu is refreshed each time.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        long progress = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);

                        // With a known total, the text shows progress of total and the bar uses
                        // both values converted by the same TimeFormatter.toProgressValue call.
                        // The bar hides once progress reaches the total. With an unknown total of
                        // 0, only the byte count is shown.
                        if (totalBytes > 0) {
                            setStatusText(TimeFormatter.formatByteProgress(context, progress, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            int progressStep = TimeFormatter.toProgressValue(progress);
                            int totalStep = TimeFormatter.toProgressValue(totalBytes);

                            if (downloadProgressBar == null) {
                                downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgressBar != null) {
                                downloadProgressBar.setMax(totalStep);
                                downloadProgressBar.setProgress(progressStep);
                                downloadProgressBar.setVisibility(progressStep < totalStep ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatByteCount(context, progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        refreshMenuItems();
                        // A handled progress event returns here. Other actions fall through to the
                        // checks below, and each of those tests its own action name.
                        return;
                    }
                }
            }

            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusFromState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshMenuItems();
                }
                return;
            }

            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        String errorMsg = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMsg));
                        } else {
                            setStatusFromState(CacheItem.CacheState.ERROR);
                        }
                        // On error the message text is shown when present, otherwise the ERROR
                        // label, and in both cases the download bar is hidden.
                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
            }
        }
    }
}
