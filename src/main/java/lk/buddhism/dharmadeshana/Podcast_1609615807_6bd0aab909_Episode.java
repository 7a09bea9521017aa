/*
 * Shows one podcast episode from a playlist and drives it through two bound services: an audio
 * service that plays the track and reports its position, and a cache service that downloads files,
 * stores progress and reports status. onStart loads the playlist and track, binds both services
 * and registers three local broadcast receivers, and onStop undoes all of this, so services are
 * used only between those calls. The fields playlist, currentTrack, audioService and cacheService
 * drive every update. When the service is on this track, live state is shown; otherwise the
 * progress stored in the cache is shown.
 */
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

public class Podcast_1609615807_6bd0aab909_Episode extends AndromoActivity {
	/**
	 * Applies cache service broadcasts to the screen. Every branch except LOADED drops intents
	 * whose URI extra differs from the shown track's URI, so downloads of other episodes never
	 * touch this page. When no track is loaded, getCurrentUrl returns an empty string, which the
	 * length checks keep from matching.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
				// A load of either the shared cache file or this podcast's own cache file can
				// change which tracks count as cached, so the menu items are checked again. Loads
				// of any other file are ignored.
				if (filename != null && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast_1609615807_6bd0aab909_cache.dat")))) {
					updateMenuItems();
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					// A finished download and an item already in the cache are handled the same
					// way. The progress bar is hidden, updateMenuItems swaps Download for Delete,
					// and the status reads downloaded.
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					
					if (cacheService != null && playlist != null) {
						// -1 marks an unknown position because the audio service is not bound or
						// is not playing or paused on this episode. In that case only the status is
						// stored and the saved progress is left as it was.
						int progress = -1;
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							progress = audioService.getPosition();
						}
						
						if (progress != -1) {
							// Writing the live position together with the status means the stored
							// resume point matches playback at the moment the file arrives in the
							// cache.
							cacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					// The deleted text stays for 4500 ms. The runnable then replaces it with
					// PLAYING or PAUSED if the bound service reports either, or else with the
					// cache status, which it reads fresh from the cache service after the delete.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									}
									else if (cacheService != null) {
										showCacheStatus(cacheService.getStatus(getCurrentUrl()));
									}
								}
								else if (cacheService != null) {
									showCacheStatus(cacheService.getStatus(getCurrentUrl()));
								}
									
								updateMenuItems();
							}
						}, 4500);
					}
					
					Toast.makeText(Podcast_1609615807_6bd0aab909_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// A non-empty message from the service is shown inside the error_message
						// string. Without one, the generic ERROR label is shown.
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Unlike the other branches, the track arrives in the FILE extra and the state
				// arrives as an enum name. valueOf throws IllegalArgumentException for any name
				// that CacheState does not define.
				String fromFile = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
				if (fromFile != null && fromFile.length() > 0) {
					if (fromFile.equals(getCurrentUrl())) {
						String status = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
						if (status != null) {
							CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
							showCacheStatus(cacheStatus);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors the audio service on screen. State changes switch play and pause, blinking and the
	 * status line. Position changes move the seek bar and save the position to the cache. Track
	 * changes are followed only while the service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
				int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");
				
				// A state change is applied only when it comes from player type 2, the playlist's
				// current index is the shown track, and the broadcast item is the same as the
				// playlist's current item. Anything else goes to the reset branch. For example,
				// with track 3 shown while the playlist's current index is 5, the index test fails
				// and the controls return to idle.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == currentTrack && item.isSameAs(playlist.getCurrentItem())) {
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
					// The pause button shows only in the Playing state. Paused, Stopped and
					// Preparing all show the play button.
					setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
					
					CacheItem.CacheState cacheStatus;
					// Playing re-reads the seek bar from the service, which also starts the
					// one-second position updater. The status shows the cache state unless that is
					// NONE, so a downloaded episode reads downloaded rather than playing.
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						
						String url = getCurrentUrl();

						CacheItem.CacheState defaultStatus = CacheItem.CacheState.PLAYING;
						cacheStatus = resolveCacheState(url, defaultStatus);
					}
					else if (state == AudioService.PlaybackState.Paused) {
						// Paused makes the elapsed time blink, and the status is always PAUSED
						// whatever the cache holds.
						startBlinking();
						cacheStatus = CacheItem.CacheState.PAUSED;
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						// Stopped zeroes the seek bar and the elapsed time. The status falls back
						// to STOPPED, which showCacheStatus renders as empty text.
						resetProgress();
						stopBlinking();
						
						String url = getCurrentUrl();
						
						CacheItem.CacheState defaultStatus = CacheItem.CacheState.STOPPED;
						cacheStatus = resolveCacheState(url, defaultStatus);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						// Preparing sets the buffering text only for a downloadable item with no
						// cached file. The early return keeps showCacheStatus from overwriting
						// that text. States not listed here also return without any status change.
						stopBlinking();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(currentTrack);
							if (currentItem != null && currentItem.isDownloadable()) {
								if (!(cacheService != null && cacheService.hasFile(currentItem.uri))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
						
						return;
					}
					else {
						return;
					}
					
					showCacheStatus(cacheStatus);

					// Only a Playing state re-checks whether the go-to-current-track menu item
					// should be shown.
					if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();							
					}
				}
				else {
					// another player or track, reset GUI
					resetProgress();
					setPlayPauseVisibility(false);
					stopBlinking();
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
				// isCurrentFile rejects null and empty names, so a broadcast without a FILE extra
				// is dropped. The position is in milliseconds, matching the seek bar's max. It is
				// both drawn and written to the cache as the episode's resume point, which
				// restoreProgress reads on a later visit.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(file, position);
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
				// A track change from the service is followed only when the service holds this
				// playlist and the track differs from the track shown.
				if (track != currentTrack && isPlaylistPlaying()) {
					loadTrack(track);
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
				// The error status is drawn only once the audio service has connected.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Follows byte-level download progress for the shown track, and hides the progress bar when a
	 * download is cancelled or fails.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					long progress = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);
					// When the total is known, both the text and the bar show progress, and the
					// bar is hidden once the scaled progress reaches the scaled total. When the
					// total is zero or the extra is missing, only the byte count is shown and the
					// bar is left as it was.
					if (totalSize > 0) {
						setStatusText(TimeFormatter.formatByteProgress(context, progress, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Both values go through the same TimeFormatter conversion, and the
						// converted total becomes the bar's max.
						int scaledProgress = TimeFormatter.toProgressValue(progress);
						int scaledTotal = TimeFormatter.toProgressValue(totalSize);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusText(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Installed on the pause button, and by setPlayPauseVisibility on the buttons area while
	 * playing.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}
	
	/**
	 * Starts playback in the play mode that onStart read from the preferences.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Stays -1 until onCreate looks up this podcast's activity index, which loadTrack passes to
	 * ActivityUtils.getActivityName.
	 */
	int themeResId = -1;
	
