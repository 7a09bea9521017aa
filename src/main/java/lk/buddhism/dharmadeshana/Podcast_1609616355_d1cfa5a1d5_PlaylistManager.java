/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a full playlist from the loaded one plus
 * string-array resources, and SAVE writes the loaded playlist to a file. Each step records
 * progress through setStatus, which keeps the status in a field and in private SharedPreferences,
 * so the static isLoading, isSaving and isExpanding checks work without a service instance.
 * Results go out as local broadcasts and through the static loadedPlaylist. EXPAND and SAVE read
 * that playlist, so a LOAD, an EXPAND or setLoadedPlaylist must come first. A CANCEL intent is
 * caught in onStartCommand on the main thread and flags the running loader or expander.
 */
package lk.buddhism.dharmadeshana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1609616355_d1cfa5a1d5_PlaylistManager extends IntentService {
	/**
	 * The string used as a prefix for actions intended to be received by this class.
	 */
	public static String getActionPrefix() {
		return "lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager.";
	}
	
	/**
	 * Local broadcasts stay inside the app process; assigned in onCreate, so it exists before any
	 * intent is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so it stays true until this
	 * instance is destroyed; volatile because the worker thread reads it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader used last, either the reader from loadPlaylist or the writer from
	 * savePlaylist, so cancel and onDestroy reach the current file operation.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Per-instance copy of the persisted status; broadcastError reports this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives each service instance; set by a successful load, a successful expand
	 * or setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Returns true if a playlist is currently being expanded; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if a playlist is currently being either loaded or expanded; false otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if a playlist is currently being either saved or expanded; false otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an Intent to request that a playlist is loaded.
	 * A maximum age of 0 disables the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadPlaylistIntent = new Intent(getActionPrefix() + "action.LOAD", 
				null,
				context,
				Podcast_1609616355_d1cfa5a1d5_PlaylistManager.class);
		
		loadPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);
		loadPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return loadPlaylistIntent;
	}

	/**
	 * Reads the value that saveStatus wrote under the STATUS key and returns UNKNOWN when no key
	 * exists yet. saveStatus stores only enum names, so valueOf maps them back to a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;
	}
	
	/**
	 * The status name tells receivers which step failed, for example CANCELLED_EXPANDING or
	 * ERROR_SAVING; filename and id are added only when not null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcast.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);
		}

		if (id != null) {
			broadcast.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID", id);
		}

		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Expands the template playlist with the tracks listed in the given string array resources.
	 */
	private Playlist expandPlaylist(
			Playlist template, 
			int filesResId, 
			int titlesResId, 
			int descriptionsResId, 
			int trackTypesResId, 
			boolean saveAfterExpanding,
			String filename) {
		Playlist expandedPlaylist = null;

		// A CANCEL that arrived before expansion started stops here without building anything.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);

			broadcastError(null, template.id);

			return(expandedPlaylist);
		} else if (template != null) {
			Resources resources = getResources();
			
			if (resources != null) {
				// Kept in the field so onStartCommand and onDestroy can cancel it while expand
				// runs.
				playlistExpander = new Playlist.PlaylistExpander(template.id, template.title);

				if (playlistExpander != null) {
					String[] filenames = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					// Copies the template's metadata so the expanded playlist keeps its title,
					// image, license and link.
					playlistExpander.title = template.title;
					playlistExpander.imageUrl = template.imageUrl;
					playlistExpander.licenseUri = template.licenseUri;
					playlistExpander.link = template.link;
					
					expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes)
							.build();
				}
			}
		}
		
		// Checked before the success branch, so a cancelled run is reported as CANCELLED_EXPANDING
		// even if expand returned a playlist.
		if (playlistExpander != null && playlistExpander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);

			broadcastError(null, template.id);
		} else {
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is told before the static playlist is replaced and before the
				// broadcast goes out.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaces the loaded playlist, so a later SAVE or EXPAND works on the
					// expanded one.
					loadedPlaylist = expandedPlaylist;
					broadcast.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

					broadcastManager.sendBroadcast(broadcast);
				}

				// The save runs on the same worker thread after the broadcast and moves the status
				// on to SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, (expandedPlaylist == null) ? template.id : expandedPlaylist.id);
			}
		}
		
		return(expandedPlaylist);
	}

	/**
	 * Returns the playlist from the last successful load or expand, or from setLoadedPlaylist;
	 * null until one of these has run.
	 */
	static Playlist getLoadedPlaylist() {
		return(loadedPlaylist);
	}
	
	/**
	 * Loads the playlist file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before loading so a CANCEL on the main thread can flag it mid-load.
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null) {
			try {
				// Taken before load, so the age is measured from when the request started.
				long nowMillisecs = System.currentTimeMillis();
				
				playlistFile.load(this, filename);

				// A cancelled open leaves the status at LOADING and a failed one sets ERROR_LOADING;
				// both return null.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					playlist = null;
					if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms before
					// now gives STALE and a null playlist; a timestamp later than now gives a
					// negative age, also STALE.
					long ageMillisecs = nowMillisecs - playlistFile.timestamp;
					
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a file within its age limit is parsed and passed to AudioService.
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before its superclass IOException; a
				// missing file becomes NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(playlist);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file write can finish; only a pending or running
		// load is marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning()) ) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled whatever the status is.
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand.
		} else if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// Set first so isLoading is true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME");
			// Without the extra the limit is 1000*60*60*24 = 86,400,000 ms, one day;
			// createLoadIntent always supplies its own value.
			long maxAgeMillisecs = intent.getLongExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 1000 * 60 * 60 * 24);
			
			// A missing or empty filename fails at once with ERROR_LOADING and an ERROR broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);
			} else {
				// This local shadows the static field; the class-qualified assignment below is
				// what publishes the result.
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loadPlaylist returns, so a cancel during the load ends as
				// CANCELLED_LOADING and no playlist is published.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);

					return;
				} else {
					if (loadedPlaylist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers use this status to tell STALE, NOT_FOUND and ERROR_LOADING apart.
						broadcast.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);

						broadcastManager.sendBroadcast(broadcast);
					} else if (loadedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						Podcast_1609616355_d1cfa5a1d5_PlaylistManager.loadedPlaylist = loadedPlaylist;
						broadcast.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
					
					return;
				}
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			// Without a loaded playlist this ends with ERROR_EXPANDING and an ERROR broadcast that
			// carries neither filename nor id.
			setStatus(PlaylistStatus.EXPANDING);

			Playlist template = Podcast_1609616355_d1cfa5a1d5_PlaylistManager.loadedPlaylist;
			
			if (template == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);
			} else {
				// Missing resource-id extras read as 0.
				int filesResId = intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty check: null with SAVE_AFTER_EXPANDING true
				// gives true, and savePlaylist then ends with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				expandPlaylist(template, filesResId, titlesResId, descriptionsResId, trackTypesResId, saveAfterExpanding, filename);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Writes whichever playlist the last LOAD, EXPAND or setLoadedPlaylist left in
			// loadedPlaylist.
			savePlaylist(Podcast_1609616355_d1cfa5a1d5_PlaylistManager.loadedPlaylist, 
					intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME"));
		}
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING. A successful save sends
	 * PLAYLIST_SAVED and returns early; an IOException falls through to ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in playlistFile so onDestroy sees it; while the status is SAVING, onDestroy
			// leaves it uncancelled.
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile == null) {
				return;
			}
			
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL reaches work already running
		// on the worker thread through the volatile fields.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// Stopping the service leads to onDestroy, which cancels whatever is still pending or
			// running.
			stopSelf();
		}

		// The CANCEL intent is still queued here; onHandleIntent then ignores it.
		return (super.onStartCommand(intent, flags, startId));
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
	
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast_1609616355_d1cfa5a1d5_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Every status change goes through here, so the field and the stored value stay equal.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		saveStatus("STATUS", newStatus);
	}

	public Podcast_1609616355_d1cfa5a1d5_PlaylistManager() {
		// The name passed to super names the IntentService worker thread.
		super("Podcast_1609616355_d1cfa5a1d5_PlaylistManager");
	}
}
