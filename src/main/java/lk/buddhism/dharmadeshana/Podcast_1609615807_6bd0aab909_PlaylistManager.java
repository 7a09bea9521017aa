package lk.buddhism.dharmadeshana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves an audio playlist in the background.
 * See {@link #buildPlayIntent}
 */
public class Podcast_1609615807_6bd0aab909_PlaylistManager extends IntentService {

  /**
   * Actions and broadcasts share this prefix, which holds the class name; extras use the shorter
   * PREFIX. getActionPrefix exposes it to other classes.
   */
  private static final String ACTION_PREFIX =
      "lk.buddhism.dharmadeshana.Podcast_1609615807_6bd0aab909.PlaylistManager.";

  /** Common start of the intent extras' names. */
  private static final String PREFIX = "lk.buddhism.dharmadeshana.";

  /** Name of the playlist manager's shared preferences file. */
  private static final String PREFS_NAME =
      "lk.buddhism.dharmadeshana.Podcast_1609615807_6bd0aab909.PlaylistManager";

  /**
   * Key for storing the playlist manager's status in its shared preferences file.
   */
  static final String STATUS = "STATUS";

  /** Intent action for a Load intent. See {@link #buildPlayIntent}  */
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  /** Intent action for expanding the current playlist. */
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  /** Intent action for saving the current playlist. */
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  /** Intent action for cancelling the current work. */
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /** Intent extra for the name of the internal file where a playlist is saved  */
  static final String EXTRA_FILENAME = PREFIX + "PlaylistManager.extra.FILENAME";

  /**
   * Maximum age of the saved file in milliseconds; zero or less means no limit. If the extra is
   * absent, handleActionLoad uses 86400000 (24 × 60 × 60 × 1000, one day).
   */
  static final String EXTRA_MAX_AGE_MILLISECS =
      PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Holds a PlaylistStatus constant's name, so a receiver can turn it back with
   * PlaylistStatus.valueOf.
   */
  static final String EXTRA_STATUS = PREFIX + "PlaylistManager.extra.STATUS";

  /**
   * Sent with the loaded and expanded broadcasts, and with error broadcasts from expanding.
   */
  static final String EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

  /**
   * The four *_RES_ID extras must name string-array resources. Their default, 0, is not a valid
   * resource id, so getStringArray would throw.
   */
  static final String EXTRA_FILES_RES_ID = PREFIX + "PlaylistManager.extra.FILES_RES_ID";

  static final String EXTRA_TITLES_RES_ID = PREFIX + "PlaylistManager.extra.TITLES_RES_ID";

  static final String EXTRA_DESCRIPTIONS_RES_ID =
      PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  static final String EXTRA_TRACK_TYPES_RES_ID =
      PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Saving only happens when this is true and the filename is not empty.
   */
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Broadcast that indicates that the playlist manager just loaded
   * a playlist.
   */
  static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  /**
   * Broadcast that indicates that the playlist manager just FAILED TO
   * load a playlist.
   */
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Broadcast that indicates that the playlist manager just expanded
   * the current playlist.
   */
  static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Broadcast that indicates that the playlist manager just saved
   * a playlist.
   */
  static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /** Broadcast that indicates an error or a cancellation. */
  static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Local broadcaster for the playlist manager's results.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * loader, expander and status are volatile because onStartCommand changes them on the main
   * thread while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Kept in memory and also in shared preferences, so the static getStatus can read it from any
   * component.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives each instance of this service, which stops when its queue is empty. An
   * expand request works on whatever playlist was loaded last.
   */
  private static Playlist currentPlaylist;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // stop the loader unless the playlist is being saved
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * Loads an existing playlist from an internal file.
   * @param maxAgeMillis maximum age in milliseconds of the file; if the file is older than this,
   *                     null is returned. Zero or less means no limit.
   * @param filename name of the internal file
   * @return the loaded playlist, or null if none was loaded
   */
  private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
    // The time is taken before open, so read time is not counted in the age. If the loader ends
    // cancelled without an exception, the status stays LOADING; a failure sets ERROR_LOADING.
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long diff = now - loader.timestamp;
          // A saved time in the future (diff < 0) counts as stale. Example: maxAge 86400000 with a
          // file saved 90000000 ms ago gives STALE and null.
          if (maxAgeMillis <= 0L || (diff >= 0 && diff <= maxAgeMillis)) {
            result = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      } catch (FileNotFoundException e) {
        setStatus( PlaylistStatus.NOT_FOUND );
      } catch (IOException e) {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return result;
  }

  /*
   * Gets the current status of the playlist manager.
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    // Returns UNKNOWN if no status was ever saved. valueOf throws if the stored name is no longer
    // a constant, so renaming PlaylistStatus constants breaks existing preferences.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS))
      result = PlaylistStatus.valueOf(
          prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static boolean isExpanding(ContextWrapper cw) {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus current = getStatus(cw);
    return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus current = getStatus(cw);
    return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
  }

  /**
   * Saves a status under the given key in the shared preferences.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = this.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes at once on this worker thread, so a getStatus call that follows sees the
        // new value.
        editor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS, status);
  }

  private void sendSavedBroadcast(String filename) {
    Intent result = new Intent();
    result.setAction( BROADCAST_PLAYLIST_SAVED );
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_FILENAME, filename);
    // Broadcasts the Intent to receivers in this process.
    broadcaster.sendBroadcast(result);
  }

  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent result = new Intent();
    result.setAction( ERROR_ACTION );
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports this.status, so callers must call setStatus before they send.
    result.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      result.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    // Broadcasts the Intent to receivers in this process.
    broadcaster.sendBroadcast(result);
  }

  /**
   * Saves a playlist to an internal file and broadcasts the result.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING, with the
    // filename as given.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  public Podcast_1609615807_6bd0aab909_PlaylistManager() {
    // This name is used for the worker thread.
    super("Podcast_1609615807_6bd0aab909_PlaylistManager");
  }

  /**
   * Builds the intent needed to start this intent service with a request
   * to load a playlist from an internal file, whatever the file's age.
   * @param context the current context
   * @param filename name of the internal file the playlist is loaded from
   * @return the built intent
   */
  static Intent buildPlayIntent(Context context, String filename) {
    Intent result = new Intent(ACTION_LOAD, null, context,
        Podcast_1609615807_6bd0aab909_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    // 0 means the saved playlist is loaded whatever its age.
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Set only by onStartCommand and never reset here. Once it is set, later load and expand
   * requests on this instance are reported as cancelled.
   */
  private volatile boolean cancelRequested;

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
        handleActionLoad(intent);
      else if (ACTION_EXPAND.equals(action))
        handleActionExpand(intent);
      else if (ACTION_SAVE.equals(action))
        handleActionSave(intent);
      else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Handles a Load intent: loads an existing playlist from a file
   * and broadcasts the result.
   */
  private void handleActionLoad(Intent intent) {
    // Set before the filename is checked, so getStatus shows the request at once; each failure
    // path overwrites it.
    setStatus(PlaylistStatus.LOADING);
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
        86400000L);
    if (filename == null || "".equals(filename)) {
      setStatus( PlaylistStatus.ERROR_LOADING );
      sendErrorBroadcast(filename, null);
      return;
    }
    Playlist loadedPlaylist = loadPlaylistFile(filename, maxAgeMillis);
    // Checked after loading, so a playlist that was read completely is still thrown away if a
    // cancel arrived meanwhile.
    if (cancelRequested ||
        (loader != null && loader.isCancelled()) ||
        (expander != null && expander.isCancelled())) {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      sendErrorBroadcast(filename, null);
      return;
    }
    if (loadedPlaylist != null) {
      //  send a broadcast
      if (loadedPlaylist != null) {
        Intent result = new Intent();
        result.setAction( BROADCAST_PLAYLIST_LOADED );
        result.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(loadedPlaylist);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        // Broadcasts the Intent to receivers in this process.
        broadcaster.sendBroadcast(result);
      }
    }
    else {
      //  send a not loaded broadcast
      Intent result = new Intent();
      // Covers stale, not found, read errors and silent loader failure. EXTRA_STATUS tells which.
      result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra(EXTRA_STATUS, status.name());
      result.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(result);
    }
  }

  /**
   * Handles an Expand intent: expands the current playlist with the tracks
   * in the given string array resources, broadcasts the result and
   * optionally saves the expanded playlist.
   */
  private void handleActionExpand(Intent intent) {
    setStatus(PlaylistStatus.EXPANDING);
    Playlist playlist = currentPlaylist;
    if (playlist == null) {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      sendErrorBroadcast(null, null);
      return;
    }
    String playlistId = playlist.id;
    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
    boolean saveAfterExpanding = !"".equals(filename) &&
        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    Playlist expandedPlaylist = null;
    if (cancelRequested) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      sendErrorBroadcast(null, playlist.id);
      return;
    }
    else {
      Resources resources = getResources();
      if (resources != null) {
        // Only id and title go to the constructor; the other metadata is copied below so the
        // expanded playlist keeps it.
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (expander != null) {
          String[] files = resources.getStringArray(filesResId);
          String[] titles = resources.getStringArray(titlesResId);
          String[] descriptions = resources.getStringArray(descriptionsResId);
          String[] trackTypes = resources.getStringArray(trackTypesResId);
          // Reads the volatile field once, so all the following calls use the same expander.
          Playlist.PlaylistExpander currentExpander = expander;
          currentExpander.sourceUrl = playlist.sourceUrl;
          currentExpander.link = playlist.link;
          currentExpander.description = playlist.description;
          currentExpander.imageUrl = playlist.imageUrl;
          expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
        }
      }
    }
    if (expander != null && expander.isCancelled()) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      sendErrorBroadcast(null, playlistId);
      return;
    }
    if (expandedPlaylist != null) {
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(expandedPlaylist);
      Intent result = new Intent();
      result.setAction(BROADCAST_PLAYLIST_EXPANDED);
      result.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(expandedPlaylist);
      result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      // Broadcasts the Intent to receivers in this process.
      broadcaster.sendBroadcast(result);
      // Saving runs after the expanded broadcast, so receivers see EXPANDED before SAVING and
      // SAVED.
      if (saveAfterExpanding)
        savePlaylist(expandedPlaylist, filename);
    }
    else {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      sendErrorBroadcast(null, playlistId);
    }
  }

  /**
   * Handles a Save intent: saves the current playlist to the given file.
   */
  private void handleActionSave(Intent intent) {
    setStatus(PlaylistStatus.SAVING);
    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
    // that is already running instead of waiting behind it.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelRequested = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        // stopSelf() without an id stops the service even if more start requests are queued.
        stopSelf();
      }
    }
    // The cancel intent is still queued; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Podcast_1609615807_6bd0aab909_PlaylistManager.currentPlaylist = currentPlaylist;
  }

}
