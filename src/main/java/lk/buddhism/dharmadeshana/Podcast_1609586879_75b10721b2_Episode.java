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

/*
    The Episode Activity shows a single podcast episode. The user can play the episode (streamed or from the cache)
    and download it to the cache. Playback is handled by the AudioService and caching by the AudioCacheService.
    
    The Intent or the saved instance state holds the index of the track to show; the index is used to obtain the
    item from the playlist of this podcast.
*/

public class Podcast_1609586879_75b10721b2_Episode extends AndromoActivity
{
	/* Global Variables */
	int appId = -1;
	
	//The index of the currently-selected track.  We use this index to get the filename information from the Playlist.
	private int trackIndex = -1;

	//The Detail Activity can display the share action. If false, this code removes the menu item.
	private boolean showShareAction = true;
	
	//The Detail Activity can use Download/Delete functions.
	private static boolean downloadEnabled = true;

	//The Detail Activity might do Streaming or Playing, depending on the source of the audio file.
	private PlayMode playMode = PlayMode.STREAM;

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	//The playlist that holds the episodes of this podcast
	private Playlist playlist;

	/**
	 * These stay null until onCreateOptionsMenu runs, and every helper checks for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	 
	//If the user downloads a file, the code will display a progress bar
	private ProgressBar downloadProgressBar;
	
	//The handler posts delayed status updates; the blink timer blinks the Current Time
	private final Handler handler = new Handler();
	private BlinkTimer blinkTimer;
	private boolean blinkVisible;
	
	//Bookkeeping code to handle asynchronous calls between starting up the Activity, binding to the AudioService, and
	//initializing the Activity
	private boolean audioBound;
	/**
	 * Set between bindService and onServiceConnected; cleared in onStop.
	 */
	private boolean audioBindPending;
	private boolean cacheBound;
	private boolean cacheBindPending;
	
	//The background color reported by the toolbar swatch
	private int toolbarColor;
	
	private LocalBroadcastManager localBroadcastManager;
	
