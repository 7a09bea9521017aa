/*
 * Shows a podcast episode list in a RecyclerView and drives playback, download, sharing and
 * ringtone actions for it through two bound services, an audio playback service and an audio cache
 * service. The playlist either comes from the playlist-manager service, loaded from a saved JSON
 * file or expanded from resource arrays with the result arriving as a local broadcast, or, when it
 * is not expandable, is built directly from resource arrays in onCreate. Both services are bound
 * in onStart and released in onStop, together with four local broadcast receivers. The connection
 * callbacks settle which playlist instance the playback service uses, attach the cache service to
 * the adapter and start a background task that reconciles each item's cache state. Context-menu
 * and toolbar actions become service intents, permission prompts or share intents, while the
 * track-info dialogs fetch stream or file details asynchronously and survive recreation through
 * the saved instance state.
 */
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
import android.media.RingtoneManager;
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
 * Acts as the adapter's item-click and context-menu listener and as the click handler for the
 * transport and mode buttons; all three roles read the same playlist field, which can be replaced
 * at any time by a manager broadcast or a service connection.
 */
public class Podcast_1609616200_239d317f2e extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{

    /**
     * Path given to every PlaylistExpander this class builds, in onCreate and in expandPlaylist,
     * so a list built directly and a list expanded by the manager carry the same key.
     */
    private static final String PlaylistCacheKey = "Podcast_1609616200_239d317f2e/podcast_playlist_9";
    /**
     * File name shared by the load, expand and save requests to the playlist manager and by the
     * nested load intent inside each play intent; unlike the cache key it is package-private.
     */
    static final String PlaylistFilename = "Podcast_1609616200_239d317f2e_playlist.json";
    
    /*---------------------------------*
     * Constants and enums
     *---------------------------------*/
    
    private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
    /**
     * Bundle key for the item whose details were being fetched; it is written only when such an
     * item exists, so its absence on restore means no fetch was pending.
     */
    private static final String GettingTrackInfoKey = "GettingTrackInfo";
    /**
     * Bundle key under which lastBadHtml is kept across recreation, so a stream URL already known
     * to lack a status page is not queried again after rotation.
     */
    private static final String LastBad7HtmlKey = "LastBad7Html";
    /**
     * These keys, through the description key, hold the text sections of the track-info dialog so
     * onPrepareDialog can refill a dialog that the framework reopens after recreation.
     */
    private static final String TrackInfoTitleKey = "TrackInfoTitle";
    private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String TrackInfoArtistKey = "TrackInfoArtist";
    private static final String TrackInfoYearKey = "TrackInfoYear";
    private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
    /**
     * Written only while the info dialog is showing and its view exists; onCreate reads it with a
     * default of 0, which puts a restored dialog back at the top.
     */
    private static final String TrackInfoScrollYKey = "TrackInfoScrollY";
    
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * retries the ringtone action stored in the pending fields.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * Ids of the two framework-managed dialogs; onCreateDialog builds each once and
     * onPrepareDialog fills or starts work for it on every showing.
     */
    private static final int DIALOG_VIEW_ID_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Preference key under which setRepeatMode stores the repeat mode as the enum constant's name.
     */
    private static final String SAVEDSTATE_REPEAT_MODE = "REPEAT_MODE";
    
    /*---------------------------------*
     * Instance variables
     *---------------------------------*/
    
    private static NavigationHelper navigationHelper = new NavigationHelper();
    
    /**
     * Set in onCreate; all four receivers are registered in onStart and unregistered in onStop
     * through it, so the broadcasts they receive stay within the process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Item whose details the progress dialog is fetching; set before showDialog, read by
     * onPrepareDialog, and cleared when a result arrives, when the dialog is cancelled or when the
     * activity is destroyed.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from the stream-info listener's status callback and read by hasNewBadHtml; volatile
     * so a write made on any thread is visible to the UI thread's next read.
     */
    volatile String lastBadHtml;
    
    /**
     * Last text put into the track title view; saved and restored so a playback error message
     * survives recreation.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist the manager has to expand; it gates
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the playback service exist; onCreate
     * resets it, and each attempt clears it.
     */
    private boolean playFirstPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, and again when the refresh item was removed; the
     * spinner methods then only record or clear the refreshing flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh began before the menu existed, so onCreateOptionsMenu can start the
     * spinner later; saved across recreation so the spinner comes back after rotation.
     */
    private boolean refreshing;
    /**
     * Whether the refresh item stays in the options menu; set from playlistExpandable, so a list
     * built directly from resources has no refresh action.
     */
    private boolean needRefreshAction;
    
    /**
     * True while the track-info dialog is up; cleared by its OK and cancel handlers and saved so a
     * recreated activity reopens it with the same content.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Obtained through the binder's service reference on connect and set to null in onDestroy;
     * nearly every use null-checks it because clicks and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    /**
     * playbackBound is set only by the connection callback; playbackBindRequested keeps onStart
     * from binding again while a bind is pending, and onStop unbinds when either flag is set.
     */
    private boolean playbackBound = false;
    private boolean playbackBindRequested = false;
    
    /**
     * Null until the cache service connects and again after onStop; download and delete actions
     * fall back to intents to the cache service when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * The list shown by the adapter; it is replaced wholesale by manager broadcasts, or by the
     * service's own instance when the service already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Latest reconciliation task; both connect callbacks and the cache LOADED broadcast start a
     * new one, and onStop cancels the current one.
     */
    private CacheStatusTask cacheStatusTask;
    private AudioCacheContract cacheSource;
    
    private SeekBar seekBar;
    /**
     * Looked up lazily by the progress updater, the position broadcast and the blink timer, all of
     * which tolerate its absence.
     */
    private TextView currentTimeView;
    /**
     * Cached lookup of the title view; cleared after starting playback and in onStop so the next
     * setTrackTitle finds the view again.
     */
    private TextView trackTitleView;
    private View trackInfoView;
    
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    private int toolbarSwatch;
    /**
     * -1 means not yet set; onCreate fills it once from ActivityUtils, and it is passed along when
     * building the fallback share text.
     */
    int accentColor = -1;
    
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    
    /**
     * One toast reused by setRepeatMode, so consecutive repeat-mode messages update the same toast
     * instead of creating new ones.
     */
    private Toast toast = null;
    
