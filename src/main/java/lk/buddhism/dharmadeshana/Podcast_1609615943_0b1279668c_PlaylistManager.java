/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a named playlist file
 * through PlaylistLoader, an EXPAND intent builds a fuller playlist from the current one plus four
 * string-array resources through PlaylistExpander, and a SAVE intent writes the current playlist
 * to a file. Each step records a PlaylistStatus in the volatile field and in private
 * SharedPreferences, so the static query helpers can answer from any component without a service
 * instance. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so they
 * depend on an earlier LOAD, EXPAND or setCurrentPlaylist call. Cancellation arrives through
 * onStartCommand on the main thread and sets flags that the worker checks after loading or
 * expanding.
 */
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

import lk.buddhism.dharmadeshana.Playlist.PlaylistExpander;
import lk.buddhism.dharmadeshana.Playlist.PlaylistLoader;

public class Podcast_1609615943_0b1279668c_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c" + ".PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD_SHARED_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_INTERNAL_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_INTERNAL_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_EXPANDING = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_FILES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. It is the maximum playlist age used
	 * when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long ONE_DAY = 24 * 60 * 60 * 1000L;
	/**
	 * The preferences file name is ACTION_PREFIX with its final dot removed. For example,
	 * "...PlaylistManager." becomes "...PlaylistManager".
	 */
	private static final String PREFS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent, while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * This field is static so the playlist outlives the service instance. EXPAND and SAVE read it,
	 * and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Podcast_1609615943_0b1279668c_PlaylistManager() {
		super("Podcast_1609615943_0b1279668c_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_SHARED_PLAYLIST, null, context, Podcast_1609615943_0b1279668c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, so a playlist loaded
		// with this intent is accepted whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns a playlist only on the FRESH path. On a failed or cancelled load, a stale file or a
	 * missing file it returns null, with the status already set. Every branch sets done or breaks,
	 * so the loop makes a single pass.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			boolean done = false;
			PlaylistStatus finalStatusOnError = null;

			while (!done) {
				try {
					long now = System.currentTimeMillis();
					loader.load(this, filename);

					// If cancelled when loading, these tests will stop the execution
					if (loader.hasFailed() || loader.isCancelled()) {
						done = true;
						if (loader.hasFailed()) {
							finalStatusOnError = PlaylistStatus.ERROR_LOADING;
						}
						break;
					}

					// With a max age of ONE_DAY, a timestamp 25 hours old gives a diff of
					// 90,000,000, which is more than 86,400,000, so the result is STALE. A
					// timestamp in the future gives a diff below 0 and is also STALE. A max age of
					// 0 or less skips this test.
					long diff = now - loader.timestamp;
					if ((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs))) {
						done = true;
						setStatus(PlaylistStatus.STALE);
						break;
					}

					playlist = loader.readPlaylist(this);
					done = true;
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent stores it as
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} catch (FileNotFoundException e) {
					done = true;
					finalStatusOnError = PlaylistStatus.NOT_FOUND;
				} catch (IOException e) {
					e.printStackTrace();
					done = true;
					finalStatusOnError = PlaylistStatus.ERROR_LOADING;
				} finally {
					// The status is set here only if a failure or one of the catches picked an
					// error status; the success paths have already set their own.
					if (finalStatusOnError != null) {
						setStatus(finalStatusOnError);
					}
				}
			}
		}

		return playlist;
	}

	/**
	 * Reads the status last written by setStatus from the preferences file, so it works from any
	 * context without the service running. It returns UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the field's current value, so callers must set the error status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error
		// broadcast that carries no playlist id.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// The loader field now refers to this save. onDestroy leaves that loader running while the
		// status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, which keeps the field and the stored preference in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		Playlist playlist = currentPlaylist;
		return playlist;
	}

	/**
	 * These helpers read the persisted status, so they report the last value written. For example,
	 * after a load ends as FRESH, isLoadingOrExpanding returns false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If saving make sure it's done, otherwise, stop the loading/expanding
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD_SHARED_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age is ONE_DAY. createLoadIntent sends 0, which
				// disables the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				Playlist playlist = null;

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// If cancelled when loading, will stop the execution
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						Playlist loaded = playlist;

						if (loaded != null) {
							// Push the ID to listeners
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored as current before the broadcast, so an EXPAND
							// or SAVE queued by a receiver finds it.
							currentPlaylist = playlist;
							response.putExtra(EXTRA_FILENAME, filename);
							response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(response);
						}
					} else {
						// Failed to load the playlist
						Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so the receiver can tell why nothing was loaded.
						response.putExtra(EXTRA_STATUS, status.name());
						response.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(response);
					}
				}
			} else if (ACTION_EXPAND_INTERNAL_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = (currentPlaylist != null) ? currentPlaylist.id : null;

				if (currentPlaylist != null) {
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the "" test. For example, a null filename with
					// the save flag true makes savePlaylist true, and savePlaylist then reports
					// ERROR_SAVING.
					boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// The flag may already be set by a CANCEL that reached onStartCommand before
					// this intent's work began.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							String playlistName = currentPlaylist.title;
							expander = new PlaylistExpander(playlistId, playlistName);

							if (expander != null) {
								// The four arrays go to expand in the order files, titles,
								// descriptions, track types, matching the four resource id extras.
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The playlist-level fields are copied from the current playlist,
								// so the expanded one keeps its link, title, description and
								// image.
								expander.link = currentPlaylist.link;
								expander.title = currentPlaylist.title;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If cancelled when expanding, will stop the execution
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						Playlist expanded = playlist;

						if (expanded != null) {
							// Push the ID to listeners
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// The class name is needed here because the local variable
							// currentPlaylist shadows the static field.
							Podcast_1609615943_0b1279668c_PlaylistManager.currentPlaylist = playlist;
							response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(response);
						}

						// When saving, the method returns at once. savePlaylist sets SAVED or
						// ERROR_SAVING and sends its own broadcast after the EXPANDED one.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries a null id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_INTERNAL_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING when the playlist
				// or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL_EXPANDING.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, before the IntentService queues it, so
	 * a CANCEL takes effect while another intent is being handled. The CANCEL intent still reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL_EXPANDING.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf without a start id ends the service, so onDestroy runs and repeats the
				// cancellation of the loader and expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
