/*
 * Runs the podcast track list screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives playback, downloads and ringtone setting through services.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Podcast_1609587245_4e72c61693_PlaylistManager to load or expand it. That result comes back as a
 * local broadcast to PlaylistManagerReceiver, which replaces the shared playlist field and redraws
 * the list. onStart binds AudioService and AudioCacheService and registers four local broadcast
 * receivers; the connection callbacks hand the playlist to the audio service, wire the cache into
 * the adapter and run CacheSyncTask, and onStop undoes each of these steps. Row context menus put
 * the action in the group id and the row in the item id, and onContextItemSelected turns them into
 * service intents or direct calls on the bound services.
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
 * Acts as the click listener for the on-screen player buttons and as the adapter's row click and
 * context menu callback; refreshAdapter passes this instance three times to the PlaylistAdapter
 * constructor.
 */
public class Podcast_1609587245_4e72c61693 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so it is shared by every instance of the screen. When false, populateContextMenu
     * leaves out the download and download-and-play entries for a remote item, while cancel,
     * stream and the playback entries are still computed as usual.
     */
    private static boolean showDownloadActions = true;

    /**
     * Shared helper whose isReachable answer is returned by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper =
        new AndromoActivity.NavigationHelper();

    /**
     * Local broadcast manager obtained in onCreate; onStart registers the four receivers on it and
     * onStop unregisters them, so every broadcast handled here comes from inside the app's own
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Gates for the notification, alarm and ringtone context actions, which are groups 2, 3 and 1
     * in onContextItemSelected. They start false, and a group does nothing unless its flag is
     * true.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canSetRingtone = false;

    /**
     * showShareItem adds the per-row share entry (group 4) and lets onContextItemSelected act on
     * it; showShareAction decides in onCreateOptionsMenu whether the toolbar share item is pinned
     * as an always-visible action or removed.
     */
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Elapsed time label, looked up by id the first time a progress update needs it and cached
     * afterwards.
     */
    private TextView timeCurrentView;

    /**
     * Next visibility the blink runnable applies to the time label; it is flipped after every
     * tick.
     */
    private boolean timeLabelVisible = false;
    /**
     * Created on the thread that constructs the activity, so work posted here, as in
     * showTrackInfoDialog and onPrepareDialog, runs on that thread whichever thread posted it.
     */
    private final Handler handler = new Handler();

    /**
     * Playback position bar; progressUpdater and POSITION_CHANGED broadcasts set its progress to
     * the same value that is formatted with TimeFormatter.formatMillis, and onStop drops the
     * reference.
     */
    private SeekBar seekBar;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and reused by
     * onPrepareDialog to fill its fields and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;

    /**
     * Stays -1 until onCreate fills it from ActivityUtils.getAppId; the share handlers pass it to
     * ActivityUtils.getAppName when no track text is available.
     */
    int themeId = -1;
    /**
     * True while the track info dialog is meant to be on screen. onPrepareDialog fills the dialog
     * only when it is set, the dialog's OK button and cancel clear it, and it is saved across
     * recreation; a restored true makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found so
     * onSaveInstanceState can carry it and onCreate can show it again.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Ringtone request in flight across permission and settings prompts: the type code 1, 2 or 3
     * and the list row. Both are -1 when nothing is pending, and the cancel, denial and completion
     * paths reset them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Bound cache service, set by cacheServiceConnection and set to null in onStop after
     * unbinding; while null, the cache-dependent menu entries are skipped and downloads go through
     * started-service intents instead.
     */
    private AudioCacheService cacheService;
    /**
     * Receives the bound AudioService and reconciles it with the screen's playlist before any
     * queued auto-play runs. The service reference comes out of a ServiceBinder, and
     * audioServiceBound is set before the reconciliation so the calls made from here see the
     * connection as live.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder bind = (ServiceBinder)binder;
            audioService = (AudioService)bind.serviceReference.get();
            audioServiceBound = true;

            // If the service has no list or an empty one, it takes this screen's playlist; if it
            // already holds an equal list, the screen adopts the service's instance so its current
            // index and state match what is playing; a different list is left untouched in the
            // service.
            if(playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if(playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if(playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // The adapter is pointed at the adopted instance so the rows are drawn
                        // from the same object the service advances.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playingPlaylist);
                        }
                    }
                }

                // Runs a cache reconciliation now that the playback state is known.
                // cacheServiceConnection and the LOADED cache broadcast start one too, each stored
                // in the same field that onStop cancels.
                cacheSyncTask = new CacheSyncTask();
                if(cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit track from the launch intent wins over auto-play of the first track.
                // Both requests are cleared so each runs at most once. As in refreshAdapter, the
                // track starts only if the service is stopped, or paused on a different list.
                if(autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if(autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Recomputes the options menu so onPrepareOptionsMenu can show go-to-current-track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; the audioService field itself is set to null in
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * audioServiceBound is true between connection and unbind; audioServiceBinding is set as soon
     * as bindService is called, so onStart does not bind twice while a connection is pending and
     * onStop unbinds in either state.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;

    /**
     * Bound playback service. Uses here test it for null, directly or through
     * isPlayingThisPlaylist, because it stays unset until the connection arrives.
     */
    private AudioService audioService;

    /**
     * Most recent reconciliation task; onStop cancels it, and a cancelled task skips its redraw in
     * onPostExecute.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Receives the bound AudioCacheService, selects its cache files, reactivates playback if the
     * service holds this list, and hands the cache to the adapter before starting CacheSyncTask,
     * so the task reads cacheService already set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder bind = (ServiceBinder)binder;
            cacheService = (AudioCacheService)bind.serviceReference.get();
            cacheServiceBound = true;

            // The shared cache file is selected first, and this screen's own file is then
            // requested through loadIfNotFound; a LOADED broadcast naming either file later
            // triggers another sync in AudioCacheServiceReceiver.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadIfNotFound("Podcast_1609587245_4e72c61693_cache.dat");

            // The audio service is marked active again only when it holds this same list, so a
            // different list in the service is left as it is.
            if(audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistAdapter != null) {
                playlistAdapter.setCacheService(cacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if(cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On a disconnect the adapter loses its cache reference and cacheSource is cleared,
            // but cacheService keeps its value until onStop sets it to null after unbinding.
            cacheServiceBound = false;
            cacheSource = null;

            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistAdapter != null) {
                playlistAdapter.setCacheService((AudioCacheContract)null);
            }
        }
    };

    /**
     * Opens the episode screen for the tapped row. FLAG_ACTIVITY_CLEAR_TOP brings an existing
     * episode screen in the task to the top instead of stacking a new one, the playlist is
     * published through setLoadedPlaylist before launch, and the start itself goes through
     * AdManager.showInterstitial with the intent wrapped in an IntentLauncher.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView reports -1 for a row that has no adapter
        // position.
        if(position < 0) {
            return;
        }
        Intent editor =
                new Intent(Podcast_1609587245_4e72c61693.this, Podcast_1609587245_4e72c61693_Episode.class);
        editor.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        editor.putExtra("TRACK_INDEX", position);
        Podcast_1609587245_4e72c61693_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(Podcast_1609587245_4e72c61693.this, new IntentLauncher(Podcast_1609587245_4e72c61693.this, editor));
    }

    /**
     * Receivers are created and registered in onStart only when null, and unregistered and set to
     * null in onStop, so a start without a matching stop never registers a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Same bound and binding pair as for the audio service; onStop unbinds when either is set and
     * resets both.
     */
    private boolean cacheServiceBound = false;
    private boolean cacheServiceBinding = false;
    private AudioCacheContract cacheSource;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Drives the elapsed-time blink: each run applies timeLabelVisible and then flips it. Starting
     * from false, the first run hides the label, the second shows it, and so on; nothing happens
     * until the label view has been looked up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Polls the service for the position and updates the bar and label, rescheduling itself on the
     * bar one second later only while the service reports playing, so the loop ends by itself on
     * pause or stop. A position of -1 is written to the bar as is and the label then reads 0:00;
     * any other value, such as 65000, goes through TimeFormatter.formatMillis.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) return;
            if(seekBar == null) return;
            int seekTo = audioService.getPosition();
            if(seekTo != -1) {
                seekBar.setProgress(seekTo);
                if (timeCurrentView == null) {
                    timeCurrentView = (TextView) findViewById(R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText(TimeFormatter.formatMillis(seekTo));
                }
            } else {
                seekBar.setProgress(seekTo);
                if (timeCurrentView == null) {
                    timeCurrentView = (TextView) findViewById(R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText("0:00");
                }

            }
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * True only when a service is bound, this screen has a playlist and the service's list is the
     * same one by isSamePlaylist; the transport buttons and AudioServiceReceiver use it to decide
     * whether playback concerns this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Single toast reused by setRepeatMode, so quick repeated taps replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    /**
     * True when the resource arrays describe a list that must be expanded by the playlist manager;
     * only then is the list loaded and saved through the manager in onCreate, onRestart and
     * onStop, and the refresh action offered.
     */
    private boolean playlistExpandable;
    /**
     * Uri of the last stream whose info could not be fetched. It is volatile, saved and restored
     * under KEY_LAST_BAD_HTML, and compared by isNotLastFailedUrl so onPrepareDialog shows empty
     * info instead of fetching that stream again.
     */
    volatile String lastFailedUrl;
    /**
     * The list shown on screen. It is replaced when the manager reports a loaded or expanded list
     * and when the audio service turns out to hold an equal list; the adapter, menus and service
     * calls all read this field.
     */
    private Playlist playlist;
    /**
     * Row to start once both the playlist and the service are ready, or -1. It comes from the
     * launch intent only on a fresh start and from saved state otherwise, and is consumed by the
     * service connection or refreshAdapter, whichever finds both ready first.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * needRefreshAction keeps the refresh menu item; refreshInProgress records a progress request
     * made before that item existed, which onCreateOptionsMenu replays; refreshMenuItem is the
     * item itself, or null when it was removed.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady; a reported -1 leaves it unchanged.
     */
    private int toolbarSwatch;
    /**
     * Contents of the track info dialog, kept as fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can carry them across recreation; the scroll offset is captured from the
     * dialog's scroll view when saving.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Metadata fetch currently running for the info dialog, cancelled when its progress dialog is
     * cancelled or the activity is destroyed; trackInfoItem is the item being fetched, and a
     * non-null value is saved so onCreate knows a fetch was pending.
     */
    TrackInfoTask metadataTask;
    AudioItem trackInfoItem;
    /**
     * Play mode read from PodcastPreferences in every onStart; it is a separate value from the
     * audioService.playerType assignments made elsewhere.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private int pendingPlayPosition = -536870913;
    private int pendingSeekPosition = -536870913;

    /**
     * Wraps buildPlayIntent as a service PendingIntent with no flags. The platform treats pending
     * intents with the same request code and equal intents as one, ignoring extras, so callers
     * pass a fresh code from RequestCodes.next() to keep each track's extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist,
                                                int playTrack,
                                                String title,
                                                int requestCode) {
        return PendingIntent.getService(
                context,
                requestCode,
                buildPlayIntent(context, playlist, playTrack, title),
                0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, the player type, the
     * playlist id when there is a playlist, the playlist manager's action prefix, a title when it
     * is non-empty, and a PendingIntent that asks the manager to load this screen's playlist file.
     */
    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist,
                                          int playTrack,
                                          String title) {
        Intent onClick =
                new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null,
                        context, AudioService.class);
        onClick.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", playTrack);
        onClick.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            onClick.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
        }
        onClick.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1609587245_4e72c61693_PlaylistManager.getActionPrefix());
        if(title != null && !title.isEmpty()) {
            onClick.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", title);
        }
        Intent loadPlaylist = Podcast_1609587245_4e72c61693_PlaylistManager.createLoadIntent(
                context, "Podcast_1609587245_4e72c61693_playlist.json");
        // The load request gets its own request code so it is not merged with pending intents
        // created for other tracks.
        PendingIntent load = PendingIntent.getService(
                context,
                RequestCodes.next(),
                loadPlaylist,
                0);
        onClick.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT", load);
        return onClick;
    }

    /**
     * Builds the share text for one item and wraps a non-empty one in listening_to. For title "T",
     * album "A", artist "R" and a date, the inner text is "T (A, R, <short date>) <url>". For
     * title "T" with artist "R" only, it is "T (R) <url>". With no title it is just the URL, and
     * with neither it is "".
     */
    private String describeTrack(AudioItem currentItem) {
        String result = "";
        if(currentItem != null) {
            String title = currentItem.title;
            if(title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String pubDate = currentItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                result = title;
                if (hasAlbum || hasArtist || hasPubDate) {
                    result = title + " (";
                    // Album, artist and date join with ", " in that order; the date is parsed by
                    // DateParser and formatted with the date shown and names abbreviated, and when
                    // it stands alone it follows the opening parenthesis directly.
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasPubDate) {
                            Date d = DateParser.parse(pubDate);
                            result += ", " + DateUtils.formatDateTime(this,
                                    d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasPubDate) {
                            Date d = DateParser.parse(pubDate);
                            result += ", " + DateUtils.formatDateTime(this,
                                    d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasPubDate) {
                        Date d = DateParser.parse(pubDate);
                        result += DateUtils.formatDateTime(this,
                                d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                    result += ")";
                }
                // The title is non-empty in this branch, so result is too, and a single space
                // separates the text from the uri.
                if(result.length() > 0) {
                    result += " ";
                }
                result += currentItem.uri;
            } else {
                String url = currentItem.uri;
                if(url != null && url.length() > 0) {
                    result = currentItem.uri;
                }
            }
        }
        // An empty result is returned unwrapped so callers can tell nothing was found and
        // substitute the app name.
        if(result.length() > 0) {
            result = getString(R.string.listening_to, result);
        }
        return result;
    }

    /**
     * Records the request, then runs it at once if WRITE_EXTERNAL_STORAGE is already granted,
     * mapping type 1, 2 and 3 to ringtone, notification and alarm. Otherwise it either explains
     * first through showConfirmDialog or asks directly, using the type as the permission request
     * code so onRequestPermissionsResult can tell which kind was wanted and finish with
     * pendingTrackIndex.
     */
    private void setRingtoneWithPermission(int ringtoneType, int listPosition) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = listPosition;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(result == PackageManager.PERMISSION_GRANTED) {
            switch(ringtoneType) {
                case 1:
                    setRingtone(listPosition, RingtoneManager.TYPE_RINGTONE); break;
                case 2:
                    setRingtone(listPosition, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3:
                    setRingtone(listPosition, RingtoneManager.TYPE_ALARM); break;
            }
            // The request is complete, so nothing is left pending for the permission callbacks.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // The platform reports that an explanation should come first, typically after an
            // earlier denial, so the prompt is shown and only OK leads to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel, any other button and dismissal all drop the pending request;
                        // only OK keeps it for onRequestPermissionsResult.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode still holds the ringtone type here, so it
                                // doubles as the permission request code.
                                ActivityCompat.requestPermissions(Podcast_1609587245_4e72c61693.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(prompt, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist, passing maxAge
     * through in milliseconds; onCreate uses 0 when track info was open and one day otherwise, and
     * onRestart uses one day. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter falls back to expanding the list.
     */
    private void loadPlaylist(long maxAge) {
        Intent launch = new Intent("lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager.action.LOAD", null,
                Podcast_1609587245_4e72c61693.this, Podcast_1609587245_4e72c61693_PlaylistManager.class);
        launch.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                "Podcast_1609587245_4e72c61693_playlist.json");
        launch.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(launch);
    }

    /**
     * Shows an OK and Cancel prompt whose two buttons share one click listener, which tells them
     * apart by its which argument; dismissing by back or an outside touch goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Fills the info dialog from a fetched result and shows it. The running task and item are
     * cleared first so onSaveInstanceState no longer records a pending fetch, and the rest is
     * posted to the handler so removing the progress dialog and calling showDialog happen on the
     * handler's thread.
     */
    void showTrackInfoDialog(AudioItem item, DownloadResult result) {
        metadataTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result or DownloadResult.empty() leaves just the item title and an
                    // empty status, and onPrepareDialog then hides the status section.
                    if(result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank line
                        // and the song title; item "Talk" with song "Part 2" gives Talk, an empty
                        // line, then Part 2.
                        String title = result.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + result.getSongTitle() :
                                item.title;
                        trackInfoTitle = title;
                        // The status block lists online or offline, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        String status = getString(result.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners)
                                + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are not supplied on this path, so those sections are
                    // hidden; the description comes from the item and the scroll view starts at
                    // the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // fields only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    isNotLastFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null address that differs from lastFailedUrl; while lastFailedUrl is
     * null any non-null address passes, and a null address never does.
     */
    private boolean isNotLastFailedUrl(String htmlAddress) {
        boolean ne = (htmlAddress != null && !htmlAddress.equals(lastFailedUrl));
        return ne;
    }

    /**
     * Checks the disk for a cache entry's file through the service's path mapping; no service or
     * an empty name counts as not present without touching the disk.
     */
    private boolean cachedFileExists(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Used when the app may not modify system settings. It records the request and offers to open
     * the system write-settings page for this package with request code 50; onActivityResult then
     * checks canWriteSettings again and resumes through setRingtoneWithPermission with the saved
     * type and row, while cancel, dismissal or any other button drops the request.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int listPosition) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = listPosition;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent getSettingsPermission =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        getSettingsPermission.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
                        startActivityForResult(getSettingsPermission, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(prompt, listener, cancelListener);
    }

    /**
     * Stores the text even when the view cannot be found, so a later save still carries it. The
     * view is looked up once and cached; playTrackAt and onStop set the cache to null so the next
     * call looks it up again.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Adopts the service's current track and state into a freshly loaded playlist and hands it to the service.
    private void syncPlaylistWithService(Playlist loaded) {
        // Nothing happens without a bound service or a loaded list. When the service holds no
        // list, the loaded one is handed over with no index recovery.
        if(audioService != null && loaded != null) {
            Playlist playing = audioService.getPlaylist();
            if(playing != null) {
                Playlist.prepare();
                // In both callers the playlist field has already been set to loaded. When the
                // service's list does not match it, the loaded list must at least be the same
                // playlist by isSamePlaylist, or the method returns without giving it to the
                // service.
                if(!playing.matches((Object) playlist)) {
                    if(!playing.isSamePlaylist(loaded)) {
                        return;
                    }
                    // Recovers the playing row: the service list's index is kept if its item is
                    // still the service's current item, otherwise the loaded list is searched for
                    // that item and then for its uri. If the current item moved from row 3 to row
                    // 5 on reload, the search yields 5; if it is gone, -1 leaves the loaded index
                    // alone.
                    int index = playing.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            index = loaded.indexOf(current);
                            if(index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so the context menu, which reads
                // playlist.playbackState, matches actual playback.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies a repeat mode to the service and the screen's list, stores its name under
     * REPEAT_MODE with a synchronous commit, and shows description as a toast when non-empty. The
     * options menu passes null, so its changes are silent, while the on-screen toggle announces
     * each step.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp =
                getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }
        if(description != null && description.length() > 0) {
            if(description != null && description.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(description);
                    toast.show();
                }
            }
        }
    }

    /**
     * Starts the given row. The index is set on the list first, then the row's item is read
     * through the adapter; nothing is sent unless that item exists and the service is bound. The
     * service gets the list, is marked active and receives its play action with the index and,
     * when the cache holds a saved position of 0 or more, SEEK_TO so playback resumes there; if
     * not yet bound, the same intent is also used to bind.
     */
    private void playTrackAt(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if(adapter != null) {
            currentItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent start = new Intent(audioService.getPlayAction(), null,
                        Podcast_1609587245_4e72c61693.this, audioService.getClass());
                start.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                if(cacheService != null) {
                    int seekPos = cacheService.getProgress(currentItem.uri);
                    if(seekPos >= 0) {
                        start.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPos);
                    }
                }
                startService(start);
                // Makes setTrackTitle look the title view up again.
                trackTitleView = null;
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(start, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row with an item,
     * not a live stream, and for the ringtone type a device with telephony. The first failing
     * check shows a long toast and stops; otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type, and its outcome is broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int listPosition, int ringtoneType) {
        if(isExternalStorageMounted()) {
            AudioItem item = null;
            Playlist p = playlist;
            if(p != null) {
                if(p.isValidIndex(listPosition)) {
                    item = p.getItem(listPosition);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeLabel(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", p.folder);
                            intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException;
     * the callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int typeValue;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeValue = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                typeValue = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeValue = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        String typeName = getString(typeValue);
        return typeName;
    }

    /**
     * Returns podcast_event, built from the lower-cased screen type and a fixed suffix.
     */
    private static String getEventName() {
        String event_name = "Podcast".toLowerCase() + "_event";
        return event_name;
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it
     * afterwards. A skeleton list with this screen's path, manual source, current play order,
     * repeat off and episode class is published through setLoadedPlaylist before the EXPAND
     * request; the result arrives as PLAYLIST_EXPANDED, and the refresh spinner runs until then or
     * until an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1609587245_4e72c61693_PlaylistManager.class);
        Playlist.PlaylistExpander host = new Playlist.PlaylistExpander(this);
        host.path = "Podcast_1609587245_4e72c61693/podcast_playlist_5";
        host.source = Playlist.PlaylistSource.MANUAL;
        host.shuffleMode = getPlayOrder();
        host.repeatMode = Playlist.RepeatMode.OFF;
        host.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693_Episode";
        Podcast_1609587245_4e72c61693_PlaylistManager.setLoadedPlaylist(host.build());
        expand.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1609587245_4e72c61693_track_files);
        expand.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1609587245_4e72c61693_track_titles);
        expand.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1609587245_4e72c61693_track_descriptions);
        expand.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1609587245_4e72c61693_track_types);
        expand.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                "Podcast_1609587245_4e72c61693_playlist.json");
        expand.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshProgress();
    }

    /**
     * Only the fully mounted state counts; states such as read-only media return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this screen's row layout
     * and cache service, later calls swap in the new list and, when bound, the cache. The saved
     * scroll position is restored each time, then a pending auto-play runs once list and service
     * both exist; unlike the service connection, the auto-play-first path here also waits for the
     * service to be stopped, or paused on another list.
     */
    private void refreshAdapter() {
        if(recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = null;
        if(adapter == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
                    cacheService, R.layout.podcast_list_row_podcast_1609587245_4e72c61693);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            playlistAdapter = (PlaylistAdapter)adapter;
            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if(cacheService != null) {
                    playlistAdapter.setCacheService(cacheService);
                }
            }
        }
        restoreListPosition();

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean sameList =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if(autoPlayFirst) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Returns the play order given to new and reloaded playlists; it starts from SEQUENTIAL, so
     * that is what callers receive.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's private preferences, or to row 0
     * when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            final String LIST_SCROLL_POSITION = "listIndex";
            final int defaultIndex = 0;
            int index = sp.getInt(LIST_SCROLL_POSITION, defaultIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the list's
     * playback state name and current index when a list exists, and commits synchronously. onPause
     * and the refresh action call it, so restoreListPosition lands on the same row after a reload.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    final String LIST_SCROLL_POSITION = "listIndex";
                    spe.putInt(LIST_SCROLL_POSITION, index);
                    if (playlist != null) {
                        final String PLAYER_STATE = "playerState";
                        spe.putString(PLAYER_STATE, playlist.playbackState.name());
                        final String CURRENT_TRACK = "currentTrack";
                        spe.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in refreshInProgress so onCreateOptionsMenu replays it. The flag therefore means progress
     * still to be shown, which is why it is saved under the StartProgressWhenActionReady key.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh item if present and drops any pending request, so a later menu build
     * does not show progress.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Publishes the current list through setLoadedPlaylist and asks the manager to write it to
     * this screen's JSON file; onStop and the PLAYLIST_LOADED broadcast call it.
     */
    private void savePlaylist() {
        Intent save = new Intent("lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager.action.SAVE", null,
                Podcast_1609587245_4e72c61693.this, Podcast_1609587245_4e72c61693_PlaylistManager.class);
        save.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
                "Podcast_1609587245_4e72c61693_playlist.json");
        Podcast_1609587245_4e72c61693_PlaylistManager.setLoadedPlaylist(playlist);
        startService(save);
    }

    /**
     * True when a cache service is bound and the item is not queued, downloading, downloaded or
     * playing; for example NONE or STREAMING allow a download, while QUEUED does not.
     */
    private boolean canDownload(String url) {
        CacheItem.CacheState state;
        return cacheService != null
                && (state = cacheService.getStatus(url)) != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Cancel is offered only while the cache reports DOWNLOADING, not while an item is merely
     * queued.
     */
    private boolean isDownloading(String url) {
        return cacheService != null && cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Like canDownload but excludes STREAMING instead of QUEUED, so a queued item can still be
     * streamed while one already streaming is not offered again.
     */
    private boolean canStream(String url) {
        CacheItem.CacheState state;
        return cacheService != null
                && (state = cacheService.getStatus(url)) != CacheItem.CacheState.STREAMING
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Fills a row's context menu. The group id names the action (11 to 19, plus 4 for share) and
     * the item id is the row, which is how onContextItemSelected, declaring the same ids, finds
     * both. Remote downloadable items not yet cached get entries driven by live service queries;
     * everything else gets play, pause, stop, rewind and delete driven by the list's stored
     * playback state. Without a bound cache service only share is offered, and an invalid row gets
     * nothing.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        final int MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
        final int MENU_GROUP_ID_DOWNLOAD = 12;
        final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
        final int MENU_GROUP_ID_STREAM = 14;
        final int MENU_GROUP_ID_PLAY = 15;
        final int MENU_GROUP_ID_PAUSE = 16;
        final int MENU_GROUP_ID_STOP = 17;
        final int MENU_GROUP_ID_REWIND = 18;
        final int MENU_GROUP_ID_DELETE = 19;
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(cacheService != null) {
                // Download branch: the item must be downloadable, not a local file and not already
                // held by the cache.
                if (item != null && item.isDownloadable() && !item.isLocalFile()
                        && !cacheService.hasFile(item.uri)) {
                    if(showDownloadActions) {
                        if (canDownload(item.uri)) {
                            // Download-and-play is hidden while the item is streaming, which
                            // canDownload still allows; plain download remains.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_ID_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_ID_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if (isDownloading(item.uri)) {
                        menu.add(MENU_GROUP_ID_CANCEL_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    if (canStream(item.uri)) {
                        menu.add(MENU_GROUP_ID_STREAM, position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // The row is current only if the service holds this same list and the list's
                    // current index is this row.
                    boolean isCurrent =
                            audioService != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_ID_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind need the current row to be playing or paused, and rewind
                    // also a position above 0; any other row offers rewind only when the cache
                    // holds saved progress for it.
                    if (isCurrent
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_ID_STOP, position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_ID_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_GROUP_ID_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // This branch reads playlist.playbackState, which syncPlaylistWithService
                    // copies from the service. Play is offered unless this row is current and
                    // Playing, pause when Playing or Preparing, and stop in any state other than
                    // Stopped.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_ID_PLAY, position, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_ID_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_ID_STOP, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_ID_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_GROUP_ID_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    if(item != null) {
                        // Delete appears only when the cache has the file.
                        if (cacheService.hasFile(item.uri)) {
                            menu.add(MENU_GROUP_ID_DELETE, position, 0,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }
            }
            // Share sits outside the cache check, so it is offered even before the cache service
            // binds.
            if(showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Podcast_1609587245_4e72c61693_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        final String TYPE = "Podcast";
        return TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsThenSet. If the
     * permission is now held and a request is still pending, it resumes through
     * setRingtoneWithPermission, which may in turn ask for storage permission; otherwise the
     * pending request is dropped. Every result is still passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: {
                boolean hasPermission = canWriteSettings();
                if (hasPermission) {
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the on-screen transport and mode buttons. Play, pause and stop go straight to the
     * service as intents; previous and next go to the service only when it holds this list, and
     * otherwise just move this list's current index and redraw. The repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
     */
    @Override
    public void onClick(View view) {
        if(view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if(audioService != null) {
                // Play first hands this list to the service, so the button plays this screen's
                // list from its current index, or index 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent play = new Intent(audioService.getPlayAction(), null,
                        Podcast_1609587245_4e72c61693.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                play.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                play.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                startService(play);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if(audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null,
                        Podcast_1609587245_4e72c61693.this, audioService.getClass());
                startService(pause);
            }
        } else if (id == R.id.stop) {
            if(audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null,
                        Podcast_1609587245_4e72c61693.this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev) {
            // When the service holds another list, previous only moves this list's current index,
            // so a later play starts there.
            boolean sameList = isPlayingThisPlaylist();
            if(sameList) {
                Intent prev = new Intent(audioService.getPreviousAction(), null,
                        Podcast_1609587245_4e72c61693.this, audioService.getClass());
                startService(prev);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            boolean sameList = isPlayingThisPlaylist();
            if(sameList) {
                Intent next = new Intent(audioService.getNextAction(), null,
                        Podcast_1609587245_4e72c61693.this, audioService.getClass());
                startService(next);
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlayOrder();
            boolean sequential = mode == Playlist.ShuffleMode.SEQUENTIAL;
            if(sequential) {
                Playlist.ShuffleMode playerMode = Playlist.ShuffleMode.SHUFFLE;
                String description = getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode playerMode = Playlist.ShuffleMode.SEQUENTIAL;
                String description = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing list or missing mode counts as OFF, so the first tap turns on repeat of
            // the current track.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.RepeatMode repeatMode = null;
            switch(mode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Dispatches a context action using the group as the action and the item id as the row. Items
     * with id -1 and unknown groups go to the superclass. Groups 1, 2 and 3 set a ringtone,
     * notification or alarm sound, going through the write-settings page first when needed; their
     * numbers are the same type codes that setRingtoneWithPermission and the permission callback
     * use.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        final int MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
        final int MENU_GROUP_ID_DOWNLOAD = 12;
        final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
        final int MENU_GROUP_ID_STREAM = 14;
        final int MENU_GROUP_ID_PLAY = 15;
        final int MENU_GROUP_ID_PAUSE = 16;
        final int MENU_GROUP_ID_STOP = 17;
        final int MENU_GROUP_ID_REWIND = 18;
        final int MENU_GROUP_ID_DELETE = 19;
        int groupId = item.getGroupId();
        switch(groupId) {
            case 2: {
                if (canSetNotification) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsThenSet(2, id);
                    }
                }
                break;
            }
            case 1: {
                if (canSetRingtone) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsThenSet(1, id);
                    }
                }
                break;
            }
            case 3: {
                if (canSetAlarm) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsThenSet(3, id);
                    }
                }
                break;
            }
            case 4: {
                if(showShareItem) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            // describeTrack returns empty for an item with neither title nor uri,
                            // and the share text then names the app instead.
                            String textToShare = describeTrack(currentItem);
                            if(textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if(playlist != null) {
                    // Only the item is recorded here; onPrepareDialog for the progress dialog
                    // starts the actual metadata fetch.
                    AudioItem trackInfoItem = playlist.getItem(id);
                    if (trackInfoItem != null) {
                        this.trackInfoItem = trackInfoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Builds a pending play intent for this row first, then asks the cache to download
            // with autoplay, either directly on the bound service or through a started-service
            // DOWNLOAD intent carrying the same pending intent. Live streams and items that are
            // not downloadable do nothing.
            case MENU_GROUP_ID_DOWNLOAD_AND_PLAY: {
                if(playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isDownloadable()) {
                        if (!item2.type.isLiveStream()) {
                            int autoplayRequestCode = RequestCodes.next();
                            PendingIntent autoPlay = buildPlayPendingIntent(
                                    this,
                                    playlist,
                                    id,
                                    item2.title,
                                    autoplayRequestCode);
                            if(autoPlay != null) {
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, true, autoPlay);
                                } else {
                                    Intent download = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
                                            item2.uri);
                                    download.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY",
                                            true);
                                    download
                                            .putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT",
                                                    autoPlay);
                                    startService(download);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_ID_DOWNLOAD: {
                if(playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isDownloadable()) {
                        if (!item2.type.isLiveStream()) {
                            // Without a bound cache the download is requested as a started-service
                            // intent with autoplay off; with one, requestDownload is called
                            // directly.
                            if(cacheService == null) {
                                Intent download = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
                                        item2.uri);
                                download.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY",
                                        false);
                                startService(download);
                            } else {
                                cacheService.requestDownload(item2.uri, false);
                            }
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_ID_CANCEL_DOWNLOAD: {
                if(playlist != null) {
                    if(cacheService != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                }
                break;
            }
            // Stream has no body and falls through, so it starts the row exactly as Play does.
            case MENU_GROUP_ID_STREAM: {
            }
            case MENU_GROUP_ID_PLAY: {
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on this list's current row and mark the service active
            // first; other rows are ignored.
            case MENU_GROUP_ID_PAUSE: {
                boolean sameList =
                        audioService != null
                        &&
                        playlist != null
                        &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if(sameList && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent pause = new Intent(audioService.getPauseAction(), null,
                            Podcast_1609587245_4e72c61693.this, audioService.getClass());
                    startService(pause);
                }
                break;
            }
            case MENU_GROUP_ID_STOP: {
                boolean sameList =
                        audioService != null
                        &&
                        playlist != null
                        &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if(sameList && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent stop = new Intent(audioService.getStopAction(), null,
                            Podcast_1609587245_4e72c61693.this, audioService.getClass());
                    startService(stop);
                }
                break;
            }
            // Rewind seeks the service to 0 when the row is the one playing, and whenever a cache
            // is bound also clears the row's saved progress so playTrackAt will not resume from
            // it; the list is redrawn only when something changed.
            case MENU_GROUP_ID_REWIND: {
                if(audioService != null && playlist != null) {
                    boolean rewound = false;
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id);
                    if(isCurrent) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        rewound = true;
                    }
                    if(rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete goes through a started-service DELETE intent when the cache is not bound and
            // straight to deleteCache otherwise; the DELETED broadcast then shows a toast if the
            // uri is in this list.
            case MENU_GROUP_ID_DELETE: {
                if(playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        if (cacheService == null) {
                            Intent delete = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
                                    item2.uri);
                            startService(delete);
                        } else {
                            cacheService.deleteCache(item2.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Sets up the list before anything can call refreshAdapter, restores saved UI state, reads
     * auto-play from the launch intent only on a fresh start, then chooses where the playlist
     * comes from. When the manager is idle, an expandable list is loaded through it and any other
     * list is built from resource arrays and shown at once; when the manager is already busy, only
     * the refresh flags are recomputed and the spinner is shown if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1609587245_4e72c61693_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeId == -1) {
            themeId = ActivityUtils.getAppId(this);
        }

        boolean descriptionVisible = false;
        if(savedInstanceState != null) {
            Bundle b = savedInstanceState;
            // Both flags read the same saved key; descriptionVisible is also forced true by a
            // restored pending fetch, and either one makes the load below pass a max age of 0.
            descriptionVisible = b.getBoolean(KEY_SHOWING_TRACK_INFO);

            showingTrackInfo = b.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastFailedUrl = b.getString(KEY_LAST_BAD_HTML);


            trackInfoItem = b.getParcelable(KEY_GETTING_TRACK_INFO);
            if(trackInfoItem != null) {
                descriptionVisible = true;
            }
            trackInfoTitle = b.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = b.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = b.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = b.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = b.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = b.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = b.getInt(KEY_TRACK_INFO_SCROLLY, 0);

            statusText = b.getString(KEY_STATUS_TEXT);
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = b.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = b.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = b.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
            // Only an auto-play not yet attempted is carried over; the intent extra is not read
            // again, so a recreated screen does not restart the track.
            autoPlayTrack = b.getInt("AutoPlayTrack", -1);
        }

        Intent launchIntent = getIntent();
        // Only a fresh launch reads the intent; a recreated screen keeps the value restored from
        // its saved state.
        if(launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // needsExpanding is true when the manager is not already loading or expanding; otherwise a
        // request is in flight and its broadcast will deliver the list.
        boolean needsExpanding =
            !Podcast_1609587245_4e72c61693_PlaylistManager.isLoadingOrExpanding(this);
        if(needsExpanding) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Podcast_1609587245_4e72c61693_track_types,
                    R.array.Podcast_1609587245_4e72c61693_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                boolean arbitraryTimeSpan = (showingTrackInfo || descriptionVisible);
                // 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day.
                final long MILLISECONDS_PER_DAY = (long)(24 * 60 * 60 * 1000);
                long maxAge = arbitraryTimeSpan ? 0 : MILLISECONDS_PER_DAY;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built synchronously with the same path,
                // source, order, repeat mode and episode class that expandPlaylist uses, so it is
                // shown without waiting for a broadcast.
                Playlist.PlaylistExpander host = new Playlist.PlaylistExpander(this);
                host.path = "Podcast_1609587245_4e72c61693/podcast_playlist_5";
                host = host.fromResources(
                        this,
                        R.array.Podcast_1609587245_4e72c61693_track_files,
                        R.array.Podcast_1609587245_4e72c61693_track_titles,
                        R.array.Podcast_1609587245_4e72c61693_track_descriptions,
                        R.array.Podcast_1609587245_4e72c61693_track_types);
                host.source = Playlist.PlaylistSource.MANUAL;
                host.shuffleMode = getPlayOrder();
                host.repeatMode = Playlist.RepeatMode.OFF;
                host.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693_Episode";
                playlist = host.build();
                refreshAdapter();
            }
        } else {
            boolean isFirstCreation = savedInstanceState == null;
            if (isFirstCreation) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast_1609587245_4e72c61693_track_types,
                                R.array.Podcast_1609587245_4e72c61693_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A restored or relaunched screen that finds an expansion running shows the spinner
            // until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            if (Podcast_1609587245_4e72c61693_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.loadAd();

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog ids used with showDialog and removeDialog: the getting-info id is the progress dialog
     * whose preparation starts the fetch, the showing id displays the result.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    final static int DIALOG_SHOWING_TRACK_INFO = 2;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate;
     * KEY_START_PROGRESS_WHEN_ACTION_READY holds refreshInProgress, and auto-play uses a separate
     * literal key.
     */
    final static String KEY_LAST_BAD_HTML = "LastBad7Html";
    final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final static String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    final static String KEY_STATUS_TEXT = "StatusText";

    private int displayRotation = -1;

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it, and both of its exits clear
     * showingTrackInfo. The progress dialog is indeterminate, and its cancel stops a running fetch
     * and removes the dialog so the next request builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_SHOWING_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel does nothing extra when no fetch is running; removeDialog makes
                        // the activity forget this dialog so it is created again next time.
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Builds the options menu. The share item is pinned with its icon or removed; refresh stays
     * only when needRefreshAction is set, and its item is remembered so a pending spinner request
     * can be replayed now. The superclass call receives the inflater and a flag saying the menu
     * has actions.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean haveActions = true;
        return super.onCreateOptionsMenu(inflator, menu, haveActions);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    /**
     * Stops any metadata fetch and drops references before the superclass tears down; services and
     * receivers were already released in onStop.
     */
    @Override
    public void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Go-to-current opens the episode screen for the playing row only
     * when the service holds this list, otherwise it shows a toast; the repeat items set the mode
     * silently and only with a list; refresh saves the scroll position and expands the list again;
     * share builds text from what is playing. Any id not marked handled is passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean dispatched = false;
        switch(id) {
            case R.id.goto_current_track: {
                boolean opened = false;
                if(playlist != null && audioService != null) {
                    boolean sameList =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if(sameList && currentTrack != -1) {
                        Intent editor =
                            new Intent(Podcast_1609587245_4e72c61693.this,
                                Podcast_1609587245_4e72c61693_Episode.class);
                        editor.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        editor.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1609587245_4e72c61693_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(editor);
                        opened = true;
                    }
                }
                if(!opened) {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                dispatched = true;
                break;
            }
            case R.id.preferences: {
                Intent preferences =
                        new Intent(this, PodcastPreferences.class);
                startActivity(preferences);
                dispatched = true;
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null,
                            Podcast_1609587245_4e72c61693.this, audioService.getClass());
                    startService(stop);
                }
                dispatched = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode repeatMode = null;
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    dispatched = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode = null;
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    dispatched = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode repeatMode = null;
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    dispatched = true;
                }
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                dispatched = true;
                break;
            }
            case R.id.share: {
                String playing = "";
                Intent intent = null;
                String currentlyPlaying = "";
                // With a current track in the service, the text is listening_to around the
                // now-playing text followed by the item's uri; for now-playing "X" and uri "u" it
                // is listening_to(X), a space, then u. A now-playing text equal to no_track is
                // skipped, leaving just the uri.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0) {
                        if(!nowPlaying.equals(getString(R.string.no_track))) {
                            currentlyPlaying = getString(R.string.listening_to, nowPlaying);
                            playing = currentlyPlaying;
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if(item2 != null) {
                        if(playing.length() > 0) {
                            playing += " ";
                        }
                        playing += item2.uri;
                    }
                } else {
                    // Without a current service track, the list's current item is described the
                    // same way as the row share.
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        playing = describeTrack(playlist.getCurrentItem());
                    }
                }
                if(playing.length() == 0) {
                    playing = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playing);
                startActivity(intent);
                dispatched = true;
                break;
            }
        }
        return dispatched || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause so the list returns to the same row;
     * retainingInstance is cleared here and set again only by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For the info dialog, each of the artist,
     * album, year, status and description sections is shown with its heading and divider when its
     * text is non-empty and hidden entirely otherwise, and the title falls back to
     * track_has_no_title. For the progress dialog, the fetch for trackInfoItem is started here,
     * chosen by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_SHOWING_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String text = trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                                    getString(R.string.track_has_no_title) : trackInfoTitle;
                            titleText.setText(text);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText =
                                (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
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

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText =
                                (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText =
                                (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText =
                                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText =
                                (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new description has
                                // been laid out, when the restored offset fits the new text.
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                if(trackInfoItem != null) {
                    AudioItem item = trackInfoItem;
                    // Live streams fetch stream info unless this uri is the last one that failed,
                    // in which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNotLastFailedUrl(item.uri)) {
                            trackInfoItem = item;
                            ProgressCallbackAdapter callback = new ProgressCallbackAdapter(this, item);
                            StreamInfoTask2 liveTask = new StreamInfoTask2(callback);
                            metadataTask = liveTask;
                            liveTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Podcast_1609587245_4e72c61693_TrackInfoCallback callback = new Podcast_1609587245_4e72c61693_TrackInfoCallback(this, item);
                        // Asset tracks are read through an AssetFileDescriptor, with the playlist
                        // folder prefixed when one is set, so uri a.mp3 in folder f opens f/a.mp3.
                        // An IOException clears the fetch state and posts ShowTrackInfoTask
                        // instead.
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String torrkListPath = item.uri;
                                String assetFolder = playlist.folder;
                                if(assetFolder != null && !"".equals(assetFolder)) {
                                    torrkListPath = assetFolder + "/" + torrkListPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(torrkListPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch(IOException ioe) {
                                ioe.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if(handler != null) {
                                    handler.post(
                                        new ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // Any other item fetches its info from its uri with StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item recorded, TrackInfoErrorTask is posted instead of starting a
                    // fetch.
                    if(handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows go-to-current-track only when the service holds this list and the list has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item =
            menu.findItem(R.id.goto_current_track);
        if(item != null) {
            boolean sameList = false;
            int currentTrack = -1;
            if(playlist != null && audioService != null) {
                sameList =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
            }
            boolean showCurrent =
                sameList && currentTrack != -1;
            item.setVisible(showCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types from setRingtoneWithPermission; a grant sets
     * the matching RingtoneManager type for pendingTrackIndex. Other codes go to the superclass,
     * and the pending request is cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable list, the manager's saved status decides the refresh:
     * EXPANDED expands again, SAVED loads with a one-day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1609587245_4e72c61693_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                final long MILLISECONDS_PER_DAY = (long)(24 * 60 * 60 * 1000);
                final long maxAge = MILLISECONDS_PER_DAY;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the UI state that onCreate restores. A pending fetch item is saved so the recreated
     * screen treats track info as open, the dialog's scroll offset is read only while it is
     * showing, and the remaining auto-play row is saved so an unused request survives recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastFailedUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the receivers. The audio service is only bound, with a
     * START intent, while the cache service is also started first so it keeps running after onStop
     * unbinds, and is bound with BIND_IMPORTANT. If the cache is already bound, its files are
     * selected again instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);

        if(!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent start = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null,
                    this, AudioService.class);
            start.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(start, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if(!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent start = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(start);
            bindService(start, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if(cacheServiceBound && cacheService != null) {
                cacheService.switchTo("audio_cache.dat");
                cacheService.loadIfNotFound("Podcast_1609587245_4e72c61693_cache.dat");
            }
        }
        // Each receiver is registered once per start for the actions its onReceive handles, and
        // onStop unregisters it.
        if(cacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Releases everything onStart set up: the list is saved unless the manager is already saving
     * or expanding, the sync task is cancelled, the audio service is unbound, the adapter drops
     * the cache before the cache is asked to save and is unbound, then receivers are unregistered
     * and cached views cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable) {
            if(!Podcast_1609587245_4e72c61693_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(playlistAdapter != null) {
            playlistAdapter.setCacheService((AudioCacheContract)null);
        }
        // requestSave is called while cacheService still holds the bound instance; the field is
        // set to null only after unbinding.
        AudioCacheService.requestSave(this, cacheService);
        if(cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * -1 means no colour was found, so the previous swatch is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int population) {
        if(color != -1) {
            toolbarSwatch = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Before API 23 the settings permission was granted at install, so the runtime check runs only
     * from API 23 on.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reacts to cache service broadcasts: a status change redraws the list, a deletion of a uri in
     * this list shows a toast, a load of either of this screen's cache files runs a new sync and
     * redraws, and an error with a message shows it. Cancellations are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isDownloadsDirectoryAvailable =
                    "lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action);
            if(isDownloadsDirectoryAvailable) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            boolean isMultiple = "lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action);
            if(isMultiple) {
                String urlString =
                        intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if(urlString != null && urlString.length() > 0) {
                    if(playlist != null) {
                        playlist.indexOfUri(urlString);
                    }
                }
                return;
            }
            boolean isHls = "lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action);
            if(isHls) {
                String urlString =
                        intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if(urlString != null && urlString.length() > 0) {
                    int position = -1;
                    if(playlist != null) {
                        position = playlist.indexOfUri(urlString);
                        if(position != -1) {
                            Toast.makeText(Podcast_1609587245_4e72c61693.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return;
            }
            // Only the two files this screen selected when the cache connected trigger a sync;
            // loads of other cache files are ignored.
            if("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                if(filename != null) {
                    boolean statusRetrieved = filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast_1609587245_4e72c61693_cache.dat");
                    if(statusRetrieved) {
                        cacheSyncTask = new CacheSyncTask();
                        if(cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return;
            }
            boolean canceled = "lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action);
            if(canceled) {
                return;
            }
            boolean error = "lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action);
            if(error) {
                String errorMessage =
                        intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1609587245_4e72c61693.this,
                            errorMessage,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with playback, on a background thread, for
     * every item of the list. Kept entries lose the keep mark when their file is gone; downloaded
     * entries not yet kept gain it when the file exists or fall back to NONE. With a bound audio
     * service, queued items are requested again when auto-download is on, PLAYING or STREAMING
     * marks on other rows become STOPPED, and the now-playing row gets STREAMING, PLAYING or
     * PAUSED. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // The service is read into a local once, so the loop keeps the same instance even if
            // onStop sets the field to null meanwhile; the loop also stops early once the task is
            // cancelled.
            final AudioCacheService cacheService = Podcast_1609587245_4e72c61693.this.cacheService;
            if(playlist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();
                if(audioService != null) {
                    boolean currentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlaying =
                            currentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for(int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item =
                            playlist.getItem(i);
                        if(item != null) {
                            String url =
                                item.uri;
                            boolean isNowPlaying =
                                item.isSameAs(nowPlaying);
                            if (cacheService.isCached(url)) {
                                CacheItem cached = cacheService.getCacheItem(url);
                                if (cached.keep) {
                                    boolean fileExists =
                                        storageAvailable
                                            && cachedFileExists(cacheService, cached.fileName);
                                    if (!fileExists) {
                                        cacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists =
                                            storageAvailable &&
                                            cachedFileExists(cacheService, cached.fileName);
                                        if (fileExists) {
                                            cacheService.setKeep(url, true);
                                        } else {
                                            cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cached.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.requestDownload(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                    // Any row marked playing or streaming that is not the
                                    // service's current item on this list is set to STOPPED.
                                    if (!currentPlaylist || !isNowPlaying) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (currentPlaylist && isNowPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    if (audioService.isPaused()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the disk checks run; queue and playback
                    // states are left as they are.
                    int n = playlist.size();
                    for(int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if (cacheService.isCached(url)) {
                                CacheItem cached = cacheService.getCacheItem(url);
                                if (cached.keep) {
                                    boolean fileExists = storageAvailable
                                            && cachedFileExists(cacheService, cached.fileName);
                                    if (!fileExists) {
                                        cacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = storageAvailable
                                                && cachedFileExists(cacheService, cached.fileName);
                                        if (fileExists) {
                                            cacheService.setKeep(url, true);
                                        } else {
                                            cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        /**
         * doInBackground returns the boxed changed flag, so the cast holds; the list is redrawn
         * only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean unboxed = (Boolean)result;
            if(!isCancelled() && unboxed.booleanValue()) {
                if(recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Handles playback broadcasts only while the service is playing this screen's list. A state
     * change redraws the rows, a position change moves the bar and time label when the bar exists,
     * and an error message replaces the track title; text and track changes are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean ours = isPlayingThisPlaylist();
            if(!ours) {
                return;
            }

            boolean stateChanged =
                    "lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action);
            if(stateChanged) {
                String state =
                        intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                int playerType =
                        intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            boolean positionChanged =
                    "lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action);
            if(positionChanged) {
                if(seekBar != null) {
                    int seekTo =
                            intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(seekTo));
                    }
                }
                return;
            }
            boolean nowPlayingTextChanged =
                    "lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
            if(nowPlayingTextChanged) {
                return;
            }
            boolean trackChanged =
                    "lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action);
            if(trackChanged) {
                return;
            }
            boolean error =
                    "lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action);
            if(error) {
                String errorMessage =
                        intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    /**
     * Takes the playlist manager's results. For LOADED and EXPANDED the new list gets repeat OFF
     * and the current play order, is synced with the service, shown, and handed to the service
     * again if it held the old list or none. LOADED also saves the list, EXPANDED hides the
     * spinner, NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded =
                    "lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if(loaded) {
                // Computed against the old list, before playlist is reassigned below, so it tells
                // whether the service was on what this screen showed.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistOrder = getPlayOrder();
                Playlist p =
                        Podcast_1609587245_4e72c61693_PlaylistManager.getLoadedPlaylist();
                if(p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            boolean notLoaded =
                    "lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            if(notLoaded) {
                expandPlaylist();
                return;
            }
            boolean expanded =
                    "lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            if(expanded) {
                boolean sameList = false;
                if(audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameList = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = getPlayOrder();
                Playlist p =
                    Podcast_1609587245_4e72c61693_PlaylistManager.getLoadedPlaylist();
                if(p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if(sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
                return;
            }
            boolean saved = "lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action);
            if(saved) {
                return;
            }
            boolean error = "lk.buddhism.dharmadeshana.Podcast_1609587245_4e72c61693.PlaylistManager.broadcast.ERROR"
                    .equals(action);
            if(error) {
                String statusName = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
                PlaylistStatus status = (statusName == null) ? null :
                        PlaylistStatus.valueOf(statusName);
                if(status != null) {
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives the outcome of SetRingtoneService; both the success and the error action return
     * without further work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ringtoneSet =
                "lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET".equals(action);
            if(ringtoneSet) {
                return;
            }
            boolean error =
                "lk.buddhism.dharmadeshana.SetRingtoneService.ERROR".equals(action);
            if(error) {
                return;
            }
        }
    }

    /**
     * No TelephonyManager counts as having telephony; only a reported phone type of NONE returns
     * false, which setRingtone uses to refuse the ringtone type on such devices.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(tm != null) {
            int phoneType = tm.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

}
