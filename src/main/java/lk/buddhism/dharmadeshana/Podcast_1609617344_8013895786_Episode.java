/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, download
 * status and menus, and drives playback and downloads through two bound services. onStart chooses
 * the playlist and track, binds to the audio and cache services and registers three local
 * broadcast receivers; onStop saves the cache, unbinds and unregisters them, so service references
 * and receivers are only live between those two calls. The shared fields playlist and trackIndex
 * define the displayed episode, and showTrack, setupSeekBar and syncWithService rebuild the views
 * from them whenever a connection callback or broadcast arrives. Playback requests go to the audio
 * service as intents, while download and delete actions call the cache service directly when it is
 * bound and otherwise start it with an intent.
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

public class Podcast_1609617344_8013895786_Episode extends AndromoActivity {
    /**
     * Action of the intents that ask the audio service to play; playWithMode builds three such
     * intents, and each carries the track index, player type 2 and the seek position to start
     * from.
     */
    private static final String PLAY_ACTION = "lk.buddhism.dharmadeshana.audio.action.PLAY";

	/**
	 * Stays -1 until onCreate looks up this activity's index; showTrack reads it when building an
	 * activity title string.
	 */
	int themeId = -1;
	/**
	 * Episode cache file that the cache service loads if not found, after switching to the shared
	 * audio_cache.dat; the LOADED broadcast refreshes the menus for either file name.
	 */
	private final String EPISODE_FILENAME = "Podcast_1609617344_8013895786_cache.dat";
	private final String TRACK_KEY = "Track";

	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Index of the displayed episode in playlist, -1 while none is shown. showTrack sets it only
	 * once the playlist has an item at that index, and onSaveInstanceState stores it under
	 * TRACK_KEY so a recreated activity can show the same episode.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Static, so it applies to every instance; while false, onPrepareOptionsMenu hides download,
	 * cancel and delete, and the context menu omits the download entries.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Mode used by the play button and the context "Play" entry; onStart replaces this default
	 * with the stored preference each time the activity starts.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Playlist whose item at trackIndex is shown. The audio service connection may swap it for the
	 * service's own instance when both describe the same playlist, so the service's current index
	 * is then read straight from it.
	 */
	private Playlist playlist;

    /**
     * Flipped on each blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean timeVisible;
    private int toolbarColor;
    /**
     * Starts as a translucent white; applyTintColor overwrites it and colours the buttons and
     * labels with the result.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Used only to post the delayed status refresh after a cached file has been deleted.
     */
    private final Handler handler = new Handler();

    // controls
    private View buttonsView;
    /**
     * Looked up lazily and kept, both here and in updateControlButtons, so later calls skip
     * findViewById.
     */
    private ImageButton playButton, pauseButton;
    private TextView timeCurrentView, timeTotalView, statusTextView;
    private SeekBar seekBar;
	private ProgressBar downloadProgress;

    // Menu items
    private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

    // Communication with audio service
    private AudioService audioService;
    /**
     * serviceConnected is true from the connection callback until disconnect or onStop;
     * serviceBindRequested marks a bind in flight so onStart does not bind a second time. onStop
     * clears both so the next onStart binds again.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Same pair of flags for the cache service, cleared together in onStop.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	/**
	 * Receivers are registered with this local manager, so only broadcasts sent through the app's
	 * own LocalBroadcastManager reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Single listener instances; updateControlButtons hands one or the other to the buttons area
     * depending on whether playback is running.
     */
    private Podcast_1609617344_8013895786_Episode.PlayClickListener playClickListener = new Podcast_1609617344_8013895786_Episode.PlayClickListener();
    private Podcast_1609617344_8013895786_Episode.PauseClickListener pauseClickListener = new Podcast_1609617344_8013895786_Episode.PauseClickListener();