	//These view variables are cached to avoid repetitive and costly findViewById() lookups
	private TextView statusView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	
	//This object handles "Play"
	private PlayClickListener playClickListener = new PlayClickListener();
	final class PlayClickListener implements View.OnClickListener 
	{
		@Override
		public final void onClick(View v) 
		{
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	//This object handles "Pause"
	private PauseClickListener pauseClickListener = new PauseClickListener();
	final class PauseClickListener implements View.OnClickListener 
	{
		@Override
		public final void onClick(View v) 
		{
			pausePlayback();
		}
	}
	
	/**
	 * Null while unbound; set in onServiceConnected, cleared on disconnect and in onStop.
	 */
	private AudioService audioService;
	
	//These objects will receive messages from the AudioService to indicate status changes
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
	        
			if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action))
			{
				//Compare the item of the message against the playlist in this Activity
				String state = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
				int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");
				
				boolean sameTrack = false;					
				// A broadcast counts for this screen only if it comes from player type 2, the
				// playlist's current index is the shown track, and the broadcast item matches that
				// playlist item. Anything else resets the controls to the idle look.
				if (currentItem != null && playlist != null && playerType == 2)
				{
					if (playlist.getCurrentIndex() == trackIndex)
					{
						if (currentItem.isSameAs(playlist.getCurrentItem()))
							sameTrack = true;
					}
				}
				
				if (sameTrack == true)
				{
					// valueOf throws for a missing or unknown state name, so the service must send
					// an exact PlaybackState constant name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					
					//Adjust the player's control buttons
					updateControlButtons(playbackState == AudioService.PlaybackState.Playing);
					
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						//The audio is playing; set the SeekBar to the known duration and position.
						setupSeekBar();
						startBlink();
						
						setStatusText(resolveCacheState(
						    getCurrentFileName(), CacheItem.CacheState.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						stopBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlink();
						
						setStatusText(resolveCacheState(
					        getCurrentFileName(), CacheItem.CacheState.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						startBlink();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								//We display "buffering" only for downloadable audio that is not in the cache
								if (item.isDownloadable())
								{
									boolean hasFile = false;
									if (cacheService != null)
										hasFile = cacheService.hasFile(item.uri);
									
									if (hasFile == false)
										setStatusMessage(getString(R.string.buffering));
								}
							}
						}
						// Preparing returns here, so the goto-track item is refreshed only for the
						// other states.
						return;
					}
					
					// Reached only for Playing, Paused or Stopped. Only Playing refreshes the
					// goto-track item.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGotoItem();
				}
				else
				{
					resetSeekBar();
					updateControlButtons(false);
					startBlink();
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
				if (isCurrentFile(filename))
				{
					int seekPosition = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
					
					//Set the SeekBar
					SeekBar seekBar = getSeekBar();
					if (seekBar != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					
					//Store the new seek position in the AudioCache
					if (cacheService != null)
					{
						// Every position update is also stored in the cache, so the position
						// survives leaving the screen.
						cacheService.setProgress(filename, seekPosition);
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				//The now playing text is not shown in this activity
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action))
			{
				int selectedIndex = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
				// When the service moves to another track of this playlist, this screen follows it.
				if (selectedIndex != trackIndex && isPlaylistPlaying())
					showItem(selectedIndex);
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the service is bound.
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	//Receives broadcast messages from the AudioService
	private AudioServiceReceiver audioReceiver;

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

	        if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				// Null or empty URIs are ignored; see isCurrentFile for why an empty name must not
				// match.
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						long progress = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);
						// A total of 0 or less means the size is unknown. Only the byte count is
						// shown, and the progress bar is left alone.
						if (total > 0)
						{
							setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total,
							    context.getString(R.string.downloading_x_of_y_bytesize)));
							
							int progressKb = TimeFormatter.toProgressValue(progress);
							int totalKb = TimeFormatter.toProgressValue(total);
							
							if (downloadProgressBar == null)
								downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
							
							if (downloadProgressBar != null)
							{
								downloadProgressBar.setMax(totalKb);
								downloadProgressBar.setProgress(progressKb);
								// The bar is hidden once the downloaded kilobytes reach the total.
								// For example, 512 of 2048 KB gives max 2048, progress 512 and a
								// visible bar; 2048 of 2048 hides it.
								downloadProgressBar.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							setStatusMessage(TimeFormatter.formatByteCount(context, progress,
							    context.getString(R.string.downloading_x_bytesize)));						    
						}
						updateMenuItems();
					}
				}
			}
	        else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
			        if (fromUri.equals(getCurrentFileName()))
					{
						setStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
			        if (fromUri.equals(getCurrentFileName()))
					{
						String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
				        if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

	        if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME"); 
				if (filename != null)
				{
					// Only these two cache files affect this screen's menu, matching the names
					// passed to switchTo and loadIfNotFound.
					boolean isGeneralCache = filename.equals("audio_cache.dat");
					boolean isLocalCache = filename.equals("Podcast_1609586879_75b10721b2_cache.dat");
					
					if (isGeneralCache || isLocalCache)
						updateMenuItems();
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
			        if (fromUri.equals(getCurrentFileName()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)
			    || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
			        if (fromUri.equals(getCurrentFileName()))
					{
						hideDownloadProgress();						
						updateMenuItems();
						
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						if (cacheService != null && playlist != null)
						{
							// When the service is not playing or paused on this track, or it
							// reports -1, only the status is written. Otherwise the current
							// playback position is kept together with the DOWNLOADED status.
							int seekTo = -1;
							if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
								seekTo = audioService.getPosition();
							if (seekTo != -1)
								cacheService.setProgressWithStatus(fromUri, seekTo, CacheItem.CacheState.DOWNLOADED);
							else
								cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
			        if (fromUri.equals(getCurrentFileName()))
					{
						setStatusMessage(context.getString(R.string.status_deleted));

						//Restore the regular status after a few seconds
					    if (handler != null)
					    {
							// The 4500 ms callback reads the service and cache state when it runs,
							// not when it is posted, so it reflects anything that changed in
							// between.
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
											setStatusText(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											setStatusText(CacheItem.CacheState.PAUSED);
										else if (cacheService != null)
											setStatusText(cacheService.getStatus(getCurrentFileName()));
									}
									else if (cacheService != null)
									{
										setStatusText(cacheService.getStatus(getCurrentFileName()));
									}
									updateMenuItems();
								}
							}, 4500L);
						}
						
						//Show a Toast
						Toast.makeText(Podcast_1609586879_75b10721b2_Episode.this,
						    context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
			        if (fromUri.equals(getCurrentFileName()))
					{
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
			        if (fromUri.equals(getCurrentFileName()))
					{
						String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
				        if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentFileName()))
					{
						String status = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
						if (status != null)
						{
							// valueOf throws for a name that is not a CacheState constant; only a
							// null status is skipped.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
							setStatusText(state);
							updateMenuItems();						
						}
					}
				}
			}
		}
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	//Handle the playback of the Audio
	private ServiceConnection audioConnection = new ServiceConnection () 
	{
		@Override
	    public final void onServiceConnected(ComponentName className, IBinder rawBinder) 
	    {
			//Set up the AudioService
	        audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
	        if (audioService == null)
	        	return;
	        
	        audioBound = true;
	        
	        setupSeekBar();
	        
	        //We hold a Playlist for this Activity; if we have a playlist and if the AudioService has a current playlist running, do some sync work.
	        if (playlist != null)
	        {
	        	final Playlist servicePlaylist = audioService.getPlaylist();
	        	
		        // Sync rules. If the service has no playlist, it gets ours. If it holds the same
		        // playlist, we adopt the service's instance. If it holds another playlist, that
		        // playlist is replaced only when it is not Playing, Preparing or Paused, so a
		        // running episode elsewhere keeps playing.
		        if (servicePlaylist == null || servicePlaylist.size() == 0)
		        {
		        	audioService.setPlaylist(playlist);
		    		// Player type 2 is the value this activity sends with PLAY and START and
		    		// expects in STATE_CHANGED broadcasts. These values must stay in step.
		    		audioService.playerType = 2;
		        }
		        else if (playlist.isSamePlaylist(servicePlaylist) == true)
		        {
		        	//AudioService and AudioList are synced
		        	playlist = servicePlaylist;
		        }
		        else
		        {
		        	AudioService.PlaybackState playbackState = servicePlaylist.playbackState;
		        	if (playbackState != AudioService.PlaybackState.Playing && playbackState != AudioService.PlaybackState.Preparing && playbackState != AudioService.PlaybackState.Paused)
		        	{
		        		audioService.setPlaylist(playlist);
		        		audioService.playerType = 2;	        		
		        	}
		        }
		        
		        supportInvalidateOptionsMenu();
	
		        //In Episode view, if the AudioService is paused on the current track, then stop the blinking.
		        if (audioService != null)
			        if (playlist.getCurrentIndex() == trackIndex)
			        	if (audioService.state == AudioService.PlaybackState.Paused)
			        	{
			        		AudioItem currentItem = playlist.getCurrentItem();
			        		AudioItem serviceItem = audioService.getCurrentItem();
			        		
			        		if (currentItem != null && currentItem.isSameAs(serviceItem))
			        			stopBlink();
			        	}
	        }
	        else
	        {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	if (servicePlaylist != null && servicePlaylist.size() > 0)
	        	{
	        		if (audioService.getPlayerType() == 2)
					{
	        			// With no playlist of our own, the service playlist is adopted only when
	        			// it was created for this activity: an exact class-name match or a name
	        			// containing its class-name fragment.
	        			String activityClassName = Podcast_1609586879_75b10721b2_Episode.this.getClass().getName();
						if (     activityClassName.equals(servicePlaylist.activityClassName)
						      || activityClassName.contains(servicePlaylist.ownerName))
						{
			        		playlist = servicePlaylist;
			        		int currentIndex = playlist.getCurrentIndex();
			        		showItem(currentIndex);
						}
					}
	        	}
	        }
	    }

		@Override
	    public final void onServiceDisconnected(ComponentName arg0) 
	    {
	    	audioBound = false;
	        audioService = null;
	    }
	};

	//The bound AudioCacheService
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			//Set the service to the global member
			cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
			cacheBound = true;
			
			//Maintain the local cache
		    if (cacheService != null)
		    {
				// General cache file first, then this podcast's own cache. The LOADED handler
				// reacts to exactly these two names.
				cacheService.switchTo("audio_cache.dat");
				cacheService.loadIfNotFound("Podcast_1609586879_75b10721b2_cache.dat");
				
		        //If the cache isn't yet loaded, we'll have to wait to load the status when the LOADED message comes
		        if (playlist != null)
        		{
		        	AudioItem item = playlist.getItem(trackIndex);
		        	if (item != null)
		        	{
		        		//Update the status
		        		refreshStatus(item.uri);
		        		
		        		//If this file is not currently playing, restore the saved progress
		        		boolean isPlaying = false;
		        		// While the service is playing this exact track, the saved progress is not
		        		// applied, because the live position from setupSeekBar and
		        		// progressRunnable is more current.
		        		if (audioService != null)
		        			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
		        				isPlaying = true;
		        		
		        		if (isPlaying == false)
			        		restoreProgress(item.uri);
		        	}
		        	
	        		updateMenuItems();
        		}
		    }
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			//Empty the member
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * seekBar is lazily-initialized
	 * @return the seekBar object
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Helper method that resolves the state of a file. If the cache service is running and knows the file,
	 * its state is used; otherwise the default state is returned.
	 * @param filename the file to query within the cache to resolve the state
	 * @param defaultState the state to return if the cache has no state for the file
	 * @return the CacheState of the file if it is known to the cache; defaultState otherwise
	 */
	private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState defaultState)
	{
		// NONE means the cache has no state for the file or there is no cache service, and the
		// default is used then.
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
	
		if (cacheService != null)
			state = cacheService.getStatus(filename);
		if (state == CacheItem.CacheState.NONE)
			state = defaultState;
	
		return state;
	}
		
	/**
	 * Set the tint color for the TextViews, Buttons, etc. of this activity.
	 * @param newColor the new color to set.  -1 means use the color of the toolbar theme.
	 */
	private void applyTintColor(int newColor)
	{
		// -1 asks for the toolbar theme's text color. If that theme attribute is missing, the
		// previous tintColor is kept.
		if (newColor == -1)
		{
			int toolbarThemeAttribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeAttribute != 0)
			{
				newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttribute));
				tintColor = newColor;
			}
		}
		else
		{
			tintColor = newColor;
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);
		
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}
	/**
	 * Initial ARGB tint, used until a theme or swatch color replaces it.
	 */
	private int tintColor = 0xDFFFFFFF;

	//Start/Bind the audio service
	private void startAudioService(Intent intent)
	{
		// The service is started as well as bound, so it keeps playing after onStop unbinds it.
		startService(intent);
	
		if (audioBound == false)
		{
			// The pending flag stops onStart from issuing a second bind before onServiceConnected
			// sets audioBound.
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			//It is already bound and will play asynchronously; let's just update the SeekBar
			setupSeekBar();
		}
	}
	
	//Helper function that prevents a duplicate entry in the context menu.
	private static void addMenuItem(ContextMenu menu, int menuId, int textResource)
	{
		// onCreateContextMenu can reach the same id from more than one branch; the lookup keeps
		// each entry single.
		MenuItem addItem = menu.findItem(menuId);
		if (addItem == null)
			menu.add(0, menuId, 0, textResource);
	}
	
	/**
	 * Helper function to set the status text
	 * We manage the text with helper functions to guarantee that the view is not null 
	 * @param status CacheState enum value that will be formatted to text with a localizable string
	 */
	private void setStatusText(CacheItem.CacheState status)
	{
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		
		if (statusView != null)
		{
			// STOPPED and READY intentionally show no status text.
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
				statusView.setText(""); //want blank status text in these cases
			else		
				statusView.setText(status.getLabel(this));
		}
	}
	
	private void startPlayback(PlayMode playMode)
	{
		// Playback needs a playlist that actually holds the shown index; otherwise the call does
		// nothing.
		if (playlist == null || playlist.isValidIndex(trackIndex) == false)
			return;
		
		//Give the AudioService the playlist and let it play the selected file as soon as it is ready.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
    		audioService.playerType = 2;	        		
			// Auto-play makes the service start as soon as it is ready instead of waiting for
			// another command.
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			// Streamable or live items always go straight to PLAY. Remote downloadable items play
			// the cached copy if present, stream in STREAM mode, or otherwise download with
			// autoplay.
			if (item.isLocalFile() == true || item.isAsset() == true || item.isLiveStream() == true)
			{
				//Play
				Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
				
				//Seek position
				int seekTo = getSeekPosition();				
				playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
				if (cacheService != null)
					cacheService.setProgress(item.uri, seekTo);
				
				//Status is "Playing"
				setStatusText(CacheItem.CacheState.PLAYING);
				
				startAudioService(playIntent);
			}
			else if (item.isLocalFile() == false && item.isDownloadable() == true)
			{
				if (cacheService != null)
				{
					if (cacheService.hasFile(item.uri) == true)
					{
						//Play
						Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
						
						//Seek position
						int seekTo = getSeekPosition();				
						playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
						cacheService.setProgress(item.uri, seekTo);
						
						//Status "Playing" or "Streaming Now"
						CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
						if (audioService != null)
							if (isCurrentFile(audioService.getCurrentItem().uri) == true)
								if (audioService.isStreaming() == true)
									state = CacheItem.CacheState.STREAMING;
						setStatusText(state);
						
						startAudioService(playIntent);
					}
					else
					{
						//The user doesn't have the file yet; stream the audio now
						if (playMode == PlayMode.STREAM)
						{
							//Play
							Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
							
							//Seek position
							int seekTo = getSeekPosition();				
							playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
							cacheService.setProgress(item.uri, seekTo);
							
							//Status "Playing" or "Streaming Now"
							CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
							if (audioService != null)
								if (isCurrentFile(audioService.getCurrentItem().uri) == true)
									if (audioService.isPlayingLocalFile() == false)
										state = CacheItem.CacheState.STREAMING;
							setStatusText(state);

							startAudioService(playIntent);
						}
						else
						{
							//Download, and then play when ready
							if (canRequestDownload(item.uri) == true)
							{
								String fileUrl = item.uri;
								if (fileUrl != null && fileUrl.length() > 0)
								{
									if (StorageUtils.isStorageAvailable() == false)
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										return;								
									}

									//Determine the seek position; the cache keeps it for when the download is complete.
									int seekTo = getSeekPosition();
									// The seek position is stored before the download starts so
									// playback after the download resumes from it.
									cacheService.setProgress(item.uri, seekTo);								
									
									boolean requested = cacheService.requestDownload(fileUrl, true);
									if (requested == false)
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}	
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
    
	//Called when the status of the buttons/menus change
	private void updateControlButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (controlsView == null)
			controlsView = (View) findViewById(R.id.buttons);
		if (controlsView != null)
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
			
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);		
	}
	
	/**
	 * Helper method.
	 * This encapsulates the logic that determines that a file is not in the cache and not currently downloading
	 * so that the Download menu item can be made visible.
	 */
	private boolean canRequestDownload(String fileName)
	{
		if (cacheService == null)
			return false;
		
		CacheItem.CacheState state = cacheService.getStatus(fileName);
		// NONE, CANCELLED, ERROR, PAUSED, STREAMING and other states allow a new download. Queued,
		// downloading, downloaded or playing files do not.
		if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
		    && state != CacheItem.CacheState.PLAYING)
		{
			return true;
		}
		
		return false;
	}

	/**This method displays the track at the given index of the playlist in this Episode Detail activity
	 * and updates the status, progress and menu items.*/	
	private void showItem(int itemIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				//Set the current index to this new index
				trackIndex = itemIndex;
				
				String title = item.title;
				String description = item.description;
				String dateText = "";
				if (item.date != null && item.date.length() > 0) 
				{
					Date itemDate = DateParser.parse(item.date);
					Date today = new Date();
					if (itemDate != null)
					{
						// The date is shown relative to now, with minute resolution and
						// abbreviated units and months. An unparseable date falls back to the raw
						// pubDate text.
						CharSequence formattedDate = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateText = formattedDate.toString();
					}
					else
					{
						dateText = item.date;
					}
				}
				
		        TextView titleTextView = (TextView) findViewById(R.id.title_text);
	        	if (titleTextView != null)
	        		titleTextView.setText(title);	        		

		        TextView trackTextView = (TextView) findViewById(R.id.track_text);
	        	if (trackIndex != -1 && playlist != null) 
	        	{
	        		// The index is 0-based in code and 1-based for the user: index 4 of 12 items
	        		// reads as "5 of 12".
	        		String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			        if (trackTextView != null)
			        {
			        	trackTextView.setText(trackText);
				        trackTextView.setVisibility(View.VISIBLE);
			        }
	        	}
	        	else
	        	{
	        		if (trackTextView != null)
	        			trackTextView.setVisibility(View.GONE);
	        	}
	        	
	        	//Show the date
		        TextView dateTextView = (TextView) findViewById(R.id.date_text);
		        if (dateText != null && dateText.length() > 0)
		        {
			        if (dateTextView != null)
			        {
			        	dateTextView.setText(dateText);
			        	dateTextView.setVisibility(View.VISIBLE);
			        }
		        }
		        else
		        {
		        	if (dateTextView != null)
		        		dateTextView.setVisibility(View.GONE);
		        }
		        
		        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		        if (descriptionTextView != null)
		        	descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
        		
        		//Set any artist info
		        TextView artistTextView = (TextView) findViewById(R.id.artist_heading);
		        View artistDivTextView = (View) findViewById(R.id.artist_line);
		        TextView artistNameText = (TextView) findViewById(R.id.artist_text);
        		if ("".length() > 0)
        		{
			        if (artistTextView != null)
			        	artistTextView.setVisibility(View.VISIBLE);
			        if (artistDivTextView != null)
			        	artistDivTextView.setVisibility(View.VISIBLE);
			        if (artistNameText != null)
			        {
			        	artistNameText.setText("");
			        	artistNameText.setVisibility(View.VISIBLE);
			        }
        		}
        		else
        		{
			        if (artistTextView != null)
			        	artistTextView.setVisibility(View.GONE);
			        if (artistDivTextView != null)
			        	artistDivTextView.setVisibility(View.GONE);
			        if (artistNameText != null)
			        	artistNameText.setVisibility(View.GONE);
        		}
        		
        		refreshStatus(item.uri);
        		
        		// While the file is still downloading, the progress bar stays visible so it does
        		// not flicker when the same track is shown again.
        		boolean clearProgress = true;
				CacheItem.CacheState fileState = getCacheStateOf(item.uri);
				if (fileState == CacheItem.CacheState.DOWNLOADING)
					clearProgress = false;				

				if (clearProgress == true)
					hideDownloadProgress();

				if (item.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					
					// The duration is in seconds and the SeekBar works in milliseconds, the unit
					// of the positions from the service and cache. For example, 1800 s gives a max
					// of 1800000.
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}

				// Restores the saved progress after the duration is applied, so the SeekBar shows
				// the stored position for this file.
				restoreProgress(item.uri);
				
				updateGotoItem();
				updateMenuItems();
				syncWithService();
				
				getActivityTitleForAnalytics();
				StringBuilder sb = new StringBuilder("Podcast (");
				sb.append(ActivityUtils.getActivityName(this, appId)).append(")");				
			}
		}
	}
	
	/**
	 * Helper method for helping to determine if the selected playlist is the same playlist being played in the AudioService.
	 * Note that the selected track might not be the track playing, even though the selected playlist is playing. The
	 * playlists either match or not; we do not check the trackIndex.
	 * @return true if the selected playlist and the playing playlist are the same, false if not.
	 */
	private boolean isPlaylistPlaying()
	{
		if (audioService == null)
			return false;
		
		Playlist currentPlaylist = audioService.getPlaylist();
		if (playlist == null || playlist.isSamePlaylist(currentPlaylist) == false)
			return false;
		return true;
	}

	/**
	 * Helper method to determine whether the file is currently downloading.
	 * @return true if the item is downloading, false if not downloading
	 */
	private boolean isDownloading(String filename)
	{
		if (cacheService == null)
			return false;
			
		return (cacheService.getStatus(filename) == CacheItem.CacheState.DOWNLOADING);
	}
		
	/**
	 * Determine if the selected track is the current track of the playlist.
	 * @return true if the current index of the playlist is the selected track index; false otherwise.
	 */	
	private boolean isCurrentIndex()
	{
		if (playlist == null)
			return false;
		
		int currentIndex = playlist.getCurrentIndex();
		if (currentIndex == trackIndex)
			return true;
		
		return false;
	}

	/**
	 * Helper method to determine whether the file is queued or downloading.
	 */
	private boolean isQueuedOrDownloading(String fileName)
	{
		if (cacheService == null)
			return false;
		
		CacheItem.CacheState state = cacheService.getStatus(fileName);
		return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
	}
	
	/**
	 * Helper method to determine if the selected playlist is the playlist of the AudioService and the selected
	 * track is the track of the AudioService.
	 * @return true if both the playlist and the track match, false if not.
	 */
	private boolean isCurrentTrackActive()
	{
		if (audioService == null)
			return false;
		
		Playlist currentPlaylist = audioService.getPlaylist();
		if (playlist == null || playlist.isSamePlaylist(currentPlaylist) == false)
			return false;
		if (audioService.trackIndex != trackIndex)
			return false;
		
		return true;
	}

	/**
	 * Helper method to determine if the specified file is the currently-selected file.
	 * @param file a file to test
	 * @return true if the file specified is the current file, false if not the current file
	 */
	private boolean isCurrentFile(String file)
	{
		// An empty name never matches. getCurrentFileName returns an empty string when no item is
		// shown, so a broadcast without a file cannot look current.
		if (file == null || file.length() == 0)
			return false;
		
		String currentFile = getCurrentFileName();
		if (file.equals(currentFile) == true)
			return true;
		
		return false;
	}
	
	/**
	 * Helper method that returns the cache state of a file, or NONE if the cache service is not available
	 */
	private CacheItem.CacheState getCacheStateOf(String fileName)
	{
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheService != null)
			state = cacheService.getStatus(fileName);
		return state;		
	}

	/**
	 * Sends a PAUSE command to the service if the selected track is the track playing in the AudioService.
	 */
	private void pausePlayback()
	{
		boolean isPlaying = false;
		if (audioService != null && playlist != null)
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
				isPlaying = true;
		if (isPlaying == false)
			return;

		//And we are going to set the status to paused in the table
		if (cacheService != null)
			cacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
		
		Intent pauseIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(pauseIntent);
	}
	
	/**
	 * Helper method that returns the current SeekBar value.  If the SeekBar is null, this method returns 0, 
	 * translating to the beginning of the file.
	 * @return the position of the current seek bar or 0 if the seekbar is null.
	 */
	private int getSeekPosition()
	{
		int seekTo = 0;
		if (getSeekBar() != null)
			seekTo = seekBar.getProgress();
		return seekTo;
	}
	
	/**
	 * Set the status message
	 * @param message a message to show to the user
	 */
	private void setStatusMessage(String message)
	{
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(message);			
	}
	
	/**
	 * Get the current audio filename
	 * @return the file of the currently-selected audio item, or an empty string
	 */
	private String getCurrentFileName()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		
		return "";
	}

	/**
	 * Refresh the status text for the specified file in the cache (Playing, Streaming, Downloaded, etc.)
	 * @param fileName the file to query to get the current status
	 */
	private void refreshStatus(String fileName)
	{
		if (cacheService != null)
			setStatusText(cacheService.getStatus(fileName));
	}
	
	/**
	 * Helper method to hide the download progress bar.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgressBar == null)
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgressBar != null)	
			downloadProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Helper method to load the saved playback progress from the cache into the seekbar.
	 */
	private void restoreProgress(String filename)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(filename);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	
	}
		
	/**Helper method that shows/hides the 'Goto Current Track' menu item, depending on whether the service is playing another track of this playlist.*/
	private void updateGotoItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			// needToShow holds the current visibility. The menu is invalidated only when it must
			// change, so repeated calls do not rebuild the menu.
			boolean needToShow = gotoCurrentTrackItem.isVisible();
			boolean shouldShow = false;
			if (audioService != null && trackIndex != -1)
				if (isPlaylistPlaying())
					if (isCurrentIndex() == false)
						shouldShow = true;
			if (needToShow != shouldShow)
			{
				gotoCurrentTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Set the total time text
	 * @param time the text to set as the total track length
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}	
	
	/**Helper method to show/hide menu items relating to the current file.*/
	private void updateMenuItems()
	{
		// Visibility is changed only where it differs, and the options menu is rebuilt once at the
		// end if anything changed.
		boolean needsRefresh = false;
		if (cacheService == null || playlist == null)
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					needsRefresh = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					needsRefresh = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					needsRefresh = true;
				}
			}
		}
		else
		{
			boolean downloadable = false;
			String currentFileName = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				if (item.isDownloadable() == true && cacheService.hasFile(currentFileName) == false)
					downloadable = true;
	
			if (downloadItem != null)
			{
				boolean shouldShow = false;
				boolean needToShow = downloadItem.isVisible();
				if (downloadable)
					if (canRequestDownload(currentFileName))
						shouldShow = true;
				
				if (needToShow != shouldShow)
				{
					downloadItem.setVisible(shouldShow);
					needsRefresh = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean shouldShow = false;
				boolean needToShow = cancelDownloadItem.isVisible();
				if (downloadable)
					if (isDownloading(currentFileName))
						shouldShow = true;
				
				if (needToShow != shouldShow)
				{
					cancelDownloadItem.setVisible(shouldShow);
					needsRefresh = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean shouldShow = false;
				boolean needToShow = deleteItem.isVisible();
				if (item != null && item.isDownloadable())
					if (cacheService.hasFile(getCurrentFileName()))
						shouldShow = true;
				
				if (needToShow != shouldShow)
				{
					deleteItem.setVisible(shouldShow);
					needsRefresh = true;
				}
			}
		}
		
		if (needsRefresh == true)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Set the Current Position text
	 * @param time a time value, as text, to set on the trackbar
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	/**
	 * Update the buttons, blinking and status based on the state of the AudioService
	 * (a service on another track gives the idle look, keeping the restored bar)
	 */
	private void syncWithService()
	{
		if (audioService == null)
			return;
		if (isCurrentTrackActive() == false)
		{
			updateControlButtons(false);
			startBlink();
			return;
		}
		updateControlButtons(audioService.isPlaying());
		
		AudioService.PlaybackState audioState = audioService.getState();
		if (audioState == AudioService.PlaybackState.Playing)
		{
			setupSeekBar();
			
			startBlink();
			CacheItem.CacheState status = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING);
			setStatusText(status);
		}
		else if (audioState == AudioService.PlaybackState.Paused)
		{
			stopBlink();
			setStatusText(CacheItem.CacheState.PAUSED);
		}
		else if (audioState == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			startBlink();
			
			CacheItem.CacheState status = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED);
			setStatusText(status);
		}
		else if (audioState == AudioService.PlaybackState.Preparing)
		{
			startBlink();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					if (item.isDownloadable() == true)
					{
						boolean shouldSetMessage = true;
						if (cacheService != null)
							if (cacheService.hasFile(item.uri) == true)
								shouldSetMessage = false;
						
						if (shouldSetMessage == true)
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	/**
	 * Sets the seekbar progress back to 0 and returns the current position back to 0:00.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
	}

	/**
	 * Runnable object that keeps the SeekBar updating to show the playback 
	 */
	private Runnable progressRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			if (seekBar == null)
				return;
			if (audioService == null || (audioService.isPlaying() == false && audioService.isPaused() == false))
				return;

	        boolean isPlaying = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
				isPlaying = true;
			
			if (isPlaying == true)
			{
				int trackPosition = audioService.getPosition();
				// A position of 0 or less shows as 0:00.
				if (trackPosition > 0)
				{
					seekBar.setProgress(trackPosition);
					String timeText = TimeFormatter.formatMillis(trackPosition);
					setCurrentTime(timeText);
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			
	        // The updater reschedules itself every 1000 ms only while playing. After a pause or
	        // stop it ends, and setupSeekBar starts it again.
	        if (audioService.isPlaying())
	        	seekBar.postDelayed(progressRunnable, 1000L);
		}
	};
	
	/**
	 * Initialize the SeekBar:  We set the maximum value for the seekbar the maximum time (duration) of the 
	 * audio track and an initial position as read from the audio service.
	 */
	private void setupSeekBar()
	{
		// The view is always looked up again here because onStop clears the cached seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		// Without a bound service nothing is set up, including the change listener;
		// onServiceConnected calls this again.
		if (audioService == null)
			return;
		
		//If the AudioService is running the current playlist and we're on the same track, prep SeekBar.
        boolean playlistsOK = false;
		if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			playlistsOK = true;
		boolean seekBarInitialized = false;
		if (playlistsOK)
			if (audioService.trackIndex == trackIndex)
				seekBarInitialized = true;

		//If the AudioService is ready and running the current track, we configure it from the service;
		//else we configure it from the cached progress.			
		if (audioService.isPrepared() && seekBarInitialized)
		{
			seekBar.setMax(audioService.getDuration());
			int seekPosition = audioService.getPosition();
			
			String timeText;
			if (seekPosition > 0)
			{
				seekBar.setProgress(seekPosition);
				timeText = TimeFormatter.formatMillis(seekPosition);
			}
			else
			{
				seekBar.setProgress(0);
				timeText = "0:00";
			}
			setCurrentTime(timeText);
			
			int totalTime = audioService.getDuration();
			String totalText;
			if (totalTime > 0)
				totalText = TimeFormatter.formatMillis(totalTime);
			else
				totalText = "0:00";
			setTotalTime(totalText);
			
			//If the AudioService is playing the track, start the progressRunnable work.			
			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000L);
		}
		else
		{
			//Initialize the seekbar based on the cached progress, but don't start the progressRunnable work.
			AudioItem item = null;
			if (playlist != null)
				item = playlist.getItem(trackIndex);
			if (cacheService != null && item != null)
			{
				int progress = cacheService.getProgress(item.uri);
				String timeText;
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					timeText = TimeFormatter.formatMillis(progress);
				}
				else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTime(timeText);
			}
			else
			{
				seekBar.setProgress(0);
			}
		}
			
		//Keep the SeekBar responsive...
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
	        @Override
	        public void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) 
	        {
	        	// Only drags by the user count. Programmatic setProgress calls from the service
	        	// updates pass fromUser false, so those updates never turn into seek commands.
	        	if (fromUser == true)
				{
	        		boolean sameList = false;
	    	        if (audioService != null)
	    	        {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							sameList = true;					
	    				if (sameList == true)
	    				{
	    					sameList = false;
	    					if (audioService.trackIndex == trackIndex)
	    						sameList = true;
	    				}				
	    			
	    				// The service is asked to seek only when it holds this playlist and this
	    				// track. Otherwise the position is only stored in the cache, and the next
	    				// PLAY starts from it through getSeekPosition.
	    				if (sameList == true)
	    					audioService.seekTo(progress);
	    			
						String timeText = TimeFormatter.formatMillis(progress);
						setCurrentTime(timeText);
						if (cacheService != null)
							cacheService.setProgress(getCurrentFileName(), progress);
	    	        }
				}
	        }
	
	        @Override
	        public void onStartTrackingTouch(SeekBar seekBarView) 
	        {
				//we don't do anything.
	        }
	
	        @Override
	        public void onStopTrackingTouch(SeekBar seekBarView) 
	        {
	        	//we don't do anything else here.
	        }
	    });
		
		// The pause button shows only when the service is playing this same playlist and track;
		// every other case shows play.
		boolean active = false;
		if (audioService != null)
			active = audioService.isPlaying();
		if (playlistsOK && seekBarInitialized && active)
			active = true;
		else
			active = false;
			
		updateControlButtons(active);
	}
	
	/**
	 * Stop the blink timer. 
	 */
	private void stopBlink()
	{
		if (blinkTimer == null)
			return;
		blinkTimer.stop();
	}

	/**
	 * Start the blink timer and show the current time
	 */
	private void startBlink()
	{
		// Blinking starts only once the current-time view has been looked up by setCurrentTime.
		if (blinkTimer == null || currentTimeView == null)
			return;

		blinkTimer.start();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Runnable object that blinks the current time text 
	 */
	private Runnable blinkRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			if (currentTimeView == null)
				return;
			
			int visibility = View.INVISIBLE;
			if (blinkVisible == true)
				visibility = View.VISIBLE;
			
			currentTimeView.setVisibility(visibility);
			// Each run flips visibility, so alternate runs hide and show the time.
			blinkVisible = !blinkVisible;			
		}
	};
	
	@Override 
	protected boolean isDetailActivity() 
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
    @Override 
    public String[] getParentClassNamesArray() 
    {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Podcast_1609586879_75b10721b2_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before super.onBackPressed.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		//Initialize the blink timer
		blinkTimer = new BlinkTimer(blinkRunnable);
		
		//Initialize the Android:Activity
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1609586879_75b10721b2_activity_title);
		
		//Find the Music_Controls layout and inflate the correct layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// NO_ID keeps the id defined in the inflated layout instead of replacing it.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}
		
		//Attach listeners to the music buttons, etc.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
	    	registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
	    	registerForContextMenu(pauseButton);
		}
		
		if (controlsView == null)
			controlsView = (View) findViewById(R.id.buttons);
		if (controlsView != null)
		{
			registerForContextMenu(controlsView);
		}
		
		//Establish the appId if not yet established.
		if (appId == -1)
			appId = ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2");
			
    	//Get the track index from the activity instance state
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt(TRACK_INDEX);
			
			if (playlist != null && trackIndex != -1)
			{
				showItem(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				// The Intent extra key is "TRACK_INDEX", while the saved-state key is the
				// TRACK_INDEX constant "Track"; the two are not interchangeable.
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1609586879_75b10721b2_PlaylistManager.getLoadedPlaylist();
				showItem(intentTrackIndex);
			}
		}
		
 		//Load the content ad
		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
		
        //Initialize volume control to play music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
 		//Apply the toolbar color
        applyTintColor(-1);
	}
	
	/** onCreateContextMenu is called whenever the user long-presses on a View.  The items offered depend on the
	 * cache state of the file and on the state of the AudioService. */	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo); 

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null)
		{
			//Get the current file's cache status and filename
			String currentFileName = getCurrentFileName();
			boolean saveFile = false;
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				if (item.isDownloadable() == true && cacheService.hasFile(currentFileName) == false)
					saveFile = true;
			
			//The file can be downloaded and is not in the cache
			if (saveFile)
			{
				if (downloadEnabled && canRequestDownload(getCurrentFileName()))
				{
					// Menu ids 11 to 19 must match the cases in onContextItemSelected.
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);					
				}
				if (isQueuedOrDownloading(getCurrentFileName()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
					
				boolean streamable = false;
				if (cacheService != null)
				{
					String fileUri = getCurrentFileName();
					CacheItem.CacheState status = cacheService.getStatus(fileUri);
					
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused.
					if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING &&
					    status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING &&
						status != CacheItem.CacheState.PAUSED)
					{
					    streamable = true;
					}
				}
				
				if (streamable)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				
				// isCurrentTrackActive is false whenever audioService is null, so the && stops
				// before audioService is used.
				if (isCurrentTrackActive() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);			
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				if (audioService == null)
				{
					// Here audioService is null, so isCurrentTrackActive is false and Play is
					// always offered without touching the service.
					if (isCurrentTrackActive() == false || audioService.isPlaying() == false)
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else 
				{
					if (isCurrentTrackActive() == false || audioService.isPlaying() == false)
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			if (seekBar != null)
				if (seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
	
			if (cacheService.hasFile(getCurrentFileName()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	/** 
	 * onContextItemSelected occurs after onCreateContextMenu (i.e. after the user presses down on play or pause)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case 11:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null)
					{
						// A fresh request code keeps this PendingIntent from matching one built
						// earlier for another track, which would otherwise be reused with the
						// older extras.
						int requestCode = RequestCodes.next();
						final PendingIntent autoPlayIntent = Podcast_1609586879_75b10721b2.buildPlayIntent(this, playlist, trackIndex, item1.title, requestCode); 
						if (cacheService != null)
						{
							cacheService.download(getCurrentFileName(), false, true, autoPlayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName());
							downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
							downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", autoPlayIntent);

							startService(downloadIntent);
						}
						// Cases that break reach the analytics call at the end. If there is no
						// playlist or item, case 11 returns true without it.
						break;
					}
				}
				return true;

			case 12:
				if (cacheService != null)
				{
					cacheService.requestDownload(getCurrentFileName(), false);
				}
				else
				{
					intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
	
					startService(intent);
				}
				return true;

			case 13:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFileName());	
				return true;
				
			case 14:
				startPlayback(PlayMode.STREAM);
				break;

			case 15:
				startPlayback(playMode);
				break;
				
			case 16:
				if (isCurrentTrackActive() == true) 
				{
					pausePlayback();
				}
				return true;

			case 17:
				if (isPlaylistPlaying())
				{
					intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if(cacheService != null && playlist != null)
					{
						AudioItem item1 = playlist.getCurrentItem();
						if(item1 != null)
						{
							cacheService.setProgress(item1.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case 19:
				if (cacheService != null)
				{
					cacheService.deleteCache(getCurrentFileName());
				}
				else
				{
					intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName());
		
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		
		getActivityTitleForAnalytics();
		return true;
	}
	
	@Override	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
    	gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    	
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);
		if (showShareAction)
		{
	    	MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int mutedColor)
	{
		// -1 means the swatch gave no toolbar color, so the backgrounds are left as they are. The
		// muted color is still applied, and -1 there again falls back to the theme color.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			
			//The toolbar color is applied to the music_controls LinearLayout that is part of this activity layout
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);			
	
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}

		//The muted color is applied to the TextViews and buttons of the music controls
		applyTintColor(mutedColor);
	}	

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
	}
	
	@Override
	public void onDestroy()
	{
		stopBlink();
		super.onDestroy();
	}
	
	/**
	 * Key for the shown track index in the saved instance state.
	 */
	final static String TRACK_INDEX = "Track";
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);
	}	
	
    @Override
    public void onNewIntent(Intent intent)
    {
    	//Update the playlist and show the track of the new intent
		if (intent != null)
		{
			setIntent(intent);
			
			Playlist newPlaylist = Podcast_1609586879_75b10721b2_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// -1 means the new Intent names no track, and the shown track stays.
			if (newTrackIndex != -1)
			{
				showItem(newTrackIndex);
			}
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.rewind:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem item1 = playlist.getCurrentItem();
						if (item1 != null)
						{
							cacheService.setProgress(item1.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isPlaylistPlaying())
				{
					intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.download:
				if (cacheService != null)
				{
					cacheService.requestDownload(getCurrentFileName(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName());
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
	
					startService(downloadIntent);
				}
				return true;

			case R.id.cancel_download:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileName());
				}
				return true;

			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteCache(getCurrentFileName());
				}
				else
				{
					Intent deleteIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName());
		
					startService(deleteIntent);
				}
				return true;
				
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// -1 means the playlist has no current track, so a toast is shown instead.
					int playlistIndex = playlist.getCurrentIndex();
					if (playlistIndex != -1)
					{
						showItem(playlistIndex);
						return true;
					}
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
				
			case R.id.share:
			{
				String shareText = "";
				String titleString = getTitle().toString();
				
				if (playlist != null)
				{
					AudioItem detailItem = playlist.getItem(trackIndex);
					if (detailItem != null)
					{
						String title = detailItem.title;
						String artist = detailItem.artist;
						String album = detailItem.album;
						String pubDate = detailItem.date; //as text
						// Counts which optional parts exist. For example, artist "A", album "B"
						// and a date give "Title (A, B, date)"; album and date only give "Title
						// (B, date)"; none leaves the title alone.
						int detailsAvailable = 0;
						
						if (artist != null && artist.length() > 0)
							detailsAvailable++;
						if (album != null && album.length() > 0)
							detailsAvailable++;
						if (pubDate != null && pubDate.length() > 0)
							detailsAvailable++;
						
						if (detailsAvailable > 0)
						{
							String details = title + " (";
							if (artist != null && artist.length() > 0)
							{
								details += artist;
								if (album != null && album.length() > 0)
									details += ", " + album;
								if (pubDate != null && pubDate.length() > 0)
								{
									Date pubDate2 = DateParser.parse(pubDate);
									if (pubDate2 != null)
										details += ", " + DateUtils.formatDateTime(this, pubDate2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (album != null && album.length() > 0)
							{
								details += album;
								if (pubDate != null && pubDate.length() > 0)
								{
									Date pubDate2 = DateParser.parse(pubDate);
									if (pubDate2 != null)
										details += ", " + DateUtils.formatDateTime(this, pubDate2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (pubDate != null && pubDate.length() > 0)
							{
								Date pubDate2 = DateParser.parse(pubDate);
								if (pubDate2 != null)
									details += DateUtils.formatDateTime(this, pubDate2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							title = details + ")";
						}
						
						// The shared text is the title plus the item's file name.
						shareText = title + " " + detailItem.uri;
						titleString = shareText;
					}
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleString));
				startActivity(intent);
				return true;
			}
				
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
		        return true;

			default:
				return super.onOptionsItemSelected(item);
		} 
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		//Set the visibility of the 'Goto Current Track' menu item.
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
		    	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		    	int currentIndex = playlist.getCurrentIndex();
		    	boolean shouldShow = false;
		    	// Goto is shown only when the service holds this playlist, the playlist has a
		    	// current track, and that track is not the one shown.
		    	if (samePlaylist == false || currentIndex == -1 || currentIndex == trackIndex)
		    		shouldShow = false;
		    	else
		    		shouldShow = true;
		    	gotoCurrentTrackItem.setVisible(shouldShow);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// With downloads disabled, no cache service or no playlist, all three file items are
		// hidden.
		if (downloadEnabled == false || cacheService == null || playlist == null)
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		else
		{
			boolean downloadable = false;
			String currentFileName = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				if (item.isDownloadable() == true && cacheService.hasFile(currentFileName) == false)
					downloadable = true;
			
			if (downloadItem != null)
			{
				boolean shouldShow = false;
				if (downloadable)
					if (canRequestDownload(currentFileName))
						shouldShow = true;
					
				downloadItem.setVisible(shouldShow);
			}
			
			if (cancelDownloadItem != null)
			{
				boolean shouldShow = false;
				if (downloadable)
					if (isQueuedOrDownloading(currentFileName))
						shouldShow = true;
					
				cancelDownloadItem.setVisible(shouldShow);
			}
			
			if (deleteItem != null)
			{
				boolean shouldShow = false;
				if (item != null && item.isDownloadable())
					if (cacheService.hasFile(getCurrentFileName()))
						shouldShow = true;
					
				deleteItem.setVisible(shouldShow);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The shown index is saved so onCreate can restore it under the TRACK_INDEX key.
		outState.putInt(TRACK_INDEX, trackIndex);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	
		//If the playlist is not in memory yet, get it now
		if (playlist == null)
			playlist = Podcast_1609586879_75b10721b2_PlaylistManager.getLoadedPlaylist();

		//Show the known track, or the track requested by the Intent.
		if (playlist != null)
		{
	        // The track is shown on every start so status, progress and menus are refreshed after
	        // returning.
	        if (trackIndex != -1)
	        {
	        	showItem(trackIndex);
    		}
    		else
    		{
    			Intent intent = this.getIntent();
    			if (intent != null)
    			{
    				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    				if (intentTrackIndex != -1)
    					showItem(intentTrackIndex);
    			}
    		}	        
		}
		
	    //Get the latest play mode
		playMode = PodcastPreferences.getPlayMode(this);

		//Bind to the AudioService.
		if (audioBound == false && audioBindPending == false)
		{
			audioBindPending = true;
			
			Intent startIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (cacheBound == false && cacheBindPending == false)
		{
			cacheBindPending = true;
			
			Intent startIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound so downloads continue after this activity unbinds in
			// onStop.
			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			//If the service is bound, switch back to the caches of this activity.
			if (cacheBound == true)
			{
				if (cacheService != null)
				{
					cacheService.switchTo("audio_cache.dat");
					cacheService.loadIfNotFound("Podcast_1609586879_75b10721b2_cache.dat");
				}
			}
		}

		// Receivers are registered in onStart and unregistered in onStop. The null checks prevent
		// registering the same receiver twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
			filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
			filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		// This has an effect only when the service is still connected; otherwise
		// onServiceConnected sets up the SeekBar.
		setupSeekBar();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		// Saving happens before unbinding, while cacheService is still set.
		AudioCacheService.requestSave(this, cacheService);
		
		if (audioBound == true || audioBindPending == true)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		
		if (cacheBound == true || cacheBindPending == true)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// The cached views are cleared so later lookups fetch them again; the getters and setters
		// handle null.
		statusView = null;
		seekBar = null;
	}	
}
