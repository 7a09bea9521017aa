/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player and an audio cache. onStart picks the playlist and
 * track, binds both services and registers three local broadcast receivers, and onStop saves the
 * cache, unbinds and unregisters them again. Taps on the play and pause buttons and picks from the
 * context and options menus become PLAY, PAUSE, STOP, DOWNLOAD or DELETE requests, sent as intents
 * or as direct service calls. The receivers turn service broadcasts back into the seek bar, play
 * and pause buttons, status text, download progress bar and menu visibility. The playlist,
 * trackIndex and the two service references are state shared by many methods, and each service
 * reference stays null until its connection callback has run.
 */
package lk.buddhism.dharmadeshana;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

/**
 * Detail screen for a single episode, shown with a toolbar and the audio_episode_main layout. View
 * references such as the seek bar and status text are cached in fields; onStop clears some of them
 * so they are looked up again on the next start.
 */
public class Podcast_1609388189_baf9660ba7_Episode extends AndromoActivity
{
	/**
	 * Static and never reassigned in this class; it gates the download entries in
	 * onCreateContextMenu and onPrepareOptionsMenu.
	 */
	private static boolean cacheEnabled = true;
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * -1 means the index has not been looked up yet; onCreate fills it from
	 * ActivityUtils.getActivityIndex only while it is still -1.
	 */
	int appId = -1;

	/**
	 * Index of the episode shown, or -1 when none is loaded. Only loadTrack and onCreate's restore
	 * from the "Track" key assign it, and loadTrack does so only when the playlist has an item at
	 * that index.
	 */
	private int trackIndex = -1;

	private boolean showShareAction = true;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioBound becomes true only once onServiceConnected has a non-null service.
	 * audioBindPending is set before bindService, so onStart does not bind a second time while a
	 * connection is still on its way.
	 */
	private boolean audioBound;
	private boolean audioBindPending;
	/**
	 * Set to null in onStop, like the other two receivers, so the next onStart creates and
	 * registers a fresh instance.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * The same pending and bound pair as for the audio service. onStop unbinds when either flag is
	 * set, because an unanswered bindService still needs a matching unbindService.
	 */
	private boolean cacheBindPending;
	private boolean cacheBound;
	/**
	 * Decides what happens to a remote episode that is not cached. STREAM plays it straight away,
	 * any other mode queues a download. onStart replaces this default with the stored preference.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	/**
	 * Default tint for the control icons and texts until applyTintColor sets one.
	 */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * Starts out null. onStart, onNewIntent or the audio service connection set it, taking either
	 * the playlist manager's current playlist or the service's own playlist.
	 */
	private Playlist playlist;

	/**
	 * These four stay null until onCreateOptionsMenu inflates the menu, so every method that
	 * toggles them checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private TextView timeTotalView;
	private TextView timeCurrentView;
	private TextView statusTextView;
	private ProgressBar downloadProgress;

	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;

	/**
	 * Created with the activity, so posted runnables run on the main thread; the DELETED handler
	 * uses it to restore the status text later.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flipped by the blink runnable on every tick, so the current-time label alternates between
	 * shown and hidden.
	 */
	private boolean timeBlinkVisible;

