/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar,
 * status text and menus to download, cancel, delete, stream, rewind and share. In onStart it binds
 * to AudioService for playback and to AudioCacheService for cached files and saved positions, and
 * registers three local broadcast receivers; onStop undoes all of this. Bindings and broadcasts
 * arrive in any order, so most methods tolerate a null service or playlist and rebuild the views
 * from whatever is present. trackIndex names the shown track: loadTrack fills the views for it,
 * and startPlayback decides whether to play a local or cached copy, stream it or download it
 * first.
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

public class Podcast_1609617086_d239fe7c99_Episode extends AndromoActivity {
  // region Member Variables
  int activityId = -1;
  /**
   * Stays -1 until loadTrack accepts an index; onSaveInstanceState stores it under "Track" so a
   * recreated activity shows the same episode.
   */
  private int trackIndex = -1; // Index of the track shown in this activity
  /**
   * Only read in onCreateOptionsMenu: true pins the share item to the toolbar, false removes it.
   */
  private boolean shareEnabled = true;
  /**
   * Mode used by the play button and the context Play item; onStart replaces this default with the
   * value from PodcastPreferences.
   */
  private PlayMode playbackMode = PlayMode.STREAM;
  /**
   * Main-thread handler, used to put the normal status back a few seconds after a cached file is
   * deleted.
   */
  private final Handler handler = new Handler();
  /**
   * ARGB colour applied to the controls and texts by applyTintColor; this starting value stays in
   * effect if no theme colour can be resolved.
   */
  private int tintColor = 0xDFFFFFFF;
  private int toolbarColor;
  /**
   * Static, so the flag is shared by every instance; when false, onCreateContextMenu and
   * onPrepareOptionsMenu offer no download items.
   */
  private static boolean downloadAllowed = true;
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
  /**
   * Obtained in onCreate, before onStart registers the receivers through it.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Container of the playback buttons; its click listener is swapped between play and pause so the
   * whole area acts as a toggle.
   */
  private View controlButtons;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  private TextView timeCurrent;
  private TextView timeTotal;
  private TextView statusText;
  /**
   * The visibility the next blink tick gives the elapsed-time text; the blink runnable flips it
   * after each tick.
   */
  private boolean statusTextVisible;
  private SeekBar seekBar;
  /**
   * Looks the seek bar up lazily because onStop clears the field. Many callers test getSeekBar()
   * and then use the field directly, which relies on this method assigning it.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Set in audioServiceConnection once the binder arrives; null before that, after onStop and
   * after a disconnect.
   */
  private AudioService audioService;
  private boolean serviceBound;
  private boolean bindRequested /* true if we're connected to, or in the process of connecting to the audio service */;
  /**
   * Same life cycle as audioService, but for the cache service; cacheBindRequested guards against
   * a second bind while the first is pending.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private boolean cacheBindRequested;
  /**
   * Comes from the playlist manager, from the intent path or from the audio service's own copy
   * when that describes the same playlist.
   */
  private Playlist playlist;