    /**
     * Audio service binding. On connect it reconciles the activity's playlist with the service's:
     * a matching playlist is adopted from the service, an idle or empty service is given ours, and
     * with no playlist of our own the service's is taken if this screen owns it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get reference to audio service
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            // The binder carries a reference that can yield null; returning here leaves
            // serviceConnected false while serviceBindRequested stays true.
            if (audioService == null) return;

            // Get current info
            serviceConnected = true;

            // Setup seek bar
            setupSeekBar();

            // If activity already has a playlist, set the service to that playlist
            // (unless the service is currently playing the same playlist and track index)
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // True whenever the service holds a non-empty playlist; whether it is the same
                // playlist as ours is tested next.
                boolean isSamePlaylist = currentPlaylist != null && currentPlaylist.size() != 0;
                // A different playlist is installed only when the service is not preparing,
                // playing or paused, so connecting this screen never replaces a playlist that is
                // in use.
                if (isSamePlaylist) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Same playlist, reference current playlist in service
                        playlist = currentPlaylist;
                    } else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // Service not currently playing the playlist, set service's playlist to ours
                        audioService.setPlaylist(playlist);
                        // Player type 2 is what the connection callback and the STATE_CHANGED
                        // receiver look for before treating the service's playlist as belonging to
                        // this kind of screen.
                        audioService.playerType = 2;
                    }
                } else {
                    // Activity has a playlist, service does not, set active playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Playlist ownership may have changed, so the options menu is rebuilt and
                // onPrepareOptionsMenu recomputes the go-to-track item.
                supportInvalidateOptionsMenu();
                // When the service is paused on this very track and item, the time label stops
                // blinking and stays shown.
                if (audioService != null && (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isSameAs(audioService.getCurrentItem()))) {
                        stopTimeBlink();
                    }
                }
            } else {
                // Activity's playlist is null, try setting from service
                Playlist current = audioService.getPlaylist();
                // An empty or missing service playlist leaves the activity without one; nothing is
                // displayed.
                if (current != null && current.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // The service playlist is adopted only if its recorded activity class name
                        // equals this runtime class name, or its owner name appears within it; the
                        // service's current track is then displayed.
                        String className = Podcast_1609617344_8013895786_Episode.this.getClass().getName();
                        if (className.equals(current.activityClassName) || (className.contains(current.ownerName))) {
                            playlist = current;

                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, every helper that tests audioService falls back to
            // cache-only behaviour.
            serviceConnected = false;
            audioService = null;
        }
    };

	/**
	 * Cache service binding. On connect it selects the shared cache, loads the episode cache and,
	 * when a playlist exists, shows the track's cache status, restores its stored position and
	 * refreshes the download menu items.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Get reference to cache service
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
			// Set even when the reference came back null, so onStart will not bind again until
			// onStop resets it.
			cacheServiceConnected = true;

			// Switch to podcast cache (and load if necessary)
			if (audioCacheService != null) {
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.loadIfNotFound(EPISODE_FILENAME);

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);

						// Restore playback position (if activity currently preparing or playing the track,
						// seekbar will already have correct position - don't reset it)
						boolean isPreparingOrPlaying = audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex;
						// If the service is already on this playlist and track the seek bar shows
						// the live position; writing the stored progress over it would make the
						// bar jump.
						if (!isPreparingOrPlaying) {
							restoreSeekProgress(audioItem.uri);
						}
					}

					// Make sure activity has correct menu state
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

    // Updates time blinker
    private BlinkTimer blinkTask = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Blink tick; it runs while playback is playing, stopped, preparing or on
                    // another track, and is halted only when paused on this track or in onDestroy.
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            }
    );

	@Override
	public void onNewIntent(Intent intent) {
		// Reuses this instance for a new launch: the playlist manager's current playlist replaces
		// ours when present, and a TRACK_INDEX extra other than -1 switches the shown episode.
		if (intent != null) {
			setIntent(intent);

            Playlist current = Podcast_1609617344_8013895786_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
                playlist = current;
            }

			// Local shadowing the field; showTrack changes the field only if the playlist has an
			// item at this index.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the options menu and keeps the four items whose visibility follows playback and
		// cache state, so updateMenuItems and updateGotoTrackItem can change them without looking
		// them up again.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing disabled the share item is removed outright; otherwise it is pinned to the
		// toolbar with the share icon.
		if (!shareEnabled)
		    menu.removeItem(R.id.share);
		else
		{
		    MenuItem shareItem = menu.findItem(R.id.share);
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

		// Delegates to an overload of the base activity that receives the inflater and a flag.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled case returns true; unknown ids go to the base class.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumps to the playlist's current track, with a toast when no track is current
                // (index -1) or no playlist is loaded.
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1)
                        showTrack(current);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                // Rewind applies only while the service runs this playlist. The stored progress of
                // the playlist's current item is zeroed too, and the seek bar is reset only when
                // the service's track is the displayed one, since otherwise it shows another
                // track's stored position.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
			case R.id.download:
				// With the cache service bound the download is requested directly with autoplay
				// off; otherwise the service is started with a DOWNLOAD intent carrying the same
				// URI and flag.
				if (audioCacheService != null) {
					// Initiate a download
					audioCacheService.requestDownload(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					// Cancel has no intent fallback: while the cache service is unbound nothing
					// happens.
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
   			case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);

                return true;
            case R.id.share:
            {
                // Share text: with an item at trackIndex it is the title, then the non-empty
                // artist, album and parsed date in parentheses, then a space and the URI; without
                // one, the activity title is shared. Album only follows artist with a comma. An
                // item with only a date that DateParser cannot parse yields the title, " ()", a
                // space and the URI.
                String title = "";
                String share = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date theDate = DateParser.parse(date);
                                    if (theDate != null)
                                        title += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date theDate = DateParser.parse(date);
                                    if (theDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date theDate = DateParser.parse(date);
                                if (theDate != null)
                                    title += DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            title += ")";
                        }
                        title += " ";
                        title += audioItem.uri;
                        share = title;
                    }
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text is placed into the listening_to string resource and sent as plain
                // text to whatever app handles ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, share));
                startActivity(shareIntent);

                return true;
            }
			default:
                return super.onOptionsItemSelected(item);
        }
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track is shown only while the service runs this playlist and its current index is
        // neither -1 nor the displayed track.
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();

                gotoTrackItem.setVisible(active && (current != -1) && (current != trackIndex));
            }
        }

		// Determine status of downloads/cache and set download, delete menu item states accordingly
		if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
			// getCurrentFile yields an empty string when there is no item at trackIndex, which
			// hasFile and getStatus then receive.
			String trackUri = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);

			// Determine whether the current item is downloadable
			boolean downloadable = (audioItem != null) && audioItem.isDownloadable() && !audioCacheService.hasFile(trackUri);

			// Download needs a downloadable, uncached item not already queued, downloading,
			// downloaded or playing; cancel needs a downloadable, uncached item that is queued or
			// downloading; delete needs a downloadable item present in the cache.
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(trackUri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(trackUri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible((audioItem != null) && audioItem.isDownloadable() && audioCacheService.hasFile(getCurrentFile()));
			}
		} else {
			// Without downloads enabled, the cache service or a playlist, all three cache actions
			// are hidden.
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the static part of the screen; services and receivers are connected later, in
		// onStart, and released in onStop.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1609617344_8013895786_activity_title);

        // The episode controls layout is inflated into the stub; if inflation produces no view the
        // stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id it has in its own
            // layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons for context menus lets a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

		// The lookup runs once; the -1 check keeps an index already found.
		if (themeId == -1)
			themeId = ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609617344_8013895786");

		// On recreation the saved index is restored; it is shown here only if playlist is already
		// set, otherwise onStart shows it after picking the playlist.
		if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(TRACK_KEY);

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
		}

		// Runs only when a playlist exists and no index was restored; it replaces the playlist
		// with the manager's current one before showing the intent's index.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1609617344_8013895786_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White is treated as a marker: applyTintColor swaps it for the toolbar theme's text
        // colour.
        applyTintColor(Color.WHITE);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1609617344_8013895786_activity_title);		
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        // A non-white toolbar colour is copied to the control bar and episode header backgrounds;
        // the tint is applied in either case.
        if (color != Color.WHITE) {
            toolbarColor = color;

            // music_controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            // episode_header
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }

        applyTintColor(tint);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base back handling.
        finish();

        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for the displayed track with ids 11 to 19, handled in
        // onContextItemSelected. A downloadable item not yet cached gets download, cancel, stream,
        // pause and stop entries by cache and playback state; any other item gets play, pause and
        // stop. Rewind and delete are added in both cases when they apply.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist the menu has only its header title.
        if ((audioCacheService == null) || (playlist == null))
            return;

        // Determine whether the current item is downloadable
        AudioItem audioItem = playlist.getItem(trackIndex);
        // The negated test is true only for an existing, downloadable item whose file is not in
        // the cache.
        if (!((audioItem == null) || !audioItem.isDownloadable() || audioCacheService.hasFile(getCurrentFile()))) {
            // Download and play/download
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Stream or stream/play
            if (canStream(getCurrentFile())) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no service bound isPlayingCurrentTrack is false, so the first operand
            // short-circuits and Play is offered without touching audioService.
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind is offered whenever the bar is past 0, whether that position is live or restored
        // from the cache.
        if (seekBar != null && (seekBar.getProgress() > 0)) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

		// audioCacheService cannot be null here because of the early return above.
		if (audioCacheService.hasFile(getCurrentFile())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases that finish their work return true directly; stream, play and a started
        // download-and-play break out and reach the shared return below the switch.
        switch (item.getItemId()) {
        	case 11: // Download and play
        		if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(trackIndex);
            		if (audioItem != null) {
		        		String title = audioItem.title;

						// The play pending intent built with a request code from
						// RequestCodes.next() goes to the cache service with autoplay on, either
						// as a direct call argument or as the AUTOPLAY_INTENT extra.
						int code = RequestCodes.next();
						PendingIntent intent = Podcast_1609617344_8013895786.createPlayPendingIntent(this, playlist, trackIndex, title, code);
						if (audioCacheService != null) {
							audioCacheService.download(getCurrentFile(), false, true, intent);
						} else {
							Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
							downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", intent);
							startService(downloadIntent);
						}
						break;
            		}
        		}
            	// Reached without starting anything when there is no playlist or no item at
            	// trackIndex.
            	return true;
        	case 12: // Download
				if (audioCacheService != null) {
					audioCacheService.requestDownload(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
            	return true;
        	case 13: // Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
            	return true;
        	case 14: // Stream
        		// Stream forces PlayMode.STREAM whatever the stored preference; Play uses the
        		// preference loaded in onStart.
        		playWithMode(PlayMode.STREAM);
            	break;
        	case 15: // Play
        		playWithMode(playMode);
            	break;
        	case 16: // Pause
        		// Pause only acts when the service is on this playlist and on the displayed track.
        		if (isPlayingCurrentTrack()) {
					pausePlayback();
       	        }
                return true;
        	case 17: // Stop
				if (isPlaylistActive()) {
                	Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                	startService(serviceIntent);
				}
        		return true;
		    case 18: // Rewind
		        if (isPlaylistActive()) {
		            audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

		            if (getSeekBar() != null && isPlayingCurrentTrack()) {
		                seekBar.setProgress(0);
		                setCurrentTimeText("0:00");
		            }
		        }
		        return true;
		    case 19: // Delete
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;

            default:
                return super.onContextItemSelected(item);
        }

	    // Reached only by the cases that break out of the switch.
	    getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate from the saved bundle.
        savedInstanceState.putInt(TRACK_KEY, trackIndex);
    }

    /**
     * Adds an entry only if its id is not yet in the menu, so the same id is never listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        MenuItem item = menu.findItem(id);
        if (item == null) menu.add(0, id, 0, titleId);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        // Chooses playlist and track, loads the play mode, binds to both services unless connected
        // or pending, and registers each receiver once; onStop undoes each step.
        super.onStart();

        // If the activity doesn't have a playlist, use the playlist manager's current one
		if (playlist == null) {
            // The playlist manager supplies a playlist only when the activity has none, so one
            // adopted from the service or a new intent is kept.
            playlist = Podcast_1609617344_8013895786_PlaylistManager.getCurrentPlaylist();
		}

        if (playlist != null) {
            int trackId;
            // An index kept from before (trackIndex not -1) wins over the launching intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                trackId = trackIndex;
                showTrack(trackId);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackId = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackId != -1) {
                        showTrack(trackId);
                    }
                }
            }
        }

        // Load play mode
        playMode = PodcastPreferences.getPlayMode(this);

        // Connect to playback service
        if (!serviceConnected && !serviceBindRequested) {
            // Set before bindService so a later onStart before the callback does not bind again.
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

		// Connect to cache service
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			// The cache service is started and bound, so as a started service it keeps running
			// after onStop unbinds; BIND_IMPORTANT raises it to this client's foreground level.
			Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else {
			// Reached when already connected or still waiting; a pending bind does nothing here,
			// since the connection callback performs the same switch and load.
			if (cacheServiceConnected && audioCacheService != null) {
				// Switch to podcast cache (and load if necessary)
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.loadIfNotFound(EPISODE_FILENAME);
			}
		}

        // Register receivers
        if (audioReceiver == null) {
            // Each receiver is created only when null; onStop unregisters and nulls it, so each
            // start registers one of each.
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
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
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

        // onStop cleared audioService, so until the bind callback arrives this only looks up the
        // seek bar; the callback calls it again.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        // The cache save is requested before unbinding, while the service reference is still set;
        // then both services are unbound, receivers removed and the status text and seek bar
        // references dropped so they are looked up again after a restart.
        super.onStop();

		// Request save of cache
		AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from services
        if (serviceBindRequested || serviceConnected) {
            // Unbinding also covers a bind that never connected, since the requested flag alone is
            // enough.
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

		if (cacheServiceConnected || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

        // Unregister receivers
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

		// The next getSeekBar or setStatusText call performs a fresh lookup.
		statusTextView = null;
        seekBar = null;
    }

	@Override
	public void onDestroy() {
		// Besides the paused state, this is the only place the blinker is stopped.
		stopTimeBlink();
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates the reachability check for the parent screen to the shared helper.
		return navigationHelper.isReachable(this, "material");
	}

    // Play episode with specified play mode
    private void playWithMode(PlayMode playMode) {
        // No playlist or an invalid index (such as -1 before any track is shown) makes the request
        // do nothing.
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) return;

        // Make sure service is set to the current playlist
        if (audioService != null) {
            // The service is pointed at this playlist and marked active before the intent is sent,
            // so the intent's track index refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        // Get the current item
        AudioItem audioItem = playlist.getItem(trackIndex);
        // Local files and assets play directly, downloaded items play from the cache, others
        // stream or download by mode, and live streams fall through without starting playback.
        if (audioItem == null) return;

        Intent intent;
        CacheItem.CacheState status;

        // Local files and assets bypass the cache. Playback starts at the seek bar position, and
        // that position is also stored as the item's progress.
        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            // The item is a local file or an asset - do not need cache
            intent = new Intent(PLAY_ACTION, null, getApplicationContext(), AudioService.class);
			intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", position);

			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, position);
			}
			// The status label shows PLAYING at once, before the service reports any state.
			status = CacheItem.CacheState.PLAYING;
			updateStatus(status);

			// Start and bind to service
			startAndBindPlayback(intent);

			return;
        } else if (audioItem.isLiveStream()) {
            // Nothing to do for live streams
        } else if (audioItem.isDownloadable()) {
            // The item is downloadable - check cache service
            if (audioCacheService != null) {
                // A cached copy is played no matter which play mode is set.
                if (audioCacheService.hasFile(audioItem.uri)) {
                    // Audio file already downloaded
                    intent = new Intent(PLAY_ACTION, null, getApplicationContext(), AudioService.class);
					intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", position);

					audioCacheService.setProgress(audioItem.uri, position);
					// STREAMING is shown only when the service is already streaming this same
					// file; otherwise PLAYING, since a cached copy exists.
					status = (audioService == null || !isPlayingFile(audioService.getCurrentItem().uri) || !audioService.isStreaming()) ?
							CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
					updateStatus(status);

					// Start and bind to service
					startAndBindPlayback(intent);
                } else {
                    // Only STREAM plays an uncached item at once; every other mode downloads
                    // first.
                    switch (playMode) {
                        case STREAM:
                            // Stream the episode
                            intent = new Intent(PLAY_ACTION, null, getApplicationContext(), AudioService.class);
							intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", position);

							audioCacheService.setProgress(audioItem.uri, position);
							// The mirror case: PLAYING only when the service already plays this
							// file from a local copy, otherwise STREAMING.
							status = (audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ?
								CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
							updateStatus(status);

							// Start and bind to service
							startAndBindPlayback(intent);
                            break;
                        default:
                            // canDownload returns false for items already queued, downloading,
                            // downloaded or playing, so repeated taps send no new request.
                            if (canDownload(audioItem.uri)) {
                                String fromUri = audioItem.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    // Determine if external storage is mounted
                                    boolean isExternalStorageMounted = StorageUtils.isStorageAvailable();

                                    // Initiate download (if external storage is mounted, show toast otherwise)
                                    if (isExternalStorageMounted) {
										// The current seek position is stored for the item before
										// the download is requested with autoplay set.
										audioCacheService.setProgress(audioItem.uri, getSeekPosition());
										// A false return means the request was not accepted,
										// reported with a toast.
										if (!audioCacheService.requestDownload(fromUri, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                    }
                }
            } else {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
        }
    }

    // Current URI is not currently queued, downloading, downloaded or playing
    private boolean canDownload(String uri) {
        // Without a cache service nothing is downloadable. Example: status NONE, CANCELLED or
        // ERROR yields true; QUEUED yields false.
        if (audioCacheService == null) return false;

        CacheItem.CacheState status = audioCacheService.getStatus(uri);

        return  (status != CacheItem.CacheState.QUEUED) &&
                (status != CacheItem.CacheState.DOWNLOADING) &&
                (status != CacheItem.CacheState.DOWNLOADED) &&
				(status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Streaming is offered unless the item is already streaming, downloading, downloaded, playing
     * or paused; unlike canDownload, QUEUED still allows it. Returns false with no cache service.
     */
    private boolean canStream(String uri) {
		if (audioCacheService == null) return false;

		CacheItem.CacheState status = audioCacheService.getStatus(uri);

		return (status != CacheItem.CacheState.STREAMING) &&
				(status != CacheItem.CacheState.DOWNLOADING) &&
				(status != CacheItem.CacheState.DOWNLOADED) &&
				(status != CacheItem.CacheState.PLAYING) &&
				(status != CacheItem.CacheState.PAUSED);
	}

