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

/**
 * Main activity that shows the Audio track list.
 *
 */
public class Podcast_1609586879_75b10721b2
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /**
     * Broadcast receiver for responding to audio service actions.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {

        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is read once and every branch compares it with equals called on the
            // string literal, so an intent with a null action matches no branch and is ignored.
            String action = intent.getAction();

            // Every audio event, errors included, is dropped unless the bound service holds the
            // same playlist as this screen, so events from another podcast's playback never touch
            // this list, and nothing is handled before the audio service has connected.
            if(!isCurrentPlaylistPlaying())
                return;

            // A state change redraws the whole list rather than one row, because the adapter
            // derives each row's play indicator from the playlist and service state at bind time.
            if("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);

                // Update the adapter to reflect the new state of the track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // The adapter exists only after refreshAdapter has run, which happens in onCreate
                // for a static playlist or after a playlist manager broadcast for an expandable
                // one; before that, state changes are simply not shown.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar field is cleared in onStop, so position broadcasts that arrive
                // while the screen is stopped update nothing.
                if (seekBar != null)
                {
                    // The position is in milliseconds and defaults to 0 when the extra is missing;
                    // the same number drives both the bar progress and the formatted time text, so
                    // the two stay in step.
                    int seekPosition = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action))
            {
                // An error replaces the track title text, and setTrackTitle also stores it in
                // statusText, so onSaveInstanceState carries the message across recreation and
                // onCreate shows it again; a null message leaves the title as it was.
                String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Broadcast receiver for responding to audio cache service actions.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {

        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Actions are compared against literals in the same way as in the audio receiver, so
            // an unknown or null action falls through every branch.
            String action = intent.getAction();

            // Any status change of any cached item redraws the entire list; the intent carries
            // nothing that is used to find a single row.
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Update the adapter to reflect the new state of the track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Look up the downloaded item in the playlist
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // A missing or empty source URI skips the lookup entirely, and the lookup also
                // needs a playlist, which is null until one has been built or loaded.
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                // Deletion notices are checked against this playlist, so a file removed for
                // another podcast produces no toast here.
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Notify the user the audio file for fromUri was deleted from the cache
                    if (playlist != null)
                    {
                        // indexOfUri returns -1 when the URI is not in this playlist; only a match
                        // shows the "downloaded file deleted" message.
                        if (playlist.indexOfUri(fromUri) != -1)
                            Toast.makeText(Podcast_1609586879_75b10721b2.this, lk.buddhism.dharmadeshana.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action))
            {
                // Launch background task to sync the cache with the playlist & update the adapter
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // The cache service broadcasts LOADED for any cache file it reads, so the file
                // name decides whether this screen cares.
                if (filename != null)
                {
                    // Both names are accepted because the cache connection first switches to the
                    // shared default file and then loads this podcast's own file if it is not yet
                    // known; either load can change what the rows should show.
                    if (filename.equals(DEFAULT_CACHE_FILENAME) || filename.equals(CACHE_FILENAME))
                    {
                        // A fresh sync task is created on each accepted load, so the keep and
                        // downloaded flags are rechecked against the files on disk before the list
                        // is redrawn again by the task's onPostExecute.
                        startCacheSync();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                // Empty messages are skipped so a broadcast with a blank error text does not pop
                // an empty toast.
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast_1609586879_75b10721b2.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives results from the playlist manager service started by startPlaylistLoad,
     * expandPlaylist and savePlaylist, and swaps the freshly built playlist into this screen and
     * into the audio service.
     */
    public class PlaylistManagerReceiver
             extends BroadcastReceiver
    {
        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A saved playlist file was read successfully; the new playlist is taken from the
            // manager's static slot rather than from the intent.
            if ("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If an audio playlist is found, replace the current playlist with it
                boolean isPlaying = false;
                // Despite its name, isPlaying records whether the service should be handed the new
                // playlist: true when the service holds no playlist at all or holds one that
                // isSamePlaylist considers equal to ours, false when it is busy with another
                // podcast or is not bound.
                if (audioService != null)
                {
                    Playlist loaded = audioService.getPlaylist();
                    if ((loaded == null) || (loaded.isSamePlaylist(playlist)))
                        isPlaying = true;
                }

                // Repeat is reset to OFF on every load while shuffle comes from getShuffleMode, so
                // a repeat mode chosen earlier through setRepeatMode is not carried into a newly
                // loaded playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's static loaded-playlist slot is shared with expandPlaylist,
                // savePlaylist, onItemClick and the go-to-current-track menu action, which all
                // write it; the value read here is whatever was written last.
                Playlist newPlaylist = Podcast_1609586879_75b10721b2_PlaylistManager.getLoadedPlaylist();
                // A null slot means nothing usable was loaded, and the current playlist, service
                // and adapter are left unchanged.
                if (newPlaylist != null)
                {
                    // Success, the loaded playlist replaces the existing playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated before the adapter so that applyPlaylistToService can
                    // copy the current track index and playback state into the new playlist before
                    // any row is drawn from it.
                    applyPlaylistToService(Podcast_1609586879_75b10721b2.this, playlist);
                    refreshAdapter();

                    // After a load the playlist is written back to the same file through the
                    // manager service, which reuses the static slot that was just read.
                    savePlaylist();

                    // isPlaying can only be true when audioService was non-null above, so the
                    // dereferences below are guarded by that earlier check.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        // The same player type value is written on every hand-off of a playlist to
                        // the service in this class, from play, pause, stop, rewind and binding
                        // alike.
                        audioService.playerType = 2;
                    }

                    // The menu is rebuilt so that onPrepareOptionsMenu re-evaluates whether "go to
                    // current track" should be visible for the new playlist.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays instead; expandPlaylist also starts the refresh animation, which the
                // EXPANDED or ERROR_EXPANDING broadcast later stops.
                expandPlaylist();
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If an audio playlist expansion is found, replace the current playlist with it
                boolean isPlaying = false;
                // Same hand-off rule as for a loaded playlist: the service only receives the
                // expanded playlist when it is idle or already holds this playlist.
                if (audioService != null)
                {
                    Playlist loaded = audioService.getPlaylist();
                    if ((loaded == null) || (loaded.isSamePlaylist(playlist)))
                        isPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // expandPlaylist put a skeleton playlist in the same slot before starting the
                // service, so this reads whatever the manager left there after expanding.
                Playlist newPlaylist = Podcast_1609586879_75b10721b2_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    // Success, the expanded playlist replaces the existing playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(Podcast_1609586879_75b10721b2.this, playlist);
                    refreshAdapter();

                    // Unlike the load branch, no save is started here; expandPlaylist already
                    // asked the manager to save after expanding.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The refresh animation stops whether or not an expanded playlist was found, so a
                // null result still ends the spinner.
                stopRefreshAnimation();
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds the name of a PlaylistStatus constant; a name that
                // matches no constant makes valueOf throw IllegalArgumentException.
                String status = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        // Only an expansion failure stops the refresh animation, since expansion
                        // is the only operation in this class that starts it.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    /**
     * Task used to sync the cache with the playlist in the background
     */
    final class PlaylistCacheTask
            extends AsyncTask
    {
        /**
         * Reconciles each playlist item's cache record with the files on disk and with the audio
         * service's live state, off the main thread, and returns a Boolean saying whether any
         * record was changed.
         */
        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean hasNewState = false;
            // The field is copied once so that every step of the loop uses the same service object
            // even if onStop clears the field while the task is still running.
            final AudioCacheService cacheService = Podcast_1609586879_75b10721b2.this.cacheService;
            if ((playlist != null) && (cacheService != null))
            {
                // Both storage flags are sampled once per run; a change to them mid-run is only
                // seen by the next sync.
                boolean keepMaxEnabled = StorageUtils.isStorageAvailable();
                boolean autoDownloadEnabled = StorageUtils.isAutoDownloadEnabled();

                // With an audio service bound the loop also fixes play states; without one it only
                // applies the keep and downloaded rules, in the second loop below.
                if (audioService != null)
                {
                    // Find the currently playing item, if any
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false;
                    // When another playlist is loaded, an empty placeholder item stands in for the
                    // current item, so isSameAs is never handed null and no track in this list
                    // counts as current.
                    AudioItem currentItem = (isPlaying) ? audioService.getCurrentItem() : AudioItem.empty();

                    // Sync the cache with the playlist
                    int count = playlist.size();
                    // The cancellation check runs before every item, so cancel(true) from onStop
                    // ends the loop within one item instead of waiting for the whole list.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        // Null entries are skipped rather than treated as errors, so a sparse
                        // playlist is still synced for its remaining items.
                        if (item != null)
                        {
                            String from = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only items that already have a cache record are checked against the
                            // disk; uncached items skip straight to the play-state step below.
                            if (cacheService.isCached(from))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(from);
                                // A kept record stays kept only while storage is available and its
                                // file exists in the cache directory; otherwise the keep mark is
                                // removed and the row is redrawn later.
                                if (cacheItem.keep)
                                {
                                    // If the file isn't in our cache directory, unmark it for keeping
                                    boolean isOurs = (keepMaxEnabled && isCachedFile(cacheItem.fileName));
                                    if (!isOurs)
                                    {
                                        cacheService.setKeep(from, false);
                                        hasNewState = true;
                                    }
                                }
                                else
                                {
                                    // A downloaded record that is not yet kept is either promoted
                                    // to kept, when its file exists in the cache directory, or
                                    // reset to NONE when the file is gone. For example, a
                                    // downloaded track whose file was removed by the user ends up
                                    // as NONE and loses its downloaded badge.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        String oldFilename = cacheItem.fileName;
                                        boolean disksChanged = (keepMaxEnabled && isCachedFile(oldFilename));
                                        if (disksChanged)
                                            cacheService.setKeep(from, true);
                                        else
                                            cacheService.setStatus(from, CacheItem.CacheState.NONE);
                                        hasNewState = true;
                                    }
                                }

                                // The state used below is the one on the record fetched at the
                                // start of this item's step.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are only downloaded automatically when
                                // auto-download is on, the item is remote and it is not a live
                                // stream, since a live stream has no end to download.
                                if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isRemote()) // streaming audio
                                    {
                                        boolean isLiveStreaming = item.type.isLiveStream();
                                        if (!isLiveStreaming)
                                        {
                                            cacheService.requestDownload(item.uri, false);
                                        }
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlaying || !isCurrentItem))
                                {
                                    // Something is stuck in playing mode - stop it
                                    cacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                    // A record left in PLAYING or STREAMING for a track that is
                                    // not the service's current track is forced to STOPPED, so at
                                    // most the current track shows a playing state after a sync.
                                    hasNewState = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; in any other service state the
                            // record is left untouched and the loop moves on.
                            if (isPlaying && isCurrentItem)
                            {
                                CacheItem.CacheState cacheState;

                                if (audioService.isPlaying())
                                    cacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                else if (audioService.isPaused())
                                    cacheState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                cacheService.setStatus(from, cacheState);
                                hasNewState = true;
                            }
                        }
                    }
                }
                else
                {
                    // Sync the cache with the playlist
                    int count = playlist.size();
                    // Without an audio service there is no current track, so only the keep and
                    // downloaded rules from the first loop are applied here, in the same order.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String from = item.uri;
                            if (cacheService.isCached(from))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(from);
                                // Same keep rule as above: storage must be available and the file
                                // must still exist in the cache directory.
                                if (cacheItem.keep)
                                {
                                    // If the file isn't in our cache directory, unmark it for keeping
                                    boolean isOurs = (keepMaxEnabled && isCachedFile(cacheItem.fileName));
                                    if (!isOurs)
                                    {
                                        cacheService.setKeep(from, false);
                                        hasNewState = true;
                                    }
                                }
                                else
                                {
                                    // Same promotion rule as above: an existing file makes the
                                    // record kept, a missing one resets it to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        String oldFilename = cacheItem.fileName;
                                        boolean disksChanged = (keepMaxEnabled && isCachedFile(oldFilename));
                                        if (disksChanged)
                                            cacheService.setKeep(from, true);
                                        else
                                            cacheService.setStatus(from, CacheItem.CacheState.NONE);
                                        hasNewState = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
            }

            // The primitive flag is autoboxed into the Object result that onPostExecute casts back
            // to Boolean.
            return hasNewState;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground, so it can touch the RecyclerView directly.
         */
        @Override
        protected void onPostExecute(Object result) {
            final Boolean hasNewState = (Boolean)result;
            // A cancelled task never redraws, and a run that changed nothing skips the full-list
            // redraw.
            if (!isCancelled() && hasNewState)
            {
                // Update the adapter
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen; its result is matched in
     * onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Permission request codes
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    /**
     * These codes serve both as the pending request code and as the permission request code, and
     * onRequestPermissionsResult maps each one back to a ringtone type.
     */
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;

    // Ringtone types passed to the SetRingtone service
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Ringtone type values passed to the ringtone service; getRingtoneTypeName throws for any
     * other value.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Group ids name the action of a context menu entry, while the item id carries the track
     * index, so one id pair fully describes the user's choice.
     */
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, passed as the playlist file's maximum age in
     * milliseconds.
     */
    private static final long MILLISECS_IN_A_DAY = 86400000L;

    /**
     * The cache service is switched to this shared file first and then loads the podcast-specific
     * file below if it is not already loaded; the receiver reacts to LOADED for either name.
     */
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Podcast_1609586879_75b10721b2_cache.dat";
    /**
     * One file name ties together the load request, the expansion request, the save request and
     * the load intent embedded in every play intent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1609586879_75b10721b2_playlist.json";

    /**
     * Scroll and playback keys are stored in this activity's private preferences through
     * getPreferences, separate from the repeat mode file.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Bundle key for the expandable flag, read in onCreate and written in onSaveInstanceState.
     */
    private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Static switch that gates the download entries in the context menu for all instances.
     */
    private static boolean cacheMenuEnabled = true;

    /**
     * Binder connection to the audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs on the main thread once the audio service is bound, and decides whose playlist
        // wins: ours when the service has none, the service's own when both describe the same
        // playlist, and neither changes when the service is busy with another podcast.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            // audioService may still be null after the cast above, so every use below is guarded.
            audioBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one adopts this screen's playlist and is
                // marked active.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    // If no playlist attached, attach the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(audioPlaylist))
                {
                    // Use the service's playlist
                    playlist = audioPlaylist;
                    // Adopting the service's own instance means the current index and playback
                    // state are shared live with the service; the adapter is pointed at the same
                    // object so its rows follow the service.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        ((PlaylistAdapter)adapter).setPlaylist(audioPlaylist);
                }

                // A sync runs once the audio service is known, so cache records pick up the
                // service's playing or paused state.
                startCacheSync();

                // The auto-play request from the starting intent is used once. Both flags are
                // cleared so that a later rebind does not start playback again. As in
                // refreshAdapter, a track already playing is not interrupted.
                if (autoPlayTrack >= 0)
                {
                    // The requested track only starts when the service is stopped, or paused on a
                    // different playlist; a track paused on this playlist is left alone. For
                    // example, reopening the screen while this podcast is paused does not restart
                    // it.
                    boolean isTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isTrackSelected))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    // The first track is played unconditionally here, without the stopped or
                    // paused check used for a specific track.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Update menu state after binding the service
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy
            // clears it, and onStart rebinds when audioBound and audioBindPending are both false.
            audioBound = false;
        }
    };

    /**
     * Binder connection to the AudioCacheService instance
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service exposes itself through the binder's reference; the cast assumes the
            // binder comes from AudioCacheService.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // The shared default cache file is selected first and the podcast-specific file is
            // loaded only if it is not found, and each finished load produces a LOADED broadcast
            // that the cache receiver turns into another sync.
            cacheService.switchTo(DEFAULT_CACHE_FILENAME);
            cacheService.loadIfNotFound(CACHE_FILENAME);

            if (audioService != null)
            {
                // Make sure the cache state for the current item (if any) is correct
                if (playlist != null)
                {
                    // When the service is playing this playlist it is marked active again, so its
                    // current item's cache state is reported once the cache service is available.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        audioService.setActive(true);
                }
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter uses the cache service to draw each row's download state; without it
            // rows are drawn with no cache information.
            if (adapter != null)
                ((PlaylistAdapter)adapter).setCacheService(cacheService);

            // Launch background task to sync the cache with the playlist & update the adapter
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Unlike the audio connection, the cache disconnection also detaches the service from
            // the adapter, so rows stop querying a service that has gone away.
            cacheBound = false;

            adapterSource = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter)adapter).setCacheService((AudioCacheContract) null);
        }
    };

    // Blinks the current time text
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        // Each run flips the current time view between visible and invisible, so successive runs
        // make the text blink.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is toggled after it is applied, so consecutive runs alternate VISIBLE,
                // INVISIBLE, VISIBLE and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Refreshes the seek bar and time text from the service and reschedules itself once a
        // second while playing; pausing or stopping ends the chain after one final update.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the bar still receives -1
                    // and the text is reset to "0:00" instead of formatting a negative time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling goes through the seek bar's own message queue, so the chain
                    // stops once playback ends or onStop clears the seek bar field.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast_1609586879_75b10721b2.this.progressUpdater, 1000L);
                }
            }
        }
    };

    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu replays the request once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; it is true only for playlists that can
     * be expanded.
     */
    private boolean needRefreshAction;

    // Playlist & Adapter
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheContract adapterSource;
    /**
     * Created in onCreate; most handlers dereference it without a null check, so they rely on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playlist broadcast receiver
    private PlaylistManagerReceiver playlistReceiver;

    // Audio Service
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so a non-null value means it is
     * currently registered.
     */
    private AudioServiceReceiver audioReceiver;

    // Audio Cache Service
    private AudioCacheService cacheService;
    /**
     * Same lifecycle as the audio receiver: non-null only between onStart and onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    // Set Ringtone Service message receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // Auto start playing
    private int autoPlayTrack = -1;
    /**
     * Cleared in onCreate and after each auto-play attempt, so the first track is started at most
     * once.
     */
    private boolean autoPlayFirst;

    /**
     * True when the resource arrays contain tracks that must be expanded by the playlist manager;
     * it decides between a service-built and a resource-built playlist and whether onStop saves.
     */
    private boolean playlistExpandable;

    // UI
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Holds the last toolbar swatch colour reported through onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Last text written to the track title, saved and restored so an error message survives
     * recreation.
     */
    private String statusText;

    // Service binding
    private boolean audioBound = false;
    /**
     * Set as soon as a bind is requested so onStart does not issue a second bind before the first
     * callback arrives; it is cleared only in onStop.
     */
    private boolean audioBindPending = false;
    private boolean blinkVisible = false;
    /**
     * cacheBound is set in the cache connection callback and cacheBindPending in onStart,
     * mirroring the audio pair.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread, which is why background callbacks go through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    private PlaylistCacheTask cacheSyncTask;

    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayMode playbackSource = PlayMode.STREAM;

    /**
     * A single toast is reused so rapid repeat-mode changes replace the visible text instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;

    // Power settings
    private int playerFlags = -536870913;
    private int cacheFlags  = -536870913;

    // Settings
    private boolean canSetRingtone = false;
    /**
     * Ringtone, notification and alarm actions are only carried out when the matching flag is
     * true; sharing is on by default.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Remember permission request state
    private int pendingRequestCode = -1;
    /**
     * -1 in either pending field means no ringtone request is waiting; both are set together and
     * cleared together.
     */
    private int pendingTrackIndex = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * Resolved once in onCreate and used to name the app in share texts.
     */
    int appId = -1;

    /**
     * True while the track info dialog is meant to be visible; saved across recreation and cleared
     * by the dialog's OK button and cancel listener.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Item whose information is being fetched; non-null only while the progress dialog is up, and
     * saved as a parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URI by isNewTrack and carried through the saved state unchanged.
     */
    volatile String lastBad7Html;
    /**
     * Scroll offset of the track info text, restored after the dialog's text is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;

    /**
     * Track info fields shown by onPrepareDialog; each empty or null field hides its section.
     */
    String trackArtist;
    String trackAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * Create an intent object that launches the PLAY action for an AudioService
     * @param context
     * @param playlist
     * @param track
     * @param title
     * @return
     */
    /*package*/ static PendingIntent buildPlayIntent(Context context, Playlist playlist, int track, String title, int uid)
    {
        // Each caller passes its own request code, so two play intents for different tracks do not
        // collapse into one PendingIntent, since extras are not part of PendingIntent identity.
        Intent intent = buildPlayIntent(context, playlist, track, title);
        return PendingIntent.getService(context, uid, intent, 0);
    }

    /**
     * Create an intent object that launches the PLAY action for an AudioService
     * @param context
     * @param playlist
     * @param track
     * @param title
     * @return
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title)
    {
        // An explicit service intent whose action tells AudioService to play; the track index
        // selects the item within the playlist.
        Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", track);
        playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
        // The playlist id is attached only when a playlist exists; the service then falls back on
        // the load intent added below.
        if (playlist != null)
            playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);

        String playlistPrefix = Podcast_1609586879_75b10721b2_PlaylistManager.getActionPrefix();
        // The manager's action prefix lets the service address this podcast's playlist manager.
        playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);
        if (title != null && !title.isEmpty())
            playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", title);

        // Set the load-playlist-as-service intent to be used by the service if playlist isn't already loaded
        Intent loadIntent = Podcast_1609586879_75b10721b2_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);

        // A fresh request code keeps this nested load PendingIntent distinct from earlier ones
        // with the same action.
        int loadUid = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context, loadUid, loadIntent, 0);
        // The service can fire this nested intent to load the playlist file itself when the
        // playlist is not already in memory, such as when the play intent runs after this screen
        // is gone.
        playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return playIntent;
    }

    /**
     * Build text that describes what is playing
     * @param item
     * @return
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // A null item yields an empty text, which is returned without the "listening to" prefix.
        String text = "";
        if (item != null)
        {
            text = item.title;
            // With a title, the result is "title (details) uri"; without one, it is the URI alone.
            // For example, title "Talk", artist "Monk", no album, no year, uri "u" gives "Talk
            // (Monk) u", which is then wrapped by the listening_to string.
            if (text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Brackets are only added when at least one of artist, album and year is
                // non-empty, so a bare title yields "title uri".
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    // Details are joined with ", " in the order artist, album, date, and each one
                    // is included only when non-empty.
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                        {
                            // The year text is parsed into a date and formatted for the current
                            // locale with an abbreviated month.
                            Date date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else if (hasYear)
                    {
                        Date date = DateParser.parse(year);
                        text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    text += ")";
                }

                // The title was non-empty, so this always inserts a single space before the URI.
                if (text.length() > 0)
                    text += " ";

                text += item.uri;
            }
            else
            {
                // With no title the URI alone is used, and a null or empty URI leaves the text
                // empty so no prefix is added below.
                text = item.uri;
                if (text == null || text.length() <= 0)
                    text = "";
            }
        }

        // Add prefix to a non-empty text
        if (text.length() > 0)
            text = getString(lk.buddhism.dharmadeshana.R.string.listening_to, text);

        return text;
    }

    /**
     * Remembers which ringtone action is pending and for which track, then either asks for the
     * storage permission, where the answer arrives in onRequestPermissionsResult, or, when it is
     * already granted, starts the ringtone service at once and clears the pending state.
     */
    private void requestSaveToStorage(final int requestCode, final int trackIndex)
    {
        // Store these until the permission dialog is answered or cancelled
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Request external storage write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // The platform reports true here after the user has refused once without choosing
            // "don't ask again"; a custom explanation dialog is shown first in that case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String permissionMessage = getString(R.string.file_save_permission_request);

                showPermissionDialog(permissionMessage,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Podcast_1609586879_75b10721b2.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The same listener serves both buttons, so the negative
                                    // button and any other value drop the pending request.
                                    default:
                                    {
                                        // Give up
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Give up
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Already have the permission - start the SetRingtone service
            switch (requestCode)
            {
                // Each request code maps to one ringtone type; an unknown code starts nothing but
                // still clears the pending fields below.
                case SET_RINGTONE_REQUEST_CODE:
                    startSetRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_REQUEST_CODE:
                    startSetRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_REQUEST_CODE:
                    startSetRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Start an async playlist load.
     * @param maxAge
     */
    private void startPlaylistLoad(long maxAge)
    {
        // Start load asynchronously
        Intent loadIntent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.action.LOAD", null, this, Podcast_1609586879_75b10721b2_PlaylistManager.class);

        // The manager service reads and writes the same playlist file name as expandPlaylist and
        // savePlaylist.
        loadIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Maximum acceptable age of the saved file in milliseconds; onCreate passes one day
        // normally and 0 while track info is shown or pending, and onRestart passes one day.
        loadIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // The outcome arrives asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        // handled by PlaylistManagerReceiver.
        startService(loadIntent);
    }

    private void showPermissionDialog(String permissionMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Show our message in a dialog
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        // Both buttons share the caller's listener, which switches on the button id, and
        // cancelling through the back key goes to the separate cancel listener.
        alertDialogBuilder
                .setMessage(permissionMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called from the info tasks' callbacks and from error paths, so all dialog work is posted to
     * the main-thread handler; the task and pending item are cleared first so the progress
     * dialog's cancel listener no longer cancels a finished task.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // A null result, or the shared empty result compared by reference, shows only
                    // the item title and clears the stream statistics section.
                    if ((result == null) || (result == DownloadResult.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String name = System.getProperty("line.separator");
                        // A stream song title is added below the track title after a blank line.
                        // For example, item title "Radio" with song "Chant" gives "Radio", two
                        // line separators, then "Chant"; an empty song title leaves only "Radio".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? (item.title + name + name + result.getSongTitle()) : item.title;
                        // Stream statistics are joined into one multi-line string: online status,
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + name +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + name +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + name +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + name +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are reset to empty here, so those sections are hidden
                    // in the dialog shown below.
                    trackArtist = "";
                    trackAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top; the saved offset is only used when restoring
                    // after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog once through onCreateDialog and fills it each
                    // time through onPrepareDialog, which reads the fields set above.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrack(item.uri);
                }
            });
        }
    }

    //region Public Activity Interfaces
    /**
     * Return the activity title string used for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1609586879_75b10721b2_activity_title);
    }

    /**
     * Return the activity type name used for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Return the string array resource for the parent class tree
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is decided by the shared navigation helper for the
        // "material" style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    //endregion


    //region Private Activity Interfaces
    private boolean isNewTrack(String url)
    {
        // A null URL never counts as new; any other URL is new unless it equals the stored
        // lastBad7Html value.
        return ((url != null) && !url.equals(lastBad7Html));
    }

    private void setTrackTitle(String title)
    {
        // The text is stored before the view is touched, so it is kept for onSaveInstanceState
        // even when no title view is found.
        statusText = title;

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
            return;
        }

        // The view reference is looked up lazily and cached; playTrack and onStop null it so the
        // next call finds it again.
        trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
            return;
        }

        // Same lazy lookup as the title: the first call finds the view and later calls reuse it.
        currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Whether the cached file exists in the cache directory
     */
    private boolean isCachedFile(String filename)
    {
        // Called from the background sync task, so the field is copied once; the result is false
        // for a missing service or an empty or null name, otherwise it checks that the file exists
        // at the service's path.
        AudioCacheService service = cacheService;
        return service != null && filename != null && filename.length() > 0
                && new File(service.getFilePath(filename)).exists();
    }

    /**
     * Shows an explanation and, if accepted, opens the system screen where the user can grant
     * write-settings; the return lands in onActivityResult, which continues into
     * requestSaveToStorage with the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        // Store these until the permission dialog is answered or cancelled
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show our message in a dialog
        String permissionMessage = getString(R.string.write_settings_permission_request);

        showPermissionDialog(permissionMessage,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Go to the settings page to request "write settings" from the user
                                Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The system write-settings screen expects a "package:" URI naming
                                // the app whose permission is to be changed.
                                myIntent.setData(Uri.parse("package:" + "lk.buddhism.dharmadeshana"));
                                startActivityForResult(myIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            // Refusing or any other button clears both pending fields, so a later
                            // onActivityResult has nothing to resume.
                            default:
                            {
                                // Close
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Close
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }

        );
    }

    /**
     * Update the repeat mode in the service and the playlist, and save it
     * @param repeatMode
     * @param msg
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // Update audio service with the new repeat mode
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Update local playlist with the new repeat mode
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save the repeat mode
        SharedPreferences prefs = getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", Context.MODE_PRIVATE);
        // The mode is stored by enum name in a preferences file separate from the activity's own
        // preferences, and commit writes it synchronously.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            if (msg != null && msg.length() > 0)
            {
                // The toast is created once with an empty text and later reused, so repeated taps
                // update the text of one toast.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null)
                {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }
    //endregion


    //region Private Activity Utilities
    /**
     * Updates the player service on playlist change.
     * @param playlist
     */
    private static void applyPlaylistToService(Podcast_1609586879_75b10721b2 player, Playlist playlist)
    {
        // Nothing happens unless a service is bound and a playlist is given; the service only
        // receives the new playlist at the end of this method.
        if (player.audioService != null && playlist != null)
        {
            Playlist curPlaylist = player.audioService.getPlaylist();
            // When the service has no playlist yet, nothing needs to be carried over and the new
            // playlist is handed over as is.
            if (curPlaylist != null)
            {
                Playlist.prepare();
                // The service playlist is compared with the activity's field, which the receivers
                // have already set to the new playlist; a match skips the track index transfer but
                // still copies the playback state.
                if (!curPlaylist.matches((Object) player.playlist))
                {
                    // A service busy with a different podcast keeps its own playlist: the method
                    // returns before setPlaylist, so the new playlist is not handed over.
                    if (!curPlaylist.isSamePlaylist(playlist))
                        return;

                    // Preserve the current track
                    int newCurrentIndex = curPlaylist.getCurrentIndex();
                    // If the service playlist's index is unset or no longer points at the item the
                    // service is playing, the playing item is searched for in the new playlist,
                    // first as an item and then by URI. For example, a service playing X at old
                    // index 3 where the new playlist has X at index 5 ends with index 5.
                    if (newCurrentIndex == -1 || !AudioItem.areSame(curPlaylist.getItem(newCurrentIndex), player.audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = player.audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            newCurrentIndex = playlist.indexOf(serviceItem);
                            if (newCurrentIndex == -1)
                                newCurrentIndex = playlist.indexOfUri(serviceItem.uri);
                        }
                        else
                        {
                            newCurrentIndex = -1;
                        }
                    }

                    // Only a valid index is applied; -1 or an out-of-range value leaves the new
                    // playlist's own current index unchanged.
                    if (playlist.isValidIndex(newCurrentIndex))
                        playlist.setCurrentIndex(newCurrentIndex);
                }

                // Preserve the player state
                playlist.playbackState = player.audioService.getState();
            }

            // Update the service
            player.audioService.setPlaylist(playlist);
            player.audioService.playerType = 2;
        }
    }

    /**
     * Play the track
     * @param track
     */
    private void playTrack(int track)
    {
        // The selection moves even when no service is bound, so the list highlights the chosen
        // track before playback can start.
        if (playlist != null)
            playlist.setCurrentIndex(track);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item is taken from the adapter, not the playlist, so without an adapter nothing is
        // played.
        AudioItem item = (adapter != null) ? (AudioItem) ((PlaylistAdapter)adapter).getItem(track) : null;

        if (item != null && audioService != null)
        {
            // The service is given this playlist and marked active before the play intent is sent,
            // so the track index in the intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // Set the track index override
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index travels in the intent as an override of whatever current index the service
            // holds.
            playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", track);

            // Resume from the saved position, if any
            if (cacheService != null)
            {
                int progress = cacheService.getProgress(item.uri);
                // A saved progress of 0 or more is sent as the seek position so playback resumes
                // where the track was left; negative values send no seek.
                if (progress >= 0)
                {
                    playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", progress);
                }
            }

            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;

            // Reconnect the activity to the service
            if (!audioBound)
            {
                // If the service was not bound, the play intent is also used to bind, and the
                // pending flag prevents onStart from binding a second time.
                audioBindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Start the SetRingtone service
     * @param trackIndex
     * @param type Ringtone, Notification or Alarm
     */
    private void startSetRingtone(int trackIndex, int type)
    {
        // The checks run in order: external storage mounted, playlist present, valid index and
        // item, not a live stream, and, for ringtones only, a phone-capable device; each failure
        // shows its own toast.
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), (Toast.LENGTH_LONG)).show();
                    }
                    else
                    {
                        boolean isPhone = hasTelephony();
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without it.
                        boolean isSetRingtone = (type == RINGTONE_TYPE_RINGTONE);

                        // Don't allow setting the ringtone on a non-phone device
                        if (isPhone || !isSetRingtone)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder is passed with the item so the service can
                            // locate the track's file.
                            intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(Podcast_1609586879_75b10721b2.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Podcast_1609586879_75b10721b2.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // No external storage found
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), (Toast.LENGTH_LONG)).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        int stringType;
        // Maps the three ringtone type values to their display strings and throws
        // IllegalArgumentException for anything else, so callers must pass one of the three
        // constants.
        switch (type)
        {
            case RINGTONE_TYPE_ALARM:
                stringType = R.string.alarm_sound;
                break;

            case RINGTONE_TYPE_RINGTONE:
                stringType = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                stringType = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        String type2Message = getString(stringType);
        return type2Message;
    }

    private static String getAnalyticsEventName()
    {
        // Lower-casing "Podcast" gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Start async playlist expansion
     */
    private void expandPlaylist()
    {
        // Start expansion service
        Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1609586879_75b10721b2_PlaylistManager.class);

        String title = "Podcast_1609586879_75b10721b2/podcast_playlist_3";
        // A skeleton playlist with only path, source and modes is placed in the manager's static
        // slot before the service starts; the resource array ids added below tell the service
        // where the files, titles, descriptions and types are.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = title;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        // As with a loaded playlist, repeat always starts OFF and shuffle comes from
        // getShuffleMode.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClass = "lk.buddhism.dharmadeshana." + "Podcast_1609586879_75b10721b2" + "_Episode";
        Playlist defaultPlaylist = builder.build();
        Podcast_1609586879_75b10721b2_PlaylistManager.setLoadedPlaylist(defaultPlaylist);
        serviceIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1609586879_75b10721b2_track_files);
        serviceIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1609586879_75b10721b2_track_titles);
        serviceIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1609586879_75b10721b2_track_descriptions);
        serviceIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1609586879_75b10721b2_track_types);

        // The manager saves the expanded playlist under this file name, so the next start can load
        // it instead of expanding again.
        serviceIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Save the playlist after expansion
        serviceIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // The animation starts after the request is sent; stopRefreshAnimation runs when the
        // EXPANDED or ERROR_EXPANDING broadcast arrives.
        startRefreshAnimation();
    }

    private void refreshAdapter()
    {
        // Called from onCreate after the RecyclerView is set up and from playlist broadcasts;
        // without the view there is nothing to refresh.
        if (recyclerView == null)
            return;

        boolean hasAdapter = (recyclerView.getAdapter() != null);

        // The adapter is created once and later only re-pointed at the current playlist, with the
        // cache service passed on when one is bound.
        if (!hasAdapter)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1609586879_75b10721b2));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCacheService(cacheService);
            }
        }

        // Restoring scroll state must be deferred until after adapter has been set
        restoreScrollPosition();

        // Auto play track requested by starting intent
        if (playlist != null && audioService != null)
        {
            // Auto-play is consumed by whichever of this method and the audio connection callback
            // first runs with both a playlist and a service; the request fields are cleared either
            // way, so it is never retried.
            if (autoPlayTrack >= 0)
            {
                boolean isTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in the connection callback: a stopped service, or one paused on
                // another playlist, starts the requested track, and anything else leaves playback
                // alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isTrackSelected))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                boolean isTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isTrackSelected))
                    playTrack(0);

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Get the current shuffle mode.  Priority ordered getter.
     * @return
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The starting value is SEQUENTIAL, and that is what callers receive; the fallbacks below
        // apply only when the starting value is null.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Restore saved scroll state. Must be deferred until after the adapter is applied.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The saved top index defaults to 0, so a first visit starts at the top of the list.
            int topIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topIndex);
        }
    }

    /**
     * Save scroll state and play state
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // Only a fully visible row counts; -1 means none is fully visible, and that case is
            // saved as 0.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1)
                topIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREFS_LIST_INDEX, topIndex);

                    if (playlist != null)
                    {
                        // The playback state and current index are saved with the scroll position,
                        // in the same activity-private preferences.
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * This compares playlists only; it is true while the service holds this podcast even when
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        // Is the currently selected playlist the one that is playing?
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // From API 23 (M) on, writing system settings needs a user-granted special permission;
        // earlier versions always allow it here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Start the background task that syncs the cache with the playlist
     */
    private void startCacheSync()
    {
        // An AsyncTask can run only once, so each sync uses a new task; the field keeps the latest
        // one so onStop can cancel it.
        cacheSyncTask = new PlaylistCacheTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    private boolean hasTelephony()
    {
        boolean isPhoneCapable = true;

        // A device without a telephony manager is assumed to be a phone; only an explicit
        // PHONE_TYPE_NONE marks it as not phone-capable.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            isPhoneCapable = false;

        return isPhoneCapable;
    }

    /**
     * Ringtone, notification and alarm setting all check this before doing anything.
     */
    private static boolean isExternalStorageMounted()
    {
        // Need external storage to set ringtone
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation()
    {
        boolean startWhenReady;
        // With the refresh item present, its action view is expanded at once; otherwise the
        // request is remembered and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else
        {
            // Start once the menu item is available
            startWhenReady = true;
        }

        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clearing the flag also stops a later menu creation from restarting the animation.
        startProgressWhenReady = false;
    }

    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.action.SAVE", null, this, Podcast_1609586879_75b10721b2_PlaylistManager.class);

        serviceIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The static slot must be set before the service starts, because the manager saves
        // whatever playlist the slot holds when it handles the request.
        Podcast_1609586879_75b10721b2_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    //endregion


    //region Event Handlers
    @Override
    public void onItemClick(int itemIndex)
    {
        // Negative indexes, such as a click on no particular row, are ignored.
        if (itemIndex < 0)
            return;

        // Launch the episode activity for the track
        Intent intent = new Intent(this, Podcast_1609586879_75b10721b2_Episode.class);

        // CLEAR_TOP brings an existing episode screen to the front instead of stacking a second
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", itemIndex);

        // Pass the playlist to the new activity
        Podcast_1609586879_75b10721b2_PlaylistManager.setLoadedPlaylist(playlist);

        // The launch is handed to AdManager together with an IntentLauncher for the prepared
        // intent.
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int index)
    {
        // Entries are added only for a valid index; each entry uses the track index as its item id
        // and the action as its group id, which onContextItemSelected reads back.
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (cacheService != null)
                {
                    // isCurrentPlaylist means the service holds this playlist;
                    // hasCurrentTrackSelected additionally needs this row to be that playlist's
                    // current index.
                    boolean isCurrentPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;
                    boolean hasCurrentTrackSelected = (isCurrentPlaylist && playlist.isCurrentIndex(index)) ? true : false;

                    // Remote tracks with no local file and no cached copy get the download and
                    // stream entries; everything else, local or already cached, gets the play,
                    // pause and delete entries.
                    if ((item != null) && item.isRemote() && !item.isLocalFile() && !cacheService.hasFile(item.uri))
                    {
                        if (cacheMenuEnabled)
                        {
                            CacheItem.CacheState cacheState = cacheService.getStatus(item.uri);

                            // Download is offered unless the track is queued, downloading,
                            // downloaded or playing, and download-and-play is also hidden while
                            // the track is streaming.
                            boolean showDownloadOption = ((cacheState != CacheItem.CacheState.QUEUED) &&
                                                          (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                                                          (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                                                          (cacheState != CacheItem.CacheState.PLAYING));
                            if (showDownloadOption)
                            {
                                // Show download and play if track is not streaming
                                if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                    menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);

                                // Show download option
                                menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                            }
                        }

                        // Show download cancel if downloading
                        if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                            menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);

                        CacheItem.CacheState streamState = cacheService.getStatus(item.uri);
                        // Stream is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        boolean showStreamOption = ((streamState != CacheItem.CacheState.STREAMING) &&
                                                    (streamState != CacheItem.CacheState.DOWNLOADING) &&
                                                    (streamState != CacheItem.CacheState.DOWNLOADED) &&
                                                    (streamState != CacheItem.CacheState.PLAYING));
                        if (showStreamOption)
                            menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);

                        // Pause needs both this row being the service's current track and the
                        // service actually playing.
                        if (hasCurrentTrackSelected && audioService.isPlaying())
                            menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);

                        // Stop and rewind for the current track depend on the live service state;
                        // for any other track, rewind is offered only when a saved progress above
                        // 0 exists.
                        if (hasCurrentTrackSelected && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);

                            if ((audioService != null) && (audioService.getPosition() > 0))
                                menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                        else if (cacheService.getProgress(item.uri) > 0)
                            menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    else
                    {
                        // This branch decides from the playlist's recorded playback state rather
                        // than asking the service.
                        AudioService.PlaybackState playerState = playlist.playbackState;

                        // Play is offered for every track except the current one while it is
                        // recorded as playing.
                        if (!hasCurrentTrackSelected || (playerState != AudioService.PlaybackState.Playing))
                            menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);

                        if (hasCurrentTrackSelected)
                        {
                            // Show 'Pause' if playing or preparing to play
                            if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
                                menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);

                            // Show 'Stop' if not stopped
                            if (playerState != AudioService.PlaybackState.Stopped)
                                menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);

                            if ((audioService != null) && (audioService.getPosition() > 0))
                                menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);

                        }
                        else if (cacheService.getProgress(item.uri) > 0)
                            menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);


                        // Delete appears only when the cache holds a file for this track.
                        if ((item != null) && cacheService.hasFile(item.uri))
                            menu.add(GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }

                // Share is added for every valid row, whatever its cache state.
                if (canShare)
                    menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Returning from the system write-settings screen either continues into the storage
        // permission step with the stored request or, when the permission was not granted, drops
        // it.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                // If we have something to do, invoke the operation
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestSaveToStorage(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            // Play hands this playlist to the service and asks for its current index, or 0 when
            // there is no playlist.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is playing this playlist it steps back itself; otherwise only
                // the list's selection moves back and the list is redrawn.
                if (isCurrentPlaylistPlaying())
                {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else
                {
                    // Adjust selected track when nothing is playing
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Podcast_1609586879_75b10721b2.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    // Adjust selected track when nothing is playing
                    if (playlist != null)
                    {
                        // The manual advance mode is used here, as opposed to an automatic
                        // end-of-track advance.
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Podcast_1609586879_75b10721b2.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL flips to SHUFFLE and any other mode flips to SEQUENTIAL.
                shuffleMode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)?
                        Playlist.ShuffleMode.SHUFFLE :
                        Playlist.ShuffleMode.SEQUENTIAL;

                String msg =
                        (shuffleMode == Playlist.ShuffleMode.SHUFFLE)?
                                getString(R.string.audio_shuffle_is_on) :
                                getString(R.string.audio_shuffle_is_off);
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // The toggle starts from the playlist's current mode, or from OFF when there is no
                // playlist.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Toggle repeat mode
                switch (repeatMode)
                {
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and
                    // each step shows its own toast.
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean retVal = true;

        // The item id is the track index set in populateContextMenu; -1 means the item did not
        // come from that menu, and it is passed to the superclass.
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // then starts the matching info task.
                case GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            pendingTrackItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case GROUP_SET_RINGTONE:
                    // Ringtone requests first need write-settings and then storage permission; the
                    // two request methods chain into each other until startSetRingtone runs.
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            // Start the SetRingtone service after validating the save to storage request
                            requestSaveToStorage(SET_RINGTONE_REQUEST_CODE, index);
                        }
                        else
                        {
                            // Start the "write settings" request process
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, index);
                        }
                    }
                    break;

                case GROUP_SET_NOTIFICATION:
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            // Start the SetRingtone service after validating the save to storage request
                            requestSaveToStorage(SET_NOTIFICATION_REQUEST_CODE, index);
                        }
                        else
                        {
                            // Start the "write settings" request process
                            requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, index);
                        }
                    }
                    break;

                case GROUP_SET_ALARM:
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            // Start the SetRingtone service after validating the save to storage request
                            requestSaveToStorage(SET_ALARM_REQUEST_CODE, index);
                        }
                        else
                        {
                            // Start the "write settings" request process
                            requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, index);
                        }
                    }
                    break;

                // Share builds the same text used for the now-playing description, falling back to
                // the app name when that text is empty.
                case GROUP_SHARE:
                    if (canShare)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);
                                // An empty description happens when the item has neither title nor
                                // URI; the app name then stands in.
                                if (text.length() == 0)
                                {
                                    String app = ActivityUtils.getAppName(this, appId);
                                    text = getString(R.string.listening_to, app);
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(Podcast_1609586879_75b10721b2.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Podcast_1609586879_75b10721b2.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                default:
                {
                    // Playback and cache actions are handled here; some of them set startIntent,
                    // which is sent to the service after the switch.
                    int groupId = item.getGroupId();
                    Intent startIntent = null;

                    switch (groupId)
                    {
                        case GROUP_PLAY:
                            playTrack(index);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;

                        case GROUP_PAUSE:
                        {
                            boolean serviceAvailable = (audioService != null) ? true : false;
                            boolean playlistAvailable = (playlist != null) ? true : false;
                            if (serviceAvailable && playlistAvailable)
                            {
                                // Pause only applies when the service holds this playlist and this
                                // row is its current track; otherwise no intent is sent.
                                boolean hasCurrentTrackSelected = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) ? true : false;
                                if (hasCurrentTrackSelected)
                                {
                                    // Send pause message to service.
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                }
                            }
                            break;
                        }

                        case GROUP_STOP:
                        {
                            boolean serviceAvailable = (audioService != null) ? true : false;
                            boolean playlistAvailable = (playlist != null) ? true : false;
                            if (serviceAvailable && playlistAvailable)
                            {
                                // Stop follows the same rule as pause: only the current track of
                                // the loaded playlist is stopped.
                                boolean hasCurrentTrackSelected = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) ? true : false;
                                if (hasCurrentTrackSelected)
                                {
                                    // Send stop message to service.
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                }
                            }
                            break;
                        }

                        case GROUP_REWIND:
                        {
                            boolean isDownloadedFile = false;
                            boolean serviceAvailable = (audioService != null) ? true : false;
                            boolean playlistAvailable = (playlist != null) ? true : false;
                            if (serviceAvailable && playlistAvailable)
                            {
                                // Rewinding the current track seeks the service to 0 and clears
                                // its saved progress; for any other track only the saved progress
                                // is cleared, and that needs a bound cache service.
                                boolean hasCurrentTrackSelected = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) ? true : false;
                                if (hasCurrentTrackSelected)
                                {
                                    audioService.playerType = 2;
                                    audioService.setActive(true);

                                    // Reset the seek position
                                    audioService.seekTo(0);

                                    if (cacheService != null)
                                        cacheService.setProgress(playlist.getUri(index), 0);

                                    isDownloadedFile = true;
                                }
                                else if (cacheService != null)
                                {
                                    // This file is not the current item in the service
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                    isDownloadedFile = true;
                                }

                                // Update the adapter if something changed
                                if (isDownloadedFile)
                                {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        }

                        case GROUP_DOWNLOAD:
                        {
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null)
                                {
                                    // Only remote, non-live items can be downloaded.
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) // streaming audio file
                                    {
                                        // A bound cache service downloads directly; otherwise the
                                        // request is sent to the cache service as a DOWNLOAD
                                        // intent with autoplay off.
                                        if (cacheService != null)
                                            cacheService.requestDownload(audioItem.uri, false);
                                        else
                                        {
                                            // Delegate the download to the service
                                            Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        case GROUP_CANCEL_DOWNLOAD:
                            if (playlist != null)
                            {
                                // Cancelling needs a bound cache service; without one the entry
                                // does nothing.
                                if (cacheService != null)
                                {
                                    AudioItem audioItem = playlist.getItem(index);
                                    if (audioItem != null)
                                        cacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;

                        case GROUP_DOWNLOAD_AND_PLAY:
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) // streaming audio file
                                    {
                                        // A fresh request code keeps this play PendingIntent
                                        // distinct from any earlier one, so the download triggers
                                        // playback of this track.
                                        int uid = RequestCodes.next();
                                        PendingIntent playIntent = buildPlayIntent(this, playlist, index, audioItem.title, uid);
                                        if (playIntent != null)
                                        {
                                            // The play intent is given to the cache service with
                                            // the download, directly when bound or as the
                                            // AUTOPLAY_INTENT extra of a DOWNLOAD intent
                                            // otherwise.
                                            if (cacheService != null)
                                                cacheService.download(audioItem.uri, false, true, playIntent);
                                            else
                                            {
                                                // Delegate the download to the service
                                                Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                                                downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", playIntent);
                                                startService(downloadIntent);
                                            }

                                            getAnalyticsEventName();
                                            getActivityTitleForAnalytics();
                                        }
                                        else
                                        {
                                            Toast.makeText(Podcast_1609586879_75b10721b2.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            break;

                        // Stream uses the same path as play, so the service decides from the
                        // item's URI how to play it.
                        case GROUP_STREAM:
                            playTrack(index);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;

                        case GROUP_DELETE:
                            {
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(index);
                                    if (audioItem != null)
                                    {
                                        // Without a bound cache service, the deletion is sent as a
                                        // DELETE intent; the DELETED broadcast then shows the
                                        // toast when the file belongs to this playlist.
                                        if (cacheService == null)
                                        {
                                            // Delegate the delete to the service
                                            Intent deleteIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                                            startService(deleteIntent);
                                        }
                                        else
                                            cacheService.deleteCache(audioItem.uri);
                                    }
                                }
                            }
                            break;

                        default:
                            // An unknown group returns the superclass's answer directly, skipping
                            // the startIntent step.
                            return super.onContextItemSelected(item);
                    }

                    if (startIntent != null)
                    {
                        startService(startIntent);
                    }
                    break;
                }
            }
        }
        else
        {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1609586879_75b10721b2_activity_title);

        // The layout set by setContentView must contain this RecyclerView; later handlers use it
        // without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
            appId = ActivityUtils.getAppId(this);

        // Restore previous state
        boolean refreshTrack = false;
        // On recreation the track info state is restored, and refreshTrack records whether the
        // info dialog was showing or a fetch was pending.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refreshTrack = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                refreshTrack = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription= savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown again in the title view.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // The expandable flag is restored here and recomputed below only when no load is
            // already under way.
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
            // Only an auto-play not yet attempted is carried over; the intent extra is not read
            // again, so a recreated screen does not restart the track.
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        // Startup code
        Intent myIntent = getIntent();
        // The intent's auto-play request is read only on a fresh start; a recreated screen uses
        // the value saved in its bundle.
        if (myIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);
            myIntent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayFirst is cleared on every creation, so only an explicit track index can trigger
        // auto-play.
        autoPlayFirst = false;

        // Set up initial playlist
        boolean isLoading = Podcast_1609586879_75b10721b2_PlaylistManager.isLoading(this);
        // When the manager is not already loading, an expandable playlist is requested from the
        // saved file; otherwise a static playlist is built from the resource arrays right here.
        if (!isLoading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609586879_75b10721b2_track_types, R.array.Podcast_1609586879_75b10721b2_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A normal start accepts a saved file up to one day old; while track info is
                // showing or pending, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !refreshTrack) ? MILLISECS_IN_A_DAY : 0L;
                startPlaylistLoad(maxAge);
            }
            else
            {
                // Initialize with default static playlist
                String titleKeys = "Podcast_1609586879_75b10721b2/podcast_playlist_3";
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = titleKeys;

                // The four resource arrays hold the files, titles, descriptions and types of the
                // tracks.
                Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Podcast_1609586879_75b10721b2_track_files, R.array.Podcast_1609586879_75b10721b2_track_titles, R.array.Podcast_1609586879_75b10721b2_track_descriptions, R.array.Podcast_1609586879_75b10721b2_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.episodeClass = "lk.buddhism.dharmadeshana." + "Podcast_1609586879_75b10721b2" + "_Episode";

                // No broadcast will follow for a static playlist, so the adapter is created
                // immediately.
                playlist = tracksBuilder.build();
                // Manually create the adapter
                refreshAdapter();
            }
        }
        else
        {
            // A load is already running, typically from before a rotation; the expandable flag is
            // recomputed only on a fresh start and otherwise comes from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609586879_75b10721b2_track_types, R.array.Podcast_1609586879_75b10721b2_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is still expanding, the refresh animation is resumed, or deferred
            // until the menu exists.
            if (Podcast_1609586879_75b10721b2_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        // The display rotation at creation time is kept in displayRotation.
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll view.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = alertDialogBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog by OK or by cancel clears the showing flag,
                                // so it is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running info task and forgets the
                // pending item; if no task is set, cancellation leaves the fields as they are.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(lk.buddhism.dharmadeshana.R.menu.podcast_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed from the menu
        // altogether.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(lk.buddhism.dharmadeshana.R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(lk.buddhism.dharmadeshana.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(lk.buddhism.dharmadeshana.R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a deferred animation request
        // is replayed once the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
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
        // Make sure async background task is stopped
        if (trackInfoTask != null)
        {
            // The info task is cancelled so its callback does not post dialog work to a destroyed
            // activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // The service reference is dropped here; onStop has already unbound it.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case lk.buddhism.dharmadeshana.R.id.goto_current_track:
            {
                boolean launched = false;
                // The episode screen opens only when the service holds this playlist and it has a
                // current index, the same rule onPrepareOptionsMenu uses to show this item.
                if (playlist != null && audioService != null)
                {
                    boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isLoaded && currentIndex != -1)
                    {
                        Intent intent = new Intent(this, Podcast_1609586879_75b10721b2_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1609586879_75b10721b2_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        launched = true;
                    }
                }

                if (!launched)
                {
                    int stringId = R.string.no_current_track;

                    Toast toast = android.widget.Toast.makeText(this, stringId, android.widget.Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding so the refreshed list can be
                // restored to the same row.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share:
            {
                String title = "";
                // With a current track, the service's now-playing text is used, and the "no track"
                // placeholder counts as empty; the track URI is appended after a space. For
                // example, "Talk" with URI "u" becomes the listening_to text for "Talk", then "
                // u".
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    title = audioService.getNowPlayingText();
                    if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))
                        title = "";
                    else
                        title = getString(R.string.listening_to, title);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (title.length() > 0)
                            title += " ";

                        title += item2.uri;
                    }
                }
                else if (playlist != null)
                {
                    // Without a service track, the playlist's current item is described instead,
                    // if there is one.
                    if (playlist.getCurrentIndex() != -1)
                        title = buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty text falls back to the listening_to string filled with the app name.
                if (title.length() == 0)
                {
                    String app = ActivityUtils.getAppName(this, appId);
                    title = getString(R.string.listening_to, app);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // The shuffle entries are reported as not handled and are passed to the
                // superclass.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // The repeat entries need a playlist, and set the mode without a toast by passing
                // a null message.
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.preferences:
            {
                // Launch Preferences Activity
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        // Items not handled here are offered to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Remember list position when leaving
        saveScrollPosition();

        // configChanging is reset on every pause.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Each section is shown with its heading and divider when its text is non-empty,
                // and all three views are hidden otherwise.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (text != null)
                            text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if ((trackArtist != null) && (trackArtist.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackAlbum != null) && (trackAlbum.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Wait for text to be set then restore the scroll position
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // The scroll is posted so it runs after the text has been laid
                                    // out; scrolling right after setText would use the old height.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // The pending item decides which fetch runs: stream metadata for live streams,
                // asset metadata for bundled files, and stream metadata for other URIs; every
                // completion ends in showTrackInfo, which removes this dialog.
                final AudioItem audioItem2 = pendingTrackItem;
                if (audioItem2 != null)
                {
                    if (audioItem2.type.isLiveStream())
                    {
                        // Initiate the 'get live stream metadata' task and show a dialog
                        // on completion.
                        if (isNewTrack(audioItem2.uri))
                        {
                            pendingTrackItem = audioItem2;
                            StreamInfoTask2.DownloadListener listener2 = new StreamInfoTask2.DownloadListener()
                            {
                                @Override
                                public void onResult(DownloadResult result)
                                {
                                    showTrackInfo(audioItem2, result);
                                }
                            };

                            StreamInfoTask2 task = new StreamInfoTask2(listener2);
                            // The task is stored so cancelling the progress dialog or destroying
                            // the activity can stop it.
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem2.uri});
                        }
                        else
                        {
                            // Skip the download, show a basic info dialog
                            showTrackInfo(audioItem2, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        // Initiate the 'get audio metadata' task and show a dialog
                        // on completion.
                        pendingTrackItem = audioItem2;
                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo result)
                            {
                                showTrackInfo(audioItem2, DownloadResult.empty());
                            }
                        };

                        if (audioItem2.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try
                            {
                                String name = audioItem2.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "talks" and URI "a.mp3" open "talks/a.mp3".
                                if (folder != null && !"".equals(folder))
                                {
                                    name = folder + "/" + name;
                                }

                                // openFd throws an IOException when the asset cannot be opened as
                                // a file descriptor, which is handled below.
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // Give up, failed to open the asset
                                trackInfoTask = null;
                                // On failure the task and pending item are dropped and the basic
                                // dialog is posted in place of the metadata.
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            showTrackInfo(audioItem2, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem2.uri});
                        }
                    }
                }
                else
                {
                    // Remove the progress dialog
                    if (handler != null)
                    {
                        // With no pending item, for example after a cancelled fetch, the progress
                        // dialog is simply removed.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Show "Go to current track" only when the playlist has a playing track
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isLoaded && currentIndex != -1)
                    visible = true;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_REQUEST_CODE:
            {
                // An empty results array, as when the request is interrupted, counts as denied;
                // only the first result is checked because one permission was asked for.
                boolean permissionGranted = (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (permissionGranted)
                {
                    startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_REQUEST_CODE:
            {
                boolean permissionGranted = (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (permissionGranted)
                {
                    startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_REQUEST_CODE:
            {
                boolean permissionGranted = (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (permissionGranted)
                {
                    startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared for every code, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After a restart, only expandable playlists are reloaded: an EXPANDED status triggers a
        // new expansion and a SAVED status a load of the saved file.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Podcast_1609586879_75b10721b2_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Trigger expanding the playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(MILLISECS_IN_A_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Signal that the activity is entering changed configuration state
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The superclass saves first, then the track info fields and flags read back by onCreate
        // are added.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean(EXPANDABLE_KEY, playlistExpandable);
        // A not-yet-consumed auto-play request survives recreation; a consumed one is saved as -1.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The play mode preference is read on every start.
        playbackSource = PodcastPreferences.getPlayMode(this);

        // Re-connect the audio service with the activity
        if (!audioBound && !audioBindPending)
        {
            // The bind is requested only when neither bound nor pending, and it creates the
            // service if needed.
            audioBindPending = true;

            Intent bindIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Re-connect the cache service with the activity
        if (!cacheBound && !cacheBindPending)
        {
            cacheBindPending = true;

            Intent bindIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(bindIntent);
            bindService(bindIntent, cacheConnection, (Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT));
        }
        else if (cacheBound && cacheService != null)
        {
            // If still bound from before, the cache files are switched and loaded again, which
            // also triggers a sync through the LOADED broadcast.
            cacheService.switchTo(DEFAULT_CACHE_FILENAME);
            cacheService.loadIfNotFound(CACHE_FILENAME);
        }

        //region Cache Broadcast Receiver
        if (cacheReceiver == null)
        {
            // Audio Cache Service actions
            IntentFilter cacheIntentFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            // Each receiver is registered only when its field is null, so a repeated onStart
            // without onStop does not register it twice.
            cacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
        }
        //endregion

        //region Audio Broadcast Receiver
        if (audioReceiver == null)
        {
            // Audio service actions
            IntentFilter audioIntentFilter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            audioIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
        }
        //endregion

        //region Set Ringtone Broadcast Receiver
        if (ringtoneReceiver == null)
        {
            // Set Ringtone Service actions
            IntentFilter audioIntentFilter = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");

            audioIntentFilter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
            audioIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, audioIntentFilter);
        }
        //endregion

        //region Playlist Manager Broadcast Receiver
        if (playlistReceiver == null)
        {
            // PlaylistManager service actions
            IntentFilter pmIntentFilter = new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmIntentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmIntentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmIntentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmIntentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609586879_75b10721b2.PlaylistManager.broadcast.ERROR");
            pmIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, pmIntentFilter);
        }
        //endregion
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast_1609586879_75b10721b2_PlaylistManager.isSaving(this))
        {
            // Expandable playlists are saved on every stop unless the manager is already saving.
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null)
        {
            // Cancelled so a long sync ends early. The task works on its own copy of the cache
            // service reference, so clearing the field below does not affect it.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (audioBound || audioBindPending)
        {
            // Both flags are cleared, so the next onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }

        // Clear the adapter's cache source
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter stops using the cache service before it is unbound, so rows are not drawn
        // with a service that is going away.
        if (adapter != null)
            ((PlaylistAdapter)adapter).setCacheService((AudioCacheContract) null);

        // Save cache
        AudioCacheService.requestSave(this, cacheService);

        // Unbind from the audio cache service
        if (cacheBound || cacheBindPending)
        {
           // requestSave has been handed the service reference before it is cleared here.
           unbindService(cacheConnection);
           cacheBound = false;
           cacheBindPending = false;
           cacheService = null;
        }

        if (cacheReceiver != null)
        {
            // Each receiver is unregistered and nulled, so onStart registers a fresh one.
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Stop & release audio broadcast receivers
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Stop & release ringtone broadcast receivers
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop & release playlist broadcast receivers
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        // Clearing the seek bar also ends the progress updater's chain, which only reschedules
        // while the seek bar is set.
        seekBar = null;

        // Stopping the animation also clears the deferred-start flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int swatchState)
    {
        // -1 is treated as "no colour" and keeps the previous toolbar colour.
        if (rgbColor != -1)
        {
            toolbarColor = rgbColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the RecyclerView and the ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
    //endregion
}