	/**
	 * Static, so it is shared by every instance. When false, the options menu hides download,
	 * cancel and delete, and the context menu leaves out its two download entries.
	 */
	private static boolean canDownload = true;
	/**
	 * Index of the shown track in playlist, or -1 before any track is loaded. It is saved as
	 * "Track" so it survives recreation.
	 */
	private int currentTrack = -1;

	private boolean showShareOption = true;
	/**
	 * STREAM until onStart replaces it with the play mode from the preferences.
	 */
	private PlayMode playerType = PlayMode.STREAM;
		
	/**
	 * Runs the delayed status restore after a delete, on the thread that created the activity.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
    /**
     * Tint for the control icons and texts. applyIconColor overwrites it from the toolbar theme or
     * from the toolbar swatch.
     */
    private int toolbarIconColor = -536870913;
    
	/**
	 * Looked up lazily by the progress receiver and by hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;
	
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	// menu items
	private MenuItem gotoTrackItem;
	/**
	 * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists,
	 * which is why every use checks them.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	// controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * View references are filled lazily. onStop clears seekBar and statusText so they are looked
	 * up again.
	 */
	private View buttonsView;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;

	/**
	 * Current phase of the blink timer, flipped on each tick.
	 */
	private boolean timeVisible;
	
	// broadcast receivers
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * setPlayPauseVisibility swaps these two between the buttons area's click handler depending on
	 * whether playback is running.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
		
	/**
	 * Looks the seek bar up once and keeps it until onStop clears the field or updateSeekBar
	 * replaces it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1609615807_6bd0aab909_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
				
		super.onBackPressed();
	}
	
	/**
	 * Handles the ids added in onCreateContextMenu. Play, stream, and a download-and-play that
	 * actually starts all break out to the analytics call at the end. The other cases return
	 * directly, and unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
			// Play uses the preference mode. Stream forces STREAM, so an uncached item plays from
			// the network without being downloaded.
			case 15: { // play
				startPlayback(playerType);
				break;
			}
			case 14: { // stream
				startPlayback(PlayMode.STREAM);
				break;
			}
			case 16: { // pause
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			}
            // Stop is sent only while the service holds this playlist, even if it is on another of
            // its tracks.
            case 17: { // stop
            	if (isPlaylistPlaying()) {
            		intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            		
	            	startService(intent);
            	}
            	
            	return true;
            }
            // With the cache service bound, the request goes through it. Otherwise an explicit
            // DOWNLOAD intent starts the cache service with the URI and autoplay off, so the
            // action works before binding completes.
            case 12: { // download
            	if (cacheService != null) {
            		cacheService.requestDownload(getCurrentUrl(), false);
            	}
            	else {
    				intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);				
    				intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());				
    				intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);

    				startService(intent);
            	}
            	
            	return true;
            }
            // Builds a pending intent that plays this track, with a request code from
            // RequestCodes.next(), and hands it to the download so playback can start once the
            // file arrives. Without a playlist, or with no item at currentTrack, the case returns
            // without starting anything.
            case 11: { // download and play
    			if (playlist != null) {
    				AudioItem currentItem = playlist.getItem(currentTrack);
    				if (currentItem == null) {
    					return true;
    				}
    				
    	    		int requestCode = RequestCodes.next();
    	    		PendingIntent pendingIntent = Podcast_1609615807_6bd0aab909.getPlayPendingIntent(this, playlist, currentTrack, currentItem.title, requestCode);
    	    		
    	            if (cacheService != null) {
    	            	cacheService.download(getCurrentUrl(), false, true, pendingIntent);
    	            }
    	            else {
    					intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);				
    					intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());				
    					intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
    					intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", pendingIntent);
    					
    					startService(intent);
    	            }

    	            break;
    			}

    			return true;
            }
            case 13: { // cancel download
            	if (cacheService != null) {
	            	cacheService.cancelDownload(getCurrentUrl());
            	}
            	
            	return true;
            }
            // Rewind seeks the service to 0 and zeroes the stored progress of the playlist's
            // current item. The seek bar is reset only when the service is on the shown track, so
            // rewinding from another track's page leaves this page's bar alone.
            case 18: { // rewind
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    // reset cache progress
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }
        	// Delete goes through the bound cache service when it can, and otherwise through a
        	// DELETE intent that starts the service.
        	case 19: { // delete
        		if (cacheService != null) {
        			cacheService.deleteCache(getCurrentUrl());
        		}
        		else {
					intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);				
					intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());				

					startService(intent);
        		}
        		
				return true;
        	}
        	default:
        		return super.onContextItemSelected(item);
		}
		
		// Reached only by the cases that break, after playback or a download has been requested.
		getActivityTitleForAnalytics();
		return true;
	}
	
	/**
	 * Inflates the controls stub, attaches the play and pause listeners, and registers the buttons
	 * for the context menu. It then restores the saved track index, which onStart loads once it
	 * has fetched the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1609615807_6bd0aab909_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			// An inflated id of -1, which is View.NO_ID, lets the inflated layout keep its own id.
			musicControls.setInflatedId(-1);
			View layout = musicControls.inflate();
			if (layout == null) {
				musicControls.setVisibility(View.GONE);			
			}
		}		
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (themeResId == -1) {
			themeResId = ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609615807_6bd0aab909");
		}

		// getInt returns 0 when "Track" is absent, but onSaveInstanceState always writes it, so a
		// restored bundle holds the saved index or -1.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}
		
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1609615807_6bd0aab909_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}
		
	    View adWrapper = findViewById(R.id.contentAdLayout);
	    
	    AdManager.loadAd();
	    
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
        // -1 makes applyIconColor take the color from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyIconColor(-1);
	}

	/**
	 * Builds the menu from the current state each time it opens. A downloadable item that is not
	 * cached gets download, cancel and stream choices. Any other item gets play, and pause or stop
	 * depending on the service. Nothing is added while the cache service or the playlist is
	 * missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(currentTrack);
			// The downloadable branch needs the file to be absent from the cache. Cached and
			// non-downloadable items fall to the else branch with plain play.
			if (currentItem != null && currentItem.isDownloadable() && !(cacheService.hasFile(getCurrentUrl()))) {
				if (canDownload && canDownload(getCurrentUrl())) {
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
	    		String url = getCurrentUrl();
	    		boolean canStream = false;
	    		if (cacheService != null) {
		    		CacheItem.CacheState status = cacheService.getStatus(url);
		    		// Streaming is offered unless the item is already streaming, downloading,
		    		// downloaded, playing or paused. For example, a QUEUED or NONE item can still
		    		// be streamed.
		    		if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED) {
		    			canStream = true;
		    		}
	    		}
	    		if (canStream) {
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
	    		}
	    		
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
	    			addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
	    		}				
			}
			else {
				// With the service unbound, isCurrentTrackPlaying returns false before
				// audioService is dereferenced, so play is offered.
				if (audioService == null) {
					// audio service not connected
					
					if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
					
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
		    			addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
		    		}				
				}
			}
	    	
	    	// Rewind is listed whenever the bar is past 0, but case 18 acts only while the service
	    	// holds this playlist.
	    	if (seekBar != null && seekBar.getProgress() > 0) {
	    		addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
	    	}

	    	if (cacheService.hasFile(getCurrentUrl())) {
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * menu.findItem guards against adding the same id twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int title) {
 		MenuItem item = menu.findItem(id);
 		if (item == null) {
 			menu.add(0, id, 0, title);
 		}
	}
	
	/**
	 * Captures the download, cancel, delete and go-to-track items so updateMenuItems and
	 * onPrepareOptionsMenu can toggle them later. When sharing is disabled, the share item is
	 * removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        View adWrapper = findViewById(R.id.contentAdLayout);

        AdManager.loadAd();
    }

    /**
     * Stops the blink timer so it stops toggling the time view once the activity is destroyed.
     */
    @Override
	public void onDestroy() {
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
        super.onDestroy();
	}

