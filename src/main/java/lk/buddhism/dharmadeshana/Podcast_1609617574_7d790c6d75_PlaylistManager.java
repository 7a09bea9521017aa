/*
 * Runs playlist loading, expansion and saving as queued intents on the single background worker of
 * an IntentService, and reports each outcome through local broadcasts. Every state change goes
 * through setStatus, which updates the volatile field and also commits the status name to shared
 * preferences, so the static isLoading, isSaving and isExpanding helpers can read progress from
 * any context without a service instance. The loaded or expanded playlist is held in a static
 * field that EXPAND and SAVE read, so both depend on an earlier LOAD or setCurrentPlaylist call
 * having filled it. Cancellation skips the queue: onStartCommand flags the current loader and
 * expander before the CANCEL intent reaches the worker, where it does nothing.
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

public class Podcast_1609617574_7d790c6d75_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * onDestroy uses it to spare a loader that is saving.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save, and kept in a field so onStartCommand and onDestroy
	 * can cancel whichever loader is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by CANCEL and never cleared, so it stays true for the rest of this service instance and
	 * later LOAD or EXPAND intents on it report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate before any intent is handled; every broadcast method relies on it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared by all service instances and keeps the last playlist after the
	 * service is destroyed, for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Actions and broadcasts use this prefix, but the EXTRA_ keys use a different prefix, so
	 * receivers must use the constants rather than rebuild the strings.
	 */
	public static String getActionPrefix() {
		return "lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager.";
	}

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String EXTRA_FILENAME = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static final String PREFS_NAME = "lk.buddhism.dharmadeshana.Podcast_1609617574_7d790c6d75.PlaylistManager";
	private static final String PREF_TAG_STATUS = "STATUS";

	/**
	 * Builds an explicit intent aimed at this service, so starting it delivers ACTION_LOAD to
	 * onHandleIntent here.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1609617574_7d790c6d75_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check when loading
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Podcast_1609617574_7d790c6d75_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Podcast_1609617574_7d790c6d75_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored, and the status stays as it was.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoading reports true for the whole file read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a one-day limit applies (86400000 ms = 24 h);
				// createLoadIntent always passes 0 instead.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation wins over any result. Even when loadPlaylist returned a
					// playlist, it is not made current, and an error broadcast with
					// CANCELLED_LOADING is sent. A cancelled expander left over from an earlier
					// EXPAND counts as well.
					if (cancelled || (loader != null && loader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist == null) {
						// The status extra carries the reason set inside loadPlaylist, such as
						// STALE or NOT_FOUND, so receivers can tell an old file from a missing
						// one.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast, so receivers that
							// call getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING makes isLoading, isSaving and isExpanding all return true.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist sourcePlaylist = getCurrentPlaylist();
				// Expansion works only on an existing current playlist; without one, it ends at
				// once with ERROR_EXPANDING.
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// The id is captured here so error broadcasts sent after expansion still name the
				// source playlist.
				final String id = sourcePlaylist.id;

				// All four extras must name string arrays. A missing extra leaves 0, which is not
				// a valid resource id.
				final int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test. With the flag set,
				// saveAfterExpanding is then true, and savePlaylist rejects the null and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				// This is checked before any resource is read, so a cancel that arrived earlier
				// skips the work entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// A new expander is stored in the field before expansion, so a cancel from
						// onStartCommand or onDestroy can reach it while expand runs.
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							final String[] audioFiles = resources.getStringArray(audioFilesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The constructor takes only the id and title, so the rest of the
							// source metadata is copied over by hand.
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.link = sourcePlaylist.link;
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;

							final Playlist playlist = playlistExpander.expand(audioFiles, titles, descriptions, trackTypes).build();
							expandedPlaylist = playlist;
						}
					}
				}

				// Checked after expansion: a cancel that arrived during expand discards the built
				// playlist and reports CANCELLED_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told about the new playlist before it replaces the current
					// one.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the current playlist means a later SAVE writes the expanded
						// version.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						// The save runs on the same worker and in the same intent. It moves the
						// status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
					}
				} else {
					// Reached when resources were null or the build produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled, so an unfinished save is not cut off. Only a
		// loader that is still running or pending has its state forced to CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
			// reach a load or expansion already in progress on the worker.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				// Stopping the service leads to onDestroy, which runs its own cancellation checks
				// as well.
				stopSelf();
			}
		}

		// The super call queues every intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is young enough.
	 * Otherwise it returns null, and the status records why. Example: with a limit of 86400000 and
	 * a timestamp 90000000 ms before now, age 90000000 exceeds the limit, so the status is STALE
	 * and null is returned. A timestamp in the future gives a negative age, which is also stale
	 * unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try {
			// The time is taken before loading, so the age is measured from the start of the load.
			final long now = System.currentTimeMillis();

			loader.load(this, filename);

			// A cancelled loader that did not fail leaves the status at LOADING and returns null.
			// The caller's cancellation check then reports it.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long age = now - loader.timestamp;
				if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// This runs before onHandleIntent checks for cancellation, so AudioService can
					// be told about a playlist that is later reported as cancelled.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// map to NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Success sends the saved broadcast and returns early. A null playlist, a null or empty
	 * filename, or an IOException all end as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The loader field is replaced with one that wraps the playlist; the SAVING status
			// makes onDestroy leave it alone.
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

	/**
	 * Every status change passes through here, so the field and the stored preference stay in
	 * step.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(PREF_TAG_STATUS, value);
	}

	/**
	 * The status is read when the broadcast is sent, so callers call setStatus first. The filename
	 * and id are added only when non-null.
	 */
	private void sendErrorBroadcast(final String filename, final String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Package-private and static with no locking; it is written from the worker thread.
	 */
	static void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}

	private void saveStatus(final String tag, final PlaylistStatus currentStatus) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(tag, currentStatus.name());
				// commit writes synchronously, so getStatus called from another component sees the
				// new value at once.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet, such as before the first setStatus.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_TAG_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREF_TAG_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);

		// Expansion counts as loading.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;

		return false;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);

		// Expansion counts as saving too, because EXPAND may end by saving.
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;

		return false;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);

		if (status == PlaylistStatus.EXPANDING)
			return true;

		return false;
	}
}
