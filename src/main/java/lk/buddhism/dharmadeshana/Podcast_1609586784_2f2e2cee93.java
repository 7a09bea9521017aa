/*
 * Shows a podcast playlist as a list, plays its tracks through a bound AudioService and tracks
 * downloads through a bound AudioCacheService. The playlist comes from one of two places. An
 * expandable playlist is loaded from, expanded into and saved to a JSON file by a separate
 * playlist-manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Any other playlist is built at once from resource arrays. onStart binds
 * both services and registers four local receivers, and onStop saves, cancels the cache sync,
 * unbinds and unregisters, so service fields are usable only between those calls. Track context
 * menus carry the action in the group id and the track index in the item id. Ringtone actions may
 * first go through write-settings and storage-permission requests, whose pending state is kept in
 * two fields.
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

import lk.buddhism.dharmadeshana.Playlist.AdvanceMode;
import lk.buddhism.dharmadeshana.Playlist.PlaylistExpander;
import lk.buddhism.dharmadeshana.Playlist.PlaylistSource;
import lk.buddhism.dharmadeshana.Playlist.RepeatMode;
import lk.buddhism.dharmadeshana.Playlist.ShuffleMode;

public class Podcast_1609586784_2f2e2cee93
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Static, so one value is shared by every instance of this screen. populateContextMenu offers
     * the download entries only while it is true.
     */
    private static boolean cacheMenuEnabled = true;

    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    /**
     * Wraps createPlayIntent in a service PendingIntent with the caller's request code and no
     * flags. The download-and-play context action passes a fresh RequestCodes value, so each track
     * gets its own PendingIntent.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int track,
                                                 String title,
                                                 int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist, track, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the playlist-manager action prefix and the title when
     * it is non-empty. It also carries a PendingIntent that starts the manager's load of the saved
     * JSON playlist.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist,
                                           int track,
                                           String title)
    {
        Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", track);
        // Player type 2 is the same value this screen writes to audioService.playerType at every
        // site that sets it.
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

        // A null playlist only drops the id extra. The load PendingIntent is still attached below.
        if (playlist != null) {
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1609586784_2f2e2cee93_PlaylistManager.getActionPrefix());

        // An empty or null title is left out rather than sent as an empty extra.
        if (title != null && ! title.isEmpty()) {
            intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", title);
        }

        String filename = "Podcast_1609586784_2f2e2cee93_playlist.json";
        Intent loadIntent = Podcast_1609586784_2f2e2cee93_PlaylistManager.createLoadIntent(context, filename);
        // The system treats PendingIntents with equal intents and request codes as one and the
        // same. A fresh code from RequestCodes.next() keeps each load intent separate.
        PendingIntent loadPendingIntent =
                PendingIntent.getService(context,
                        RequestCodes.next(),
                        loadIntent,
                        0);
        intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }


    /**
     * Builds the share text. Example: title "Talk", artist "A", album "B" and a date give "Talk
     * (A, B, <short date>) <uri>". With no title the text is just the uri, and with a null item it
     * is empty. A non-empty text is wrapped in R.string.listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String title, artist, album, date;

        String temp = "";
        // A null item skips every branch, so the result is the empty string and no listening_to
        // wrapper is applied.
        if (item != null) {
            title = item.title;
            // A titled item gets the full description. An untitled one falls back to its bare uri,
            // if it has one.
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                date = item.date;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                temp = title;
                // The parenthesis opens only when at least one of artist, album or date is
                // present. "Talk" with nothing else becomes "Talk <uri>".
                if (hasArtist || hasAlbum || hasDate) {
                    temp = title + " (";
                    // Each part after the first is preceded by ", ". With artist and date but no
                    // album, the text reads "Talk (A, <short date>)".
                    if (hasArtist) {
                        temp += artist;
                        if (hasAlbum) {
                            temp += ", " + album;
                        }
                        if (hasDate) {
                            // The stored date string is parsed and written back as an abbreviated
                            // date with no time of day, in the device locale.
                            Date parsed = DateParser.parse(date);
                            temp += ", "
                                    + DateUtils.formatDateTime(this,
                                    parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        temp += album;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            temp += ", "
                                    + DateUtils.formatDateTime(this,
                                    parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        Date parsed = DateParser.parse(date);
                        temp += DateUtils.formatDateTime(this,
                                parsed.getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    temp += ")";
                }
                // temp holds at least the non-empty title at this point, so the uri is always
                // separated from it by one space.
                if (temp.length() > 0) {
                    temp += " ";
                }
                temp += item.uri;
            }
            else {
                // Only a non-empty uri replaces the empty default. A null or empty uri leaves the
                // text empty.
                String item_uri = item.uri;
                if (item_uri != null && item_uri.length() > 0) {
                    temp = item.uri;
                }
            }
        }
        // Empty text stays empty, so the share handlers can see the length of 0 and substitute the
        // app-name line instead.
        if (temp.length() > 0) {
            temp = getString(R.string.listening_to, temp);
        }
        return temp;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage may be written. The
     * request is stored in pendingRequestCode and pendingRingtoneIndex first, because a permission
     * answer arrives later in onRequestPermissionsResult, which reads the index back. Request
     * codes 1, 2 and 3 are the ringtone, notification and alarm context-menu group ids, and they
     * map to the matching RingtoneManager types.
     */
    private void saveRingtoneWithPermission(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneIndex = index;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial a rationale dialog comes first. Only its OK button goes on
            // to request the permission, and it uses the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Podcast_1609586784_2f2e2cee93.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    }
                                    // showPermissionDialog sets no neutral button. Still, every
                                    // answer except OK clears the pending pair, and so does a
                                    // cancel, so a later result cannot act on a stale request.
                                    case DialogInterface.BUTTON_NEUTRAL: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                            }
                        });
            }
            else {
                // No rationale is needed, so the permission is asked for at once, and
                // onRequestPermissionsResult finishes the job with the stored index.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // The permission is already held, so the matching sound type is set right away. Any
            // code other than 1, 2 or 3 sets nothing.
            switch (requestCode) {
                case 1: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The pending pair is cleared on this path because no permission answer will arrive
            // for it.
            pendingRequestCode = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Asks the playlist-manager service to load the saved JSON playlist, passing
     * maxAgeMilliseconds as the age limit. onCreate passes one day, or 0 when a track-info dialog
     * was up. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        String filename = "Podcast_1609586784_2f2e2cee93_playlist.json";
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast_1609586784_2f2e2cee93_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Receives the playlist manager's local broadcasts. A successful load or expansion replaces
     * this screen's playlist with the manager's current one, resets repeat to OFF and sets shuffle
     * from currentShuffleMode(). It also pushes the new list to the service when the service has
     * no list or plays this one. A failed load falls back to expanding from resources. The end of
     * an expansion, or an expansion error, stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so isSamePlaylist compares the
                // service's list with the list shown until now. A service with no playlist counts
                // as playing it.
                boolean playing = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                final RepeatMode previousRepeatMode = RepeatMode.OFF;
                final ShuffleMode previousShuffleMode = currentShuffleMode();
                Playlist expanded = Podcast_1609586784_2f2e2cee93_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // applyPlaylist runs before setupAdapter, so the current index and playback
                    // state are copied from the service first and the adapter shows them.
                    applyPlaylist(playlist);
                    setupAdapter();
                    // A loaded list is written back at once. The expanded branch below does not
                    // call this, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    // The new list and player type are set on the service again only when the old
                    // list was the one playing there.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the go-to-current-track item reflects the new
                    // list.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // There is no usable saved copy, so the playlist is rebuilt from the resource
                // arrays through the manager, and the answer arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playing = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                final RepeatMode previousRepeatMode = RepeatMode.OFF;
                final ShuffleMode previousShuffleMode = currentShuffleMode();
                Playlist expanded = Podcast_1609586784_2f2e2cee93_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    applyPlaylist(playlist);
                    setupAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The expansion is over either way, so the spinner stops even when the manager had
                // no playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            }
            else if ("lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status arrives as an enum name. Only ERROR_EXPANDING needs UI work here: it
                // stops the spinner that expandPlaylist started.
                String temp = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
                if (temp != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException if the name matches
                    // no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(temp);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a message with OK and Cancel, both routed to one click listener, which tells them
     * apart by BUTTON_POSITIVE and BUTTON_NEGATIVE. Dismissing with back or an outside touch goes
     * to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Last step of a live-stream info lookup. It clears the task and the pending item, then swaps
     * the progress dialog for the track-info dialog. Clearing pendingInfoItem first means
     * onSaveInstanceState no longer records the finished lookup as still running.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            // Posted to handler, which is created with the activity on the main thread, so the
            // dialog calls run there whatever thread delivers the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    // The scroll offset is reset so a newly looked-up track opens its info at the
                    // top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service, to the playlist and to a named preferences file, then
     * shows the message in one reused toast. Menu choices pass a null message and stay silent. The
     * repeat indicator button passes text.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The mode is stored by enum name under REPEAT_MODE in the named preferences file, not in
        // this activity's own getPreferences file.
        SharedPreferences prefs = getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread before returning.
                editor.commit();
            }
        }

        final boolean show_toast = true;
        if (show_toast && message != null) {
            if (message != null && message.length() > 0) {
                // One toast is created lazily and reused, so quick repeated taps replace its text
                // instead of queuing several toasts.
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
     * Fills the track-info fields from a stream lookup. Without a real result only the title is
     * set. With one, the song title is added after a blank line, and a block of online status,
     * listener counts and bitrate lines is built. Artist, album and year are always cleared, so
     * the dialog hides those rows.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result)
    {
        String track_info = "";
        String shoutcast_info = "";
        // The != test compares references, so only the very instance returned by
        // DownloadResult.empty() is treated as no result.
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");

            // Both branches read item.title, so callers must pass a non-null item.
            track_info = item.title;
            if (result.getSongTitle().length() > 0) {
                track_info += separator + separator + result.getSongTitle();
            }

            // online is a number, and any non-zero value selects the online status text.
            String status = getString((result.online != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
            shoutcast_info = status + separator
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            track_info = item.title;
        }

        trackInfoTitle = track_info;
        trackInfoShoutcast = shoutcast_info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * True when uri is non-null and not equal to lastBadHtml. A null lastBadHtml makes every
     * non-null uri count as new. The track-info dialog queries a live stream only when this is
     * true, and otherwise opens at once with an empty result.
     */
    private boolean isNewHtml(String uri)
    {
        return (uri != null && ! uri.equals(lastBadHtml));
    }

    /**
     * Checks the disk, not the cache index. The name must be non-empty and the file it maps to
     * under the cache service must exist. The service field is read once into a local, so onStop
     * nulling it during a background sync cannot change it mid-check.
     */
    private boolean isCachedFile(String filename)
    {
        AudioCacheService service = audioCacheService;
        return service != null
                && filename != null
                && filename.length() > 0
                && new File(service.getFilePath(filename)).exists();
    }

    /**
     * Group ids for context-menu entries, decoded by onContextItemSelected. Values 1 to 3 also
     * serve as the permission request codes handled in saveRingtoneWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_RINGTONE       = 1;
    private static final int CONTEXT_MENU_NOTIFICATION   = 2;
    private static final int CONTEXT_MENU_ALARM          = 3;
    private static final int CONTEXT_MENU_SHARE          = 4;
    private static final int CONTEXT_MENU_PLAY           = 15;
    /**
     * Values 11 to 19 must stay equal to the local constants in onContextItemSelected that match
     * them.
     */
    private static final int CONTEXT_MENU_DOWNLOAD       = 11;
    private static final int CONTEXT_MENU_CANCEL         = 13;
    private static final int CONTEXT_MENU_DELETE         = 19;
    private static final int CONTEXT_MENU_STREAM         = 14;
    private static final int CONTEXT_MENU_PAUSE          = 16;
    private static final int CONTEXT_MENU_STOP           = 17;
    private static final int CONTEXT_MENU_REWIND         = 18;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY  = 12;
    private static final int CONTEXT_MENU_TRACK_INFO     = 6;

    /**
     * Keeps the text in statusText so onSaveInstanceState can restore it. The title view is looked
     * up lazily because onStop and playTrack reset the cached reference to null.
     */
    private void showStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time view on first use and caches it. If the layout has no such view, the text
     * is dropped silently.
     */
    private void setTimeCurrent(String text)
    {
        if (seekTimeView == null) {
            seekTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (seekTimeView != null) {
            seekTimeView.setText(text);
        }
    }

    /**
     * Used when the app may not change system settings. It records the request, explains it in a
     * dialog, and on OK opens the system write-settings screen for this package. onActivityResult
     * with WRITE_SETTINGS_REQUEST then retries saveRingtoneWithPermission if the right was
     * granted.
     */
    private void requestWriteSettings(final int ringtoneType, final int index)
    {
        pendingRequestCode = ringtoneType;
        pendingRingtoneIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings page for this one
                                // application instead of the full list.
                                intent.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEUTRAL: {
                                // Any answer except OK clears the pending pair, so a later
                                // activity result does nothing.
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    /**
     * Starts one track through the service. It marks the track current in the playlist, gives the
     * service this playlist with player type 2, and sends a play intent with the index. When the
     * cache has a stored position for the uri, a SEEK_TO is added so playback resumes there.
     * Nothing is sent when the adapter has no item at index or the service is not connected yet.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;

        // The item is read through the adapter, not the playlist, so index must be valid for what
        // the list currently shows.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    int position = audioCacheService.getProgress(item.uri);
                    // A negative progress adds no SEEK_TO extra. Zero and above are passed on as
                    // they are.
                    if (position >= 0) {
                        intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", position);
                    }
                }

                startService(intent);

                // Makes the next showStatusText look the title view up again.
                trackTitleView = null;

                // Binding with the same play intent covers a started service this screen is not
                // bound to yet. Setting audioBinding keeps onStart from binding a second time.
                if (! audioBound) {
                    audioBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }

    }

    /**
     * Checks the request, then hands the track to SetRingtoneService, whose broadcasts
     * SetRingtoneReceiver listens for. A toast refuses the request when external storage is not
     * mounted, there is no playlist, the index is invalid, the track is a live stream, or a
     * ringtone is asked for on a device without telephony. Notification and alarm sounds are still
     * allowed on such devices.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem temp = null;
                if (playlist.isValidIndex(index)) {
                    temp = playlist.getItem(index);
                }
                if (temp != null) {
                    if (temp.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only TYPE_RINGTONE needs a phone radio. isTelephonyAvailable counts a
                    // missing TelephonyManager as available.
                    if (! isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", temp);
                    // The playlist folder goes with the item, just as the asset lookup in
                    // onPrepareDialog puts playlist.folder in front of item uris.
                    intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types and not a context-menu
     * group id.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(resId);
    }

    /**
     * Returned by getActivityTypeForAnalytics and lower-cased by eventName.
     */
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Podcast";
    /**
     * Lower-cases the type and adds a suffix, so "Podcast" gives "podcast_event".
     */
    private static String eventName()
    {
        return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist-manager service. It
     * first publishes a template playlist with the path, manual source, shuffle and repeat modes
     * and episode class as the manager's current playlist. It then sends the four resource array
     * ids with the save-after-expanding flag. The manager answers with PLAYLIST_EXPANDED or ERROR,
     * and both paths stop the refresh animation started here.
     */
    private void expandPlaylist()
    {
        String filename = "Podcast_1609586784_2f2e2cee93_playlist.json";
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1609586784_2f2e2cee93_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Podcast_1609586784_2f2e2cee93/podcast_playlist_2";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93_Episode";

        // Published before startService, whose intent is delivered later, so the template is
        // already in place when the manager handles EXPAND.
        Podcast_1609586784_2f2e2cee93_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1609586784_2f2e2cee93_track_files);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1609586784_2f2e2cee93_track_titles);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1609586784_2f2e2cee93_track_descriptions);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1609586784_2f2e2cee93_track_types);

        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on the first call. Later calls only swap in the current playlist
     * and cache service, so the existing adapter and its views are reused. It then scrolls to the
     * saved first-visible row and runs any pending auto-play.
     */
    private void setupAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        // audioCacheService may still be null here; cacheServiceConnection hands the service to
        // the adapter once it connects.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1609586784_2f2e2cee93));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not passed on, so an existing adapter keeps its previous
                // one until onStop or a disconnect clears it.
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        // Auto-play starts a track only while the service is stopped or is paused on another
        // playlist. The flags are cleared either way, so auto-play is tried at most once per
        // request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && ! playing))
                {
                    playTrack(autoPlayTrack);
                }
                // An explicit track request also clears autoPlayPending, so a start from the top
                // is not tried afterwards.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && ! playing))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Yields SEQUENTIAL. The playlist's and service's modes are consulted only when the starting
     * value is null.
     */
    private ShuffleMode currentShuffleMode()
    {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the first-visible row that savePlaybackState stored under listIndex, defaulting
     * to the top. The value lives in this activity's own preferences.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Ids for the managed-dialog calls. onCreateDialog builds each dialog once, and
     * onPrepareDialog refills it on every showDialog until removeDialog drops it.
     */
    private static final int DIALOG_TRACK_INFO               = 2;
    private static final int DIALOG_GETTING_TRACK_INFO       = 3;
    /**
     * Checked in onActivityResult to pick out the result of the write-settings screen.
     */
    private static final int WRITE_SETTINGS_REQUEST          = 50;


    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so registrations never pile up.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by cacheServiceConnection and nulled in onStop. The background CacheSyncTask copies it
     * into a local once per pass.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when serviceConnection connects and cleared only in onDestroy. onServiceDisconnected and
     * onStop change only the bound flags.
     */
    private AudioService audioService;

    /**
     * audioBinding marks a bind request in flight and audioBound a live connection. onStart binds
     * only when both are false, and onStop unbinds when either is true.
     */
    private boolean audioBinding = false;
    /**
     * The same pair for the cache service, starting at Java's default of false.
     */
    private boolean cacheBinding;
    private boolean audioBound = false;
    private boolean cacheBound;

    /**
     * Inflated by onCreateDialog for the info dialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    private TextView seekTimeView;
    /**
     * Track-info texts and scroll offset survive recreation through onSaveInstanceState and
     * onCreate. onPrepareDialog hides each row whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved with instance state, and a non-null value
     * on restore tells onCreate that a lookup was running.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a playlist that the manager must build. It is
     * restored from saved state and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 once a service connection is ready. onCreate always resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfiguration;
    /**
     * The latest cache sync. startCacheSync overwrites it on each call, and onStop cancels and
     * drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is asked for before the menu exists. onCreateOptionsMenu sees
     * it and starts the animation.
     */
    private boolean progressWhenReady;
    boolean showingTrackInfo;
    private int sentinelA = -536870913;
    private int sentinelB = -536870913;

    /**
     * The last status line shown, put back into the title view after recreation.
     */
    private String statusText;

    /**
     * The list shown by this screen. It may be swapped for the service's instance or the manager's
     * loaded copy, so lists are compared with isSamePlaylist rather than by identity.
     */
    private Playlist playlist;
    private AudioCacheContract cacheListener;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private Toast toast = null;
    private int toolbarColor;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * Saved to and restored from instance state under the LastBad7Html key, and compared against
     * uris by isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * The display rotation captured at the end of onCreate, or -1 before that.
     */
    private int screenRotation = -1;
    /**
     * The track to start once the service connects, or -1 for none. It comes from the launch
     * intent only on first creation and from saved state after that.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 until onCreate fills it from ActivityUtils.getAppId. It is later used to look up the app
     * name for share text.
     */
    int themeColor = -1;

    /**
     * Holds a ringtone request across permission dialogs and the settings screen. -1 in either
     * field means nothing is pending.
     */
    private int pendingRingtoneIndex = -1;
    private int pendingRequestCode   = -1;

    //----------------------------------------------------------------------------------------------
    // Service connections
    //----------------------------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        /**
         * Checks every playlist item's cache entry against the disk and the player. A kept entry
         * whose file is gone loses its keep flag, and a DOWNLOADED entry becomes kept if its file
         * exists or reverts to NONE if not. With a connected service the pass also queues
         * downloads when auto-download is on, marks stale PLAYING or STREAMING entries STOPPED,
         * and sets the current item's state from the player. It returns true when anything
         * changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            boolean result = false;
            // Read the shared field once, so that onStop clearing it cannot affect this pass.
            final AudioCacheService audioCacheService = Podcast_1609586784_2f2e2cee93.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // Storage availability and the auto-download setting are read once per pass, so a
                // change made during the pass is seen only by the next sync.
                boolean mounted = StorageUtils.isStorageAvailable();
                boolean may_download = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean is_play_list = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used for the
                    // comparison, so no item here matches as current.
                    AudioItem current = is_play_list
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    CacheItem ci;
                    CacheItem.CacheState state;
                    boolean is_current;
                    String uri;

                    // isCancelled is tested on every step, so cancelling the task in onStop ends
                    // the loop early.
                    for (int i = 0, count2 = playlist.size(); i < count2 && ! isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            is_current = item.isSameAs(current);
                            if (audioCacheService.isCached(uri)) {
                                ci = audioCacheService.getCacheItem(uri);
                                // Example: a kept entry on unmounted storage has its keep flag
                                // cleared and the pass reports a change. A kept entry whose file
                                // is present is left as it is.
                                if (ci.keep) {
                                    if (! mounted || ! isCachedFile(ci.fileName)) {
                                        audioCacheService.setKeep(uri, false);
                                        result = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry that is not kept is promoted to kept when
                                    // its file exists, and reset to NONE otherwise. Either way the
                                    // list needs a refresh.
                                    if (! mounted || ! isCachedFile(ci.fileName)) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        audioCacheService.setKeep(uri, true);
                                    }
                                    result = true;
                                }

                                state = ci.state;
                                // A queued remote item that is not a live stream is requested
                                // again, but only while auto-download is enabled.
                                if (may_download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && ! item.type.isLiveStream()) {
                                        audioCacheService.requestDownload(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (! is_play_list || ! is_current))
                                {
                                    // An entry shown as playing or streaming that the player is
                                    // not on, because the service plays another list or another
                                    // item, is reset to STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's state is then rewritten from the player and
                            // overrides what the steps above set. A stopped player leaves the
                            // entry untouched through continue.
                            if (is_play_list) {
                                if (is_current) {
                                    if (audioService.isPlaying()) {
                                        // A playing track is marked STREAMING rather than PLAYING
                                        // when the service reports it is streaming.
                                        state = audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING;
                                    }
                                    else if (audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                    }
                                    else {
                                        continue;
                                    }
                                    audioCacheService.setStatus(uri, state);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no service only the keep and downloaded checks run. The continue
                    // statements skip setting result for entries that needed no change.
                    for (int i = 0, count2 = playlist.size(); i < count2 && ! isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            CacheItem ci;
                            if (audioCacheService.isCached(uri)) {
                                ci = audioCacheService.getCacheItem(uri);
                                if (ci.keep) {
                                    if (! mounted || ! isCachedFile(ci.fileName)) {
                                        audioCacheService.setKeep(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (! mounted || ! isCachedFile(ci.fileName)) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        audioCacheService.setKeep(uri, true);
                                    }
                                }
                                else {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return result;
        }

        /**
         * Runs on the main thread after the pass. It redraws the whole list only if the pass
         * changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result_) {
            // The background result is the boolean flag boxed into a Boolean, so this cast and the
            // unboxing below succeed.
            Boolean result = (Boolean) result_;
            if (! isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

    }   //  end class CacheSyncTask

    /**
     * Each call starts a fresh task. Only the newest is stored for onStop to cancel. It is called
     * on each service connection and on each cache LOADED broadcast.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Takes up the audio service once bound. If the service has no playlist or an empty one, it is
     * given this screen's list. If it already holds the same list, this screen adopts the
     * service's instance, so both share one current index and state. A different list in the
     * service is left alone. The connection then starts a cache sync, runs any pending auto-play
     * and rebuilds the menu.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is taken from the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // An empty service playlist counts as free to take over, just like a missing one.
                boolean alien = (current == null || current.size() == 0);

                if (alien) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(current)) {
                    // Sharing the service's instance means changes to its current index show up in
                    // this list without copying.
                    playlist = current;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }

                startCacheSync();

                // As in setupAdapter, auto-play starts a track only while the service is stopped or
                // is paused on another playlist; resuming at track 0 is not checked.
                if (autoPlayTrack >= 0) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && ! playing))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs even when there is no playlist, so the go-to-current-track item is re-evaluated
            // for the new connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Takes up the cache service. It points the service at the shared audio_cache.dat index, calls
     * loadIfNotFound with this screen's own cache file, reactivates the player when it plays this
     * list, hands the service to the adapter and starts a sync. A later LOADED broadcast for
     * either file starts another sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;

            // The same switch-then-load pair is repeated in onStart whenever the service is
            // already bound.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadIfNotFound("Podcast_1609586784_2f2e2cee93_cache.dat");

            if (audioService != null && playlist != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playing) {
                    audioService.setActive(true);
                }
            }
            // recyclerView is assigned in onCreate, before onStart binds, so it is set when this
            // callback runs.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            cacheListener = null;
            // The adapter drops the cache service, so rows stop reading from a disconnected one.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheContract) null);
            }
        }
    };

    // Toggles the visibility of the current-time view.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setTimeCurrent has looked up the time view, and the flag does
            // not flip while the view is missing.
            if (seekTimeView != null) {
                if (blinkVisible) {
                    seekTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    seekTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar, and the time label reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    // The updater reposts itself only while playing, so a pause or stop ends the
                    // loop until something posts it again. A null seekBar after onStop also ends
                    // it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // Class Overrides
    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the screen. It wires the list, restores track-info and refresh state, picks up any
     * auto-play request and obtains a playlist. Unless the playlist manager is busy, an expandable
     * playlist is requested from the saved JSON file and arrives later through
     * PlaylistManagerReceiver. A fixed playlist is built at once from resource arrays and shown
     * straight away. While the manager is busy this screen waits for its broadcast, and only
     * restarts the spinner if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1609586784_2f2e2cee93_activity_title);

        // These record whether a track-info dialog or lookup was up before recreation. Either one
        // makes loadPlaylist receive a maximum age of 0.
        boolean had_track_info = false;
        boolean had_pending_track_info = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor starts at -1, so this runs on every new instance.
        if (themeColor == -1) {
            themeColor = ActivityUtils.getAppId(this);
        }

        if (savedInstanceState != null) {

            had_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = had_track_info;

            // Each key here must match the one onSaveInstanceState writes, character for
            // character.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                had_pending_track_info = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // showStatusText stores the text in statusText again and puts it in the title
                // view.
                showStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Only an auto-play not yet attempted is carried over; the intent extra is not read
            // again, so a recreated screen does not restart the track.
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // No start-from-the-top request is carried over. Only autoPlayTrack can start playback
        // when the service connects.
        autoPlayPending = false;

        // A load, save or expansion already running will report its own outcome by broadcast, so
        // no new request is made here.
        if (! Podcast_1609586784_2f2e2cee93_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the manager must build the playlist is decided from the track types and
            // files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1609586784_2f2e2cee93_track_types,
                    R.array.Podcast_1609586784_2f2e2cee93_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to a day old unless track info is being shown.
                long max_age_secs = 24L * 3600L * 1000L;
                // Example: a normal start passes 86,400,000 milliseconds, that is 24 × 3600 ×
                // 1000, or one day. Recreation with the info dialog up passes 0.
                loadPlaylist((! showingTrackInfo && ! had_track_info && ! had_pending_track_info)
                        ? max_age_secs
                        : 0L);
            }
            else {
                // A playlist that is not expandable is built here from the same four arrays and
                // shown at once. Nothing is loaded or saved through the manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Podcast_1609586784_2f2e2cee93/podcast_playlist_2";
                PlaylistExpander resources = expander.fromResources(this,
                        R.array.Podcast_1609586784_2f2e2cee93_track_files,
                        R.array.Podcast_1609586784_2f2e2cee93_track_titles,
                        R.array.Podcast_1609586784_2f2e2cee93_track_descriptions,
                        R.array.Podcast_1609586784_2f2e2cee93_track_types);
                resources.source = PlaylistSource.MANUAL;
                resources.shuffleMode = currentShuffleMode();
                resources.repeatMode = RepeatMode.OFF;
                resources.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93_Episode";
                playlist = resources.build();
                setupAdapter();
            }
        }
        else {
            // A fresh start computes the flags here. After recreation the values restored above
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1609586784_2f2e2cee93_track_types,
                        R.array.Podcast_1609586784_2f2e2cee93_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast_1609586784_2f2e2cee93_PlaylistManager.isExpanding(this)) {
                // A playlist-expansion service is running.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        // The current rotation is recorded once per creation into screenRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
    }

    /**
     * Inflates the list menu, pins share to the toolbar or removes it, and keeps the refresh item
     * only when a refresh action is needed. The refresh item is stored in refreshMenuItem so
     * startRefreshAnimation can expand it, and an animation asked for before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // progressWhenReady covers an expansion that began before the menu was built, for
            // example one started from onCreate.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before each menu display and after supportInvalidateOptionsMenu. The
     * go-to-current-track item shows only while the service plays this playlist and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean is_available = false;
            if (playlist != null && audioService != null) {
                boolean playing_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                is_available = playing_this_playlist && index != -1;
            }

            item.setVisible(is_available);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions. result marks the items handled here, and anything left unhandled
     * falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId()) {
            // The playlist is published as the manager's current playlist before the episode
            // screen starts. Only the index travels in the intent.
            case R.id.goto_current_track: {
                boolean playlists_match = false;
                int index = -1;
                if (playlist != null && audioService != null) {
                    playlists_match = playlist.isSamePlaylist(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                }

                if (playlists_match && index != -1) {
                    Intent intent = new Intent(this, Podcast_1609586784_2f2e2cee93_Episode.class);
                    // CLEAR_TOP reuses an episode screen already in the task and drops the screens
                    // above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast_1609586784_2f2e2cee93_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }

            case R.id.preferences: {
                    Intent intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                    result = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position and playback state are saved before the list is rebuilt, so
                // restoreScrollPosition can return to the same row afterwards.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            // Builds share text from the best source available. That is the service's now-playing
            // text and current uri when it has a track, else a description of this list's current
            // item, else a generic line with the app name. Example: now playing "Talk" at uri u
            // gives the listening_to text for "Talk", a space, then u.
            case R.id.share: {
                    String temp = "";
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String name = audioService.getNowPlayingText();
                        // The no_track placeholder text counts as no title, so only the uri is
                        // shared in that case.
                        if (name != null && name.length() > 0 && ! name.equals(getString(R.string.no_track))) {
                            temp = getString(R.string.listening_to, name);
                        }
                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null) {
                            if (temp.length() > 0) {
                                temp += " ";
                            }
                            temp += item2.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        temp = describeItem(playlist.getCurrentItem());
                    }
                    if (temp.length() == 0) {
                        String app_name = ActivityUtils.getAppName(this, themeColor);
                        temp = getString(R.string.listening_to, app_name);
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, temp);
                    startActivity(intent);
                    result = true;
                }
                break;

            // Repeat choices apply only when there is a playlist. setRepeatMode receives no
            // message, so no toast is shown.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            // The shuffle cases leave result false, so these selections also go to the superclass.
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffle_mode = ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                ShuffleMode shuffle_mode = ShuffleMode.SHUFFLE;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Marks a configuration change in progress. onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's last recorded status. EXPANDED runs the expansion again, SAVED reloads the file
     * with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status =
                    Podcast_1609586784_2f2e2cee93_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 24 × 3600 × 1000 = 86,400,000 milliseconds, the same one-day limit onCreate
                // uses.
                long max_age_secs = 24L * 3600L * 1000L;
                loadPlaylist(max_age_secs);
            }
        }
    }

    /**
     * Binds both services and registers four local receivers, each only if not already done, so
     * repeated starts without a stop do not double anything.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        if (! audioBound && ! audioBinding) {
            audioBinding = true;
            // The audio service is only bound here, and BIND_AUTO_CREATE creates it if needed.
            // playTrack and the buttons start it with explicit actions.
            Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheBound && ! cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            // Starting as well as binding means the unbind in onStop does not by itself end the
            // cache service. BIND_IMPORTANT is passed along with auto-create.
            bindService(intent,
                    cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
            // When already bound, the index is pointed back at audio_cache.dat and this screen's
            // file on each start, without waiting for a reconnection.
            if (audioCacheService != null) {
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.loadIfNotFound("Podcast_1609586784_2f2e2cee93_cache.dat");
            }
        }

        if (audioCacheReceiver == null) {
            // Local broadcasts stay inside this process. The filter lists every cache event that
            // AudioCacheServiceReceiver reacts to.
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
            filter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // These action names include this screen's own prefix, so broadcasts meant for other
            // playlist screens do not match.
            IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache sync and unbinds the audio service. It then detaches and saves the cache, unbinds it,
     * unregisters every receiver and drops the cached view references.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, since that operation writes the file
        // itself; expandPlaylist asks for a save after expanding.
        if (playlistExpandable
                && ! Podcast_1609586784_2f2e2cee93_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread, and the sync loop also stops at
            // its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while the connection is still pending, and resets both flags so the next
        // onStart binds again.
        if (audioBound || audioBinding) {
            unbindService(serviceConnection);
            audioBound = false;
            audioBinding = false;
        }

        // The adapter lets go of the cache service before the service reference is released below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheContract) null);
        }
        // Asks for the cache to be saved while the reference is still held.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            // Only the cache reference is nulled here. audioService stays set until onDestroy.
            audioCacheService = null;
        }


        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these references makes showStatusText look the title view up again and stops
        // progressUpdater at its seekBar check.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running info lookup so its callback does not open dialogs on a finished screen,
     * then clears the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfiguration = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores everything onCreate reads back: the pending info item, the track-info texts and
     * scroll offset, the refresh flags, the auto-play index and the status line. The keys must
     * match onCreate exactly.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing with its view.
        // Otherwise no offset is written and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Called by the superclass to set the layout. audio_main must contain the recycler view,
     * because onCreate uses it without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1609586784_2f2e2cee93_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    /**
     * Handles only the result of the write-settings screen. If the right is now granted, the
     * stored ringtone request is retried through saveRingtoneWithPermission, which may still ask
     * for storage permission. If not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Try again to save info in pending-save (either ringtone, notification, or alarm).
                if (pendingRequestCode != -1 && pendingRingtoneIndex != -1) {
                    saveRingtoneWithPermission(pendingRequestCode, pendingRingtoneIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage-permission request. Codes 1 to 3 set the stored track as ringtone,
     * notification or alarm sound when the first result is granted. The pending pair is cleared
     * afterwards for every code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                // An empty results array sets nothing, just like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Handles the transport buttons. Play gives the service this list and plays its current index,
     * and pause and stop go straight to the service. Previous and next act on the service when it
     * plays this list, and otherwise only move this list's current index and redraw. Repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // With no playlist, index 0 is sent, and the service was just given a null
                    // list.
                    int index = (playlist != null)
                            ? playlist.getCurrentIndex()
                            : 0;
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", index);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                // When another list is playing, previous and next move only this list's selection,
                // so the player is left undisturbed.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffle_mode = currentShuffleMode();
                String shuffle_message;
                if (shuffle_mode == ShuffleMode.SEQUENTIAL) {
                    shuffle_mode = ShuffleMode.SHUFFLE;
                    shuffle_message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffle_mode = ShuffleMode.SEQUENTIAL;
                    shuffle_message = getString(R.string.audio_shuffle_is_off);
                }
            }

            else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode starts the cycle from OFF, so the first tap
                // selects ONE_TRACK.
                RepeatMode repeat_mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode
                        : RepeatMode.OFF;
                String repeat_message = "";
                switch (repeat_mode) {
                    case OFF: {
                        repeat_mode = RepeatMode.ONE_TRACK;
                        repeat_message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeat_mode, repeat_message);
                        break;
                    }

                    case ONE_TRACK: {
                        repeat_mode = RepeatMode.ALL_TRACKS;
                        repeat_message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeat_mode, repeat_message);
                        break;
                    }

                    case ALL_TRACKS: {
                        repeat_mode = RepeatMode.OFF;
                        repeat_message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeat_mode, repeat_message);
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * True only when there is a service, there is a playlist, and the service's list matches this
     * one by isSamePlaylist. AudioServiceReceiver ignores broadcasts otherwise.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // These values must stay equal to CONTEXT_MENU_DOWNLOAD (11) through CONTEXT_MENU_DELETE
        // (19), because populateContextMenu adds items under those group ids and this switch
        // matches them here.
        final int CACHE_MENU_DOWNLOAD = 11;
        final int CACHE_MENU_DOWNLOAD_ONLY = 12;
        final int CACHE_MENU_CANCEL = 13;

        final int AUDIO_MENU_STREAM = 14;
        final int AUDIO_MENU_PLAY = 15;
        final int AUDIO_MENU_PAUSE = 16;
        final int AUDIO_MENU_STOP = 17;
        final int AUDIO_MENU_REWIND = 18;

        final int ADMIN_MENU_DELETE_CACHE = 19;

        // Context-menu items carry the action in the group id and the playlist index in the item
        // id. populateContextMenu adds every entry with index as the item id, and -1 means the
        // selection has no track.
        int itemId = menuItem.getItemId();
        // A -1 item id carries no track, so the item goes to the superclass.
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // The ringtone-type actions run only when enabled for this screen. The right to
                // write system settings is checked first, then storage permission inside
                // saveRingtoneWithPermission.
                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(CONTEXT_MENU_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettings(CONTEXT_MENU_RINGTONE, itemId);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION, itemId);
                        }
                        else {
                            requestWriteSettings(CONTEXT_MENU_NOTIFICATION, itemId);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(CONTEXT_MENU_ALARM, itemId);
                        }
                        else {
                            requestWriteSettings(CONTEXT_MENU_ALARM, itemId);
                        }
                    }
                    break;
                }

                // Share uses describeItem for the chosen track and falls back to the app-name line
                // when the description is empty.
                case CONTEXT_MENU_SHARE: {
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String temp = describeItem(item);
                                if (temp.length() == 0) {
                                    String app_name = ActivityUtils.getAppName(this, themeColor);
                                    temp = getString(R.string.listening_to, app_name);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, temp);
                            }
                            else {
                                String message =
                                        getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }

                        }
                        else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Stores the item and shows the progress dialog. onPrepareDialog then starts the
                // actual lookup.
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            pendingInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Download-and-play attaches a PendingIntent that plays this track as the autoplay
                // intent. If the cache service is not bound, the same request is sent as a
                // DOWNLOAD intent. Live streams and local items are ignored.
                case CACHE_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (item.isRemote() && ! item.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent separate from
                                // those made for other tracks.
                                int request_code = RequestCodes.next();
                                PendingIntent pi =
                                        createPlayPendingIntent(this, playlist, itemId, item.title, request_code);
                                if (pi != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false, true, pi);
                                    }
                                    else {
                                        Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", item.uri);
                                        intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                                        intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", pi);
                                        startService(intent);
                                    }

                                    eventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    String message = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                // Download-only calls requestDownload when the service is bound. Otherwise it
                // sends a DOWNLOAD intent with AUTOPLAY set to false.
                case CACHE_MENU_DOWNLOAD_ONLY: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (item.isRemote() && ! item.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", item.uri);
                                    intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else {
                                    audioCacheService.requestDownload(item.uri, false);
                                }
                            }
                        }
                    }
                    break;
                }

                case CACHE_MENU_CANCEL: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }

                // Delete goes through the bound service, or through an intent that starts the
                // service when it is not bound.
                case ADMIN_MENU_DELETE_CACHE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;
                }

                // Pause, stop and rewind act on the player only for this list's current track.
                // Pause and stop also reactivate this screen's player type before sending the
                // action.
                case AUDIO_MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case AUDIO_MENU_PLAY: {
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case AUDIO_MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Rewinding the playing track seeks to 0 and clears its stored progress. For any
                // other track only the stored progress is cleared, so playTrack later sends a
                // SEEK_TO of 0.
                case AUDIO_MENU_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean refresh = false;
                        if (playing && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Stream goes through the same playTrack path as play.
                case AUDIO_MENU_STREAM: {
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            // Every matched group returns true here, even when its action did nothing.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the menu for one track from its cache and playback state. Each entry uses its action
     * as the group id and the index as the item id, which onContextItemSelected decodes. Remote
     * items without a local file get download, cancel, stream, pause, stop and rewind as their
     * states allow. Other items get play, pause, stop, rewind and delete. Share is added last when
     * enabled.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index)
    {
        // No playlist or an invalid index leaves the menu empty, without even a header.
        if (playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        String temp;
        if (audioCacheService != null) {
            // A remote item without a file on disk counts as online. Local files, and items whose
            // file is already present, take the second branch.
            boolean is_available_online =
                    (item != null && item.isRemote() && ! item.isLocalFile());
            if (is_available_online && ! audioCacheService.hasFile(item.uri)) {

                // Set up context-menu items on items that aren't locally cached.
                if (cacheMenuEnabled) {
                    boolean can_download = (audioCacheService != null);
                    if (can_download) {
                        CacheItem.CacheState cache_state = audioCacheService.getStatus(item.uri);
                        // Example: a DOWNLOADING item offers neither download entry, but it does
                        // get cancel below.
                        if (cache_state == CacheItem.CacheState.QUEUED
                                || cache_state == CacheItem.CacheState.DOWNLOADING
                                || cache_state == CacheItem.CacheState.DOWNLOADED
                                || cache_state == CacheItem.CacheState.PLAYING)
                        {
                            // Already caching.
                            can_download = false;
                        }
                    }

                    if (can_download) {
                        // While streaming, download-and-play is hidden but plain download remains.
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            temp = getString(R.string.audio_context_menu_download_and_play);
                            menu.add(CONTEXT_MENU_DOWNLOAD, index, 0, temp);
                        }
                        temp = getString(R.string.audio_context_menu_download);
                        menu.add(CONTEXT_MENU_DOWNLOAD_ONLY, index, 0, temp);
                    }
                }

                boolean is_download_in_progress = audioCacheService != null &&
                        audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                if (is_download_in_progress) {
                    temp = getString(R.string.audio_context_menu_cancel_download);
                    menu.add(CONTEXT_MENU_CANCEL, index, 0, temp);
                }

                boolean can_stream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState cache_state = audioCacheService.getStatus(item.uri);
                    // Stream is offered only when the item is not streaming, downloading,
                    // downloaded or playing, so states such as NONE, QUEUED or STOPPED allow it.
                    can_stream = cache_state != CacheItem.CacheState.STREAMING
                            && cache_state != CacheItem.CacheState.DOWNLOADING
                            && cache_state != CacheItem.CacheState.DOWNLOADED
                            && cache_state != CacheItem.CacheState.PLAYING;
                }

                if (can_stream) {
                    temp = getString(R.string.audio_context_menu_stream);
                    menu.add(CONTEXT_MENU_STREAM, index, 0, temp);
                }

                // The current track is the list's current index while the service holds this same
                // list.
                boolean is_current_track = ((audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(index));

                if (is_current_track) {
                    if (audioService.isPlaying()) {
                        temp = getString(R.string.audio_context_menu_pause);
                        menu.add(CONTEXT_MENU_PAUSE, index, 0, temp);
                    }
                }

                // Stop appears for a playing or paused current track, and rewind only once it is
                // past position 0. Other tracks offer rewind when they have stored progress.
                if (is_current_track && (audioService.isPlaying() || audioService.isPaused())) {
                    temp = getString(R.string.audio_context_menu_stop);
                    menu.add(CONTEXT_MENU_STOP, index, 0, temp);

                    if (audioService != null && audioService.getPosition() > 0) {
                        temp = getString(R.string.audio_context_menu_rewind);
                        menu.add(CONTEXT_MENU_REWIND, index, 0, temp);
                    }
                }
                else  if (audioCacheService.getProgress(item.uri) > 0) {
                    temp = getString(R.string.audio_context_menu_rewind);
                    menu.add(CONTEXT_MENU_REWIND, index, 0, temp);
                }
            }

            else {
                // Already downloaded: set up context-menu items for item.

                boolean is_current_track = ((audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(index));

                // Here the state comes from the playlist's own playbackState, which applyPlaylist
                // copies from the service, and not from the service directly.
                AudioService.PlaybackState playback_state = playlist.playbackState;

                // Play is offered unless this exact track is the current one and is playing.
                if (! is_current_track || playback_state != AudioService.PlaybackState.Playing) {
                    temp = getString(R.string.audio_context_menu_play);
                    menu.add(CONTEXT_MENU_PLAY, index, 0, temp);
                }

                if (is_current_track) {
                    if (playback_state == AudioService.PlaybackState.Playing
                        || playback_state == AudioService.PlaybackState.Preparing)
                    {
                        temp = getString(R.string.audio_context_menu_pause);
                        menu.add(CONTEXT_MENU_PAUSE, index, 0, temp);
                    }

                    // Stop shows for any state of the current track other than Stopped, including
                    // paused and preparing.
                    if (playback_state != AudioService.PlaybackState.Stopped) {
                        temp = getString(R.string.audio_context_menu_stop);
                        menu.add(CONTEXT_MENU_STOP, index, 0, temp);
                    }

                    if (audioService != null && audioService.getPosition() > 0) {
                        temp = getString(R.string.audio_context_menu_rewind);
                        menu.add(CONTEXT_MENU_REWIND, index, 0, temp);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    temp = getString(R.string.audio_context_menu_rewind);
                    menu.add(CONTEXT_MENU_REWIND, index, 0, temp);
                }

                // Administration:
                boolean has_cache = (item != null && audioCacheService.hasFile(item.uri));
                // Delete is offered only when the cache holds a file for the uri.
                if (has_cache) {
                    temp = getString(R.string.audio_context_menu_delete);
                    menu.add(CONTEXT_MENU_DELETE, index, 0, temp);
                }
            }
        }

        if (shareEnabled) {
            temp = getString(R.string.audio_context_menu_share);
            menu.add(CONTEXT_MENU_SHARE, index, 0, temp);
        }
    }

    /**
     * Fills a managed dialog each time it is shown. For the info dialog it writes the title, and
     * shows artist, album, year, stream status and description, each with its heading and divider,
     * only when non-empty. For the progress dialog it starts the lookup for pendingInfoItem: a
     * stream query for live streams, an asset metadata read for assets, or a stream metadata read
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog)
    {
        super.onPrepareDialog(which, dialog);
        switch (which) {
            case DIALOG_TRACK_INFO: {
                // trackInfoView exists only after onCreateDialog has run, which happens before the
                // first prepare.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String temp = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            temp = trackInfoTitle;
                        }
                        else {
                            // An empty title is replaced with a placeholder so the dialog never
                            // shows a blank title.
                            temp = getString(R.string.track_has_no_title);
                        }
                        tv.setText(temp);
                    }

                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved scroll offset is posted so it is applied after the scroll
                            // view has been laid out with the new text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Copied into a final local so the callbacks keep the item even after
                // pendingInfoItem is cleared.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when isNewHtml passes. Otherwise the
                        // dialog opens at once with an empty result and just the title.
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };

                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            DownloadResult result = DownloadResult.empty();
                            showTrackInfo(item, result);
                        }
                    }
                    else {
                        pendingInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo tr) {
                                // The callback clears the lookup state and fills the fields
                                // itself, then switches dialogs on the main thread through the
                                // handler.
                                pendingInfoItem = null;
                                trackInfoTask = null;
                                trackInfoTitle = tr.title;
                                trackInfoAlbum = tr.album;
                                trackInfoArtist = tr.artist;
                                trackInfoYear = tr.year;
                                // Tracks that are not streams have no stream block, so it is
                                // blanked and its row is hidden.
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset paths are relative to the playlist folder. Example: folder "talks"
                        // with uri "a.mp3" opens "talks/a.mp3", while an empty or null folder
                        // opens "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String folder = playlist.folder;
                                String filename = item.uri;
                                if (folder != null && ! "".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(fd);
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared, the
                                // progress dialog is removed and a toast names the missing file.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String message2 = getString(R.string.error_no_track_file, item.uri);
                                            Toast.makeText(Podcast_1609586784_2f2e2cee93.this,
                                                    message2,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    // There is no item to look up, so the progress dialog is removed right away.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Creates each managed dialog once. The info dialog inflates trackInfoView for onPrepareDialog
     * to fill, and clears showingTrackInfo on OK or cancel. The progress dialog cancels a running
     * lookup when the user cancels it.
     */
    @Override
    protected Dialog onCreateDialog(int which)
    {
        Dialog result = null;

        switch (which) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                result = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress_dialog = new ProgressDialog(this);
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progress_dialog;
                break;
            }

            default: {
                result = super.onCreateDialog(which);
            }

        }
        return result;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. When the menu is not built yet,
     * it sets progressWhenReady instead.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            // Set this flag, to restart the animation when we next get the menu object.
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and clears the deferred flag, so a menu built later does not start
     * the animation again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Saves the first fully visible row, the playlist's playback-state name and its current index
     * in this activity's preferences. Example: with rows 3 to 9 on screen and row 3 cut off,
     * listIndex becomes 4. When no row is fully visible, it is 0.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes this playlist as the manager's current one, then asks the manager to write it to
     * the JSON file. The answer arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        String filename = "Podcast_1609586784_2f2e2cee93_playlist.json";
        Intent intent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609586784_2f2e2cee93.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1609586784_2f2e2cee93_PlaylistManager.class);
        intent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", filename);

        Podcast_1609586784_2f2e2cee93_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reports whether the device has a phone radio. A missing TelephonyManager counts as
     * available, so only PHONE_TYPE_NONE blocks setting a ringtone.
     */
    private boolean isTelephonyAvailable()
    {
        boolean is_available = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            is_available = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return is_available;
    }

    /**
     * Only the MEDIA_MOUNTED state counts. Read-only or absent media return false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Moves a replacement playlist into the service while keeping the track that is playing. If
     * the service holds a different playlist, nothing changes. Otherwise the new list's current
     * index is taken from the service's list when the item there still matches, and found by item
     * and then by uri when it does not. The service's playback state is copied over, and the new
     * list is handed to the service. A service with no list simply receives it.
     */
    private void applyPlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null) {
            Playlist current_list = audioService.getPlaylist();
            if (current_list != null) {
                Playlist.prepare();
                // matches compares against the field this.playlist. The receiver sets that field
                // to the parameter before calling, so there both refer to the same list, and a
                // match skips the index search.
                if (! current_list.matches(this.playlist)) {
                    if (! current_list.isSamePlaylist(playlist)) {
                        // Not the same playlist: leave the audio service alone.
                        return;
                    }

                    // Try to match by index first.
                    int new_index = current_list.getCurrentIndex();
                    // Example: the service list's current index is 5 and its item 5 is still the
                    // playing item, so the new list gets index 5. If item 5 differs, the playing
                    // item is searched for in the new list.
                    if (new_index == -1
                            || ! AudioItem.areSame(current_list.getItem(new_index),
                                                      audioService.getCurrentItem()))
                    {
                        // If matching by index fails, try to find the current item in the new list.
                        AudioItem old_item = audioService.getCurrentItem();
                        if (old_item != null) {
                            new_index = playlist.indexOf(old_item);
                            if (new_index == -1) {
                                new_index = playlist.indexOfUri(old_item.uri);
                            }
                        }
                        else {
                            new_index = -1;
                        }
                    }

                    // A search that finds nothing, giving -1, leaves the new list's current index
                    // as it was.
                    if (playlist.isValidIndex(new_index)) {
                        playlist.setCurrentIndex(new_index);
                    }
                }

                // Keep the current playback state.
                playlist.playbackState =
                        audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Before Android 6.0 writing settings needs no runtime grant, so the result is true. From then
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A color of -1 is ignored and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int luminance)
    {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Event-handlers for interfaces
    //----------------------------------------------------------------------------------------------
    @Override
    public void onItemClick(int index)
    {
        // Negative indexes are ignored. Otherwise the episode screen is opened for the tapped row,
        // with the playlist published to the manager and an IntentLauncher handed to
        // AdManager.showInterstitial to start it.
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1609586784_2f2e2cee93_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1609586784_2f2e2cee93_PlaylistManager.setCurrentPlaylist(playlist);
        IntentLauncher launcher = new IntentLauncher(this, intent);
        AdManager.showInterstitial(this, launcher);
    }

    //----------------------------------------------------------------------------------------------
    // Event-handlers for broadcast-receivers (below).
    //----------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this playlist, so another list's
     * playback leaves this screen alone. A state change redraws the list, a position change moves
     * the seek bar and time label, and an error is shown in the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                String state_name = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                int player_type = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is formatted with TimeFormatter.formatMillis, so it is in
                    // milliseconds. A missing extra reads as 0.
                    int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.formatMillis(position));
                }
            }
            else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
                String error_message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    showStatusText(error_message);
                }
            }
        }

    }   //  end class AudioServiceReceiver

    /**
     * Keeps the list in step with the cache. Status changes redraw it, and a deleted file
     * belonging to this list brings a toast. A finished load of either cache file starts a new
     * sync and a redraw, and errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String item_uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (item_uri != null && item_uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(item_uri);
                    }
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                String item_uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (item_uri != null && item_uri.length() > 0) {
                    if (playlist != null) {
                        // Deletes of files that belong to other playlists pass without a toast.
                        if (playlist.indexOfUri(item_uri) != -1) {
                            String message = getString(R.string.downloaded_file_deleted);
                            Toast.makeText(Podcast_1609586784_2f2e2cee93.this,
                                    message,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                if (filename != null) {
                    // Either the shared file or this screen's own file counts, matching the two
                    // names cacheServiceConnection uses.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast_1609586784_2f2e2cee93_cache.dat"))
                    {
                        startCacheSync();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {

            }
            else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                String error_message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                if (error_message != null && error_message.length() > 0) {
                    Toast.makeText(Podcast_1609586784_2f2e2cee93.this, error_message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
