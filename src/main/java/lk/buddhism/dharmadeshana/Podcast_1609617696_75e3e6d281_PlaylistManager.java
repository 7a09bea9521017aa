/*
 * Runs playlist jobs for one podcast on the IntentService worker thread. ACTION_LOAD reads a
 * stored playlist and checks its age, ACTION_EXPAND builds a fuller playlist from four
 * string-array resources, and ACTION_SAVE writes the current playlist to a file. Each step records
 * a PlaylistStatus twice, in a volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus; the outcome then goes out as a local broadcast. The
 * static lastPlaylist links the jobs: a successful load or expand stores its result there, and
 * expand and save read it, so expand fails until a load or setCurrentPlaylist has supplied one.
 * ACTION_CANCEL is acted on in onStartCommand, on the main thread, by flagging the job and
 * cancelling the running loader or expander.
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

public class Podcast_1609617696_75e3e6d281_PlaylistManager extends IntentService {

	private final static String PREFIX_MY_CA = "lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281.";
    private final static String PREFIX_SERVICE = PREFIX_MY_CA + "PlaylistManager.";
    public final static String ACTION_LOAD = PREFIX_SERVICE + "action.LOAD";
    public final static String ACTION_EXPAND = PREFIX_SERVICE + "action.EXPAND";
    public final static String ACTION_SAVE = PREFIX_SERVICE + "action.SAVE";
    public final static String ACTION_CANCEL = PREFIX_SERVICE + "action.CANCEL";
    private final static String EXTRA_PREFIX = "lk.buddhism.dharmadeshana.PlaylistManager.extra";

    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
   
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    public final static String BROADCAST_PREFIX = PREFIX_SERVICE + "broadcast.";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    
    static Playlist getCurrentPlaylist() {
    	return lastPlaylist;
	}

    /**
     * Static, so it outlives any one service instance. The loaded and expanded broadcasts and
     * setCurrentPlaylist write it; expand and save read it.
     */
    private static Playlist lastPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which applies only when the
	 * limit is above zero, so any stored copy is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistUrl) {
	    final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1609617696_75e3e6d281_PlaylistManager.class);
	    intent.putExtra(Podcast_1609617696_75e3e6d281_PlaylistManager.EXTRA_FILENAME, playlistUrl);
	    intent.putExtra(Podcast_1609617696_75e3e6d281_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}

	public static String getActionPrefix() {
	    return PREFIX_SERVICE;
	}

    public Podcast_1609617696_75e3e6d281_PlaylistManager() {
        super("Podcast_1609617696_75e3e6d281_PlaylistManager");
    }

    private final static String STATUS_PREFS_NAME = PREFIX_MY_CA + "PlaylistManager";
    private final static String STATUS_PREF_KEY = "STATUS";
    
    @Override
	public void onCreate() {
	    super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * While saving, the loader field holds the saver, so it is left alone. Otherwise a pending or
     * running loader is marked CANCELLED, and a live expander is cancelled, before the service
     * ends.
     */
    @Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
			    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends the job at once with ERROR_LOADING. broadcastError
                // reads the status field, so setStatus must come first.
                if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);                	
                	broadcastError(filename, null);
                    return;
                }
                
    			Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
    			// Cancellation from any of the three sources wins over the result: even a playlist
    			// that did load is reported as CANCELLED_LOADING instead of being broadcast as
    			// loaded.
    			if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
    	        	broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                	broadcastPlaylistLoaded(playlist, filename);
                } else {
                	// The broadcast carries the status that loadPlaylist left behind, such as
                	// NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why nothing loaded.
                	broadcastPlaylistNotLoaded(status, filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
    			// Expansion starts from whatever playlist was last loaded, expanded or set.
    			// Reading it once into a local keeps it fixed for this job even if the static
    			// field changes meanwhile.
    			Playlist basePlaylist = lastPlaylist;
		    	Playlist playlist = null;
        		if (basePlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                    return;
        		}
        		String basePlaylistUrl = basePlaylist.id;
        		// All four ids must name string arrays. They are handed to expand together.
        		final int	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), 
        					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), 
        					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
        		            trackTypeResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);    			
    			if (cancelRequested) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, basePlaylist.id);
		        	return;
    			} else {
    				Resources res = getResources();
    				if (res != null) {
    					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
    					if (expander != null) {
    						// A missing resource extra leaves its id at 0. getStringArray throws
    						// Resources.NotFoundException for an id that names no array, and this
    						// method does not catch it.
    						String[] files = res.getStringArray(filesResId);
    						String[] titles = res.getStringArray(titlesResId);
    						String[] descriptions = res.getStringArray(descriptionsResId);
    						String[] trackTypes = res.getStringArray(trackTypeResId);
    						Playlist.PlaylistExpander currentExpander = expander;
    						// The base playlist's id and title go to the constructor. Its
    						// description, image, author and category are copied onto the expander
    						// before the four arrays are handed to expand.
    						currentExpander.description = basePlaylist.description;
    						currentExpander.imageUrl = basePlaylist.imageUrl;
    						currentExpander.author = basePlaylist.author;
    						currentExpander.category = basePlaylist.category;
    						playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
    					}
    				}
    			}
    			// A cancel that arrived through onStartCommand while expand was running is caught
    			// here, after the build, so a cancelled expansion is never broadcast as expanded.
    			if (expander != null && expander.isCancelled()) {
    	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        	broadcastError(null, basePlaylistUrl);
    	        	return;
    			}
    			if (playlist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        	broadcastError(null, basePlaylistUrl);
    				return;
    			}	
    			// Order matters here. The status is EXPANDED before AudioService is told and
    			// before the broadcast stores the playlist in lastPlaylist. Saving comes last and
    			// works on the expanded playlist passed in directly.
    			setStatus(PlaylistStatus.EXPANDED);
    			AudioService.onPlaylistExpanded(playlist);
               	broadcastPlaylistExpanded(playlist, basePlaylistUrl);
    			if (saveAfterExpanding) {
                	savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
             final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves lastPlaylist; if nothing has been loaded, expanded or set yet,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Wraps the playlist in a new loader kept in the loader field and writes it with loader.save.
     * Success sets SAVED and broadcasts the filename; an IOException sets ERROR_SAVING and
     * broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);                	
        	broadcastError(filename, null);
            return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
    	try {
    		if (loader == null) {
                return;
    		}
    		loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
        	broadcastPlaylistSaved(filename);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);                	
        	broadcastError(filename, null);
            return;
    	}
    }
    
    /**
     * Returns the playlist only when the stored copy loads, is neither cancelled nor failed, and
     * is young enough. Otherwise it returns null, and the status set here says why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
		loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
		if (loader != null) {
		    try {
				// now is taken before the load, so the age is measured against the moment loading
				// started.
				final long now = System.currentTimeMillis();
		        loader.load(this, filename);
		        if (loader.isCancelled() || loader.hasFailed()) {
		            setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
		            return playlist;
		        }
			    // With a one-day limit of 86400000 ms: a copy stamped 90000000 ms before now is
			    // STALE, one stamped 3600000 ms before is FRESH, and one stamped in the future
			    // gives a negative age and is also STALE.
			    long playlistAge = now - loader.timestamp;
				if (maxAgeMillisec > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisec)) {
		        	setStatus(PlaylistStatus.STALE);
		        	return playlist;
			    }				    	
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the fresh playlist here, before onHandleIntent broadcasts
				// it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, NOT_FOUND, apart from other I/O errors,
				// which become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    /**
     * These checks read the status from SharedPreferences rather than the service field, so any
     * component with a Context can ask, even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
       
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences stats = wrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored key the result is UNKNOWN. A stored string that is not a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        return stats == null || !stats.contains(STATUS_PREF_KEY) ? defaultStatus : PlaylistStatus.valueOf(stats.getString(STATUS_PREF_KEY, defaultStatus.name()));
    }

	/**
	 * Every status change goes through here, so the field that broadcastError and onDestroy use
	 * matches the stored copy that readStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
    	final SharedPreferences stats = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (stats != null) {
	        final SharedPreferences.Editor statEdit = stats.edit();
	        if (statEdit != null) {
		        statEdit.putString(key, value.name());
		        // commit writes synchronously before returning, so a readStatus call right after
		        // sees the new value.
		        statEdit.commit();
	        }
        }
    }
	
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
        	// The playlist is stored in lastPlaylist before the broadcast is sent, so a receiver
        	// that calls getCurrentPlaylist gets it.
        	lastPlaylist = playlist;
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
        }
    }	
	
	private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
        final Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistExpanded(Playlist playlist, String basePlaylistUrl) {
        if (playlist != null) {
            final Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
        	// As with the loaded broadcast, lastPlaylist is set before sending, so later saves and
        	// expands use the expanded playlist.
        	lastPlaylist = playlist;
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
        }
    }	
	
	private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Always reports the current status field, so callers set the status first. The filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String basePlaylistUrl) {
        final Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (basePlaylistUrl != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistUrl);
	    }
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Runs on the main thread when the intent arrives, before IntentService queues it, so a cancel
	 * reaches a job that onHandleIntent is still running. cancelRequested is never reset, so later
	 * load and expand jobs on this instance also end as cancelled. super still queues the CANCEL
	 * intent, which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
				this.cancelRequested = true;
                if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
    			    expander.cancel();
                }
				stopSelf();
		    }
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
