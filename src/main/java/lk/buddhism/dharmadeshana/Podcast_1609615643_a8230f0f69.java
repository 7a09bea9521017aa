package lk.buddhism.dharmadeshana;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import lk.buddhism.dharmadeshana.AudioService.PlaybackState;
import lk.buddhism.dharmadeshana.CacheItem.CacheState;
import lk.buddhism.dharmadeshana.Playlist.PlaylistSource;
import lk.buddhism.dharmadeshana.Playlist.RepeatMode;
import lk.buddhism.dharmadeshana.Playlist.ShuffleMode;

/**
 * Row clicks arrive through onItemClick, long-press menus are filled by populateContextMenu and
 * answered in onContextItemSelected, and the transport buttons reach onClick.
 */
public class Podcast_1609615643_a8230f0f69 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
	/**
	 * When false, populateContextMenu offers neither download entry (groups 11 and 12) for remote
	 * tracks; being static, the value is shared by every instance of this screen.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	/**
	 * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected; while a flag
	 * is false the selection is consumed without starting the ringtone flow.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Gates both the share entry (group 4) in the row context menu and its handling in
	 * onContextItemSelected.
	 */
	private boolean shareEnabled = true;
	/**
	 * When true the toolbar share action is forced visible with its icon; otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareMenuVisible = true;
	
	private AudioService audioService;
    /**
     * serviceBound is set only by the connection callback, while serviceStarting is raised before
     * bindService is called; onStart and playTrack check both so a bind in flight is not repeated,
     * and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * The same pairing for the cache service: audioCacheStarted marks the start-and-bind issued in
     * onStart, audioCacheBound a connection that has arrived.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Flipped on each tick of uiTicker to toggle the time label.
	 */
	private boolean blinkVisible = false;
	private final Handler mainHandler = new Handler();
	
    /**
     * Holds only the most recently started sync task; each trigger replaces it with a new one, and
     * onStop cancels whichever is held.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Contents of the track info dialog, filled by showTrackInfo, written in onSaveInstanceState
     * and read back in onCreate, so a rebuilt dialog shows the same text and scroll offset after
     * recreation.
     */
    int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

    private String statusText;
    /**
     * The track whose info is being fetched and the task fetching it while the patience dialog is
     * up; showTrackInfo and the dialog's cancel listener clear both, and a restored pendingTrack
     * makes onCreate load the playlist with a zero maximum age.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream uri in hasNewBadHtml; when the two are equal, the patience dialog
     * shows the info without a fetch. Saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be filled; the dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set from Playlist.isExpandable in onCreate and saved across recreation; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When still true after the audio service connects, track 0 is played once; onCreate sets it
     * false.
     */
    private boolean autoPlayPending;
    
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
	
	/**
	 * refreshMenuItem exists only when needRefresh put a refresh action in the menu; refreshing
	 * records a spinner request made before that item existed, so onCreateOptionsMenu can replay
	 * it.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshing;
	private boolean needRefresh;
    
    private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayMode streamMode = PlayMode.STREAM;
	
    private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private View trackInfoView;
	private Toast toast = null;
	
	/**
	 * Last swatch other than -1 passed to onToolbarSwatchReady.
	 */
	private int toolbarSwatch;
    /**
     * -1 until onCreate fills it from ActivityUtils.getAppId; it is passed to
     * ActivityUtils.getAppName for the fallback share text.
     */
    int accentColor = -1;
	/**
	 * Request code 1, 2 or 3 and the row index of a ringtone-type action, kept across the confirm
	 * dialog, the system settings screen and the permission prompt; -1 means nothing is pending,
	 * and each result path resets both to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track to start once the playlist and audio service are both ready, or -1 for none; it comes
	 * from the launching intent's AutoPlayTrack extra or from saved state.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheContract cacheListener;
	
	/**
	 * Connection for the playback service. On connect it reconciles the service's playlist with
	 * this screen's, starts a cache sync, runs any pending autoplay and refreshes the menu.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service rather than the service itself, so the
            // service is read through serviceReference on every connect.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            
            // Both must be present; when the playlist has not loaded yet this block is skipped,
            // and the later PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast does the hand-over
            // instead.
            if (playlist != null && audioService != null) {
                Playlist playlistOnService = audioService.getPlaylist();
                if ((playlistOnService == null) || (playlistOnService.size() == 0)) {
            		// the service has no playlist or an empty playlist, so give it ours
					audioService.setPlaylist(playlist);
                	// Player type 2 is the value this screen sets on the service each time it
                	// hands over its playlist, and it also sends 2 as PLAYER_TYPE in its intents.
                	audioService.playerType = 2;
                	audioService.setActive(true);
                }
                else {
                	// When the service holds some other non-empty playlist, the service is left as
                	// it is, so playback of that list continues and the current-track menu item
                	// stays hidden.
                	if (playlist.isSamePlaylist(playlistOnService)) {
                    	// these are the same playlist
                		// replace ours with the one from the service, so the audio item objects will be the same
                		playlist = playlistOnService;
                		audioService.playerType = 2;
                		audioService.setActive(true);
                		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                		if (adapter != null) {
                		    adapter.setPlaylist(playlistOnService);
                		}
                	}
                }
                // The sync runs after every connect because the service's current item and play
                // state can only be read from here on.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit autoPlayTrack wins over autoPlayPending, and both are cleared so
                // that autoplay fires at most once per launch. As in updateAdapter, the track
                // starts only when the service is stopped, or paused on another list.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentSoundService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrentSoundService)) {
                        playTrack(autoPlayTrack);
                    }
		        	autoPlayTrack = -1;
		        	autoPlayPending = false;
                }
                else {
                	if (autoPlayPending) {
                		playTrack(0);
                		autoPlayPending = false;
                	}
                }
            }
            // onPrepareOptionsMenu decides the current-track item's visibility from audioService,
            // which has only just been set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the audio connection: the service is read through
            // serviceReference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            
        	// make sure we are using the right cache file for this activity
        	audioCacheService.switchTo("audio_cache.dat");
        	// A LOADED broadcast for either of these two file names makes
        	// AudioCacheServiceReceiver start a fresh CacheSyncTask.
        	audioCacheService.loadIfNotFound("Podcast_1609615643_a8230f0f69_cache.dat");
        	// setActive is called only when the audio service is playing this screen's list.
        	if (audioService != null && playlist != null) {
            	// in case we're playing the current item now and we have a cache service again
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            		audioService.setActive(true);
            	}
        	}
        	// The adapter may not exist yet; in that case updateAdapter passes the cache service
        	// when it builds the adapter.
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null) {
        	    adapter.setCacheService(audioCacheService);
        	}
    			
    		// Sync again now that cache records can be read; a task started earlier by the audio
    		// connection skips all work while the cache service field is still null.
    		cacheSyncTask = new CacheSyncTask();
    		if (cacheSyncTask != null) {
    			cacheSyncTask.execute();
    		}
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // audioCacheService itself stays set until onStop, which clears it after unbinding.
            audioCacheBound = false;
            cacheListener = null;
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setCacheService((AudioCacheContract)null);
        	}
        }
    };
    
    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    		
    		// Every broadcast is ignored unless the service is playing this screen's playlist, so
    		// events from another list's playback don't touch this list's rows, seek bar or title.
    		if (!isPlayingPlaylist()) {
    			return;
    		}
    		
    		if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
				intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
		        // The whole list is redrawn, since any row may be the one whose state changed.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		          	adapter.notifyDataSetChanged();
		        }
			}
    		else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
    			// The bar and the time label both take the SEEK_POSITION extra, 0 when it is
    			// missing; the label view is looked up once and then reused.
    			if (seekBar != null) {
    				int seekPosition = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                    	currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
    			}
    		}
    		else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    		}
    		else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {

	        }
    		else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String error = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
	        }
        }
    }
	
	// ASyncTask class to sync the cache state with the playlist
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask() {
        }

    	/**
    	 * Runs off the main thread and returns true when any cache record changed, so
    	 * onPostExecute redraws the list only then. With an audio service it also copies the
    	 * current item's play state into its cache record; without one it only reconciles records
    	 * with files on disk. Each trigger (either connection, or a LOADED broadcast) creates a
    	 * new task, and onStop cancels the latest one.
    	 */
    	@Override
        protected final Object doInBackground(Object[] params)
            {
            	boolean changed = false;
            	// The field is read once into a local, so the loop keeps using one instance even
            	// when onStop sets the field to null while the task runs.
            	final AudioCacheService audioCacheService = Podcast_1609615643_a8230f0f69.this.audioCacheService;
            	
            	if (playlist != null && audioCacheService != null)
            	{
            		// When storage isn't available, every isFileCached test below is false: kept
            		// records lose their keep flag and DOWNLOADED records are reset to NONE.
            		boolean useCacheDir = StorageUtils.isStorageAvailable();
                	// Controls whether records in QUEUED state get a download request during this
                	// pass.
                	boolean downloadQueued = StorageUtils.isAutoDownloadEnabled();
                	
                	AudioItem currentItem;
                	boolean isCorrectSoundService;
                	
                	if (audioService != null) {
                		isCorrectSoundService = playlist.isSamePlaylist(audioService.getPlaylist());
                		// When the service plays another list, isCurrentItem has no effect below,
                		// because each use of it is paired with isCorrectSoundService.
                		currentItem = (isCorrectSoundService ? audioService.getCurrentItem() : AudioItem.empty());
                		               		
                    	int trackCount = playlist.size();
                		// Cancellation is checked once per track, so a cancel stops the pass at
                		// the next track.
                		for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                			AudioItem track = playlist.getItem(i);
                			if (track != null) {
		                        String uri = track.uri;
		                        boolean isCurrentItem = track.isSameAs(currentItem);
		                        
		                        // is this file cached?
		                        if (audioCacheService.isCached(uri)) {
			                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
			                        // Example: a kept record with an empty file name loses its
			                        // keep flag, because the file test needs a non-empty name
			                        // whose file exists in the cache directory.
			                        if (cacheItem.keep) {
			                        	// Keep = true means this item is or was in cache dir when marked for keeping
			                        	// if it's no longer there, clear the Keep flag
			                        	boolean isFileCached =
			                        			(useCacheDir && (audioCacheService != null &&
				        			                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
				        			                    new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));
			                        	if (!isFileCached) {
            		                        audioCacheService.setKeep(uri, false);
            		                        changed = true;
			                        	}
			                        }
			                        else {
			                        	// Example: a downloaded record without the keep flag whose
			                        	// file still exists gets the flag set; if the file is gone
			                        	// the record drops to NONE. Either way the pass counts as
			                        	// changed.
			                        	if (cacheItem.state == CacheState.DOWNLOADED) {
			                        		// Keep = false means this item was not in cache dir when downloaded
			                    			// if it is now in cache dir, set the Keep flag
				                        	boolean isFileCached =
				                        			(useCacheDir && (audioCacheService != null &&
					        			                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
					        			                    new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));
				                        	if (!isFileCached) {
        			                        	// if not, remove from cache database
	                        		            audioCacheService.setStatus(uri, CacheState.NONE);
	                        	            }
				                        	else {
				                        		// otherwise set the keep flag
				                        		audioCacheService.setKeep(uri, true);
			                        		}
		                                	changed = true;
			                        	}
			                        }
			                        
			                        CacheState state = cacheItem.state;
			                        // A QUEUED record gets a download request only for remote
			                        // tracks that aren't live streams; this step does not mark the
			                        // pass as changed.
			                        if (downloadQueued && state == CacheState.QUEUED) {
			                        	// if this item is pending download and the preference is on,
			                        	// cache it
			                        	if (track.isRemote() && !track.type.isLiveStream()) {
				                        	audioCacheService.requestDownload(track.uri, false);
			                        	}
			                        }
			                        else {
				                        // A PLAYING or STREAMING state left on a record that is no
				                        // longer the service's current item of this list becomes
				                        // STOPPED.
				                        if ((state == CacheState.PLAYING) ||
				                        	(state == CacheState.STREAMING)) {
				                        	// if we're no longer playing or streaming this item, set the status to stopped
				                        	if (!isCorrectSoundService || !isCurrentItem) {
                    		                    audioCacheService.setStatus(uri, CacheState.STOPPED);
				                                changed = true;
				                        	}
				                        }
			                        }
		                        }
		                        
	                			// This runs even when the uri had no cache record. A playing item
	                			// becomes STREAMING or PLAYING depending on the service, a paused
	                			// one PAUSED; any other service state leaves the record untouched.
	                			if (isCorrectSoundService && isCurrentItem) {
	                				if (audioService.isPlaying()) {
	                		            if (audioService.isStreaming()) {
		                                    audioCacheService.setStatus(uri, CacheState.STREAMING);
	                		            }
	                		            else {
		                            	    audioCacheService.setStatus(uri, CacheState.PLAYING);
	                		            }
	                                    changed = true;
	                				}
	                				else if (audioService.isPaused()) {
		                                audioCacheService.setStatus(uri, CacheState.PAUSED);
	                                    changed = true;
	                				}
	                			}
                			}
                		}
                	}
                	else {
	                	// Without a service only the keep-flag and downloaded-file checks run;
	                	// play states are left as they are.
	                	int trackCount = playlist.size();
                		for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                			AudioItem track = playlist.getItem(i);
                			if (track != null) {
	                			String uri = track.uri;
	                			// is this file cached?
	                			if (audioCacheService.isCached(uri)) {
			                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
			                        if (cacheItem.keep) {
	                        			// cache item is marked as Keep.
			                        	// if the file is for sure not downloaded, reset cache item
			                        	// to not Keep and let the media player try to fetch item when needed
			                        	boolean isFileCached =
			                        			(useCacheDir && (audioCacheService != null &&
				        			                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
				        			                    new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));
		                                if (!isFileCached) {
		                                   audioCacheService.setKeep(uri, false);
		                                   changed = true;
		                                }
			                        }
			                        else {
			                        	if (cacheItem.state == CacheState.DOWNLOADED) {
			                        		// cache item is not marked as keep
			                        		// if it is in cache dir, set the keep flag
	                        		        boolean isFileCached =
	                        			        (useCacheDir && (audioCacheService != null &&
		                        			        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
		                        			        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));
	                        	            if (!isFileCached) {
        			                            // if not, remove from cache database
	                        		            audioCacheService.setStatus(uri, CacheState.NONE);
	                        	            }
	                        	            else {
	                        		            // otherwise set the keep flag
	                        		            audioCacheService.setKeep(uri, true);
                                            }
            	                            changed = true;
			                        	}
			                        }
	                			}
                			}
                		}
                	}
            	}
            	
                return changed;
            }

        @Override
        protected final void onCancelled()
            {
            }

        @Override
        protected final void onPostExecute(Object result)
            {
            	// The Boolean comes from doInBackground's return; a cancelled task skips the
            	// redraw.
            	Boolean changed = (Boolean)result;
            	
            	if (!isCancelled() && changed) {
	                if (recyclerView != null) {
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                    	adapter.notifyDataSetChanged();
	                    }
	                }
            	}
            }
    }

    // implement blinking time cursor
	private BlinkTimer uiTicker = new BlinkTimer(new Runnable() {
		// Each run flips the time label between visible and invisible; nothing happens until the
		// label has been looked up.
		@Override
		public final void run() {
			if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service position, writes it to the seek bar and time label, then posts itself
	 * again on the seek bar one second later while the service is playing. It stops when playback
	 * stops or when the service or seek bar is null; onStop nulls the seek bar. A position of -1
	 * is passed to the bar as is and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null || seekBar == null) return;
			int current = audioService.getPosition();
			if (current != -1) {
				seekBar.setProgress(current);

                if (currentTimeView == null) {
                	currentTimeView = (TextView)findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatMillis(current));
                }
			}
			else {
				seekBar.setProgress(current);

                if (currentTimeView == null) {
                	currentTimeView = (TextView)findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * PendingIntent.getService with flags 0 returns an existing PendingIntent when one matches the
	 * same action, component and request code, because extras are not compared; callers therefore
	 * pass a fresh request code so each keeps its own track index.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int item, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, item, title), 0);
    }

    /**
     * The play intent names the track, player type 2, the playlist id when there is a playlist,
     * the manager's action prefix and an optional title. It also carries a second PendingIntent
     * that starts the manager's load of this screen's saved playlist file, created with a request
     * code from RequestCodes.next().
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int item, String title) {
        Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY",
                null, context, AudioService.class);
        playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", item);
        playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1609615643_a8230f0f69_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", title);
        }

        Intent loadIntent = Podcast_1609615643_a8230f0f69_PlaylistManager.loadIntent(context,
                "Podcast_1609615643_a8230f0f69_playlist.json");
        playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Builds "title (album, artist, date) uri", leaving out each missing part and the whole
     * bracket when all three are missing. For example, title "Talk" with artist "Monk" and no
     * album or date gives "Talk (Monk) <uri>". With no title the text is just the uri. The result
     * is passed through the listening_to string only when it is non-empty.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String dateString = item.date;
                Date date;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasDate = (dateString != null) && (dateString.length() > 0);
                if (hasAlbum || hasArtist || hasDate) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasDate) {
                            date = DateParser.parse(dateString);
                            title = title + ", " +
                                    DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else {
                        if (hasArtist) {
                            title = title + artist;
                            if (hasDate) {
                                date = DateParser.parse(dateString);
                                title = title + ", " +
                                        DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        else {
                            if (hasDate) {
                                date = DateParser.parse(dateString);
                                title = title +
                                        DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    title = title + ")";
                }
                shareText = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else {
                // With no title the uri is used alone; when it is empty too the result stays
                // empty, and both callers then share the app-name text instead.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        if (shareText.length() > 0) {
            // Wrapping happens only for non-empty text, so an empty result reaches the callers
            // unchanged.
            shareText = getString(R.string.listening_to, shareText);
        }
        return shareText;
    }

    /**
     * Stores the request code and track first, because the dialog and permission callbacks finish
     * later and read them from the fields. With permission already granted, codes 1, 2 and 3 run
     * setRingtone with types 1, 2 and 4 at once; for example code 3 for row 5 calls setRingtone(5,
     * 4), named as the alarm sound. Any other code does nothing, and the pending fields are
     * cleared.
     */
    private void checkStoragePermission(int requestCode, int track) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = track;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// We don't have permission to access external storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write the permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request the permission
							ActivityCompat.requestPermissions(Podcast_1609615643_a8230f0f69.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					} }, new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1; } });
            }
            else {
				// The answer comes back in onRequestPermissionsResult, which maps the same codes
				// to ringtone types and clears the pending fields.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
   			// Returning here leaves both pending fields set until a result arrives.
   			return;
		}

		// Permission has already been granted
		switch (requestCode) {
		case 1:
			setRingtone(pendingTrackIndex, 1);
			break;
		case 2:
			setRingtone(pendingTrackIndex, 2);
			break;
		case 3:
			setRingtone(pendingTrackIndex, 4);
			break;
		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

    // load the playlist (start the playlist manager service)
    private void schedulePlaylistLoad(long maxAgeMillis) {
        // Asks the playlist manager to load this screen's saved playlist file with the given
        // maximum age; callers pass one day (24*60*60*1000 = 86,400,000 ms) or 0. The reply is a
        // PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which makes the receiver expand the
        // playlist from resources.
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager.action.LOAD",
                null, this, Podcast_1609615643_a8230f0f69_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                "Podcast_1609615643_a8230f0f69_playlist.json");
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant; cancelListener
     * covers dismissal by back or an outside touch, so callers reset their state in both.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Task callbacks may arrive off the main thread, so the dialog work is posted to mainHandler.
     * The pending fields are cleared first, so a later cancel of the patience dialog no longer
     * targets a finished task.
     */
    private void showTrackInfo(AudioItem track, DownloadResult download) {
        pendingTask = null;
        pendingTrack = null;
        final AudioItem item = track;
        final DownloadResult result = download;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PATIENCE);
                    String trackInfo = "";
                    // Without a usable result only the track title is shown. Otherwise the song
                    // title is appended after two line separators, so "Talk" and "Live set" give
                    // "Talk", a blank line, then "Live set", and the online state, listener counts
                    // and bitrate fill the shoutcast section, one per line.
                    if ((result == null) || (result == DownloadResult.empty())) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String cr = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0 ?
                                item.title + cr + cr + result.getSongTitle() : item.title);
                        trackInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +  cr
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + cr
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + cr
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + cr
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = trackInfo;
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; a saved offset applies only to a
                    // dialog rebuilt after recreation.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while it is true; the patience dialog has already been removed
                    // above.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml. With lastBadHtml "a" and uri
     * "a" the answer is false, and the patience dialog then shows the info without fetching; a
     * null uri also gives false.
     */
    private boolean hasNewBadHtml(final String uri) {
        if ((uri != null) && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Explains the need first; on OK it opens the system screen that grants write-settings to this
     * package, with request code 50, and onActivityResult picks the flow up again from there.
     * Cancel or dismissal clears the pending fields.
     */
    private void requestWriteSettings(int action, int track) {
        pendingPermissionRequest = action;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    } }, new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1; } });
    }

    /**
     * The value is kept in statusText so it can be saved and restored. The title view is looked up
     * lazily and cached; playTrack and onStop reset that cache to null so the next call looks it
     * up again.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

	/**
	 * Applies the mode to the service and the local playlist, stores its enum name under
	 * REPEAT_MODE in the preferences file named here, and shows message in a toast only when it is
	 * non-empty. commit writes synchronously on the calling thread. One Toast instance is reused,
	 * so rapid taps replace its text rather than stacking toasts.
	 */
	private void setRepeatMode(final RepeatMode mode, String message) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
        // save to preferences
        SharedPreferences preferences = getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
		    if (message != null && message.length() > 0) {
			    if (toast == null) {
				    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			    }
			    if (toast != null) {
				    toast.setText(message);
				    toast.show();
			    }
            }
	    }
    }

    /**
     * Marks the index current in the playlist, then reads the track from the adapter; without an
     * adapter, a track or the service nothing is started, though the current index has already
     * moved. Otherwise the service takes this playlist and gets a play intent for the index.
     */
    private void playTrack(final int item) {
    	if (playlist != null) {
            playlist.setCurrentIndex(item);
        }
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track;
    	if (adapter != null) {
    	    track = (AudioItem)adapter.getItem(item);
    	}
    	else {
    	    track = null;
    	}
        	
        if (track != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.playerType = 2;
        	audioService.setActive(true);
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", item);
	        // seek to the last saved position in this track
	        if (audioCacheService != null) {
	        	int seek = audioCacheService.getProgress(track.uri);
	        	if (seek >= 0) {
	        		intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seek);
	            }
	        }
	        startService(intent);
			// Forces setStatusText to look the title view up again.
			titleView = null;
	        // The play intent doubles as the bind intent when the service isn't bound yet;
	        // serviceStarting stops onStart from binding a second time.
	        if (!serviceBound) {
	        	// bind the audio service if it isn't bound yet
		        serviceStarting = true;
	        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	        }
        }
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream, showing a long toast when a check fails. The item, the
	 * playlist folder and the type go to SetRingtoneService, whose result broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int track, int type) {
    	if (isExternalStorageMounted())
    	{
    		if (playlist != null) {
        		AudioItem item;
        		item = (playlist.isValidIndex(track) ? playlist.getItem(track) : null);
        		if (item != null) {
        			if (item.type.isLiveStream()) {
            			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
            					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            			return;
        			}
        			if (!isNotVoiceCapable() && (type == 1)) {
            			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
            					Toast.LENGTH_LONG).show();
            			return;
        			}
            		
        			Intent intent = new Intent(this, SetRingtoneService.class);
            		intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", item);
            		intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            		intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", type);
            		startService(intent);
        		}
        		else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	}
        	else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
    	} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
	}
    
    /**
     * Maps the ringtone types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException. Every setRingtone call in this class passes one of those three
     * values.
     */
    private String getSoundTypeName(int type) {
    	switch (type) {
    	case 1:
    		return getString(R.string.ringtone);
    	case 2:
    		return getString(R.string.notification_sound);
    	case 4:
    		return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    	}
    }
    
	private static String eventKey() {
		return ("Podcast".toLowerCase() + "_event");
	}

    /**
     * Publishes an expander-built playlist as the manager's current one, then sends EXPAND with
     * the four resource arrays (files, titles, descriptions, track types) and the save file name,
     * with SAVE_AFTER_EXPANDING set. The spinner shown here is hidden by the PLAYLIST_EXPANDED
     * broadcast or by an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast_1609615643_a8230f0f69_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast_1609615643_a8230f0f69/podcast_playlist_6";
		expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69_Episode";
		Podcast_1609615643_a8230f0f69_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1609615643_a8230f0f69_track_files);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1609615643_a8230f0f69_track_titles);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1609615643_a8230f0f69_track_descriptions);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1609615643_a8230f0f69_track_types);
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
				"Podcast_1609615643_a8230f0f69_playlist.json");
		intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

    /**
     * Creates the adapter on the first call with the current playlist and cache service, which may
     * be null, and afterwards swaps both into the existing adapter. It then restores the saved
     * scroll position and runs any pending autoplay.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            // we haven't run through onCreate yet
            return;
        }
        if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast_1609615643_a8230f0f69));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        // Autoplay starts only when the service is stopped, or paused on another list; for
        // example, with another list playing nothing starts, yet autoPlayTrack is still cleared,
        // so the request is used up at the first chance.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentSoundService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentSoundService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else {
                // With no explicit track and no pending flag there is nothing to do.
                if (!autoPlayPending) return;
                boolean isCurrentSoundService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentSoundService)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

	private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
		return shuffleMode;
	}

	/**
	 * Reads the row saved as listIndex in this activity's preferences, 0 by default, and scrolls
	 * to it.
	 */
	private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
        	int firstVisibleItemPos = preferences.getInt("listIndex", 0);
        	// restore the list position
    		if (layoutManager != null) {
	    		layoutManager.scrollToPosition(firstVisibleItemPos);
    		}
        }
	}

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (for example an empty
     * list), together with the playlist's playback state name and current index. Runs in onPause
     * and before a manual refresh.
     */
    private void saveScrollPosition() {
        // save the current scroll position
    	if (layoutManager != null) {
            int firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPos == -1) {
				firstVisibleItemPos = 0;
			}
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPos);
            	    if (playlist != null) {
            		    editor.putString("playerState", playlist.playbackState.name());
            		    editor.putInt("currentTrack", playlist.getCurrentIndex());
            	    }
            	    editor.commit();
                }
            }
        }
    }
    
    /**
     * True only when the service and the playlist both exist and the service is playing this
     * playlist.
     */
    private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
    
    /**
     * From API 23 on, changing system settings needs the user grant checked by
     * Settings.System.canWrite; earlier versions allow it without one.
     */
    private boolean canWriteSettings() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		return Settings.System.canWrite(this);
    	}
    	return true; // automatically permitted in lower versions
    }

    private boolean isNotVoiceCapable() {
    	TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
	
	/**
	 * Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
	 */
	private static boolean isExternalStorageMounted(){
    	String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
    }
    
    /**
     * Without a menu item yet, the request is stored in refreshing and replayed by
     * onCreateOptionsMenu; once the spinner is shown the flag is cleared.
     */
    private void showRefreshSpinner() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		refreshing = false;
    	}
    	else refreshing = true;
    }
	
    /**
     * Clears refreshing even when no menu item exists, so a spinner requested before the menu was
     * built is not shown later.
     */
    private void hideRefreshSpinner() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	refreshing = false;
    }

    // hand the new playlist to the audio service, keeping the service's current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds no playlist,
        // the new one is handed over as it is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playlistOnService = audioService.getPlaylist();
            if (playlistOnService != null) {
                Playlist.prepare();
                // If the service holds a list that doesn't match the current one, it is updated
                // only when it is the same playlist as the new one, otherwise the method returns;
                // when it does match, the index step is skipped and only the play state is copied.
                if (!playlistOnService.matches(playlist)) {
                    if (!playlistOnService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // these are the same playlist
                    // replace theirs with ours
                    int currentTrack = playlistOnService.getCurrentIndex();
                    // The service's index is kept only while it still points at the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item, then by uri. Example: the service plays the item at index 3, and the
                    // reloaded list has one new episode at the top; indexOf gives 4, and 4 becomes
                    // current.
                    if ((currentTrack == -1) || !AudioItem.areSame(playlistOnService.getItem(currentTrack), audioService.getCurrentItem())) {
                        // see if we can get the same item from the new playlist
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrack = newPlaylist.indexOf(currentTrackItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's play state is copied into the new list, which populateContextMenu
                // reads as playlist.playbackState.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Receives the playlist manager's results, registered from onStart to onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old one; it is also true when the service has no list at
                // all.
                final boolean wasPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1609615643_a8230f0f69_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // A loaded list gets repeat off and the mode from getShuffleMode before it is
                    // synced to the service and shown.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // Only this branch saves; the expand request already carries
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // the service was playing our playlist, give it the new one
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED apart from the save, followed by hiding the
                // spinner.
                final boolean wasPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1609615643_a8230f0f69_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // the service was playing our playlist, give it the new one
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager had no playlist to return.
                hideRefreshSpinner();
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING is acted on, by hiding the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts, registered from onStart to onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // a change was made to the cache state. update the UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // The toast is shown only when the deleted uri belongs to this playlist.
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUri(fromUri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast_1609615643_a8230f0f69.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                // file containing metadata has been loaded. check the cache(s) against playlist
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // Only the shared cache file and this screen's own file trigger a resync, the two
                // names selected in the cache connection and in onStart.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast_1609615643_a8230f0f69_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    // refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                // Empty messages are skipped.
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast_1609615643_a8230f0f69.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered from onStart to onStop for the ringtone service's result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Negative indexes are ignored. The playlist is published through the manager before the
     * episode screen for that index is launched, and the launch is handed to
     * AdManager.showInterstitial wrapped in an IntentLauncher. FLAG_ACTIVITY_CLEAR_TOP brings an
     * episode screen already in this task to the front, closing the activities above it.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        Intent intent = new Intent(this, Podcast_1609615643_a8230f0f69_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1609615643_a8230f0f69_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id, which
     * onContextItemSelected switches on: 11 download and play, 12 download, 13 cancel download, 14
     * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete and 4 share. Every entry except
     * share needs the cache service.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isCurrentSoundService = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                // A row is current only when the service plays this list and the playlist's
                // current index is that row.
                boolean isCurrentItem = isCurrentSoundService && playlist.isCurrentIndex(position);

                // Remote tracks without a local or cached file get download and stream entries;
                // other tracks get play controls and, when a file exists, delete. Example: an
                // uncached remote row in state NONE that isn't current shows download and play,
                // download and stream, plus rewind when its saved progress is above 0.
                if ((item != null) && item.isRemote() && !item.isLocalFile() &&
	                !audioCacheService.hasFile(item.uri)) {
                    if (downloadsEnabled) {
                        CacheState state = audioCacheService.getStatus(item.uri);
                        // No download entries while the track is queued, downloading, downloaded
                        // or playing; download-and-play is also left out while it streams.
                        if ((state != CacheState.QUEUED) && (state != CacheState.DOWNLOADING) &&
                                (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING)) {
                            if (audioCacheService.getStatus(item.uri) != CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.uri) == CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheState state = audioCacheService.getStatus(item.uri);
                    if ((state != CacheState.STREAMING) && (state != CacheState.DOWNLOADING) &&
                            (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING)) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause needs the row to be current and playing; stop needs it playing or
                    // paused, and adds rewind when the position is past 0.
                    if (isCurrentItem && audioService.isPlaying()) {
	                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
	                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
	                    	menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
			        // Uses the state copied into the playlist rather than asking the service.
			        PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is current and playing; pause while playing
                    // or preparing; stop in any state except Stopped.
                    if (!isCurrentItem || state != PlaybackState.Playing) {
	                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentItem) {
                        if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing)) {
	                    	menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != PlaybackState.Stopped) {
	                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
	                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if ((item != null) && audioCacheService.hasFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            
            if (shareEnabled) {
		        menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

	/**
	 * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PATIENCE = 3;
	
	/**
	 * Builds each dialog once per id; showDialog reuses the built dialog until removeDialog
	 * discards it, after which the next showDialog calls this again. The info dialog's view is
	 * kept in trackInfoView for onPrepareDialog to fill.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
        switch(id) {
        case DIALOG_TRACK_INFO:
        	LayoutInflater inflater = LayoutInflater.from(this);
        	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        	d = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					// OK and cancel both clear showingTrackInfo, which onSaveInstanceState stores.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
        	break;
        case DIALOG_PATIENCE:
            ProgressDialog progress = new ProgressDialog(this);
            d = (Dialog)progress;
            
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the patience dialog interrupts the running fetch and discards the dialog
            // so the next showDialog builds a new one; with no task pending the dialog just
            // closes.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	@Override
            	public final void onCancel(DialogInterface dialog) {
            		if (pendingTask != null) {
            			pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_PATIENCE);
            		}
            	}
            });
        	break;
        default:
        	d = super.onCreateDialog(id);
        	break;
        }
        
        return d;
    }
	
	/**
	 * Called before each showing of a managed dialog. For the info dialog it copies the stored
	 * fields into the view; for the patience dialog it starts fetching the info of pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
        switch(id) {
        case DIALOG_TRACK_INFO:
        	if (showingTrackInfo) {
        		if (trackInfoView != null) {
	        		TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
	        		if (textView != null) {
	            		// A null or empty title shows the track_has_no_title text.
	            		textView.setText((trackInfoTitle != null) &&
	            				(trackInfoTitle.length() > 0) ?
	            				trackInfoTitle : getString(R.string.track_has_no_title));
	            	}
	        		
	        		View layout;
	        		
	        		layout = trackInfoView.findViewById(R.id.artist_heading);
	        		View line = trackInfoView.findViewById(R.id.artist_line);
	            	textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            	// Each of the five sections hides its heading, divider and text when its value
	            	// is null or empty and shows them otherwise. After showTrackInfo the artist,
	            	// album and year sections are hidden, since it sets them to "".
	            	if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
	                	if (layout != null) {
	                		layout.setVisibility(View.GONE);
	                	}
	                	if (line != null) {
	                		line.setVisibility(View.GONE);
	                	}
	                	if (textView != null) {
	                		textView.setVisibility(View.GONE);
	                	}
	            	}
	            	else {
	                	if (layout != null) {
	                		layout.setVisibility(View.VISIBLE);
	                	}
	                	if (line != null) {
	                		line.setVisibility(View.VISIBLE);
	                	}
	                	if (textView != null) {
	                		textView.setText(trackInfoArtist);
	                		textView.setVisibility(View.VISIBLE);
	                	}
	            	}
	        		
	        		layout = trackInfoView.findViewById(R.id.album_heading);
	        		line = trackInfoView.findViewById(R.id.album_line);
	            	textView = (TextView)trackInfoView.findViewById(R.id.album_text);
	            	if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
	                	if (layout != null) {
	                		layout.setVisibility(View.GONE);
	                	}
	                	if (line != null) {
	                		line.setVisibility(View.GONE);
	                	}
	                	if (textView != null) {
	                		textView.setVisibility(View.GONE);
	                	}
	            	}
	            	else {
	                	if (layout != null) {
	                		layout.setVisibility(View.VISIBLE);
	                	}
	                	if (line != null) {
	                		line.setVisibility(View.VISIBLE);
	                	}
	                	if (textView != null) {
	                		textView.setText(trackInfoAlbum);
	                		textView.setVisibility(View.VISIBLE);
	                	}
	            	}
	            	
	        		layout = trackInfoView.findViewById(R.id.year_heading);
	        		line = trackInfoView.findViewById(R.id.year_line);
	            	textView = (TextView)trackInfoView.findViewById(R.id.year_text);
	            	if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
	                	if (layout != null) {
	                		layout.setVisibility(View.GONE);
	                	}
	                	if (line != null) {
	                		line.setVisibility(View.GONE);
	                	}
	                	if (textView != null) {
	                		textView.setVisibility(View.GONE);
	                	}
	            	}
	            	else {
	                	if (layout != null) {
	                		layout.setVisibility(View.VISIBLE);
	                	}
	                	if (line != null) {
	                		line.setVisibility(View.VISIBLE);
	                	}
	                	if (textView != null) {
	                		textView.setText(trackInfoYear);
	                		textView.setVisibility(View.VISIBLE);
	                	}
	            	}
	            	
	        		layout = trackInfoView.findViewById(R.id.shoutcast_heading);
	        		line = trackInfoView.findViewById(R.id.shoutcast_line);
	            	textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            	if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
	                	if (layout != null) {
	                		layout.setVisibility(View.GONE);
	                	}
	                	if (line != null) {
	                		line.setVisibility(View.GONE);
	                	}
	                	if (textView != null) {
	                		textView.setVisibility(View.GONE);
	                	}
	            	}
	            	else {
	                	if (layout != null) {
	                		layout.setVisibility(View.VISIBLE);
	                	}
	                	if (line != null) {
	                		line.setVisibility(View.VISIBLE);
	                	}
	                	if (textView != null) {
	                		textView.setText(trackInfoShoutcast);
	                		textView.setVisibility(View.VISIBLE);
	                	}
	            	}
	            	
	        		layout = trackInfoView.findViewById(R.id.description_heading);
	        		line = trackInfoView.findViewById(R.id.description_line);
	            	textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            		if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
	                	if (layout != null) {
	                		layout.setVisibility(View.GONE);
	                	}
	                	if (line != null) {
	                		line.setVisibility(View.GONE);
	                	}
	                	if (textView != null) {
	                		textView.setVisibility(View.GONE);
	                	}
            		}
	            	else {
	                	if (layout != null) {
	                		layout.setVisibility(View.VISIBLE);
	                	}
	                	if (line != null) {
	                		line.setVisibility(View.VISIBLE);
	                	}
	                	if (textView != null) {
	                		textView.setText(trackInfoDescription);
	                		textView.setVisibility(View.VISIBLE);

            		        // The scroll is posted so it runs after the text has been laid out and
            		        // the scroll view knows its content height.
            		        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                		if (scrollView != null) {
	                			scrollView.post(new Runnable() {
				                    @Override
				                    public void run() {
			                    		scrollView.scrollTo(0, trackInfoScrollY);
				                    }
				                });
		            		}
	            		}
	            	}
        		}
        		
       			return;
        	}
        	break;
        case DIALOG_PATIENCE:
        	// Live streams are queried with StreamInfoTask2 unless their uri equals lastBadHtml;
        	// assets are read through an AssetFileDescriptor by AssetInfoTask; other tracks use
        	// StreamInfoTask. Each path ends in showTrackInfo, which removes this dialog and opens
        	// the info dialog.
        	if (pendingTrack != null) {
        		AudioItem track = pendingTrack;
        		if (track.type.isLiveStream()) {
                    if (hasNewBadHtml(track.uri)) {
                	    final AudioItem item = track;
                	    pendingTrack = item;
                	    StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
	                        @Override
	                        public void onResult(DownloadResult result) {
			                    showTrackInfo(item, result);
                            }
                        };
	                    StreamInfoTask2 task = new StreamInfoTask2(listener);
                	    pendingTask = task;
                	    task.execute(new String[]{track.uri});
                    }
	            	else {
	    	        	showTrackInfo(track, DownloadResult.empty());
	                }
	            }
        		else {
        			final AudioItem item = track;
            		pendingTrack = item;
            		TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
		                    showTrackInfo(item, DownloadResult.empty());
                        }
                    };
            		if (item.isAsset()) {
                	    AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String filename = track.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // The playlist folder prefixes the asset path: folder "talks" and uri
                            // "a.mp3" open "talks/a.mp3"; a null or empty folder uses the uri
                            // alone.
                            if ((folder != null) && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{fd});
		                }
		                catch (IOException e) {
                            // On failure the pending fields are cleared and the dialog removal is
                            // posted, so the patience dialog closes after this preparation
                            // returns.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                            	    @Override
                            	    public final void run() {
                            	        removeDialog(DIALOG_PATIENCE);
                                    }
                                });
                            }
                            return;
            		    }
                    }
            		else {
                	    StreamInfoTask task = new StreamInfoTask(listener);
            	        pendingTask = task;
                	    task.execute(new String[]{item.uri});
            		}
        		}
        	}
        	else if (mainHandler != null) {
                mainHandler.post(new Runnable() {
    	            @Override
    	            public final void run() {
    	                removeDialog(DIALOG_PATIENCE);
                    }
                });
            }
            break;
        default:
        	break;
        }
	}

    /**
     * The share action is forced always-visible with its icon, or removed when shareMenuVisible is
     * false. The refresh action exists only when needRefresh is set, and a spinner requested
     * earlier is replayed once the item exists.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (item != null) {
		        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	item.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
	    }
		else {
			menu.removeItem(R.id.share);
		}
        
        if (!needRefresh) {
			menu.removeItem(R.id.refresh);
        	refreshMenuItem = null;
        }
        else {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (refreshing) showRefreshSpinner();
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
	protected void onToolbarSwatchReady(int swatch, int lightVibrantSwatch) {
		// -1 means no swatch, keeping the previous value.
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * The current-track item is visible only when the service plays this list and the list has a
     * current index; the supportInvalidateOptionsMenu calls after a connect or a playlist load
     * make this run again.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
 		MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
        	if ((playlist != null) && (audioService != null)) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                boolean found = (index != -1);
                item.setVisible(playing && found);
        	}
        	else {
        		item.setVisible(false);
        	}
        }
        
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items handled here; anything else goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
    	
        switch (item.getItemId()) {
        case R.id.preferences:
            {
            	Intent intent = new Intent(this, PodcastPreferences.class);
            	startActivity(intent);
            }
            
            result = true;
        	break;
        case R.id.refresh:
        	{
        		// The scroll row is saved before the list is rebuilt, so updateAdapter can restore
        		// it when PLAYLIST_EXPANDED arrives.
        		saveScrollPosition();
        		expandPlaylist();
				eventKey();
				getActivityTitleForAnalytics();
            }
            result = true;
        	break;
        case R.id.goto_current_track:
        	result = true;
        	// The visibility test is repeated because state may have changed since the menu was
        	// prepared; on failure a toast explains and the item still counts as handled.
        	if ((playlist != null) && (audioService != null)) {
		        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                boolean found = (index != -1);
                if (!playing || !found) {
                	Toast.makeText(this, R.string.no_current_track,
                			Toast.LENGTH_LONG).show();
                	break;
                }
                Intent intent = new Intent(this, Podcast_1609615643_a8230f0f69_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", index);
                Podcast_1609615643_a8230f0f69_PlaylistManager.setCurrentPlaylist(playlist);
        		startActivity(intent);
        	}
        	else {
        		Toast.makeText(this, R.string.no_current_track,
        				Toast.LENGTH_LONG).show();
        	}
        	break;
        case R.id.share:
            String shareText = "";

            // The service's now-playing text is used when it has a current track, even one from
            // another list, unless that text is empty or equals the no_track text; its item uri is
            // appended after a space. Without a service track the local current item goes through
            // buildShareText, and empty text falls back to the app name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item2.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                shareText = buildShareText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        ActivityUtils.getAppName(this, accentColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            result = true;
            break;
        case R.id.repeat_mode_off:
        	// Repeat items need a playlist and change the mode without a toast.
        	if (playlist != null) {
	            setRepeatMode(RepeatMode.OFF, null);
	            result = true;
        	}
            break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
	            setRepeatMode(RepeatMode.ONE_TRACK, null);
	            result = true;
        	}
            break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
	            setRepeatMode(RepeatMode.ALL_TRACKS, null);
	            result = true;
        	}
            break;
        case R.id.shuffle_mode_off:
        	{
	            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        	}
            break;
        case R.id.shuffle_mode_on:
        	{
	            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        	}
            break;
        case R.id.stop:
        	// Stop is sent through the service's own stop action and counts as handled even
        	// without a service.
        	if (audioService != null) {
    	        Intent intent = new Intent(audioService.getStopAction(), null,
    	                this, audioService.getClass());
        	    startService(intent);
        	}
        	result = true;
        	break;
        default:
        	break;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    @Override
	public void onPause() {
    	super.onPause();
        // Saves the scroll row and playback state each time the screen leaves the foreground.
        saveScrollPosition();
        retainingConfig = false;
	}

	@Override
	protected boolean isParentReachable() {
		// navigationHelper is asked with the key "material".
		return navigationHelper.isReachable(this, "material");
	}

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
	
	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	public String[] getParentClassNamesArray() {
		// Parent screen class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1609615643_a8230f0f69_activity_title);
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Code 50 returns from the write-settings screen opened in requestWriteSettings. If writing is
     * now allowed and a request is pending, the flow continues to the storage permission check;
     * otherwise the pending fields are cleared. Every result is also passed to super.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
					checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else {
	        	pendingPermissionRequest = -1;
        	    pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);	
	}

	/**
	 * Codes 1, 2 and 3 map to ringtone types 1, 2 and 4 and run only when the first grant result
	 * is PERMISSION_GRANTED. The pending fields are cleared after every result, including codes
	 * forwarded to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    case 1: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
    			setRingtone(pendingTrackIndex, 1);
            }
	        break;
         }
         
	    case 2: {
	    	// If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
    			setRingtone(pendingTrackIndex, 2);
            }
            break;
	    }
	    
	    case 3: {
		    // If request is cancelled, the result arrays are empty.
		    if ((grantResults.length > 0)
		        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, 4);
		    }
		    break;
		 }

		default:
		    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    break;
	    }
	
	    pendingPermissionRequest = -1;
         pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed here, based on the manager's stored status: EXPANDED
	 * re-expands from resources, SAVED reloads the saved file with a one-day maximum age, and any
	 * other status does nothing.
	 */
	@Override
    protected void onRestart() {
    	super.onRestart();
        if (playlistExpandable) {
    	    AdManager.onActivityRestart();
			PlaylistStatus status = Podcast_1609615643_a8230f0f69_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// re-expand playlist
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
                // reload the saved playlist
                schedulePlaylistLoad(24*60*60*1000);
			}
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks a recreation for a configuration change; onPause clears the flag.
    	retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. The info dialog's scroll offset is
     * captured only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
        	    trackInfoScrollY = scrollView.getScrollY();
            	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    	savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);

        savedInstanceState.putString("StatusText", statusText);
	}

    /**
     * Transport buttons. Pause and stop go to the service as intents; play hands this playlist to
     * the service and starts its current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.play) {
                if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                        intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                        startService(intent);

                        eventKey();
                        getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list; otherwise
                // they move this list's current index and redraw without starting playback, so
                // with another list playing, next only advances this list's current index.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
		        else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
	                    }
                    }
				    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
			    }
		        }
            }
            else if (id == R.id.next) {
		        if (isPlayingPlaylist()) {
			        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
			        startService(intent);
                }
		        else {
                    if (playlist != null) {
                        Playlist.AdvanceMode advanceMode = Playlist.AdvanceMode.MANUAL;
                        playlist.advance(advanceMode);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast at each
                // step; a missing playlist or mode counts as OFF, so the first tap then gives
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the row position set by populateContextMenu and the group id the action;
     * an id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int position = item.getItemId(); // 'position' is passed through item id

        if (position != -1) {
            switch (item.getGroupId()) {
                // Only remote tracks that aren't live streams qualify. The request goes to the
                // bound cache service or, when it is not bound, starts it with a DOWNLOAD intent
                // carrying the uri and AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && track.isRemote() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(track.uri, false);
                            }
                            else {
                                Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", track.uri);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && track.isRemote() && !track.type.isLiveStream()) {
                            // A fresh code from RequestCodes.next() is the request code of the
                            // play PendingIntent handed over with the download, so requests for
                            // different rows don't resolve to one PendingIntent holding the first
                            // row's extras.
                            int notificationId = RequestCodes.next();
                            PendingIntent autoPlayIntent = buildPlayPendingIntent(Podcast_1609615643_a8230f0f69.this, playlist, position, track.title, notificationId);
                            if (autoPlayIntent != null) {
				                if (audioCacheService != null) {
                                     audioCacheService.download(track.uri, false, true, autoPlayIntent);
				                }
				                else {
                                    Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
					                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", track.uri);
					                intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                                    intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", autoPlayIntent);
					                startService(intent);
					            }
				                eventKey();
				                getActivityTitleForAnalytics();
			                }
                            else {
                                Toast.makeText(Podcast_1609615643_a8230f0f69.this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
	                            audioCacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    result = true;
                    break;
		        // Stream and play both go through playTrack.
		        case 14:
		        case 15:
		            playTrack(position);
		            eventKey();
		            getActivityTitleForAnalytics();
		            result = true;
			        break;
                case 16:
                    // Pause and stop act only when the row is the service's current item of this
                    // list.
                    if ((audioService != null) && (playlist != null)) {
		                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        playing = playing && playlist.isCurrentIndex(position);
                        if (playing) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
	                        startService(intent);
			            }
                    }
                    result = true;
			        break;
		        case 17:
		            if ((audioService != null) && (playlist != null)) {
			            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        playing = playing && playlist.isCurrentIndex(position);
                        if (playing) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
			                Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
		                    startService(intent);
                        }
		            }
		            result = true;
			        break;
                case 18:
                    // Rewind seeks the playing row to 0 and zeroes its saved progress; for any
                    // other row only the saved progress is zeroed, so the next playTrack sends
                    // SEEK_TO 0 for it. The list is redrawn when something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        playing = playing && playlist.isCurrentIndex(position);
                        if (playing) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else {
		            	    if (audioCacheService != null) {
			                    audioCacheService.setProgress(playlist.getUri(position), 0);
		            	        changed = true;
                            }
	                    }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
			        break;
                case 1:
                    // Ringtone-type actions first need write-settings; with it, the storage
                    // permission check runs at once, otherwise requestWriteSettings asks and
                    // onActivityResult resumes the flow.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    // Shares the row's text from buildShareText, or the app-name text when that is
                    // empty; a missing playlist or item shows an error toast instead.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String shareText = buildShareText(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
				                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
			        break;
                case 19:
                    // Deletion goes to the bound cache service or, if it isn't bound, to a started
                    // service with a DELETE intent.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
				            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
		                    }
				            else {
					            Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", track.uri);
					            startService(intent);
                            }
                        }
		            }
                    result = true;
                    break;
                case 6:
                    // Setting pendingTrack before showDialog lets onPrepareDialog start the fetch
                    // for this track.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingTrack = track;
                            showDialog(DIALOG_PATIENCE);
			            }
                    }
    	            result = true;
                    break;
                default:
		            result = super.onContextItemSelected(item);
			        break;
			}
		}
		else {
            result = super.onContextItemSelected(item);
		}

        return result;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1609615643_a8230f0f69_activity_title);

        // The list view and layout manager are set up before anything can call updateAdapter,
        // which returns early while recyclerView is null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
			accentColor = ActivityUtils.getAppId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the track-info and refresh state; a restored pendingTrack means a fetch was
        // under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Only an autoplay that has not been attempted yet is carried over; the intent extra
            // is not read again, so a recreated screen does not restart the track.
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        Intent intent = getIntent();
        // The intent's autoplay request is read only on a fresh start; a recreated screen keeps
        // the saved value.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no second request is made.
        if (!Podcast_1609615643_a8230f0f69_PlaylistManager.isLoadingOrExpanding(this)) {
            // not loading or expanding: load the saved playlist if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609615643_a8230f0f69_track_types, R.array.Podcast_1609615643_a8230f0f69_track_files);
            // Expandable lists are loaded from the saved file asynchronously; while track info is
            // being restored the maximum age is 0, otherwise one day (86,400,000 ms).
            if (playlistExpandable) {
                needRefresh = true;
                schedulePlaylistLoad(((!gettingTrackInfo && !showingTrackInfo) ? 24 * 60 * 60 * 1000 : 0));
            }
            else {
                // Lists that aren't expandable are built right away from the four resource arrays
                // and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast_1609615643_a8230f0f69/podcast_playlist_6";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Podcast_1609615643_a8230f0f69_track_files,
                        R.array.Podcast_1609615643_a8230f0f69_track_titles,
                        R.array.Podcast_1609615643_a8230f0f69_track_descriptions,
                        R.array.Podcast_1609615643_a8230f0f69_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69_Episode";
                playlist = loaded.build();
                updateAdapter();
            }
        }
        else {
            // On a restored start these values already came from saved state.
            if (savedInstanceState == null) {
                // just started app while the saved playlist is being loaded or expanded,
                // so don't try to read it too
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609615643_a8230f0f69_track_types, R.array.Podcast_1609615643_a8230f0f69_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast_1609615643_a8230f0f69_PlaylistManager.isExpanding(this)) {
                // if we're in the middle of expanding the playlist when we got here
                // show the refreshing icon, then wait for broadcast receiver to get data
				showRefreshSpinner();
			}
        }

    	// Hardware volume keys adjust the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
	public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the sync task, unbinds both services, unregisters the four receivers
        // and drops cached views.
        super.onStop();

        if (playlistExpandable && !Podcast_1609615643_a8230f0f69_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

	    if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
	    }

	    // Unbinding also covers a bind still in flight, marked only by serviceStarting.
	    if (serviceBound || serviceStarting) {
		    // unbind UI contracts from service
		    unbindService(audioServiceConnection);
		    serviceBound = false;
            serviceStarting = false;
        }

        // The adapter is detached from the cache service before the service reference is dropped.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
        	adapter.setCacheService((AudioCacheContract)null);
        }

        // requestSave runs before audioCacheService is set to null below, so it still receives the
        // bound instance when there is one.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound || audioCacheStarted) {
		    unbindService(cacheServiceConnection);
		    audioCacheBound = false;
		    audioCacheStarted = false;
            audioCacheService = null;
        }

	    if (audioCacheReceiver != null) {
		    localBroadcastManager.unregisterReceiver(audioCacheReceiver);
		    audioCacheReceiver = null;
	    }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

	    if (ringtoneReceiver != null) {
		    localBroadcastManager.unregisterReceiver(ringtoneReceiver);
		    ringtoneReceiver = null;
	    }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so setStatusText looks the title view up again and progressUpdater stops
        // rescheduling itself.
        titleView = null;
        seekBar = null;

	    hideRefreshSpinner();
    }

	/**
	 * The playlist is published through the manager before the SAVE request names the file; the
	 * PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager.action.SAVE",
                null, Podcast_1609615643_a8230f0f69.this, Podcast_1609615643_a8230f0f69_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609615643_a8230f0f69_playlist.json");
        Podcast_1609615643_a8230f0f69_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onDestroy()
        {
            // Cancels any running info fetch and drops the pending track and service reference
            // before super.onDestroy.
            if (pendingTask != null)
            {
                pendingTask.cancel(true);
                pendingTask = null;
            }
            pendingTrack = null;
            audioService = null;

        super.onDestroy();
        }

    @Override
	public void onStart() {
        super.onStart();

        // The play mode preference is read again on each start.
        streamMode = PodcastPreferences.getPlayMode(this);

		// The audio service is bound with BIND_AUTO_CREATE but not started here; playTrack starts
		// it with a play intent.
		if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent audioIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        
        // The cache service is both started and bound, so the unbind in onStop does not by itself
        // destroy it; BIND_IMPORTANT raises its priority while bound. When it is already bound,
        // only the cache files are selected again.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            final Intent cacheIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && (audioCacheService != null)) {
        	// make sure we are using the right cache file for this activity
        	audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadIfNotFound("Podcast_1609615643_a8230f0f69_cache.dat");
        }

	    // Each receiver is created and registered only when null, and onStop unregisters it and
	    // sets it back to null, so each is registered once per start.
	    if (audioCacheReceiver == null) {
	        IntentFilter cacheFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
	        cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
	        cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
	        cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
		    cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioCacheReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheReceiver != null) {
	    	    localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
	        }
	    }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            audioFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // setup the playlistreceiver to get async data from PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609615643_a8230f0f69.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
	}

}