	/**
	 * Plays with the playMode field as it stands when tapped, so the preference read in onStart
	 * applies to taps.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * A single shared instance, so updatePlayPauseButtons can swap the container's listener
	 * between play and pause without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Shared in the same way as the play listener; it only pauses when the service is on this
	 * screen's track.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Looks the seek bar up lazily, because onStop clears the field. Callers test this result and
	 * then use the seekBar field directly.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * The cache service's status wins unless it is NONE, and then the given default is used. For
	 * example, a DOWNLOADED file reports DOWNLOADED, while a NONE status with default PLAYING
	 * gives PLAYING. Without a bound cache service the status is taken as NONE, so the default
	 * always comes back.
	 */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defState)
	{
		CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;

		if (state != CacheItem.CacheState.NONE)
			return state;

		return defState;
	}

	/**
	 * White is treated as "no colour chosen": the text colour of the toolbar theme is used, and if
	 * that theme attribute does not resolve (0) the previous tintColor stays. The colour is then
	 * applied with SRC_IN to the play and pause icons, which keeps their shape and replaces their
	 * colour, and to five text views.
	 */
	private void applyTintColor(int color)
	{
		if (color == Color.WHITE)
		{
			final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				final Context textColorPrimary = ThemeUtils.getThemedContext(this, themeResId);
				tintColor = ThemeUtils.getTextColor(textColorPrimary);
			}
		}
		else
		{
			tintColor = color;
		}

		final ImageView playImageView = (ImageView)findViewById(R.id.play);

		if (playImageView != null)
			playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		final ImageView pauseImageView = (ImageView)findViewById(R.id.pause);

		if (pauseImageView != null)
			pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		final TextView timeCurrentTextViews = (TextView)findViewById(R.id.time_current);

		if (timeCurrentTextViews != null)
			timeCurrentTextViews.setTextColor(tintColor);

		final TextView statusTextView = (TextView)findViewById(R.id.status_text);

		if (statusTextView != null)
			statusTextView.setTextColor(tintColor);

		final TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);

		if (timeTotalTextView != null)
			timeTotalTextView.setTextColor(tintColor);

		final TextView trackTextView = (TextView)findViewById(R.id.track_text);

		if (trackTextView != null)
			trackTextView.setTextColor(tintColor);

		final TextView dateTextView = (TextView)findViewById(R.id.date_text);

		if (dateTextView != null)
			dateTextView.setTextColor(tintColor);
	}

	/**
	 * startService delivers the intent every time, even while bound. A bind is only started when
	 * not bound yet. When already bound no connection callback will come, so the seek bar is
	 * refreshed here instead.
	 */
	private void startAndBind(Intent intent)
	{
		startService(intent);

		if (!audioBound)
		{
			audioBindPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}

	/**
	 * Skips an id that is already in the menu, so an entry can never appear twice, whatever the
	 * base class or an earlier branch added.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId)
	{
		if (menu.findItem(id) != null)
			return;

		menu.add(0, id, 0, titleResId);
	}

	/**
	 * STOPPED and READY clear the status line, so an idle track shows no label; every other state
	 * shows its own label.
	 */
	private void showCacheState(final CacheItem.CacheState cacheState)
	{
		if (statusTextView == null)
			statusTextView = (TextView)findViewById(R.id.status_text);

		if (statusTextView != null)
		{
			switch (cacheState)
			{
				case STOPPED:
				case READY:
					statusTextView.setText("");
					break;
				default:
					statusTextView.setText(cacheState.getLabel(this));
					break;
			}
		}
	}

	/**
	 * Starts the loaded track. Local files and assets play directly. Remote items play from the
	 * cache when cached; otherwise they stream in STREAM mode, or in any other mode they queue a
	 * download and return without playing. Each PLAY intent carries the seek bar position as
	 * SEEK_TO, and the same position is stored in the cache service. Nothing happens for an
	 * invalid index or an empty playlist.
	 */
	private void playTrack(PlayMode playMode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// Hands this playlist to the bound service before the PLAY intent, so the
				// TRACK_INDEX in that intent refers to this playlist.
				audioService.setPlaylist(playlist);
				// Player type 2 is the value AudioServiceReceiver and the service connection check
				// for to recognise the podcast player.
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			final AudioItem playlistItem = playlist.getItem(trackIndex);

			if (playlistItem != null)
			{
				if (playlistItem.isLocalFile() || playlistItem.isAsset())
				{
					// play without caching

					final Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

					// Position in milliseconds taken from the seek bar, 0 when there is none, so
					// playback resumes where the bar was left or dragged.
					final int seekPosition = getSeekProgress();
					playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null)
						audioCacheService.setProgress(playlistItem.uri, seekPosition);

					showCacheState(CacheItem.CacheState.PLAYING);

					// startService delivers the PLAY intent, and binding starts only if the
					// service is not bound yet.
					startAndBind(playIntent);
				}
				else if (playlistItem.isLiveStream() || !playlistItem.isRemote())
					;
				else
				{
					if (audioCacheService != null)
					{
						final String fromUri = playlistItem.uri;

						// A cached remote file plays through the same PLAY intent; the difference
						// is in which status label is shown.
						if (audioCacheService.isCached(fromUri))
						{
							final Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

							final int seekPosition = getSeekProgress();
							playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);

							audioCacheService.setProgress(playlistItem.uri, seekPosition);

							// The label is STREAMING only when the service is already on this very
							// file and reports that it is streaming; a fresh start from the cache
							// shows PLAYING.
							final boolean streaming = (audioService != null && isCurrentTrackFile(audioService.getCurrentItem().uri) && audioService.isStreaming());

							showCacheState(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

							startAndBind(playIntent);
						}
						else if (playMode == PlayMode.STREAM)
						{
							final Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);

							final int seekPosition = getSeekProgress();
							playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPosition);

							audioCacheService.setProgress(playlistItem.uri, seekPosition);

							// The opposite test to the cached case: the label is STREAMING unless
							// the service is already playing this file from a local copy.
							final boolean playing = (audioService != null && isCurrentTrackFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile());

							showCacheState(playing ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

							startAndBind(playIntent);
						}
						else
						{
							// Any mode other than STREAM downloads instead of playing, but only
							// when canDownload allows it, so a file that is already queued or
							// downloading is not requested twice.
							if (canDownload(fromUri))
							{
								// download file
								if (fromUri != null && fromUri.length() > 0)
								{
									// Verify we can write to external storage
									if (StorageUtils.isStorageAvailable())
									{
										// Stores the current seek position first, so the download
										// keeps the place the listener had reached.
										audioCacheService.setProgress(playlistItem.uri, getSeekProgress());
										// Returns false when the cache service did not accept the
										// request, and the user then gets the error toast below.
										final boolean queued = audioCacheService.requestDownload(fromUri, true);
										if (!queued)
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}

								// Returns whether or not the download was queued, because nothing
								// can be played until the file is cached.
								return;
							}
						}
					}
					else
					{
						// Without a bound cache service a remote item can be neither checked nor
						// streamed from here, so only an error toast appears.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible. A tap on the surrounding container
	 * pauses while playing and plays otherwise. The three views are found lazily and kept in
	 * fields.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns false without a cache service. It allows a download when there is no status or any
	 * status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; PAUSED, STREAMING, ERROR and
	 * CANCELLED all allow one.
	 */
	private boolean canDownload(String fileName)
	{
		if (audioCacheService == null)
			return false;

		final CacheItem.CacheState status = audioCacheService.getStatus(fileName);

		if (status == null)
			return true;

		switch (status)
		{
			case QUEUED:
			case DOWNLOADING:
			case DOWNLOADED:
			case PLAYING:
				return false;

			default:
				return true;
		}
	}

	/**
	 * Shows the item at the given index. An index with no item leaves trackIndex and all views
	 * unchanged. Otherwise it fills title, position text, date, description and artist, then
	 * status, download bar, duration and stored position, and finally the menus and the playback
	 * buttons.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist != null)
		{
			final AudioItem playlistItem = playlist.getItem(trackIndex);

			if (playlistItem != null)
			{
				this.trackIndex = trackIndex;

				final String trackTitle = playlistItem != null ? playlistItem.title : "";
				final String trackDescription = playlistItem != null ? playlistItem.description : "";
				// An empty date string becomes empty, which later hides the date view.
				final String trackPublishDate = playlistItem != null && playlistItem.date != null && playlistItem.date.length() > 0 ? playlistItem.date : "";

				final String fileName = (playlistItem != null) ? playlistItem.uri : "";

				String formattedPublishDate = "";

				if (trackPublishDate.length() > 0)
				{
					final Date publishDate = DateParser.parse(trackPublishDate);

					if (publishDate != null)
					{
						final Date now = new Date(System.currentTimeMillis());

						// A parsed date is shown relative to now, to the minute, in abbreviated
						// form. A date DateParser cannot read is shown as the raw text below.
						formattedPublishDate = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						formattedPublishDate = trackPublishDate;
					}
				}

				final TextView titleTextView = (TextView)findViewById(R.id.title_text);

				if (titleTextView != null)
					titleTextView.setText(trackTitle);

				final TextView trackTextView = (TextView)findViewById(R.id.track_text);

				// Always true here, because trackIndex has just been set to an index that has an
				// item.
				if (this.trackIndex != -1 && playlist != null)
				{
					// The index is zero-based, so the third of ten episodes (index 2) fills x_of_y
					// with 3 and 10.
					final String trackDisplayText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

					if (trackTextView != null)
					{
						trackTextView.setText(trackDisplayText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackTextView != null)
						trackTextView.setVisibility(View.GONE);
				}

				final TextView dateTextView = (TextView)findViewById(R.id.date_text);

				if (formattedPublishDate == null || formattedPublishDate.length() == 0)
				{
					if (dateTextView != null)
						dateTextView.setVisibility(View.GONE);
				}
				else
				{
					if (dateTextView != null)
					{
						dateTextView.setText(formattedPublishDate);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}

				final TextView descriptionTextView = (TextView)findViewById(R.id.description_text);

				// A null description shows the no_description text; an empty one is shown as it
				// is.
				if (descriptionTextView != null)
					descriptionTextView.setText(trackDescription == null ? getString(R.string.no_description) : trackDescription);

				final TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
				final View artistLineView = findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView)findViewById(R.id.artist_text);

				final String artist = "";

				if (artist != null && artist.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);

					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);

					if (artistTextView != null)
					{
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);

					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);

					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				// Shows the cached status of the new file; without a cache service the previous
				// label stays.
				refreshStatus(fileName);

				final CacheItem.CacheState state = queryCacheState(fileName);

				// The download bar stays only while this file is downloading, so a bar left over
				// from another track disappears.
				if (state != CacheItem.CacheState.DOWNLOADING)
					hideDownloadProgress();

				// The duration is in seconds and the seek bar works in milliseconds, matching
				// service positions. For example, 754 seconds gives a maximum of 754000. A
				// duration of 0 or less leaves the maximum and total time from before.
				if (playlistItem.duration > 0)
				{
					this.setTotalTime(TimeFormatter.formatSeconds(playlistItem.duration));

					if (getSeekBar() != null)
						seekBar.setMax(playlistItem.duration * 1000);
				}

				// Restores the stored playback position for this file after the maximum is set,
				// so it is not clamped to the old one; zero or less leaves the bar as it is.
				restoreDownloadProgress(fileName);

				// These three calls also depend on the service references and on the menu, which
				// may not exist yet; the connection callbacks and onPrepareOptionsMenu repeat the
				// work later.
				updateGotoCurrentItem();

				refreshMenuItems();
				syncPlaybackState();

				getActivityTitleForAnalytics();
				new StringBuilder().append("Podcast (").append(ActivityUtils.getActivityName(this, appId)).append(")");
			}
		}
	}

	/**
	 * True when the service holds this same playlist, whatever track it is on or whether it is
	 * playing.
	 */
	private boolean isServicePlayingPlaylist()
	{
		if (audioService != null && playlist != null)
			return (playlist.isSamePlaylist(audioService.getPlaylist()));

		return false;
	}

	/**
	 * Only DOWNLOADING counts, not QUEUED; refreshMenuItems uses this for the cancel entry.
	 */
	private boolean isDownloading(String fileName)
	{
		if (audioCacheService == null)
			return false;

		final CacheItem.CacheState status = audioCacheService.getStatus(fileName);

		return status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Compares the playlist's own current index with the shown track; updateGotoCurrentItem uses
	 * it to hide the jump entry when they match.
	 */
	private boolean isCurrentPlaylistTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String fileName)
	{
		if (audioCacheService == null)
			return false;

		final CacheItem.CacheState status = audioCacheService.getStatus(fileName);

		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Means "the service is positioned on this screen's track of this playlist"; it says nothing
	 * about whether audio is actually playing.
	 */
	private boolean isPlayingCurrentTrack()
	{
		if (audioService != null && playlist != null)
		{
			return (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
		}

		return false;
	}

	/**
	 * Null and empty names never match, so an empty current file name from getCurrentFileName
	 * never counts as a match.
	 */
	private boolean isCurrentTrackFile(String fileName)
	{
		return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName()));
	}

	private CacheItem.CacheState queryCacheState(String fileName)
	{
		return audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
	}

	/**
	 * Only pauses when the service is on this exact track. The cache status is set to PAUSED
	 * first, and then the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			final boolean playingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

			if (playingThisPlaylist)
			{
				if (audioCacheService != null)
					audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);

				final Intent pauseIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();

		return 0;
	}

	/**
	 * Follows playback broadcasts from the audio service. Only the state, position, track-change
	 * and error actions do anything; the now-playing text action is accepted and ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must be the name of a PlaybackState constant, because valueOf
				// below throws on null or on an unknown name.
				final String state = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
				final int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");

				// player type 2 is the podcast player
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

					// The same state mapping as syncPlaybackState, but driven by the broadcast
					// rather than by querying the service.
					updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);

					final CacheItem.CacheState defaultPlaybackState = CacheItem.CacheState.PLAYING;
					final CacheItem.CacheState defaultStoppedState = CacheItem.CacheState.STOPPED;

					if (newState == AudioService.PlaybackState.Playing)
					{
						setupSeekBar();
						startBlink();

						// While playing, a known cache status such as DOWNLOADING replaces the
						// plain PLAYING label.
						final CacheItem.CacheState playbackState = resolveCacheState(getCurrentFileName(), defaultPlaybackState);

						showCacheState(playbackState);
					}
					else if (newState == AudioService.PlaybackState.Paused)
					{
						stopBlink();

						showCacheState(CacheItem.CacheState.PAUSED);
					}
					else if (newState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlink();

						showCacheState(resolveCacheState(getCurrentFileName(), defaultStoppedState));
					}
					else if (newState == AudioService.PlaybackState.Preparing)
					{
						startBlink();

						if (playlist != null)
						{
							final AudioItem pli = playlist.getItem(trackIndex);

							if (pli != null && pli.isRemote())
							{
								// "Buffering" is shown only for remote items that are not cached,
								// because cached and local files need no buffering.
								if (audioCacheService == null || !audioCacheService.isCached(pli.uri))
									setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// The jump-to-current entry is refreshed only when playback starts, since that
					// is when the service's current track can have moved.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateGotoCurrentItem();
					}
				}
				else
				{
					// The player moved to something else, so this screen returns to a stopped
					// look: progress 0, play button shown, time label blinking.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action))
			{
				final String file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");

				// Position updates for other files are ignored. For this file the position is also
				// stored, so reloading the track restores it.
				if (isCurrentTrackFile(file))
				{
					final int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}

					if (audioCacheService != null)
						audioCacheService.setProgress(file, position);
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action))
			{
				final int newTrackIndex = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);

				// Follows the service to its new track only when it plays this same playlist and
				// the track differs; otherwise the screen stays where it is.
				if (newTrackIndex != trackIndex && isServicePlayingPlaylist())
				{
					loadTrack(newTrackIndex);
				}
			}
			else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action))
			{
				// A playback error is shown only while the audio service is bound.
				if (audioService != null)
					showCacheState(CacheItem.CacheState.ERROR);
			}
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusTextView == null)
			statusTextView = (TextView)findViewById(R.id.status_text);

		if (statusTextView != null)
			statusTextView.setText(message);
	}

	/**
	 * Returns the uri of the shown item, or "" when there is no playlist or no item. Receivers
	 * compare broadcast file names with this value.
	 */
	private String getCurrentFileName()
	{
		if (playlist != null)
		{
			final AudioItem playlistItem = playlist.getItem(trackIndex);

			return (playlistItem != null) ? playlistItem.uri : "";
		}

		return "";
	}

	/**
	 * Does nothing without a cache service, so the previous label remains.
	 */
	private void refreshStatus(String fileName)
	{
		if (audioCacheService != null)
		{
			final CacheItem.CacheState status = audioCacheService.getStatus(fileName);

			showCacheState(status);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Restores the stored playback position in milliseconds; 0 or less leaves the bar untouched.
	 * For example, a stored 61000 shows the bar at 61 s with the matching time text.
	 */
	private void restoreDownloadProgress(String fileName)
	{
		if (audioCacheService != null)
		{
			final int progress = audioCacheService.getProgress(fileName);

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

	/**
	 * The entry is visible only when the service is bound, a track is loaded, the service plays
	 * this playlist and its current track is a different one. The menu is invalidated only when
	 * visibility really changes, which avoids needless menu rebuilds.
	 */
	private void updateGotoCurrentItem()
	{
		if (gotoCurrentTrackItem == null)
			return;

		final boolean lastVisible = gotoCurrentTrackItem.isVisible();

		final boolean currentVisible = (audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentPlaylistTrack());

		if (lastVisible != currentVisible)
		{
			gotoCurrentTrackItem.setVisible(currentVisible);
			supportInvalidateOptionsMenu();
		}
	}

	private void setTotalTime(String text)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);

		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	/**
	 * Keeps the download, cancel and delete entries in line with the cache. Without a cache
	 * service or playlist all three are hidden. Otherwise download needs a remote, uncached,
	 * downloadable file; cancel needs a remote, uncached file that is DOWNLOADING; delete needs a
	 * remote, cached file.
	 */
	private void refreshMenuItems()
	{
		if (audioCacheService == null || playlist == null)
		{
			boolean changed = false;

			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}

			if (changed)
				supportInvalidateOptionsMenu();

			return;
		}
		else
		{
			final String fileName = getCurrentFileName();

			final AudioItem playlistItem = playlist.getItem(trackIndex);
			final boolean downloadable = (playlistItem != null && playlistItem.isRemote() && !audioCacheService.isCached(fileName));

			boolean changed = false;

			if (downloadItem != null)
			{
				final boolean lastVisible = downloadItem.isVisible();
				final boolean currentVisible = (downloadable && canDownload(fileName));

				if (lastVisible != currentVisible)
				{
					downloadItem.setVisible(currentVisible);
					changed = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				final boolean lastVisible = cancelDownloadItem.isVisible();
				final boolean currentVisible = (downloadable && isDownloading(fileName));

				if (lastVisible != currentVisible)
				{
					cancelDownloadItem.setVisible(currentVisible);
					changed = true;
				}
			}

			if (deleteItem != null)
			{
				final boolean lastVisible = deleteItem.isVisible();
				final boolean currentVisible = (playlistItem != null && playlistItem.isRemote() && audioCacheService.isCached(getCurrentFileName()));

				if (lastVisible != currentVisible)
				{
					deleteItem.setVisible(currentVisible);
					changed = true;
				}
			}

			// Rebuilds the menu only if at least one entry changed.
			if (changed)
				supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String text)
	{
		// Lazily looked up and kept; startBlink only runs once this field has been set by a first
		// call here.
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Pulls the state straight from the bound service, for example after loadTrack or when the
	 * screen returns. It uses the same mapping as the state broadcasts and does nothing while the
	 * service is not bound.
	 */
	private void syncPlaybackState()
	{
		boolean playing;

		if (audioService != null)
		{
			// The service is on another track or playlist, so this track shows the idle play
			// button and a blinking time label.
			if (!isPlayingCurrentTrack())
			{
				updatePlayPauseButtons(false);
				startBlink();
				return;
			}

			playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);

			AudioService.PlaybackState newState = audioService.getState();

			final CacheItem.CacheState defaultPlaybackState = CacheItem.CacheState.PLAYING;
			final CacheItem.CacheState defaultStoppedState = CacheItem.CacheState.STOPPED;

			if (newState == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();
				startBlink();

				final CacheItem.CacheState playbackState = resolveCacheState(getCurrentFileName(), defaultPlaybackState);
				showCacheState(playbackState);
			}
			else if (newState == AudioService.PlaybackState.Paused)
			{
				stopBlink();

				showCacheState(CacheItem.CacheState.PAUSED);
			}
			else if (newState == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				startBlink();

				showCacheState(resolveCacheState(getCurrentFileName(), defaultStoppedState));
			}
			else if (newState == AudioService.PlaybackState.Preparing)
			{
				startBlink();

				if (playlist != null)
				{
					final AudioItem playlistItem = playlist.getItem(trackIndex);

					if (playlistItem != null && playlistItem.isRemote())
					{
						if (audioCacheService == null || !audioCacheService.isCached(playlistItem.uri))
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Puts the bar back at 0 with the label "0:00"; used when playback stops or moves away from
	 * this track.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Polls the service once a second while playing and mirrors the position into the bar and the
	 * time label. It stops re-posting itself once playback pauses or stops, or once seekBar or the
	 * service becomes null, as after onStop. Positions of 0 or less show "0:00".
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				final boolean playing = audioService.isPlaying();
				final boolean paused = audioService.isPaused();

				if (playing || paused)
				{
					// A paused service still updates the bar once, but only when it is on this
					// track.
					final boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

					if (playingThisPlaylist)
					{
						final int position = audioService.getPosition();

						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (playing)
						seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Always looks the seek bar up again. If the service is prepared on this track, the maximum,
	 * position and total time come from the service, and polling starts while playing. Otherwise
	 * the position comes from the cache's stored progress. A drag listener is installed, and the
	 * play and pause buttons are set. Nothing happens until the audio service is bound.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null)
			{
				final boolean playingThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

				if (audioService.isPrepared() && playingThisPlaylist)
				{
					// Here the maximum comes from the service's duration in milliseconds,
					// replacing the value loadTrack derived from the item's seconds.
					seekBar.setMax(audioService.getDuration());

					final int position = audioService.getPosition();

					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					final int trackLength = audioService.getDuration();

					setTotalTime(trackLength > 0 ? TimeFormatter.formatMillis(trackLength) : "0:00");

					final boolean playing = audioService.isPlaying();

					if (playing)
						seekBar.postDelayed(seekBarUpdater, 1000);
				}
				else
				{
					final AudioItem playlistItem = (playlist != null) ? playlist.getItem(trackIndex) : null;

					if (audioCacheService != null && playlistItem != null)
					{
						final int position = audioCacheService.getProgress(playlistItem.uri);

						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					else
						seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act. The service seeks only when it is on this track,
						// but the time label and the stored progress always follow the drag, so a
						// later play starts from there through getSeekProgress. Without a bound
						// service, drags change only the bar itself.
						if (fromUser)
						{
							if (audioService != null)
							{
								final boolean playingThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

								if (playingThisPlaylist)
								{
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.formatMillis(progress));

								if (audioCacheService != null)
									audioCacheService.setProgress(getCurrentFileName(), progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				final boolean playing = audioService.isPlaying();

				// The pause button is shown only when the service is playing and is on this track.
				if (!playing || !playingThisPlaylist)
					updatePlayPauseButtons(false);
				else
					updatePlayPauseButtons(true);
			}
		}
	}

	/**
	 * Follows the audio cache service: loading of the cache files, download states, deletion,
	 * cancellation, errors and status changes. Except for LOADED, an action is acted on only when
	 * its file matches the shown track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action))
			{
				final String file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");

				if (file != null)
				{
					// Either of the two cache files this screen selects in the cache service
					// counts as loaded.
					if (file.equals("audio_cache.dat") || file.equals("Podcast_1609388189_baf9660ba7_cache.dat"))
					{
						refreshMenuItems();
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				final String fromFile = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");

				if (fromFile != null && fromFile.length() > 0)
				{
					if (fromFile.equals(getCurrentFileName()))
					{
						refreshMenuItems();
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished download and a file that was already cached are handled the same way.
				final String fromFile = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");

				if (fromFile != null && fromFile.length() > 0)
				{
					if (fromFile.equals(getCurrentFileName()))
					{
						final String file = fromFile;
						final CacheItem.CacheState cacheState = CacheItem.CacheState.DOWNLOADED;

						hideDownloadProgress();
						refreshMenuItems();

						showCacheState(CacheItem.CacheState.DOWNLOADED);

						if (file != null && audioCacheService != null && (playlist != null))
						{
							// -1 marks "audio service not playing or paused on this track". Then only
							// the status is stored, and any saved position is kept.
							final int position = isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;

							if (position != -1)
							{
								// Stores the live position together with the DOWNLOADED state, so
								// resuming from the cached copy starts where the stream was.
								audioCacheService.setProgressWithStatus(file, position, cacheState);
							}
							else
								audioCacheService.setStatus(file, cacheState);
						}
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromFile = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");

				if (fromFile != null && fromFile.length() > 0)
				{
					if (fromFile.equals(getCurrentFileName()))
					{
						// The deleted notice stays for 4500 ms. Then the label is worked out
						// again: PLAYING or PAUSED from the service, or otherwise the cache's own
						// status for the file.
						setStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
											showCacheState(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											showCacheState(CacheItem.CacheState.PAUSED);
										else
										{
											if (audioCacheService != null)
												showCacheState(audioCacheService.getStatus(getCurrentFileName()));
										}
									}
									else
									{
										if (audioCacheService != null)
											showCacheState(audioCacheService.getStatus(getCurrentFileName()));
									}

									refreshMenuItems();
								}
							}, 4500);
						}

						// The toast goes out at once, alongside the temporary status text.
						Toast.makeText(Podcast_1609388189_baf9660ba7_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String fromFile = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");

				if (fromFile != null && fromFile.length() > 0)
				{
					if (fromFile.equals(getCurrentFileName()))
					{
						showCacheState(CacheItem.CacheState.CANCELLED);

						refreshMenuItems();
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action))
			{
				final String fromFile = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");

				if (fromFile != null && fromFile.length() > 0)
				{
					if (fromFile.equals(getCurrentFileName()))
					{
						// A non-empty message from the cache service is shown in error_message;
						// otherwise the generic ERROR label is shown.
						final String message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");

						if (message != null && message.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else
						{
							showCacheState(CacheItem.CacheState.ERROR);
						}

						refreshMenuItems();
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final String file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");

				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFileName()))
					{
						final String statusStricg = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");

						if (statusStricg != null)
						{
							// The STATUS extra must name a CacheState constant, because valueOf
							// throws otherwise.
							final CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStricg);

							showCacheState(status);
							refreshMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Follows byte progress, cancellation and errors of the file downloader for the shown track.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromFile = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");

				if (fromFile != null && fromFile.length() > 0)
				{
					if (fromFile.equals(getCurrentFileName()))
					{
						final long progressBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);
						// A total of 0 or less means an unknown size: only the byte count is shown
						// and the progress bar is left as it is.
						final boolean knownSize = (totalBytes > 0);

						if (knownSize)
						{
							setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

							// Both byte counts go through the same conversion, so progress and
							// maximum stay on one scale.
							final int progress = TimeFormatter.toProgressValue(progressBytes);
							final int max = TimeFormatter.toProgressValue(totalBytes);

							if (downloadProgress == null)
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

							if (downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								// The bar hides itself once progress reaches the maximum, so a
								// finished download leaves no full bar behind.
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}

						refreshMenuItems();
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromFile = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");

				if (fromFile != null && fromFile.length() > 0)
				{
					if (fromFile.equals(getCurrentFileName()))
					{
						showCacheState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						refreshMenuItems();
					}
				}
			}
			else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromFile = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");

				if (fromFile != null && fromFile.length() > 0)
				{
					if (fromFile.equals(getCurrentFileName()))
					{
						final String message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");

						if (message != null && message.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else
						{
							showCacheState(CacheItem.CacheState.ERROR);
						}

						// A failed download hides the bar and updates the menu so the download
						// entry can appear again.
						hideDownloadProgress();
						refreshMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Gets the audio service from the binder. A null reference is ignored and leaves audioBound
	 * false. Once bound, the seek bar is set up and the screen's playlist and the service's
	 * playlist are reconciled before the menu is invalidated.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			if (audioService == null)
				return;

			audioBound = true;

			setupSeekBar();

			if (playlist != null)
			{
				//see if there's a playlist in the service
				Playlist servicePlaylist = audioService.getPlaylist();

				// The service has a non-empty playlist of its own. If it is the same one, its
				// instance is adopted; if it differs, the screen's playlist replaces it only when
				// nothing is preparing, playing or paused there.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						//it's the same playlist, so use the one from the service which is already in sync
						playlist = servicePlaylist;
					}
					else
					{
						final boolean isPreparingOrPlaying = (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing || servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
								servicePlaylist.playbackState == AudioService.PlaybackState.Paused);

						//it's a different playlist, which service is playing something else
						if (isPreparingOrPlaying)
						{
							//don't replace the service's playlist
						}
						else
						{
							//overwrite the playlist in the service, since it's safe to do so
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					//old playlist seems current, but service didn't have one, so just create it in service
					audioService.setPlaylist(playlist);
					// An empty or missing service playlist is simply replaced by this screen's
					// playlist, marked as the podcast player.
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// If the service is paused on exactly the item shown, the time label stops
					// blinking, as in the Paused handling elsewhere.
					final boolean playingThisPlaylist = (playlist.getCurrentIndex() == trackIndex);
					final boolean isPaused = (audioService.state == AudioService.PlaybackState.Paused);

					if (playingThisPlaylist && isPaused)
					{
						final AudioItem playlistItem = playlist.getCurrentItem();

						if (playlistItem != null)
						{
							final boolean playingAudioItem = playlistItem.isSameAs(audioService.getCurrentItem());

							if (playingAudioItem)
							{
								stopBlink();
							}
						}
					}
				}
			}
			else
			{
				// With no playlist of its own, the screen adopts the service's playlist only when
				// it is a type 2 player with at least one item. Its activityClassName must also
				// equal this class name, or this class name must contain its ownerName.
				Playlist servicePlaylist = audioService.getPlaylist();

				boolean isPodcastPlayer = (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2);

				if (isPodcastPlayer)
				{
					final String activityName = Podcast_1609388189_baf9660ba7_Episode.this.getClass().getName();

					final boolean isPodcastPlaylist = (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.ownerName));

					if (isPodcastPlaylist)
					{
						// The service's playlist becomes this screen's playlist, and its current
						// track is shown.
						playlist = servicePlaylist;

						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Called when the service connection is lost. The references are also cleared in
			// onStop, because unbindService does not lead to this callback.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Gets the cache service, selects the shared cache file, and also loads the podcast's own
	 * cache file when it is not already present. It then refreshes the status and the menu for the
	 * shown track.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

			// Set even when the reference turns out null, so onStop still unbinds.
			cacheBound = true;

			if (audioCacheService != null)
			{
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.loadIfNotFound("Podcast_1609388189_baf9660ba7_cache.dat");

				if (playlist != null)
				{
					final AudioItem playlistItem = playlist.getItem(trackIndex);

					if (playlistItem != null)
					{
						refreshStatus(playlistItem.uri);

						boolean playingSongPosition = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

						// The stored position is restored only when the audio service is not on
						// this track; otherwise setupSeekBar's live position must win.
						if (!playingSongPosition)
							restoreDownloadProgress(playlistItem.uri);
					}

					refreshMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Cleared here and in onStop, so every cache call elsewhere checks for null first.
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Does nothing until setCurrentTime has looked up the time view. It makes the label visible
	 * first, so blinking starts from a shown state.
	 */
	private void startBlink()
	{
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.start();

			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink()
	{
		// Stopping leaves the label as the last tick left it.
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	/**
	 * Each tick alternately shows and hides the current-time label. How often ticks run depends on
	 * BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Inflates the layout through the base activity's hook.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1609388189_baf9660ba7_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * Whether the up navigation can reach a parent is decided by the shared static helper for the
	 * "material" style.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds. Play and stream differ only in mode:
	 * play uses the preference, stream forces STREAM. Pause, stop and rewind act only when the
	 * service holds this playlist or track. The download, cancel and delete entries talk to the
	 * cache service, or send an intent when it is not bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		PlayMode localPlayMode;

		switch (item.getItemId())
		{
			// play
			case 15:
				localPlayMode = playMode;

				playTrack(localPlayMode);
				break;

			// stream
			case 14:
				localPlayMode = PlayMode.STREAM;

				playTrack(localPlayMode);
				break;

			// pause
			case 16:
			{
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}

				return true;
			}

			// stop
			case 17:
			{
				if (isServicePlayingPlaylist())
				{
					Intent stopIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}

				return true;
			}

			// rewind
			case 18:
			{
				// Seeks the service to 0 and stores 0 for the playlist's current item. The bar is
				// reset only when the service is on this screen's track.
				if (isServicePlayingPlaylist())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						final AudioItem currentPlaylistItem = playlist.getCurrentItem();

						if (currentPlaylistItem != null)
							audioCacheService.setProgress(currentPlaylistItem.uri, 0);
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
				}

				return true;
			}

			// download and play
			case 11:
			{
				if (playlist != null)
				{
					final AudioItem playlistItem = playlist.getItem(trackIndex);

					if (playlistItem != null)
					{
						final String subject = playlistItem.title;
						// Builds a pending intent that will play this track, with a fresh request
						// code, and passes it along with the download request.
						final int requestCode = RequestCodes.next();

						final PendingIntent autoPlayIntent = Podcast_1609388189_baf9660ba7.buildPlayPendingIntent(this, playlist, trackIndex, subject, requestCode);

						if (audioCacheService != null)
						{
							audioCacheService.download(getCurrentFileName(), false, true, autoPlayIntent);
						}
						else
						{
							// Without a bound cache service the same request goes out as a
							// DOWNLOAD intent with autoplay extras; startService creates the
							// service if needed.
							final Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName());
							downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
							downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}

						break;
					}
				}

				return true;
			}

			// download
			case 12:
			{
				if (audioCacheService != null)
				{
					// A plain download, with autoplay off.
					audioCacheService.requestDownload(getCurrentFileName(), false);
				}
				else
				{
					final Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName());
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}

				return true;
			}

			// cancel download
			case 13:
			{
				if (audioCacheService != null)
				{
					// Cancelling needs a bound service; without one the tap does nothing.
					audioCacheService.cancelDownload(getCurrentFileName());
				}

				return true;
			}

			// delete
			case 19:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteCache(getCurrentFileName());
				}
				else
				{
					// Without a bound cache service, deletion is requested through a DELETE intent
					// naming the file.
					final Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

					intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}

				return true;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Inflates the episode controls, wires the play and pause buttons with context menus, and
	 * works out appId. The ad is then loaded, volume keys are tied to the music stream, and the
	 * theme tint is applied.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1609388189_baf9660ba7_activity_title);

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// getting a new one.
			stub.setInflatedId(-1);

			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering for a context menu means a long press opens the play, stream, download
			// and delete choices built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (appId == -1)
			appId = ActivityUtils.getActivityIndex(this, Podcast_1609388189_baf9660ba7.class.getName());

		if (savedInstanceState != null)
		{
			// Restores the index saved in onSaveInstanceState; onStart loads that track once a
			// playlist is known.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null)
			{
				if (trackIndex != -1)
				{
					loadTrack(trackIndex);
				}
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			final Intent startingIntent = getIntent();

			if (startingIntent != null)
			{
				int startingTrackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast_1609388189_baf9660ba7_PlaylistManager.getCurrentPlaylist();
				loadTrack(startingTrackIndex);
			}
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();

		// Volume keys adjust the music stream while this screen is shown, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// White means "use the toolbar theme's text colour" in applyTintColor.
		applyTintColor(Color.WHITE);
	}

	/**
	 * Builds the long-press menu from the current cache and playback state. A remote, uncached
	 * file offers download entries, cancel, stream when no stream or playback is under way, and
	 * pause or stop. Other files offer play, pause and stop. Rewind needs progress above 0 and
	 * delete needs a cached copy. Without a cache service and playlist only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			final String fileName = getCurrentFileName();

			final AudioItem playlistItem = playlist.getItem(trackIndex);
			final boolean downloadable = (playlistItem != null && playlistItem.isRemote() && !audioCacheService.isCached(fileName));

			if (downloadable)
			{
				if (cacheEnabled && canDownload(fileName))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileName()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				final String fileToStream = getCurrentFileName();

				CacheItem.CacheState streamState;

				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused, so an active session is not started twice.
				final boolean canStream = (audioCacheService != null) && (streamState = audioCacheService.getStatus(fileToStream)) != CacheItem.CacheState.STREAMING &&
					streamState != CacheItem.CacheState.DOWNLOADING &&
					streamState != CacheItem.CacheState.DOWNLOADED &&
					streamState != CacheItem.CacheState.PLAYING &&
					streamState != CacheItem.CacheState.PAUSED;

				if (canStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else if (audioService == null)
			{
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);

				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

			// Rewind only makes sense once the bar has moved past 0.
			if (this.seekBar != null && this.seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			if (audioCacheService.isCached(getCurrentFileName()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Inflates the options menu and keeps the four toggled entries for later visibility updates;
	 * share is always an action button with its own icon.
	 */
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
			final MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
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
		stopBlink();

		super.onDestroy();
	}

	/**
	 * The playlist manager's current playlist replaces this screen's only when one exists. A
	 * TRACK_INDEX extra of -1 or a missing extra keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			this.setIntent(intent);

			final Playlist newPlaylist = Podcast_1609388189_baf9660ba7_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null)
				this.playlist = newPlaylist;

			int startingTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (startingTrackIndex != -1)
			{
				loadTrack(startingTrackIndex);
			}
		}
	}

	/**
	 * Share and preferences break out to startActivity with the intent built here; every other
	 * handled entry returns at once.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					final int currentTrackIndex = playlist.getCurrentIndex();

					if (currentTrackIndex != -1)
					{
						loadTrack(currentTrackIndex);
					}
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				return true;
			}

			case R.id.share:
			{
				String currentTrackTitle = "";

				// Falls back to the screen title when there is no playlist item.
				String shareText = getTitle().toString();

				if (playlist != null)
				{
					final AudioItem playlistItem = playlist.getItem(trackIndex);

					if (playlistItem != null)
					{
						String trackTitle = playlistItem.title;
						String trackArtist = playlistItem.artist;
						String trackAlbum = playlistItem.album;
						String trackReleaseDate = playlistItem.date;

						boolean artistAvailable = (trackArtist != null && trackArtist.length() > 0);
						boolean albumAvailable = (trackAlbum != null && trackAlbum.length() > 0);
						boolean releaseDateAvailable = (trackReleaseDate != null && trackReleaseDate.length() > 0);

						// Adds the known details in brackets after the title. For example, title
						// T, artist A, album B and a readable date give "T (A, B, date)"; only
						// album B gives "T (B)"; only a readable date gives "T (date)".
						if (artistAvailable || albumAvailable || releaseDateAvailable)
						{
							String shareSubject = trackTitle + " (";

							if (artistAvailable)
							{
								shareSubject += trackArtist;

								if (albumAvailable)
								{
									shareSubject += ", " + trackAlbum;
								}

								if (releaseDateAvailable)
								{
									Date date = DateParser.parse(trackReleaseDate);

									if (date != null)
									{
										int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

										shareSubject += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
									}
								}
							}
							else
							{
								if (albumAvailable)
								{
									shareSubject += trackAlbum;

									if (releaseDateAvailable)
									{
										Date date = DateParser.parse(trackReleaseDate);

										if (date != null)
										{
											int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

											shareSubject += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
										}
									}
								}
							}

							// only the release date is known
							if (!artistAvailable && !albumAvailable && releaseDateAvailable)
							{
								Date date = DateParser.parse(trackReleaseDate);

								if (date != null)
								{
									int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

									shareSubject += DateUtils.formatDateTime(this, date.getTime(), flags);
								}
							}

							trackTitle = shareSubject + ")";
						}

						// The item's uri is added after the title, and the result is wrapped in
						// the listening_to text.
						currentTrackTitle = trackTitle + " " + playlistItem.uri;

						shareText = currentTrackTitle;
					}
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				break;
			}

			case R.id.delete:
			{
				// Deleting through the bound cache service, or through a DELETE intent when it is
				// not bound, as in the context menu.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCache(getCurrentFileName());
				}
				else
				{
					intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}

				return true;
			}

			case R.id.download:
			{
				// A plain download, the same as context entry 12.
				if (audioCacheService != null)
				{
					audioCacheService.requestDownload(getCurrentFileName(), false);
				}
				else
				{
					intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;
			}

			case R.id.cancel_download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileName());
				}

				return true;
			}

			case R.id.rewind:
			{
				// The same rewind as context entry 18: the service seeks to 0, the playlist's
				// current item stores 0, and this bar resets only when on this track.
				if (isServicePlayingPlaylist())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						final AudioItem currentPlaylistItem = playlist.getCurrentItem();

						if (currentPlaylistItem != null)
							audioCacheService.setProgress(currentPlaylistItem.uri, 0);
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;
			}

			case R.id.stop:
			{
				// STOP is sent only while the service holds this playlist, so another player's
				// playback is left alone.
				if (isServicePlayingPlaylist())
				{
					intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			}

			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}

			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes all visibility each time the menu is prepared. Jump-to-current shows when the
	 * service holds this playlist and the playlist's current index is set and differs from the
	 * shown track. Here cancel also covers QUEUED files, and without a cache service or playlist
	 * the three cache entries are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null)
			{
				if (audioService != null)
				{
					boolean dataSourceMatch = playlist.isSamePlaylist(audioService.getPlaylist());

					final int serviceCurrentSongPosition = playlist.getCurrentIndex();
					final boolean trackDifferent = serviceCurrentSongPosition != -1 && serviceCurrentSongPosition != trackIndex;

					gotoCurrentTrackItem.setVisible(dataSourceMatch && trackDifferent);
				}
				else
					gotoCurrentTrackItem.setVisible(false);
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}

		if (cacheEnabled && audioCacheService != null && playlist != null)
		{
			final String fileName = getCurrentFileName();

			final AudioItem playlistItem = playlist.getItem(trackIndex);
			final boolean downloadable = (playlistItem != null && playlistItem.isRemote() && !audioCacheService.isCached(fileName));

			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadable && canDownload(fileName));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible((downloadable) && isQueuedOrDownloading(fileName));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(playlistItem != null && playlistItem.isRemote() && audioCacheService.isCached(getCurrentFileName()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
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

		// Saved so onCreate can restore the same episode after the activity is recreated.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Picks the playlist and track, reads the play mode, binds the audio service, and starts and
	 * binds the cache service. It then registers the three receivers once per start and sets up
	 * the seek bar. Binding is asynchronous, so the seek bar and cache state are set again in the
	 * connection callbacks.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast_1609388189_baf9660ba7_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// A known track, from saved state or an earlier start, wins over the starting intent's
			// TRACK_INDEX.
			if (this.trackIndex != -1)
			{
				loadTrack(this.trackIndex);
			}
			else
			{
				final Intent startingIntent = getIntent();

				if (startingIntent != null)
				{
					int startingTrackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);

					if (startingTrackIndex != -1)
					{
						loadTrack(startingTrackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		if (!audioBound && !audioBindPending)
		{
			audioBindPending = true;

			Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
			// The audio service is only bound here, not started, so it runs while bound or while
			// started elsewhere, for example by a PLAY intent.
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;

			Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			// The cache service is both started and bound. BIND_IMPORTANT asks the system to treat
			// it as important to this visible screen.
			bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			if (audioCacheService != null)
			{
				// Already bound from before, so only the cache files are selected again.
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.loadIfNotFound("Podcast_1609388189_baf9660ba7_cache.dat");
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			// Each receiver is registered with the local broadcast manager, so only broadcasts
			// from inside the app reach it.
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}

		// Usually does nothing yet, because the service is bound only after the connection
		// callback runs.
		setupSeekBar();
	}

	/**
	 * Saves the cache while its reference is still set. It then unbinds both services even if a
	 * bind is only pending, clears their references, and unregisters the receivers. Dropping
	 * seekBar also ends the seek bar polling, whose run checks it, and together with
	 * statusTextView forces fresh lookups.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		if (audioBound || audioBindPending)
		{
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound || cacheBindPending)
		{
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		statusTextView = null;

		seekBar = null;
	}

	/**
	 * A non-white swatch colours the controls bar and the episode header. The text colour always
	 * goes to applyTintColor, where white falls back to the theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int articleTextColor)
	{
		if (backgroundColor != Color.WHITE)
		{
			toolbarColor = backgroundColor;

			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);

			final LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);

			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}

		applyTintColor(articleTextColor);
	}
}