    private int unsetValueA = -536870913;
    private int unsetValueB = -536870913;
    
    /**
     * The ringtone action (1 ringtone, 2 notification, 3 alarm) and item index waiting on a
     * permission; -1 means nothing is pending. They carry the request into onActivityResult and
     * onRequestPermissionsResult and are reset on every path that ends the request.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    
    /**
     * Gate the ringtone, notification and alarm context-menu groups; when false, the matching
     * selection does nothing but is still reported as handled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Controls both the Share entry added to the context menu and the handler for that entry.
     */
    private boolean shareEnabled = true;
    
    /**
     * Static, so its value is shared by all instances of this screen; gates the download entries
     * in the context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of pinning it.
     */
    private boolean showShareAction = true;
    
    /**
     * Flipped on each blink tick so the current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation recorded at the end of onCreate; stays -1 if no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index to play once playlist and service are ready; -1 means none. It comes from the
     * start intent on a fresh launch or from the bundle on recreation, and goes back to -1 after
     * one attempt.
     */
    private int autoPlayTrack = -1;
    
    /**
     * When both the playlist and the service are present, this callback settles which playlist
     * instance the service uses, restarts cache reconciliation and then performs any pending
     * autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service read from its reference; if that
            // yields null, the playlist block below is skipped because audioService is checked.
            Podcast_1609616200_239d317f2e.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Podcast_1609616200_239d317f2e.this.playbackBound = true;
            
            // If we had been waiting for the service to bind in order to update the playlist, do it now.
            if ((playlist != null) && (audioService != null))
            {
                // An empty or missing service playlist means nothing is queued, so this screen's
                // list is installed; a different non-empty playlist is left in place and only the
                // menu is refreshed.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // Service doesn't have a playlist. Put ours into the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else
                {
                    // Service has a playlist; use it if it is ours.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Service has our playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // Adopting the service's instance keeps its current index and playback
                        // state, so the adapter is pointed at that same instance to show them.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // Cache states depend on which item the service is playing, so they are checked
                // again now that the service is known.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null)
                    cacheStatusTask.execute();
                
                // A requested track starts only when the service is stopped, or paused on another
                // playlist. Example: autoPlayTrack 3 while the service is paused in this same list
                // leaves playback paused and simply clears the request.
                if (autoPlayTrack >= 0)
                {
                    boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (isPlayingThisList == false)))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    // The first-track request does not check the service state, unlike the path in
                    // updateAdapter.
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            
            // Rebuilds the options menu so the go-to-current-track item reflects the newly known
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            Podcast_1609616200_239d317f2e.this.playbackBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Podcast_1609616200_239d317f2e.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Podcast_1609616200_239d317f2e.this.cacheServiceBound = true;
            
            // Service connected. Set up the cache database, then check the cache status of the items in the playlist asynchronously.
            cacheService.switchTo("audio_cache.dat");
            // switchTo selects the shared cache database and loadIfNotFound supplies this list's
            // own file; onStart repeats the pair when the service is already bound, and the LOADED
            // receiver reacts to either file name.
            cacheService.loadIfNotFound("Podcast_1609616200_239d317f2e_cache.dat");
            
            // The service is reactivated only when it already holds this screen's playlist.
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            // The adapter needs the cache service to show each row's cache state; onStop and a
            // disconnect detach it again.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(cacheService);

            // A fresh pass reconciles each item's cache entry now that the cache is available.
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null)
                cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Podcast_1609616200_239d317f2e.this.cacheServiceBound = false;
            Podcast_1609616200_239d317f2e.this.cacheSource = null;
            
            // The adapter stops using the cache on disconnect; cacheService itself keeps its
            // reference until onStop.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(null);
        }
    };
    
    /**
     * Each tick toggles the current-time label; nothing happens until the progress code has looked
     * that view up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Copies the service position into the seek bar and time label, then reschedules itself one
     * second later while the service is still playing, so the loop ends by itself once playback
     * pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentTime = audioService.getPosition();
                    // -1 means the service reports no position; the label then shows 0:00, while
                    // the bar is still given the raw value.
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        if (currentTimeView == null)
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.formatMillis(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        if (currentTimeView == null)
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }
                        
                    if (audioService.isPlaying() == true)
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /*---------------------------------*
     * Private instance methods
     *---------------------------------*/
    