  /**
   * The options menu items are cached when the menu is created, so refreshMenuItems can toggle
   * them later; all four stay null until onCreateOptionsMenu runs.
   */
  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Drives the paused-state blinking of the elapsed time; started and stopped only through
   * startBlink and stopBlink.
   */
  private BlinkTimer blinkTimer;
  /**
   * Each receiver is non-null only between its registration in onStart and its unregistration in
   * onStop, which also keeps onStart from registering it twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  // endregion

  // region Object Creation

  public Podcast_1609617086_d239fe7c99_Episode() {
    // Each tick alternates the elapsed time: statusTextVisible starts false, so the first tick
    // hides the text, the second shows it again, and so on. Ticks before the time view has been
    // looked up do nothing.
    blinkTimer = new BlinkTimer(() -> {
      if (timeCurrent != null) {
        timeCurrent.setVisibility(statusTextVisible ? View.VISIBLE : View.INVISIBLE);
        statusTextVisible = !statusTextVisible;
      }
    });
  }

  /**
   * Picks how to start the shown track. Local files and assets are sent straight to the service.
   * Live streams and non-remote items do nothing. Remote items need the cache service: a cached
   * copy is played, STREAM mode streams, and any other mode queues a download. Each play intent
   * carries the track index, player type 2 and the seek bar position, so playback resumes where
   * the bar shows. The same position is stored as the cache progress.
   */
  void startPlayback(PlayMode playMode) {
    // An invalid or unset index, such as -1, leaves the method with no effect.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      // The service is given this playlist before the play intent goes out, so the TRACK_INDEX
      // extra refers to an item of this playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2; // Podcast
        audioService.setActive(true);
      }

      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        if (audioItem.isLocalFile() || audioItem.isAsset()) {
          Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
          serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
          // Seek bar units are milliseconds, because loadTrack sets the max to the duration in
          // seconds times 1000 and updateSeekBar uses the service's millisecond duration.
          int seekTo = getSeekPosition();
          serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
          if (audioCacheService != null) {
            audioCacheService.setProgress(audioItem.uri, seekTo);
          }
          updateStatusText(CacheItem.CacheState.PLAYING);
          startAndBindService(serviceIntent);
        } else if (audioItem.isLiveStream() || !audioItem.isRemote()) {
          // Nothing to do for this kind of item
        } else if (audioCacheService != null) {
          if (audioCacheService.hasFile(audioItem.uri)) {
            Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(audioItem.uri, seekTo);
            // The file is cached, but if the service is already streaming this same URL the label
            // says STREAMING rather than PLAYING.
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
              updateStatusText(CacheItem.CacheState.STREAMING);
            } else {
              updateStatusText(CacheItem.CacheState.PLAYING);
            }
            startAndBindService(serviceIntent);
          } else if (playMode == PlayMode.STREAM) {
            Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(audioItem.uri, seekTo);
            // PLAYING is shown only when the service is on this very file and playing it from a
            // local copy; any other case is labelled STREAMING.
            if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isPlayingLocalFile()) {
              updateStatusText(CacheItem.CacheState.STREAMING);
            } else {
              updateStatusText(CacheItem.CacheState.PLAYING);
            }
            startAndBindService(serviceIntent);
          } else {
            // A download in any mode other than STREAM: nothing happens when the file is already
            // queued, downloading, downloaded or playing.
            if (canDownload(audioItem.uri)) {
              String audioUri = audioItem.uri;
              if (audioUri != null && audioUri.length() > 0) {
                if (StorageUtils.isStorageAvailable()) {
                  // Save the current position in the cache
                  audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                  // requestDownload reports false when the download could not be started, and the
                  // user is told by toast.
                  if (!audioCacheService.requestDownload(audioUri, true)) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                } else {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
        } else {
          // A remote item cannot be played or downloaded from here until the cache service is
          // bound.
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
      }
    }
  }


  // endregion

  String getCurrentFileUrl() {
    // Returns the shown track's URI, or "" when there is no playlist or no item at trackIndex.
    // isCurrentFile rejects empty strings, so "" never matches a broadcast.
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        return audioItem.uri;
      }
    }
    return "";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1609617086_d239fe7c99_activity_title);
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

  @Override
  protected boolean isParentReachable() {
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case 11:
        // Download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // A fresh request code gives each download-and-play its own PendingIntent, so an
            // earlier pending autoplay for another track is not replaced.
            int requestCode = RequestCodes.next();
            PendingIntent pendingIntent = Podcast_1609617086_d239fe7c99.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
            // If the cache service is not bound yet, the same request goes out as a DOWNLOAD
            // intent through startService, carrying the autoplay flag and the PendingIntent as
            // extras.
            if (audioCacheService != null) {
              audioCacheService.download(getCurrentFileUrl(), false, true, pendingIntent);
            } else {
              // Request service to download
              Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
              serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
              serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(serviceIntent);
            }
            getActivityTitleForAnalytics();
          }
        }
        break;

      case 12:
        // Download
        if (audioCacheService != null) {
          audioCacheService.requestDownload(getCurrentFileUrl(), false);
        } else {
          // Request service to download
          Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
          serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
          startService(serviceIntent);
        }
        break;

      case 13:
        // Cancel download
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUrl());
        }
        break;

      case 14:
        // Stream
        startPlayback(PlayMode.STREAM);
        getActivityTitleForAnalytics();
        break;

      case 15:
        // Play
        startPlayback(playbackMode);
        getActivityTitleForAnalytics();
        break;

      case 16:
        // Pause
        if (isPlayingCurrentTrack()) {
          pausePlayback();
        }
        break;

      case 17:
        // Stop
        if (isServicePlayingPlaylist()) {
          Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(serviceIntent);
        }
        break;

      case 18:
        // Rewind
        if (isServicePlayingPlaylist()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setProgress(audioItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        break;

      case 19:
        // Delete Cache
        if (audioCacheService != null) {
          audioCacheService.deleteCache(getCurrentFileUrl());
        } else {
          // Request service to delete cache
          Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
          startService(serviceIntent);
        }
        break;

      default:
        // Returning true for handled ids stops further dispatch; unknown ids are passed to the
        // base class.
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * True when the bound service holds the same playlist, whatever track it is on and whether or
   * not it is playing.
   */
  private boolean isServicePlayingPlaylist() {
    return  (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Adds the track check to isServicePlayingPlaylist; it does not say whether audio is actually
   * playing or paused.
   */
  private boolean isPlayingCurrentTrack() {
    return isServicePlayingPlaylist() && audioService.trackIndex == trackIndex;
  }

  /**
   * Compares against the playlist's own current index, not the service's, so it works without a
   * bound service.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  /**
   * NONE stands in for every file while the cache service is unbound.
   */
  private CacheItem.CacheState getCacheStatus(String fileUrl) {
    if (audioCacheService != null) {
      return audioCacheService.getStatus(fileUrl);
    } else {
      return CacheItem.CacheState.NONE;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Sets the toolbar title
    setToolbarTitle(R.string.Podcast_1609617086_d239fe7c99_activity_title);
    // The controls layout is inflated into the stub; with NO_ID as the inflated id, the inflated
    // root keeps the id it has in its own layout. A null result hides the stub.
    ViewStub musicControls = findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.episode_controls);
      musicControls.setInflatedId(View.NO_ID);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    // Play, pause and the button container all open the audio context menu on long press, besides
    // their click actions.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (controlButtons == null) {
      controlButtons = findViewById(R.id.buttons);
    }
    if (controlButtons != null) {
      registerForContextMenu(controlButtons);
    }

    if (activityId == -1) {
      // Look up the activity index using the class name
      activityId = ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609617086_d239fe7c99");
    }

    // At this point the playlist field has not been set by this class yet, so the restored index
    // is normally loaded later, when onStart finds a playlist.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        loadTrack(trackIndex);
      }
    }

    if (playlist != null && trackIndex == -1) {
      Intent i = getIntent();
      if (i != null) {
        int loadTrack = i.getIntExtra("TRACK_INDEX", -1);

        playlist = Podcast_1609617086_d239fe7c99_PlaylistManager.getLoadedPlaylist();
        loadTrack(loadTrack);
      }
    }

    findViewById(R.id.contentAdLayout);
    AdManager.loadAd();

    // The hardware volume keys adjust the music stream while this screen is in front, even when
    // nothing is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // 0xFFFFFFFF makes applyTintColor fall back to the toolbar theme's text colour.
    applyTintColor(0xFFFFFFFF);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (audioCacheService == null) {
      return;
    }
    if (playlist == null) {
      return;
    }

    // Check by URL
    AudioItem audioItem = playlist.getItem(trackIndex);
    // First branch: a remote track with no cached copy. It can offer download, cancel, stream,
    // pause and stop.
    if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(getCurrentFileUrl())) {
      // Not yet cached
      if (downloadAllowed && canDownload(getCurrentFileUrl())) {
        addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
        addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
      }
      if (isQueuedOrDownloading(getCurrentFileUrl())) {
        addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
      }
      CacheItem.CacheState cacheStatus = getCacheStatus(getCurrentFileUrl());
      // Stream is offered only when the file is in none of the active or cached states, for
      // example while it is NONE or QUEUED.
      if (cacheStatus != CacheItem.CacheState.STREAMING
          && cacheStatus != CacheItem.CacheState.DOWNLOADING
          && cacheStatus != CacheItem.CacheState.DOWNLOADED
          && cacheStatus != CacheItem.CacheState.PLAYING
          && cacheStatus != CacheItem.CacheState.PAUSED) {
        addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
      }
      // Pause needs the service to be on this track and actually playing; Stop also accepts a
      // paused service.
      if (isPlayingCurrentTrack() && audioService.isPlaying()) {
        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
      }
      if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
      }
    } else if (audioService == null) {
      // Not playing anything; allow this file to start playing
      if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
      }
    } else {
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
    // Reads the field rather than getSeekBar, so Rewind is missing until the seek bar has been
    // looked up again after onStop.
    if (seekBar != null && seekBar.getProgress() > 0) {
      addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
    }
    // Delete is offered whenever a cached copy exists, whichever branch was taken above.
    if (audioCacheService.hasFile(getCurrentFileUrl())) {
      addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
    }
  }

  /**
   * findItem guards against the same id being added twice, for example by the base class or by
   * another branch.
   */
  private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int stringId) {
    if (menu.findItem(itemId) == null) {
      menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Keeps references to the download, cancel, delete and goto items, so later state changes can
    // show or hide them without inflating the menu again.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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
    // Stops the blink timer so it does not keep toggling a view of a destroyed activity.
    stopBlink();
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      // Replace the intent so that the new intent is processed.
      setIntent(intent);

      // If there is a new playlist object, replace found instance
      Playlist currentPlaylist = Podcast_1609617086_d239fe7c99_PlaylistManager.getLoadedPlaylist();
      if (currentPlaylist != null) {
        playlist = currentPlaylist;
      }

      // If there is a new track index, then start loading new track in UI
      int loadTrack = intent.getIntExtra("TRACK_INDEX", -1);
      if (loadTrack != -1) {
        loadTrack(loadTrack);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent i;
    // Options menu actions. Several of them reuse the same service calls as the context menu,
    // falling back to startService intents when the cache service is not bound.
    switch (item.getItemId()) {
      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUrl());
        }
        break;
      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteCache(getCurrentFileUrl());
        } else {
          // Request service to delete cache
          Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
          startService(serviceIntent);
        }
        break;
      case R.id.download:
        if (audioCacheService != null) {
          audioCacheService.requestDownload(getCurrentFileUrl(), false);
        } else {
          // Request service to download
          Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
          serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
          startService(serviceIntent);
        }
        break;
      case R.id.goto_current_track:
        if (playlist != null) {
          // This local copy hides the field: goto loads the playlist's current index, and an index
          // of -1 means no track is current.
          int trackIndex = playlist.getCurrentIndex();
          if (trackIndex != -1) {
            loadTrack(trackIndex);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.preferences:
        i = new Intent(this, PodcastPreferences.class);
        startActivity(i);
        break;
      case R.id.rewind:
        // Same rewind steps as the context menu item: the service goes to 0, saved progress is
        // cleared, and the bar is cleared only for the shown track.
        if (isServicePlayingPlaylist()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setProgress(audioItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        break;
      case R.id.share:
        // Share text. The activity title is used when no item is found; otherwise it is the item
        // title with details in parentheses, then the URI. For example, artist "A", album "B" and
        // no date give "Talk (A, B) " followed by the URI.
        String contentTitle = getTitle().toString();
        String contentUrl = "";
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String dateString = audioItem.date;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            // Every part must be non-empty to count; the date is included only if DateParser can
            // parse it, formatted as an abbreviated date.
            boolean haveDate = dateString != null && dateString.length() > 0;
            if (haveArtist || haveAlbum || haveDate) {
              title += " (";
              if (haveArtist) {
                title += artist;
                if (haveAlbum) {
                  title += ", " + album;
                }
                if (haveDate) {
                  Date date = DateParser.parse(dateString);
                  if (date != null) {
                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else {
                if (haveAlbum) {
                  title += album;
                  if (haveDate) {
                    Date date = DateParser.parse(dateString);
                    if (date != null) {
                      title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                }
              }
              // Date-only case, with no leading comma: "Talk (" + date + ")".
              if (!haveArtist && !haveAlbum && haveDate) {
                Date date = DateParser.parse(dateString);
                if (date != null) {
                  title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              title += ")";
            }
            contentTitle = title + " ";
            contentUrl = audioItem.uri;
          }
        }
        // A plain-text ACTION_SEND lets the user pick the app that receives the listening_to
        // message.
        i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, contentTitle + contentUrl));
        startActivity(i);
        break;

      case R.id.stop:
        // Stop is sent only when the service holds this playlist, so another screen's playback is
        // not stopped from here.
        if (isServicePlayingPlaylist()) {
          Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(serviceIntent);
        }
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }


  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Goto is shown only when the service holds this playlist and the playlist's current track
    // exists and differs from the shown one. For example, shown track 2 with current track 5 shows
    // it.
    if (gotoCurrentTrackItem != null) {
      // Enable if -
      //  If the current playlist equals the currently active playlist and there is a current track other than the shown one
      if (playlist != null && audioService != null) {
        boolean isPlaylistEqual = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        gotoCurrentTrackItem.setVisible(isPlaylistEqual && currentTrack != -1 && currentTrack != trackIndex);
      } else {
        gotoCurrentTrackItem.setVisible(false);
      }
    }

    // Without downloadAllowed, a cache service or a playlist, all three download items are hidden.
    if (!downloadAllowed || audioCacheService == null || playlist == null) {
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
      // Check by URL
      AudioItem audioItem = playlist.getItem(trackIndex);
      // Downloadable means a remote item with no cached copy; Delete takes the opposite case, a
      // remote item that is cached.
      boolean isDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(getCurrentFileUrl());
      if (downloadItem != null) {
        downloadItem.setVisible(isDownloadable && canDownload(getCurrentFileUrl()));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(getCurrentFileUrl()));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.hasFile(getCurrentFileUrl()));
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
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The index is read back under the same "Track" key in onCreate.
    outState.putInt("Track", trackIndex);
  }

  @Override
  public void onStart() {
    super.onStart();

    // If no playlist has been loaded yet, check if the playlist manager has one
    if (playlist == null) {
      playlist = Podcast_1609617086_d239fe7c99_PlaylistManager.getLoadedPlaylist();
    }

    if (playlist != null) {
      if (trackIndex != -1) {
        loadTrack(trackIndex);
      } else {
        Intent i = getIntent();
        if (i != null) {
          int loadTrack = i.getIntExtra("TRACK_INDEX", -1);
          if (loadTrack != -1) {
            loadTrack(loadTrack);
          }
        }
      }
    }

    // Get current playback preferences
    playbackMode = PodcastPreferences.getPlayMode(this);

    // The audio service is only bound here, not started; it is started later, by
    // startAndBindService, when playback begins. The flags stop a second bind while one is in
    // progress.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds
      // it.
      startService(serviceIntent);
      bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else {
      // When already bound, the same cache files are selected as in cacheServiceConnection, so a
      // restart with a live binding gets the same setup as a fresh connection.
      if (cacheServiceBound && audioCacheService != null) {
        audioCacheService.switchTo("audio_cache.dat");
        audioCacheService.loadIfNotFound("Podcast_1609617086_d239fe7c99_cache.dat");
      }
    }
    // Receivers are registered only if onStop has cleared them, so repeated starts do not register
    // them twice.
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

    // Refresh the seek bar with the playback position
    updateSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The cache save is requested before the references are dropped, while audioCacheService still
    // points at the bound service.
    AudioCacheService.requestSave(this, audioCacheService);
    // bindRequested covers a bind that has not connected yet, so a pending connection is also
    // unbound.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
      audioService = null;
    }
    if (cacheServiceBound || cacheBindRequested) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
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
    // The cached views are cleared so they are looked up again after a restart; this also makes
    // progressUpdater stop rescheduling itself, since it checks seekBar.
    statusText = null;
    seekBar = null;
  }

  /**
   * Puts both the bar and the elapsed text back to zero; a missing seek bar does not stop the text
   * reset.
   */
  private void resetProgress() {
    if (getSeekBar() != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Seek bar position in milliseconds, or 0 without a seek bar. startPlayback sends this as the
   * seek target.
   */
  private int getSeekPosition() {
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  /**
   * Refreshes the seek bar. If the service is prepared on the shown track, it shows the service's
   * duration and position and starts the one-second updater while playing. Otherwise it shows the
   * cached progress for the track, or 0. It always installs the drag listener and sets the
   * buttons. Nothing happens without a bound service.
   */
  private void updateSeekBar() {
    this.seekBar = findViewById(R.id.seekbar);
    if (this.seekBar != null && audioService != null) {
      boolean playlistMatched = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      boolean playlistIndexMatched = playlistMatched && audioService.trackIndex == trackIndex;

      if (audioService.isPrepared() && playlistIndexMatched) {
        this.seekBar.setMax(audioService.getDuration());
        int pos = audioService.getPosition();
        // A position of 0 or less is shown as "0:00"; for example, 75000 ms is shown as 75 seconds
        // through TimeFormatter.
        if (pos > 0) {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.formatMillis(pos));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = audioService.getDuration();
        setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
        // Update current position every second
        if (audioService.isPlaying()) {
          // The updater runs on the seek bar's message queue, so it updates the views on the main
          // thread.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        AudioItem audioItem = null;
        if (playlist != null) {
          audioItem = playlist.getItem(trackIndex);
        }
        if (audioCacheService != null && audioItem != null) {
          int position = audioCacheService.getProgress(audioItem.uri);
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatMillis(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        } else {
          seekBar.setProgress(0);
        }
      }

      // The listener is replaced on every call; only the latest one is attached.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Calls to setProgress from the updater and from broadcasts also fire this listener;
          // ignoring them keeps those updates from being sent back to the player as seeks.
          if (!fromUser) {
            return;
          }
          // The user is dragging the slider around. Seek to the new position, but the
          // player may or may not be able to do that.

          if (audioService != null) {
            boolean playlistMatched = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean playlistIndexMatched = playlistMatched && audioService.trackIndex == trackIndex;
            // The service seeks only when it is on the shown track. For any other track the new
            // position is just shown and saved, and startPlayback later sends it as SEEK_TO.
            if (playlistIndexMatched) {
              audioService.seekTo(progress);
            }
            Podcast_1609617086_d239fe7c99_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(progress));
            if (audioCacheService != null) {
              audioCacheService.setProgress(getCurrentFileUrl(), progress);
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

      // The pause button shows only when the service plays this exact track; playing another track
      // shows the play button here.
      updatePlayPauseButtons(audioService.isPlaying() && playlistIndexMatched);
    }
  }

  /**
   * Exactly one of play and pause is visible, and the container's click does what the visible
   * button does.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (controlButtons == null) {
      controlButtons = findViewById(R.id.buttons);
    }

    if (controlButtons != null) {
      controlButtons.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  private void updateStatusText(CacheItem.CacheState cacheStatus) {
    if (statusText == null) {
      statusText = findViewById(R.id.status_text);
    }
    if (statusText != null) {
      // STOPPED and READY clear the status line; every other state shows its own label.
      if (cacheStatus == CacheItem.CacheState.STOPPED || cacheStatus == CacheItem.CacheState.READY) {
        statusText.setText("");
      } else {
        statusText.setText(cacheStatus.getLabel(this));
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (timeCurrent == null) {
      timeCurrent = findViewById(R.id.time_current);
    }
    if (timeCurrent != null) {
      timeCurrent.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (timeTotal == null) {
      timeTotal = findViewById(R.id.time_total);
    }
    if (timeTotal != null) {
      timeTotal.setText(text);
    }
  }

  /**
   * Starts the elapsed-time blinking that marks the paused state.
   */
  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Makes the elapsed time visible again so a stopped blink cannot leave it hidden. Nothing is
   * done before the time view has been looked up.
   */
  private void stopBlink() {
    if (blinkTimer != null && timeCurrent != null) {
      blinkTimer.stop();
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  /**
   * False without a cache service, or when the file is queued, downloading, downloaded or playing.
   * Any other state, PAUSED for example, still allows a download.
   */
  private boolean canDownload(String fileUrl) {
    if (audioCacheService == null) {
      return false;
    }

    CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fileUrl);
    if (cacheStatus == CacheItem.CacheState.QUEUED
        || cacheStatus == CacheItem.CacheState.DOWNLOADING
        || cacheStatus == CacheItem.CacheState.DOWNLOADED
        || cacheStatus == CacheItem.CacheState.PLAYING) {
      return false;
    }
    return true;
  }

  /**
   * Cancel is possible in both the queued and the downloading state, which isDownloading below
   * narrows to DOWNLOADING only.
   */
  private boolean isQueuedOrDownloading(String fileUrl) {
    if (audioCacheService == null) {
      return false;
    }

    CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fileUrl);
    if (cacheStatus == CacheItem.CacheState.QUEUED
        || cacheStatus == CacheItem.CacheState.DOWNLOADING) {
      return true;
    }
    return false;
  }

  private boolean isDownloading(String fileUrl) {
    if (audioCacheService == null) {
      return false;
    }

    CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fileUrl);
    if (cacheStatus == CacheItem.CacheState.DOWNLOADING) {
      return true;
    }
    return false;
  }

  private boolean isCurrentFile(String fileUrl) {
    // Null and empty URLs never match, so an empty current URL from getCurrentFileUrl cannot match
    // an empty broadcast extra.
    return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
  }

  /**
   * Shows raw text, such as byte progress or an error message, instead of a cache state label.
   */
  private void showStatus(String text) {
    if (statusText == null) {
      statusText = findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(text);
    }
  }

  /**
   * Does nothing while the cache service is unbound, so the status line keeps its old text.
   */
  private void updateStatusFor(String fileUrl) {
    if (audioCacheService != null) {
      CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fileUrl);
      updateStatusText(cacheStatus);
    }
  }

  private ProgressBar downloadProgress;
  /**
   * The progress bar is looked up lazily and kept; it is only shown by download progress
   * broadcasts.
   */
  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Only positive saved positions are applied; 0 or less leaves the bar as it is.
   */
  private void restoreSeekProgress(String fileUrl) {
    if (audioCacheService != null) {
      int progress = audioCacheService.getProgress(fileUrl);
      if (progress > 0 && getSeekBar() != null) {
        seekBar.setProgress(progress);
        setCurrentTimeText(TimeFormatter.formatMillis(progress));
      }
    }
  }

  /**
   * Loads track if the provided index is a valid track index within the current playlist.
   */
  private void loadTrack(int loadTrack) {
    // An index with no item, such as -1, leaves trackIndex and the views unchanged. Otherwise it
    // fills the title, position, date and description, refreshes the status, duration and saved
    // position, then the menus and the playback controls.
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(loadTrack);
      if (audioItem != null) {
        trackIndex = loadTrack;
        String title = audioItem.title;
        String description = audioItem.description;
        String dateString = "";
        if (audioItem.date != null && audioItem.date.length() > 0) {
          Date date = DateParser.parse(audioItem.date);
          Date currentDate = new Date();
          if (date != null) {
            // A parsed date becomes relative text at minute resolution, with abbreviated month and
            // relative units; an unparseable date is shown as the raw string.
            dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
          } else {
            dateString = audioItem.date;
          }
        }

        TextView titleTextView = findViewById(R.id.title_text);
        if (titleTextView != null) {
          titleTextView.setText(title);
        }

        TextView trackTextView = findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // The index is shown 1-based: trackIndex 0 in a 12-item playlist gives x_of_y with 1 and
          // 12.
          String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
          if (trackTextView != null) {
            trackTextView.setText(trackText);
            trackTextView.setVisibility(View.VISIBLE);
          }
        } else if (trackTextView != null) {
          trackTextView.setVisibility(View.GONE);
        }

        TextView dateTextView = findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
          if (dateTextView != null) {
            dateTextView.setText(dateString);
            dateTextView.setVisibility(View.VISIBLE);
          }
        } else if (dateTextView != null) {
          dateTextView.setVisibility(View.GONE);
        }

        TextView descriptionTextView = findViewById(R.id.description_text);
        if (descriptionTextView != null) {
          descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistHeadingTextView = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
          if (artistHeadingTextView != null) {
            artistHeadingTextView.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(artist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingTextView != null) {
            artistHeadingTextView.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        updateStatusFor(audioItem.uri);
        // The download bar stays only while this file is downloading; after a track switch it
        // would otherwise show another file's progress.
        if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
          hideDownloadProgress();
        }

        // Set duration
        if (audioItem.duration > 0) {
          setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(audioItem.duration * 1000);
          }
        }
        // Restored after the max is set, so the saved position is not clamped to the old max.
        restoreSeekProgress(audioItem.uri);

        // The menus and controls are refreshed last, after trackIndex has changed, so they are
        // computed for the new track.
        updateGotoItemVisibility();
        refreshMenuItems();
        refreshPlaybackState();

        getActivityTitleForAnalytics();
        String family = "Podcast (" + ActivityUtils.getActivityName(this, activityId) + ")";
      }
    }
  }

  /**
   * Brings the download, cancel and delete items in line with the current cache state. The menu is
   * invalidated only when some visibility actually changed, so frequent progress broadcasts do not
   * rebuild it each time.
   */
  private void refreshMenuItems() {
    boolean refresh = false;
    if (audioCacheService != null && playlist != null) {
      String fileUrl = getCurrentFileUrl();
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean isDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(fileUrl);
      boolean newVisibility;
      if (downloadItem != null) {
        newVisibility = isDownloadable && canDownload(fileUrl);
        if (downloadItem.isVisible() != newVisibility) {
          downloadItem.setVisible(newVisibility);
          refresh = true;
        }
      }
      if (cancelDownloadItem != null) {
        // This uses isDownloading, so unlike onPrepareOptionsMenu a queued file does not show
        // Cancel here.
        newVisibility = isDownloadable && isDownloading(fileUrl);
        if (cancelDownloadItem.isVisible() != newVisibility) {
          cancelDownloadItem.setVisible(newVisibility);
          refresh = true;
        }
      }
      if (deleteItem != null) {
        newVisibility = audioItem != null && audioItem.isRemote() && audioCacheService.hasFile(getCurrentFileUrl());
        if (deleteItem.isVisible() != newVisibility) {
          deleteItem.setVisible(newVisibility);
          refresh = true;
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        refresh = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        refresh = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        boolean isDownloadable = false;
        deleteItem.setVisible(isDownloadable);
        refresh = true;
      }
    }
    if (refresh) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Applies the service's current state to the shown track, the same way a STATE_CHANGED broadcast
   * does; used after loadTrack, when no broadcast has arrived for the new track.
   */
  private void refreshPlaybackState() {
    if (audioService != null) {
      // As for a broadcast about another track, a service on another track shows this one as not
      // playing; the saved progress and the status shown are kept.
      if (!isPlayingCurrentTrack()) {
        updatePlayPauseButtons(false);
        stopBlink();
        return;
      }
      updatePlayPauseButtons(audioService.isPlaying());
      AudioService.PlaybackState playbackState = audioService.getState();
      if (playbackState == AudioService.PlaybackState.Playing) {
        updateSeekBar();
        stopBlink();
        String fileUrl = getCurrentFileUrl();
        // A known cache state such as DOWNLOADED takes precedence; PLAYING is shown only when the
        // cache has no entry.
        CacheItem.CacheState cacheState = resolveCacheStatus(fileUrl, CacheItem.CacheState.PLAYING);
        updateStatusText(cacheState);
      } else if (playbackState == AudioService.PlaybackState.Paused) {
        startBlink();
        updateStatusText(CacheItem.CacheState.PAUSED);
      } else if (playbackState == AudioService.PlaybackState.Stopped) {
        resetProgress();
        stopBlink();
        String fileUrl = getCurrentFileUrl();
        CacheItem.CacheState cacheState = resolveCacheStatus(fileUrl, CacheItem.CacheState.STOPPED);
        updateStatusText(cacheState);
      } else if (playbackState == AudioService.PlaybackState.Preparing) {
        stopBlink();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isRemote()) {
            if (audioCacheService == null || !audioCacheService.hasFile(audioItem.uri)) {
              showStatus(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  /**
   * Shows goto only when the bound service holds this playlist, a track is shown and the
   * playlist's current track is another one. The menu is invalidated only when the visibility
   * changes.
   */
  private void updateGotoItemVisibility() {
    if (gotoCurrentTrackItem != null) {
      boolean oldVisibility = gotoCurrentTrackItem.isVisible();
      boolean newVisibility = false;
      if (audioService != null) {
        // Enable if -
        //  If there is an audio service to check the current playlist
        //  If the shown track is a valid track
        //  If the current playlist equals the "active" playlist and it is not already at the current track
        if (trackIndex != -1 && isServicePlayingPlaylist()) {
          newVisibility = !isCurrentTrack();
        }
      } else {
        newVisibility = false;
      }
      if (oldVisibility != newVisibility) {
        gotoCurrentTrackItem.setVisible(newVisibility);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Updates the bar once a second while the service plays the shown track. It stops rescheduling
   * once playback stops or pauses, or once onStop clears seekBar. A paused service gets one last
   * update.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Positions are shown only for the shown track, but the rescheduling below depends only on
      // the service playing.
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
        boolean playlistMatched = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean playlistIndexMatched = playlistMatched && audioService.trackIndex == trackIndex;
        if (playlistIndexMatched) {
          int pos = audioService.getPosition();
          if (pos > 0) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.formatMillis(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }

        // Update position every second as long as the audio is playing
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Follows playback broadcasts from AudioService and applies them to the shown track only.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Update playback state and track info
      if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
        int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
        AudioItem audioItem = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");
        // The state is applied only for player type 2, when the broadcast item equals the
        // playlist's current item and that item is the shown track. Anything else resets the bar
        // and buttons.
        if (playerType == 2 && playlist != null && audioItem != null
            && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {

          // The STATE extra must be the name of a PlaybackState constant; valueOf throws
          // IllegalArgumentException for any other string and a NullPointerException for null.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
          if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            String fileUrl = getCurrentFileUrl();
            CacheItem.CacheState cacheState = resolveCacheStatus(fileUrl, CacheItem.CacheState.PLAYING);
            updateStatusText(cacheState);
          } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlink();
            updateStatusText(CacheItem.CacheState.PAUSED);
          } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            String fileUrl = getCurrentFileUrl();
            CacheItem.CacheState cacheState = resolveCacheStatus(fileUrl, CacheItem.CacheState.STOPPED);
            updateStatusText(cacheState);
          } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
              AudioItem audioItem2 = playlist.getItem(trackIndex);
              if (audioItem2 != null && audioItem2.isRemote()) {
                if (audioCacheService == null || !audioCacheService.hasFile(audioItem2.uri)) {
                  showStatus(getString(R.string.buffering));
                }
              }
            }
          }
          // Goto visibility is refreshed only when playback starts on the shown track.
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
            updateGotoItemVisibility();
          }
        } else {
          // Make sure that the play/pause buttons and the seek status is reset
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlink();
        }
      } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
        String fileUrl = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
        if (isCurrentFile(fileUrl)) {
          // The broadcast position is shown and also saved as the cache progress, so leaving and
          // returning resumes from it.
          int seekPos = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(fileUrl, seekPos);
          }
        }
      } else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Now playing text is not shown on this screen
      } else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
        int newIndex = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
        // The track is reloaded only when the service, holding this playlist, moved to a different
        // index than the one shown.
        if (newIndex != trackIndex && isServicePlayingPlaylist()) {
          loadTrack(newIndex);
        }
      } else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
        // A service error shows ERROR only while the service is bound, whichever track it
        // concerns.
        if (audioService != null) {
          updateStatusText(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Follows cache and download broadcasts. Apart from LOADED, each event applies only when its
   * FROM_URI or FILE extra equals the shown track's URL.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
        if (filename != null) {
          // Only loads of the two cache files selected in onStart and cacheServiceConnection
          // refresh the menus.
          if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1609617086_d239fe7c99_cache.dat")) {
            refreshMenuItems();
          }
        }
      } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String fileUrl = getCurrentFileUrl();
          if (fromUri.equals(fileUrl)) {
            refreshMenuItems();
          }
        }
      } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String fileUrl = getCurrentFileUrl();
          if (fromUri.equals(fileUrl)) {
            hideDownloadProgress();
            refreshMenuItems();
            updateStatusText(CacheItem.CacheState.DOWNLOADED);

            // Update cache with current status
            if (audioCacheService != null && playlist != null) {
              // -1 marks "service not playing or paused on this track". In that case only the
              // DOWNLOADED status is stored and the saved position is left untouched.
              int position = isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
              // Saving the position together with DOWNLOADED keeps a later resume from the cached
              // copy at the current spot.
              if (position != -1) {
                audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
              } else {
                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
              }
            }
          }
        }
      } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String fileUrl = getCurrentFileUrl();
          if (fromUri.equals(fileUrl)) {
            // "Deleted" is shown for 4500 ms, then the status goes back to the playback state or
            // to the cache state. The delayed task reads the fields when it runs, so after onStop,
            // with both services null, it only refreshes the menus.
            showStatus(context.getString(R.string.status_deleted));
            if (handler != null) {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      updateStatusText(CacheItem.CacheState.PLAYING);
                    } else if (audioService.isPaused()) {
                      updateStatusText(CacheItem.CacheState.PAUSED);
                    } else {
                      if (audioCacheService != null) {
                        updateStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                      }
                    }
                  } else {
                    if (audioCacheService != null) {
                      updateStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                    }
                  }
                  refreshMenuItems();
                }
              }, 4500);
            }

            Toast.makeText(Podcast_1609617086_d239fe7c99_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String fileUrl = getCurrentFileUrl();
          if (fromUri.equals(fileUrl)) {
            updateStatusText(CacheItem.CacheState.CANCELLED);
            refreshMenuItems();
          }
        }
      } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String fileUrl = getCurrentFileUrl();
          if (fromUri.equals(fileUrl)) {
            String status = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
            if (status != null && status.length() > 0) {
              showStatus(context.getString(R.string.error_message, status));
            } else {
              updateStatusText(CacheItem.CacheState.ERROR);
            }
            refreshMenuItems();
          }
        }
      } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String fileUrl = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (fileUrl.equals(getCurrentFileUrl())) {
            String cacheStatus = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
            if (cacheStatus != null) {
              // The STATUS extra must name a CacheState constant, or valueOf throws.
              CacheItem.CacheState cacheStatusEnum = CacheItem.CacheState.valueOf(cacheStatus);
              updateStatusText(cacheStatusEnum);
              refreshMenuItems();
            }
          }
        }
      }
    }
  }

  /**
   * Prefers the cache's own state for the file and uses defaultValue only when it is NONE or the
   * cache is unbound. For example, a cached file that starts playing shows DOWNLOADED rather than
   * PLAYING.
   */
  private CacheItem.CacheState resolveCacheStatus(String fileUrl, CacheItem.CacheState defaultValue) {
    CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(fileUrl) : CacheItem.CacheState.NONE;
    if (cacheState != CacheItem.CacheState.NONE) {
      return cacheState;
    } else {
      return defaultValue;
    }
  }

  /**
   * Follows byte-level download broadcasts for the shown track: progress text and bar,
   * cancellation and errors.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String fileUrl = getCurrentFileUrl();
          if (fromUri.equals(fileUrl)) {
            long progress = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);
            // With a known total, the status shows bytes of total and the bar shows progress; the
            // bar hides once progress reaches max. A total of 0 shows only the bytes received so
            // far.
            if (total > 0) {
              showStatus(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

              // Both byte counts pass through TimeFormatter.toProgressValue before reaching the
              // int-based ProgressBar.
              int newProgress = TimeFormatter.toProgressValue(progress);
              int newMax = TimeFormatter.toProgressValue(total);
              if (downloadProgress == null) {
                downloadProgress = findViewById(R.id.download_progress);
              }
              if (downloadProgress != null) {
                downloadProgress.setMax(newMax);
                downloadProgress.setProgress(newProgress);
                downloadProgress.setVisibility(newProgress < newMax ? View.VISIBLE : View.GONE);
              }
            } else {
              showStatus(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
            }
            refreshMenuItems();
          }
        }
      } else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String fileUrl = getCurrentFileUrl();
          if (fromUri.equals(fileUrl)) {
            updateStatusText(CacheItem.CacheState.CANCELLED);
            hideDownloadProgress();
            refreshMenuItems();
          }
        }
      } else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String fileUrl = getCurrentFileUrl();
          if (fromUri.equals(fileUrl)) {
            String status = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
            if (status != null && status.length() > 0) {
              showStatus(context.getString(R.string.error_message, status));
            } else {
              updateStatusText(CacheItem.CacheState.ERROR);
            }
            hideDownloadProgress();
            refreshMenuItems();
          }
        }
      }
    }
  }

  /**
   * Connects the activity to AudioService and reconciles playlists between them.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is expected to be a ServiceBinder holding a reference to the service; an empty
      // reference leaves serviceBound false.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      if (audioService == null) {
        return;
      }
      serviceBound = true;

      updateSeekBar();

      // An empty service gets this playlist. The same playlist means the service's instance is
      // adopted so both share one current index and state. A different playlist is kept while it
      // is preparing, playing or paused, and replaced otherwise.
      if (playlist != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist == null || currentPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2; // Podcast
        } else {
          if (playlist.isSamePlaylist(currentPlaylist)) {
            playlist = currentPlaylist;
          } else if (currentPlaylist.playbackState == AudioService.PlaybackState.Preparing || currentPlaylist.playbackState == AudioService.PlaybackState.Playing || currentPlaylist.playbackState == AudioService.PlaybackState.Paused) {
            // Keep the playlist that is currently active in the service
          } else {
            // Replace service playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2; // Podcast
          }
        }
        supportInvalidateOptionsMenu();

        // If the playlist is paused on the current track, blink the elapsed time
        if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
          AudioItem audioItem = playlist.getCurrentItem();
          if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
            startBlink();
          }
        }
      } else {
        // Without a playlist, the service's podcast playlist is adopted only when it belongs to
        // this activity class, and its current track is shown.
        Playlist currentPlaylist = audioService.getPlaylist();
        // If the audio service is playing a playlist, use this playlist given that the activity name matches that of the playlist
        if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
          String activityClass = getClass().getName();
          if (activityClass.equals(currentPlaylist.activityClassName) || activityClass.contains(currentPlaylist.ownerName)) {
            playlist = currentPlaylist;
            // Show the track currently being played
            loadTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // bindRequested stays set, so onStop still unbinds and onStart does not bind a second time.
      serviceBound = false;
      audioService = null;
    }
  };

  /**
   * Connects to AudioCacheService, selects the cache files and restores the shown track's status
   * and saved position.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      // Marked bound even if the reference is empty, so onStop still unbinds.
      cacheServiceBound = true;

      if (audioCacheService != null) {
        audioCacheService.switchTo("audio_cache.dat");
        audioCacheService.loadIfNotFound("Podcast_1609617086_d239fe7c99_cache.dat");

        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            updateStatusFor(audioItem.uri);
            // The saved position is restored unless the service is on this track, where
            // updateSeekBar already shows the live position.
            boolean shouldRestorePosition = true;
            if (audioService != null) {
              shouldRestorePosition = !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex;
            }
            if (shouldRestorePosition) {
              restoreSeekProgress(audioItem.uri);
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

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // -1 means no swatch colour: backgrounds stay as they are, but the text tint is still applied.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;

      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }

      LinearLayout episodeHeader = findViewById(R.id.episode_header);
      if (episodeHeader != null) {
        episodeHeader.setBackgroundColor(toolbarColor);
      }
    }

    applyTintColor(textColor);
  }

  /**
   * 0xFFFFFFFF asks for the toolbar theme's text colour. If the theme attribute resolves to 0, the
   * stored tint is kept unchanged, which at first is 0xDFFFFFFF. Any other value is stored as
   * given and then applied to the buttons and texts.
   */
  private void applyTintColor(int tintColor) {
    if (tintColor == 0xFFFFFFFF) {
      int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        this.tintColor = tintColor;
      }
    } else {
      this.tintColor = tintColor;
    }

    ImageView playImageView = findViewById(R.id.play);
    if (playImageView != null) {
      // SRC_IN recolours the button icons with the tint and keeps their alpha shapes.
      playImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImageView = findViewById(R.id.pause);
    if (pauseImageView != null) {
      pauseImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeCurrent = findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.tintColor);
    }
    TextView statusTextView = findViewById(R.id.status_text);
    if (statusTextView != null) {
      statusTextView.setTextColor(this.tintColor);
    }
    TextView timeTotal = findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.tintColor);
    }

    TextView titleText = findViewById(R.id.track_text);
    if (titleText != null) {
      titleText.setTextColor(this.tintColor);
    }
    TextView dateText = findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(this.tintColor);
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  private class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      // Starts playback in the preferred mode, which may also mean queuing a download.
      startPlayback(playbackMode);
      getActivityTitleForAnalytics();
    }
  }

  private class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      pausePlayback();
    }
  }

  /**
   * Pauses only when the service is on the shown track. The cache state is set to PAUSED before
   * the PAUSE intent so the status is already correct when the state broadcast arrives.
   */
  private void pausePlayback() {
    if (audioService != null) {
      boolean isServicePlayingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      if (isServicePlayingPlaylist && audioService.trackIndex == trackIndex) {
        if (audioCacheService != null) {
          audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
        }

        Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(serviceIntent);
      }
    }
  }

  /**
   * Starting before binding lets playback continue after onStop unbinds. With an existing binding
   * no connection callback will come, so the seek bar is refreshed here.
   */
  private void startAndBindService(Intent serviceIntent) {
    // Make sure the service is started first
    startService(serviceIntent);
    if (!serviceBound) {
      bindRequested = true;
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }
}