	/**
	 * Reuses this activity for another track. The intent is stored so a later onStart sees the new
	 * TRACK_INDEX. The playlist is refreshed only when the manager has one, and an index of -1
	 * keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			Playlist loadedPlaylist = Podcast_1609615807_6bd0aab909_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}
	
	/**
	 * Cases that only talk to the services return directly. Preferences and share fill intent and
	 * break to the shared startActivity at the end.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
    	
    	switch(item.getItemId()) {
    	// The local currentTrack hides the field. It holds the playlist's current index, so
    	// loading it moves this page to the track the playlist marks as current, and -1 means no
    	// track is marked.
    	case R.id.goto_current_track: {
    		if (playlist != null) {
    			int currentTrack = playlist.getCurrentIndex();
    			if (currentTrack != -1) {
    				loadTrack(currentTrack);
    			}
    			else {
    				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			}
    		}
    		else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    		
    		return true;
    	}
		// Same download path as context item 12: through the bound cache service when possible,
		// otherwise a DOWNLOAD intent with autoplay off.
		case R.id.download: {
			if (cacheService != null) {
				cacheService.requestDownload(getCurrentUrl(), false);
			}
			else {
    			intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);				
    			intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());				
    			intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);

				startService(intent);
			}
			
			return true;
		}
		case R.id.cancel_download: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUrl());
			}

			return true;
		}
        case R.id.delete: {
        	if (cacheService != null) {
        		cacheService.deleteCache(getCurrentUrl());
        	}
			else {
				intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);				
				intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());				

				startService(intent);
			}
        	
            return true;
    	}
		// Same as context item 18. The bar and elapsed time are zeroed only when the service is on
		// the shown track.
		case R.id.rewind : {
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				// reset cache progress
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			
			return true;
		}
		case R.id.stop : {
			if (isPlaylistPlaying()) {
				intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			
			return true;
		}
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);	
			break;
		// The shared text is the track title, then in parentheses whichever of artist, album and
		// parsed date exist, separated by commas, then the URI. For example, title T with artist
		// A, no album and a date formatted as D gives "T (A, D) uri", and an item with none of the
		// three gives "T uri". Without an item, the window title is shared.
		case R.id.share:
			String activityTitle = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrack);
				if (currentItem != null) {
					String shareTitle = null;
					String trackTitle = currentItem.title;
					String artist = currentItem.artist;
					String album = currentItem.album;
					String pubDateStr = currentItem.date;
					
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasPubDate = pubDateStr != null && pubDateStr.length() > 0;
					
					if (hasArtist || hasAlbum || hasPubDate) {
						shareTitle = trackTitle + " (";
						if (hasArtist) {
							shareTitle += artist;
							if (hasAlbum) {
								shareTitle += ", " + album;
							}
							if (hasPubDate) {
								Date pubDate = DateParser.parse(pubDateStr);
								if (pubDate != null) {
									// A date that DateParser cannot read is left out rather than
									// shown raw.
									shareTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasAlbum) {
							shareTitle += album;
							if (hasPubDate) {
								Date pubDate = DateParser.parse(pubDateStr);
								if (pubDate != null) {
									shareTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasPubDate) {
							Date pubDate = DateParser.parse(pubDateStr);
							if (pubDate != null) {
								shareTitle += "" + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						
						shareTitle += ")";
					}
					else {
						shareTitle = trackTitle;
					}
					
					shareTitle += " ";
					shareTitle += currentItem.uri;
					
					activityTitle = shareTitle;
					
					// With an item at currentTrack, its text is shared. Otherwise, with or without
					// a playlist, the activity title is used.
					title = activityTitle;
				}
			}
			
			// Plain text is sent through ACTION_SEND, wrapped in the listening_to string.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		startActivity(intent);
		
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes every toggled item's visibility when the menu is prepared. updateMenuItems does
	 * the same work between preparations and invalidates the menu only when something changed.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
	    	if (playlist != null && audioService != null) {
	    		boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int currentIndex = playlist.getCurrentIndex();
	    		// Go-to-track shows only when the service holds this playlist, the playlist marks
	    		// a current track, and that track is not the one shown. For example, showing 2
	    		// with current 5 shows the item, and showing 5 hides it.
	    		boolean show = samePlaylist && currentIndex != -1 && currentIndex != currentTrack;
	    		gotoTrackItem.setVisible(show);
	    	}
	    	else {
	    		gotoTrackItem.setVisible(false);
	    	}
		}
    	
		// Without the static switch, the cache service or a playlist, all three download items are
		// hidden.
		if (canDownload && cacheService != null && playlist != null) {
    		String url = getCurrentUrl();
    		
			AudioItem currentItem = playlist.getItem(currentTrack);
			boolean isDownloadable = currentItem != null && currentItem.isDownloadable() && !(cacheService.hasFile(url));			
			
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && cacheService.hasFile(getCurrentUrl()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);	
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);	
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);	
			}
		}
    	
    	return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}	
	
	@Override
	public void onResume() {
		super.onResume();
    }	

	/**
	 * Saves the shown track index, or -1 when none is loaded, under "Track" for onCreate to read
	 * back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("Track", currentTrack);
	}

	/**
	 * Loads the track, reads the play mode, binds both services and registers the receivers. Each
	 * step is guarded, so repeated starts do not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
				
		// The playlist is taken from the manager only when none is held, so one adopted from the
		// audio service is kept. A known currentTrack wins over the intent's TRACK_INDEX, so
		// recreation keeps the shown track.
		if (playlist == null) {
			playlist = Podcast_1609615807_6bd0aab909_PlaylistManager.getCurrentPlaylist();			
		}
		if (playlist != null) {
			int trackIndex;
			if (currentTrack != -1) {
				trackIndex = currentTrack;
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		
		playerType = PodcastPreferences.getPlayMode(this);
		
        // The binding flag is set before bindService, so another onStart during a pending bind
        // does not bind again. onStop unbinds when either flag is set.
        if (!audioServiceConnected && !(audioServiceBinding)) {
        	audioServiceBinding = true;
        	Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
        	intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
        	
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheServiceConnected && !(cacheServiceBinding)) {
        	cacheServiceBinding = true;
        	Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        	// The cache service is started before it is bound, so it keeps running after onStop
        	// unbinds it.
        	startService(intent);
        	
        	bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }		
        else if (cacheServiceConnected) {
        	if (cacheService != null) {
	    		cacheService.switchTo("audio_cache.dat");	
	    		cacheService.loadIfNotFound("Podcast_1609615807_6bd0aab909_cache.dat");
        	}
        }
        
		// Each receiver is registered once, guarded by its null field. onStop clears the fields so
		// the next onStart registers again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
			filter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");				
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
			filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
			filter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if (cacheReceiver == null) {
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
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Draws the live or stored position. While the service is still unbound this does nothing,
		// and the connection callback repeats it.
		updateSeekBar();
	}

	/**
	 * Requests a cache save while cacheService is still set, then unbinds both services, resets
	 * their flags and unregisters the three receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

    	// This must come before cacheService is set to null below.
    	AudioCacheService.requestSave(this, cacheService);

		if (audioServiceConnected || audioServiceBinding) {
			unbindService(audioServiceConnection);
			
			audioServiceConnected = false;
			audioServiceBinding = false;
			audioService = null;				
		}

		if (cacheServiceConnected || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			
			cacheServiceConnected = false;
			cacheServiceBinding = false;
			cacheService = null;				
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
				
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These are cleared so the lazy lookups in setStatusText, showCacheStatus and getSeekBar
		// find the views again after the next start.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int physicalColor) {
		// -1 means no swatch color. The backgrounds stay as they are, but the icons are still
		// tinted from physicalColor.
		if (color != -1) {
			toolbarColor = color;
			
			{
				LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
				if (layout != null) {
					layout.setBackgroundColor(toolbarColor);
				}
			}

			{
				LinearLayout layout = (LinearLayout) findViewById(R.id.episode_header);
				if (layout != null) {
					layout.setBackgroundColor(toolbarColor);
				}
			}
		}
		
		applyIconColor(physicalColor);
	}

	// shows the track at the given playlist index
	private void loadTrack(int pos) {
		// An index with no item, such as -1 or one out of range, changes nothing, including
		// currentTrack. Otherwise the header, status, duration and progress are redrawn, and then
		// the menus and play state are synced with the services.
		if (playlist != null) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				currentTrack = pos;

				String title = "";
				String description = item.description;
				String artist = "";
				String pubDateString = "";
				
				title = item.title;
				pubDateString = item.date;
				artist = "";
				
				// A parsable date becomes a relative span measured from now with minute
				// granularity. An unparsable date is shown as its raw text, and a missing one
				// hides the date view.
				if (pubDateString != null && pubDateString.length() > 0) {
					Date pubDate = DateParser.parse(pubDateString);
					Date currentDate = new Date();
					if (pubDate != null) {
						pubDateString = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
					else {
						pubDateString = item.date;
					}
				}
				else {
					pubDateString = "";
				}
				
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				
	    		String trackText = null;
				if (currentTrack != -1 && playlist != null) {
					// The track number is shown 1-based: index 0 in a 12-item playlist is
					// formatted as 1 of 12.
					trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
				}
				
				TextView tracks = (TextView) findViewById(R.id.track_text);
				if (trackText != null) {
					if (tracks != null) {
						tracks.setText(trackText);
						tracks.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (tracks != null) {
						tracks.setVisibility(View.GONE);
					}
				}
				
				TextView date = (TextView) findViewById(R.id.date_text);
				if (pubDateString != null && pubDateString.length() > 0) {
					if (date != null) {
						date.setText(pubDateString);
						date.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (date != null) {
						date.setVisibility(View.GONE);
					}
				}
				
				TextView desc = (TextView) findViewById(R.id.description_text);
		    	if (desc != null) {
		    		desc.setText((description == null ? getString(R.string.no_description) : description));
		    	}
		    	
		    	TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
		    	
		    	if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
		    	}
		    	else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
		    	}
		    	
		    	// Shows the cache status for the new URI so the previous track's status does not
		    	// linger.
		    	updateCacheState(item.uri);
		    	
		    	// The download bar stays visible only while this item is downloading, so switching
		    	// away from a downloading track hides it.
		    	if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
		    		hideDownloadProgress();
		    	}
		    	
		    	// item.duration is in seconds. Multiplied by 1000 it matches the millisecond
		    	// positions the service reports, so 90 s gives a max of 90000. A duration of 0
		    	// leaves the max and total text unchanged until updateSeekBar reads the service's
		    	// duration.
		    	if (item.duration > 0) {
		    		setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
		    		if (getSeekBar() != null) {
		    			seekBar.setMax(item.duration * 1000);
		    		}
		    	}
		    	
		    	// The stored progress is drawn first. syncPlaybackState then overrides it with the
		    	// live position when the service is playing this track, or with 0 when it is
		    	// stopped.
		    	restoreProgress(item.uri);

		    	updateGotoTrackItem();
		    	updateMenuItems();
		    	
		    	syncPlaybackState();
		    					
				getActivityTitleForAnalytics();
				String screenName = "Podcast (" + ActivityUtils.getActivityName(this, themeResId) + ")";
			}
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
    /**
     * On connect, decides whose playlist wins. The activity hands its playlist to an idle or empty
     * service, adopts the service's copy when they match, and leaves a service that is busy with
     * another playlist alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
        	// The binder carries a reference to the service. If that yields null, the connected
        	// flag stays false and nothing else runs.
        	audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

        	if (audioService == null) {
        		return;
        	}

        	audioServiceConnected = true;
        	
        	updateSeekBar();
        	
    		if (playlist != null) {
    			Playlist audioServicePlaylist = audioService.getPlaylist();
    			// An empty service gets this playlist. A matching playlist is replaced by the
    			// service's instance, so both sides share one current index. A different playlist
    			// is replaced only when it is not preparing, playing or paused.
    			if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
    				// just use the episode playlist
    				audioService.setPlaylist(playlist);
	    			audioService.playerType = 2;
    			}
    			else if (playlist.isSamePlaylist(audioServicePlaylist)) {
    				playlist = audioServicePlaylist;
    			}
    			else if (!(audioServicePlaylist.playbackState == AudioService.PlaybackState.Preparing || audioServicePlaylist.playbackState == AudioService.PlaybackState.Playing || audioServicePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
       				audioService.setPlaylist(playlist);
   	    			audioService.playerType = 2;
    			}
    			
    			// The menu is rebuilt because the go-to-track item depends on the service's
    			// playlist.
    			supportInvalidateOptionsMenu();
    			
    			// Reconnecting to a service that is paused on this track restarts the blinking
    			// time.
    			if (audioService != null && playlist.getCurrentIndex() == currentTrack && audioService.state == AudioService.PlaybackState.Paused) {
    				AudioItem currentItem = playlist.getCurrentItem();
    				if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
    					startBlinking();
    				}
    			}
    		}
    		else {
    			// Without its own playlist, the page adopts the service's playlist only for player
    			// type 2 and a matching owner, then shows that playlist's current track.
    			Playlist audioServicePlaylist = audioService.getPlaylist();
    			if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
    				if (audioService.getPlayerType() == 2) {
	    				// see if this is an appropriate playlist
	    				String activityClassName = Podcast_1609615807_6bd0aab909_Episode.this.getClass().getName();  
	    				// The playlist matches when its activity class name equals this class's
	    				// name, or when this class's name contains its owner name.
	    				if (activityClassName.equals(audioServicePlaylist.activityClassName) || activityClassName.contains(audioServicePlaylist.ownerName)) {
	    					playlist = audioServicePlaylist;
	    					loadTrack(playlist.getCurrentIndex());
	    				}
    				}
    			}
    		}
        }

        // Only the references are cleared here. The binding flag is left for onStop to reset.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	audioServiceConnected = false;
        	audioService = null;			
        }
    };
    
    /**
     * Connected means the callback has delivered the service. Binding means bindService has been
     * called, and it stays true while connected until onStop.
     */
    private boolean audioServiceConnected;
    private boolean cacheServiceConnected;
    private boolean audioServiceBinding;
    private boolean cacheServiceBinding;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private LocalBroadcastManager broadcastManager;
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
        	// The connected flag is set even if the reference is null, but every use below and
        	// elsewhere checks cacheService itself.
        	cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        	cacheServiceConnected = true;
        	