    static PendingIntent createPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        // Wraps the play intent as a service PendingIntent; the caller's request code keeps it
        // distinct, since pending intents that differ only in extras would otherwise be matched as
        // the same one.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
        return pendingIntent;
    }
    
    /**
     * Builds a PLAY intent for AudioService that carries the track index, the player type, the
     * playlist id, the manager action prefix and an optional title, plus a nested pending intent
     * that asks the playlist manager to load PlaylistFilename.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
        // The playlist id extra is omitted when no playlist is given.
        if (playlist != null)
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1609616200_239d317f2e_PlaylistManager.getActionPrefix());
        
        // An empty title is treated like a missing one and not sent.
        if ((title != null) && !title.isEmpty())
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", title);
        
        Intent loadPlaylist = Podcast_1609616200_239d317f2e_PlaylistManager.createLoadIntent(context, PlaylistFilename);
        // RequestCodes.next gives the nested load intent its own request code, so it is not
        // matched with an earlier pending load intent.
        PendingIntent pendingPlaylistLoad = PendingIntent.getService(context, RequestCodes.next(), loadPlaylist, 0);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoad);
        return intent;
    }

    /**
     * Builds the share text for one item. Without a title it is the URL alone. With a title it is
     * the title, then any of artist, album and date in parentheses joined by ", ", then a space
     * and the URL. For example, a title "Talk" with artist "A" and album "B" gives "Talk (A, B) "
     * followed by the URL. A non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if ((title == null) || (title.length() <= 0))
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    description = item.uri;
            }
            else
            {
                description = title;
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                // Details are joined so commas appear only between present parts: artist and date
                // without album give "(A, date)", and a date alone gives "(date)".
                if (hasArtist || hasAlbum || hasDate)
                {
                    description += " (";
                    if (hasArtist)
                    {
                        description += artist;
                        if (hasAlbum)
                            description += ", " + album;
                        
                        if (hasDate)
                        {
                            // DateParser turns the stored string into a Date, which DateUtils
                            // renders as an abbreviated date in the device locale.
                            Date actualDate = DateParser.parse(date);
                            description += ", " + DateUtils.formatDateTime(this, actualDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        description += album;
                        if (hasDate)
                        {
                            Date actualDate = DateParser.parse(date);
                            description += ", " + DateUtils.formatDateTime(this, actualDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        Date actualDate = DateParser.parse(date);
                        description += DateUtils.formatDateTime(this, actualDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                }
                
                // The title is non-empty on this path, so exactly one space separates the text
                // from the URL.
                if (description.length() > 0)
                    description += " ";
                description += item.uri;
            }
        }
        // An empty result, from a null item or an item with neither title nor URL, is returned as
        // an empty string so each caller can substitute its own fallback.
        if (description.length() > 0)
            description = getString(R.string.listening_to, description);
        return description;
    }    
    
    /**
     * Runs the ringtone action for requestCode (1 ringtone, 2 notification, 3 alarm) on the item
     * at index once storage write permission is held; otherwise it stores the pair and asks for
     * the permission, and onRequestPermissionsResult finishes the work.
     */
    private void setRingtoneWithPermission(int requestCode, int index)
    {    
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the user has declined before, an explanation dialog comes first; OK repeats the
            // request with the stored code, while cancel or dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Try again
                            ActivityCompat.requestPermissions(Podcast_1609616200_239d317f2e.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // An unknown request code sets nothing, but the pending pair is still cleared.
            switch (requestCode)
            {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
                
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
                
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared after the direct call so a later permission result cannot act on stale
            // values.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file with the given maximum age
     * in milliseconds; the outcome is handled by PlaylistManagerReceiver, where NOT_LOADED falls
     * back to expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.action.LOAD", null, this, Podcast_1609616200_239d317f2e_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    
    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal with the back key or an outside tap.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show()
        ;
    }
    
    
    /**
     * Completes a track-info fetch: the task and pending item are cleared at once, then on the UI
     * thread the progress dialog is removed, the dialog fields are filled and the info dialog is
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(Podcast_1609616200_239d317f2e.DIALOG_GETTING_TRACK_INFO);
                    
                    // Stream metadata goes into the shoutcast section; the other details are cleared.
                    String newLine = System.getProperty("line.separator");
                    
                    // The comparison is by reference, so only the object returned by empty() is
                    // skipped; a null result, passed after an asset fails to open, takes the same
                    // branch.
                    if ((result != null) && (result != DownloadResult.empty()))
                    {
                        // When the stream reports a song, the title becomes the item title, a
                        // blank line and the song. Example: item "Live" and song "Talk 5" give
                        // "Live", two line separators, then "Talk 5".
                        trackInfoTitle = result.getSongTitle();
                        if (trackInfoTitle.length() <= 0)
                            trackInfoTitle = item.title;
                        else
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        
                        // A nonzero online flag selects the online text; the following lines give
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the title, the stream status and the description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    
                    // A new result starts at the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Podcast_1609616200_239d317f2e.DIALOG_VIEW_ID_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL other than the one last recorded as lacking a status page;
     * onPrepareDialog queries a live stream only when this is true.
     */
    private boolean hasNewBadHtml(String html)
    {
        return ((html != null) && (html.equals(lastBadHtml) == false));
    }    
    
    /**
     * Applies the mode to the service and to the playlist, persists its name, and shows a toast
     * only for a non-empty message; the options-menu items pass null, so they change the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        
        // commit writes synchronously, so the stored mode is on disk when the method returns.
        SharedPreferences prefs = getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(SAVEDSTATE_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
            
        if ((message != null) && (message.length() > 0))
        {
            if (message != null && (message.length() > 0))
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }           
        }
    }
    
    /**
     * The text is recorded even when the view is missing, so onSaveInstanceState still saves it.
     */
    private void setTrackTitle(String t)
    {
        statusText = t;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(t);
    }
    
    /**
     * Used when the app may not change system settings: stores the action and item, then offers to
     * open the system screen for this package; onActivityResult, matched by
     * REQUEST_WRITE_SETTINGS, continues once access is granted.
     */
    private void requestSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI points the system screen at this app's own entry.
                    intent.setData(Uri.parse("package:" + "lk.buddhism.dharmadeshana"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        );
    }
    
    /**
     * Selects the index in the playlist, hands the playlist to the service and sends the service's
     * play action; a saved cache progress becomes a seek offset so the track resumes where it was
     * left.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is read through the adapter, so nothing plays before updateAdapter has attached
        // one, and a missing item or service makes the call a no-op apart from the index change.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);
        
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", index);
            
            if (cacheService != null)
            {
                // A value below 0 means no saved position and no seek extra is sent. Example:
                // progress 90000 adds SEEK_TO 90000.
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0)
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekTo);
            }
            
            startService(intent);

            // Forces the next setTrackTitle to look the view up again.
            trackTitleView = null;
            
            // When not yet bound, binds with the same intent and sets the request flag so onStop
            // unbinds it.
            if (playbackBound == false)
            {
                playbackBindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }

    }    
    
    /**
     * Checks every precondition before handing the item and the playlist folder to
     * SetRingtoneService: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for the ringtone type a phone device. Each failure is reported with a toast.
     */
    private void setRingtone(int position, int type)
    {
        if (isExternalStorageMounted() == true)
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                
                if (item != null)
                {
                    if (item.type.isLiveStream() == true)
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if ((isPhoneDevice() == false) && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }        
    }
    
    /**
     * Registered for the ringtone service's success and error broadcasts; both are acknowledged
     * without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
        
            if ("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET".equals(action) == true)
            {
                // No action needed.
            }
            else if ("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR".equals(action) == true)
            {
                // No action needed.
            }
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display string for the toasts; any other value throws
     * IllegalArgumentException, and setRingtone is only called with the three handled types.
     */
    private String getRingtoneTypeName(int type)
    {
        int resource = -1;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resource = R.string.ringtone;
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            resource = R.string.notification_sound;
            break;
            
        case RingtoneManager.TYPE_ALARM:
            resource = R.string.alarm_sound;
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resource);
    }    

    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1609616200_239d317f2e_activity_title);
    }
    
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
    
    @Override
    public String[] getParentClassNamesArray()
    {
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
        // Delegates to the shared static NavigationHelper with the "material" style name.
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Builds a playlist from an expander with only the key, source, modes and episode class set,
     * stores it as the manager's current playlist, then asks the manager to expand it from the
     * four resource arrays and save the result. The new list arrives with the EXPANDED broadcast,
     * which also stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1609616200_239d317f2e_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PlaylistCacheKey;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleState();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e_Episode";
        Podcast_1609616200_239d317f2e_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1609616200_239d317f2e_track_files);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1609616200_239d317f2e_track_titles);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1609616200_239d317f2e_track_descriptions);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1609616200_239d317f2e_track_types);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", PlaylistFilename);
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save the list again.
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or defers it through the refreshing flag when the menu is not
        // built yet.
        showRefreshSpinner();
    }
    
    /**
     * Creates the adapter on first use or pushes the new playlist and cache service into the
     * existing one, restores the saved scroll row, then applies any pending autoplay request.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;
        
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1609616200_239d317f2e);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                // A null cache service is not pushed, so the adapter keeps its cache service until
                // onStop or a disconnect clears it.
                if (cacheService != null)
                    adapter.setCacheService(cacheService);
            }
        }
        
        // The saved row is restored on every update, including after a refresh, because
        // savePlaybackState runs before each expansion.
        restoreScrollPosition();
        
        // Check whether to start playing immediately
        if ((playlist != null) && (audioService != null))
        {
            // Playback starts only if the service is stopped, or paused on a different list.
            // Example: with the service playing another list, nothing starts, yet the request is
            // still consumed.
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (isPlayingThisList == false)))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (playFirstPending)
            {
                boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (isPlayingThisList == false)))
                    playTrack(0);
            }
            else
                return;

            playFirstPending = false;
        }
    }
    
    private Playlist.ShuffleMode getShuffleState()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }    
    
    /**
     * Reads the first fully visible row saved by savePlaybackState from this activity's private
     * preferences, defaulting to row 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }        
    }    
    
    /**
     * Runs on pause and before a refresh; stores the first completely visible row, with 0 when no
     * row is fully visible, plus the playlist's playback state name and current index.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds this screen's playlist; the receivers and the prev and
     * next buttons use it to choose between the service and the local index.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean canWriteSettings()
    {
        // Below API 23 changing system settings needs no runtime grant, so the check reports true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }
    
    /**
     * Replaces the reference with a new pass; an earlier pass is not cancelled and may still
     * finish.
     */
    private void startCacheStatusTask()
    {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null)
            cacheStatusTask.execute();        
    }
    
    private boolean isPhoneDevice()
    {
        // A missing telephony service counts as a phone, so only a device reporting
        // PHONE_TYPE_NONE is refused the ringtone type.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private static boolean isExternalStorageMounted()
    {
        // Storage counts as available only in the fully mounted, writable state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }    
    
    /**
     * With the menu item present the action view is expanded at once and the flag cleared, so a
     * later menu rebuild does not restart it; otherwise the flag defers the spinner to
     * onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        }
        else
            refreshing = true;
    }
    
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Clearing the flag also cancels a spinner requested before the menu existed.
        refreshing = false;
    }

    
    /**
     * Publishes the in-memory playlist as the manager's current one and asks the manager to write
     * it to PlaylistFilename.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.action.SAVE", null, this, Podcast_1609616200_239d317f2e_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", PlaylistFilename);
        Podcast_1609616200_239d317f2e_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }    
    
    // Takes over the service's current track and state when the service plays the same playlist, then hands the playlist to the service.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service list does not match the current one but is the same list as the
                // new one, the new list takes the service's current track.
                if (servicePlaylist.matches((Object)playlist) == false)
                {
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
                        return;
                    
                    // The service's index is used when it still points at the service's current
                    // item; otherwise the item is searched for, first as an object, then by URI.
                    // Example: index 4 holding a different item triggers the search, and if
                    // nothing is found the index stays -1.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((serviceTrackIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()) == false))
                    {
                        AudioItem serviceTrackItem = audioService.getCurrentItem();
                        serviceTrackIndex = -1;
                        if (serviceTrackItem != null)
                        {
                            serviceTrackIndex = newPlaylist.indexOf(serviceTrackItem);
                            if (serviceTrackIndex == -1)
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceTrackItem.uri);
                        }
                    }
                    
                    // An invalid index, such as -1 after a failed search, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(serviceTrackIndex) == true)
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                }
                // Whenever the service holds any playlist, the new list copies its playback state,
                // which the context menu reads later.
                newPlaylist.playbackState = audioService.getState();
            }

            // With no service playlist, or one matching the current list, the new list is
            // installed in the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    
    private boolean canDownload(String url)
    {
        CacheItem.CacheState state;
        // Offers a download unless the cache reports the URL queued, downloading, downloaded or
        // playing; without the cache service it is false.
        return (cacheService != null)
            && ((state = cacheService.getStatus(url)) != CacheItem.CacheState.QUEUED)
            && (state != CacheItem.CacheState.DOWNLOADING)
            && (state != CacheItem.CacheState.DOWNLOADED)
            && (state != CacheItem.CacheState.PLAYING);
    }
    
    private boolean canCancelDownload(String url)
    {
        // Cancellation is offered only while the URL is downloading.
        return (cacheService != null) && (cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
    }
    
    private boolean canStream(String url)
    {
        CacheItem.CacheState state;
        // Like canDownload, except that a queued item may be streamed while one already streaming
        // may not.
        return (cacheService != null)
            && ((state = cacheService.getStatus(url)) != CacheItem.CacheState.STREAMING)
            && (state != CacheItem.CacheState.DOWNLOADING)
            && (state != CacheItem.CacheState.DOWNLOADED)
            && (state != CacheItem.CacheState.PLAYING);
    }
    
    
    /*---------------------------------*
     * Public instance methods
     *---------------------------------*/
    
    
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        
        Intent intent = new Intent(this, Podcast_1609616200_239d317f2e_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task's back stack instead of stacking
        // a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen receives the playlist through the manager's static current playlist;
        // the intent carries only the index.
        Podcast_1609616200_239d317f2e_PlaylistManager.setCurrentPlaylist(playlist);
        // Launching is handed to AdManager together with an IntentLauncher wrapping the episode
        // intent.
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }    

    /**
     * Builds the per-row menu; each entry's group id selects the action in onContextItemSelected
     * and its item id carries the row position.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position) == true))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null)
            {
                // Remote items that are not local and not yet cached get download, cancel and
                // stream entries; local or cached items get play, pause, stop, rewind and delete
                // entries instead.
                if ((item != null) && item.isRemote() && (item.isLocalFile() == false) && (cacheService.hasFile(item.uri) == false))
                {
                    if (downloadEnabled == true)
                    {
                        if (canDownload(item.uri) == true)
                        {
                            // Download-and-play is hidden while the item is already streaming,
                            // leaving plain download.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (canCancelDownload(item.uri) == true)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    
                    if (canStream(item.uri) == true)
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    
                    boolean isCurrentAudio = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = false;
                    if (isCurrentAudio == true)
                        isCurrentTrack = playlist.isCurrentIndex(position);
                    // This branch reads the live service state for pause and stop, while the other
                    // branch reads the playlist's stored playbackState.
                    if (isCurrentTrack && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind appears for the current track once its position is past 0, or for
                        // any other row when the cache holds saved progress for it.
                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else
                {
                    boolean isCurrentAudio = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = false;

                    if (isCurrentAudio == true)
                        isCurrentTrack = playlist.isCurrentIndex(position);

                    AudioService.PlaybackState playlistState = playlist.playbackState;
                    // Play is offered on every row except the current one while its stored state
                    // is Playing.
                    if ((isCurrentTrack == false) || (playlistState != AudioService.PlaybackState.Playing))
                        menu.add(15, position, 0, R.string.audio_context_menu_play);

                    if (isCurrentTrack)
                    {
                        if ((playlistState == AudioService.PlaybackState.Playing) || (playlistState == AudioService.PlaybackState.Preparing))
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);

                        if (playlistState != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    
                    if ((item != null) && cacheService.hasFile(item.uri))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }

            // Sharing is added for any valid row, whether or not the cache service is bound.
            if (shareEnabled == true)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the write-settings screen, a granted request retries the pending ringtone action
        // through the storage-permission path; a refusal drops it.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play reinstalls this playlist in the service and starts it at the current index, or
            // at 0 without a playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // Prev and next go to the service when it plays this list; otherwise they only move
            // the local index and redraw the rows, without starting playback.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleState() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap advances the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
            // missing playlist or mode counts as OFF.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
                
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;
                
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
                
            default:
                break;
            }
        }
    }
    
    /**
     * Dispatches on the group id set in populateContextMenu, using the item id as the playlist
     * index; an item id of -1 and unknown groups go to the superclass, and handled groups return
     * true even when nothing ran.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        
        int groupId = item.getGroupId();
        
        // Group 6 stores the item and opens the progress dialog, whose onPrepareDialog starts the
        // fetch.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    gettingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        
        Intent intent = null;

        switch (groupId)
        {
        case 1:
            // Each ringtone group first needs system-settings write access, then storage
            // permission; the request code 1, 2 or 3 selects the ringtone type through both
            // permission paths.
            if (canSetRingtone == true)
            {
                if (canWriteSettings() == true)
                    setRingtoneWithPermission(1, itemId);
                else
                    requestSettingsPermission(1, itemId);
            }
            break;
            
        case 2:
            if (canSetNotification == true)
            {
                if (canWriteSettings() == true)
                    setRingtoneWithPermission(2, itemId);
                else
                    requestSettingsPermission(2, itemId);
            }
            break;
            
        case 3:
            if (canSetAlarm == true)
            {
                if (canWriteSettings() == true)
                    setRingtoneWithPermission(3, itemId);
                else
                    requestSettingsPermission(3, itemId);
            }
            break;           
            
        case 4:
            if (shareEnabled == true)
            {
                AudioItem audioItem = null;
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        String message = describeTrack(audioItem);
                        // An item that yields no description is shared as the listening_to text
                        // filled with the app name.
                        if (message.length() == 0)
                            message += getString(R.string.listening_to, ActivityUtils.getAppName(this, accentColor));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                

                if (intent != null)
                    startActivity(intent);
            }
            break;
            
        case 11:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if ((audioItem != null) && (audioItem.isRemote() == true) && (audioItem.type.isLiveStream() == false))
                {
                    // A fresh request code keeps each autoplay PendingIntent distinct, so two
                    // queued downloads do not share one play intent.
                    int requestCode = RequestCodes.next();
                    PendingIntent autoPlay = createPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                    if (autoPlay != null)
                    {
                        // With the cache bound the download is requested directly; otherwise a
                        // DOWNLOAD intent carries the same URI and autoplay intent to the cache
                        // service.
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, true, autoPlay);
                        else
                        {
                            intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", autoPlay);
                            startService(intent);
                        }
                        
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;
            
        case 12:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if ((audioItem != null) && (audioItem.isRemote() == true) && (audioItem.type.isLiveStream() == false))
                {
                    // Plain download works the same way without the autoplay intent.
                    if (cacheService != null)
                        cacheService.requestDownload(audioItem.uri, false);
                    else
                    {
                        intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
            
        case 13:
            if ((playlist != null) && (cacheService != null))
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                    cacheService.cancelDownload(audioItem.uri);
            }
            break;
            
        case 14:
        case 15:
            // Stream and play share playTrack, which resumes from saved cache progress.
            playTrack(itemId);
            
            getEventName();
            getActivityTitleForAnalytics();
            break;
            
        case 16:
            // Pause and stop act only on the current track of this playlist in the service; other
            // rows do nothing.
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 2;
                audioService.setActive(true);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
            
        case 17:
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 2;
                audioService.setActive(true);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
            
        case 18:
            if ((audioService != null) && (playlist != null))
            {
                boolean rewound = false;
                // For the current track the player seeks to 0 and the saved progress is cleared;
                // for any other row only the saved progress is cleared, so its next play starts
                // from the beginning.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                    rewound = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setProgress(playlist.getUri(itemId), 0);
                    rewound = true;
                }
                
                if (rewound)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
            
        case 19:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    // Deletion goes to the bound service directly or, without it, through a DELETE
                    // intent with the same URI.
                    if (cacheService != null)
                        cacheService.deleteCache(audioItem.uri);
                    else
                    {
                        intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
            
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, picks up any autoplay request,
     * then obtains the playlist: through the manager when expandable, built directly otherwise, or
     * from the manager's coming broadcast when a load or expansion is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1609616200_239d317f2e_activity_title);
        
        // The layout set by setContentView must contain this recycler view; later code uses
        // recyclerView without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ActivityUtils.getAppId(this);
        
        boolean handleTrackInfo = false;
        
        // handleTrackInfo records whether a dialog was showing or a fetch was pending; it is used
        // only to shorten the playlist load age below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
            handleTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LastBad7HtmlKey);

            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GettingTrackInfoKey);
            if (gettingTrackInfoItem != null)
                handleTrackInfo = true;
            
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);
            
            // Restoring the status text puts it back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Only an autoplay that has not been attempted yet is carried over; the intent extra
            // is not read again, so a recreated screen does not restart the track.
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }
        
        Intent startIntent = getIntent();
        if ((startIntent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        
        playFirstPending = false;
        
        // When the manager is already loading or expanding, this screen waits for its broadcast
        // instead of starting a second request.
        if (Podcast_1609616200_239d317f2e_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // Playlist not cached - prepare it
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609616200_239d317f2e_track_types, R.array.Podcast_1609616200_239d317f2e_track_files);
            
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 0 while track info is involved and otherwise one day: 24 × 60
                // × 60 × 1000 = 86400000 ms.
                long interval = ((showingTrackInfo || handleTrackInfo) ? 0 : 86400000L);
                loadPlaylist(interval);
            }
            else
            {
                // Expand directly without using PlaylistManager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PlaylistCacheKey;
                // fromResources returns the expander to use, so the local is replaced before the
                // remaining fields are set on it.
                expander = expander.fromResources(this, R.array.Podcast_1609616200_239d317f2e_track_files, R.array.Podcast_1609616200_239d317f2e_track_titles, R.array.Podcast_1609616200_239d317f2e_track_descriptions, R.array.Podcast_1609616200_239d317f2e_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleState();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e_Episode";
                playlist = expander.build();
                // The directly built list is shown at once; no manager broadcast follows on this
                // path.
                updateAdapter();
            }
        }
        else
        {
            // Playlist cached
            if (savedInstanceState == null)
            {
                // Only check for a new activity; a restored activity keeps its saved values.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609616200_239d317f2e_track_types, R.array.Podcast_1609616200_239d317f2e_track_files);
                // A restored instance keeps its saved flags instead of recomputing them here.
                needRefreshAction = playlistExpandable;
            }
            
            // An expansion in progress restarts the spinner, or defers it until the menu is built.
            if (Podcast_1609616200_239d317f2e_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }
    
    /**
     * Creates each managed dialog once; the framework keeps it and calls onPrepareDialog before
     * every showing, which is where the content is set and the fetch started.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_VIEW_ID_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            })
                .create();
            break;
            
        case DIALOG_GETTING_TRACK_INFO:
            // Cancelling stops a running fetch, clears the pending item and removes the dialog;
            // with no task running, the dialog is only dismissed.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (showShareAction)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists; a refresh already pending shows
        // its spinner as soon as the item is found.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing)
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }
    
    /**
     * Cancels any running info fetch and drops the references to it, the pending item and the
     * service.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        gettingTrackInfoItem = null;
        audioService = null;
        
        super.onDestroy();
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        
        switch (item.getItemId())
        {
        case R.id.share:
            String separator = " ";
            String message = "";
            // Share prefers the service's now-playing text and current URI; without a current
            // track in the service it describes the playlist's current item, and with neither it
            // falls back to the app name.
            if ((audioService != null) && (audioService.hasCurrentTrack() == true))
            {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false))
                        message += getString(R.string.listening_to, title);
                
                AudioItem current = audioService.getCurrentItem();
                if (current != null)
                {
                    if (message.length() > 0)
                        message += separator;
                    message += current.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                message += describeTrack(playlist.getCurrentItem());
            
            if (message.length() == 0)
                message = getString(R.string.listening_to, ActivityUtils.getAppName(this, accentColor));
            
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            break;            
            
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            }
            return super.onOptionsItemSelected(item);
            
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            return super.onOptionsItemSelected(item);

        case R.id.goto_current_track:
            // Opens the episode screen for the current track only when the service plays this
            // playlist and an index is set; otherwise a toast says there is none.
            if ((playlist != null) && (audioService != null))
            {
                boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isPlayingThisList && (index != -1))
                {
                    intent = new Intent(this, Podcast_1609616200_239d317f2e_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast_1609616200_239d317f2e_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    break;
                }
            }
            
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            
        case R.id.repeat_mode_off:
            // Without a playlist the repeat items fall through to the base class; with one,
            // setRepeatMode runs without a toast.
            if (playlist == null)
                return super.onOptionsItemSelected(item);
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            break;
            
        case R.id.repeat_mode_single:
            if (playlist == null)
                return super.onOptionsItemSelected(item);
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            break;
            
        case R.id.repeat_mode_all:
            if (playlist == null)
                return super.onOptionsItemSelected(item);
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            break;

        case R.id.refresh:
            // The scroll row is saved first so updateAdapter can restore it when the expanded list
            // arrives.
            savePlaybackState();
            expandPlaylist();
            
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
            
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }      
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        
        retainingInstance = false;
    }
    
    /**
     * Fills the info dialog from the trackInfo fields, hiding each section whose text is empty
     * along with its heading and divider; for the progress dialog it starts the fetch that ends in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
        case Podcast_1609616200_239d317f2e.DIALOG_VIEW_ID_TRACK_INFO:
            if ((showingTrackInfo == true) && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the restored text
                            // has a height to scroll within.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
            
        case Podcast_1609616200_239d317f2e.DIALOG_GETTING_TRACK_INFO:
            final AudioItem audioItem = gettingTrackInfoItem;
            
            if (audioItem != null)
            {
                // Live streams query the stream's status page unless this URL was last recorded as
                // lacking one, in which case the dialog opens at once with the item's own details.
                if (audioItem.type.isLiveStream() == true)
                {
                    final String url = audioItem.uri;
                    
                    if (hasNewBadHtml(url))
                    {
                        gettingTrackInfoItem = audioItem;
                        StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener()
                        {
                            @Override
                            public final void onResult(DownloadResult downloadResult)
                            {
                                showTrackInfo(audioItem, downloadResult);
                            }
                            
                            @Override
                            public final void onStatus(String url, int code)
                            {
                                // Records a URL without a status page, so the next request
                                // for this stream skips the network.
                                if (code == -3 || code == -1) lastBadHtml = url;
                            }
                        };
                        
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(url);
                    }
                    else
                    {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                }
                else
                {
                    final String url = audioItem.uri;
                    gettingTrackInfoItem = audioItem;
                    
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public final void onTrackInfo(TrackInfo info)
                        {
                            // The dialog opens with the item's own details through the empty
                            // result.
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    };
                    
                    // Assets are opened as a file descriptor, prefixed with the playlist folder
                    // when set. Example: folder "talks" and uri "a.mp3" open "talks/a.mp3".
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        
                        AssetFileDescriptor assetFileDescriptor;
                        try
                        {
                            String fileSpec = url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            
                            if ((folder != null) && ("".equals(folder) == false))
                                fileSpec = folder + "/" + url;
                            
                            assetFileDescriptor = getAssets().openFd(fileSpec);
                            assetTask.execute(assetFileDescriptor);
                        }
                        catch (IOException ioException)
                        {
                            // If the asset cannot be opened, the progress dialog is removed and
                            // the info dialog opens with the item's own details.
                            ioException.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(Podcast_1609616200_239d317f2e.DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(url);
                    }
                }
            }
            else if (handler != null)
                handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(Podcast_1609616200_239d317f2e.DIALOG_GETTING_TRACK_INFO);
                }
            });
            break;
        }        
    }
    
    /**
     * Shows go-to-current-track only when the service plays this playlist and it has a current
     * index; the menu invalidations after binding and after playlist loads refresh this.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean enabled = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isPlayingThisList && (index != -1))
                    enabled = true;
            }
            item.setVisible(enabled);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Finishes a ringtone action after the storage-permission prompt; a denial, or an empty result
     * from an interrupted request, only clears the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
            
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
            
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // For expandable playlists, reloads according to the manager's stored status: EXPANDED
        // starts a new expansion and SAVED a load with a one-day maximum age.
        if (playlistExpandable == true)
        {
            AdManager.onActivityRestart();
            
            PlaylistStatus playlistStatus = Podcast_1609616200_239d317f2e_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the pending fetch item, the dialog text and scroll offset, the refresh flags, the
     * pending autoplay and the status text that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
            
        if (gettingTrackInfoItem != null)
            outState.putParcelable(GettingTrackInfoKey, gettingTrackInfoItem);
        outState.putString(LastBad7HtmlKey, lastBadHtml);
        
        outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out.
        if ((showingTrackInfo == true) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
            }
        }
        
        outState.putString(TrackInfoTitleKey, trackInfoTitle);
        outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        outState.putString(TrackInfoArtistKey, trackInfoArtist);
        outState.putString(TrackInfoYearKey, trackInfoYear);
        outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionKey, trackInfoDescription);
            
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayMode(this);
        
        // The START intent creates the playback service if needed; the connection callback then
        // completes the setup.
        if ((playbackBound == false) && (playbackBindRequested == false))
        {
            playbackBindRequested = true;
            Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        
        if ((cacheServiceBound == false) && (cacheBindRequested == false))
        {
            cacheBindRequested = true;
            Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so its lifetime does not depend on
            // this binding alone; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if ((cacheServiceBound == true) && (cacheService != null))
        {
            // Already bound: the cache databases are selected again, as on first connect.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadIfNotFound("Podcast_1609616200_239d317f2e_cache.dat");
        }

        // Each receiver is created and registered only when null, so a repeated onStart does not
        // register it twice; onStop unregisters and nulls all four.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");

            filter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        
        // The playlist is saved unless the manager is already saving or expanding it.
        if ((playlistExpandable == true) && (Podcast_1609616200_239d317f2e_PlaylistManager.isSavingOrExpanding(this) == false))
            savePlaylist();
        
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if ((playbackBound == true) || (playbackBindRequested == true))
        {
            // Unbinding also when only a bind was requested releases a bind still in progress.
            unbindService(playbackConnection);
            playbackBound = false;
            playbackBindRequested = false;
        }
        
        // The adapter drops the cache service before the cache is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheService(null);
        
        // Asks the cache to save its state before the binding is released.
        AudioCacheService.requestSave(this, cacheService);
        
        if ((cacheServiceBound == true) || (cacheBindRequested == true))
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // The cleared views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        
        // Stops any spinner, since the receiver that would stop it is now unregistered.
        hideRefreshSpinner();
    }    
    
    @Override
    protected void onUserLeaveHint()
    {
    }    

    @Override
    protected void onToolbarSwatchReady(int swatchIndex, int color)
    {
        // -1 is ignored so an earlier swatch index stays.
        if (swatchIndex != -1)
            toolbarSwatch = swatchIndex;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    
    /*---------------------------------*
     * Inner classes
     *---------------------------------*/
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to playback broadcasts, but only while the service plays this screen's playlist;
         * broadcasts about another list are ignored, errors included.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (isPlayingPlaylist() == false)
                return;
            
            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action) == true)
            {
                intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                
                // A state change redraws every row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action) == true)
            {
                if (seekBar != null)
                {
                    // Position updates set the bar and label directly; a missing extra counts as
                    // 0.
                    int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
            {
                // No action needed.
            }
            else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action) == true)
            {
                // No action needed.
            }
            else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action) == true)
            {
                // Error text replaces the track title and is saved as the status text.
                String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
            
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Keeps the rows in step with the cache service's broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action) == true)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) == true)
            {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (playlist != null)
                        playlist.indexOfUri(fromUri);
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) == true)
            {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (playlist != null)
                        playlist.indexOfUri(fromUri);
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action) == true)
            {
                String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (playlist != null)
                    {
                        // A deletion toast appears only when the deleted URI belongs to this
                        // playlist.
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1)
                            Toast.makeText(Podcast_1609616200_239d317f2e.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action) == true)
            {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // LOADED for either cache file used by this screen starts a new reconciliation
                // pass and redraws the rows.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1609616200_239d317f2e_cache.dat")))
                {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action) == true)
            {
                // No action needed.
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action) == true)
            {
                // Error messages from the cache are shown as a toast when non-empty.
                String message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0))
                    Toast.makeText(Podcast_1609616200_239d317f2e.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Applies playlists produced by the manager: LOADED and EXPANDED install the new list,
     * NOT_LOADED falls back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
            {
                // Decided before the list is replaced: true when the service has no playlist or
                // holds the same list as the old one.
                boolean resumePlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist) == true)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleState();
                
                Playlist newPlaylist = Podcast_1609616200_239d317f2e_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Repeat mode is reset to OFF on each new list, regardless of the value
                    // setRepeatMode stored.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylistWithService(playlist);
                    
                    updateAdapter();
                    // A loaded list is saved back at once; an expanded one was saved by the
                    // manager as the expand request asked.
                    savePlaylist();
                    
                    if (resumePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
            {
                expandPlaylist();
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
            {
                boolean resumePlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist) == true)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleState();
                
                Playlist newPlaylist = Podcast_1609616200_239d317f2e_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylistWithService(playlist);
                    
                    updateAdapter();
                    
                    if (resumePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                
                // The spinner stops even when the manager returned no playlist.
                hideRefreshSpinner();
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
            {
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609616200_239d317f2e.PlaylistManager.broadcast.ERROR".equals(action) == true)
            {
                String statusString = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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
     * Background pass reconciling each playlist item's cache entry with the file system and with
     * the player; onPostExecute redraws the list when anything changed.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheStatusTask()
        {
        }
        
        @Override
        protected final Boolean doInBackground(Void... voids)
        {
            boolean changed = false;
            // Copied once, so onStop setting the field to null does not affect this pass.
            final AudioCacheService cacheService = Podcast_1609616200_239d317f2e.this.cacheService;

            if ((playlist != null) && (cacheService != null))
            {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean downloadQueued = StorageUtils.isAutoDownloadEnabled();
                
                if (audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, rows are compared against an empty item
                    // instead of the service's current one.
                    AudioItem current = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Cancellation is checked on each iteration so onStop can end a long pass
                    // early.
                    for (int i = 0; (i < count) && (isCancelled() == false); i++)
                    {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String url = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(current);
                            if (cacheService.isCached(url) == true)
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // Kept entries whose file is gone lose the keep flag; unkept
                                // downloaded entries are marked kept if the file exists and reset
                                // to NONE if not. Unavailable storage counts as a missing file.
                                if (cacheItem.keep)
                                {
                                    boolean fileExists = false;
                                    if ((storageAvailable == true) && (cacheService != null))
                                    {
                                        String path = cacheItem.fileName;
                                        if ((path != null) && (path.length() > 0))
                                            fileExists = (new File(cacheService.getFilePath(path)).exists());
                                    }

                                    if (fileExists == false)
                                    {
                                        cacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if ((storageAvailable == true) && (cacheService != null))
                                    {
                                        String path = cacheItem.fileName;
                                        if ((path != null) && (path.length() > 0))
                                            fileExists = (new File(cacheService.getFilePath(path)).exists());
                                    }

                                    if (fileExists)
                                        cacheService.setKeep(url, true);
                                    else
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued remote items that are not live
                                // streams are requested again.
                                if ((downloadQueued == true) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (playlistItem.isRemote() && (playlistItem.type.isLiveStream() == false))
                                        cacheService.requestDownload(playlistItem.uri, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // Playing or streaming marks left on rows other than the
                                    // service's current item become STOPPED.
                                    if ((isCurrentPlaylist == false) || (isCurrentItem == false))
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row then takes STREAMING, PLAYING or PAUSED from the
                            // live service, counted as a change even when the state was already
                            // set.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (audioService.isPlaying() == true)
                                {
                                    if (audioService.isStreaming())
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);                                    
                                    changed = true;
                                }
                                else if (audioService.isPaused() == true)
                                {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run; playback marks are left as
                    // they are.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (isCancelled() == false); i++)
                    {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String url = playlistItem.uri;
                            if (cacheService.isCached(url) == true)
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.keep)
                                {
                                    boolean fileExists = false;
                                    if ((storageAvailable == true) && (cacheService != null))
                                    {
                                        String path = cacheItem.fileName;
                                        if ((path != null) && (path.length() > 0))
                                            fileExists = (new File(cacheService.getFilePath(path)).exists());
                                    }
                                    
                                    if (fileExists == false)
                                    {
                                        cacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if ((storageAvailable == true) && (cacheService != null))
                                    {
                                        String path = cacheItem.fileName;
                                        if ((path != null) && (path.length() > 0))
                                            fileExists = (new File(cacheService.getFilePath(path)).exists());
                                    }

                                    if (fileExists)
                                        cacheService.setKeep(url, true);
                                    else
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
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
        protected final void onPostExecute(Boolean changed)
        {
            // The redraw is skipped when the pass was cancelled or nothing changed.
            if (!isCancelled() && changed && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    
}
