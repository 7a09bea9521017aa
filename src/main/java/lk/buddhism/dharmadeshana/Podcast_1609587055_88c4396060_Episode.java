/*
 * Shows one episode from the current podcast playlist, with play and pause controls, a seek bar, a
 * status line and menu actions to share, download, cancel, delete, rewind or stop. onStart fetches
 * the playlist from the playlist manager, binds to the audio service and the audio cache service,
 * and registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters
 * them again. trackIndex chooses the shown item, and showTrack fills the views and then calls
 * syncWithService to match the service's playback. The service connections, the receivers and the
 * menu handlers all read the same nullable fields, so each path checks playlist, audioService and
 * cacheService before using them. Playback requests go to the audio service as intents tagged with
 * player type 2, and the seek position of each episode is kept in the cache service under the
 * episode URI.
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

public class Podcast_1609587055_88c4396060_Episode extends AndromoActivity {

    /**
     * Turns the download, cancel and delete options on or off in onPrepareOptionsMenu, and the
     * download entries of the context menu.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Index of this podcast's activity, looked up in onCreate only while still -1.
     */
    int sourceIndex = -1;

    private Playlist playlist;
    /**
     * -1 while no track is shown; only showTrack sets it, and only to an index for which the
     * playlist returns an item. It is saved under "Track" so a recreated activity can show the
     * same episode again.
     */
    private int trackIndex = -1;
    private AudioService audioService;
    /**
     * audioConnected turns true only after onServiceConnected gets a non-null service.
     * audioBindRequested is set before bindService so that onStart does not bind a second time
     * while a connection is still pending. onStop clears both.
     */
    private boolean audioConnected;
    private boolean audioBindRequested;

    private AudioCacheService cacheService;
    /**
     * Same pattern as the audio flags. Here cacheBound turns true as soon as the connection
     * arrives, even when the service reference turns out to be null.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private boolean showShareOption = true;

    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop, so the null checks in onStart register each one exactly once per start.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * These views are looked up lazily. onStop clears statusText and seekBar, so the next use
     * finds them again, and the seek bar updater stops on its next tick.
     */
    private ProgressBar downloadProgress;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Runs the delayed status restore that follows a cache delete.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreateOptionsMenu and null until the menu exists, so every method that touches them
     * checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private boolean statusBlinkOn;
    /**
     * tintColor colours the play and pause icons and the text views. It keeps its initial value
     * until applyToolbarColor resolves a colour.
     */
    private int toolbarColor;
    private int tintColor = 0xdfffffff;

    /**
     * Replaced from the preferences on every onStart. The play button and the plain Play context
     * item use it; the Stream item always passes STREAM instead.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private static NavigationHelper parentChecker = new NavigationHelper();

    // toggles the visibility of the current time text while playback is paused
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The blinker changes nothing until currentTimeText has been looked up. While it runs,
            // each tick flips the view between visible and invisible.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent); // this will ensure that getIntent() returns the newest copy

            // check if there is a playlist
            Playlist newPlaylist = Podcast_1609587055_88c4396060_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // check to see if there is a track to show
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                // show the selected track
                showTrack(index);
            }
        }
    }

    /**
     * Supplies the layout for the base activity; the music controls stub inflated in onCreate
     * lives inside this layout.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609587055_88c4396060_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the up navigation can reach a parent screen is decided by the shared
        // NavigationHelper, using the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int color) {
        // With -1 the colour comes from the toolbar theme attribute; if that attribute resolves to
        // 0, tintColor keeps its previous value. SRC_IN replaces the icon colour but keeps the
        // icon's shape and alpha. Any of the views may be missing from the layout, so each one is
        // checked for null.
        if (color == -1) {
            // no explicit color, so get the default for the theme color
            int textColorId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (textColorId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textColorId));
                tintColor = color; // retain this for later updates of control buttons
            }
        } else {
            tintColor = color;
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCur = (TextView) findViewById(R.id.time_current);
        if (timeCur != null) {
            timeCur.setTextColor(tintColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(tintColor);
        }
        TextView timeTot = (TextView) findViewById(R.id.time_total);
        if (timeTot != null) {
            timeTot.setTextColor(tintColor);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is fetched first because onStart uses it to register the
        // receivers.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1609587055_88c4396060_activity_title);

        // inflate the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The episode controls are swapped into the stub. NO_ID keeps the id declared in the
            // inflated layout instead of overriding it. If inflation gives nothing, the stub is
            // hidden.
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Registering the play button, pause button and buttons area for the context menu lets a
        // long press on any of them open the playback and download menu that onCreateContextMenu
        // builds.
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

        if (sourceIndex == -1) {
            sourceIndex = ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060");
        }

        // Only the index is restored here. Showing the saved track happens in onStart, which
        // fetches the playlist and calls showTrack when trackIndex is not -1.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                // show the selected track
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // check how this activity was started
            Intent intent = getIntent();
            if (intent != null) {
                // check to see if there is a track to show
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1609587055_88c4396060_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        View adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        // allow the volume buttons to adjust the audio service volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme's default tint to the controls that were just inflated, before any
        // toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Writes -1 when no track is shown, which the restore path treats as nothing to show.
     */
    protected void onSaveInstanceState(Bundle stateToSave) {
        super.onSaveInstanceState(stateToSave);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is killed and restarted.
        stateToSave.putInt("Track", trackIndex);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1609587055_88c4396060_PlaylistManager.getCurrentPlaylist();
        }
        // A remembered trackIndex wins over the intent's extra. The intent is read only when no
        // track has been shown yet, and its -1 default leaves the screen empty.
        if (playlist != null) {
            if (trackIndex != -1) {
                // show the selected track
                showTrack(trackIndex);
            } else {
                // check how this activity was started
                Intent intent = getIntent();
                if (intent != null) {
                    // check to see if there is a track to show
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        // show the selected track
                        showTrack(track);
                    }
                }
            }
        }

        // get the preference
        playMode = PodcastPreferences.getPlayMode(this);

        // bind to the audio services if not already bound
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;
            // PLAYER_TYPE 2 marks this player. The state receiver and onServiceConnected compare
            // it to decide whether the service's playback belongs to this screen.
            Intent audioIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2); // identify which audio player this activity is using
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            // startService comes before bindService so that the cache service stays running after
            // this activity unbinds in onStop. BIND_IMPORTANT raises the binding's priority.
            cacheBindRequested = true;
            // make sure the service is started
            Intent cacheIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);

            // bind to the audio cache service if not already bound
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // load one or more cache index files
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadIfNotFound("Podcast_1609587055_88c4396060_cache.dat");
        }

        // Each filter lists only the actions that the matching receiver's onReceive branches on,
        // and these are local broadcasts through LocalBroadcastManager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the audio service receiver (but do not get any broadcasts yet)
            audioReceiver = new AudioServiceReceiver();

            // register the audio service receiver
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the file downloader receiver (but do not get any broadcasts yet)
            downloaderReceiver = new FileDownloaderReceiver();

            // register the file downloader receiver
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the audio cache service receiver (but do not get any broadcasts yet)
            cacheReceiver = new AudioCacheServiceReceiver();

            // register the audio cache service receiver
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Returns early while the audio service is still unbound; onServiceConnected calls it
        // again once the service arrives.
        updateSeekBar();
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
    public void onStop() {
        super.onStop();
        // The cache save is requested first, while cacheService still holds the bound instance,
        // because the code below sets it to null.
        AudioCacheService.requestSave(this, cacheService);

        // unbind from the audio service
        if (audioConnected || audioBindRequested) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        // unbind from the audio cache service
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // unregister the audio service receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // unregister the file downloader receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister the audio cache service receiver
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing seekBar also ends the one-second progress loop, because progressUpdater does
        // nothing once seekBar is null.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so its runnable no longer touches the time view after the activity
        // is gone.
        stopStatusBlink();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // close this activity
        finish();

        super.onBackPressed();
    }

    /**
     * The download-related items are kept as fields so that refreshOptionsMenu can toggle them
     * later without rebuilding the menu. The share item is forced to show as a toolbar action with
     * its icon. The three-argument super call lets the base activity add its global options.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // determine if showing the share option is allowed for this topic
        if (showShareOption) {
            // share is allowed, so make sure it is visible
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // make sure the share menu item is visible
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // set the share icon
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // share is not allowed, so remove it from the menu
            menu.removeItem(R.id.share);
        }

        // call the superclass so any global options will be added too
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        View adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track is shown only when the service holds this playlist, the playlist has a
        // current index and that index differs from the shown one. For example, if track 2 is
        // shown while the service plays track 5 of the same playlist, the item appears and takes
        // the user to track 5.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean canShow = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(canShow && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // do not display the download options if downloads are not allowed
        if (!downloadsEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            // getCurrentUrl gives "" when no track is shown, and getItem gives the item to test,
            // so a local or asset item never offers download or delete.
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !cacheService.isCached(url);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && isDownloadable(url));
            }
            if (cancelDownloadItem != null) {
                // The cancel option appears for a queued download as well as a running one, so it
                // also comes with isQueuedOrDownloading.
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(url));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // respond to menu item selection
            case R.id.share:
                // get the current track
                String trackTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        trackTitle = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String date = track.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // Builds "title (artist, album, date) uri" from whichever parts are
                        // present. For example, title "Talk", artist "A", no album and a parsable
                        // date give "Talk (A, <short date>) uri". A date that DateParser cannot
                        // parse is simply left out of the text.
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date dateField = DateParser.parse(date);
                                    if (dateField != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, dateField.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date dateField = DateParser.parse(date);
                                    if (dateField != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, dateField.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateField = DateParser.parse(date);
                                if (dateField != null) {
                                    trackTitle += DateUtils.formatDateTime(this, dateField.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        trackTitle += track.uri;
                    } else {
                        trackTitle = "";
                    }
                }
                // Share and preferences leave the switch with break and reach the shared
                // startActivity below; every other case returns on its own.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String text = getString(R.string.listening_to, trackTitle);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                break;

            // respond to menu item selection
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        String message = getString(R.string.no_current_track);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind:
                // Acts only when the service holds this playlist. It rewinds the service and
                // zeroes the saved progress of the service's current item. The seek bar is reset
                // only when that item is also the shown track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            cacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    // Stopping goes through a STOP intent to the audio service, not through a
                    // direct call on the binding.
                    intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                // download the item
                if (cacheService != null) {
                    // download the file
                    cacheService.requestDownload(getCurrentUrl(), false);
                } else {
                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // cancel the download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case R.id.delete:
                // delete the item from the cache
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUrl());
                } else {
                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                // get the preferences
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        // start the selected activity
        startActivity(intent);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or the playlist, the menu shows only its header.
        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        boolean isSeparateFile = item != null && item.isRemote();
        // "Full controls" means a remote item that is not cached yet, so downloading and streaming
        // both make sense for it.
        boolean isPlayableWithFullControls = isSeparateFile && !cacheService.isCached(getCurrentUrl());

        // play item
        if (isPlayableWithFullControls) {
            // separate file with full controls
            if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }

            // cancel download
            if (isQueuedOrDownloading(getCurrentUrl())) {
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // stream item
            String url = getCurrentUrl();
            boolean canStream = false;
            if (cacheService != null) {
                CacheItem.CacheState status = cacheService.getStatus(url);
                // Streaming is offered only when the item is not already streaming, downloading,
                // downloaded, playing or paused.
                canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING &&
                        status != CacheItem.CacheState.PAUSED; // can stream unless streamed or has been downloaded
            }
            if (canStream) {
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }

            // pause or stop item
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
        } else {
            // The item is local or already cached. Play appears unless this track is playing;
            // Pause appears while it plays; Stop appears while it plays or is paused.
            if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // rewind item
        if (seekBar != null && seekBar.getProgress() > 0) {
            // position seek bar to zero
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }

        // delete item
        if (cacheService.isCached(getCurrentUrl())) {
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * More than one registered view can reach onCreateContextMenu for the same menu. The id check
     * keeps one entry per id instead of duplicates.
     */
    private final static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int text) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, text);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                // download and play the item
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // autoplay the file after it has been downloaded
                        int requestCode = RequestCodes.next();
                        // A fresh request code from RequestCodes keeps this PendingIntent from
                        // being treated as equal to an earlier one, which Android would otherwise
                        // reuse. The cache service fires it once the download finishes, to play
                        // this track.
                        PendingIntent playIntent = Podcast_1609587055_88c4396060.createPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                        if (cacheService != null) {
                            // download the file
                            cacheService.download(getCurrentUrl(), false, true, playIntent);
                        } else {
                            intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        // With a track, case 11 breaks out to the common end of the method;
                        // without one it returns true without acting. Cases 14 and 15 also end by
                        // breaking out.
                        break;
                    }
                }
                return true;

            case 12:
                // download the item
                if (cacheService != null) {
                    // download the file
                    cacheService.requestDownload(getCurrentUrl(), false);
                } else {
                    intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                // cancel the download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case 14:
                // stream the item
                startPlayback(PlayMode.STREAM);
                break;

            case 15:
                // play the item
                startPlayback(playMode);
                break;

            case 16:
                // pause the item
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // stop the item
                if (isPlaylistPlaying()) {
                    intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                // rewind the item
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            cacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case 19:
                // delete the item from the cache
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUrl());
                    return true;
                }
                intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                startService(intent);
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    // handles play click events
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Starts playback with the play mode from the preferences.
         */
        public final void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Unlike isQueuedOrDownloading, this is true only for a download that is already running.
     * refreshOptionsMenu uses it for the cancel item.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Both helpers return false while the cache service is unbound, so the options they control
     * stay hidden until it connects.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(uri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isDownloadable(String uri) {
        if (cacheService == null) {
            return false;
        }
        // States other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allow a download,
        // including NONE, PAUSED, STREAMING, CANCELLED and ERROR.
        CacheItem.CacheState status = cacheService.getStatus(uri);
        // can only download when the file is not in the cache and there is no download in progress
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds this same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateGotoTrackVisibility() {
        // The menu is invalidated only when the visibility actually changes, which avoids
        // rebuilding it on every playing-state broadcast.
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean canShow = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (visible != canShow) {
                gotoTrackItem.setVisible(canShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index. isCurrentTrackActive below instead
        // checks the service's playlist and the service's track index.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private boolean isCurrentFile(String file) {
        // A null or empty name never matches. Since getCurrentUrl gives "" when no track is shown,
        // that case never matches either.
        return file != null && file.length() > 0 && file.equals(getCurrentUrl());
    }

    private String getCurrentUrl() {
        // Gives "" when there is no playlist or no item at trackIndex. Callers compare with it or
        // pass it to the cache service.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioConnection = new ServiceConnection() {

        // If the reference behind the binder is gone, the method returns with audioConnected still
        // false. audioBindRequested stays true, so onStart does not bind again until onStop clears
        // it.
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioConnected = true;

            // make sure the seek bar updater starts
            updateSeekBar();

            // The service receives this playlist when it has none or an empty one. If it already
            // holds the same playlist, the activity adopts the service's instance, so the current
            // index is shared. A different playlist is replaced only when it is not preparing,
            // playing or paused, so playback started elsewhere is left alone.
            if (playlist != null) {
                // get the playlist from the audio service
                Playlist activePlaylist = audioService.getPlaylist();
                // check if playlist has been set and has tracks to play
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // start the audio service playing the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                    } else if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing && activePlaylist.playbackState != AudioService.PlaybackState.Playing && activePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // start the audio service playing the playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Rebuilds the menu so that go-to-track and the download options reflect the newly
                // connected service.
                supportInvalidateOptionsMenu();

                // see if this file is the current file
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        // check to see if the player has been loaded with the correct media
                        AudioItem currentItem = playlist.getCurrentItem();
                        boolean sameAsCached = currentItem != null && currentItem.isSameAs(audioService.getCurrentItem());
                        if (sameAsCached) {
                            stopStatusBlink();
                        }
                    }
                }
            } else {
                // check if this activity should reconnect
                Playlist activePlaylist = audioService.getPlaylist();
                // check if playlist has been set and has tracks to play
                if (activePlaylist != null && activePlaylist.size() > 0) {
                    // make sure this playlist matches the current context before showing the file on this activity
                    if (audioService.getPlayerType() == 2) {
                        // check if any of the candidates match this activity
                        String candidate = Podcast_1609587055_88c4396060_Episode.this.getClass().getName();
                        if (candidate.equals(activePlaylist.activityClassName) || candidate.contains(activePlaylist.ownerName)) {
                            // take over the playlist of the audio service and show its current track
                            playlist = activePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped. The binding itself stays in place, and the
            // system calls onServiceConnected again if the service comes back.
            audioConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On connect, the cache indexes are loaded and the shown track's status is refreshed. The
        // saved seek position is restored only when the service is not playing that track, because
        // otherwise the live position from the audio service wins.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) audioBinder.serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                // load the cache indexes
                cacheService.switchTo("audio_cache.dat");
                cacheService.loadIfNotFound("Podcast_1609587055_88c4396060_cache.dat");

                // restore the seek position and cache status
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatusFor(item.uri);

                        // see if this file is the current file
                        boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (!isCurrent) {
                            // this file is not being played, so restore its saved seek position
                            restoreSeekPosition(item.uri);
                        }
                    }

                    refreshOptionsMenu();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Shows the cache status for the URI, and does nothing while the cache service is unbound.
     */
    private void refreshStatusFor(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(uri);
            updateStatusText(status);
        }
    }

    /*
     * Updates the visibility of the download related menu items
     */
    private void refreshOptionsMenu() {
        boolean refresh = false;

        // check if this track can be played while streaming or downloaded for later playback
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUrl();
            AudioItem track = playlist.getItem(trackIndex);
            // A "separate file" is a remote item that is not cached yet. Only such a file can be
            // downloaded or have its download cancelled.
            boolean isSeparateFile = track != null && track.isRemote() && !cacheService.isCached(uri);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean canShow = isSeparateFile && isDownloadable(uri);
                if (isVisible != canShow) {
                    downloadItem.setVisible(canShow);
                    refresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean canShow = isSeparateFile && isDownloading(uri);
                if (isVisible != canShow) {
                    cancelDownloadItem.setVisible(canShow);
                    refresh = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean canShow = track != null && track.isRemote() && cacheService.isCached(uri);
                if (isVisible != canShow) {
                    deleteItem.setVisible(canShow);
                    refresh = true;
                }
            }
        } else {
            // hide all download options
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refresh = true;
            }
        }

        if (refresh) {
            // need to have the menu regenerated
            supportInvalidateOptionsMenu();
        }
    }

    private void restoreSeekPosition(String uri) {
        if (cacheService != null) {
            // get the seek position
            int seekPosition = cacheService.getProgress(uri);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                String displayedTime = TimeFormatter.formatMillis(seekPosition);
                setCurrentTimeText(displayedTime);
            }
        }
    }

    /**
     * These getters find their view on first use and reuse the field afterwards, because onCreate
     * or onStop may have left the field null.
     */
    private ImageButton getPlayButton() {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        return playButton;
    }

    private ImageButton getPauseButton() {
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        return pauseButton;
    }

    private View getButtonsView() {
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        return buttonsView;
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Exactly one of the play and pause buttons is visible. The whole buttons area gets the
     * matching listener, so a tap anywhere in it pauses while playing and plays otherwise.
     */
    private void updateControlButtons(boolean isPlaying) {
        ImageButton playButton = getPlayButton();
        ImageButton pauseButton = getPauseButton();
        View buttonsView = getButtonsView();

        if (buttonsView != null) {
            // set the click listener based on the play state
            View.OnClickListener clickListener = isPlaying ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(clickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void stopStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
    }

    private void startStatusBlink() {
        // Blinking needs currentTimeText to have been looked up first. The view is made visible at
        // once, so each blink cycle starts from a shown state.
        if (statusBlinker != null && currentTimeText != null) {
            statusBlinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void pausePlayback() {
        // Only the service's current track of this same playlist can be paused from here. The
        // cache entry is marked PAUSED before the PAUSE intent is sent.
        if (audioService != null && playlist != null) {
            // if the playlist playing is the same one as this, then pause it
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // see if this file is the current file for the audio service
            boolean isCurrent = audioService != null && samePlaylist && audioService.trackIndex == trackIndex;
            if (isCurrent) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private void updateStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line; every other state shows its own label.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                String state = status.getLabel(this);
                statusText.setText(state);
            }
        }
    }

    private void startAndBind(Intent serviceIntent) {
        // explicitly start the audio service
        startService(serviceIntent);

        if (!audioConnected) {
            audioBindRequested = true;
            // bind to the audio service if not already bound
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // make sure the seek bar updater starts
            updateSeekBar();
        }
    }

    private void startPlayback(PlayMode playMode) {
        // Does nothing unless the playlist exists and trackIndex is valid for it. The steps after
        // that depend on where the item lives: a local file or asset, a remote item that is
        // cached, a remote item to stream, or a remote item to download first. A live-stream item
        // gets only the setPlaylist step.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            // track cannot be played
            return;
        }

        // When the service is connected it is handed this playlist and marked active with player
        // type 2 before any PLAY intent is sent.
        if (audioService != null) {
            // Tell the audio service to play the playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        if (item.isLocalFile() || item.isAsset()) {
            // start the player
            Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
            // identify which audio player this activity is using
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

            // The bar's position goes out as SEEK_TO, so playback resumes where the bar sits. It
            // is also saved as this item's progress.
            int seekPosition = getSeekProgress();
            intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
            // save the seek position
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekPosition);
            }

            updateStatusText(CacheItem.CacheState.PLAYING);

            startAndBind(intent);

        } else if (!item.isLiveStream() && item.isRemote()) {
            // Play the item from the audio cache

            if (cacheService == null) {
                // let the user know the cache service is not available
                String message = getString(R.string.error_unable_to_access_cache);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }

            if (cacheService.isCached(item.uri)) {
                // start the player
                Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                // identify which audio player this activity is using
                intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekProgress();
                intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
                // save the seek position
                cacheService.setProgress(item.uri, seekPosition);

                // The label is PLAYING, unless the service is already streaming this same file, in
                // which case it reads STREAMING.
                CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                if (audioService != null) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean isCurrentFile = isCurrentFile(currentItem.uri);
                    if (isCurrentFile && audioService.isStreaming()) {
                        status = CacheItem.CacheState.STREAMING;
                    }
                }
                updateStatusText(status);

                startAndBind(intent);
                return;

            }

            if (playMode == PlayMode.STREAM) {
                Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                // identify which audio player this activity is using
                intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekProgress();
                intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);
                // save the seek position
                cacheService.setProgress(item.uri, seekPosition);

                // The label starts as STREAMING and becomes PLAYING when the service is already
                // playing this same file from a local copy.
                CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                if (audioService != null) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean isCurrentFile = isCurrentFile(currentItem.uri);
                    if (isCurrentFile && audioService.isPlayingLocalFile()) {
                        status = CacheItem.CacheState.PLAYING;
                    }
                }
                updateStatusText(status);

                startAndBind(intent);
                return;
            }

            // check if file can be downloaded
            if (isDownloadable(item.uri)) {
                // download the file and play when done
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    if (StorageUtils.isStorageAvailable()) {
                        cacheService.setProgress(item.uri, getSeekProgress());
                        boolean ok = cacheService.requestDownload(url, true);
                        if (!ok) {
                            // let the user know the file could not be downloaded
                            String message = getString(R.string.error_unable_to_start_download);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // let the user know the external storage is not available
                        String message = getString(R.string.error_external_storage_not_available);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private int getSeekProgress() {
        // Gives 0 when the seek bar cannot be found, so playback starts from the beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void showStatusMessage(String message) {
        // Shows raw text, such as buffering, byte progress or error messages, instead of a
        // cache-state label.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Runs on the main thread through seekBar.postDelayed. The bar moves only while the
        // service is on the shown track, and the task posts itself again every 1000 ms only while
        // the service is playing. Pausing, losing the service or onStop, which nulls seekBar, ends
        // the loop.
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
                if (sameTrack) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        String displayedTime = TimeFormatter.formatMillis(currentPosition);
                        setCurrentTimeText(displayedTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // repeat once per second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updateSeekBar() {
        // The seek bar is looked up again on every call. Without the service the method returns
        // before the listener is installed, so dragging has no effect until the service connects.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;

        // use the position of the audio service once the current track is prepared
        if (audioService.isPrepared() && sameTrack) {
            // reset the max value
            seekBar.setMax(audioService.getDuration());

            // set the displayed values
            int currentPosition = audioService.getPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                String displayedTime = TimeFormatter.formatMillis(currentPosition);
                setCurrentTimeText(displayedTime);
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int totalTime = audioService.getDuration();
            String displayedTime = totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00";
            setTotalTimeText(displayedTime);

            if (audioService.isPlaying()) {
                // 1 second
                seekBar.postDelayed(progressUpdater, 1000);
            }

        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (cacheService != null && item != null) {
                int seekPosition = cacheService.getProgress(item.uri);

                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    String displayedTime = TimeFormatter.formatMillis(seekPosition);
                    setCurrentTimeText(displayedTime);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                // With no cache service or no item, the bar goes to 0 but the time text is left as
                // it was.
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are handled. The service seeks only if it is on this
                // track, but the time text and the saved progress always follow the drag, so a
                // later play starts from the dragged point through getSeekProgress.
                if (fromUser && audioService != null) {
                    boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
                    if (sameTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentUrl(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }
        });

        // The pause button shows only while the service is playing this very track.
        updateControlButtons(audioService.isPlaying() && sameTrack);
    }

    private void resetProgress() {
        // Puts the bar and the time text back to zero, for example when playback stops or another
        // track becomes active.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change counts for this screen only if it comes from player type 2 and the
            // playlist's current index is the shown track, with the same item. Any other state
            // makes this screen look not-playing, with progress reset and blinking.
            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                // get the details of the state change
                String state = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");

                // make sure the details are for this player type and for the current track
                boolean iAmPlaying = false;
                if (playerType == 2 && playlist != null && audioItem != null && (playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem()))) {
                    iAmPlaying = true;
                }
                if (iAmPlaying) {
                    // Playing refreshes the bar, which also restarts the update loop, and starts
                    // blinking. Paused stops blinking. Stopped resets progress. In each of these
                    // the status line is then updated.
                    AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
                    // make sure the activity is displaying the state of the current file
                    updateControlButtons(audioState == AudioService.PlaybackState.Playing);
                    CacheItem.CacheState status = null;
                    if (audioState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        // start the status blink
                        startStatusBlink();
                        // The cache's own state wins over the fallback unless it is NONE. For
                        // example, a downloaded file that is playing shows the DOWNLOADED label,
                        // not PLAYING.
                        status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);

                    } else if (audioState == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        status = CacheItem.CacheState.PAUSED;

                    } else if (audioState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startStatusBlink();
                        status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);

                    } else if (audioState == AudioService.PlaybackState.Preparing) {
                        startStatusBlink();
                        // check if the file has been cached before showing the buffering text
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                    // show the latest status
                    updateStatusText(status);

                    if (audioState == AudioService.PlaybackState.Playing) {
                        updateGotoTrackVisibility();
                    }
                } else {
                    resetProgress();
                    updateControlButtons(false);
                    startStatusBlink();
                }

            } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by file URI, not by track index. Each matching position
                // also updates the saved progress, so the episode resumes there later.
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                // make sure this position is for the current selected item
                if (isCurrentFile(uri)) {
                    int seekPosition = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String displayedTime = TimeFormatter.formatMillis(seekPosition);
                        setCurrentTimeText(displayedTime);
                    }
                    // save the seek position
                    if (cacheService != null) {
                        cacheService.setProgress(uri, seekPosition);
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update

            } else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
                // When the service moves to another track of this playlist, the screen follows it.
                if (index != trackIndex && isPlaylistPlaying()) {
                    showTrack(index);
                }

            } else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action) && audioService != null) {
                // there was an error
                updateStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only loads of the shared index or this podcast's index refresh the menu; other index
            // files are ignored.
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                // a cache index file has been loaded: update any displayed information about this file
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1609587055_88c4396060_cache.dat"))) {
                    refreshOptionsMenu();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // Every cache event below is checked against the shown item's URL and ignored
                // otherwise; an empty or missing URI never matches.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    refreshOptionsMenu();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // update the audio item cache details
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // make sure this is for the current selected item
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    // the file is available - refresh the display
                    hideDownloadProgress();
                    // The progress bar is hidden, the menu is refreshed and the status reads
                    // DOWNLOADED.
                    refreshOptionsMenu();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    // save the seek position
                    if (cacheService != null && playlist != null) {
                        // -1 means the service is not playing or paused on this track; then only
                        // the DOWNLOADED status is written and the saved position stays as it was.
                        int seekPosition = -1;
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            // get the last known position
                            seekPosition = audioService.getPosition();
                        }
                        if (seekPosition != -1) {
                            cacheService.setProgressWithStatus(uri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // make sure this is for the current selected item
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    // show the deleted status for a few seconds, then restore the normal status
                    showStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms. After that the status comes from the
                    // service if it is playing or paused, and from the cache otherwise, and the
                    // menu is refreshed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentUrl()));
                                    }
                                } else if (cacheService != null) {
                                    updateStatusText(cacheService.getStatus(getCurrentUrl()));
                                }
                                refreshOptionsMenu();
                            }
                        }, 4500);
                    }

                    String message = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast_1609587055_88c4396060_Episode.this, message, Toast.LENGTH_LONG).show();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // make sure this is for the current selected item
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    refreshOptionsMenu();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // make sure this is for the current selected item
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // show the error in the status text
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    refreshOptionsMenu();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the file under FILE, not FROM_URI. The status string is
                // turned back into a CacheState by name.
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    String status = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
                    if (status != null) {
                        CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
                        updateStatusText(cacheStatus);
                        refreshOptionsMenu();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Download progress is handled only for the shown item. With a known total, the text
            // shows "x of y" and the bar is scaled through toProgressValue. With an unknown total,
            // 0, only the byte count is shown.
            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update the progress bar
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // make sure this is for the current selected item
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    long currentBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);
                    if (totalBytes > 0) {
                        String statusMessage = TimeFormatter.formatByteProgress(context, currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(statusMessage);
                        // set the progress
                        int progress = TimeFormatter.toProgressValue(currentBytes);
                        int max = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            // get the download progress bar
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // hide the progress bar when the download is complete
                            int visible = progress < max ? View.VISIBLE : View.GONE;
                            downloadProgress.setVisibility(visible);
                        }
                    } else {
                        // show the downloaded byte count without a progress bar
                        String statusMessage = TimeFormatter.formatByteCount(context, currentBytes, context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(statusMessage);
                    }
                    refreshOptionsMenu();
                }
            } else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // make sure this is for the current selected item
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    // Cancel and error events reset the progress bar and the menu in the same way
                    // that the cache receiver's branches do.
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshOptionsMenu();
                }
            } else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // make sure this is for the current selected item
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // show the error in the status text
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    refreshOptionsMenu();
                }
            }
        }
    }

    /**
     * Finds the progress bar lazily, like the other views, and hides it if it exists.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            // get the download progress bar
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTimeString);
        }
    }

    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTimeString);
        }
    }

    private void showTrack(int index) {
        // Ignores an index with no item, so trackIndex and the screen stay unchanged.
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        trackIndex = index;
        String itemTitle = item.title;
        String itemDescription = item.description;
        String itemDate = "";
        // A parsable date is shown relative to now at minute resolution with abbreviated units. A
        // date that does not parse is shown as written, and a missing date hides the date row.
        if (item.date != null && item.date.length() > 0) {
            Date pubDate = DateParser.parse(item.date);
            if (pubDate != null) {
                Date nowDate = new Date();
                itemDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                itemDate = item.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(itemTitle);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        // Counts from one for display: index 0 of a 12-item playlist passes 1 and 12 to the x_of_y
        // string.
        if (trackIndex != -1 && playlist != null) {
            String message = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(message);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (itemDate != null && itemDate.length() > 0) {
            if (dateText != null) {
                dateText.setText(itemDate);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descText = (TextView) findViewById(R.id.description_text);
        if (descText != null) {
            // A null description shows the no-description text instead of a blank.
            descText.setText(itemDescription == null ? getString(R.string.no_description) : itemDescription);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (false) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            // The artist heading, line and text are always hidden here.
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        refreshStatusFor(item.uri);
        // hide the progress bar when this item is not downloading
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The item's duration is in seconds, while the seek bar works in milliseconds. For
        // example, 300 seconds gives a maximum of 300000.
        if (item.duration > 0) {
            // set the duration (not the playback position)
            String displayedTime = TimeFormatter.formatSeconds(item.duration);
            setTotalTimeText(displayedTime);
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // restored after the maximum is set, so the saved position is not clamped to the old one
        restoreSeekPosition(item.uri);

        // After the views are filled, the go-to item, the download options and the playback
        // controls are brought in line with the newly shown track.
        updateGotoTrackVisibility();
        refreshOptionsMenu();
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityUtils.getActivityName(this, sourceIndex)).append(")");
    }

    /**
     * Gives NONE while the cache service is unbound, which resolveCacheStatus treats as no cache
     * information.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        if (cacheService != null) {
            return cacheService.getStatus(uri);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallback) {
        // For example, a DOWNLOADED item gives DOWNLOADED, and an item the cache does not know
        // gives the fallback.
        CacheItem.CacheState status = getCacheStatus(uri);
        if (status != CacheItem.CacheState.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * Applies the same state handling as the state receiver, but from the service's current state,
     * so a freshly shown track reflects playback without waiting for a broadcast. A service on
     * another track gives the not-playing look, but the restored bar position is kept.
     */
    private void syncWithService() {
        if (audioService != null) {
            // When the service is on another track or playlist, the controls show play and the
            // time blinks. The seek position that showTrack restored is left as it was.
            if (!isCurrentTrackActive()) {
                updateControlButtons(false);
                startStatusBlink();
                return;
            }
            // The button state comes from isPlaying, while the status comes from the service's
            // playback state.
            boolean isPlaying = audioService.isPlaying();
            updateControlButtons(isPlaying);
            AudioService.PlaybackState audioState = audioService.getState();
            CacheItem.CacheState status = null;
            if (audioState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                // start the status blink
                startStatusBlink();
                status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);

            } else if (audioState == AudioService.PlaybackState.Paused) {
                stopStatusBlink();
                status = CacheItem.CacheState.PAUSED;

            } else if (audioState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startStatusBlink();
                status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);

            } else if (audioState == AudioService.PlaybackState.Preparing) {
                startStatusBlink();
                // check if the file has been cached before showing the buffering text
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
                // As in the receiver, Preparing returns early so the buffering text is not
                // replaced by a state label.
                return;
            } else {
                return;
            }
            // show the latest status
            updateStatusText(status);
        }
    }

}
