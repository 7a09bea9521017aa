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

/**
 * IntentService that loads, expands and saves the shared playlist on its worker thread, one intent
 * at a time. Every status change is persisted to private SharedPreferences so the static helpers
 * can query it, and results go out as broadcasts with CATEGORY_DEFAULT.
 */
public class Podcast_1609616721_9e86cdcaa2_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "lk.buddhism.dharmadeshana";
	private static final String PREFERENCES_NAME = "lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2" + ".PlaylistManager";
	private static final String ACTION_PREFIX = "lk.buddhism.dharmadeshana.Podcast_1609616721_9e86cdcaa2" + ".PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Action to load a playlist.
	 * Requires the filename extra.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Action to expand the current playlist using a number of content resources.
	 * Requires the following extras:
	 * <ul>
	 *   <li>the ID for the resource contain the file path of the audio tracks,
	 *   <li>the ID for the resource contain the title of the audio tracks,
	 *   <li>the ID for the resource contain the description of the audio tracks,
	 *   <li>the ID for the resource containing the track types.
	 *   <li>the filename to save the expanded playlist as.
	 *   <li>True to save the playlist after expanding; false otherwise.
	 * </ul>
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Action to save the current playlist.
	 * Requires the filename extra.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Action to cancel any load or expand operation that may be running.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcast action for when a playlist has been successfully loaded.
	 * Includes an Extra of type String which value is the playlist ID.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Broadcast action for when a playlist could not be loaded.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast actions for when a playlist has been successfully expanded.
	 * Includes an Extra of type String which value is the playlist ID.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Broadcast actions for when a playlist has been successfully saved.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Broadcast actions for when a problem occured during loading, expanding or saving.
	 */
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	/**
	 * Extra for these actions: the name of the playlist file.
	 */
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	/**
	 * Extra for these actions: the maximum age of the file in milliseconds.
	 * For example, a value of one hour is 3600 * 1000. A value of 24 hours is 86400 * 1000.
	 * A value of zero indicates no expiry.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Extra for the broadcasts: the playlist ID.
	 */
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extras for ACTION_EXPAND: the resource containing the file paths.
	 */
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extras for ACTION_EXPAND: the resource containing the track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extras for ACTION_EXPAND: the resource containing the track descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extras for ACTION_EXPAND: the resource containing the track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Extras for ACTION_EXPAND: flag indicating if the playlist should be saved after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extras for the "NOT LOADED" and error broadcast actions: the status.
	 */
	
	
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String PROPERTY_STATUS = "STATUS";
	
	
	/**
	 * Static so the playlist outlives each service instance. It is replaced only after a
	 * successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Once ACTION_CANCEL sets this flag, nothing clears it in this instance. Any later load or
	 * expand handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	
	public Podcast_1609616721_9e86cdcaa2_PlaylistManager() {
		super("Podcast_1609616721_9e86cdcaa2_PlaylistManager");
	}
	
	
	/**
	 * A max age of 0 accepts the file whatever its age. Without this extra, onHandleIntent would
	 * apply its 24-hour default (86400000 ms).
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Podcast_1609616721_9e86cdcaa2_PlaylistManager.ACTION_LOAD, null, context, Podcast_1609616721_9e86cdcaa2_PlaylistManager.class);
		intent.putExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	public static String getActionPrefix() {
	    return ACTION_PREFIX;
    }
	
	
	/**
	 * Returns the playlist only when loading finished and the file is not stale; otherwise it
	 * returns null. Stale, missing, unreadable and failed files set STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled load leaves the caller's LOADING status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			boolean isStale = false;
			try {
				// The clock is read before loading, so load time does not count toward the age.
				// Example: now 10,000,000 and lastModified 9,000,000 give an age of 1,000,000 ms,
				// which is fresh under a 3,600,000 ms limit.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAgeMillis > 0) {
						// A negative age, meaning a file time later than now, is also treated as
						// stale.
						isStale = ((age < 0) || (age > maxAgeMillis));
					}
					if (isStale) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(Podcast_1609616721_9e86cdcaa2_PlaylistManager.PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(Podcast_1609616721_9e86cdcaa2_PlaylistManager.PROPERTY_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(Podcast_1609616721_9e86cdcaa2_PlaylistManager.PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(Podcast_1609616721_9e86cdcaa2_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}
	
	
	/**
	 * Carries the current status name so receivers can tell a cancellation from a failure.
	 * Filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Podcast_1609616721_9e86cdcaa2_PlaylistManager.BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}
	
	
	/**
	 * commit() writes synchronously, so the status is stored before the caller goes on to the next
	 * step.
	 */
	private void persistStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences preferences = this.getSharedPreferences(Podcast_1609616721_9e86cdcaa2_PlaylistManager.PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
	    Podcast_1609616721_9e86cdcaa2_PlaylistManager.currentPlaylist = playlist;
    }
	
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. SAVED is set only after save() returns. This replaces this.loader, so
	 * onDestroy sees the saving loader.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
					saved = true;
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Kept in memory for the broadcasts and persisted for the static is... helpers, which read
	 * only the stored value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.persistStatus(Podcast_1609616721_9e86cdcaa2_PlaylistManager.PROPERTY_STATUS, status);
	}
	
	
	static Playlist getCurrentPlaylist() {
	    return Podcast_1609616721_9e86cdcaa2_PlaylistManager.currentPlaylist;
    }
	
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Podcast_1609616721_9e86cdcaa2_PlaylistManager.readStatus(context);
	    return status == PlaylistStatus.EXPANDING;
    }
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
	    final PlaylistStatus status = Podcast_1609616721_9e86cdcaa2_PlaylistManager.readStatus(context);
	    final boolean loadingOrExpanding = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	    return loadingOrExpanding;
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
	    final PlaylistStatus status = Podcast_1609616721_9e86cdcaa2_PlaylistManager.readStatus(context);
	    final boolean savingOrExpanding = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		return savingOrExpanding;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running. Only load and expand work is cancelled here.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Podcast_1609616721_9e86cdcaa2_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_FILENAME);
				// A missing max age defaults to 24 hours; 0 disables expiry.
				final long maxAgeMillis = intent.getLongExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Any cancellation turns the result into CANCELLED_LOADING, even if the file
					// was read. That covers the flag, the loader, or an expander left from an
					// earlier expand.
					if (!this.cancelled && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(Podcast_1609616721_9e86cdcaa2_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast, so a receiver calling
								// getCurrentPlaylist sees the new playlist. On failure the
								// previous playlist stays.
								Podcast_1609616721_9e86cdcaa2_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_FILENAME, filename);
								broadcast.putExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(broadcast);
							}
						}
						else {
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							final Intent broadcast = new Intent();
							broadcast.setAction(Podcast_1609616721_9e86cdcaa2_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_STATUS, this.status.name());
							broadcast.putExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (Podcast_1609616721_9e86cdcaa2_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// The expansion works on this snapshot. Other readers keep the old playlist until
				// expansion succeeds.
				final Playlist playlistCopy = Podcast_1609616721_9e86cdcaa2_PlaylistManager.currentPlaylist;
				if (playlistCopy == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else {
					final String playlistId = playlistCopy.id;
					// A missing ID defaults to 0. Each ID must name a string array, because
					// getStringArray throws Resources.NotFoundException otherwise, and nothing
					// here catches it.
					final int filesResId = intent.getIntExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test when the flag is set. savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistCopy.id);
						return;
					}
					else if (playlistCopy != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new PlaylistExpander(playlistCopy.id, playlistCopy.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.link = playlistCopy.link;
								this.expander.title = playlistCopy.title;
								this.expander.author = playlistCopy.author;
								this.expander.genre = playlistCopy.genre;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is never
					// published even if expand returned a playlist.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(Podcast_1609616721_9e86cdcaa2_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Swapped before the broadcast so receivers see the expanded playlist.
							Podcast_1609616721_9e86cdcaa2_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
						if (save) {
							// If this save fails, receivers get ERROR_SAVING after the EXPANDED
							// broadcast has already gone out.
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			}
			else if (Podcast_1609616721_9e86cdcaa2_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Podcast_1609616721_9e86cdcaa2_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(Podcast_1609616721_9e86cdcaa2_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			}
			else if (Podcast_1609616721_9e86cdcaa2_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so ACTION_CANCEL takes effect while
	 * onHandleIntent is busy. stopSelf also leads to onDestroy, which cancels the loader and
	 * expander again.
	 */
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (Podcast_1609616721_9e86cdcaa2_PlaylistManager.ACTION_CANCEL.equals(action)) {
	            this.cancelled = true;
	            if (this.loader != null) {
	                this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (this.expander != null) {
	                this.expander.cancel();
	            }
	            this.stopSelf();
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);
    }
}