        	if (cacheService != null) {
        		// The shared cache file is selected and this podcast's file is loaded if it is
        		// absent. The resulting LOADED broadcast refreshes the menu.
        		cacheService.switchTo("audio_cache.dat");	
        		cacheService.loadIfNotFound("Podcast_1609615807_6bd0aab909_cache.dat");
           	
        		if (playlist != null) {
	            	AudioItem item = playlist.getItem(currentTrack);
	            	if (item != null) {
	            		updateCacheState(item.uri);
	            		
	            		boolean isOurTrackPlaying = false;
	            		if (audioService != null) {
	            			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
	                			if (audioService.trackIndex == currentTrack) {
	                				isOurTrackPlaying = true;
	                			}
	            			}
	            		}
	            		// Stored progress is restored only when the service is not on this track.
	            		// Otherwise the live position from updateSeekBar and the position
	            		// broadcasts stays on screen.
	            		if (!isOurTrackPlaying) {
	            			restoreProgress(item.uri);
	            		}
	            	}
        			
        			updateMenuItems();
        		}
        	}
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	cacheServiceConnected = false;
        	cacheService = null;			
        }
    };
    
    private Playlist playlist;
    
    /**
     * Returns true whenever the bound service holds this playlist, whatever its playback state. It
     * returns false when either side is missing.
     */
    private boolean isPlaylistPlaying() {
		if (audioService != null) {
			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(audioServicePlaylist)) {
					return true;
				}
			}
		}
		
    	return false;
    }
    
    /**
     * Returns true only for a non-empty name equal to the shown track's URI, so an empty URI never
     * matches.
     */
    private boolean isCurrentFile(String file) {
		if (file != null && file.length() > 0) {
			String currentUrl = getCurrentUrl();
			if (file.equals(currentUrl)) {
				return true;
			}
		}
		
    	return false;
    }
    
    /**
     * Adds to isPlaylistPlaying the check that the service's track index is the shown one.
     * Playback state is not checked, so callers test isPlaying or isPaused themselves.
     */
    private boolean isCurrentTrackPlaying() {
		if (audioService != null) {
			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(audioServicePlaylist)) {
					if (audioService.trackIndex == currentTrack) {
						return true;
					}
				}
			}
		}

		return false;
    }
    
    /**
     * Compares the shown track with the playlist's own current index and does not need the
     * service.
     */
    private boolean isCurrentTrack() {
    	if (playlist != null) {
	    	return playlist.getCurrentIndex() == currentTrack;
    	}
    	
   		return false;
    }

    /**
     * Decides whether to offer a cancel. Without the cache service it reports false.
     */
    private boolean isQueuedOrDownloading(String url) {
    	if (cacheService != null) {
    		CacheItem.CacheState status = cacheService.getStatus(url);
    		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    	}
    	
    	return false;
    }    
    
    private boolean isDownloading(String url) {
    	if (cacheService != null) {
    		CacheItem.CacheState status = cacheService.getStatus(url);
    		return status == CacheItem.CacheState.DOWNLOADING;
    	}
    	
    	return false;
    }
    
    /**
     * A download may be requested unless the item is queued, downloading, downloaded or playing.
     * PAUSED, STREAMING and NONE items qualify, and without the cache service nothing does.
     */
    private boolean canDownload(String url) {
    	if (cacheService != null) {
    		CacheItem.CacheState status = cacheService.getStatus(url);
    		return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    	}
    	
    	return false;
    }
    
    /**
     * Prefers the cache's view of the URL and uses the default only for NONE. For example, a
     * downloaded file that is playing resolves to DOWNLOADED, while an uncached stream resolves to
     * the given PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState defaultState) {
    	CacheItem.CacheState cacheStatus;
		if (cacheService != null) {
			cacheStatus = cacheService.getStatus(url);
		}
		else {
			cacheStatus = CacheItem.CacheState.NONE;
		}
		
		if (cacheStatus == CacheItem.CacheState.NONE) {
			cacheStatus = defaultState;
		}
    	
    	return cacheStatus;
    }
    
    /**
     * Applies the service's current state to the controls the same way the STATE_CHANGED branch
     * does, right after a track is loaded. With the service unbound it does nothing.
     */
    private void syncPlaybackState() {
    	if (audioService != null) {
    		// While the service is on another track, this screen keeps the idle controls, as in
    		// the receiver's reset branch, but leaves the restored progress.
    		if (!isCurrentTrackPlaying()) {
    			setPlayPauseVisibility(false);
    			stopBlinking();
    			return;
    		}
    		// Pause shows only while the service is actually playing this track.
    		setPlayPauseVisibility(audioService.isPlaying());

    		CacheItem.CacheState cacheStatus;
    		
    		AudioService.PlaybackState state = audioService.getState();
	    	if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				
				String url = getCurrentUrl();
				
				CacheItem.CacheState defaultStatus = CacheItem.CacheState.PLAYING;
				cacheStatus = resolveCacheState(url, defaultStatus);
	    	}
	    	else if (state == AudioService.PlaybackState.Paused) {
	    		startBlinking();
	    		cacheStatus = CacheItem.CacheState.PAUSED;
	    	}
	    	else if (state == AudioService.PlaybackState.Stopped) {
	    		resetProgress();
	    		stopBlinking();
	    		
				String url = getCurrentUrl();
				
				CacheItem.CacheState defaultStatus = CacheItem.CacheState.STOPPED;
				cacheStatus = resolveCacheState(url, defaultStatus);
	    	}
	    	else if (state == AudioService.PlaybackState.Preparing) {
	    		stopBlinking();
	    		
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrack);
					if (currentItem != null && currentItem.isDownloadable()) {
						if (!(cacheService != null && cacheService.hasFile(currentItem.uri))) {
 	    					setStatusText(getString(R.string.buffering));
						}
					}
				}

	    		return;
	    	}
	    	else {
	    		return;
	    	}			
	    	
	    	showCacheStatus(cacheStatus);
    	}
    }
    
    /**
     * Brings the download, cancel and delete items up to date between menu preparations. The menu
     * is invalidated only when at least one visibility actually changes.
     */
    private void updateMenuItems() {
    	boolean invalidate = false;
    	
		if (cacheService != null && playlist != null) {
    		String url = getCurrentUrl();
    		
			AudioItem currentItem = playlist.getItem(currentTrack);
			boolean isDownloadable = currentItem != null && currentItem.isDownloadable() && !(cacheService.hasFile(url));			
			
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = isDownloadable && canDownload(url);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}					
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Here cancel follows isDownloading, so a merely queued item does not bring it up.
				boolean newVisible = isDownloadable && isDownloading(url);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);	
					invalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = currentItem != null && currentItem.isDownloadable() && cacheService.hasFile(getCurrentUrl());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
		}
		else {
			// Without the cache service or a playlist, every download item is hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);	
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);	
				invalidate = true;
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);	
					invalidate = true;
				}
			}
		}
		
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}
    
	/**
	 * Shows go-to-track when a track is shown, the service holds this playlist, and the playlist's
	 * current track is a different one. The menu is invalidated only on a change.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean show = false;
			boolean visible = gotoTrackItem.isVisible();
			
			if (audioService != null) {
				if (currentTrack != -1 && isPlaylistPlaying() && !isCurrentTrack()) {
					show = true;
				}
			}

			if (visible != show) {
				gotoTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}		
	}
	
	/**
	 * Returns the bar position in milliseconds, or 0 without a bar. startPlayback sends it as
	 * SEEK_TO and stores it as the item's progress.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Chooses how to start the shown track. Local files and assets play directly. A downloadable
	 * item plays from the cache if it is there, streams in STREAM mode, or otherwise is queued for
	 * download. Live streams start nothing here.
	 */
	private void startPlayback(PlayMode mode) {
		// An invalid or -1 currentTrack makes the call do nothing. Otherwise a bound service first
		// receives this playlist and is made active, before the PLAY intent arrives.
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			Intent intent;
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				// Local and asset items need no cache, so they start at the bar's position with a
				// PLAYING status.
				if (item.isLocalFile() || item.isAsset()) {
		        	intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		        	intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", currentTrack);
		        	intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
		        	
					int seekTo = getSeekProgress();
		
		        	intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
		        	if (cacheService != null) {
		        		cacheService.setProgress(item.uri, seekTo);
		        	}

		        	showCacheStatus(CacheItem.CacheState.PLAYING);
		        	startAudioService(intent);
				}
				else if (item.isLiveStream()) {
					// stream-only items are not started from here
				}
				else if (item.isDownloadable()) {
					// A cached file plays locally. The status is STREAMING only if the service is
					// already streaming this same file, and PLAYING otherwise.
					if (cacheService != null) {
						if (cacheService.hasFile(item.uri)) {
				        	intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				        	intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", currentTrack);
				        	intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
				        	
							int seekTo = getSeekProgress();
				
				        	intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
				        	cacheService.setProgress(item.uri, seekTo);
				        	
				        	CacheItem.CacheState status;
				        	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
				        		status = CacheItem.CacheState.STREAMING;
				        	}
				        	else {
				        		status = CacheItem.CacheState.PLAYING;
				        	}
				        	showCacheStatus(status);
				        	
				        	startAudioService(intent);
						}
						else {
							// In STREAM mode an uncached item plays from the network. The status
							// is PLAYING if the service is already playing this file locally, and
							// STREAMING otherwise.
							if (mode == PlayMode.STREAM) {
					        	intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					        	intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", currentTrack);
					        	intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
					        	
								int seekTo = getSeekProgress();
					
					        	intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
					        	cacheService.setProgress(item.uri, seekTo);

					        	CacheItem.CacheState status;
					        	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
					        		status = CacheItem.CacheState.PLAYING;
					        	}
					        	else {
					        		status = CacheItem.CacheState.STREAMING;
					        	}
					        	showCacheStatus(status);

					        	startAudioService(intent);
					        	
					        	return;
							}
							else {
								// In any other mode, an uncached item is queued with true as the
								// second argument, where the plain download actions pass false. If
								// canDownload refuses, for example because the item is already
								// QUEUED, the press does nothing.
								if (canDownload(item.uri)) {
									String url = item.uri;
				 					if (url != null && url.length() > 0) {
				 						if (StorageUtils.isStorageAvailable()) {
				 							// The bar's position is stored as the item's progress
				 							// before queuing the download.
				 							cacheService.setProgress(item.uri, getSeekProgress());
				 							boolean isQueued = cacheService.requestDownload(url, true);
											if (!isQueued) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
				 						}
				 						else {
				 							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				 						}
				 					}
								}
							}
						}							
					}
					else {
			 			// A downloadable item cannot be handled while the cache service is
			 			// unbound, so only a toast appears.
			 			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
	    	}		}
	}
	
	/**
	 * Starts the service with the intent. If it is not connected yet, it also binds with the same
	 * intent, and the connection callback then draws the seek bar. Otherwise the seek bar is
	 * refreshed now.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceConnected) {
        	audioServiceBinding = true;
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
        	updateSeekBar();
        }
	}
	
	/**
	 * Acts only when the service is on this playlist and track. It marks the cache entry PAUSED
	 * before sending PAUSE, so the status is already stored when the STATE_CHANGED broadcast
	 * arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(audioServicePlaylist) && audioService.trackIndex == currentTrack) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
				}
				
				startService(new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}	
		}		
	}
	
	/**
	 * Zeroes the bar and shows "0:00", and leaves the stored progress as it is.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);			
		}
		
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Always looks the seek bar up again. It shows the live position and duration when the
	 * prepared service is on this track, and otherwise the progress stored in the cache. It also
	 * installs the drag listener and sets play and pause to the live state. It does nothing while
	 * the service is unbound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			
		    boolean isOurTrackPlaying = false;
		    if (playlist != null) {
		    	if (playlist.isSamePlaylist(audioService.getPlaylist())) {
        			if (audioService.trackIndex == currentTrack) {
        				isOurTrackPlaying = true;
        			}
		    	}
		    }
			
			// The service's duration, in milliseconds, replaces the max that loadTrack set from
			// the item's seconds.
			if (audioService.isPrepared() && isOurTrackPlaying) {
	    		seekBar.setMax(audioService.getDuration());
	    		int position = audioService.getPosition();
	    		if (position > 0) {
	    			seekBar.setProgress(position);
	    			setCurrentTimeText(TimeFormatter.formatMillis(position));	    			
	    		}
	    		else {
	    			seekBar.setProgress(0);
	    			setCurrentTimeText("0:00");
	    		}
	    		
	    		int totalTime = audioService.getDuration();
	    		
	    		String totalTimeText;
	    		if (totalTime > 0) {
	    			totalTimeText = TimeFormatter.formatMillis(totalTime);
	    		}
	    		else {
	    			totalTimeText = "0:00";
	    		}
	    		setTotalTimeText(totalTimeText);
	    		
	    		// The updater is started only while playing. It reposts itself every 1000 ms and
	    		// stops once playback pauses or stops.
	    		if (audioService.isPlaying()) {
	    			seekBar.postDelayed(progressUpdater, 1000);
	    		}
			}
			else {
				// With no item or no cache service, the bar drops to 0 and the elapsed text is
				// left as it was.
				AudioItem item;
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
				}
				else {
					item = null;
				}
				if (cacheService != null && item != null) {
					int position = cacheService.getProgress(item.uri);					
				
					if (position > 0) {
						seekBar.setProgress(position);
		    			setCurrentTimeText(TimeFormatter.formatMillis(position));	    			
		    		}
		    		else {
		    			seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
		    		}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are handled, so the setProgress calls in this class never
					// seek. The service seeks only when it is on this track. Otherwise the drag
					// just moves the stored resume point, which startPlayback later sends as
					// SEEK_TO.
					if (fromUser && audioService != null) {
						boolean isOurTrackPlaying = false;						
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
			        			if (audioService.trackIndex == currentTrack) {
			        				isOurTrackPlaying = true;
			        			}
							}
						}
						
						if (isOurTrackPlaying) {
							audioService.seekTo(progress);
						}
						
		    			setCurrentTimeText(TimeFormatter.formatMillis(progress));
		    			if (cacheService != null) {
		    				cacheService.setProgress(getCurrentUrl(), progress);
		    			}
					}
				}
	
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}
	
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			
			// Pause shows only when the service is playing and on this track.
			setPlayPauseVisibility(!audioService.isPlaying() || !isOurTrackPlaying ? false : true);						
		}
	}
	
	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	/**
	 * Returns NONE while the cache service is unbound, so loadTrack hides the download bar then.
	 */
	private CacheItem.CacheState getCacheState(String url) {
		if (cacheService != null) {
			return cacheService.getStatus(url);
		}
		else {
			return CacheItem.CacheState.NONE;
		}
	}
	
	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or no item at
	 * currentTrack. Callers compare against it, so an empty result matches no broadcast.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}
	
	/**
	 * Only a positive stored progress is drawn. A progress of 0 leaves the bar where it was,
	 * unlike resetProgress.
	 */
	private void restoreProgress(String url) {
 		if (cacheService != null) {
 			int progress = cacheService.getProgress(url);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
    			setCurrentTimeText(TimeFormatter.formatMillis(progress));	    			
			}
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}		
	}
    
 	private void setCurrentTimeText(String text) {
 		if (timeCurrentText == null) {
 			timeCurrentText = (TextView) findViewById(R.id.time_current);
 		}
 		if (timeCurrentText != null) {
 			timeCurrentText.setText(text);	
 		}
	}
 	
 	private void setTotalTimeText(String text) {
 		if (timeTotalText == null) {
 			timeTotalText = (TextView) findViewById(R.id.time_total);
 		}
 		if (timeTotalText != null) {
 			timeTotalText.setText(text);	
 		}
	}
 	
	/**
	 * The timer toggles the elapsed time's visibility until stopBlinking is called.
	 */
	private void startBlinking() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}
	
	/**
	 * Shows the elapsed time again after stopping the timer, so it is never left hidden mid-blink.
	 */
	private void stopBlinking() {
		if (timeBlinker != null && timeCurrentText != null) {
			timeBlinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);			
		}
	}
	
	/**
	 * Does nothing while the cache service is unbound, leaving the previous status text.
	 */
	private void updateCacheState(String url) {
		if (cacheService != null) {
			showCacheStatus(cacheService.getStatus(url));
		}
	}
	
	/**
	 * Writes the state's label into the status line.
	 */
	private void showCacheStatus(CacheItem.CacheState value) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the line instead of showing a label.
			if (value == CacheItem.CacheState.STOPPED || value == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(value.getLabel(this));
			}
		}
	}
		
	/**
	 * true means playing: pause shows, play hides, and a click on the buttons area pauses. false
	 * is the reverse.
	 */
	private void setPlayPauseVisibility(boolean visible) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			View.OnClickListener listener = visible ? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(listener);
		}
		if (playButton != null) {
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Repaints the live position while the service is on this track. It keeps reposting itself
	 * only while the service is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// A paused service gets one last repaint and is not rescheduled.
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isOurTrackPlaying = false;
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
		        			if (audioService.trackIndex == currentTrack) {
		        				isOurTrackPlaying = true;
		        			}
						}
					}
					
					if (isOurTrackPlaying) {
			    		int position = audioService.getPosition();
			    		if (position > 0) {
			    			seekBar.setProgress(position);
			    			setCurrentTimeText(TimeFormatter.formatMillis(position));	    			
				    	}
				    	else {
			    			seekBar.setProgress(0);
			    			setCurrentTimeText("0:00");	    			
				    	}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
    /**
     * Each tick shows or hides the elapsed time according to timeVisible and then flips it.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility((timeVisible ? View.VISIBLE : View.INVISIBLE));
				timeVisible = !timeVisible;
			}
        }
    });

    /**
     * Tints the play and pause icons with SRC_IN, which keeps each icon's shape and replaces its
     * color, and recolors five text views. -1 reads the text color of the toolbar theme, and any
     * other value is used as given.
     */
    private void applyIconColor(int iconColor) {
    	// -1: take the icon color from the toolbar theme
    	if (iconColor == -1) {
    		int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    		// A toolbar theme attribute of 0 means none is set, so the previous color is kept.
    		if (toolbarThemeResId != 0) {
    			iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
    			toolbarIconColor = iconColor;
    		}
    	}
    	else {
	   		toolbarIconColor = iconColor;
    	}

    	{
			ImageView icon = (ImageView) findViewById(R.id.play);
			if (icon != null) {
				icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
			}
    	}
    	
    	{
			ImageView icon = (ImageView) findViewById(R.id.pause);
			if (icon != null) {
				icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
			}
    	}

    	{
			TextView t = (TextView) findViewById(R.id.time_current);
			if (t != null) {
				t.setTextColor(toolbarIconColor);
			}
    	}
    	
    	{
			TextView t = (TextView) findViewById(R.id.status_text);
			if (t != null) {
				t.setTextColor(toolbarIconColor);
			}
    	}
    	
    	{
			TextView t = (TextView) findViewById(R.id.time_total);
			if (t != null) {
				t.setTextColor(toolbarIconColor);
			}
    	}
    	
    	{
			TextView t = (TextView) findViewById(R.id.track_text);
			if (t != null) {
				t.setTextColor(toolbarIconColor);
			}
    	}
    	
    	{
			TextView t = (TextView) findViewById(R.id.date_text);
			if (t != null) {
				t.setTextColor(toolbarIconColor);
			}
    	}
    }
}
