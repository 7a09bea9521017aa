/*
 * Loads, expands and saves the shared playlist as an IntentService, handling one queued intent at
 * a time and reporting each outcome through local broadcasts. Every state change goes through
 * setStatus, which keeps the status in a field and also writes it to SharedPreferences, so the
 * static is...() helpers can read it from any component without holding the service. The last
 * loaded or expanded playlist is kept in the static currentPlaylist, and EXPAND and SAVE both work
 * on it, so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is acted on in
 * onStartCommand before it is queued: it flags the loader and expander and stops the service.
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

public class Podcast_1609616556_1fda004223_PlaylistManager
extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * One field serves both loading and saving, because loadPlaylist and savePlaylist each replace
	 * it. CANCEL and onDestroy therefore act on whichever of the two started last.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so any later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public Podcast_1609616556_1fda004223_PlaylistManager() {
		super("Podcast_1609616556_1fda004223_PlaylistManager");
	}

	public static final String ACTION_LOAD =
		"lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL =
		"lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE =
		"lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.action.SAVE";

	// returned after successful load
	public static final String BROADCAST_PLAYLIST_LOADED =
		"lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// returned after a failed load
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// returned after a successful expand
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// returned after a successful save
	public static final String BROADCAST_PLAYLIST_SAVED =
		"lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// returned after a failed load, expansion, or save
	public static final String BROADCAST_ERROR =
		"lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does
	 * not match them.
	 */
	private static final String EXTRA_FILENAME = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
	 * onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
			context, Podcast_1609616556_1fda004223_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return (intent);
	}

	/**
	 * This is the prefix shared by every ACTION_ and BROADCAST_ constant, so a receiver can match
	 * all of them at once.
	 */
	public static String getActionPrefix() {
		return ("lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager.");
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. Cancelled
	 * loads leave the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (null != playlistLoader) {
			try {
				long startMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// stop if the loader was cancelled
				if (playlistLoader.isCancelled()) { return (playlist); }

				// stop if the loader failed
				if (playlistLoader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return (playlist); }

				// Age of the stored playlist when the load began. For example, a start of
				// 1,000,000 and a timestamp of 900,000 give dt = 100,000, which is fresh under the
				// one-day limit of 86,400,000. A timestamp later than the start makes dt negative
				// and is treated as stale. A maxAgeMillis of 0 or below skips this check.
				long dt = startMillis - playlistLoader.timestamp;
				if ((0 < maxAgeMillis) &&
					((0 > dt) || (dt > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return (playlist);
				}

				// Status becomes FRESH only after readPlaylist returns. An IOException thrown here
				// goes to the catch blocks instead.
				playlist = playlistLoader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService keeps playlist globals in case it
				// gets restarted.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	/**
	 * Reads the status that setStatus last saved and returns UNKNOWN if none is stored. A stored
	 * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(
		ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return (status);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		// currentPlaylist is assigned before sending, so a receiver that calls getCurrentPlaylist
		// on this broadcast already gets the new playlist.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		// The status name lets receivers tell why no playlist came back, for example NOT_FOUND,
		// STALE or ERROR_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reports the current status name. The filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private static final String PREFS_NAME =
		"lk.buddhism.dharmadeshana.Podcast_1609616556_1fda004223.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * commit writes synchronously, so the status is on disk before the caller goes on and
	 * broadcasts.
	 */
	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist through a PlaylistLoader built from it. A null playlist or a null or
	 * empty filename skips the save and reports ERROR_SAVING. An IOException also ends at the
	 * error path below.
	 */
	private void savePlaylist(Playlist playlist,
		String filename) {
		if ((null != playlist) && (null != filename) &&
			(!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader here is why onDestroy leaves the loader alone while the
			// status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (null != playlistLoader) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException io) {
					io.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * This is the only place status changes, keeping the field and the stored preference in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING ==
			readStatus(context));
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any Context
	 * without the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.LOADING == status) ||
			(PlaylistStatus.EXPANDING == status));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.SAVING == status) ||
			(PlaylistStatus.EXPANDING == status));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts stay inside the app's process through LocalBroadcastManager. The manager must
		// exist before the first intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels loading or expanding work when the service is destroyed. A loader that is saving is
	 * left to finish.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader or expander if busy, but not while saving

		// true if not saving
		if ((PlaylistStatus.SAVING != status) &&

			// if loader is not null, and either pending or running,
			// then cancel it
			((null != playlistLoader) && (playlistLoader.isPending() ||
			playlistLoader.isRunning())))
		{
			playlistLoader.state =
				PlaylistLoader.LoaderState.CANCELLED;
		}

		// if expander is not null, and either pending or running,
		// then cancel it
		if ((null != playlistExpander) && (playlistExpander.isPending() ||
			playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				// A missing or empty filename fails at once with ERROR_LOADING and a broadcast
				// that carries no filename.
				if ((null == filename) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					// Because createLoadIntent passes 0, its loads are never stale. Here null
					// means cancelled, stale, missing or failed, and the status set inside
					// loadPlaylist tells which.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancelled, superceded, or reset because of error
					if (cancelled ||
						((null != playlistLoader) &&
						playlistLoader.isCancelled()) ||
						((null != playlistExpander) &&
						playlistExpander.isCancelled()))
					{
						// A cancelled load leaves the status at LOADING, and this step replaces
						// it. The check also covers the cancelled flag and an expander cancelled
						// earlier.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (null != playlist) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once into a local, so a concurrent setCurrentPlaylist cannot
				// change the playlist partway through expanding.
				Playlist currentPlaylistCopy = currentPlaylist;
				if (null == currentPlaylistCopy) {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String currentPlaylistId =
					currentPlaylistCopy.id;
				// Missing resource ids default to 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(
					EXTRA_FILENAME);
				// An empty filename disables saving even when SAVE_AFTER_EXPANDING is true. A null
				// filename keeps the extra's value and then fails in savePlaylist with
				// ERROR_SAVING.
				final boolean save = (("".equals(filename)) ? false :
					intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				else if (null != currentPlaylistCopy) {
					Resources resources = getResources();
					if (null != resources) {
						playlistExpander = new PlaylistExpander(
							currentPlaylistCopy.id,
							currentPlaylistCopy.title);
						if (null != playlistExpander) {
							String[] files =
								resources.getStringArray(filesResId);
							String[] titles =
								resources.getStringArray(titlesResId);
							String[] descriptions =
								resources.getStringArray(descsResId);
							String[] trackTypes =
								resources.getStringArray(typesResId);

							// carry over the existing playlist's data
							playlistExpander.releaseDates =
								currentPlaylistCopy.releaseDates;
							playlistExpander.durations =
								currentPlaylistCopy.durations;
							playlistExpander.fileSizes =
								currentPlaylistCopy.fileSizes;
							playlistExpander.imageUrls =
								currentPlaylistCopy.imageUrls;

							// The expander starts from the current id and title and reuses its
							// release dates, durations, file sizes and image URLs. Only files,
							// titles, descriptions and track types come from resources.
							expandedPlaylist = playlistExpander.expand(
								files, titles, descriptions,
								trackTypes).build();
						}
					}
				}

				// true if the expander was cancelled
				if ((null != playlistExpander) &&
					playlistExpander.isCancelled())
				{
					// A CANCEL that arrives during expand is caught here, after expand returns.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				else if (null != expandedPlaylist) {
					// Receivers get the expanded broadcast before any save starts. The SAVED or
					// ERROR broadcast follows as a separate message.
					setStatus(PlaylistStatus.EXPANDED);

					// keeps playlist globals in case service restarts
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. A null currentPlaylist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL reaches a loader or
	 * expander that is already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (null != playlistLoader) {
					playlistLoader.state =
						PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// CANCEL is still queued by super, and onHandleIntent then ignores it.
		return (super.onStartCommand(intent, flags, startId));
	}

}
