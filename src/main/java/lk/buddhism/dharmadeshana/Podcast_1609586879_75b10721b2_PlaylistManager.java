/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a full playlist from the shared loaded one plus four string-array
 * resources, and SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through readStatus, isLoading, isSaving and isExpanding without holding the service. Results go
 * out as local broadcasts whose actions and extras use the prefix from getActionPrefix, and
 * successful playlists are stored in the static loadedPlaylist and handed to AudioService. A
 * CANCEL intent is acted on in onStartCommand, on the calling thread, before it would reach the
 * worker queue.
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

public class Podcast_1609586879_75b10721b2_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and threads; set after a successful LOAD or EXPAND and by
	 * setLoadedPlaylist, and read as the input for EXPAND and SAVE.
	 */
	private static Playlist	loadedPlaylist;

	private LocalBroadcastManager			broadcastManager;

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load or save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the last status; setStatus keeps it in step with the persisted STATUS
	 * preference.
	 */
	private volatile PlaylistStatus	status;

	/**
	 * Set only by a CANCEL intent and never cleared here, so once true, later LOAD intents, and
	 * EXPAND intents that find a loaded playlist, handled by this instance end as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast_1609586879_75b10721b2_PlaylistManager() {
		super("Podcast_1609586879_75b10721b2_PlaylistManager");
		status													= PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 switches off the freshness check in loadPlaylist, so a file of any age is
	 * accepted; intents without the extra get one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent	= new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast_1609586879_75b10721b2_PlaylistManager.class);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.";
	}

	/**
	 * Returns the read playlist only when the loader finished without cancel or failure and the
	 * file is fresh enough; otherwise returns null and leaves the reason in status (STALE,
	 * NOT_FOUND or ERROR_LOADING). A cancelled loader returns null without changing status, so the
	 * caller checks isCancelled afterwards.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist						= null;
		playlistLoader							= new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent reading does not add to the age.
				final long now				= System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: maxAge 86400000 and a timestamp 3600000 ms before now gives age
					// 3600000, which passes; a timestamp in the future gives a negative age and is
					// STALE unless maxAge is 0 or less.
					final long age				= now - playlistLoader.timestamp;
					if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
						playlist					= playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Static so callers outside the service can read the status it persisted; returns UNKNOWN when
	 * the preference file has no STATUS key yet. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status		= PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs	= context.getSharedPreferences("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status						= PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void broadcastSaved(String filename) {
		final Intent intent											= new Intent();

		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Receivers learn the failure kind from the STATUS extra, taken from the current status field,
	 * so setStatus must run before this call; a null filename or playlist id is simply left out.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent											= new Intent();

		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit blocks until the value is written, so the persisted status is in place when this
	 * returns.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences pref	= getSharedPreferences("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor	= pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist				= playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * plus an error broadcast; an IOException from save ends the same way, after printing the
	 * stack trace.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success	= false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader			= new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					success			= true;
				} catch (final IOException ex) {
					ex.printStackTrace();
					success			= false;
				}
			} else {
				return;
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here so the field and the persisted preference stay the
	 * same.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status		= status;
		saveStatus("STATUS", status);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status			= readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * isLoading and isSaving both also return true while the persisted status is EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status			= readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status			= readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any intent is handled, because every broadcast helper uses it.
		broadcastManager			= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Runs on the main thread; a running or pending loader is not marked cancelled while
		// status is SAVING, so a save under way is left to finish, but a running or pending
		// expander is cancelled.
		if (status != PlaylistStatus.SAVING
			&& playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action		= intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Status is LOADING before the filename is checked, so a missing or empty filename
				// moves it straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename		= intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs	= intent.getLongExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS",
																	86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist			= loadPlaylist(filename, maxAgeMillisecs);
					// A cancel, a cancelled loader, or an expander cancelled earlier all
					// end this load as CANCELLED_LOADING, even if a playlist was read.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent bcast				= new Intent();

								bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								bcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before the broadcast goes out, so receivers can fetch it
								// through getLoadedPlaylist.
								loadedPlaylist					= playlist;

								bcast.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);
								bcast.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								broadcastManager.sendBroadcast(bcast);
							}
						} else {
							final Intent bcast				= new Intent();

							bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
							bcast.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS", status.name());
							bcast.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);

							broadcastManager.sendBroadcast(bcast);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// EXPAND reads the static loadedPlaylist, so a LOAD or setLoadedPlaylist must come
				// first; with none it ends as ERROR_EXPANDING with an error broadcast carrying no
				// ids.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist responsePlaylist	= loadedPlaylist;
				if (responsePlaylist != null) {
					final String	originalPlaylistId	= responsePlaylist.id;
					Playlist playlist			= null;
					// Each extra names a string-array resource; the four arrays are passed to
					// expand together as names, titles, descriptions and track types.
					final int nameResId			= intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId		= intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId			= intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId		= intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename		= intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, in which case savePlaylist reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding
												= !"".equals(filename)
												&& intent.getBooleanExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, responsePlaylist.id);
						return;
					} else if (responsePlaylist != null) {
						final Resources res	= getResources();
						if (res != null) {
							playlistExpander		= new Playlist.PlaylistExpander(responsePlaylist.id, responsePlaylist.title);

							if (playlistExpander != null) {
								final String[] names		= res.getStringArray(nameResId);
								final String[] titles		= res.getStringArray(titleResId);
								final String[] descriptions
															= res.getStringArray(descResId);
								final String[] trackTypes	= res.getStringArray(trackTypeResId);
								// Folder, prefix, name pattern and extension are copied from the
								// loaded playlist before expand is called.
								playlistExpander.path			= responsePlaylist.folder;
								playlistExpander.prefix			= responsePlaylist.prefix;
								playlistExpander.namePattern	= responsePlaylist.namePattern;
								playlistExpander.extension		= responsePlaylist.extension;
								playlist					= playlistExpander.expand(names, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked first, so an expander cancelled from onStartCommand while expand ran
					// wins over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent bcast				= new Intent();

							bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the loaded one before the broadcast
							// and before any save, so a later SAVE writes the expanded form.
							loadedPlaylist					= playlist;

							bcast.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(bcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again and handles a null loadedPlaylist or filename as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action				= intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled					= true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
