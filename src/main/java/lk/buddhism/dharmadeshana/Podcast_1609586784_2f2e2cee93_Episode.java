/*
 * Shows one episode of a podcast playlist and lets the user stream it, play it from the cache,
 * download, pause, stop, rewind, delete or share it. The screen binds to AudioService for playback
 * and to AudioCacheService for download state and saved positions in onStart. In onStop it unbinds
 * both, drops them and unregisters its three local broadcast receivers. What the screen shows
 * depends on the playlist and trackIndex fields: loadTrack fills the views for one index, then the
 * status text, seek bar, buttons and menu items are rebuilt from whichever service is connected.
 * Broadcasts from the player, the downloader and the cache keep those views current, and most
 * file-specific handlers ignore events whose URI is not the shown track's. Either service may
 * connect before the other, or not yet, so most helpers check for a null service and fall back to
 * the cached or idle look.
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

public class Podcast_1609586784_2f2e2cee93_Episode extends AndromoActivity {
    private TextView statusText;
    private TextView tvTimeCurrent;
    private TextView tvTimeTotal;
    private SeekBar seekBar;
    private ProgressBar pbDownload;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttons;
    private MenuItem gotoCurrentTrack;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    /**
     * Index into playlist of the shown episode; -1 means none is loaded yet. It is saved under
     * "Track" in onSaveInstanceState and compared with the service's trackIndex to decide whether
     * live playback belongs to this screen.
     */
    private int trackIndex = -1;
    private Playlist playlist;
    /**
     * Gates the download entries of the context menu and onPrepareOptionsMenu. It is static and
     * starts true, and this class never assigns it.
     */
    private static boolean downloadEnabled = true;
    private int toolbarColor;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareItem = true;
    /**
     * Mode used by the play button and the Play context entry. It is reloaded from
     * PodcastPreferences in every onStart, so this default only matters before the first start.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private static NavigationHelper parentChecker = new NavigationHelper();
    /**
     * Stays -1 until onCreate resolves it through ActivityUtils. loadTrack later passes it back to
     * ActivityUtils to get a name.
     */
    int themeStyle = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * bindRequested is set as soon as bindService is called, while serviceBound waits for the
     * connection callback. onStop unbinds when either is set, so a bind that is still pending is
     * also released, and the pair keeps onStart from binding twice.
     */
    private boolean serviceBound, bindRequested;
    /**
     * Same pair of flags as above, for the cache service connection.
     */
    private boolean cacheBound, cacheBindRequested;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean timeTextVisible;

    /**
     * Created together with the activity. It is used only for the delayed status restore after a
     * cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Colour applied to the buttons and text views by applyTintColor. This initial value holds
     * only until onCreate calls applyTintColor.
     */
    private int tintColor = 0xdfffffff;
    /**
     * One listener instance each for play and pause. updatePlayPauseButtons swaps which one the
     * whole button container uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Finds the seek bar lazily and returns null when the layout has none. onStop clears the
     * field, so the next call after a restart looks the view up again.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar==null) seekBar=(SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Receives the bound AudioService and reconciles its playlist with this screen's. An idle
     * service is taken over, while a service that is busy with another playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service behind a reference. Its get() can return null, and the
            // code checks for that before marking the connection as bound.
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService==null) return;

            serviceBound = true;

            // Runs before the playlist checks, so the bar, time text and buttons already reflect
            // the service even when this screen has no playlist yet.
            setupSeekBar();

            if (playlist!=null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // Case 1: the service holds nothing, so it adopts this playlist and the fixed
                // player type 2, which this screen also sends in PLAYER_TYPE extras and checks in
                // state broadcasts.
                if (serviceList == null || serviceList.size()==0) // service not working with any playlist yet
                {
                    // initialize service with this playlist:
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(serviceList))
                {
                    playlist=serviceList;
                }
                else // playlist is not the same as in service
                {
                    // Case 3: a different playlist replaces the service's only while that playlist
                    // is not Preparing, Playing or Paused. Audio from another source that is in
                    // progress keeps running.
                    if (!(serviceList.playbackState == AudioService.PlaybackState.Preparing || serviceList.playbackState == AudioService.PlaybackState.Playing || serviceList.playbackState == AudioService.PlaybackState.Paused))
                    {
                        // unless the service is preparing, playing or paused, initialize it with this playlist:
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                supportInvalidateOptionsMenu(); // this will enable/disable "Go to current track" menu item, according to playlist
                // this track is the paused one in the service
                if (audioService!=null && playlist.getCurrentIndex()== trackIndex && audioService.state== AudioService.PlaybackState.Paused)
                {
                    AudioItem item=playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                    {
                        stopTimeBlink();
                    }
                }
                return;
            }

            // no playlist yet: take over the service's episode playlist if it belongs to this activity
            Playlist serviceListCurrent = audioService.getPlaylist();
            // The screen has no playlist of its own. It adopts the service's playlist only when
            // that playlist is non-empty, the service runs player type 2, and the playlist's owner
            // data points back at this activity class.
            if (serviceListCurrent != null && serviceListCurrent.size() > 0 && audioService.getPlayerType() == 2)
            {
                String me = Podcast_1609586784_2f2e2cee93_Episode.this.getClass().getName();
                // The playlist matches either by exact class name or when this class name contains
                // the playlist's ownerName. Any other owner makes the connection end here without
                // loading a track.
                if (!(me.equals(serviceListCurrent.activityClassName) || me.contains(serviceListCurrent.ownerName))) return;
                playlist = serviceListCurrent;
                loadTrack(playlist.getCurrentIndex());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once the service drops, every helper that checks audioService for null falls back to
            // the cached or idle behaviour.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the bound AudioCacheService, points it at the cache files this podcast uses, then
     * restores the status text, seek position and menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            cacheService = (AudioCacheService) binder.serviceReference.get();

            // Set before the null check below, so onStop still unbinds even if the reference came
            // back empty.
            cacheBound = true;

            if (cacheService!=null)
            {
                // Same two calls as in onStart for an already bound cache. Both connection paths
                // leave the service on the same files.
                cacheService.switchTo("audio_cache.dat");
                cacheService.loadIfNotFound("Podcast_1609586784_2f2e2cee93_cache.dat");

                //restore status:
                if (playlist!=null)
                {
                    AudioItem item= playlist.getItem(trackIndex);
                    if (item!=null)
                    {
                        updateStatusFor(item.uri);
                        // When the audio service already holds this track, its live position
                        // drives the bar through setupSeekBar. Only otherwise is the cached
                        // position applied, so a stale saved value cannot overwrite live progress.
                        boolean isPlayingStream = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                        if (!isPlayingStream) restoreSeekProgress(item.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    // toggles the visibility of the current time text
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (tvTimeCurrent==null) return;
            tvTimeCurrent.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
            timeTextVisible = !timeTextVisible;
        }
    });

    /**
     * Needs tvTimeCurrent to be found already, which happens in setCurrentTime. Before the first
     * setCurrentTime call nothing blinks. The label is forced visible at the start so a blink
     * never begins hidden.
     */
    private void startTimeBlink()
    {
        if (blinkHelper!=null && tvTimeCurrent!=null)
        {
            blinkHelper.start();
            tvTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimeBlink()
    {
        if (blinkHelper!=null) blinkHelper.stop();
    }

    /**
     * Polls the service once per second while it plays and copies the position to the bar and time
     * label. It stops reposting itself once the service is paused or stopped, or once the bar or
     * the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar==null || audioService==null) return;
            // Neither playing nor paused, for example stopped or preparing: the loop ends without
            // touching the views.
            if (!audioService.isPlaying() && !audioService.isPaused()) return;

            // Another track or playlist may be playing. The views are then left alone, but the
            // loop keeps running while the service plays, so the bar picks up again if the service
            // switches to this track.
            boolean thisTrackLoaded = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

            if (thisTrackLoaded)
            {
                // A position of 0 or below is shown as 0:00. Positive values are milliseconds, and
                // the same value feeds the bar and the label.
                int currentPosition=audioService.getPosition();
                if (currentPosition>0)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying())
            {
                // Posted on the seek bar's queue and not on the handler, so only 1000 ms delays
                // are chained from here.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * startService always delivers the intent's action to the service. Binding happens only on the
     * first call. When already bound, the bar and buttons are refreshed straight away, and the
     * state broadcast that follows refines them.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);

        if (!serviceBound)
        {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // update seekbar and buttons for the new file
            setupSeekBar();
        }
    }

    /**
     * Adds an item only if no item with that id exists yet, so building the menu again cannot list
     * the same id twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int resId)
    {
        if (menu.findItem(id) == null)  menu.add(0, id, 0, resId);
    }

    /**
     * Uses the playMode field and not a fixed mode, so the preference chosen in PodcastPreferences
     * decides between streaming and downloading on a tap.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    // streams, plays from cache or downloads the current track
    private void startPlayback(PlayMode playMode)
    {
        // Does nothing without a playlist or with an out-of-range trackIndex. If the service is
        // bound, it then always gets this playlist and is made active, unlike the bind path, which
        // only takes over an idle service.
        if (playlist==null || !playlist.isValidIndex(trackIndex)) return; // no playlist - return
        // stop currently playing stream and start playing this one
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem==null) return;
        // Local files, assets and live streams can only be played, so playMode is ignored. The bar
        // position goes out as SEEK_TO and is also saved in the cache first, so reopening the
        // screen resumes there.
        if (currentItem.isLocalFile() || currentItem.isAsset() || currentItem.isLiveStream())
        {
            // currently the only possible action is to stream
            Intent streamIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            streamIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
            streamIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            streamIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
            if (cacheService != null) cacheService.setProgress(currentItem.uri, seekTo);
            // The status is set before the service reports anything. The STATE_CHANGED broadcast
            // that follows replaces it.
            setStatusFromCache(CacheItem.CacheState.PLAYING);
            startAudioService(streamIntent);
        }
        else if (!currentItem.isLocalFile() && currentItem.isDownloadable())
        {
            if (cacheService!=null)
            {
                // A cached copy always plays, whatever playMode says. The status reads STREAMING
                // only if the service is still streaming this same URL, otherwise PLAYING.
                if (cacheService.hasFile(currentItem.uri))
                {
                    // already cached - always play from cache:
                    Intent streamIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    streamIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                    streamIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    streamIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
                    cacheService.setProgress(currentItem.uri, seekTo);
                    boolean isStreaming=(audioService!=null&&isCurrentFile(audioService.getCurrentItem().uri)&&audioService.isStreaming());
                    setStatusFromCache(isStreaming?CacheItem.CacheState.STREAMING:CacheItem.CacheState.PLAYING);
                    startAudioService(streamIntent);
                }
                else
                {
                    // Stream mode for an uncached file. The status says PLAYING if the service is
                    // already playing this URL as a local file, and STREAMING otherwise.
                    if (playMode == PlayMode.STREAM)
                    {
                        Intent streamIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        streamIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                        streamIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        streamIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
                        cacheService.setProgress(currentItem.uri, seekTo);
                        boolean isLocal = (audioService!=null&&isCurrentFile(audioService.getCurrentItem().uri)&&audioService.isPlayingLocalFile());
                        setStatusFromCache(isLocal? CacheItem.CacheState.PLAYING:CacheItem.CacheState.STREAMING);
                        startAudioService(streamIntent);
                    }
                    else // download
                    {
                        // canDownload refuses when the URL is already QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING, so a second tap in download mode does nothing.
                        if (!canDownload(currentItem.uri)) return;

                        String downloadUrl = currentItem.uri;
                        if (downloadUrl != null && downloadUrl.length() > 0)
                        {
                            // first save current progress, so download cache item gets created already with correct progress information:
                            if (StorageUtils.isStorageAvailable())
                            {
                                cacheService.setProgress(currentItem.uri, getSeekPosition());
                                if (!cacheService.requestDownload(downloadUrl, true))
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else
            {
                // Downloadable items need the cache service. Until its connection arrives, even
                // stream mode only shows this toast and starts nothing.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. For example, isPlaying true hides play, shows
     * pause, and makes a tap anywhere on the container pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton==null) playButton=(ImageButton)findViewById(R.id.play);
        if (pauseButton==null) pauseButton=(ImageButton)findViewById(R.id.pause);
        if (buttons==null) buttons=findViewById(R.id.buttons);

        if (buttons!=null) buttons.setOnClickListener(isPlaying?pauseClickListener:playClickListener);
        if (playButton!=null) playButton.setVisibility(isPlaying?View.GONE:View.VISIBLE);
        if (pauseButton!=null) pauseButton.setVisibility(isPlaying?View.VISIBLE:View.GONE);
    }

    /**
     * True when the service holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() { return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())); }

    /**
     * Looks only at the playlist's own current index and never asks the service. The
     * goto-current-track item is hidden when this returns true.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True whenever the service holds this playlist and its trackIndex is the shown one, whether
     * it is playing, paused or stopped. Callers add isPlaying or isPaused themselves when they
     * need the actual state.
     */
    private boolean isCurrentTrackPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * Counts only DOWNLOADING. The helper below also counts QUEUED.
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) return false;
        return (cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Used for the cancel entries. A queued download can be cancelled before any bytes arrive.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) return false;
        CacheItem.CacheState st = cacheService.getStatus(url);
        return (st == CacheItem.CacheState.QUEUED || st == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * NONE stands in for every URL while the cache service is not bound.
     */
    private CacheItem.CacheState getDownloadStatus(String url) {
        return (cacheService!=null) ? cacheService.getStatus(url) : CacheItem.CacheState.NONE;
    }

    /**
     * Null or empty URLs never match. That also covers getCurrentFileUrl returning "" when no
     * track is loaded.
     */
    private boolean isCurrentFile(String url) {
        if (url == null || url.length() <= 0) return false;
        return (url.equals(getCurrentFileUrl()));
    }

    /**
     * Pauses only when the service holds the shown track. The cache status is marked PAUSED first,
     * then the PAUSE action goes to the service as a started-service intent. If the service holds
     * any other track, nothing happens.
     */
    private void pausePlayback()
    {
        boolean isPlayingThis = (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex));
        if (isPlayingThis)
        {
            if (cacheService != null) cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);

            Intent pauseIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Not bound gives false. Any other state is allowed, for example NONE, STREAMING, PAUSED,
     * CANCELLED or ERROR give true, while QUEUED, DOWNLOADING, DOWNLOADED and PLAYING give false.
     */
    private boolean canDownload(String url)
    {
        if (cacheService == null) return false;
        CacheItem.CacheState st = cacheService.getStatus(url);
        return (st != CacheItem.CacheState.QUEUED
                && st != CacheItem.CacheState.DOWNLOADING
                && st != CacheItem.CacheState.DOWNLOADED
                && st != CacheItem.CacheState.PLAYING);
    }

    /**
     * The bar holds milliseconds, because its max comes from the service duration or from
     * item.duration*1000. The value goes straight into SEEK_TO and into the cache's saved
     * progress.
     */
    private int getSeekPosition()
    {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Returns "" and never null when there is no playlist or no item at trackIndex. Broadcast
     * handlers compare incoming URIs against this value.
     */
    private String getCurrentFileUrl()
    {
        if (playlist != null)
        {
            AudioItem item=playlist.getItem(trackIndex);
            if (item!=null) return item.uri;
        }
        return "";
    }

    private void setStatusMessage(String message)
    {
        if (statusText==null) statusText=(TextView)findViewById(R.id.status_text);
        if (statusText!=null) statusText.setText(message);
    }

    /**
     * STOPPED and READY clear the line. Every other state shows the label CacheState gives it.
     */
    private void setStatusFromCache(CacheItem.CacheState status)
    {
        if (statusText==null) statusText=(TextView)findViewById(R.id.status_text);
        if (statusText!=null)
        {
            if (status==CacheItem.CacheState.STOPPED || status==CacheItem.CacheState.READY) statusText.setText("");
            else statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Leaves the previous text in place while the cache service is not bound.
     */
    private void updateStatusFor(String url)
    {
        if (cacheService!=null)
        {
            CacheItem.CacheState status=cacheService.getStatus(url);
            setStatusFromCache(status);
        }
    }

    private void setTotalTime(String text)
    {
        if (tvTimeTotal==null) tvTimeTotal=(TextView)findViewById(R.id.time_total);
        if (tvTimeTotal!=null) tvTimeTotal.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (tvTimeCurrent==null) tvTimeCurrent=(TextView)findViewById(R.id.time_current);
        if (tvTimeCurrent!=null) tvTimeCurrent.setText(text);
    }

    /**
     * Only the position and the label are reset. The bar's max is kept, so the track's duration
     * still applies.
     */
    private void resetProgress()
    {
        if (seekBar==null) seekBar=(SeekBar)findViewById(R.id.seekbar);
        if (seekBar!=null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Shown when the service holds this playlist, a track is shown, and the playlist's current
     * track is a different one. The options menu is invalidated only when visibility actually
     * changes, which avoids a rebuild for every call.
     */
    private void updateGotoItem()
    {
        if (gotoCurrentTrack==null) return;

        boolean wasVisible=gotoCurrentTrack.isVisible();
        boolean shouldBeVisible=(audioService!=null&&trackIndex!=-1&&isPlaylistActive()&&!isCurrentTrack());
        if (wasVisible!=shouldBeVisible)
        {
            gotoCurrentTrack.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    private void hideDownloadProgress()
    {
        if (pbDownload==null) pbDownload=(ProgressBar)findViewById(R.id.download_progress);
        if (pbDownload!=null) pbDownload.setVisibility(View.GONE);
    }

    /**
     * Always looks the bar up again and does not use the cached field, because onStop clears it.
     * Without a bound service it returns before touching anything, so onServiceConnected does the
     * real first setup.
     */
    private void setupSeekBar()
    {
        seekBar=(SeekBar)findViewById(R.id.seekbar);

        if (seekBar==null) return;
        if (audioService==null) return;

        Playlist serviceList = audioService.getPlaylist();

        boolean thisTrackLoaded = ((playlist != null && playlist.isSamePlaylist(serviceList)) && audioService.trackIndex == trackIndex);

        // Live values are used only when the service is prepared on exactly this track. Any other
        // case falls back to the saved cache position.
        if (audioService.isPrepared() && thisTrackLoaded)
        {
            // The max comes from the service in milliseconds and replaces the item.duration*1000
            // estimate loadTrack set.
            seekBar.setMax(audioService.getDuration());
            int currentPosition=audioService.getPosition();

            if (currentPosition>0)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int dur=audioService.getDuration();
            // A non-positive duration shows 0:00 in place of a negative or empty time.
            setTotalTime(dur>0 ? TimeFormatter.formatMillis(dur) : "0:00");

            // Starts the once-per-second progress loop only while the service is actually playing.
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
        else // not playing - set progress to cached version if it exists
        {
            AudioItem item=null;
            if (playlist!=null) item = playlist.getItem(trackIndex);

            if (cacheService!=null && item!=null)
            {
                int progressCached = cacheService.getProgress(item.uri);
                // A saved position of 0 or less shows as the start of the track.
                if (progressCached > 0)
                {
                    seekBar.setProgress(progressCached);
                    setCurrentTime(TimeFormatter.formatMillis(progressCached));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
            {
                // Without the cache service or an item, only the bar resets and the time label
                // keeps its text.
                seekBar.setProgress(0);
            }
        }

        // A new listener replaces the previous one on every call, so repeated setups never stack
        // listeners.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count. Progress set in code by the updater or by broadcasts
                // comes back with fromUser false and causes no seek. Without a bound service a
                // drag is not even saved.
                if (!fromUser || audioService == null) return;

                boolean isPlayingThis = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex);

                // If the service holds another track, the drag only moves the bar and the saved
                // progress. startPlayback later sends that bar position as SEEK_TO.
                if (isPlayingThis) audioService.seekTo(progress);

                setCurrentTime(TimeFormatter.formatMillis(progress));
                if (cacheService != null) cacheService.setProgress(getCurrentFileUrl(), progress);
            }
        });

        updatePlayPauseButtons(audioService.isPlaying() && thisTrackLoaded);
    }

    /**
     * Follows the playback service: state changes, position updates, track changes and errors.
     * Registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();

            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action))
            {
                // update play button and status text:
                String state=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                int type = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");

                // This screen counts as loaded only for player type 2, a present item, a playlist
                // whose current index is the shown track, and a matching item. Events about other
                // players or tracks switch the screen to the idle look.
                boolean thisTrackLoaded = (type == 2 && playlist != null && item!=null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()));

                if (!thisTrackLoaded)
                {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                }
                else // events that apply only to channel that is set in the service
                {
                    // The STATE extra must be the exact name of a PlaybackState constant, because
                    // Enum.valueOf throws for null or for any other text.
                    AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);

                    updatePlayPauseButtons(stateEnum== AudioService.PlaybackState.Playing); // set pause or play button according to new status

                    if (stateEnum== AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        startTimeBlink();
                        // A cache state such as DOWNLOADING takes precedence. PLAYING shows only
                        // when the cache reports NONE for this URL.
                        setStatusFromCache(resolveProgressStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
                        updateGotoItem();
                    }
                    else if (stateEnum==AudioService.PlaybackState.Paused)
                    {
                        stopTimeBlink();
                        setStatusFromCache(CacheItem.CacheState.PAUSED);
                    }
                    else if (stateEnum==AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        startTimeBlink();
                        setStatusFromCache(resolveProgressStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                    }
                    else if (stateEnum==AudioService.PlaybackState.Preparing) // not ready to play yet
                    {
                        startTimeBlink();
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);

                            // Buffering is shown only for downloadable items that have no cached
                            // copy. Local, asset and cached items prepare without this message.
                            if (trackItem!= null && trackItem.isDownloadable() && (cacheService==null||!cacheService.hasFile(trackItem.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
            else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action))
            {
                // update seekbar
                String file=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                // Positions for other files are ignored. Matching positions move the bar and are
                // also saved as cache progress, so the last position survives leaving the screen.
                if (!isCurrentFile(file)) return;

                {
                    int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (cacheService != null) cacheService.setProgress(file, position);
                }
            }
            else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {

            }
            else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action))
            {
                // update screen as if a new episode was loaded:
                int index=intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX",-1);

                // The service moved to another track of this playlist, so the screen follows it.
                if (index!=trackIndex && isPlaylistActive()) loadTrack(index);
            }
            else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action))
            {
                // Service errors are not checked against the shown file, so any error from the
                // service marks this screen while it is bound.
                if (audioService!=null) setStatusFromCache(CacheItem.CacheState.ERROR);
            }

        }
    }

    /**
     * Follows the file downloader for the shown URL: byte progress, cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();

            if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // Updates for other URLs, or with a missing URI, are ignored.
                if (fromUri==null || fromUri.length()<=0 || !fromUri.equals(getCurrentFileUrl())) return;
                long progress=intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES",0);
                long total=intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES",0);

                // When the total size is known, the line shows progress of total and the progress
                // bar fills. With no total, only the byte count so far is shown and the bar is
                // left alone.
                if (total>0)
                {
                    setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                    int pg=TimeFormatter.toProgressValue(progress);
                    int tot=TimeFormatter.toProgressValue(total);
                    if (pbDownload==null) pbDownload=(ProgressBar)findViewById(R.id.download_progress);
                    if (pbDownload!=null)
                    {
                        pbDownload.setMax(tot);
                        pbDownload.setProgress(pg);
                        // The bar hides once progress reaches the max. For example, tot 100 with
                        // pg 100 gives GONE, and pg 40 gives VISIBLE.
                        pbDownload.setVisibility(pg<tot ? View.VISIBLE : View.GONE);
                    }
                }
                else setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));

                // A new progress event can move the URL into DOWNLOADING, which changes which
                // download menu items apply.
                updateMenuItems();
            }
            else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri==null || fromUri.length()<=0 || !fromUri.equals(getCurrentFileUrl())) return;
                setStatusFromCache(CacheItem.CacheState.CANCELLED);
                hideDownloadProgress();
                updateMenuItems();
            }
            else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri==null || fromUri.length()<=0 || !fromUri.equals(getCurrentFileUrl())) return;
                String error=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                // A message from the downloader is shown inside the error_message format. Without
                // one, the generic ERROR label is shown.
                if (error!=null && error.length()>0) setStatusMessage(context.getString(R.string.error_message, error));
                else setStatusFromCache(CacheItem.CacheState.ERROR);
                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }

    /**
     * Follows the cache service: cache file loads, download start and finish, deletion,
     * cancellation, errors and status changes for the shown URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();

            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // Only loads of the two cache files this screen switches to trigger a menu
                // refresh.
                if (filename!=null&&(filename.equals("audio_cache.dat")||filename.equals("Podcast_1609586784_2f2e2cee93_cache.dat"))) updateMenuItems();
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri!=null&&fromUri.length()>0&&fromUri.equals(getCurrentFileUrl())) updateMenuItems();
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)||"lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri!=null&&fromUri.length()>0&&fromUri.equals(getCurrentFileUrl()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusFromCache(CacheItem.CacheState.DOWNLOADED);
                    // A local copy is taken so the null check and the calls below use the same
                    // reference.
                    AudioCacheService cs=cacheService;
                    if (cs!=null&&playlist!=null)
                    {
                        // The service position is stored with DOWNLOADED when the service plays or
                        // pauses this track. Otherwise -1 means only the status is changed.
                        int pg=isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
                        if (pg!=-1) cs.setProgressWithStatus(fromUri, pg, CacheItem.CacheState.DOWNLOADED);
                        else cs.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri!=null&&fromUri.length()>0&&fromUri.equals(getCurrentFileUrl()))
                {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // After 4500 ms the normal status returns. A playing or paused service wins,
                    // otherwise the cache state is used. If the services are gone by then, only
                    // the menu items update, and they hide.
                    if (handler != null) handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run() {
                            // restore the regular status text after the "deleted" message
                            if (audioService!=null)
                            {
                                if (audioService.isPlaying()) setStatusFromCache(CacheItem.CacheState.PLAYING);
                                else if (audioService.isPaused()) setStatusFromCache(CacheItem.CacheState.PAUSED);
                                else if (cacheService!=null) setStatusFromCache(cacheService.getStatus(getCurrentFileUrl()));
                            }
                            else if (cacheService!=null) setStatusFromCache(cacheService.getStatus(getCurrentFileUrl()));
                            updateMenuItems();
                        }
                    }, 4500);
                    // The toast comes with the inline status, so the deletion is reported both
                    // ways.
                    Toast.makeText(Podcast_1609586784_2f2e2cee93_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri!=null&&fromUri.length()>0&&fromUri.equals(getCurrentFileUrl()))
                {
                    setStatusFromCache(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (fromUri!=null&&fromUri.length()>0&&fromUri.equals(getCurrentFileUrl()))
                {
                    String error=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                    if (error!=null&&error.length()>0) setStatusMessage(context.getString(R.string.error_message, error));
                    else setStatusFromCache(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (file!=null&&file.length()>0&&file.equals(getCurrentFileUrl()))
                {
                    String status=intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
                    if (status!=null)
                    {
                        // The STATUS extra must name a CacheState constant exactly, for the same
                        // valueOf reason as the playback state above.
                        CacheItem.CacheState stat=CacheItem.CacheState.valueOf(status);
                        setStatusFromCache(stat);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent check is handed to the shared NavigationHelper with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1609586784_2f2e2cee93_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1609586784_2f2e2cee93_activity_title);

        // Inflates the episode controls into the stub. setInflatedId(-1) uses View.NO_ID, so the
        // inflated root keeps the id it has in its own layout.
        ViewStub vsl=(ViewStub)findViewById(R.id.music_controls);
        if (vsl!=null)
        {
            vsl.setLayoutResource(R.layout.episode_controls);
            vsl.setInflatedId(-1);
            View inflated=vsl.inflate();
            if (inflated==null) vsl.setVisibility(View.GONE);
        }

        // initialize play and pause buttons
        if (playButton==null) playButton=(ImageButton)findViewById(R.id.play);
        if (playButton!=null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton==null) pauseButton=(ImageButton)findViewById(R.id.pause);
        if (pauseButton!=null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttons==null) buttons=findViewById(R.id.buttons);
        if (buttons!=null) registerForContextMenu(buttons);

        if (themeStyle==-1) themeStyle=ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93");

        // Only trackIndex comes back from the saved state. The playlist is normally still null at
        // this point, and onStart then loads the playlist and calls loadTrack with this index.
        if (savedInstanceState!=null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist!=null&&trackIndex!=-1) loadTrack(trackIndex);
        }

        // restore current playlist and track index
        if (playlist!=null&&trackIndex==-1)
        {
            Intent playIntent=getIntent();
            if (playIntent!=null)
            {
                int index=playIntent.getIntExtra("TRACK_INDEX",-1);
                playlist=Podcast_1609586784_2f2e2cee93_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        View adLayout=findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        // Routes the hardware volume keys to the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 is 0xffffffff, so this first pass tints with the toolbar theme's text colour. A later
        // swatch can replace it.
        applyTintColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        View adLayout=findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    /**
     * A mainColor of -1 leaves the control and header backgrounds unchanged. The secondary colour
     * is always passed on and resolves to the theme colour when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int secondaryColor) {

        if (mainColor!=-1)
        {
            toolbarColor=mainColor;
            LinearLayout meta=(LinearLayout)findViewById(R.id.music_controls);
            if (meta != null) {
                meta.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerBlock = (LinearLayout)findViewById(R.id.episode_header);
            if (headerBlock!=null)
            {
                headerBlock.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(secondaryColor);
    }

    /**
     * 0xffffffff (int -1) asks for the toolbar theme's text colour. If that attribute resolves to
     * 0, the previous tintColor stays. Any other value is used as given, for example 0xff336699
     * directly. Opaque white therefore cannot be asked for directly.
     */
    private void applyTintColor(int tintColor)
    {
        if (tintColor==0xffffffff)
        {
            int primaryColorAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (primaryColorAttr!=0)
            {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primaryColorAttr));
                this.tintColor = tintColor;
            }
        }
        else this.tintColor = tintColor;

        ImageView ivPlay=(ImageView)findViewById(R.id.play);
        if (ivPlay!=null) ivPlay.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        ImageView ivPause=(ImageView)findViewById(R.id.pause);
        if (ivPause!=null) ivPause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        // Local variables shadow the cached view fields, so tinting never fills or changes those
        // fields.
        TextView tvTimeCurrent=(TextView)findViewById(R.id.time_current);
        if (tvTimeCurrent!=null) tvTimeCurrent.setTextColor(this.tintColor);

        TextView tvStatusText=(TextView)findViewById(R.id.status_text);
        if (tvStatusText!=null) tvStatusText.setTextColor(this.tintColor);

        TextView tvTimeTotal=(TextView)findViewById(R.id.time_total);
        if (tvTimeTotal!=null) tvTimeTotal.setTextColor(this.tintColor);

        TextView tvTrack=(TextView)findViewById(R.id.track_text);
        if (tvTrack!=null) tvTrack.setTextColor(this.tintColor);

        TextView tvDate=(TextView)findViewById(R.id.date_text);
        if (tvDate!=null) tvDate.setTextColor(this.tintColor);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * An index with no item returns before anything changes, so the previous track stays on
     * screen. Otherwise trackIndex is updated first, because every helper called below reads it.
     */
    private void loadTrack(int position)
    {
        if (playlist==null) return;
        AudioItem item=playlist.getItem(position);
        if (item==null) return;
        trackIndex=position;

        String title = item.title;
        String desc = item.description;
        String publishDate = "";

        // A parseable date is shown relative to now at minute resolution with abbreviated words.
        // An unparseable date string is shown as given, and a missing date hides the date line.
        if (item.date != null && item.date.length()>0)
        {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date!=null)
            {
                String relativeTime = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                publishDate = relativeTime;
            }
            else publishDate = item.date;
        }

        {
            TextView tvTitle=(TextView)findViewById(R.id.title_text);
            if (tvTitle!=null) tvTitle.setText(title);
        }

        TextView tvTrackLine=(TextView)findViewById(R.id.track_text);
        if (trackIndex!=-1&&playlist!=null)
        {
            // The position is 1-based. For example, trackIndex 0 in a 12-item playlist fills
            // x_of_y with 1 and 12.
            String trackLineText=this.getString(R.string.x_of_y, trackIndex+1, playlist.size());
            if (tvTrackLine!=null)
            {
                tvTrackLine.setText(trackLineText);
                tvTrackLine.setVisibility(View.VISIBLE);
            }
        }
        else if (tvTrackLine!=null) tvTrackLine.setVisibility(View.GONE);

        TextView tvPublishDate=(TextView)findViewById(R.id.date_text);
        if (publishDate!=null && publishDate.length() > 0)
        {
            if (tvPublishDate!=null)
            {
                tvPublishDate.setText(publishDate);
                tvPublishDate.setVisibility(View.VISIBLE);
            }
        }
        else if (tvPublishDate!=null) tvPublishDate.setVisibility(View.GONE);

        {
            TextView tvDescription = (TextView) findViewById(R.id.description_text);
            // Only a null description gets the no_description text. An empty string is shown as
            // empty.
            if (tvDescription != null) tvDescription.setText(desc == null ? getString(R.string.no_description) : desc);
        }

        TextView artistHeading=(TextView)findViewById(R.id.artist_heading);
        View artistLine=findViewById(R.id.artist_line);
        TextView artistText=(TextView)findViewById(R.id.artist_text);

        if ("".length()>0)
        {
            {
                if (artistHeading!=null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine!=null) artistLine.setVisibility(View.VISIBLE);
                if (artistText!=null)
                {
                    artistText.setText("");
                    artistText.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            {
                if (artistHeading!=null) artistHeading.setVisibility(View.GONE);
                if (artistLine!=null) artistLine.setVisibility(View.GONE);
                if (artistText!=null) artistText.setVisibility(View.GONE);
            }
        }

        updateStatusFor(item.uri);
        // The download bar from a previous track is hidden unless this URL is still downloading.
        // Progress broadcasts show it again.
        if (getDownloadStatus(item.uri)!=CacheItem.CacheState.DOWNLOADING) hideDownloadProgress();

        // item.duration is in seconds, so 90 gives a bar max of 90000 ms. A duration of 0 or less
        // leaves the previous max and total text in place.
        if (item.duration>0)
        {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar()!=null) seekBar.setMax(item.duration*1000);
        }
        // restored after the maximum is set, so the saved position is not clamped to the old one
        restoreSeekProgress(item.uri);

        // Both menu refreshes depend on the new trackIndex and so must run after it is set.
        updateGotoItem();
        updateMenuItems();

        // bring buttons and status in line with the audio service
        syncWithService();

        getActivityTitleForAnalytics();
        String themeName = ActivityUtils.getActivityName(this, themeStyle);
        String s = "Podcast ("+themeName+")";
    }

    /**
     * Sets buttons, blink and status from the service's current state. It does nothing until the
     * service is bound. A service on another track gives the idle look, keeping the restored bar.
     */
    private void syncWithService()
    {
        if (audioService==null) return;
        if (!isCurrentTrackPlaying())
        {
            updatePlayPauseButtons(false);
            startTimeBlink();
            return;
        }

        // Reached only when the service holds this track, so the buttons show pause exactly when
        // it is playing.
        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState state=audioService.getState();

        if (state==AudioService.PlaybackState.Playing)
        {
            setupSeekBar();
            startTimeBlink();
            setStatusFromCache(resolveProgressStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING)); // cache status (e.g. download progress) takes precedence
        }
        else if (state==AudioService.PlaybackState.Paused)
        {
            stopTimeBlink();
            setStatusFromCache(CacheItem.CacheState.PAUSED);
        }
        else if (state==AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            startTimeBlink();
            setStatusFromCache(resolveProgressStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED)); // cache status (e.g. download progress) takes precedence
        }
        else if (state==AudioService.PlaybackState.Preparing)
        {
            // Same buffering rule as the state broadcast: only downloadable items without a cached
            // copy show it.
            startTimeBlink();
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item!= null && item.isDownloadable() && (cacheService==null||!cacheService.hasFile(item.uri)))
                {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Example: with fallback PLAYING, a cache state of DOWNLOADING is returned as is, while NONE,
     * or an unbound cache, returns PLAYING.
     */
    private CacheItem.CacheState resolveProgressStatus(String url, CacheItem.CacheState fallback)
    {
        CacheItem.CacheState s = (cacheService!=null) ? cacheService.getStatus(url) : CacheItem.CacheState.NONE;
        if (s==CacheItem.CacheState.NONE) return fallback;
        return s;
    }

    /**
     * Only a positive saved position is applied. Zero or a missing entry leaves the bar and label
     * as they were, unlike setupSeekBar, which resets them to 0.
     */
    private void restoreSeekProgress(String url)
    {
        if (cacheService != null) {
            int progressCached = cacheService.getProgress(url);
            if (progressCached > 0 && getSeekBar()!=null) {
                seekBar.setProgress(progressCached);
                setCurrentTime(TimeFormatter.formatMillis(progressCached));
            }
        }
    }

    /**
     * Changes visibility only where it differs and invalidates the options menu once at the end.
     * The rebuild then runs onPrepareOptionsMenu, which also checks downloadEnabled and counts
     * QUEUED as cancellable.
     */
    private void updateMenuItems()
    {
        boolean invalidate=false;

        // Without the cache service or a playlist, none of the three download items can be
        // decided, so all are hidden.
        if (cacheService == null || playlist == null) // clear all
        {
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                invalidate = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                invalidate = true;
            }
        }
        else
        {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to downloadable items without a cached file. Delete
            // needs the cached file.
            boolean isDownloadableNotCached = (item != null && item.isDownloadable() && !cacheService.hasFile(fileUrl));

            if (downloadMenuItem != null) {
                boolean showDownloadMenuItem = isDownloadableNotCached && canDownload(fileUrl);
                if (downloadMenuItem.isVisible() != showDownloadMenuItem) {
                    downloadMenuItem.setVisible(showDownloadMenuItem);
                    invalidate = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                boolean showCancelDownloadMenuItem = isDownloadableNotCached && isDownloading(fileUrl);
                if (cancelDownloadMenuItem.isVisible() != showCancelDownloadMenuItem) {
                    cancelDownloadMenuItem.setVisible(showCancelDownloadMenuItem);
                    invalidate = true;
                }
            }
            if (deleteMenuItem != null) {
                boolean showDeleteMenuItem = item != null && item.isDownloadable() && cacheService.hasFile(getCurrentFileUrl());
                if (deleteMenuItem.isVisible() != showDeleteMenuItem) {
                    deleteMenuItem.setVisible(showDeleteMenuItem);
                    invalidate = true;
                }
            }
        }
        if (invalidate) supportInvalidateOptionsMenu();
    }

    /**
     * A new intent reuses this instance. The playlist is refreshed from the manager only when it
     * has one, and a missing TRACK_INDEX (-1) leaves the shown track as is.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null)
        {
            setIntent(intent);
            // restore current playlist and track index
            Playlist _playlist = Podcast_1609586784_2f2e2cee93_PlaylistManager.getCurrentPlaylist();
            if (_playlist!=null) playlist=_playlist;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index!=-1) loadTrack(index);
        }
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The header is set before the service check, so an unbound cache still shows a titled
        // menu with no items.
        if (menu==null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService==null||playlist==null) return;

        AudioItem item=playlist.getItem(trackIndex);
        // Downloadable but not cached: offers download, cancel, stream, pause and stop depending
        // on the cache state and the service.
        if (item!=null&&item.isDownloadable()&&!cacheService.hasFile(getCurrentFileUrl()))
        {
            if (downloadEnabled && canDownload(getCurrentFileUrl()))
            {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }

            boolean isQueuedOrDownloading=isQueuedOrDownloading(getCurrentFileUrl());
            if (isQueuedOrDownloading) addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

            CacheItem.CacheState stat = getDownloadStatus(getCurrentFileUrl());

            // Stream is offered only from states with no playback or download in progress. For
            // example, NONE or CANCELLED allow it, while PAUSED or DOWNLOADED do not.
            boolean canStream=(stat != CacheItem.CacheState.STREAMING
                    && stat != CacheItem.CacheState.DOWNLOADING
                    && stat != CacheItem.CacheState.DOWNLOADED
                    && stat != CacheItem.CacheState.PLAYING
                    && stat != CacheItem.CacheState.PAUSED);
            if (canStream) addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

            // These entries need the service to hold this track. Pause needs it playing, and stop
            // accepts playing or paused.
            if (isCurrentTrackPlaying() && audioService.isPlaying()) addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            if (isCurrentTrackPlaying() && (audioService.isPlaying()||audioService.isPaused())) addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        }
        else // non-downloadable or cached
        {
            // With no service, isCurrentTrackPlaying is false, so the condition is true through
            // short-circuiting and Play is always offered.
            if (audioService == null)
            {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
            else // service initialized
            {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                if (isCurrentTrackPlaying() && audioService.isPlaying()) addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying()||audioService.isPaused())) addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears only when the bar has left position 0.
        if (seekBar!=null&&seekBar.getProgress()>0) addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

        // Delete is offered for any cached copy, including items in the non-downloadable branch.
        if (cacheService.hasFile(getCurrentFileUrl())) addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
    }

    /**
     * Cases that return true exit at once. Only the stream and play entries, and download-and-play
     * when an item exists, break out to the code after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent i;
        switch (item.getItemId())
        {
            case 11:
                // download and play
                if (playlist!=null)
                {
                    AudioItem audioItem=playlist.getItem(trackIndex);
                    if (audioItem!=null)
                    {
                        // A fresh request code keeps this PendingIntent from matching and reusing
                        // one made earlier for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent=Podcast_1609586784_2f2e2cee93.createPlayPendingIntent(Podcast_1609586784_2f2e2cee93_Episode.this, playlist, trackIndex, audioItem.title, requestCode);
                        // When bound, the cache service downloads directly with the autoplay
                        // intent. Otherwise the same request goes out as a DOWNLOAD action with
                        // AUTOPLAY extras, which also starts the service.
                        if (cacheService!=null) cacheService.download(getCurrentFileUrl(), false, true, playIntent);
                        else
                        {
                            // play when ready:
                            Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
                            downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                // download
                if (cacheService!=null) cacheService.requestDownload(getCurrentFileUrl(), false);
                else
                {
                    // if not inited - do download via service, not autoplay
                    i = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
                    i.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case 13:
                // cancel download
                if (cacheService!=null) cacheService.cancelDownload(getCurrentFileUrl());
                return true;
            case 14:
                // stream
                startPlayback(PlayMode.STREAM);
                break;
            case 15:
                // play
                startPlayback(playMode);
                break;
            case 16:
                // pause
                if (isCurrentTrackPlaying()) pausePlayback();
                return true;
            case 17:
                // stop
                if (isPlaylistActive())
                {
                    i = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case 18:
                // rewind
                if (isPlaylistActive())
                {
                    // Seeks the service to 0 even when it plays another track of this playlist.
                    // Saved progress is cleared for the playlist's current item, and the bar here
                    // resets only when the service holds the shown track.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            case 19:
                // delete
                if (cacheService!=null) cacheService.deleteCache(getCurrentFileUrl());
                else
                {
                    // if not inited - do delete via service
                    i = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
                    startService(i);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only after a break: the stream entry, the play entry, and download-and-play with
        // an item present.
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi=getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept so updateMenuItems and updateGotoItem can toggle them without a full
        // rebuild. They stay null until the menu is first created.
        gotoCurrentTrack=menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        if (showShareItem)
        {
            MenuItem shareMenuItem=menu.findItem(R.id.share);
            if (shareMenuItem!=null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem!=null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent i;
        switch (item.getItemId())
        {
            // Jumps to the playlist's current track. An index of -1 shows no_current_track, and a
            // missing playlist shows error_no_playlist.
            case R.id.goto_current_track:
                if (playlist!=null)
                {
                    int currentIndex=playlist.getCurrentIndex();
                    if (currentIndex!=-1)
                    {
                        loadTrack(currentIndex);
                        return true;
                    }

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return true;
            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;

            case R.id.cancel_download:
                if (cacheService!=null) cacheService.cancelDownload(getCurrentFileUrl());
                return true;

            case R.id.download:
                // Same download request as the context menu's plain download: no autoplay, and a
                // service intent as fallback when not bound.
                if (cacheService!=null) cacheService.requestDownload(getCurrentFileUrl(), false);
                else
                {
                    // if not inited - do download via service, not autoplay
                    i = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
                    i.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            case R.id.delete:
                if (cacheService!=null) cacheService.deleteCache(getCurrentFileUrl());
                else
                {
                    // if not inited - do delete via service
                    i = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileUrl());
                    startService(i);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive())
                {
                    i = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;

            case R.id.share:
            {
                String shareText="";
                // Defaults to the screen title. An item at trackIndex replaces it with the built
                // share text.
                String postTitle=getTitle().toString();
                if (playlist!=null)
                {
                    AudioItem current=playlist.getItem(trackIndex);
                    if (current!=null)
                    {
                        String title = current.title;
                        String artist = current.artist;
                        String album = current.album;
                        String date = current.date;
                        boolean hasArtist = (artist!=null&&artist.length()>0);
                        boolean hasAlbum = (album!=null&&album.length()>0);
                        boolean hasDate = (date!=null&&date.length()>0);
                        // Extras go in parentheses in the order artist, album, date. For example,
                        // title Talk, artist Ann and no album gives "Talk (Ann, <formatted
                        // date>)", followed by a space and the item URI.
                        if (hasArtist||hasAlbum||hasDate)
                        {
                            title+=" (";
                            if (hasArtist) {
                                // track by artist from album, track by artist
                                title+=artist;
                                if (hasAlbum) title+=", "+album;
                                if (hasDate)
                                {
                                    Date d=DateParser.parse(date);
                                    if (d!=null)
                                    {
                                        title+=", "+DateUtils.formatDateTime(Podcast_1609586784_2f2e2cee93_Episode.this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) // track from album
                            {
                                title+=album;
                                if (hasDate)
                                {
                                    Date d=DateParser.parse(date);
                                    if (d!=null)
                                    {
                                        title+=", "+DateUtils.formatDateTime(Podcast_1609586784_2f2e2cee93_Episode.this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate)  // track by date
                            {
                                Date d=DateParser.parse(date);
                                if (d!=null)
                                {
                                    title+=DateUtils.formatDateTime(Podcast_1609586784_2f2e2cee93_Episode.this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                                }
                            }
                            title+=")";
                        }
                        title+=" ";
                        title+=current.uri;
                        shareText=title;
                        // Only an item at the index replaces the screen title.
                        postTitle=shareText;
                    }
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The text goes through the listening_to format and is sent as a plain-text
                // ACTION_SEND, so the user picks the app to share with.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, postTitle));
                startActivity(sendIntent);

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the index is saved. The playlist is fetched again from the playlist manager on the
        // next start.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Stops the blink ticks before teardown, so the blink runnable no longer runs once the
        // activity is gone.
        stopTimeBlink();
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Loads the shared playlist first, so loadTrack and the service connections see it. An
        // index saved in onCreate or a TRACK_INDEX from the intent then decides which track to
        // show.
        if (playlist==null) playlist=Podcast_1609586784_2f2e2cee93_PlaylistManager.getCurrentPlaylist();

        if (playlist!=null)
        {
            if (trackIndex!=-1) loadTrack(trackIndex);
            else
            {
                Intent playIntent=getIntent();
                if (playIntent!=null)
                {
                    int index=playIntent.getIntExtra("TRACK_INDEX",-1);
                    if (index!=-1) loadTrack(index);
                }
            }
        }

        // The play preference is read on every start, so a change made in the preferences screen
        // applies on return.
        playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound&&!bindRequested)
        {
            bindRequested=true;
            // The service is only bound here with a START action and not started. The PLAY intent
            // in startAudioService starts it.
            Intent streamIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
            streamIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(streamIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound&&!cacheBindRequested)
        {
            cacheBindRequested=true;
            Intent i = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises the priority of the bound service.
            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        }
        else if (cacheBound&&cacheService!=null)
        {
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadIfNotFound("Podcast_1609586784_2f2e2cee93_cache.dat");
        }

        if (audioReceiver==null)
        {
            IntentFilter receiverFilter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            receiverFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver=new AudioServiceReceiver();
            // Receivers are created only when null. onStop unregisters them and clears the fields,
            // so each start registers exactly one of each.
            if (audioReceiver!=null) broadcastManager.registerReceiver(audioReceiver, receiverFilter);
        }

        if (downloaderReceiver==null)
        {
            IntentFilter downloaderFilter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver=new FileDownloaderReceiver();
            if (downloaderReceiver!=null) broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (cacheReceiver==null)
        {
            IntentFilter cacheFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver=new AudioCacheServiceReceiver();
            if (cacheReceiver!=null) broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // After a stop, audioService is null here, so this returns early and onServiceConnected
        // does the setup. It does real work only when the connection is still up.
        setupSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is requested before the cache reference is cleared below, so the current progress
        // and statuses go with it.
        AudioCacheService.requestSave(this, cacheService);

        if (serviceBound || bindRequested)
        {
            // Unbinds even when the connection never arrived, because bindService was called. Both
            // flags reset, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound=false;
            bindRequested=false;
            audioService=null;
        }

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound=false;
            cacheBindRequested=false;
            cacheService=null;
        }

        if (audioReceiver!=null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver=null;
        }

        if (downloaderReceiver!=null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }

        if (cacheReceiver!=null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver=null;
        }

        // Cached view references are dropped so that helpers look the views up again on the next
        // start.
        statusText=null;
        seekBar=null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go to current track is shown only when the service holds this playlist, that playlist
        // has a current index, and the index is not the shown one. For example, current 3 while
        // showing 5 shows it.
        if (gotoCurrentTrack != null)
        {
            if (playlist == null || audioService == null)
            {
                gotoCurrentTrack.setVisible(false);
            }
            else
            {
                boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrack.setVisible(isPlaylistLoaded && currentIndex != -1 && currentIndex != trackIndex);
            }
        }

        if (!downloadEnabled || cacheService == null || playlist == null) {
            if (downloadMenuItem != null) downloadMenuItem.setVisible(false);
            if (cancelDownloadMenuItem != null) cancelDownloadMenuItem.setVisible(false);
            if (deleteMenuItem != null) deleteMenuItem.setVisible(false);
        } else {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadableNotCached = (item != null && item.isDownloadable() && !cacheService.hasFile(fileUrl));
            if (downloadMenuItem != null) downloadMenuItem.setVisible(isDownloadableNotCached && canDownload(fileUrl));
            // Unlike updateMenuItems, this counts QUEUED as well as DOWNLOADING, so a queued
            // download can be cancelled from the options menu.
            if (cancelDownloadMenuItem != null) cancelDownloadMenuItem.setVisible(isDownloadableNotCached && isQueuedOrDownloading(fileUrl));
            if (deleteMenuItem != null) deleteMenuItem.setVisible(item != null && item.isDownloadable() && cacheService.hasFile(getCurrentFileUrl()));
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