    // Current URI is currently queued or downloading
    private boolean isQueuedOrDownloading(String uri) {
        // Used for the cancel entries; unlike isDownloading, QUEUED counts too.
        if (audioCacheService == null) return false;

        CacheItem.CacheState status = audioCacheService.getStatus(uri);

        return  (status == CacheItem.CacheState.QUEUED) ||
                (status == CacheItem.CacheState.DOWNLOADING);
    }

    // Current URI is currently downloading
    private boolean isDownloading(String uri) {
        // Narrower than isQueuedOrDownloading; updateMenuItems uses it for the cancel item.
        if (audioCacheService == null) return false;

        return audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

	/**
	 * White means use the toolbar theme's text colour, taken only when the theme attribute
	 * resolves to non-zero; if it does not, the earlier tintColor stays. Any other colour is
	 * stored as is. The result tints the play and pause icons with SRC_IN and colours five labels.
	 */
	private void applyTintColor(int newTint) {
		if (newTint == Color.WHITE) {
			int tintAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (tintAttr != 0) {
				Context tintTheme = ThemeUtils.getThemedContext(this, tintAttr);

				newTint = ThemeUtils.getTextColor(tintTheme);
				tintColor = newTint;
			}
		} else {
			tintColor = newTint;
		}

		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) currentTimeTextView.setTextColor(tintColor);

		// This local is separate from the statusTextView field, which is left as it is.
		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) statusTextView.setTextColor(tintColor);

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) totalTimeTextView.setTextColor(tintColor);

		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null) trackTextView.setTextColor(tintColor);

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null) dateTextView.setTextColor(tintColor);
	}

	/**
	 * startService delivers the play intent whether or not a binding exists; binding follows only
	 * when not connected, and otherwise the seek bar is resynced at once since no connection
	 * callback will come.
	 */
	private void startAndBindPlayback(Intent intent) {
		startService(intent);

		if (!serviceConnected) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else
			setupSeekBar();
	}

    /**
     * Also placed on the whole buttons area by updateControlButtons while not playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	playWithMode(playMode);

            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	pausePlayback();
        }
    }

	/**
	 * Acts only when the service is on this playlist and track; the cache status is set to PAUSED
	 * before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
        if (isPlayingCurrentTrack()) {
            if (audioCacheService != null) audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);

        	// Pause the audio service
            Intent serviceIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
	}

    /**
     * True for a non-empty URI equal to the displayed item's URI; the empty string from
     * getCurrentFile never matches.
     */
    private boolean isPlayingFile(String uri) {
        return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile());
    }

    // Current activity URI is playing on current playlist
    private boolean isPlayingCurrentTrack() {
        // Compares the service's track index with the displayed one; isCurrentTrack uses the
        // playlist's current index instead.
        return (audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
			(audioService.trackIndex == trackIndex);
    }
    // Displayed track is the playlist's current track
    private boolean isCurrentTrack() {
        // Both sides read the same playlist object, so it tracks the service's index only after
        // the service playlist was adopted.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    // Current activity playlist is active on service
    private boolean isPlaylistActive() {
        // True when the service holds this same playlist, whatever its track.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * NONE doubles as the answer when no cache service is bound, which callers treat like any
     * non-downloading state.
     */
    private CacheItem.CacheState getCacheState(String uri) {
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
    }

	/**
	 * Returns an empty string, never null, when there is no playlist or item; receivers check for
	 * a non-empty URI first, so an unset track never matches them.
	 */
	private String getCurrentFile() {
		String currentFile = "";

		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				currentFile = audioItem.uri;
		}

		return currentFile;
	}

    /**
     * Looked up once and kept; onStop drops it so the next call looks again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

    /**
     * These setters, like setStatusText below, cache the view on first use and ignore the call if
     * the layout lacks it.
     */
    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setText(time);
    }

	private void setStatusText(String status) {
		if (statusTextView == null) statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) statusTextView.setText(status);
	}

    /**
     * Swaps play and pause visibility and retargets taps on the buttons area, so a tap pauses
     * while playing and plays otherwise.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * STOPPED and READY clear the status label; every other state shows its own label.
     */
    private void updateStatus(CacheItem.CacheState status) {
    	if (statusTextView == null) statusTextView = (TextView)findViewById(R.id.status_text);
    	if (statusTextView != null) {
    		if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
    			statusTextView.setText("");
    		} else {
				statusTextView.setText(status.getLabel(this));
    		}
    	}
    }
	
	/**
	 * Without a bound cache service the label is left unchanged.
	 */
	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			updateStatus(status);
		}
	}

	/**
	 * Same rules as onPrepareOptionsMenu, except that cancel uses isDownloading; it changes only
	 * items whose visibility differs and requests a menu rebuild only then. Without the cache
	 * service or a playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		boolean changed = false;

		if ((audioCacheService != null) && (playlist != null)) {
			// Download and delete menu items
			String trackUri = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);

			// Determine whether the current item is downloadable
			boolean downloadable = (audioItem != null) && audioItem.isDownloadable() && !audioCacheService.hasFile(trackUri);
			if (downloadItem != null) {
				boolean visible = downloadable && canDownload(trackUri);

				if (downloadItem.isVisible() != visible) {
					downloadItem.setVisible(visible);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visible = downloadable && isDownloading(trackUri);

				if (cancelDownloadItem.isVisible() != visible) {
					cancelDownloadItem.setVisible(visible);
					changed = true;

				}
			}

			if (deleteItem != null) {
				boolean visible = (audioItem != null) && audioItem.isDownloadable() && audioCacheService.hasFile(getCurrentFile());

				if (deleteItem.isVisible() != visible) {
					deleteItem.setVisible(visible);
					changed = true;
				}
			}
		} else {
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed) supportInvalidateOptionsMenu();
	}

	/**
	 * Visible only while the service runs this playlist and its current index differs from the
	 * shown track; the menu is rebuilt only when visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean currentlyVisible = gotoTrackItem.isVisible();
			boolean newVisible = (audioService != null) && (trackIndex != -1) &&
				isPlaylistActive() && !isCurrentTrack();

			if (currentlyVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				this.supportInvalidateOptionsMenu();
			}
		}
	}

    /**
     * Displays the item at position: sets trackIndex, fills title, counter, date, description and
     * artist views, then refreshes cache status, download progress, total time, seek position,
     * menu items and playback controls.
     */
    private void showTrack(int position) {
        String description;
        String date = "";

        // No playlist or no item at position returns before trackIndex or any view changes.
        if (playlist == null) return;

        // Get item
		AudioItem audioItem = playlist.getItem(position);
        if (audioItem == null) return;

		trackIndex = position;

		String title = audioItem.title;
		description = audioItem.description;
		if (audioItem.date != null && audioItem.date.length() > 0) {
			// Convert date to relative format
			Date theDate = DateParser.parse(audioItem.date);
			Date currentDate = new Date();
			if (theDate != null) {
				// A parsed date is shown relative to now at minute resolution with abbreviated
				// units and month; an unparsable date is shown as the raw string.
				date = DateUtils.getRelativeTimeSpanString(
						theDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).
						toString();
			} else {
				date = audioItem.date;
			}
		}

		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null)
			titleView.setText(title);

		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The counter is one-based: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (trackView != null) {
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackView != null) trackView.setVisibility(View.GONE);
		}

		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateView != null) {
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateView != null) dateView.setVisibility(View.GONE);
		}

		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null) {
			// A null description falls back to the no_description resource; an empty one is shown
			// as empty.
			if (description == null)
				description = getString(R.string.no_description);
            descriptionView.setText(description);
		}

        String artist = "";
		TextView artistHeadingLabel = (TextView)findViewById(R.id.artist_heading);
        View artistLine = (View)findViewById(R.id.artist_line);
		TextView artistLabel = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0) {
			if (artistHeadingLabel != null)
                artistHeadingLabel.setVisibility(View.VISIBLE);

            if (artistLine != null)
            	artistLine.setVisibility(View.VISIBLE);

			if (artistLabel != null) {
                artistLabel.setText(artist);
                artistLabel.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingLabel != null)
                artistHeadingLabel.setVisibility(View.GONE);

            if (artistLine != null)
            	artistLine.setVisibility(View.GONE);

			if (artistLabel != null)
                artistLabel.setVisibility(View.GONE);
		}

		// Update status text (if appropriate)
		updateCacheStatus(audioItem.uri);

		// Hide download progress if not currently downloading
		CacheItem.CacheState status = getCacheState(audioItem.uri);
		// The progress bar is hidden unless this item is actively downloading; NONE without a
		// cache service also hides it.
		if (status != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// Set total duration if not zero
        if (audioItem.duration > 0) {
            // duration is in seconds while the bar works in milliseconds: 754 s gives a max of
            // 754000. A duration of 0 keeps the previous max and total text.
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));

            if (getSeekBar() != null) seekBar.setMax(audioItem.duration * 1000);
        }

		// Restore playback position, after setMax so it is not clamped to the old maximum
		restoreSeekProgress(audioItem.uri);

		// Runs after the stored position is restored, so syncWithService can replace it with the
		// live position when this track is playing.
		updateGotoTrackItem();

		// Set menu item visibility accordingly
		updateMenuItems();

        // Resync with service
        syncWithService();

   		getActivityTitleForAnalytics();
		String activityTitle = "Podcast (" + ActivityUtils.getActivityName(this, themeId) + ")";
   	}

	private void restoreSeekProgress(String uri) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(uri);
			// Only positive stored positions are applied; 0 or less leaves the bar and time label
			// as they are.
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

    /**
     * Also called from the connection callback, the Paused branches and onDestroy.
     */
    private void stopTimeBlink() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    private void startTimeBlink() {
        // Needs timeCurrentView already found by setCurrentTimeText; before that the call does
        // nothing.
        if ((blinkTask != null) && (timeCurrentView != null)) {
            blinkTask.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the view is reset; the stored progress in the cache service is kept.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Polls the service once a second; it reschedules itself on the seek bar only while playing,
     * so pausing or stopping ends the loop after the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop nulls seekBar and audioService, so a tick after stopping ends here.
            if (seekBar == null || audioService == null) return;

            if (audioService.isPlaying() || audioService.isPaused()) {
                // Update seekbar to reflect current position in track only when
                // activity thinks it is the current track
                boolean activityThinksThisIsCurrentTrack = (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        (audioService.trackIndex == trackIndex);

                // The bar is copied only while the service plays this playlist at this track, so
                // another track's progress never shows.
                if (activityThinksThisIsCurrentTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	// Resync activity to service state
    private void syncWithService() {
        // Without a bound service the views keep their restored state; showTrack relies on a later
        // connection callback to sync.
        if (audioService == null) return;

        CacheItem.CacheState status;

        // A service on another playlist or track shows this track as not playing, as the
        // STATE_CHANGED receiver does
        if (!isPlayingCurrentTrack()) {
            // The seek bar is left untouched here, keeping the position restored from the cache.
            updateControlButtons(false);
            startTimeBlink();
            return;
        }

        // Set play/pause button state and start/stop time blinker accordingly
        updateControlButtons(audioService.isPlaying());
		// Update controls based on service playback state
		AudioService.PlaybackState state = audioService.getState();
		// Each branch matches the STATE_CHANGED receiver: playing restarts the bar updates, paused
		// stops blinking, stopped resets the bar, preparing blinks.
		if (state == AudioService.PlaybackState.Playing) {
			// Get the seek-bar in sync with the current position
			setupSeekBar();

			startTimeBlink();

			// The cache status wins over the playback fallback when one is known.
			status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
			updateStatus(status);
		} else if (state == AudioService.PlaybackState.Paused) {
			stopTimeBlink();

			status = CacheItem.CacheState.PAUSED;
			updateStatus(status);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startTimeBlink();

			status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
			updateStatus(status);
		} else if (state == AudioService.PlaybackState.Preparing) {
			startTimeBlink();

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				// Buffering is shown only for a downloadable item with no cached copy, since a
				// cached file does not need to buffer.
				if (audioItem != null && audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasFile(audioItem.uri)))
					setStatusText(getString(R.string.buffering));
			}
		}
    }

	/**
	 * Returns the cache's status unless it is NONE or no cache service is bound, then the
	 * fallback. Example: DOWNLOADED while playing yields DOWNLOADED; NONE yields the fallback
	 * PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState status) {
		CacheItem.CacheState resolvedCacheState;
		if (audioCacheService != null)
			resolvedCacheState = audioCacheService.getStatus(uri);
		else
			resolvedCacheState = CacheItem.CacheState.NONE;

		if (resolvedCacheState != CacheItem.CacheState.NONE)
			return resolvedCacheState;
		else
			return status;
	}

    private void setupSeekBar() {
        // Always looked up again, so a view recreated after onStop is picked up.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Needs the audio service; without it no listener is installed and the bar keeps its
        // current state.
        if ((seekBar == null) || (audioService == null)) return;

        // When the service is prepared on this track the bar shows live duration and position and
        // starts the updater if playing; otherwise it shows the stored progress.
        boolean activityThinksThisIsCurrentTrack = (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.trackIndex == trackIndex);

        // Reflect current position
        if (audioService.isPrepared() && activityThinksThisIsCurrentTrack) {
            // Audio is ready, get max value from audio service and set seekbar progress from service
            seekBar.setMax(audioService.getDuration());

			int position = audioService.getPosition();
			String positionText;
			if (position > 0) {
				seekBar.setProgress(position);
				positionText = TimeFormatter.formatMillis(position);
			} else {
				seekBar.setProgress(0);
				positionText = "0:00";
			}
            setCurrentTimeText(positionText);

			// Reflect total duration setting
			int duration = audioService.getDuration();
			// A duration of 0 or less shows "0:00" as the total.
			String durationText = (duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00";
			setTotalTimeText(durationText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
			AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;

			// Without a cache service or an item the bar is reset to 0 and the time label is left
			// as is.
			if (audioCacheService != null && audioItem != null) {
				int position = audioCacheService.getProgress(audioItem.uri);
				String positionText;
				if (position > 0) {
					seekBar.setProgress(position);
					positionText = TimeFormatter.formatMillis(position);
				} else {
					seekBar.setProgress(0);
					positionText = "0:00";
				}
				setCurrentTimeText(positionText);
			} else {
				seekBar.setProgress(0);
			}
        }

        // Set SeekBar listener so playback follows the user's changes to the seek bar position
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User drags always update the time label and stored progress, but seek the
                // service only when it is on this track; dragging while stopped therefore sets
                // where playWithMode later starts.
                if (fromUser && (audioService != null)) {
                    // If the activity thinks this is the current track then seek
                    boolean activityThinksThisIsCurrentTrack = (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        (audioService.trackIndex == trackIndex);
                    if (activityThinksThisIsCurrentTrack) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.formatMillis(progress));

					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFile(), progress);
					}
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Show the pause button if the audio service is playing our audio item
        updateControlButtons(audioService.isPlaying() && activityThinksThisIsCurrentTrack);
    }

	// Download received intent task
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles FileDownloader broadcasts, acting only on ones whose FROM_URI equals the
		 * displayed item's URI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// Show/update download progress
					if (uri.equals(getCurrentFile())) {
						long progress = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);

						// A known total shows byte progress and the bar; an unknown total (0)
						// shows only the downloaded byte count.
						if (total > 0) {
							// Update status text
							setStatusText(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

							// Update progress bar
							int value = TimeFormatter.toProgressValue(progress);
							int max = TimeFormatter.toProgressValue(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(value);
								// The bar hides itself once the value reaches the maximum.
								downloadProgress.setVisibility((value < max) ? View.VISIBLE : View.GONE);
							}
						} else {
							// Update status text
							setStatusText(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}

						// Make sure download, delete menu item is visible as appropriate
						updateMenuItems();
					}
				}
			} else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						updateStatus(CacheItem.CacheState.CANCELLED);

						// Hide download progress
						hideDownloadProgress();

						// Make sure download, delete menu item is visible as appropriate
						updateMenuItems();
					}
				}

			} else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						// Set status to error, with error message if one was given
						String message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
						// A non-empty message replaces the generic ERROR label.
						if (message != null && message.length() > 0) {
							setStatusText(context.getString(R.string.error_message, message));
						} else {
							updateStatus(CacheItem.CacheState.ERROR);
						}

						// Hide download progress (if currently shown)
						hideDownloadProgress();

						// Make sure download, delete menu item is visible as appropriate
						updateMenuItems();
					}
				}
			}
		}
	}

	// Audio cache receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles cache service broadcasts, acting only on ones about the displayed file, except
		 * LOADED which is matched by cache file name.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
				// Either the shared cache or the episode cache file counts, since onStart and the
				// connection callback load both.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(EPISODE_FILENAME))) {
					updateMenuItems();
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				// DOWNLOADED and ALREADY_IN_CACHE are handled the same way.
				String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						// Hide download progress
						hideDownloadProgress();

						// Make sure download, delete menu item is visible as appropriate
						updateMenuItems();

						// Set status to downloaded
						updateStatus(CacheItem.CacheState.DOWNLOADED);

						// Store downloaded status (with current playback position, if known)
						if ((uri != null) && (audioCacheService != null) && (playlist != null)) {
							// -1 stands for "not playing or paused on this track"; the status is
							// then stored without a position.
							int position = isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
							if (position != -1) {
								audioCacheService.setProgressWithStatus(uri, position, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
				// The deleted message is shown at once and replaced 4500 ms later by the current
				// state.
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// Set status to deleted
						setStatusText(context.getString(R.string.status_deleted));

						// Replace with correct status after a delay
						if (handler != null) {
							handler.postDelayed(
								new Runnable() {
									@Override
									public void run() {
										// Use current service state to determine correct status
										if (audioService != null) {
											// The delayed update prefers the service's playing or
											// paused state and otherwise shows the cache's status
											// for the displayed file.
											if (audioService.isPlaying()) {
												updateStatus(CacheItem.CacheState.PLAYING);
											} else if (audioService.isPaused()) {
												updateStatus(CacheItem.CacheState.PAUSED);
											} else {
												if (audioCacheService != null) {
													updateStatus(audioCacheService.getStatus(getCurrentFile()));
												}
											}
										} else {
											if (audioCacheService != null) {
												updateStatus(audioCacheService.getStatus(getCurrentFile()));
											}
										}

										// Make sure download, delete menu item is updated
										updateMenuItems();
									}
								},
								4500);
						}

						// Show deleted toast
						Toast.makeText(Podcast_1609617344_8013895786_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						// Make sure download, delete menu item is visible as appropriate
						updateStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// Set status to error, with error message if one was given
						final String message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusText(context.getString(R.string.error_message, message));
						} else {
							updateStatus(CacheItem.CacheState.ERROR);
						}

						// Make sure download, delete menu item is visible as appropriate
						updateMenuItems();
					}
				}
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");

                // If item in cache, update status
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // CacheState constant.
                        CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
						updateStatus(cacheStatus);
						updateMenuItems();
                    }
                }
			}
		}
	}

    // -- AudioServiceReceiver
    //
    // Process results from intents received from service
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles audio service broadcasts about state, position, track and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                // A missing extra defaults to 0, which makes the broadcast count as not current.
                int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");

                CacheItem.CacheState status;

                // Check playlist state
				boolean considerThisCurrent = true;
				// A state change counts only for player type 2 with an item, when the playlist's
				// current index is the displayed track and that item matches the playlist's
				// current item; anything else resets the bar, shows play and starts blinking.
				if (playerType == 2 && playlist != null && audioItem != null) {
					// This is a podcast playlist, if receiver is running the same playlist
					// and currently on the correct track proceed otherwise ignore
					if (playlist.getCurrentIndex() != trackIndex) {
						// This is no longer current playlist
						considerThisCurrent = false;
					} else {
						if (!audioItem.isSameAs(playlist.getCurrentItem())) {
							considerThisCurrent = false;
						}
					}
				} else {
					considerThisCurrent = false;
				}

				// The state string must be a PlaybackState constant name for valueOf to succeed.
				if (considerThisCurrent) {

					// Set play/pause button state and start/stop time blinker accordingly
					updateControlButtons(AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing);

					// Update controls based on service playback state
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
					if (state == AudioService.PlaybackState.Playing) {
						// Get the seek-bar in sync with the current position
						setupSeekBar();

						startTimeBlink();

						status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
						updateStatus(status);

					} else if (state == AudioService.PlaybackState.Paused) {
						stopTimeBlink();

						status = CacheItem.CacheState.PAUSED;
						updateStatus(status);

					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startTimeBlink();

						status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
						updateStatus(status);

					} else if (state == AudioService.PlaybackState.Preparing) {
						startTimeBlink();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasFile(item.uri)))
								setStatusText(getString(R.string.buffering));
						}
					}

					if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();

                } else {
					// This is not current playlist, reset seek position to 0, and update
					// play/pause button state
					resetSeekBar();
					updateControlButtons(false);
					startTimeBlink();
				}
            } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");

                // Only the displayed file's position is applied, and it is also stored as that
                // file's progress so setupSeekBar and restoreSeekProgress find it later.
                if (isPlayingFile(file)) {
                    int position = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Now-playing text changes need no update here
            } else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
                // If the service's track on this playlist has changed, reflect it
                int trackId = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
                // Follows the service to a new track only while it runs this playlist; showTrack
                // ignores an index with no item, such as the default -1.
                if (trackId != trackIndex && isPlaylistActive()) {
                    showTrack(trackId);
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
                // ERROR is shown whenever a service is bound, whichever track failed.
                if (audioService != null) {
					updateStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

}
