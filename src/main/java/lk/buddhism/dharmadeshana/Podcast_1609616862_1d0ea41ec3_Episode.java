/*
 * Drives a screen that shows one episode of a playlist and controls its playback and download. In
 * onStart it binds to an audio player service and an audio cache service, and it unbinds both in
 * onStop. In between, it listens on local broadcasts from the player, the file downloader and the
 * cache, and uses them to keep the seek bar, time labels, status label, play/pause buttons and
 * menu items in step. The episode on screen is held as trackIndex into playlist; showTrack changes
 * it and refreshes the display. Most other methods compare the service's playlist and track index
 * with these two to decide whether an event concerns the episode on screen. Playback requests go
 * to the audio service as intents, and positions are saved in the cache service keyed by the
 * episode's URI.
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

import lk.buddhism.dharmadeshana.AudioService.PlaybackState;
import lk.buddhism.dharmadeshana.CacheItem.CacheState;

public class Podcast_1609616862_1d0ea41ec3_Episode extends AndromoActivity {
   
   ///////////////////////////////////////////////////////////////////////////
   // Private variables
   ///////////////////////////////////////////////////////////////////////////
   
   int podcastId = -1;

   /**
    * Index into playlist of the episode on screen; -1 until showTrack accepts an index. It is
    * saved under the key "Track" in onSaveInstanceState and compared with the service's trackIndex
    * throughout to tell whether playback concerns this episode.
    */
   private int trackIndex = -1;
   /**
    * Read in onCreateOptionsMenu: true pins the share item to the toolbar, false removes the item
    * from the menu.
    */
   private boolean shareEnabled = true;
   /**
    * Set when bindService is called for the audio service and cleared only in onStop. Together
    * with serviceBound it keeps onStart from binding twice, and it tells onStop that unbindService
    * is needed even if the connection never arrived.
    */
   private boolean audioBindPending;
   /**
    * Holds its default until onStart reads the preference. startPlayback uses it to decide whether
    * an uncached file is streamed or downloaded first.
    */
   private PlayMode playMode = PlayMode.STREAM;
   /**
    * Each receiver field is non-null only between onStart and onStop. onStart creates and
    * registers a receiver only while its field is null, and onStop unregisters and clears it, so
    * registrations are never doubled.
    */
   private AudioServiceReceiver audioReceiver;
   private FileDownloaderReceiver downloadReceiver;
   /**
    * Set on connection even when the binder's reference yields no service, which is why the check
    * in onStart also tests cacheService for null.
    */
   private boolean cacheServiceBound;
   private boolean cacheBindPending;
   private AudioCacheServiceReceiver cacheReceiver;
   /**
    * Each blink tick applies this value to the current time label and then flips it, so the label
    * alternates between visible and invisible.
    */
   private boolean blinkVisible;
   /**
    * Posts the delayed status restore that follows a cache deletion; it is created with the
    * activity and never replaced.
    */
   private final Handler handler = new Handler();
   private int tintColor = 0xdfffffff;
   /**
    * Holds the light toolbar swatch color once onToolbarSwatchReady receives one other than -1.
    */
   private int toolbarColor;
   /**
    * Assigned in onCreate. onStart and onStop use it for all three receivers, so it must be set
    * before onStart runs.
    */
   private LocalBroadcastManager localBroadcastManager;
   
   /**
    * Single listener instances shared by the buttons and the area around them;
    * setPlayPauseVisibility swaps which one the area uses.
    */
   private PlayClickListener playClickListener = new PlayClickListener();
   private PauseClickListener pauseClickListener = new PauseClickListener();
   
   
   ///////////////////////////////////////////////////////////////////////////
   // Static variables
   ///////////////////////////////////////////////////////////////////////////
   
   private static boolean allowDownloads = true;
   /**
    * Static, so shared by every instance; isParentReachable asks it about this activity under the
    * "material" key.
    */
   private static AndromoActivity.NavigationHelper parentNavigator = new AndromoActivity.NavigationHelper();
   
   
   ///////////////////////////////////////////////////////////////////////////
   // Menu item variables
   ///////////////////////////////////////////////////////////////////////////
   
   private MenuItem gotoCurrentMenuItem;
   /**
    * The menu items are captured in onCreateOptionsMenu and stay null before the menu is built.
    * Every method that touches them checks for null first.
    */
   private MenuItem downloadMenuItem;
   private MenuItem cancelDownloadMenuItem;
   private MenuItem deleteMenuItem;
   
   
   ///////////////////////////////////////////////////////////////////////////
   // Service variables
   ///////////////////////////////////////////////////////////////////////////
   
   private Playlist playlist;
   
   
   ///////////////////////////////////////////////////////////////////////////
   // Player (audio service) variables
   ///////////////////////////////////////////////////////////////////////////
   
   private boolean serviceBound;
   /**
    * Taken from the binder's serviceReference in onServiceConnected, and cleared on disconnect and
    * in onStop. Most code treats null as "no player available" and skips player calls.
    */
   private AudioService audioService;
   /**
    * On connection, reconciles this activity's playlist with the service's. An empty service takes
    * ours, an equal one replaces ours, and a different one is overwritten only when it is not
    * preparing, playing or paused. With no local playlist, the service's list is adopted when it
    * carries player type 2 and names this class as its owner.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection () {
      @Override
      public final void onServiceConnected (final ComponentName name, final IBinder service) {
         // We've bound to the audio service, cast the IBinder and get the service instance
         final ServiceBinder binder = (ServiceBinder) service;
         // If the reference yields null, nothing else is set and serviceBound stays false.
         audioService = (AudioService) binder.serviceReference.get ();
         if ( audioService == null ) { return; }
         serviceBound = true;
         // Runs before the playlist reconciliation below, so it compares the local playlist with
         // whatever the service held at the moment of connection.
         updateSeekBar ();
         
         if ( playlist != null ) {
            // Do we have a valid playlist in the service?
            final Playlist serviceList = audioService.getPlaylist ();
            // A missing or empty service playlist is replaced by ours and marked with player type
            // 2, the same value this activity puts in its play intents and looks for in
            // STATE_CHANGED broadcasts.
            if ( ( serviceList == null ) || ( serviceList.size () == 0 ) ) {
               audioService.setPlaylist ( playlist );
               audioService.playerType = 2;
            }
            else if (playlist.isSamePlaylist ( serviceList ) ) {
               // Playlist in service was the same as our saved local playlist. Since one might have been changed, use the one in the service.
               playlist = serviceList;
            }
            else {
               // Example: the service is paused on another playlist, so its state is Paused and it
               // keeps its list. If its state is Stopped, ours replaces it instead.
               if ( ( serviceList.playbackState == PlaybackState.Preparing ) || (serviceList.playbackState == PlaybackState.Playing ) || (serviceList.playbackState == PlaybackState.Paused ) ) {
                  // The service is busy with another playlist, so leave it alone
               }
               else {
                  // Otherwise, it's safe to set the new playlist.
                  audioService.setPlaylist ( playlist );
                  audioService.playerType = 2;
               }
            }
            
            // Rebuilds the options menu so items such as "go to current" reflect the reconciled
            // playlist.
            supportInvalidateOptionsMenu ();
            // Is this the right track?
            if ( ( audioService != null ) && ( playlist.getCurrentIndex() == trackIndex ) && (audioService.state == PlaybackState.Paused ) ) {
               // Only a service paused on this very episode stops the blink timer. For that, the
               // playlist's current index must equal trackIndex and the playlist's current item
               // must match the service's.
               AudioItem currentItem = playlist.getCurrentItem ();
               if ( ( currentItem != null ) && currentItem.isSameAs ( audioService.getCurrentItem () ) ) {
                  // Yes, this is the right track. Stop blinking.
                  stopBlinking ();
               }
            }
         }
         else {
            final Playlist serviceList = audioService.getPlaylist ();
            // Either an exact match on activityClassName, or the owner name appearing inside this
            // class's name, counts as ownership of the service's playlist.
            if ( ( serviceList != null ) && ( serviceList.size () > 0 ) && ( audioService.getPlayerType() == 2 ) ) {
               // Take over the service's playlist if it belongs to this activity
               final String className = getClass().getName ();
               if ( className.equals ( serviceList.activityClassName ) || className.contains ( serviceList.ownerName ) ) {
                  playlist = serviceList;
                  // showTrack also sets trackIndex, so the screen follows the service's current
                  // episode.
                  showTrack ( playlist.getCurrentIndex () );
               }
            }
         }
      }
      
      @Override
      public final void onServiceDisconnected (final ComponentName name) {
         // Only the fields are cleared. The receivers stay registered, and the UI keeps its last
         // state until the next update.
         serviceBound = false;
         audioService = null;
      }
   };
   
   
   ///////////////////////////////////////////////////////////////////////////
   // Cache service variables
   ///////////////////////////////////////////////////////////////////////////
   
   private AudioCacheService cacheService;
   /**
    * On connection, points the cache service at the shared cache file and loads this podcast's own
    * cache file if it is not found. It then restores the status label, the saved position and the
    * menu items for the selected episode.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection () {
      @Override
      public final void onServiceConnected (final ComponentName name, final IBinder service) {
         final ServiceBinder binder = (ServiceBinder) service;
         cacheService = (AudioCacheService) binder.serviceReference.get ();
         cacheServiceBound = true;
         if ( cacheService != null ) {
            // switchTo and loadIfNotFound run on every connection, and again in onStart while
            // bound. This ensures the cache uses the same files before any status or progress is
            // read.
            cacheService.switchTo ( "audio_cache.dat" );
            cacheService.loadIfNotFound ( "Podcast_1609616862_1d0ea41ec3_cache.dat" );
            if ( playlist != null ) {
               AudioItem item = playlist.getItem ( trackIndex );
               if ( item != null ) {
                  updateCacheStatus ( item.uri );
                  // The saved position is restored only when the service is not on this very
                  // track. When it is, the live position from updateSeekBar and the position
                  // broadcasts drives the seek bar instead.
                  final boolean isCurrent = (audioService != null) && playlist.isSamePlaylist ( audioService.getPlaylist () ) && ( audioService.trackIndex == trackIndex );
                  if ( !isCurrent ) { restoreDownloadProgress ( item.uri ); }
               }
               // Runs whenever a playlist exists, even with no item at trackIndex; in that case
               // the download, cancel and delete items all end up hidden.
               refreshMenuItems ();
            }
         }
      }
      
      @Override
      public final void onServiceDisconnected (final ComponentName name) {
         // Clearing both fields makes the isDownloadable, isDownloading and status helpers fall
         // back to their no-cache answers.
         cacheServiceBound = false;
         cacheService = null;
      }
   };
   
   
   ///////////////////////////////////////////////////////////////////////////
   // UI-related variables
   ///////////////////////////////////////////////////////////////////////////
   
   private TextView timeCurrentText;
   private TextView timeTotalText;
   private TextView statusText;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;
   private SeekBar seekBar;
   private ProgressBar downloadProgress;
   /**
    * Each tick flips the current time label's visibility. Ticks do nothing until setCurrentTime
    * has looked the label up.
    */
   private BlinkTimer blinkTimer = new BlinkTimer ( new Runnable () {
      @Override
      public void run () {
         if ( timeCurrentText != null ) {
            timeCurrentText.setVisibility ( ( blinkVisible ? View.VISIBLE : View.INVISIBLE ) );
            blinkVisible = !blinkVisible;
         }
      }
   } );
   
   
   ///////////////////////////////////////////////////////////////////////////
   // PlayClickListener class
   ///////////////////////////////////////////////////////////////////////////
   
   final class PlayClickListener implements View.OnClickListener {
      @Override
      public final void onClick ( View view ) {
         // Uses the play mode from the preferences, unlike the Stream context item, which forces
         // PlayMode.STREAM.
         startPlayback ( playMode );
         getActivityTitleForAnalytics ();
      }
   }
   
   
   ///////////////////////////////////////////////////////////////////////////
   // PauseClickListener class
   ///////////////////////////////////////////////////////////////////////////
   
   final class PauseClickListener implements View.OnClickListener {
      @Override
      public final void onClick ( View view ) {
         // pausePlayback checks that the service is on this episode, so a click while another
         // track plays does nothing.
         pausePlayback ();
      }
   }
   
   
   ///////////////////////////////////////////////////////////////////////////
   // SEEK BAR
   ///////////////////////////////////////////////////////////////////////////
   
   // Updates the seek bar and current time label every second while the service plays this track.
   private Runnable progressUpdater = new Runnable () {
      @Override
      public void run () {
         // Returns once onStop has cleared seekBar or the service is gone, which ends the
         // self-rescheduling chain.
         if ( ( seekBar == null ) || ( audioService == null ) ) { return; }
         // While paused, the updater refreshes once and does not reschedule; only the playing
         // check at the end posts the next tick.
         if ( audioService.isPlaying () || audioService.isPaused () ) {
            
            // Does the local variable "playlist" match the playlist in the service?
            final boolean isSamePlaylist = (  ( playlist != null ) && playlist.isSamePlaylist ( audioService.getPlaylist () ) );
            
            // Is the service playing the track we are currently looking at?
            final boolean isSameTrack = isSamePlaylist && ( audioService.trackIndex == trackIndex );
            
            // Only this episode's position is shown. While the service plays another track, the
            // chain keeps ticking but leaves the seek bar alone.
            if ( isSameTrack ) {
               final int position = audioService.getPosition ();
               // Example: a position of 83000 ms sets progress 83000 and the label from
               // TimeFormatter.formatMillis. A position of 0 or below shows "0:00" and progress 0.
               String value = position > 0 ? TimeFormatter.formatMillis ( position ) : "0:00";
               if ( position > 0 ) {
                  seekBar.setProgress ( position );
               }
               else {
                  seekBar.setProgress ( 0 );
               }
               setCurrentTime ( value );
            }
            
            // The next tick is posted on the seek bar view itself, 1000 ms later, only while the
            // service reports playing.
            if ( audioService.isPlaying () ) { seekBar.postDelayed ( progressUpdater, 1000 ); }
         }
      }
   };
   
   // Retrieves a reference to the seekBar UI control, so it can be manipulated.  Uses a local reference so findViewById won't have to be called more than once.
   private SeekBar getSeekBar () {
      // findViewById runs only while the field is null; onStop clears the field, so the first use
      // after a restart looks the view up again.
      if ( seekBar == null ) { seekBar = findViewById ( R.id.seekbar ); }
      return seekBar;
   }
   
   // Seek position.
   private int getSeekPosition () { return getSeekBar () != null ? seekBar.getProgress () : 0; }
   
   
   ///////////////////////////////////////////////////////////////////////////
   // Utility methods
   ///////////////////////////////////////////////////////////////////////////
   
   // Starts the audio service with the given intent and binds to it if not bound yet; otherwise updates the seek bar right away.
   private void startAudioService ( final Intent intent ) {
      // startService is sent first so the intent is delivered. Binding is attempted only when no
      // connection exists, and onServiceConnected then calls updateSeekBar itself.
      startService ( intent );
      if ( !serviceBound ) {
         audioBindPending = true;
         bindService ( intent, audioServiceConnection, BIND_AUTO_CREATE );
      }
      else {
         // Already bound: no connection callback will come, so the seek bar is refreshed here.
         updateSeekBar ();
      }
   }
   
   // Returns the cache status of the file, or the given default if the cache has none.
   private CacheState resolveCacheStatus ( final String uri, final CacheState defaultState ) {
      // Example: if the cache reports DOWNLOADED, that state is returned. With no cache service,
      // or a NONE status, the given default such as PLAYING or STOPPED is returned.
      CacheState result = cacheService != null ? cacheService.getStatus ( uri ) : CacheState.NONE;
      if ( result != CacheState.NONE ) { return result; }
      else { return defaultState; }
   }
   
   // Plays the selected track (by trackIndex) from local storage or cache, streams it, or starts a download, depending on the item and the play mode.
   private void startPlayback ( final PlayMode activityPlayMode ) {
      // Nothing happens without a playlist or with a trackIndex the playlist rejects.
      if ( ( playlist == null ) || !playlist.isValidIndex ( trackIndex ) ) { return; }
      if ( audioService != null ) {
         // When the service is bound, it is handed this playlist and player type 2, and marked
         // active before any play intent is sent. When it is not bound yet, the intent goes out
         // without this step.
         audioService.setPlaylist ( playlist );
         audioService.playerType = 2;
         audioService.setActive ( true );
      }
      AudioItem item = playlist.getItem ( trackIndex );
      if ( item == null ) { return; }
      
      // If the file is stored locally or is already downloaded...
      if ( item.isLocalFile () || item.isAsset () ) {
         // Play the track with the local player
         final Intent intent = new Intent ( "lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
         // Local files and assets always play directly, whatever the play mode. The SEEK_TO extra
         // carries the slider position, which is also saved in the cache when the cache is bound.
         intent.putExtra ( "lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex );
         intent.putExtra ( "lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2 );
         // Example: with the slider at 45000, the service is asked to start at 45000 ms and the
         // cache records 45000 for this URI.
         int startProgress = getSeekPosition ();
         intent.putExtra ( "lk.buddhism.dharmadeshana.extra.SEEK_TO", startProgress );
         if ( cacheService != null ) { cacheService.setProgress ( item.uri, startProgress ); }
         showCacheStatus ( CacheState.PLAYING );
         startAudioService ( intent );
      }
      // If this file isn't stored locally and isn't downloaded yet...
      else if ( !item.isLiveStream () && item.isDownloadable () ) {
         // A non-live, downloadable item needs the cache service; without it only an error toast
         // appears. Live streams and non-downloadable remote items match no branch, and nothing is
         // played.
         if ( cacheService != null ) {
            
            // A cached copy plays regardless of play mode.
            if ( cacheService.hasFile ( item.uri ) ) {
               // The file is in the cache, so play it from there
               final Intent intent = new Intent ( "lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
               intent.putExtra ( "lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex );
               intent.putExtra ( "lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2 );
               int startProgress = getSeekPosition ();
               intent.putExtra ( "lk.buddhism.dharmadeshana.extra.SEEK_TO", startProgress );
               cacheService.setProgress ( item.uri, startProgress );
               // The label shows STREAMING only when the service's current item is this file and
               // the service reports streaming; otherwise it shows PLAYING.
               showCacheStatus ( audioService != null && isCurrentFile ( audioService.getCurrentItem ().uri ) && audioService.isStreaming () ? CacheState.STREAMING : CacheState.PLAYING );
               startAudioService ( intent );
            }
            // If this file isn't in the cache and we are in streaming mode, just stream it normally
            else if ( activityPlayMode == PlayMode.STREAM ) {
               // In STREAM mode, an uncached file is sent straight to the player. The label shows
               // PLAYING only if the service is already on this file from a local copy, and
               // STREAMING otherwise.
               final Intent intent = new Intent ( "lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
               intent.putExtra ( "lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex );
               intent.putExtra ( "lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2 );
               int startProgress = getSeekPosition ();
               intent.putExtra ( "lk.buddhism.dharmadeshana.extra.SEEK_TO", startProgress );
               cacheService.setProgress ( item.uri, startProgress );
               showCacheStatus ( audioService != null && isCurrentFile ( audioService.getCurrentItem ().uri ) && audioService.isPlayingLocalFile () ? CacheState.PLAYING : CacheState.STREAMING );
               startAudioService ( intent );
            }
            // If this file isn't in cache and needs to be downloaded but isn't already downloading, download it and play it back.
            else if ( isDownloadable ( item.uri ) ) {
               // Any other play mode downloads first, and only when the file is not queued,
               // downloading, downloaded or playing. In those states the click does nothing here.
               final String uri = item.uri;
               // An empty or null URI is skipped. The storage check comes before anything is
               // written to the cache, so a storage failure leaves the saved position untouched.
               if ( ( uri != null ) && ( uri.length() > 0 ) ) {
                  
                  // Check to see if storage is available.
                  if ( !StorageUtils.isStorageAvailable() ) {
                     Toast.makeText ( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show ();
                     return;
                  }
                  
                  // Set the progress if we already have something to resume from
                  cacheService.setProgress ( item.uri, getSeekPosition () );
                  
                  // Start download and play service.
                  final boolean requested = cacheService.requestDownload ( uri, true );
                  // requestDownload gets true here, and false from the Download menu items. A
                  // false return only shows a toast.
                  if ( !requested ) { Toast.makeText ( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show (); }
               }
            }
         }
         else {
            // A duration of 1 is the value of Toast.LENGTH_LONG.
            Toast.makeText ( this, R.string.error_unable_to_access_cache, 1 ).show ();
         }
      }
   }
   
   // Pauses playback.
   private void pausePlayback () {
      // Pausing requires the service's playlist to equal this one and its index to equal
      // trackIndex; otherwise the call does nothing.
      final boolean isSamePlaylist = (  ( audioService != null ) && ( playlist != null ) && playlist.isSamePlaylist ( audioService.getPlaylist () ) );
      final boolean isSameTrack = isSamePlaylist && ( audioService.trackIndex == trackIndex );
      if ( ( audioService != null ) && isSameTrack ) {
         // The PAUSED status is written to the cache for the selected URI before the PAUSE action
         // is sent to the service.
         if ( cacheService != null ) { cacheService.setStatus ( getCurrentFileName (), CacheState.PAUSED ); }
         startService ( new Intent ( "lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class ) );
      }
   }
   
   // Updates the seekbar based on the current state of the audio player and whether it is playing the track shown here.
   // Sets the seek bar maximum, current slider position, and the two time labels if required.
   private void updateSeekBar () {
      // Unlike getSeekBar, this always looks the view up again, which also refills the field after
      // onStop cleared it.
      seekBar = findViewById ( R.id.seekbar );
      if ( seekBar == null ) { return; }
      if ( audioService == null ) { return; }
      
      final boolean isSamePlaylist = (  ( playlist != null ) && playlist.isSamePlaylist ( audioService.getPlaylist () ) );
      final boolean isSameEpisode = isSamePlaylist && ( audioService.trackIndex == trackIndex);
      
      // Live path: only when the player is prepared and on this episode does the seek bar take the
      // player's duration as maximum and its position as progress. A playing player also restarts
      // the once-a-second updater.
      if ( audioService.isPrepared () && isSameEpisode ) {
         seekBar.setMax ( audioService.getDuration () );
         int position = audioService.getPosition ();
         String value = position > 0 ? TimeFormatter.formatMillis ( position ) : "0:00";
         if ( position > 0 ) {
            seekBar.setProgress ( position );
         }
         else {
            seekBar.setProgress ( 0 );
         }
         setCurrentTime ( value );
         // Example: a duration of 3725000 ms sets the maximum to 3725000 and the total label from
         // formatMillis. A duration of 0 or less shows "0:00".
         int duration = audioService.getDuration ();
         value = duration > 0 ? TimeFormatter.formatMillis ( duration ) : "0:00";
         setTotalTime ( value );
         if ( audioService.isPlaying () ) { seekBar.postDelayed ( progressUpdater, 1000 ); }
      }
      else {
         // Otherwise the cache's saved position for the selected episode is shown, or 0 when there
         // is no cache or no item. The total label and maximum set by showTrack are left as they
         // are.
         final AudioItem item = playlist != null ? playlist.getItem ( trackIndex ) : null;
         if ( ( cacheService != null ) && ( item != null ) ) {
            final int position = cacheService.getProgress ( item.uri );
            final String value = position > 0 ? TimeFormatter.formatMillis ( position ) : "0:00";
            if ( position > 0 ) {
               seekBar.setProgress ( position );
            }
            else {
               seekBar.setProgress ( 0 );
            }
            setCurrentTime ( value );
         }
         else {
            seekBar.setProgress(  0 );
         }
      }
      
      // Attach event handler to update audio player progress when the user drags the slider.
      seekBar.setOnSeekBarChangeListener ( new SeekBar.OnSeekBarChangeListener () {
         @Override
         public void onProgressChanged ( SeekBar seekBar, int progress, boolean fromUser ) {
            // A new listener replaces the old one on every updateSeekBar call, and only drags by
            // the user act. A drag seeks the player when it is on this episode; otherwise it still
            // updates the label and, with a cache, the saved position. So dragging while another
            // track plays sets where this episode will start.
            if ( fromUser && ( audioService != null ) ) {
               // Only seek the audio service if it's playing the episode shown here
               final boolean isSamePlaylist = (  ( playlist != null ) && playlist.isSamePlaylist ( audioService.getPlaylist () ) );
               final boolean isSameTrack = isSamePlaylist && ( audioService.trackIndex == trackIndex );
               if ( isSameTrack ) { audioService.seekTo ( progress ); }
               setCurrentTime ( TimeFormatter.formatMillis ( progress ) );
               if ( cacheService != null ) {
                  // The position is keyed by getCurrentFileName, the selected episode's URI.
                  // startPlayback later reads the slider position and sends it as SEEK_TO.
                  cacheService.setProgress ( getCurrentFileName (), progress );
               }
            }
         }
         @Override public void onStartTrackingTouch ( SeekBar seekBar ) { }
         @Override public void onStopTrackingTouch ( SeekBar seekBar ) { }
      } );
      
      // The pause button shows only while the player is playing this episode; in every other case
      // the play button shows.
      setPlayPauseVisibility ( audioService.isPlaying () && isSameEpisode );
   }
   
   // Resets the seekbar to 0 and displays "0:00" in the current time label.
   private void resetProgress () {
      // getSeekBar may return null before the controls exist; the time label is reset either way.
      SeekBar seekBar = getSeekBar ();
      if ( seekBar != null ) { seekBar.setProgress ( 0 ); }
      setCurrentTime ( "0:00" );
   }
   
   // Status and cache management
   
   // If the status is "STOPPED" or "READY", clears the status text. Otherwise, displays the status label.
   private void showCacheStatus ( final CacheState status ) {
      // The label is found lazily, and found again after onStop clears the field.
      if ( statusText == null ) { statusText = findViewById ( R.id.status_text ); }
      if ( statusText != null ) {
         // STOPPED and READY show an empty label; every other state shows the text returned by its
         // getLabel.
         if ( status == CacheState.STOPPED || status == CacheState.READY ) {
            statusText.setText ( "" );
         }
         else {
            statusText.setText ( status.getLabel ( this ) );
         }
      }
   }
   
   // Checks the status of a file in the download cache and updates the display using showCacheStatus, if the cache is connected.
   private void updateCacheStatus ( final String fileName ) {
      // Without a cache service, the label is left unchanged.
      if ( cacheService != null ) { showCacheStatus ( cacheService.getStatus ( fileName ) ); }
   }
   
   // Hides the download progress bar.
   private void hideDownloadProgress () {
      // Looked up lazily, so the progress receivers and showTrack can call this before the bar was
      // ever shown.
      if ( downloadProgress == null ) {
         downloadProgress = findViewById ( R.id.download_progress );
      }
      if ( downloadProgress != null ) {
         downloadProgress.setVisibility ( View.GONE );
      }
   }
   
   // Restores the seek bar and current time label from the position saved in the cache for the file.
   private void restoreDownloadProgress ( final String fileName ) {
      // A saved progress of 0 or less is ignored, leaving the slider where it is rather than
      // forcing it to 0.
      if ( cacheService != null ) {
         final int progress = cacheService.getProgress ( fileName );
         // getSeekBar also fills the seekBar field used on the next line.
         if ( ( progress > 0) && ( getSeekBar () != null ) ) {
            seekBar.setProgress ( progress );
            setCurrentTime ( TimeFormatter.formatMillis ( progress ) );
         }
      }
   }
   
   
   ///////////////////////////////////////////////////////////////////////////
   // Activity life cycle
   ///////////////////////////////////////////////////////////////////////////
   
   public void onCreate ( final Bundle savedInstanceState ) {
      super.onCreate ( savedInstanceState );
      // Fetched once here and used by onStart and onStop for every receiver registration.
      localBroadcastManager = LocalBroadcastManager.getInstance (this);
      this.setToolbarTitle ( R.string.Podcast_1609616862_1d0ea41ec3_activity_title );
      
      // Inflate the controls layout
      ViewStub playbackControlsViewStub = findViewById ( R.id.music_controls );
      if ( playbackControlsViewStub != null ) {
         // The stub inflates episode_controls in its place. An inflated id of -1 equals
         // View.NO_ID, so the inflated view keeps the id from its own layout.
         playbackControlsViewStub.setLayoutResource ( R.layout.episode_controls );
         playbackControlsViewStub.setInflatedId ( -1 );
         
         // Ensure the controls inflated properly, and don't show them if we can't load the layout.
         View inflated = playbackControlsViewStub.inflate ();
         // If nothing was inflated, the stub is hidden; the button lookups below then return null
         // and are skipped.
         if ( inflated == null ) {
            playbackControlsViewStub.setVisibility ( View.GONE );
         }
      }
      
      // Wire the on click handlers and context menus
      if ( playButton == null ) { playButton = findViewById ( R.id.play ); }
      // Both buttons and the area around them get a context menu; onCreateContextMenu builds its
      // items from the episode's cache and playback state.
      if ( playButton != null ) {
         playButton.setOnClickListener ( playClickListener );
         registerForContextMenu ( playButton );
      }
      if ( pauseButton == null ) { pauseButton = findViewById ( R.id.pause ); }
      if ( pauseButton != null ) {
         pauseButton.setOnClickListener ( pauseClickListener );
         registerForContextMenu ( pauseButton );
      }
      if ( buttonsView == null ) { buttonsView = findViewById ( R.id.buttons ); }
      if ( buttonsView != null ) {
         registerForContextMenu ( buttonsView );
      }
      
      // The podcast index is looked up only once per instance.
      if ( podcastId == -1 ) {
         podcastId = ActivityUtils.getActivityIndex ( this, "lk.buddhism.dharmadeshana.Podcast_1609616862_1d0ea41ec3" );
      }
      
      // Show the track indicated by the savedInstanceState bundle or intent
      if ( savedInstanceState != null ) {
         // Restores the index saved under "Track". Showing it needs a playlist, which onStart
         // obtains before showing this index.
         trackIndex = savedInstanceState.getInt ( "Track" );
         if ( ( playlist != null ) && ( trackIndex != -1 ) ) {
            showTrack ( trackIndex );
         }
      }
      
      // If we have no selected track index, see if we can get it from the intent
      if ( (playlist != null) && ( trackIndex == -1 ) ) {
         final Intent intent = getIntent();
         if ( intent != null ) {
            // The intent's TRACK_INDEX extra, -1 when absent, selects the episode; showTrack
            // leaves the screen alone when the playlist has no item for it.
            int newTrackIndex = intent.getIntExtra ( "TRACK_INDEX", -1 );
            playlist = Podcast_1609616862_1d0ea41ec3_PlaylistManager.getCurrentPlaylist ();
            showTrack ( newTrackIndex );
         }
      }
      
      // Initialize the ad
      findViewById ( R.id.contentAdLayout );
      // An ad is requested at creation, and again from onDelayedAdLoad.
      AdManager.loadAd ();
      
      // Hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream ( AudioManager.STREAM_MUSIC );
      // -1 tells applyTint to take the color from the toolbar theme; onToolbarSwatchReady later
      // retints with the swatch's dark color.
      this.applyTint ( -1 );
   }
   
   public void onStart () {
      super.onStart ();
      // (Re-)obtain our rarely-changing references
      if ( playlist == null ) { playlist = Podcast_1609616862_1d0ea41ec3_PlaylistManager.getCurrentPlaylist (); }
      // The playlist is fetched from the manager only while the field is null. Later starts reuse
      // it and show the saved track again, which refreshes the status, position and menus after a
      // stop.
      if ( playlist != null ) {
         if ( trackIndex != -1 ) {
            showTrack ( trackIndex );
         }
         else {
            // With no selected track, the launching intent's TRACK_INDEX picks the episode; -1 or
            // a missing extra leaves the screen without one.
            final Intent intent = getIntent ();
            if ( intent != null ) {
               int newTrackIndex = intent.getIntExtra ( "TRACK_INDEX", -1 );
               if ( newTrackIndex != -1 ) {
                  showTrack ( newTrackIndex );
               }
            }
         }
      }
      
      // Read again on each start, so a change made on the preferences screen applies on return.
      playMode = PodcastPreferences.getPlayMode ( this );
      
      // Bind to service
      if ( !serviceBound && !audioBindPending ) {
         // The audio service is only bound here, not started, and the pending flag blocks a second
         // bind while one is in flight. startAudioService starts it later, when playback begins.
         audioBindPending = true;
         final Intent intent = new Intent ( "lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class );
         // The bind intent carries the START action and player type 2; BIND_AUTO_CREATE creates
         // the service if needed.
         intent.putExtra ( "lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2 );
         bindService ( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
      }
      
      if ( !cacheServiceBound && !cacheBindPending ) {
         cacheBindPending = true;
         final Intent intent = new Intent ( "lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
         // The cache service is both started and bound. BIND_IMPORTANT asks the system to treat
         // this client binding as important when ranking the service's process.
         startService ( intent );
         bindService ( intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT );
      }
      // With a live binding the connection callback will not run again, so the cache files are
      // selected here instead.
      if ( cacheServiceBound && ( cacheService != null ) ) {
         cacheService.switchTo ( "audio_cache.dat" );
         cacheService.loadIfNotFound ( "Podcast_1609616862_1d0ea41ec3_cache.dat" );
      }
      
      // Register receiver
      if ( audioReceiver == null ) {
         // All three receivers are registered with the local broadcast manager only, so only
         // broadcasts sent through LocalBroadcastManager in this process reach them.
         final IntentFilter filter = new IntentFilter ( "lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED" );
         filter.addAction ( "lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED" );
         filter.addAction ( "lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED" );
         filter.addAction ( "lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED" );
         filter.addAction ( "lk.buddhism.dharmadeshana.broadcast.ERROR" );
         // An intent matches only if every category it carries is in the filter, so broadcasts
         // tagged CATEGORY_DEFAULT or with no category are accepted.
         filter.addCategory ( Intent.CATEGORY_DEFAULT );
         audioReceiver = new AudioServiceReceiver();
         if ( audioReceiver != null ) { localBroadcastManager.registerReceiver ( audioReceiver, filter ); }
      }
      if ( downloadReceiver == null ) {
         final IntentFilter filter = new IntentFilter ( "lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED" );
         filter.addAction  ( "lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS" );
         filter.addAction  ( "lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED" );
         filter.addAction  ( "lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR" );
         filter.addCategory ( Intent.CATEGORY_DEFAULT );
         downloadReceiver = new FileDownloaderReceiver();
         if ( downloadReceiver != null ) { localBroadcastManager.registerReceiver ( downloadReceiver, filter ); }
      }
      if ( cacheReceiver == null ) {
         final IntentFilter filter = new IntentFilter ( "lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED" );
         filter.addAction  ( "lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE" );
         filter.addAction  ( "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE" );
         filter.addAction  ( "lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED" );
         filter.addAction  ( "lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED" );
         filter.addAction  ( "lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR" );
         filter.addAction  ( "lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED" );
         filter.addAction  ( "lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING" );
         filter.addCategory ( Intent.CATEGORY_DEFAULT );
         cacheReceiver = new AudioCacheServiceReceiver();
         if ( cacheReceiver != null ) { localBroadcastManager.registerReceiver ( cacheReceiver, filter ); }
      }
      
      // Sync the UI with the current media player status
      updateSeekBar ();
   }
   
   public void onResume () { super.onResume (); }
   
   protected String getActivityTypeForAnalytics () { return "Podcast Episode"; }
   
   protected String getActivityTitleForAnalytics () { return getString ( R.string.Podcast_1609616862_1d0ea41ec3_activity_title ); }
   
   public void onPause () { super.onPause (); }

   public void onStop () {
      super.onStop ();
      // The cache is asked to save before the services are unbound, and receives whatever
      // cacheService holds, null included.
      AudioCacheService.requestSave ( this, cacheService );
      
      // unbindService runs whenever a bind was requested, even if the connection has not arrived,
      // so a bind still in flight is released too. The flags are reset so the next onStart binds
      // again.
      if ( serviceBound || audioBindPending ) {
         unbindService ( audioServiceConnection );
         audioService = null;
         serviceBound = false;
         audioBindPending = false;
      }
      if ( cacheServiceBound || cacheBindPending ) {
         unbindService ( cacheServiceConnection );
         cacheService = null;
         cacheServiceBound = false;
         cacheBindPending = false;
      }
      if ( audioReceiver != null ) {
         localBroadcastManager.unregisterReceiver ( audioReceiver );
         audioReceiver = null;
      }
      if ( downloadReceiver != null ) {
         localBroadcastManager.unregisterReceiver ( downloadReceiver );
         downloadReceiver = null;
      }
      if ( cacheReceiver != null ) {
         localBroadcastManager.unregisterReceiver ( cacheReceiver );
         cacheReceiver = null;
      }
      // These two cached views are dropped so their next use looks them up again; the other cached
      // views keep their references.
      statusText = null;
      seekBar = null;
   }
   
   protected void onRestoreInstanceState ( Bundle savedInstanceState ) { super.onRestoreInstanceState ( savedInstanceState ); }
   
   public void onSaveInstanceState ( Bundle outState ) {
      super.onSaveInstanceState ( outState );
      // Only the index is saved; onStart fetches the playlist again from the playlist manager.
      outState.putInt ( "Track", trackIndex );
   }
   
   
   ///////////////////////////////////////////////////////////////////////////
   // Options and context menu creation and handlers
   ///////////////////////////////////////////////////////////////////////////
   public boolean onCreateOptionsMenu ( final Menu menu ) {
      MenuInflater inflater = getMenuInflater ();
      inflater.inflate ( R.menu.podcast_episode_options_menu, menu );

      // Keep track of the menu items we need to show/hide
      gotoCurrentMenuItem = menu.findItem ( R.id.goto_current_track );
      // References are kept so refreshMenuItems and updateGotoCurrentVisibility can change
      // visibility later, when no Menu argument is at hand.
      downloadMenuItem = menu.findItem ( R.id.download );
      cancelDownloadMenuItem = menu.findItem ( R.id.cancel_download );
      deleteMenuItem = menu.findItem ( R.id.delete );
      
      // With sharing on, the share item is pinned to the toolbar with its own icon; with sharing
      // off, it is removed.
      if ( shareEnabled ) {
         // Always show the share action in the toolbar
         final MenuItem menuItem = menu.findItem ( R.id.share );
         if ( menuItem != null ) {
            menuItem.setShowAsAction ( MenuItem.SHOW_AS_ACTION_ALWAYS );
            if ( menuItem != null ) {
               menuItem.setShowAsAction ( MenuItem.SHOW_AS_ACTION_ALWAYS );
               menuItem.setIcon ( R.drawable.ic_share_black_24dp );
            }
         }
         
      } else {
         menu.removeItem ( R.id.share );
      }
      return super.onCreateOptionsMenu ( inflater, menu, true );
   }
   
   public boolean onOptionsItemSelected ( MenuItem item ) {
      Intent intent = null;
      switch ( item.getItemId () ) {
         case R.id.preferences:
            
            // goto Preferences
            intent = new Intent ( this, PodcastPreferences.class );
            break;
            
         case R.id.share:
            // Share playlist item
            String whatsPlayingString = "";
            // Builds the shared text: the title, then in parentheses whichever of artist, album
            // and date are present, separated by commas, then a space and the URI.
            String activeName = getTitle ().toString ();
            if ( playlist != null ) {
               final AudioItem episode = playlist.getItem ( trackIndex );
               if ( episode != null ) {
                  whatsPlayingString = episode.title;
                  String artist = episode.artist;
                  String album = episode.album;
                  String date = episode.date;
                  boolean hasArtist = ( artist != null ) && ( artist.length () > 0 );
                  boolean hasAlbum = ( album != null ) && ( album.length () > 0 );
                  boolean hasDate = ( date != null ) && ( date.length () > 0 );
                  // Example: title "T", artist "A", no album, readable date gives "T (A, <date>)
                  // uri". A date-only item gives "T (<date>) uri". A date that DateParser cannot
                  // read is dropped, so a date-only item then gives "T () uri".
                  if ( hasArtist || hasAlbum || hasDate ) {
                     whatsPlayingString += " (";
                     if ( hasArtist ) {
                        whatsPlayingString += artist;
                        if ( hasAlbum ) { whatsPlayingString += ", " + album; }
                        if ( hasDate ) {
                           Date d = DateParser.parse ( date );
                           if ( d != null ) { whatsPlayingString += ", " + DateUtils.formatDateTime ( this, d.getTime (), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL ); }
                        }
                     }
                     else if ( hasAlbum ) {
                        whatsPlayingString += album;
                        if ( hasDate ) {
                           Date d = DateParser.parse ( date );
                           if ( d != null ) { whatsPlayingString += ", " + DateUtils.formatDateTime ( this, d.getTime (), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL ); }
                        }
                     }
                     else if ( hasDate ) {
                        Date d = DateParser.parse ( date );
                        if ( d != null ) { whatsPlayingString += DateUtils.formatDateTime ( this, d.getTime (), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL ); }
                     }
                     whatsPlayingString += ")";
                  }
                  whatsPlayingString += " ";
                  whatsPlayingString += episode.uri;
                  // With an item at trackIndex, the shared name replaces the activity title.
                  activeName = whatsPlayingString;
               }
            }
            // The text fills the listening_to format; without an item at trackIndex, the activity
            // title is used instead.
            intent = new Intent ( android.content.Intent.ACTION_SEND );
            intent.setType ( "text/plain" );
            intent.putExtra ( Intent.EXTRA_TEXT, getString ( R.string.listening_to, activeName ) );
            break;
            
         case R.id.rewind:
            // Rewind current track to beginning
            if ( isPlaylistActive () ) {
               // Rewind acts only when the service holds this playlist. It seeks the player to 0
               // and zeroes the saved progress of the playlist's current item, which may differ
               // from the episode on screen. The slider is reset only when the player is on this
               // episode.
               audioService.seekTo ( 0 );
               // Save progress to cache
               if ( ( cacheService != null ) && ( playlist != null ) ) {
                  AudioItem currentItem = playlist.getCurrentItem ();
                  if ( currentItem != null ) {
                     cacheService.setProgress ( currentItem.uri, 0 );
                  }
               }
               if ( ( getSeekBar () != null ) && isCurrentTrackPlaying () ) {
                  seekBar.setProgress ( 0 );
                  setCurrentTime ( "0:00" );
               }
            }
            // Returning here skips startActivity below, which runs only for cases that built an
            // intent.
            return true;
            
         case R.id.stop:
            // Stop current playlist
            if ( isPlaylistActive () ) {
               // STOP is sent as a service intent rather than a method call, and only while the
               // service holds this playlist.
               startService ( new Intent ( "lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext (), AudioService.class ) );
            }
            return true;
            
         case R.id.goto_current_track:
            // Show the track that is current in the playlist
            if ( playlist != null ) {
               // Example: a current index of 4 shows the fifth episode. A current index of -1
               // means the playlist has no current track, and a toast is shown.
               final int i = playlist.getCurrentIndex ();
               if ( i != -1 ) {
                  showTrack ( i );
                  return true;
               }
               else {
                  Toast.makeText ( this, R.string.no_current_track, 1 ).show (); 
               }
            }
            else {
               Toast.makeText ( this, R.string.error_no_playlist, 1 ).show (); 
            }
            return true;
            
         case R.id.download:
         {
            // With a bound cache the download is requested by a direct call. Otherwise the
            // DOWNLOAD action with the URI and AUTOPLAY false is sent to the cache service, which
            // startService creates if needed.
            if ( cacheService != null ) { cacheService.requestDownload ( getCurrentFileName (), false ); }
            else {
               intent = new Intent ( "lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class );
               intent.putExtra ( "lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName () );
               intent.putExtra ( "lk.buddhism.dharmadeshana.extra.AUTOPLAY", false );
               startService ( intent );
            }
            return true;
         }
         
         case R.id.cancel_download:
            {
            // Cancel has no intent fallback; without a bound cache, nothing happens.
            if ( cacheService != null ) { cacheService.cancelDownload ( getCurrentFileName () ); }
            return true;
         }
         
         case R.id.delete:
            {
            // Delete mirrors download: a direct call when bound, otherwise the DELETE action with
            // the URI.
            if ( cacheService != null ) { cacheService.deleteCache ( getCurrentFileName () ); }
            else {
               intent = new Intent ( "lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class );
               intent.putExtra ( "lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName () );
               startService ( intent );
            }
            return true;
         }
         
         default:
            return super.onOptionsItemSelected ( item );
      }
      // Reached only by the preferences and share cases; every other handled case has already
      // returned.
      startActivity ( intent );
      return true;
   }
   
   public void onCreateContextMenu ( final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo menuInfo ) {
      super.onCreateContextMenu ( contextMenu, view, menuInfo );
      
      // With no cache service or playlist, the menu keeps only its header.
      if ( contextMenu == null ) { return; }
      contextMenu.setHeaderTitle ( R.string.audio_context_menu_title );
      
      if ( ( cacheService != null ) && ( playlist != null ) ) {
         final AudioItem item = playlist.getItem ( trackIndex );
         // A downloadable item that isn't in the cache yet...
         if ( ( item != null ) && item.isDownloadable () && !cacheService.hasFile ( getCurrentFileName () ) ) {
            // First case: a downloadable episode that is not cached yet. The download items (11
            // and 12) appear only while downloads are allowed and the file is not queued,
            // downloading, downloaded or playing. Cancel (13) appears while the file is queued or
            // downloading.
            if ( allowDownloads && isDownloadable ( getCurrentFileName () ) ) {
               addMenuItemIfMissing ( contextMenu, 11, R.string.audio_context_menu_download_and_play );
               addMenuItemIfMissing ( contextMenu, 12, R.string.audio_context_menu_download );
            }
            
            if ( isQueuedOrDownloading ( getCurrentFileName () ) ) { addMenuItemIfMissing ( contextMenu, 13, R.string.audio_context_menu_cancel_download ); }
            
            // Add start streaming item
            final CacheState status = cacheService != null ? cacheService.getStatus ( getCurrentFileName () ) : CacheState.NONE;
            // Stream (14) is offered unless the cache already reports the file as streaming,
            // downloading, downloaded, playing or paused.
            final boolean canStream = ( cacheService != null ) && status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED;
            if ( canStream ) {
               addMenuItemIfMissing ( contextMenu, 14, R.string.audio_context_menu_stream );
            }
            
            // Pause (if enabled)
            final boolean pauseMatches =   isCurrentTrackPlaying () && audioService.isPlaying ();
            // audioService is dereferenced only after isCurrentTrackPlaying returned true, which
            // requires a non-null service.
            if ( pauseMatches ) { addMenuItemIfMissing ( contextMenu, 16, R.string.audio_context_menu_pause ); }
            
            // Stop-and-Release (if enabled)
            final boolean stopMatches = isCurrentTrackPlaying () && ( audioService.isPlaying () || audioService.isPaused () );
            if ( stopMatches ) { addMenuItemIfMissing ( contextMenu, 17, R.string.audio_context_menu_stop ); }
         }
         else if ( audioService == null ) {
            // Start playing, if enabled
            final boolean playMatches =   isCurrentTrackPlaying () && audioService.isPlaying ();
            // Second case: the episode is cached or not downloadable, and no player is bound.
            // isCurrentTrackPlaying is then false, so Play (15) is always added.
            if ( !playMatches ) { addMenuItemIfMissing ( contextMenu, 15, R.string.audio_context_menu_play ); }
         }
         else {
            // Start playing, if enabled
            final boolean playMatches =   isCurrentTrackPlaying () && audioService.isPlaying ();
            // Third case, with a player bound: Play unless this episode is playing, Pause only
            // while it plays, Stop while it plays or is paused.
            if ( !playMatches ) { addMenuItemIfMissing ( contextMenu, 15, R.string.audio_context_menu_play); }
            
            // Pause (if enabled)
            final boolean pauseMatches =   isCurrentTrackPlaying () && audioService.isPlaying ();
            if ( pauseMatches ) { addMenuItemIfMissing ( contextMenu, 16, R.string.audio_context_menu_pause ); }
            
            // Stop-and-Release (if enabled)
            final boolean stopMatches = isCurrentTrackPlaying () && ( audioService.isPlaying () || audioService.isPaused () );
            if ( stopMatches ) { addMenuItemIfMissing ( contextMenu, 17, R.string.audio_context_menu_stop ); }
         }
         // If we are on any position other than the very beginning, add "Rewind" to jump back to the beginning of the file
         final boolean needsRewind = ( seekBar != null ) && ( seekBar.getProgress () > 0);
         // Rewind (18) reads the seekBar field without a lookup, so it appears only if the slider
         // was found earlier and sits above 0.
         if ( needsRewind ) { addMenuItemIfMissing ( contextMenu, 18, R.string.audio_context_menu_rewind ); }
         
         // Delete (19) is offered whenever the cache holds the file, in any of the three cases.
         if ( cacheService.hasFile ( getCurrentFileName () ) ) {
            // Add delete option
            addMenuItemIfMissing ( contextMenu, 19, R.string.audio_context_menu_delete );
         }
      }
   }
   
   private static void addMenuItemIfMissing ( final ContextMenu menu, final int id, final int titleResId ) {
      // Skips an id the menu already holds, so the same item is never added twice.
      if ( menu.findItem ( id ) == null ) { menu.add ( 0, id, 0, titleResId ); }
   }
   
   public boolean onContextItemSelected ( final MenuItem item ) {
      Intent intent;
      switch ( item.getItemId () ) {

            // Context menu items.
         case 11:
            // Download and play
            if ( playlist != null ) {
               final AudioItem audioItem = playlist.getItem ( trackIndex );
               if ( audioItem != null ) {
                  // A fresh request code from RequestCodes.next keeps each play PendingIntent
                  // distinct. The intent goes with the download, either by direct call or in the
                  // AUTOPLAY_INTENT extra.
                  final int nextId = RequestCodes.next ();
                  final PendingIntent pendingIntent = Podcast_1609616862_1d0ea41ec3.buildPlayPendingIntent ( this, playlist, trackIndex, audioItem.title, nextId );
                  if ( cacheService != null ) { cacheService.download ( getCurrentFileName (), false, true, pendingIntent ); }
                  else {
                     intent = new Intent ( "lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class );
                     intent.putExtra ( "lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName () );
                     intent.putExtra ( "lk.buddhism.dharmadeshana.extra.AUTOPLAY", true );
                     intent.putExtra ( "lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", pendingIntent );
                     startService ( intent );
                  }
                  // break leads to the analytics title call after the switch; without a playlist
                  // or an item, the case returns true at once.
                  break;
               }
            }
            return true;
         case 12:
            // Download
            if ( cacheService != null ) { cacheService.requestDownload ( getCurrentFileName (), false ); }
            else {
               intent = new Intent ( "lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class );
               intent.putExtra ( "lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName () );
               intent.putExtra ( "lk.buddhism.dharmadeshana.extra.AUTOPLAY", false );
               startService ( intent );
            }
            return true;
            
         case 13:
            // Cancel download
            if ( cacheService != null ) { cacheService.cancelDownload ( getCurrentFileName () ); }
            return true;
            
         // Stream forces PlayMode.STREAM whatever the preference says; Play (15) uses the mode
         // from the preferences.
         case 14:
            // Stream
            startPlayback ( PlayMode.STREAM );
            break;
            
         case 15:
            // Play
            startPlayback ( playMode );
            break;
            
         // The pause item checks again that the player is on this episode, since the state may
         // have changed while the menu was open.
         case 16:
            // Pause
            if ( isCurrentTrackPlaying () ) { pausePlayback (); }
            return true;
            
         case 17:
            // Stop
            if ( isPlaylistActive () ) {
               intent = new Intent ( "lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext (), AudioService.class );
               startService ( intent );
            }
            return true;
            
         case 18:
            // Rewind current track to beginning
            if ( isPlaylistActive () ) {
               // Same steps as the Rewind options item: seek to 0, zero the playlist's current
               // item in the cache, and reset the slider only for this episode.
               audioService.seekTo ( 0 );
               // Save progress to cache
               if ( ( cacheService != null ) && ( playlist != null ) ) {
                  AudioItem currentItem = playlist.getCurrentItem ();
                  if ( currentItem != null ) {
                     cacheService.setProgress ( currentItem.uri, 0 );
                  }
               }
               if ( ( getSeekBar () != null ) && isCurrentTrackPlaying () ) {
                  seekBar.setProgress ( 0 );
                  setCurrentTime ( "0:00" );
               }
            }
            return true;
            
         case 19:
            // Remove from cache.
            if ( cacheService != null ) { cacheService.deleteCache ( getCurrentFileName () ); }
            else {
               // Without a bound cache, the DELETE action with the URI asks the cache service to
               // remove the file.
               intent = new Intent ( "lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class );
               intent.putExtra ( "lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName () );
               startService ( intent );
            }
            return true;
            
         default:
            return super.onContextItemSelected ( item );
      }
      // Reached only after Stream, Play, or a started download-and-play.
      getActivityTitleForAnalytics ();
      return true;
   }
   
   public boolean onPrepareOptionsMenu ( Menu menu ) {
      // Enable or disable menu items based on the state of the audio service and the activity's selected track.
      
      // Hide/show the "current track" menu item
      if ( gotoCurrentMenuItem != null ) {
         // "Go to current" shows when the service holds this playlist, the playlist has a current
         // track, and that track differs from the one shown. Example: current index 2 with
         // trackIndex 5 shows it; with trackIndex 2 it is hidden.
         if ( ( playlist != null ) && ( audioService != null ) ) {
            final boolean isSamePlaylist =   playlist.isSamePlaylist ( audioService.getPlaylist () );
            final int playlistIndex = playlist.getCurrentIndex ();
            gotoCurrentMenuItem.setVisible ( isSamePlaylist && ( playlistIndex != -1 ) && ( playlistIndex != trackIndex ) );
         }
         else {
            gotoCurrentMenuItem.setVisible ( false );
         }
      }
       
      // Hide/show download and delete menu items for local files
      final boolean canDownload  =  allowDownloads;
      // canDownload is just the static allowDownloads. The rules repeat those of refreshMenuItems,
      // except that cancel shows here while the file is queued or downloading, whereas
      // refreshMenuItems shows it only while downloading.
      if ( canDownload && ( cacheService != null ) && ( playlist != null ) ) {
         final String fileName = getCurrentFileName ();
         final AudioItem item = playlist.getItem ( trackIndex );
         final boolean needsDownload = ( item != null ) && item.isDownloadable () && !cacheService.hasFile ( fileName );
         if ( downloadMenuItem != null ) {
            downloadMenuItem.setVisible ( needsDownload && isDownloadable ( fileName ) );
         }
         if ( cancelDownloadMenuItem != null ) {
            cancelDownloadMenuItem.setVisible ( needsDownload && isQueuedOrDownloading ( fileName ) );
         }
         if ( deleteMenuItem != null ) {
            deleteMenuItem.setVisible ( ( item != null ) && item.isDownloadable () && cacheService.hasFile ( getCurrentFileName() ) );
         }
      }
      else {
         if ( downloadMenuItem != null ) { downloadMenuItem.setVisible ( false ); }
         if ( cancelDownloadMenuItem != null ) { cancelDownloadMenuItem.setVisible ( false ); }
         if ( deleteMenuItem != null ) { deleteMenuItem.setVisible ( false ); }
      }
      return super.onPrepareOptionsMenu ( menu );
   }
   
   
   ///////////////////////////////////////////////////////////////////////////
   // Media player control handlers and broadcast events
   ///////////////////////////////////////////////////////////////////////////

   // Shows the pause button while playing and the play button otherwise, and routes clicks on the buttons area accordingly.
   private void setPlayPauseVisibility ( boolean playing ) {
      if ( playButton == null ) { playButton = findViewById ( R.id.play); }
      if ( pauseButton == null ) { pauseButton = findViewById ( R.id.pause); }
      if ( buttonsView == null ) { buttonsView = findViewById ( R.id.buttons ); }
      // The area around the buttons acts as one toggle: a click pauses while playing and plays
      // otherwise.
      if ( buttonsView != null ) { buttonsView.setOnClickListener ( playing ? pauseClickListener : playClickListener ); }
      
      if ( playButton != null ) { playButton.setVisibility ( playing ? View.GONE : View.VISIBLE ); }
      if ( pauseButton != null ) { pauseButton.setVisibility ( playing ? View.VISIBLE : View.GONE ); }
   }
   
   /**
    * Receives player broadcasts. State changes drive the buttons, blinking and status label.
    * Position changes update the slider and save progress for this episode. Track changes move the
    * screen to the service's new episode, and errors show the error status.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive ( final Context context, final Intent intent ) {
         final String action = intent.getAction ();
         if ( "lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals ( action ) ) {
            
            final String value = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.STATE" );
            final int playType = intent.getIntExtra ( "lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0 );
            final AudioItem currentItem = intent.getParcelableExtra ( "lk.buddhism.dharmadeshana.extra.CURRENT_ITEM" );
            // If this is another player type or the state isn't for the track the user is viewing, reset the controls.
            if ( ( playType != 2 ) || ( playlist == null ) || ( currentItem == null ) || (  playlist.getCurrentIndex () != trackIndex ) || !currentItem.isSameAs ( playlist.getCurrentItem () ) ) {
               // Example: viewing track 3 while the playlist's current index is 5 resets the
               // slider to 0, shows the play button and starts blinking. Player types other than 2
               // get the same reset.
               resetProgress ();
               setPlayPauseVisibility ( false );
               startBlinking ();
               return;
            }
            
            // Set visibility of button
            final boolean playing = AudioService.PlaybackState.valueOf ( value ) == AudioService.PlaybackState.Playing;
            // PlaybackState.valueOf throws IllegalArgumentException for a name that is not a
            // state, and NullPointerException when the STATE extra is missing.
            setPlayPauseVisibility ( playing );
            
            // Update the cache status to match the playback state.
            if ( ( AudioService.PlaybackState.valueOf ( value ) == AudioService.PlaybackState.Playing ) || ( AudioService.PlaybackState.valueOf ( value ) == AudioService.PlaybackState.Paused ) || ( AudioService.PlaybackState.valueOf ( value ) == AudioService.PlaybackState.Stopped ) ) {
               CacheState state;
               final String fileName = getCurrentFileName ();
               // Playing refreshes the slider, which restarts the updater, and shows the cache
               // status when known, such as DOWNLOADED, otherwise PLAYING. Paused always shows
               // PAUSED. Stopped zeroes the slider and falls back to STOPPED, whose label is
               // empty.
               if ( AudioService.PlaybackState.valueOf ( value ) == AudioService.PlaybackState.Playing ) {
                  updateSeekBar ();
                  startBlinking ();
                  state = resolveCacheStatus ( fileName, CacheState.PLAYING );
               }
               else if ( AudioService.PlaybackState.valueOf ( value ) == AudioService.PlaybackState.Paused ) {
                  stopBlinking ();
                  state = CacheState.PAUSED;
               }
               else {
                  resetProgress ();
                  startBlinking ();
                  state = resolveCacheStatus ( fileName, CacheState.STOPPED );
               }
               showCacheStatus ( state );
            }
            else if ( AudioService.PlaybackState.valueOf ( value ) == AudioService.PlaybackState.Preparing ) {
               // Preparing shows "buffering" only for a downloadable file that the cache does not
               // hold; a cached or non-downloadable file keeps its current label.
               startBlinking ();
               // If file is downloadable, show status of "Buffering" unless it's cached
               if ( playlist != null ) {
                  AudioItem item = playlist.getItem ( trackIndex );
                  if ( item != null ) {
                     if ( item.isDownloadable ()  ) {
                        if ( ( cacheService == null ) || !cacheService.hasFile ( item.uri ) ) {
                           setStatusMessage ( getString ( R.string.buffering ) );
                        }
                     }
                  }
               }
            }
            
            // If player is playing, refresh "Go to playing" UI
            if ( AudioService.PlaybackState.valueOf ( value ) == AudioService.PlaybackState.Playing ) { updateGotoCurrentVisibility (); }
            return;
            
         } else if ( "lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals ( action ) ) {
         
            // Get and update the seek bar progress and current track time label.
            final String file = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.FILE" );
            // Example: a POSITION_CHANGED for this episode's URI with SEEK_POSITION 61000 moves
            // the slider to 61000 and saves 61000 in the cache. A missing extra gives 0, and
            // broadcasts for other files are ignored.
            if ( isCurrentFile ( file ) ) {
               final int seekPosition = intent.getIntExtra ( "lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0 );
               if ( getSeekBar () != null ) {
                  seekBar.setProgress ( seekPosition );
                  setCurrentTime ( TimeFormatter.formatMillis ( seekPosition ) );
               }
               
               // Save the user's progress.
               if ( cacheService != null ) { cacheService.setProgress ( file, seekPosition ); }
            }
            return;
            
         } else if ( "lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals ( action ) ) {
            
            // Now-playing text passes the filter but changes nothing on this screen.
            return;
            
         } else if ( "lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals ( action ) ) {
            final int trackIndex2 =   intent.getIntExtra ( "lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1 );
            // A change to the track already on screen is ignored, so its display is not rebuilt.
            // Only a service holding this playlist is followed.
            if ( ( trackIndex2 != trackIndex ) && isPlaylistActive () ) { showTrack ( trackIndex2 ); }
            return;
            
         } else if ( "lk.buddhism.dharmadeshana.broadcast.ERROR".equals ( action ) ) {
         
            // The error status is shown whenever a player is bound, whichever file the error
            // concerns.
            if ( audioService != null ) {
               showCacheStatus ( CacheState.ERROR );
            }
            return;
         }
      }
   }
   
   
   ///////////////////////////////////////////////////////////////////////////
   // FileDownloader broadcasts
   ///////////////////////////////////////////////////////////////////////////
   
   public class FileDownloaderReceiver extends BroadcastReceiver {
      /**
       * Applies downloader broadcasts only when FROM_URI equals the selected episode's URI.
       * Progress updates the label and progress bar; a cancel or an error hides the bar and shows
       * the outcome.
       */
      @Override
      public void onReceive ( final Context context, final Intent intent ) {
         final String action = intent.getAction ();
         
         if ( "lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals ( action ) ) {
            final String fromUri = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.FROM_URI" );
            if ( ( fromUri != null ) && ( fromUri.length () > 0 ) && fromUri.equals ( getCurrentFileName () ) ) {
               final long progressBytes = intent.getLongExtra ( "lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0 );
               final long totalBytes =   intent.getLongExtra ( "lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0 );
               // Update the status label
               if ( totalBytes > 0 ) {
                  // With a known total, the label shows bytes of total and the bar is scaled by
                  // the int values from toProgressValue. With no total, only the byte count is
                  // shown.
                  setStatusMessage ( TimeFormatter.formatByteProgress ( context, progressBytes, totalBytes, context.getString ( R.string.downloading_x_of_y_bytesize ) ) );
                  final int progressK = TimeFormatter.toProgressValue ( progressBytes );
                  final int totalK = TimeFormatter.toProgressValue ( totalBytes );
                  // Update the progress bar
                  if ( downloadProgress == null ) { downloadProgress = findViewById ( R.id.download_progress ); }
                  if ( downloadProgress != null ) {
                     downloadProgress.setMax ( totalK );
                     downloadProgress.setProgress ( progressK );
                     // Example: when progressK equals totalK the bar is hidden; at any smaller
                     // value it is visible.
                     downloadProgress.setVisibility ( progressK < totalK ? View.VISIBLE : View.GONE );
                  }
               }
               else {
                  setStatusMessage ( TimeFormatter.formatByteCount ( context, progressBytes, context.getString ( R.string.downloading_x_bytesize ) ) );
               }
               refreshMenuItems ();
            }
         } else if ( "lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals ( action ) ) {
            final String fromUri = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.FROM_URI" );
            if ( ( fromUri != null ) && ( fromUri.length () > 0 ) && fromUri.equals ( getCurrentFileName () ) ) {
               showCacheStatus ( CacheState.CANCELLED );
               hideDownloadProgress ();
               refreshMenuItems ();
            }
         } else if ( "lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals ( action ) ) {
            final String fromUri = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.FROM_URI" );
            if ( ( fromUri != null ) && ( fromUri.length () > 0 ) && fromUri.equals ( getCurrentFileName () ) ) {
               final String msg = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE" );
               // A non-empty message from the downloader is shown in place of the generic error
               // label.
               if ( ( msg != null ) && ( msg.length () > 0 ) ) { setStatusMessage ( context.getString ( R.string.error_message, msg ) ); }
               else { showCacheStatus ( CacheState.ERROR ); }
               hideDownloadProgress ();
               refreshMenuItems ();
            }
         }
      }
   }
   
   
   ///////////////////////////////////////////////////////////////////////////
   // Cache events
   ///////////////////////////////////////////////////////////////////////////

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      /**
       * Reacts to cache broadcasts: a cache file loaded, a download starting, finishing, cancelled
       * or failing, a deletion, and status changes. Except for LOADED, each is applied only when
       * its URI is the selected episode's.
       */
      @Override
      public void onReceive ( final Context context, final Intent intent ) {
         final String action = intent.getAction ();
         if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals ( action ) ) {
            final String fileName = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.FILENAME" );
            // Only the two cache files this screen selects count: the shared audio_cache.dat and
            // this podcast's own file.
            if ( ( fileName != null ) && (fileName.equals ( "audio_cache.dat" ) || fileName.equals ( "Podcast_1609616862_1d0ea41ec3_cache.dat" ) ) ) {
               refreshMenuItems ();
            }
            return;
         }
         else if ( "lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals ( action ) ) {
            final String fileName = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.FROM_URI" );
            if ( ( fileName != null ) && ( fileName.length () > 0 ) && fileName.equals ( getCurrentFileName () ) ) {
               refreshMenuItems ();
            }
            return;
         }
         else if ( "lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals ( action ) || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals ( action ) ) {
            final String fileName = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.FROM_URI" );
            if ( ( fileName != null ) && ( fileName.length () > 0 ) && fileName.equals ( getCurrentFileName () ) ) {
               // Switch to downloaded mode
               hideDownloadProgress ();
               refreshMenuItems ();
               // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
               // the menus are refreshed and DOWNLOADED is shown.
               showCacheStatus ( CacheState.DOWNLOADED );
               if ( ( fileName != null ) && ( cacheService != null ) && ( playlist != null ) ) {
                  // Save the player position along with the status, if the player is playing or
                  // paused on this track.
                  final int bufferPos = isCurrentTrackPlaying () && ( audioService.isPlaying () || audioService.isPaused () ) ? audioService.getPosition () : -1;
                  // Example: the player is paused at 120000 on this episode, so 120000 is stored
                  // with DOWNLOADED. If it plays another track, only the status is stored and the
                  // earlier saved position stays.
                  if ( bufferPos != -1 ) { cacheService.setProgressWithStatus ( fileName, bufferPos, CacheState.DOWNLOADED ); }
                  else { cacheService.setStatus ( fileName, CacheState.DOWNLOADED ); }
               }
            }
            return;
         }
         else if ( "lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals ( action ) ) {
            final String fileName = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.FROM_URI" );
            if ( ( fileName != null ) && ( fileName.length () > 0 ) && fileName.equals ( getCurrentFileName () ) ) {
               
               // Show "deleted" for 4.5 seconds, then show the playing, paused or cache status. Also toast "File deleted."
               setStatusMessage ( context.getString ( R.string.status_deleted ) );
               if ( handler != null ) {
                  // 4500 ms later, the label falls back to PLAYING or PAUSED from the player.
                  // Otherwise it shows the cache's status for whichever episode is selected by
                  // then.
                  handler.postDelayed (new Runnable () {
                     @Override
                     public void run () {
                        if ( audioService != null ) {
                           if ( audioService.isPlaying () ) {
                              showCacheStatus ( CacheState.PLAYING );
                           }
                           else if ( audioService.isPaused () ) {
                              showCacheStatus ( CacheState.PAUSED );
                           }
                           else if ( cacheService != null ) {
                              showCacheStatus ( cacheService.getStatus ( getCurrentFileName () ) );
                           }
                        }
                        else if ( cacheService != null ) {
                           showCacheStatus ( cacheService.getStatus ( getCurrentFileName () ) );
                        }
                        refreshMenuItems ();
                     }
                  }, 4500);
               }
               
               // A duration of 1 is Toast.LENGTH_LONG; the toast uses the activity, not the
               // broadcast's context.
               Toast.makeText ( Podcast_1609616862_1d0ea41ec3_Episode.this, context.getString ( R.string.downloaded_file_deleted ), 1 ).show ();
            }
            return;
         }
         else if ( "lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals ( action ) ) {
            final String fileName = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.FROM_URI" );
            if ( ( fileName != null ) && ( fileName.length () > 0 ) && fileName.equals ( getCurrentFileName () ) ) {
               showCacheStatus ( CacheState.CANCELLED );
               refreshMenuItems ();
            }
            return;
         }
         else if ( "lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals ( action ) ) {
            final String fileName = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.FROM_URI" );
            if ( ( fileName != null ) && ( fileName.length () > 0 ) && fileName.equals ( getCurrentFileName () ) ) {
               final String msg = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE" );
               if ( ( msg != null ) && ( msg.length () > 0 ) ) { setStatusMessage ( context.getString ( R.string.error_message, msg ) ); }
               else { showCacheStatus ( CacheState.ERROR ); }
               refreshMenuItems ();
            }
            return;
         }
         else if ( "lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals ( action ) ) {
            // STATUS_CHANGE names the file in the FILE extra, not in FROM_URI like the other cache
            // actions.
            final String fileName = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.FILE" );
            if ( ( fileName != null ) && ( fileName.length () > 0 ) && fileName.equals ( getCurrentFileName () ) ) {
               final String status = intent.getStringExtra ( "lk.buddhism.dharmadeshana.extra.STATUS" );
               if ( status != null ) {
                  // CacheState.valueOf throws IllegalArgumentException for a name that is not a
                  // cache state.
                  final CacheState state = CacheState.valueOf ( status );
                  showCacheStatus ( state );
                  refreshMenuItems ();
               }
            }
            return;
         }
      }
   }
   
   
   ///////////////////////////////////////////////////////////////////////////
   // Track navigation and file management
   ///////////////////////////////////////////////////////////////////////////

   // Shows the playlist item at the given index: title, track number, date, description, cache status, saved position and duration.
   private void showTrack ( final int index ) {
      // An index with no item leaves trackIndex and the screen unchanged. Otherwise trackIndex is
      // set first, so every helper below reads the new episode.
      if ( playlist == null ) { return; }
      final AudioItem item = playlist.getItem ( index );
      if ( item == null ) { return; }
      trackIndex = index;
      
      String ostensis = item.title;
      String artistTitle = "";
      String subTitle = item.description;
      String dateString = "";
      if ( ( item.date != null ) && ( item.date.length () > 0 ) ) {
         Date d = DateParser.parse ( item.date );
         Date now = new Date ();
         // A parsed date is shown as a span relative to now, with abbreviated months and relative
         // units. A date string that DateParser cannot read is shown as it is.
         if ( d != null ) { dateString = DateUtils.getRelativeTimeSpanString ( d.getTime (), now.getTime (), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString (); }
         else { dateString = item.date; }
      }
      TextView label = findViewById ( R.id.title_text);
      if ( label != null ) { label.setText ( ostensis ); }
      
      // Show the track number in the playlist
      if ( ( trackIndex != -1 ) && (playlist != null ) ) {
         // Example: trackIndex 0 in a 12-item playlist passes 1 and 12 to the x_of_y format.
         String trackNum = getString ( R.string.x_of_y, trackIndex + 1, playlist.size () );
         label = findViewById ( R.id.track_text );
         if ( label != null ) {
            label.setText ( trackNum );
            label.setVisibility ( View.VISIBLE );
         }
      }
      else {
         label = findViewById ( R.id.track_text );
         if ( label != null ) { label.setVisibility ( View.GONE ); }
      }
      
      label = findViewById ( R.id.date_text );
      if ( ( dateString != null ) && ( dateString.length() > 0 ) ) {
         if ( label != null ) {
            label.setText ( dateString );
            label.setVisibility ( View.VISIBLE );
         }
      }
      else {
         if ( label != null ) { label.setVisibility ( View.GONE ); }
      }
      
      label = findViewById ( R.id.description_text );
      // A null description falls back to the no_description text; an empty one is shown empty.
      if ( label != null ) { label.setText ( subTitle != null ? subTitle : getString ( R.string.no_description ) ); }
      
      // Only display artist string if it exists.
      TextView artistHeader = findViewById ( R.id.artist_heading );
      View artistLine = findViewById ( R.id.artist_line );
      // artistTitle is set to "" above and not changed, so this takes the hiding branch.
      final boolean hasArtist = ( artistTitle.length () > 0);
      if ( hasArtist ) {
         if ( artistHeader != null ) { artistHeader.setVisibility ( View.VISIBLE ); }
         if ( artistLine != null ) { artistLine.setVisibility ( View.VISIBLE ); }
         label = findViewById ( R.id.artist_text );
         if ( label != null ) {
            label.setText ( artistTitle );
            label.setVisibility ( View.VISIBLE );
         }
      }
      else {
         if ( artistHeader != null ) { artistHeader.setVisibility ( View.GONE ); }
         if ( artistLine != null ) { artistLine.setVisibility ( View.GONE ); }
         label = findViewById ( R.id.artist_text );
         if ( label != null ) { label.setVisibility ( View.GONE ); }
      }
      
      // Set the status label to display the current status
      updateCacheStatus ( item.uri );
      
      // Hide the download progress bar unless the file is downloading.
      if ( getCacheStatus ( item.uri ) != CacheState.DOWNLOADING ) {
         // Only a DOWNLOADING file keeps the bar, so the downloader's progress broadcasts can keep
         // updating it.
         hideDownloadProgress ();
      }
      
      // Set the total time, if it's not empty.
      if ( item.duration > 0 ) {
         // item.duration is in seconds and the seek bar works in milliseconds, so 1800 s gives a
         // maximum of 1800000. A duration of 0 keeps the previous maximum and total label.
         setTotalTime ( TimeFormatter.formatSeconds ( item.duration ) );
         if ( getSeekBar () != null ) {
            seekBar.setMax ( item.duration * 1000 );
         }
      }
      
      // Restore the saved position from the cache, after the maximum is set so it is not clamped.
      restoreDownloadProgress ( item.uri );
      
      // Update the "Go To Current Item" and other menu items.
      updateGotoCurrentVisibility ();
      // After the menus, syncWithService lets a service on this episode override the cache-based
      // status and position with its live state.
      refreshMenuItems ();
      
      // Sync the controls with the service.
      syncWithService ();
      
      getActivityTitleForAnalytics ();
      new StringBuilder ( "Podcast (" ).append ( ActivityUtils.getActivityName ( this, podcastId ) ).append ( ")" );
   }
   
   // Returns the URI of the selected track, or an empty string.
   private String getCurrentFileName () {
      // An empty string stands for no episode. isCurrentFile and the receivers reject empty names,
      // so no broadcast matches then.
      if ( playlist != null ) {
         final AudioItem item = playlist.getItem ( trackIndex );
         if ( item != null ) { return item.uri; }
      }
      return "";
   }
   
   // Returns true if the given file is the selected track's file.
   private boolean isCurrentFile ( final String filename ) {
      // Null and empty names never match, even when getCurrentFileName also returns empty.
      return ( filename != null ) && ( filename.length () > 0 ) && filename.equals ( this.getCurrentFileName () );
   }
   
   ///////////////////////////////////////////////////////////////////////////
   // Toolbar title
   ///////////////////////////////////////////////////////////////////////////

   protected boolean isParentReachable () { return parentNavigator.isReachable(this, "material"); }

   /**
    * The parent activity classes come from the activity_000_classes string array resource.
    */
   public String[] getParentClassNamesArray () { return getResources().getStringArray ( R.array.activity_000_classes ); }

   protected boolean isToolbarEnabled () { return true; }

   @Override protected boolean getHandleCustomWindowColor() { return false; }

   @Override
   public void onBackPressed () {
      finish ();
      super.onBackPressed ();
   }
   
   @Override
   protected boolean isDetailActivity() { return true; }
   
   
   ///////////////////////////////////////////////////////////////////////////
   // CONTENT area
   ///////////////////////////////////////////////////////////////////////////
   
   @Override
   protected void setContentView () { this.setContentView ( R.layout.audio_episode_main ); }
   
   /**
    * -1 means no light swatch color, so the backgrounds are left alone. The dark color is still
    * passed to applyTint, where -1 makes it read the toolbar theme instead.
    */
   protected void onToolbarSwatchReady ( int toolbarColorLight, int toolbarColorDark ) {
      if ( toolbarColorLight != -1 ) {
         toolbarColor = toolbarColorLight;
         // Color the controls and header backgrounds
         LinearLayout llMusicControls = (LinearLayout) findViewById ( R.id.music_controls );
         if ( llMusicControls != null ) { llMusicControls.setBackgroundColor ( toolbarColor ); }
         LinearLayout llEpisodeTitleHeader = (LinearLayout) findViewById ( R.id.episode_header );
         if ( llEpisodeTitleHeader != null ) { llEpisodeTitleHeader.setBackgroundColor ( toolbarColor ); }
      }
      
      applyTint ( toolbarColorDark );
   }
   
   // Tints the controls and labels; -1 takes the color from the toolbar theme.
   private void applyTint ( final int color ) {
      // Example: applyTint(-1) resolves the toolbar_theme attribute and uses that theme's text
      // color. If the attribute resolves to 0, tintColor keeps its current value, initially the
      // field's default.
      if ( color == -1 ) {
         final int theme = ThemeUtils.resolveAttribute ( this, R.attr.toolbar_theme );
         if ( theme != 0 ) { tintColor = ThemeUtils.getTextColor ( ThemeUtils.getThemedContext ( this, theme ) ); }
      }
      else { tintColor = color; }
      ImageView btn = findViewById ( R.id.play );
      // SRC_IN keeps each icon's shape and replaces its colors with the tint.
      if ( btn != null ) { btn.setColorFilter ( tintColor, PorterDuff.Mode.SRC_IN ); }
      btn = findViewById ( R.id.pause );
      if ( btn != null ) { btn.setColorFilter ( tintColor, PorterDuff.Mode.SRC_IN ); }
      TextView label = findViewById ( R.id.time_current );
      if ( label != null ) { label.setTextColor ( tintColor ); }
      label = findViewById ( R.id.status_text);
      if ( label != null ) { label.setTextColor ( tintColor ); }
      label = findViewById ( R.id.time_total );
      if ( label != null ) { label.setTextColor ( tintColor ); }
      label = findViewById ( R.id.track_text );
      if ( label != null ) { label.setTextColor ( tintColor ); }
      label = findViewById ( R.id.date_text );
      if ( label != null ) { label.setTextColor ( tintColor ); }
   }
   
   @Override
   public void onDelayedAdLoad () {
      super.onDelayedAdLoad ();
      findViewById ( R.id.contentAdLayout );
      AdManager.loadAd ();
   }
   
   /**
    * The blink timer is stopped only here; onStop leaves it as it is.
    */
   @Override
   public void onDestroy () { stopBlinking (); super.onDestroy (); }

   @Override
   public void onNewIntent ( Intent intent ) {
      // Switch to the track named by the new intent
      if ( intent != null ) {
         // setIntent makes later getIntent calls, as in onStart, see this intent. The playlist is
         // replaced only if the manager has one, and -1 or a missing TRACK_INDEX keeps the current
         // episode.
         setIntent ( intent );
         Playlist newPlaylist = Podcast_1609616862_1d0ea41ec3_PlaylistManager.getCurrentPlaylist ();
         if ( newPlaylist != null ) { playlist = newPlaylist; }
         int newTrackIndex = intent.getIntExtra ( "TRACK_INDEX", -1 );
         if ( newTrackIndex != -1 ) { showTrack ( newTrackIndex ); }
      }
   }
   
   
   ///////////////////////////////////////////////////////////////////////////
   // STATE area
   ///////////////////////////////////////////////////////////////////////////
   
   // Shows the "Go to playing track" item when the service has this playlist active and the selected track isn't the playlist's current one.
   private void updateGotoCurrentVisibility () {
      if ( gotoCurrentMenuItem != null ) {
         // The item is visible when trackIndex is set, the service holds this playlist and the
         // playlist's current index differs from trackIndex. The menu is invalidated only when the
         // visibility actually changes, so Playing broadcasts do not rebuild it each time.
         final boolean currentlyVisible = gotoCurrentMenuItem.isVisible ();
         boolean nowVisible = false;
         if ( audioService != null ) {
            if ( ( trackIndex != -1 ) && isPlaylistActive () && !isCurrentTrack () ) { nowVisible = true; }
         }
         if ( currentlyVisible != nowVisible ) {
            gotoCurrentMenuItem.setVisible ( nowVisible );
            supportInvalidateOptionsMenu ();
         }
      }
   }
   
   // Updates the visibility of the download, cancel and delete menu items for the selected track.
   private void refreshMenuItems () {
      // invalidate records whether any of the three items changed, so the menu is rebuilt at most
      // once per call.
      boolean invalidate = false;
      if ( ( cacheService!= null ) && ( playlist != null ) ) {
         final String fileName = getCurrentFileName ();
         final AudioItem item = playlist.getItem ( trackIndex );
         // Download and cancel are considered only for a downloadable item not yet in the cache,
         // delete only for a downloadable item in the cache.
         final boolean isDownloadable = ( item != null ) && item.isDownloadable () && !cacheService.hasFile ( fileName );
         if ( downloadMenuItem != null ) {
            final boolean nowVisible = isDownloadable && isDownloadable ( fileName );
            final boolean currentlyVisible = downloadMenuItem.isVisible ();
            if ( currentlyVisible != nowVisible ) {
               downloadMenuItem.setVisible ( nowVisible );
               invalidate = true;
            }
         }
         if ( cancelDownloadMenuItem != null ) {
            // Cancel requires DOWNLOADING here, so a QUEUED file does not show it, unlike in the
            // context menu.
            final boolean nowVisible = isDownloadable && isDownloading ( fileName );
            final boolean currentlyVisible = cancelDownloadMenuItem.isVisible ();
            if ( currentlyVisible != nowVisible ) {
               cancelDownloadMenuItem.setVisible ( nowVisible );
               invalidate = true;
            }
         }
         if ( deleteMenuItem != null ) {
            final boolean nowVisible = ( item != null ) && item.isDownloadable () && cacheService.hasFile ( getCurrentFileName () );
            final boolean currentlyVisible = deleteMenuItem.isVisible ();
            if ( currentlyVisible != nowVisible ) {
               deleteMenuItem.setVisible ( nowVisible );
               invalidate = true;
            }
         }
      }
      else {
         // Without a cache or a playlist, every download-related item is hidden.
         if ( downloadMenuItem != null && downloadMenuItem.isVisible () ) {
            downloadMenuItem.setVisible ( false );
            invalidate = true;
         }
         if ( cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible () ) {
            cancelDownloadMenuItem.setVisible ( false );
            invalidate = true;
         }
         if ( deleteMenuItem != null && deleteMenuItem.isVisible () ) {
            deleteMenuItem.setVisible ( false );
            invalidate = true;
         }
      }
      // If any visibility changed, invalidate the menu so it can be re-prepared
      if ( invalidate ) { supportInvalidateOptionsMenu (); }
   }
   
   // Syncs the play/pause buttons, seek bar, blinking and status label with the service's playback state.
   private void syncWithService () {
      // With no player bound, the controls keep whatever the cache-based code in showTrack set.
      if (audioService == null ) { return; }
      
      // As for a broadcast about another track, a service on another track shows this one as not
      // playing; the saved position and the status shown are kept.
      if ( !isCurrentTrackPlaying () ) {
         setPlayPauseVisibility ( false );
         startBlinking ();
         return;
      }
      
      // Set the audio controls
      setPlayPauseVisibility ( audioService.isPlaying() );
      
      // The same state mapping as in the STATE_CHANGED receiver, applied to the service's current
      // state when the screen changes episode.
      final PlaybackState state = audioService.getState ();
      if ( state == PlaybackState.Playing ) {
         updateSeekBar ();
         startBlinking ();
         showCacheStatus ( resolveCacheStatus ( getCurrentFileName (), CacheState.PLAYING ) );
      }
      else if ( state == PlaybackState.Paused ) {
         stopBlinking ();
         showCacheStatus ( CacheState.PAUSED );
      }
      else if ( state == PlaybackState.Stopped ) {
         resetProgress ();
         startBlinking ();
         showCacheStatus ( resolveCacheStatus ( getCurrentFileName (), CacheState.STOPPED ) );
      }
      else if ( state == PlaybackState.Preparing ) {
         startBlinking ();
         // If file is downloadable, show status of "Buffering" unless it's cached
         if ( playlist != null ) {
            AudioItem item = playlist.getItem ( trackIndex );
            if ( item != null ) {
               if ( item.isDownloadable ()  ) {
                  if ( ( cacheService == null ) || !cacheService.hasFile ( item.uri ) ) {
                     setStatusMessage ( getString ( R.string.buffering ) );
                  }
               }
            }
         }
      }
   }
   
   
   // Calls the blink timer's start and shows the current time label.
   private void startBlinking () {
      // Does nothing until setCurrentTime has looked up the current time label. The label is made
      // visible as the timer starts.
      if ( ( blinkTimer != null ) && ( timeCurrentText != null ) ) {
         blinkTimer.start ();
         timeCurrentText.setVisibility ( View.VISIBLE );
      }
   }
   
   // Calls the blink timer's stop.
   private void stopBlinking () {
      // Unlike startBlinking, this does not need the label to exist.
      if ( blinkTimer != null ) { blinkTimer.stop (); }
   }
   
   // Setting dynamic properties
   private void setCurrentTime(final String value) {
      // Each setter looks its label up once and keeps it; the status label field is also cleared
      // in onStop.
      if ( timeCurrentText == null ) { timeCurrentText = (TextView) findViewById(R.id.time_current); }
      if ( timeCurrentText != null ) { timeCurrentText.setText(value); }
   }
   private void setTotalTime(final String value) {
      if ( timeTotalText == null ) { timeTotalText = (TextView) findViewById ( R.id.time_total ); }
      if ( timeTotalText != null ) { timeTotalText.setText(value); }
   }
   private void setStatusMessage(final String value) {
      if ( statusText == null ) { statusText = (TextView) findViewById(R.id.status_text); }
      if ( statusText != null ) { statusText.setText(value); }
   }
   
   // Returns true if the service's playlist matches the playlist the user is browsing.
   private boolean isPlaylistActive () {
      // Playlist identity is decided by Playlist.isSamePlaylist, not by reference.
      return ( audioService != null ) && ( playlist != null ) && playlist.isSamePlaylist ( audioService.getPlaylist () );
   }
   // Returns true if the selected track is the playlist's current track.
   private boolean isCurrentTrack () {
      // Compares the local playlist's current index with trackIndex; no service is involved.
      return ( playlist != null ) && ( playlist.getCurrentIndex () == trackIndex );
   }
   // Returns true if the service's track is the one the user is browsing.
   private boolean isCurrentTrackPlaying () {
      // Both conditions must hold: the same playlist, and the service's trackIndex equal to ours.
      // Example: same playlist with the service on 2 and the screen on 2 gives true; with the
      // screen on 3 it gives false.
      return ( audioService != null ) && ( playlist != null ) && playlist.isSamePlaylist ( audioService.getPlaylist () ) && ( audioService.trackIndex == trackIndex );
   }
   // Returns true if the file isn't queued, downloading, downloaded or playing.
   private boolean isDownloadable ( final String downloadFileName ) {
      if ( cacheService == null ) { return false; }
      CacheState state = cacheService.getStatus ( downloadFileName );
      // Example: NONE, PAUSED, CANCELLED or ERROR count as downloadable; with no cache service, no
      // file does.
      return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
   }
   // Returns the cache status for a file, or NONE without a cache.
   private CacheState getCacheStatus ( final String fileName ) { return cacheService != null ? cacheService.getStatus ( fileName ) : CacheState.NONE; }
   // Returns true if the file is downloading
   private boolean isDownloading ( final String downloadFileName ) {
      return cacheService != null && cacheService.getStatus ( downloadFileName ) == CacheState.DOWNLOADING;
   }
   // Returns true if the file is scheduled to download OR is downloading
   private boolean isQueuedOrDownloading ( final String downloadFileName ) {
      if ( cacheService == null ) { return false; }
      CacheState state = cacheService.getStatus ( downloadFileName );
      // Backs the context menu's cancel item; refreshMenuItems uses isDownloading instead.
      return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
   }

}
