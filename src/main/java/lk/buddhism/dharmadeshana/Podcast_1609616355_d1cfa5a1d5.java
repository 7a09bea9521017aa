/*
 * Shows a podcast episode list and drives playback, downloads and sharing for it through two bound
 * services: an audio player service and an audio cache service. The playlist comes from a separate
 * playlist manager service, which this screen asks to load or expand and which answers with local
 * broadcasts; the resulting playlist is handed over through a static slot on that manager class.
 * Binding, receiver registration and cache-file selection happen in onStart and are undone in
 * onStop. Most list redraws come from broadcasts or from a background cache-reconciliation task.
 * Per-row context-menu actions, a pair of track-info dialogs and a permission chain for setting
 * ringtones share state held in activity fields, which is carried across recreation in the
 * saved-instance bundle.
 */
package lk.buddhism.dharmadeshana;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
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
 * List activity for one podcast. It is also the click and context-menu listener passed to its own
 * PlaylistAdapter, so row taps land in onItemClick and long-press menus are filled by
 * populateContextMenu.
 */
public class Podcast_1609616355_d1cfa5a1d5 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
  /**
   * Request codes for the storage permission prompt. Each also serves as the pending request type,
   * and requestWriteStorage, onActivityResult and onRequestPermissionsResult switch on these same
   * values to pick the ringtone, notification or alarm sound type.
   */
  private static final int REQUEST_WRITE_STORAGE = 1;
  private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume the
   * pending ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Ids for the managed dialogs. onCreateDialog builds them, and onPrepareDialog fills them or
   * starts work for them each time showDialog is called.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Track-info dialog contents, set by showTrackInfo and drawn by onPrepareDialog. They are saved
   * with the instance state so a recreated screen can redraw the same dialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  /**
   * Item whose info is being fetched. It is non-null only while the progress dialog's fetch is
   * pending, and it is saved as a parcelable so onCreate can tell that a fetch was in progress.
   */
  AudioItem selectedTrackItem;

  /**
   * The running info fetch, kept so that the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  boolean showingTrackInfo;
  /**
   * Uri compared by isNewHtml. A live stream whose uri equals it skips the network fetch and shows
   * an empty result instead. It is restored from and saved to the instance state.
   */
  volatile String lastBadHtml;

  /**
   * Latest reconciliation task; startCacheUpdate replaces it and onStop cancels it.
   */
  private CacheUpdateTask cacheUpdateTask;

  /**
   * Context-menu group ids. populateContextMenu uses one as each entry's group and the row
   * position as its item id, and onContextItemSelected switches on the group to act on that
   * position.
   */
  private static final int MENU_RINGTONE = 1;
  private static final int MENU_NOTIFICATION_SOUND = 2;
  private static final int MENU_ALARM_SOUND = 3;
  private static final int MENU_SHARE = 4;
  private static final int MENU_TRACK_INFO = 6;
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_STREAM = 14;
  private static final int MENU_PLAY = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_REWIND = 18;
  private static final int MENU_DELETE = 19;

  /**
   * Toolbar color handed over by onToolbarSwatchReady.
   */
  private int toolbarSwatch;
  /**
   * True when a refresh animation was asked for before the refresh menu item existed;
   * onCreateOptionsMenu starts it once the item is inflated.
   */
  private boolean progressAnimating;
  /**
   * Whether the playlist comes from expandable resources that the playlist manager turns into a
   * saved file. It gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once both the service and the playlist are ready; onCreate clears
   * it.
   */
  private boolean resumePending;
  /**
   * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  private boolean retainingInstance;
  /**
   * Binding flags. The binding flag is raised when bindService is called. Together with the bound
   * flag, it keeps onStart from binding twice and tells onStop to unbind.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  private boolean cacheBound;
  private boolean cacheBinding;
  /**
   * onContextItemSelected acts on the ringtone, notification and alarm groups only while the
   * matching flag is true.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * Whether the share action is shown in the toolbar or removed from the options menu.
   */
  private boolean shareMenuVisible = true;
  /**
   * The visibility the blinker will apply on its next tick; it is flipped on each tick.
   */
  private boolean timeTextVisible = false;
  /**
   * When false, populateContextMenu offers no download entries.
   */
  private static boolean downloadOptionsEnabled = true;
  /**
   * Shared helper that isParentReachable asks.
   */
  private static AndromoActivity.NavigationHelper parentChecker =
      new AndromoActivity.NavigationHelper();

  /**
   * Permission request waiting for the user; -1 in both fields means none. The track index must
   * outlive the asynchronous prompt, since onRequestPermissionsResult gets only the request code.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Playlist shown in the list. It may be swapped for the service's own instance when both
   * describe the same playlist.
   */
  private Playlist playlist;
  private LocalBroadcastManager localBroadcastManager;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Play mode, read from PodcastPreferences in each onStart.
   */
  private PlayMode playerType = PlayMode.STREAM;
  /**
   * Created on the thread that constructs the activity, so posted runnables run on the main thread
   * and may touch dialogs and views.
   */
  private final Handler handler = new Handler();
  /**
   * Reused by setRepeatMode, so repeated taps update one toast's text.
   */
  private Toast toast = null;
  private AudioCacheContract cacheIndex;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * Last text put in the track title view, saved so that onCreate can put it back.
   */
  private String statusText;
  private int playerFlags = -536870913;
  private int cacheFlags = -536870913;
  /**
   * Track index to start once the service is bound. -1 means none, and 0 is a valid index.
   */
  private int autoPlayTrack = -1;
  /**
   * Display rotation recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Stays -1 until onCreate fills it from ActivityUtils.getAppId; it is then passed to
   * ActivityUtils.getAppName for share text.
   */
  int defaultColor = -1;

  /**
   * Each tick shows or hides the current-time label and then flips the flag, so consecutive ticks
   * make the label blink. Nothing happens before the label has been looked up.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(
            timeTextVisible ? View.VISIBLE : View.INVISIBLE);
        timeTextVisible = !timeTextVisible;
      }
    }
  });

  /**
   * Polls the service for the playback position, moves the seek bar and writes the time label. It
   * then reschedules itself one second later for as long as the service reports playing. Once
   * playback stops it does not repost, so a new post is needed to restart updates.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService == null)
      {
        return;
      }

      if (seekBar != null)
      {
        // A position of -1 is treated as no position, and the label reads 0:00.
        int position = audioService.getPosition();
        String timeString = null;
        if (position != -1)
        {
          seekBar.setProgress(position);
          timeString = TimeFormatter.formatMillis(position);
        }
        else
        {
          seekBar.setProgress(position);
          timeString = "0:00";
        }

        // The label is looked up lazily on first use and then kept.
        if (currentTimeView == null)
        {
          currentTimeView = (TextView)
              findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
          currentTimeView.setText(timeString);
        }

        if (audioService.isPlaying())
        {
          // Posted on the seek bar, so the next run happens on the UI thread about 1000 ms later.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Wraps the play intent in a service PendingIntent so another component can start playback
   * later; download-and-play hands it to the cache service. The caller supplies a fresh request
   * code. With flags 0, a matching PendingIntent for the same action and request code is returned
   * unchanged whatever its extras, so reusing a code could yield an older intent carrying another
   * track index.
   */
  static PendingIntent createPlayPendingIntent(Context context,
                                               Playlist playlist,
                                               int index,
                                               String title,
                                               int requestCode)
  {
    Intent intent = createPlayIntent(context, playlist, index, title);
    return PendingIntent.getService(
        context,
        requestCode,
        intent,
        0);
  }

  /**
   * Builds the PLAY intent for the audio service. It carries the track index, player type 2, the
   * playlist id when a playlist is given, the manager's action prefix and the title when it is
   * non-empty. It also carries a PendingIntent that sends the manager's load request for this
   * screen's playlist file.
   */
  private static Intent createPlayIntent(Context context,
                                         Playlist playlist,
                                         int trackIndex,
                                         String title)
  {
    Intent intent = new Intent(
        "lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
    if (playlist != null)
    {
      intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
    }

    intent.putExtra(
        "lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast_1609616355_d1cfa5a1d5_PlaylistManager.getActionPrefix());

    if (title != null && !title.isEmpty())
    {
      intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", title);
    }

    Intent listIntent = Podcast_1609616355_d1cfa5a1d5_PlaylistManager.createLoadIntent(
        context, "Podcast_1609616355_d1cfa5a1d5_playlist.json");
    // Each call draws a new request code from RequestCodes.next(), which keeps this load
    // PendingIntent distinct from earlier ones.
    PendingIntent loadListIntent = PendingIntent.getService(
        context,
        RequestCodes.next(),
        listIntent,
        0);
    intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT", loadListIntent);
    return intent;
  }

  /**
   * Builds a share line such as "Title (Album, Artist, <short date>) uri", leaving out any part
   * that is missing. Without a title only the uri is used, and a null item gives empty text; the
   * result is wrapped in the listening_to string only when non-empty.
   */
  private String buildListeningText(AudioItem audioItem)
  {
    String text = "";
    if (audioItem != null)
    {
      text = audioItem.title;
      // A title is needed for the descriptive form; without one, only the uri is used.
      if (text != null && text.length() > 0)
      {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String date = audioItem.date;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveDate = date != null && date.length() > 0;
        // The details appear in album, artist, date order, joined by comma and space. For example,
        // album "A" with no artist but a date gives "Title (A, <date>)".
        if (haveAlbum || haveArtist || haveDate)
        {
          text += " (";
          if (haveAlbum)
          {
            text += album;
            if (haveArtist)
            {
              text += ", ";
              text += artist;
            }
            if (haveDate)
            {
              text += ", ";
              // The date text is parsed by DateParser and reformatted as a locale date with an
              // abbreviated month, not copied as stored.
              Date d = DateParser.parse(date);
              text += DateUtils.formatDateTime(this,
                  d.getTime(),
                  DateUtils.FORMAT_ABBREV_MONTH |
                      DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (haveArtist)
          {
            text += artist;
            if (haveDate)
            {
              text += ", ";
              Date d = DateParser.parse(date);
              text += DateUtils.formatDateTime(this,
                  d.getTime(),
                  DateUtils.FORMAT_ABBREV_MONTH |
                      DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (haveDate)
          {
            Date d = DateParser.parse(date);
            text += DateUtils.formatDateTime(this,
                d.getTime(),
                DateUtils.FORMAT_ABBREV_MONTH |
                    DateUtils.FORMAT_SHOW_DATE);
          }
          text += ")";
        }

        // Always true here, since the title was non-empty; the space separates the details from
        // the uri.
        if (text.length() > 0)
        {
          text += " ";
        }
        text += audioItem.uri;
      }
      else
      {
        text = audioItem.uri;
        if (text == null || text.length() == 0)
        {
          text = "";
        }
      }
    }
    // Empty text stays empty, so callers can detect it and fall back to the app name.
    if (text.length() > 0)
    {
      text = getString(R.string.listening_to, text);
    }
    return text;
  }

  /**
   * Stores the request as pending, then either asks for storage permission or, if it is already
   * granted, sets the sound at once. The system prompt's request code is the request type, which
   * onRequestPermissionsResult uses to choose the sound type. The track index waits in the pending
   * fields in the meantime.
   */
  private void requestWriteStorage(int requestType, int trackIndex)
  {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale is due, an explanation dialog comes first, and the prompt
      // is issued only from its OK button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // OK asks for the permission, using the pending type as the request code. Cancel
                // or any other button drops the pending request.
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Podcast_1609616355_d1cfa5a1d5.this,
                        new String[]
                            {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
              }
            });
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]
                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestType);
      }
    }
    else
    {
      // Permission is already granted, so the sound type is picked from the request code and the
      // pending request is cleared, since nothing else will consume it on this path.
      switch (requestType)
      {
        case REQUEST_WRITE_STORAGE:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_WRITE_STORAGE_FOR_ALARM:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
   * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
   * receiver then adopts the loaded playlist or falls back to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMilliSecs)
  {
    Intent intent = new Intent(
        "lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager.action.LOAD",
        null,
        Podcast_1609616355_d1cfa5a1d5.this,
        Podcast_1609616355_d1cfa5a1d5_PlaylistManager.class);
    intent.putExtra(
        "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
        "Podcast_1609616355_d1cfa5a1d5_playlist.json");
    intent.putExtra(
        "lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  /**
   * One click listener serves both buttons, so it must branch on the button id it receives.
   * Dismissing by back or by touching outside goes to the cancel listener instead.
   */
  private void showPermissionDialog(String msg,
                                    DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Fills the track-info fields from a fetch result and swaps the progress dialog for the info
   * dialog. The task and selected item are cleared first, so a later save no longer records a
   * pending fetch. The dialog work is posted to the handler so it runs on the main thread even
   * when called from a task callback.
   */
  private void showTrackInfo(final AudioItem item, final DownloadResult result)
  {
    trackInfoTask = null;
    selectedTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // A null result, or the shared empty result (compared by reference), shows just the item
          // title and leaves the stream-stats section empty, which onPrepareDialog then hides.
          if (result == null || result == DownloadResult.empty())
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            String lf = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            // A song title is appended after a blank line. For example, item title "Talk" and song
            // "Part 2" give "Talk", an empty line, then "Part 2".
            if (result.getSongTitle().length() > 0)
            {
              trackInfoTitle += lf + lf +
                  result.getSongTitle();
            }
            // Stream stats form one block of lines: online or offline, current and unique
            // listeners, peak, maximum and bitrate, each taken from a string resource.
            trackInfoShoutcast =
                getString(result.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    lf + getString(
                    R.string.metadata_current_listeners,
                    result.currentListeners,
                    result.uniqueListeners) +
                    lf + getString(
                    R.string.metadata_peak_listeners,
                    result.peakListeners) +
                    lf + getString(
                    R.string.metadata_max_listeners,
                    result.maxListeners) +
                    lf + getString(
                    R.string.metadata_bitrate,
                    result.bitrate);
          }

          // Artist, album and year are blanked so those rows are hidden. The description comes
          // from the item, and the scroll starts at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          // Set before showDialog, because onPrepareDialog fills the view only while this flag is
          // set.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies a repeat mode to the bound service and the shown playlist, and stores its name under
   * REPEAT_MODE in a private preferences file. It shows the message, if any, in the reused toast.
   * commit writes synchronously; menu paths pass null and get no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences(
        "lk.buddhism.dharmadeshana.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * True for a non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
   * non-null uri counts as new.
   */
  private boolean isNewHtml(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the file at the service's
   * path for that name exists on disk. The reconciliation task uses it to check kept downloads.
   */
  private boolean existsInFileSystem(String fileName)
  {
    AudioCacheService cacheService = audioCacheService;
    return cacheService != null && fileName != null && fileName.length() > 0 &&
        new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Shows text in the track title view and remembers it in statusText for the saved state. The
   * view is looked up on first use; if it cannot be found, only statusText changes.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)
          findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * Used before setting a sound when the system requires the write-settings grant. OK opens the
   * system screen for this package with REQUEST_WRITE_SETTINGS. onActivityResult then checks the
   * grant and continues to requestWriteStorage with the pending type and index. Cancel, any other
   * button and dismissal all clear the pending request.
   */
  private void requestWriteSettings(int requestType, int trackIndex)
  {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent =
                    new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  // Brings the service's playlist position and state over to a freshly loaded playlist.
  private void attachPlaylistToService(Playlist newPlaylist)
  {
    // Without a bound service or a new playlist, nothing changes.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist =
          audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service's playlist already matches the one shown, its index is left as it is
        // and only the playback state is copied below.
        if (!servicePlaylist.matches((Object) playlist))
        {
          // A different playlist stays with the service. The method returns before setPlaylist, so
          // loading this screen's list does not take over another list's playback.
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          // The service index is trusted only if the item at that index is the one the service is
          // actually playing.
          int index = servicePlaylist.getCurrentIndex();
          boolean foundIt = index != -1 &&
              AudioItem.areSame(
                  servicePlaylist.getItem(index),
                  audioService.getCurrentItem());
          // Otherwise the playing item is searched for in the new playlist, first as an item and
          // then by uri, so a reloaded list with moved or re-created entries still finds it. For
          // example, an item moved from index 4 to 6 is found at 6.
          if (!foundIt)
          {
            index = -1;
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = newPlaylist.indexOf(item);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(item.uri);
              }
            }
          }

          // An index of -1 from a failed search fails this check, leaving the new playlist's index
          // unchanged.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState =
            audioService.getState();
      }

      // Reached both after the index carry-over and when the service had no playlist, so in those
      // cases the service ends up holding the new list.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Starts playback of a row through the audio service. It makes the row the current index, sends
   * the service a play intent for that index, and resumes from the cached progress when the cache
   * service reports one. The item is taken from the adapter, so nothing plays before
   * refreshAdapter has set one up, and nothing is sent while the service reference is null.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }

    AudioItem audioItem = null;
    PlaylistAdapter adapter =
        (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null)
    {
      audioItem = (AudioItem) adapter.getItem(index);
    }

    if (audioItem != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent playIntent = new Intent(
            audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
        playIntent.putExtra(
            "lk.buddhism.dharmadeshana.extra.TRACK_INDEX", index);
        // A progress of 0 or more is passed as SEEK_TO, letting a partly heard episode continue; a
        // negative value means none is recorded.
        if (audioCacheService != null)
        {
          int bytesAlreadyDownloaded =
              audioCacheService.getProgress(audioItem.uri);
          if (bytesAlreadyDownloaded >= 0)
          {
            playIntent.putExtra(
                "lk.buddhism.dharmadeshana.extra.SEEK_TO",
                bytesAlreadyDownloaded);
          }
        }
        startService(playIntent);
        // Cleared so the title view is looked up again on its next use.
        trackTitleView = null;
        // audioService can still be set after onServiceDisconnected has cleared the bound flag, so
        // the activity binds again here.
        if (!audioServiceBound)
        {
          audioServiceBinding = true;
          bindService(playIntent, audioConnection,
              Service.BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * Sets the track as ringtone, notification or alarm sound by starting SetRingtoneService with
   * the item, the playlist folder and the RingtoneManager type. The checks run in order: external
   * storage mounted, a playlist present, a valid index with an item, not a live stream, and, for
   * the ringtone type, a device with telephony. Each failure shows its own long toast instead.
   */
  private void setRingtone(int trackIndex, int type)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem track = null;
        if (playlist.isValidIndex(trackIndex))
        {
          track = playlist.getItem(trackIndex);
        }
        if (track != null)
        {
          if (track.type.isLiveStream())
          {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent =
                new Intent(this, SetRingtoneService.class);
            intent.putExtra(
                "lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM",
                track);
            intent.putExtra(
                "lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra(
                "lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE",
                type);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Localized name of a RingtoneManager sound type, used in messages. Any value other than
   * ringtone, notification or alarm throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type)
  {
    int stringId;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(stringId);
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and removed
   * in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean ringtoneSet =
          "lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET".equals(action);
      boolean error = false;
      if (!ringtoneSet)
      {
        error = "lk.buddhism.dharmadeshana.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Gives "podcast_event".
   */
  private static String getAnalyticsEvent()
  {
    return "Podcast".toLowerCase() +
        "_event";
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
   * it to the playlist file afterwards. A playlist shell with path, source, modes and episode
   * class is placed in the manager's static slot before the service is started. The refresh
   * animation runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent(
        "lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Podcast_1609616355_d1cfa5a1d5_PlaylistManager.class);
    Playlist.Builder builder =
        new Playlist.Builder(this);
    builder.path = "Podcast_1609616355_d1cfa5a1d5/podcast_playlist_10";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.episodeClass =
        "lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5_Episode";
    Podcast_1609616355_d1cfa5a1d5_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra(
        "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast_1609616355_d1cfa5a1d5_track_files);
    intent.putExtra(
        "lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast_1609616355_d1cfa5a1d5_track_titles);
    intent.putExtra(
        "lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast_1609616355_d1cfa5a1d5_track_descriptions);
    intent.putExtra(
        "lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast_1609616355_d1cfa5a1d5_track_types);
    intent.putExtra(
        "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
        "Podcast_1609616355_d1cfa5a1d5_playlist.json");
    intent.putExtra(
        "lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Binds the adapter to the current playlist and cache service, restores the saved scroll row,
   * and then starts any pending autoplay or resume. The playback step needs both a playlist and
   * the service; otherwise it waits for a later call from the service connection or a playlist
   * broadcast.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }
    // The adapter is made once and afterwards only updated, so it survives playlist reloads. A
    // null cache service leaves the adapter's previous one in place.
    if (recyclerView.getAdapter() == null)
    {
      RecyclerView.Adapter adapter =
          new PlaylistAdapter(this, this, this,
              playlist, audioCacheService,
              R.layout.podcast_list_row_podcast_1609616355_d1cfa5a1d5);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter =
          (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null)
        {
          adapter.setCacheService(
              audioCacheService);
        }
      }
    }
    restoreScrollPosition();

    if (playlist == null || audioService == null)
    {
      return;
    }

    // A track starts only if the service is stopped, or paused on another playlist, so an ongoing
    // session on this list is not restarted. The index is cleared either way. For example,
    // autoPlayTrack 2 with the service paused on this list plays nothing and becomes -1.
    if (autoPlayTrack >= 0) // index can be zero
    {
      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() ||
          (audioService.isPaused() && !samePlaylist))
      {
        playTrackAt(autoPlayTrack);
      }
      autoPlayTrack = -1;
    }
    else if (resumePending)
    {
      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() ||
          (audioService.isPaused() && !samePlaylist))
      {
        // A resume always begins at the first track.
        playTrackAt(0);
      }
    }
    else
    {
      // With nothing pending, resumePending is left alone.
      return;
    }

    resumePending = false;
  }

  /**
   * Shuffle mode used when building or loading playlists; as written, it yields SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Only the fully mounted state counts; a read-only mount is treated as unavailable.
   */
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.
        equals(Environment.getExternalStorageState());
  }

  /**
   * Scrolls to the row stored under listIndex in this activity's preferences, or to the top when
   * none was saved.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row in this activity's preferences, along with the playlist's
   * playback state name and current index. The -1 returned when no row is completely visible is
   * stored as 0. commit writes synchronously, so the values exist before the activity goes away.
   */
  private void saveScrollPosition()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
      {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (playlist != null)
          {
            editor.putString(
                "playerState",
                playlist.playbackState.name());
            editor.putInt(
                "currentTrack",
                playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the bound service holds this same playlist. Broadcasts and transport buttons use it
   * to tell whether the service is playing this screen's list.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Reacts to audio service broadcasts only while the service is on this screen's playlist. A
   * state change redraws the rows, a position change moves the seek bar and time label, and an
   * error message is shown as the track title. Now-playing text changes and track changes are
   * accepted and ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean samePlaylist = isPlayingThisPlaylist();
      if (!samePlaylist)
      {
        return;
      }
      if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action))
      {
        String mediaPlayerState = intent.getStringExtra(
            "lk.buddhism.dharmadeshana.extra.STATE");
        int playerType =
            intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action))
      {
        // Without a seek bar there is no update; a missing position extra counts as 0.
        if (seekBar != null)
        {
          int position = intent.getIntExtra(
              "lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String timeString = TimeFormatter.formatMillis(position);

          if (currentTimeView == null)
          {
            currentTimeView = (TextView)
                findViewById(R.id.time_current);
          }
          if (currentTimeView != null)
          {
            currentTimeView.setText(timeString);
          }
        }
      }
      else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        return;
      }
      else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action))
      {
        String text = intent.getStringExtra(
            "lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
        if (text != null)
        {
          setTrackTitle(text);
        }
        return;
      }
    }
  }

  /**
   * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's playlist
   * with repeat forced to OFF, link it to the service, redraw the list and refresh the menu.
   * LOADED also saves the playlist back, and EXPANDED stops the refresh animation. NOT_LOADED
   * falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING stops the
   * animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean playerUpdated = false;
      if ("lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action))
      {
        // Decided before the field is replaced: the service follows the new list if it has no
        // playlist or holds the previous one.
        playerUpdated = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Podcast_1609616355_d1cfa5a1d5_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // attachPlaylistToService carries the service's index and state over. When playerUpdated
          // is true, setPlaylist below repeats the hand-over.
          attachPlaylistToService(playlist);
          refreshAdapter();
          // Saves the adopted playlist to the file through the manager.
          savePlaylist();
          if (playerUpdated)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      }
      else if ("lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action))
      {
        expandPlaylist();
      }
      else if ("lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action))
      {
        playerUpdated = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Podcast_1609616355_d1cfa5a1d5_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylistToService(playlist);
          refreshAdapter();
          if (playerUpdated)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
        stopRefreshAnimation();
      }
      else if ("lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action))
      {
      }
      else if ("lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager.broadcast.ERROR"
          .equals(action))
      {
        PlaylistStatus status = null;
        String s = intent.getStringExtra(
            "lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
        if (s != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          status = PlaylistStatus.valueOf(s);
          switch (status)
          {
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

  /**
   * Keeps the rows in step with the cache service. Status changes and cache loads redraw the list,
   * a deleted download of a track in this playlist shows a toast, and a non-empty error message is
   * shown as a toast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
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
        if (fromUri != null && fromUri.length() > 0)
        {
          if (playlist != null)
          {
            // The toast appears only when the deleted uri belongs to this playlist.
            int index = playlist.indexOfUri(fromUri);
            if (index != -1)
            {
              Toast.makeText(
                  Podcast_1609616355_d1cfa5a1d5.this,
                  R.string.downloaded_file_deleted,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action))
      {
        // Only the shared cache file and this podcast's own cache file concern this screen; a load
        // of either starts reconciliation against the playlist.
        String filename = intent.getStringExtra(
            "lk.buddhism.dharmadeshana.extra.FILENAME");
        if (filename != null &&
            (filename.equals("audio_cache.dat") ||
                filename.equals(
                    "Podcast_1609616355_d1cfa5a1d5_cache.dat")))
        {
          startCacheUpdate();
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
      else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action))
      {
      }
      else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action))
      {
        String errorMessage =
            intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0)
        {
          Toast.makeText(
              Podcast_1609616355_d1cfa5a1d5.this,
              errorMessage,
              Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * On binding, adopts the service's playlist instance when it is the same playlist, or hands the
   * service this one when its own is missing or empty. It marks the service active and starts
   * cache reconciliation, then runs a pending autoplay or resume. The options menu is refreshed in
   * every case so that service-dependent items update.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      // The binder's serviceReference yields the service object, allowing direct method calls as
      // well as intents.
      audioService = (AudioService) binder.serviceReference.get();
      audioServiceBound = true;

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist =
            audioService.getPlaylist();
        // A non-empty service playlist of another podcast is left untouched.
        if (servicePlaylist != null &&
            servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // Sharing one instance means index and state changes made by the service show up here
            // without a reload.
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setActive(true);
            PlaylistAdapter adapter =
                (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }

        startCacheUpdate();

        // Autoplay requested by the launching intent runs only once the service is bound; the
        // index is cleared afterwards so it does not replay on the next connection. Zero is a
        // valid track index. As in refreshAdapter, the track starts only when the service is
        // stopped, or paused on a different playlist.
        if (autoPlayTrack >= 0)
        {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() ||
              (audioService.isPaused() && !samePlaylist))
          {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          resumePending = false;
        }
        else if (resumePending)
        {
          // Unlike refreshAdapter, a pending resume here starts track 0 without checking the
          // service's state.
          playTrackAt(0);
          resumePending = false;
        }
      }
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      audioServiceBound = false;
    }
  };

  /**
   * On binding, selects the shared cache file and asks for this podcast's cache file to be loaded
   * if it is not found. It marks the audio service active when that service is on this playlist,
   * gives the adapter the cache service and reconciles. A disconnect clears the flag and
   * cacheIndex and detaches the adapter, while audioCacheService keeps its reference until onStop.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      // A LOADED broadcast for either of these files makes AudioCacheServiceReceiver start another
      // reconciliation pass.
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.loadIfNotFound(
          "Podcast_1609616355_d1cfa5a1d5_cache.dat");
      if (audioService != null && playlist != null &&
          playlist.isSamePlaylist(audioService.getPlaylist()))
      {
        audioService.setActive(true);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)
          recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setCacheService(audioCacheService);
      }
      startCacheUpdate();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      cacheIndex = null;
      PlaylistAdapter adapter = (PlaylistAdapter)
          recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setCacheService((AudioCacheContract) null);
      }
    }
  };

  /**
   * Starts a new reconciliation task. execute uses AsyncTask's default serial executor, so passes
   * run one after another on a background thread.
   */
  private void startCacheUpdate()
  {
    cacheUpdateTask = new CacheUpdateTask();
    if (cacheUpdateTask != null)
    {
      cacheUpdateTask.execute();
    }
  }

  /**
   * Before API 23 the write-settings grant comes with installation, so the answer is true; from
   * API 23 on, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;
    if (android.os.Build.VERSION.SDK_INT >=
        android.os.Build.VERSION_CODES.M)
    {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE, as on devices without a
   * phone radio, counts as none.
   */
  private boolean hasTelephony()
  {
    TelephonyManager tm =
        (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() !=
        TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Reconciles cache records with the playlist, the storage and the player, off the main thread.
   * For each cached item, the kept flag is dropped when storage is unavailable or the file is
   * gone, and a DOWNLOADED item not yet kept becomes kept if its file exists or is reset to NONE
   * otherwise. With the service bound, queued downloads are requested again when auto-download is
   * on. PLAYING or STREAMING marks are cleared from every item except the service's current one,
   * which gets STREAMING, PLAYING or PAUSED from the service. The result says whether anything
   * changed.
   */
  final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
  {
    @Override
    protected Boolean doInBackground(Void... params)
    {
      boolean changed = false;
      // Copied once, because onStop sets the field to null while this task may still be running.
      final AudioCacheService audioCacheService =
          Podcast_1609616355_d1cfa5a1d5.this.audioCacheService;

      if (playlist != null && audioCacheService != null)
      {
        // Storage availability gates keeping files; the auto-download setting gates re-requesting
        // queued downloads.
        boolean readPermission = StorageUtils.isStorageAvailable();
        boolean writePermission = StorageUtils.isAutoDownloadEnabled();

        if (audioService != null)
        {
          boolean samePlaylist = playlist.isSamePlaylist(
              audioService.getPlaylist());
          // When the service is playing another playlist, items are compared against
          // AudioItem.empty() instead of the service's current item.
          AudioItem current = samePlaylist ?
              audioService.getCurrentItem() : AudioItem.empty();
          CacheItem item;
          int playlistSize = playlist.size();
          // isCancelled is checked on every item, so onStop's cancel ends the loop early.
          for (int i = 0; i < playlistSize && !isCancelled(); ++i)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem == null)
              continue;

            String uri = audioItem.uri;
            boolean isCurrentItem = audioItem.isSameAs(current);

            if (audioCacheService.isCached(uri))
            {
              item = audioCacheService.getCacheItem(uri);
              if (item.keep)
              {
                if (!readPermission ||
                    !existsInFileSystem(item.fileName))
                {
                  audioCacheService.setKeep(uri, false);
                  changed = true;
                }
              }
              else
              {
                if (item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // For example, a downloaded item whose file was removed from storage drops back
                  // to NONE, so the list no longer marks it as downloaded.
                  boolean isKept = readPermission &&
                      existsInFileSystem(item.fileName);
                  if (isKept)
                  {
                    audioCacheService.setKeep(uri, true);
                  }
                  else
                  {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
              CacheItem.CacheState status = item.state;

              if (writePermission &&
                  status == CacheItem.CacheState.QUEUED)
              {
                // Only remote, non-live items are requested again.
                if (audioItem.isRemote() &&
                    !audioItem.type.isLiveStream())
                {
                  audioCacheService.requestDownload(
                      audioItem.uri, false);
                }
              }
              else if (status == CacheItem.CacheState.PLAYING ||
                  status == CacheItem.CacheState.STREAMING)
              {
                // A playing or streaming mark left on an item the service is not playing becomes
                // STOPPED.
                if (!samePlaylist || !isCurrentItem)
                {
                  audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // Applied whether or not the item has a cache record. A stopped service leaves the
            // status null, and nothing is written.
            if (samePlaylist && isCurrentItem)
            {
              CacheItem.CacheState status = null;
              if (audioService.isPlaying())
              {
                if (audioService.isStreaming())
                {
                  status = CacheItem.CacheState.STREAMING;
                }
                else
                {
                  status = CacheItem.CacheState.PLAYING;
                }
              }
              else if (audioService.isPaused())
              {
                status = CacheItem.CacheState.PAUSED;
              }
              if (status != null)
              {
                audioCacheService.setStatus(uri, status);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the audio service, only the kept and downloaded checks run, and playback marks
          // are left as they are.
          int playlistSize = playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); ++i)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem == null)
              continue;

            String uri = audioItem.uri;

            if (audioCacheService.isCached(uri))
            {
              CacheItem item = audioCacheService.getCacheItem(uri);
              if (item.keep)
              {
                if (!readPermission ||
                    !existsInFileSystem(item.fileName))
                {
                  audioCacheService.setKeep(uri, false);
                  changed = true;
                }
              }
              else
              {
                if (item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean isKept = readPermission &&
                      existsInFileSystem(item.fileName);
                  if (isKept)
                  {
                    audioCacheService.setKeep(uri, true);
                  }
                  else
                  {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      else
      {
        if (playlist != null)
        {
          AudioCacheService cacheService = audioCacheService;
        }
      }
      return changed;
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Boolean changed)
    {
      // Redraws only when the pass changed something and was not cancelled.
      if (!isCancelled() && changed)
      {
        if (recyclerView != null)
        {
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise it records the request
   * in progressAnimating for onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressAnimating = false;
    }
    else
    {
      progressAnimating = true;
    }
  }

  /**
   * Collapses the refresh action view, if there is one, and drops any recorded request.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressAnimating = false;
  }

  /**
   * Puts the current playlist in the manager's static slot and asks the manager service to save it
   * to the playlist file. The PLAYLIST_SAVED reply needs no action here.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent(
        "lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager.action.SAVE",
        null,
        this,
        Podcast_1609616355_d1cfa5a1d5_PlaylistManager.class);
    intent.putExtra(
        "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME",
        "Podcast_1609616355_d1cfa5a1d5_playlist.json");
    Podcast_1609616355_d1cfa5a1d5_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Opens the episode screen for the tapped row, reusing an existing instance through CLEAR_TOP
   * and sharing this playlist through the manager's slot. The launch is handed to AdManager, which
   * may show an interstitial first. Negative positions are ignored.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position < 0) return;

    Intent intent = new Intent(this, Podcast_1609616355_d1cfa5a1d5_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast_1609616355_d1cfa5a1d5_PlaylistManager.setLoadedPlaylist(playlist);
    AdManager.showInterstitial(this,
        new IntentLauncher(this, intent));
  }

  /**
   * Fills a row's long-press menu, using the action as each entry's group and the row position as
   * its item id. Remote tracks without a local copy get download, cancel, stream, pause, stop and
   * rewind entries according to cache status. Local or downloaded tracks get play, pause, stop,
   * rewind and delete. Without a bound cache service only share is offered, and an invalid
   * position gives an empty menu.
   */
  @Override
  public void populateContextMenu(ContextMenu menu, int position)
  {
    if (playlist == null || !playlist.isValidIndex(position))
    {
      return;
    }

    AudioItem item = playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (audioCacheService != null)
    {
      boolean isThisPlaylist = audioService != null &&
          playlist.isSamePlaylist(audioService.getPlaylist());
      // A row counts as playing when the service is on this playlist and the row is its current
      // index, whether the audio is running or paused.
      boolean isPlaying = isThisPlaylist &&
          playlist.isCurrentIndex(position);

      if (item != null && item.isRemote() && !item.isLocalFile() &&
          !audioCacheService.hasFile(item.uri))
      {
        if (downloadOptionsEnabled)
        {
          String uri = item.uri;
          boolean isDownloadable = false;
          if (audioCacheService != null)
          {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            // Download is offered unless the track is queued, downloading, downloaded or playing.
            // While the track is streaming, download-and-play is dropped but plain download stays.
            isDownloadable = status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
          }
          if (isDownloadable)
          {
            if (audioCacheService.getStatus(item.uri) !=
                CacheItem.CacheState.STREAMING)
            {
              menu.add(MENU_DOWNLOAD_AND_PLAY,
                  position,
                  0,
                  R.string.audio_context_menu_download_and_play);
            }
            menu.add(MENU_DOWNLOAD,
                position,
                0,
                R.string.audio_context_menu_download);
          }
        }

        String uri = item.uri;
        boolean isDownloading = false;
        if (audioCacheService != null)
        {
          CacheItem.CacheState status = audioCacheService.getStatus(uri);
          isDownloading = status == CacheItem.CacheState.DOWNLOADING;
        }
        if (isDownloading)
        {
          menu.add(MENU_CANCEL_DOWNLOAD,
              position,
              0,
              R.string.audio_context_menu_cancel_download);
        }

        uri = item.uri;
        boolean isStreamable = false;
        if (audioCacheService != null)
        {
          CacheItem.CacheState status = audioCacheService.getStatus(uri);
          // Streaming is offered unless the track is streaming, downloading, downloaded or
          // playing; for example, a queued track still shows Stream.
          isStreamable = status != CacheItem.CacheState.STREAMING &&
              status != CacheItem.CacheState.DOWNLOADING &&
              status != CacheItem.CacheState.DOWNLOADED &&
              status != CacheItem.CacheState.PLAYING;
        }
        if (isStreamable)
        {
          menu.add(MENU_STREAM,
              position,
              0,
              R.string.audio_context_menu_stream);
        }

        if (isPlaying && audioService.isPlaying())
        {
          menu.add(MENU_PAUSE,
              position,
              0,
              R.string.audio_context_menu_pause);
        }

        if (isPlaying &&
            (audioService.isPlaying() ||
                audioService.isPaused()))
        {
          menu.add(MENU_STOP,
              position,
              0,
              R.string.audio_context_menu_stop);
          // Rewinding the current track requires the service to be past position 0.
          if (audioService != null &&
              audioService.getPosition() > 0)
          {
            menu.add(MENU_REWIND,
                position,
                0,
                R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          // For any other track, rewind appears only when the cache has saved progress beyond 0.
          if (audioCacheService.getProgress(item.uri) > 0)
          {
            menu.add(MENU_REWIND,
                position,
                0,
                R.string.audio_context_menu_rewind);
          }
        }
      }
      else
      {
        // These entries are driven by the playlist's playbackState, which attachPlaylistToService
        // copies from the service, rather than by a fresh query.
        AudioService.PlaybackState state = playlist.playbackState;
        // Play is offered for every row except the current one while it is playing.
        if (!isPlaying ||
            state != AudioService.PlaybackState.Playing)
        {
          menu.add(MENU_PLAY,
              position,
              0,
              R.string.audio_context_menu_play);
        }

        if (isPlaying)
        {
          if (state == AudioService.PlaybackState.Playing ||
              state == AudioService.PlaybackState.Preparing)
          {
            menu.add(MENU_PAUSE,
                position,
                0,
                R.string.audio_context_menu_pause);
          }
          if (state != AudioService.PlaybackState.Stopped)
          {
            menu.add(MENU_STOP,
                position,
                0,
                R.string.audio_context_menu_stop);
          }
          if (audioService != null &&
              audioService.getPosition() > 0)
          {
            menu.add(MENU_REWIND,
                position,
                0,
                R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          if (audioCacheService.getProgress(item.uri) > 0)
          {
            menu.add(MENU_REWIND,
                position,
                0,
                R.string.audio_context_menu_rewind);
          }
        }

        // Delete appears only when the cache service has a local file for the track.
        if (item != null && audioCacheService.hasFile(item.uri))
        {
          menu.add(MENU_DELETE,
              position,
              0,
              R.string.audio_context_menu_delete);
        }
      }
    }

    // Share is added even when the cache service is not bound.
    if (shareAllowed)
    {
      menu.add(MENU_SHARE,
          position,
          0,
          R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast_1609616355_d1cfa5a1d5_activity_title);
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

  /**
   * Parent activity class names, read from the activity_000_classes array.
   */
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

  /**
   * Decided by the shared NavigationHelper with the "material" argument.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Return from the system write-settings screen. With the grant, it continues to the storage
   * permission step with the pending type and index; without it, it drops the pending request.
   * super is always called.
   */
  @Override
  public void onActivityResult(int requestCode,
                               int resultCode,
                               Intent data)
  {
    switch (requestCode)
    {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings())
        {
          // Both pending values must be set; a request that was already cleared ends here.
          if (pendingRequestType != -1 && pendingTrackIndex != -1)
          {
            requestWriteStorage(pendingRequestType, pendingTrackIndex);
          }
        }
        else
        {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the player buttons. Play hands this playlist to the service and plays its current
   * index, while pause and stop send the service's actions. Previous and next go through the
   * service when it is playing this playlist; otherwise they only move this list's index and
   * redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
   * at each step.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent playIntent = new Intent(
              audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
          // Without a playlist, the index sent is 0.
          int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", index);
          playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
          startService(playIntent);
          String eventAction = getAnalyticsEvent();
          String eventName = getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent pauseIntent = new Intent(
              audioService.getPauseAction(),
              null,
              this,
              audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent stopIntent = new Intent(
              audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (id == R.id.prev)
      {
        // When the service is on another list, previous only moves the shown playlist's index,
        // from which later plays start.
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(
              audioService.getPreviousAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(
              audioService.getNextAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.advance(
              Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        String string;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        switch (shuffleMode)
        {
          case SEQUENTIAL:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            string = getString(R.string.audio_shuffle_is_on);
            break;
          default:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            string = getString(R.string.audio_shuffle_is_off);
            break;
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // A missing playlist or mode counts as OFF, so the first tap then goes to ONE_TRACK.
        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
            playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode)
        {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(
                repeatMode,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(
                repeatMode,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(
                repeatMode,
                getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Runs a context-menu entry, where the item id is the row position and the group is the action.
   * Ringtone, notification and alarm entries need their allowed flag, then go through write
   * settings before storage permission. Download and delete call the cache service directly when
   * it is bound, and otherwise start it with an intent. Rewind, pause and stop act only on the row
   * the service is currently on. Unknown groups go to super; every other group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    // An item id of -1 carries no row, so the event goes to the base class.
    if (index == -1)
    {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId())
    {
      case MENU_RINGTONE:
        if (ringtoneAllowed)
        {
          // Without the write-settings grant, requestWriteSettings runs first, and its result
          // comes back through onActivityResult before storage permission is asked for.
          if (canWriteSettings())
          {
            requestWriteStorage(REQUEST_WRITE_STORAGE, index);
          }
          else
          {
            requestWriteSettings(REQUEST_WRITE_STORAGE, index);
          }
        }
        break;
      case MENU_NOTIFICATION_SOUND:
        if (notificationAllowed)
        {
          if (canWriteSettings())
          {
            requestWriteStorage(
                REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, index);
          }
          else
          {
            requestWriteSettings(
                REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, index);
          }
        }
        break;
      case MENU_ALARM_SOUND:
        if (alarmAllowed)
        {
          if (canWriteSettings())
          {
            requestWriteStorage(
                REQUEST_WRITE_STORAGE_FOR_ALARM, index);
          }
          else
          {
            requestWriteSettings(
                REQUEST_WRITE_STORAGE_FOR_ALARM, index);
          }
        }
        break;
      case MENU_PLAY:
      // Play and Stream both go through playTrackAt.
      case MENU_STREAM:
        playTrackAt(index);
        {
          String eventAction = getAnalyticsEvent();
          String eventName = getActivityTitleForAnalytics();
        }
        break;
      case MENU_DOWNLOAD:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            if (audioItem.isRemote() && !audioItem.type.isLiveStream())
            {
              if (audioCacheService != null)
              {
                // The false flag asks for a download without autoplay, matching the AUTOPLAY extra
                // of the intent fallback.
                audioCacheService.requestDownload(audioItem.uri, false);
              }
              else
              {
                Intent intent = new Intent(
                    "lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
                    audioItem.uri);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;
      case MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isRemote() &&
              !audioItem.type.isLiveStream())
          {
            PendingIntent intent = null;
            // A fresh request code keeps this play PendingIntent from matching an earlier one with
            // another track index; the cache service receives it for after the download.
            int requestCode = RequestCodes.next();
            intent = Podcast_1609616355_d1cfa5a1d5.createPlayPendingIntent(
                this, playlist, index, audioItem.title, requestCode);
            if (intent != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(
                    audioItem.uri, false, true, intent);
              }
              else
              {
                Intent playIntent = new Intent(
                    "lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                playIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
                    audioItem.uri);
                playIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                playIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", intent);
                startService(playIntent);
              }
              String eventAction = getAnalyticsEvent();
              String eventName = getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case MENU_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case MENU_REWIND:
        // Both the service and the playlist are needed; otherwise nothing is reset.
        if (audioService != null && playlist != null)
        {
          boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isPlaying = isThisPlaylist &&
              playlist.isCurrentIndex(index);
          boolean rewound = false;
          // For the row the service is on, the player seeks to the start and the cached progress
          // is reset. For any other row, only the cached progress is reset, so its next play
          // starts at 0.
          if (isPlaying)
          {
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              String uri = playlist.getUri(index);
              audioCacheService.setProgress(uri, 0);
            }
            rewound = true;
          }
          else if (audioCacheService != null)
          {
            String uri = playlist.getUri(index);
            audioCacheService.setProgress(uri, 0);
            rewound = true;
          }
          if (rewound)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case MENU_PAUSE:
        if (audioService != null && playlist != null)
        {
          boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isPlaying = isThisPlaylist &&
              playlist.isCurrentIndex(index);
          if (isPlaying)
          {
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(
                audioService.getPauseAction(),
                null,
                this,
                audioService.getClass());
            startService(intent);
          }
        }
        break;

      case MENU_STOP:
        if (audioService != null && playlist != null)
        {
          boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isPlaying = isThisPlaylist &&
              playlist.isCurrentIndex(index);
          if (isPlaying)
          {
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(
                audioService.getStopAction(),
                null,
                this,
                audioService.getClass());
            startService(intent);
          }
        }
        break;

      case MENU_TRACK_INFO:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            selectedTrackItem = audioItem;
            // Only the progress dialog is shown here; onPrepareDialog for that dialog starts
            // fetching the info for selectedTrackItem.
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      case MENU_DELETE:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCache(audioItem.uri);
            }
            else
            {
              Intent intent = new Intent(
                  "lk.buddhism.dharmadeshana.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI",
                  audioItem.uri);
              startService(intent);
            }
          }
        }
        break;

      case MENU_SHARE:
        // The share entry is acted on only while sharing is allowed.
        if (shareAllowed)
        {
          String error;
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem audioItem =
                playlist.getItem(index);
            if (audioItem != null)
            {
              String text = buildListeningText(audioItem);
              // Empty text, as for an item with neither title nor uri, is replaced by a line
              // naming the app.
              if (text.length() == 0)
              {
                text = getString(R.string.listening_to,
                    ActivityUtils.getAppName(this, defaultColor));
              }

              intent = new android.content.Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            }
            else
            {
              error = getString(R.string.error_could_not_get_selected_item);
              Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            error = getString(R.string.error_no_playlist);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
          }

          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Sets up the list, restores the dialog, status and refresh state from a saved bundle, and reads
   * an autoplay request from the intent only on a fresh start. It then gets a playlist: an
   * expandable one through the manager, which loads the saved file, or otherwise one built at once
   * from the track resource arrays. If the manager is already loading, it waits for the manager's
   * broadcast and resumes the refresh animation while the manager is expanding.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast_1609616355_d1cfa5a1d5_activity_title);
    // The layout must contain the recycler view, since later code uses recyclerView without a null
    // check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // -1 marks the color as not yet set.
    if (defaultColor == -1) defaultColor = ActivityUtils.getAppId(this);

    boolean showingOrWasShowingInfo = false;
    if (savedInstanceState != null)
    {
      showingOrWasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingOrWasShowingInfo;
      // The key must match the one written in onSaveInstanceState exactly, spelling included.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      selectedTrackItem =
          savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was running when the state was saved counts as showing, which changes the max
      // age passed to loadPlaylist below.
      if (selectedTrackItem != null)
      {
        showingOrWasShowingInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt(
          "TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      // A refresh animation that was requested but not yet shown is carried over and started in
      // onCreateOptionsMenu.
      progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      // Only an autoplay that has not been attempted yet is carried over; the intent extra is not
      // read again, so a recreated screen does not restart the track.
      autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
    }

    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Cleared on every creation, so only an autoplay index can start playback when the service
    // binds.
    resumePending = false;

    if (!Podcast_1609616355_d1cfa5a1d5_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Podcast_1609616355_d1cfa5a1d5_track_types,
          R.array.Podcast_1609616355_d1cfa5a1d5_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // The max age is 24*60*60*1000 = 86,400,000 ms, one day; 0 is passed instead while track
        // info is or was showing.
        loadPlaylist(showingTrackInfo || showingOrWasShowingInfo ? 0 : 24 * 60 * 60 * 1000);
      }
      else
      {
        Playlist.Builder builder =
            new Playlist.Builder(this);
        builder.path = "Podcast_1609616355_d1cfa5a1d5/podcast_playlist_10";
        builder = builder.fromResources(this,
            R.array.Podcast_1609616355_d1cfa5a1d5_track_files,
            R.array.Podcast_1609616355_d1cfa5a1d5_track_titles,
            R.array.Podcast_1609616355_d1cfa5a1d5_track_descriptions,
            R.array.Podcast_1609616355_d1cfa5a1d5_track_types);
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClass =
            "lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5_Episode";
        playlist = builder.build();
        refreshAdapter();
      }
    }
    else
    {
      // On a fresh start the expandable flag is computed here; after recreation it came from the
      // bundle.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Podcast_1609616355_d1cfa5a1d5_track_types,
            R.array.Podcast_1609616355_d1cfa5a1d5_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Podcast_1609616355_d1cfa5a1d5_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    findViewById(R.id.contentAdLayout);
    AdManager.loadAd();

    WindowManager wm = (WindowManager)
        getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
  }

  /**
   * For the info dialog, writes the saved title and shows each section (artist, album, year,
   * stream stats and description, each with its heading and divider) only when its text is
   * non-empty; otherwise the section is hidden with GONE. For the progress dialog, starts the
   * fetch for selectedTrackItem. Every path ends in showTrackInfo, an error title or a toast.
   */
  @Override
  protected void onPrepareDialog(final int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO)
    {
      // The view exists only after onCreateDialog has built it, and drawing waits until
      // showTrackInfo has set the flag.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView)
            trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // An empty or missing title is replaced by the track_has_no_title string.
          titleText.setText(trackInfoTitle != null &&
              trackInfoTitle.length() > 0 ?
              trackInfoTitle :
              getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView)
            trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null)
          {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null)
          {
            artistView.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView)
            trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null)
          {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null)
          {
            albumView.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView)
            trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null)
          {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null)
          {
            yearView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView)
            trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null &&
            trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null)
          {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null)
          {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView)
            trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null &&
            trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null)
          {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so that it runs after the new text has been laid out, when the saved offset
              // fits the content.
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
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionView != null)
          {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      final AudioItem item = selectedTrackItem;
      if (item != null)
      {
        // Live streams fetch stream stats with StreamInfoTask2, unless the uri equals lastBadHtml;
        // in that case an empty result is shown at once.
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            selectedTrackItem = item;
            StreamInfoTask2.DownloadListener streamInfoListener =
                new StreamInfoTask2.DownloadListener()
                {
                  @Override
                  public void onResult(DownloadResult result)
                  {
                    showTrackInfo(item, result);
                  }
                };
            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamInfoListener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
          }
          else
          {
            showTrackInfo(item,
                DownloadResult.empty());
          }
        }
        else
        {
          selectedTrackItem = item;
          TrackInfoCallback assetInfoListener = new TrackInfoCallback()
          {
            @Override
            public void onTrackInfo(TrackInfo info)
            {
              showTrackInfo(item, DownloadResult.empty());
            }
          };
          // Bundled assets are read through an asset file descriptor; other items go to
          // StreamInfoTask by uri.
          if (item.isAsset())
          {
            AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoListener);
            trackInfoTask = assetInfoTask;
            try
            {
              String name = item.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              // An empty folder counts as none. For example, folder "audio" and uri "talk.mp3"
              // open "audio/talk.mp3".
              if (folder != null && !"".equals(folder))
              {
                name = folder + "/" + name;
              }

              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
            }
            catch (IOException e)
            {
              // On failure the fetch is abandoned: the state is cleared, the progress dialog is
              // removed and an error naming the uri is shown as the track title.
              e.printStackTrace();
              trackInfoTask = null;
              selectedTrackItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String error = getString(
                        R.string.error_getting_metadata,
                        item.uri);
                    setTrackTitle(error);
                  }
                });
              }
            }
          }
          else
          {
            StreamInfoTask streamInfoTask = new StreamInfoTask(assetInfoListener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
          }
        }
      }
      else
      {
        // With no selected item, only a toast is shown; the progress dialog stays until it is
        // dismissed.
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              Toast.makeText(Podcast_1609616355_d1cfa5a1d5.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  /**
   * Creates the two managed dialogs. Activity keeps them, and onPrepareDialog refreshes them each
   * time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(
            getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch and removes the dialog, so the
        // next request builds it anew. With no fetch running, cancelling does nothing more.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              selectedTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent and kept in trackInfoView, which onPrepareDialog fills and
        // from which onSaveInstanceState reads the scroll offset.
        trackInfoView = inflater.inflate(
            R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // Closing with OK or with back clears showingTrackInfo, so onPrepareDialog and the
                // saved state treat the dialog as closed.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            }).create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Builds the options menu. Share is shown as an action with its icon when shareMenuVisible is
   * set, and removed otherwise. Refresh is kept only when needRefreshAction is set, and the item
   * is stored so that an animation requested earlier can start now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (shareMenuVisible)
    {
      MenuItem shareMenuItem = menu.findItem(
          R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(
              MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(
              R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressAnimating)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      // Without a refresh item, start and stop requests only change progressAnimating.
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


  /**
   * Cancels a running info fetch so its callback no longer posts dialogs, then drops the service
   * reference.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    selectedTrackItem = null;

    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the options menu; paths that build an intent are launched at the end and count as
   * consumed. Refresh saves the scroll row and re-expands the playlist. Go to current track opens
   * the episode screen only when the service is on this playlist and there is a current index;
   * otherwise it shows a toast. Share prefers the service's now-playing text and track uri, then
   * this playlist's current item, then the app name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean consumed = false;
    Intent intent = null;
    int id = item.getItemId();

    if (id == R.id.preferences)
    {
      intent = new Intent(this, PodcastPreferences.class);
    }
    else if (id == R.id.refresh)
    {
      saveScrollPosition();
      expandPlaylist();
      String eventAction = getAnalyticsEvent();
      String eventName = getActivityTitleForAnalytics();
      consumed = true;
    }
    else if (id == R.id.goto_current_track)
    {
      boolean samePlaylist = playlist != null && audioService != null &&
          playlist.isSamePlaylist(audioService.getPlaylist());
      int index = playlist != null ?
          playlist.getCurrentIndex() : -1;
      if (samePlaylist && index != -1)
      {
        intent = new Intent(
            this,
            Podcast_1609616355_d1cfa5a1d5_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX",
            index);
        Podcast_1609616355_d1cfa5a1d5_PlaylistManager.setLoadedPlaylist(playlist);
      }
      else
      {
        Toast.makeText(this,
            R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent stopIntent = new Intent(
            audioService.getStopAction(),
            null,
            this,
            audioService.getClass());
        startService(stopIntent);
      }
      consumed = true;
    }
    else if (id == R.id.share)
    {
      String extraText = "";
      String appName = null;
      AudioItem track = null;
      if (audioService != null && audioService.hasCurrentTrack())
      {
        appName = audioService.getNowPlayingText();
        // The now-playing text is used only if it is non-empty and differs from the no_track
        // string.
        if (appName != null && appName.length() > 0 &&
            !appName.equals(getString(R.string.no_track)))
        {
          extraText = getString(R.string.listening_to, appName);
        }
        track =
            audioService.getCurrentItem();
        if (track != null)
        {
          if (extraText.length() > 0)
          {
            extraText += " ";
          }
          extraText += track.uri;
        }
      }
      else if (playlist != null &&
          playlist.getCurrentIndex() != -1)
      {
        track = playlist.getCurrentItem();
        appName = buildListeningText(track);
        extraText = appName;
      }
      // For example, no service track and no current index leave extraText empty, which gives a
      // line with the app name.
      if (extraText.length() == 0)
      {
        extraText = getString(R.string.listening_to,
            ActivityUtils.getAppName(this, defaultColor));
      }
      intent = new android.content.Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
      consumed = true;
    }
    else if (id == R.id.repeat_mode_off)
    {
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF,
            null);
        consumed = true;
      }
    }
    else if (id == R.id.repeat_mode_single)
    {
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            null);
        consumed = true;
      }
    }
    else if (id == R.id.repeat_mode_all)
    {
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            null);
        consumed = true;
      }
    }
    else if (id == R.id.shuffle_mode_off)
    {
      Playlist.ShuffleMode shuffleMode =
          Playlist.ShuffleMode.SEQUENTIAL;
    }
    else if (id == R.id.shuffle_mode_on)
    {
      Playlist.ShuffleMode shuffleMode =
          Playlist.ShuffleMode.SHUFFLE;
    }

    if (intent != null)
    {
      consumed = true;
      startActivity(intent);
    }

    // Unhandled items go to the base class.
    return consumed || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the scroll row, playback state and current index each time the screen leaves the
   * foreground.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveScrollPosition();

    retainingInstance = false;
  }

  /**
   * Shows Go to current track only when the service holds this playlist and the playlist has a
   * current index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem gotoCurrentTrackMenuItem = menu.findItem(
        R.id.goto_current_track);
    if (gotoCurrentTrackMenuItem != null)
    {
      boolean isThisPlaylist = playlist != null && audioService != null &&
          playlist.isSamePlaylist(audioService.getPlaylist());
      int index = playlist != null ?
          playlist.getCurrentIndex() : -1;
      boolean enabled = isThisPlaylist && index != -1;
      gotoCurrentTrackMenuItem.setVisible(enabled);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Answer to the storage prompt: the request code selects the sound type and pendingTrackIndex
   * supplies the track. A denied or empty result does nothing. The pending request is cleared in
   * every case, including codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults)
  {
    switch (requestCode)
    {
      case REQUEST_WRITE_STORAGE:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_WRITE_STORAGE_FOR_ALARM:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For an expandable playlist, a restart re-expands when the manager reports EXPANDED, or loads
   * the saved file with a one-day max age when it reports SAVED. Any other status leaves the list
   * as it is.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.onActivityRestart();
      PlaylistStatus status = Podcast_1609616355_d1cfa5a1d5_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that the instance is being kept across a configuration change; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves dialog, status, refresh and autoplay state under the keys that onCreate reads. The info
   * dialog's scroll offset is read from the live view and written only while the dialog is
   * showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (selectedTrackItem != null)
    {
      outState.putParcelable("GettingTrackInfo",
          selectedTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putInt("AutoPlayTrack", autoPlayTrack);

    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service with a START intent, and starts and binds the cache service, unless a
   * bind is already done or pending. If the cache service is already bound, it reselects the cache
   * files instead. Each of the four broadcast receivers is registered at most once per start,
   * guarded by null, because onStop unregisters and nulls them.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayMode(this);

    if (!audioServiceBound && !audioServiceBinding)
    {
      audioServiceBinding = true;
      Intent startIntent = new Intent(
          "lk.buddhism.dharmadeshana.audio.action.START",
          null,
          this,
          AudioService.class);
      startIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioConnection, Service.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBinding)
    {
      cacheBinding = true;
      Intent startIntent = new Intent(
          "lk.buddhism.dharmadeshana.AudioCache.action.START",
          null,
          getApplicationContext(),
          AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds
      // it; BIND_IMPORTANT raises its priority while it is bound.
      startService(startIntent);
      bindService(startIntent, cacheConnection,
          Service.BIND_AUTO_CREATE | Service.BIND_IMPORTANT);
    }
    else if (cacheBound && audioCacheService != null)
    {
      audioCacheService.switchTo(
          "audio_cache.dat");
      audioCacheService.loadIfNotFound(
          "Podcast_1609616355_d1cfa5a1d5_cache.dat");
    }

    if (audioCacheReceiver == null)
    {
      IntentFilter audioCacheIntentFilter =
          new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
      audioCacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
      audioCacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
      audioCacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
      audioCacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
      audioCacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
      audioCacheIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
      audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
      {
        localBroadcastManager.registerReceiver(
            audioCacheReceiver, audioCacheIntentFilter);
      }
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter audioIntentFilter =
          new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
      audioIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
      audioIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
      audioIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
      audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(
            audioServiceReceiver, audioIntentFilter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneIntentFilter =
          new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
      ringtoneIntentFilter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
      ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(
            ringtoneReceiver, ringtoneIntentFilter);
      }
    }

    if (playlistReceiver == null)
    {
      IntentFilter playlistIntentFilter =
          new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistIntentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistIntentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistIntentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistIntentFilter.addAction("lk.buddhism.dharmadeshana.Podcast_1609616355_d1cfa5a1d5.PlaylistManager.broadcast.ERROR");
      playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        localBroadcastManager.registerReceiver(
            playlistReceiver, playlistIntentFilter);
      }
    }
  }

  /**
   * Undoes onStart: saves an expandable playlist, cancels reconciliation, unbinds both services,
   * unregisters all receivers, drops cached views and stops the refresh animation.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // Skipped while the manager is already saving, so the same file is not saved twice at once.
    if (playlistExpandable &&
        !Podcast_1609616355_d1cfa5a1d5_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }

    if (cacheUpdateTask != null)
    {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }

    if (audioServiceBound || audioServiceBinding)
    {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
    }

    PlaylistAdapter adapter = (PlaylistAdapter)
        recyclerView.getAdapter();
    if (adapter != null)
    {
      // The adapter is detached from the cache service before that service is unbound.
      adapter.setCacheService((AudioCacheContract) null);
    }

    // Called while audioCacheService still holds the bound service, since the field is set to null
    // just below.
    AudioCacheService.requestSave(
        this, audioCacheService);

    if (cacheBound || cacheBinding)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
      audioCacheService = null;
    }

    if (audioCacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached view references are cleared.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * -1 means no color was found, which leaves the previous swatch in place.
   */
  @Override
  protected void onToolbarSwatchReady(int actionBarBgColor, int statusBarColor)
  {
    if (actionBarBgColor != -1)
    {
      toolbarSwatch = actionBarBgColor;
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Layout inflated for this screen when the base class sets its content.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
}
