/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, rewind, seek,
 * stream, download, cancel a download or delete the cached copy. onStart picks the playlist and
 * track, binds the playback service and the audio cache service, and registers three local
 * broadcast receivers; onStop saves the cache, unbinds and unregisters them. The shared key is
 * trackIndex: most checks compare it, and this playlist, with the playback service's playlist and
 * track to decide whether the shown episode is the one playing. Actions reach the services through
 * the bound objects or, while unbound, as action intents; the services' broadcasts then update
 * status text, seek bar, buttons and menu items.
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

import lk.buddhism.dharmadeshana.AudioService.PlaybackState;
import lk.buddhism.dharmadeshana.CacheItem.CacheState;

public class Podcast_1609615943_0b1279668c_Episode extends AndromoActivity {
	/**
	 * Set to true in the static initializer; gates the download entries of both the context menu
	 * and the options menu.
	 */
	private static boolean downloadEnabled;
	/**
	 * True from the moment bindService is called for the playback service until onStop; with
	 * audioServiceConnected it stops onStart from binding twice and lets onStop unbind even if the
	 * connection callback has not arrived yet.
	 */
	private boolean serviceBindRequested;
	/**
	 * Bound playback service; null before onServiceConnected, after a disconnect and after onStop,
	 * so every use checks it or goes through a helper that does.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Same pairing as audioServiceConnected and serviceBindRequested, but for the audio cache
	 * service connection.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Playlist this screen shows; taken from the playlist manager, replaced on a new intent, or
	 * adopted from the playback service when it holds the same or this activity's playlist.
	 */
	private Playlist playlist;

	/**
	 * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is
	 * created, so every updater checks them before toggling visibility.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean shareEnabled;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private View buttonsView;
	private boolean audioServiceConnected;
	private static AndromoActivity.NavigationHelper navigationHelper;
	/**
	 * -1 marks that the index has not been looked up yet; onCreate fills it in once.
	 */
	int categoryId = -1;

	/**
	 * Index of the shown episode in the playlist, -1 while none is loaded; saved under "Track" and
	 * restored on recreation.
	 */
	private int trackIndex;
	/**
	 * Starts as STREAM and is replaced in every onStart by the stored preference; the play button
	 * and the context menu "play" entry use it.
	 */
	private PlayMode playMode;

	/**
	 * Created in the constructor; used only to restore the status line a few seconds after a
	 * delete broadcast.
	 */
	private final Handler handler;
    /**
     * Tint for the play and pause icons and the time, status, track and date texts; overwritten by
     * applyToolbarColor before it is first applied.
     */
    private int accentColor;
	
	static {
		downloadEnabled = true;
        navigationHelper = new AndromoActivity.NavigationHelper();
	}
	
	/**
	 * Sets the defaults that onCreate and onStart rely on: no track loaded, share shown, streaming
	 * play mode.
	 */
	public Podcast_1609615943_0b1279668c_Episode() {
		super();
        trackIndex = -1;
        shareEnabled = true;
        playMode = PlayMode.STREAM;
		handler = new Handler();
        accentColor = 0xdfffffff;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1609615943_0b1279668c_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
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
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);	
	}

    /**
     * A white background is treated as no usable swatch, so only a non-white colour is stored and
     * painted behind the controls and header; the contrasting colour is applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contrastingColor) {
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(contrastingColor);
    }

    /**
     * Picks the accent colour and tints the controls with it. A white contrasting colour is
     * replaced by the text colour of the theme's toolbar_theme when that attribute resolves; if it
     * does not resolve, the previous accentColor is kept. Example: onCreate passes Color.WHITE, so
     * the first tint is the toolbar theme's text colour, or the constructor's value if the theme
     * has none. SRC_IN keeps each icon's shape and alpha but replaces its colour.
     */
    private void applyToolbarColor(int contrastingColor)
    {
        if (contrastingColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                contrastingColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = contrastingColor;
            }
        } else {
            accentColor = contrastingColor;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }
        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
        timeText = (TextView) findViewById(R.id.track_text);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
        timeText = (TextView) findViewById(R.id.date_text);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
    }

    @Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Handles the entries added in onCreateContextMenu, whose ids 11 to 19 are fixed here. Cases
	 * that return true end at once; play, stream and a successful download-and-play use break and
	 * so reach the trailing analytics title call.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final Intent intent;
        final int requestCode;
        final AudioItem playItem;
		switch (item.getItemId()) {
        case 15: // play
            playCurrentTrack(playMode);
            break;
		case 14: // stream
            playCurrentTrack(PlayMode.STREAM);
			break;
		case 16: // pause
			if (isTrackPlaying()) {
				pausePlayback();
			}
			return true;
		// When the cache service is bound the download is requested directly; otherwise the same
		// request goes out as a DOWNLOAD intent carrying the URL and AUTOPLAY false, which also
		// starts the service.
		case 12: // download
            if (audioCacheService != null) {
                audioCacheService.requestDownload(getCurrentUrl(), false);
            } else {
                intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                startService(intent);
            }
			return true;
		// Needs a loaded item to build the pending play intent; with no playlist or no item the
		// case returns true without requesting anything.
		case 11: // download and play
		    if (playlist != null) {
	            playItem = playlist.getItem(trackIndex);
		        if (playItem != null) {
                    // A fresh request code keeps this PendingIntent distinct from others for the
                    // same target, since extras alone do not make PendingIntents differ.
                    requestCode = RequestCodes.next();
                    PendingIntent pendingPlayIntent = Podcast_1609615943_0b1279668c.buildPlayPendingIntent(this, playlist, trackIndex, playItem.title, requestCode);

                    if (audioCacheService != null) {
                        audioCacheService.download(getCurrentUrl(), false, true, pendingPlayIntent);
                    } else {
                        intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                        intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
                        intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        startService(intent);
                    }
                    break;
                }
		    }
			return true;
		case 13: // cancel download
		    if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUrl());
		    }
			return true;
		// Stop is only sent when the playback service holds this playlist, whichever track it is
		// on.
		case 17: // stop
			if (isPlaylistPlaying()) {
				intent = new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Rewinds the service and clears the stored progress of the playlist's current item, which
		// may differ from the shown track; the seek bar is reset only when the shown track is the
		// one on the service.
		case 18: // rewind
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
	                playItem = playlist.getCurrentItem();
	                if (playItem != null) {
	                    audioCacheService.setProgress(playItem.uri, 0);
	                }
				}
				if (getSeekBar() != null) {
					if (isTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case 19: // delete cached file
            if (audioCacheService != null) {
                audioCacheService.deleteCache(getCurrentUrl());
            } else {
                intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                startService(intent);
            }
			return true;
		default:
			return super.onContextItemSelected(item);
        }
        // Reached only through the break statements above.
        getActivityTitleForAnalytics();
        return true;
	}
	
	/**
	 * Inflates the controls, wires the buttons, then restores the track index; the playlist itself
	 * is fetched in onStart, which loads whatever trackIndex holds then.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1609615943_0b1279668c_activity_title);

		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout
			// instead of taking a new one.
			musicControlsStub.setInflatedId(-1);
			final View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// Registering both buttons and the button container means a long press on any of them
			// opens onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

        if (categoryId == -1) {
            categoryId = ActivityUtils.getActivityIndex(this, "lk.buddhism.dharmadeshana.Podcast_1609615943_0b1279668c");
        }
        if (savedInstanceState != null) {
            // The saved index is what onStart later loads once the playlist is available.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1609615943_0b1279668c_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

		findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme's toolbar text colour before any toolbar swatch arrives.
        applyToolbarColor(Color.WHITE);
	}
	
	/**
	 * Builds the long-press menu from the current cache and playback state; nothing beyond the
	 * header is added unless the cache service is bound and a playlist is set.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
		    final AudioItem currentItem = playlist.getItem(trackIndex);
			// A remote item with no cached copy gets the download, cancel and stream choices;
			// local files, assets, cached items and a missing item fall to the play choices below.
			if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(getCurrentUrl())) {
				if (downloadEnabled && canDownload(getCurrentUrl())) {
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				if (isStreamable(getCurrentUrl())) {
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				}
				// isTrackPlaying is false whenever audioService is null, so the isPlaying and
				// isPaused calls here are only reached with a bound service.
				if (isTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
                    // With no service isTrackPlaying is false, so this condition holds and play is
                    // always offered.
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
			}
			// Rewind is offered as soon as the seek bar shows any progress, including progress
			// restored from the cache for a track that is not playing.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentUrl())) {
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Adds an entry only when its id is not already in the menu, so a repeated id never appears
	 * twice.
	 */
	private static void addMenuItemIfAbsent(final ContextMenu menu, final int id, final int stringRes) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringRes);
		}
	}

    /**
     * Keeps references to the download, cancel, delete and go-to-current items so later state
     * changes can toggle them without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share entry is forced into the toolbar with its own icon when sharing is enabled and
        // removed from the menu otherwise.
        if (shareEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
	}
	
	/**
	 * Stops the status blinker so its callback no longer touches the views after destruction.
	 */
	@Override
	public void onDestroy() {
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
		super.onDestroy();
    }
	
	/**
	 * Adopts the manager's current playlist only when one exists, and changes the shown track only
	 * when the intent carries a TRACK_INDEX; otherwise the current episode stays.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);
            Playlist newPlaylist = Podcast_1609615943_0b1279668c_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
	}
	
	/**
	 * Mirrors the context menu actions for the toolbar items and adds preferences,
	 * go-to-current-track and share.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final Intent intent;
        final AudioItem currentItem;
        switch (item.getItemId()) {
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
	                currentItem = playlist.getCurrentItem();
	                if (currentItem != null) {
	                    audioCacheService.setProgress(currentItem.uri, 0);
	                }
				}
				if (getSeekBar() != null) {
					if (isTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case R.id.stop:
			if (isPlaylistPlaying()) {
				startService(new Intent("lk.buddhism.dharmadeshana.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			return true;
		case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.requestDownload(getCurrentUrl(), false);
            } else {
                intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
                startService(intent);
            }
			return true;
		case R.id.cancel_download:
		    if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUrl());
		    }
			return true;
		case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteCache(getCurrentUrl());
            } else {
                intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", getCurrentUrl());
                startService(intent);
            }
			return true;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		// Jumps to the playlist's own current index; -1 or no playlist shows a toast instead of
		// loading anything.
		case R.id.goto_current_track:
            int errorStringId;
            if (playlist != null) {
                final int currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    loadTrack(currentTrack);
                    return true;
                } else {
                    errorStringId = R.string.no_current_track;
                }
            } else {
                errorStringId = R.string.error_no_playlist;
            }
			Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
			return true;
		// Builds the share text as the title, an optional bracket of year, month and formatted
		// date, a space and the episode URI; with no playlist or item the screen title is shared
		// instead.
		case R.id.share:
            String playingText = "";
            String shareText = getTitle().toString();
            if (playlist != null) {
                final AudioItem playingItem = playlist.getItem(trackIndex);
                if (playingItem != null) {
                    String itemTitle = playingItem.title;
                    String year = playingItem.year;
                    String month = playingItem.month;
                    String date = playingItem.date;
                    boolean yearValid = year != null && year.length() > 0;
                    boolean monthValid = month != null && month.length() > 0;
                    boolean dateValid = date != null && date.length() > 0;
                    // The bracket is opened only when at least one part is non-empty. Example:
                    // with year and month set and no date the text becomes the title, then the
                    // year and month in brackets separated by a comma, then a space and the URI. A
                    // date that fails to parse is left out; if it was the only part, the brackets
                    // stay empty.
                    if (yearValid || monthValid || dateValid) {
                        itemTitle += " (";
                        if (yearValid) {
                            itemTitle += year;
                            if (monthValid) {
                                itemTitle += ", " + month;
                            }
                            if (dateValid) {
                                final Date parsedDate =
                                        DateParser.parse(date);
                                if (parsedDate != null) {
                                    itemTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (monthValid) {
                            itemTitle += month;
                            if (dateValid) {
                                final Date parsedDate =
                                        DateParser.parse(date);
                                if (parsedDate != null) {
                                    itemTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (dateValid) {
                            final Date parsedDate =
                                    DateParser.parse(date);
                            if (parsedDate != null) {
                                itemTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        itemTitle += ")";
                    }
                    itemTitle += " ";
                    playingText = itemTitle + playingItem.uri;
                    // With a track selected, the share text is the episode text rather than the
                    // screen title.
                    shareText = playingText;
                }
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
            startActivity(intent);
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes item visibility each time the menu is shown. Go-to-current-track appears only
	 * when the service holds this playlist, the playlist has a current track and that track is not
	 * the one shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentTrackItem.setVisible(false);
			} else {
				final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isPlaylistPlaying && currentTrack != -1 && currentTrack != trackIndex);
			}
		}

		// Download is shown for a remote, uncached item that canDownload allows, cancel for a
		// remote, uncached item that is queued or downloading, and delete for a remote item that
		// is cached; without the cache service or a playlist all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			final String currentUrl = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
			final boolean noCacheFound = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(currentUrl);
			if (downloadItem != null) {
				downloadItem.setVisible(noCacheFound && canDownload(currentUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(noCacheFound && isQueuedOrDownloading(currentUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isCached(currentUrl));
			}
		} else {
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
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The index is read back under the same key in onCreate.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the track first, then binds services and registers receivers, so callbacks that arrive
	 * afterwards already see the right trackIndex.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast_1609615943_0b1279668c_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			// A track already chosen wins over the intent extra; the intent is consulted only when
			// no track has been loaded yet.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// Read on every start so a change made in the preferences screen applies on return.
		playMode = PodcastPreferences.getPlayMode(this);
        
        // The flag is set before binding so a second onStart before the connection arrives does
        // not bind again. The intent carries player type 2, the same value the rest of this class
        // sets on the service and checks in broadcasts.
        if (!audioServiceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent startIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent startIntent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding keeps it running after this screen
            // unbinds; BIND_IMPORTANT asks the system to treat it at this screen's importance.
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else {
            // When the cache service is already connected, the same two cache files are selected
            // as in its connection callback, so returning to the screen reloads this podcast's
            // cache data if needed.
            if (cacheServiceConnected) {
                if (audioCacheService != null) {
                    audioCacheService.switchTo("audio_cache.dat");
                    audioCacheService.loadIfNotFound("Podcast_1609615943_0b1279668c_cache.dat");
                }
            }
        }

		// Each receiver is created and registered at most once per start; onStop unregisters it
		// and clears the field so the next onStart registers a new one.
		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceIntentFilter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("lk.buddhism.dharmadeshana.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			final IntentFilter fileDownloaderIntentFilter = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderIntentFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
			fileDownloaderIntentFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED");
			fileDownloaderIntentFilter.addAction("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR");
			fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
			}
		}

        if (audioCacheReceiver == null) {
            final IntentFilter audioCacheServiceIntentFilter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED");
            audioCacheServiceIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING");
            audioCacheServiceIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED");
            audioCacheServiceIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED");
            audioCacheServiceIntentFilter.addAction("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
            audioCacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, audioCacheServiceIntentFilter);
            }
        }
		
		// With no service bound yet this only refreshes the seek bar reference; the audio
		// connection callback calls it again once the service arrives.
		updateSeekBar();
	}
	
	/**
	 * Asks the cache to save before unbinding, then releases both services and receivers so
	 * nothing calls back into a stopped screen.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds when a bind was requested even if no connection arrived yet, then clears both
        // flags so the next onStart binds again.
        if (audioServiceConnected || serviceBindRequested) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
		// Dropping the cached view references makes the next lookup fetch them again from the
		// current layout.
		statusText = null;
		seekBar = null;
	}
	
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

    /**
     * False while the cache service is unbound; otherwise true for any state other than queued,
     * downloading, downloaded or playing. Example: NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(final String uri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheState cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus != CacheState.QUEUED && cacheStatus != CacheState.DOWNLOADING && cacheStatus != CacheState.DOWNLOADED && cacheStatus != CacheState.PLAYING;
    }

    /**
     * False while unbound; otherwise true unless the cache reports the item as already streaming,
     * downloading, downloaded, playing or paused.
     */
    private boolean isStreamable(final String uri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheState cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus != CacheState.STREAMING && cacheStatus != CacheState.DOWNLOADING && cacheStatus != CacheState.DOWNLOADED && cacheStatus != CacheState.PLAYING && cacheStatus != CacheState.PAUSED;
    }

    /**
     * Shows the episode at the given index and syncs every control with the services. An index for
     * which the playlist returns no item is ignored and the previous trackIndex stays.
     */
    private void loadTrack(final int trackIndex) {
		if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				this.trackIndex = trackIndex;
				final String itemTitle = audioItem.title;
                String speakerName = "";
                String itemDate = "";
                // A parsable date is shown as a relative span against now with abbreviated units
                // and month; an unparsable date is shown as stored, and an empty one hides the
                // date line.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    final Date parsedDate =
                            DateParser.parse(audioItem.date);
                    final Date currentDate = new Date();
                    if (parsedDate != null) {
                        itemDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        itemDate = audioItem.date;
                    }
                }
				final String itemDesc = audioItem.description;
				
				final TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
					titleTextView.setText(itemTitle);
				}

                final TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown as position and count, one-based. Example: index 0 in a twelve-item
                    // playlist formats with 1 and 12.
                    final String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                final TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (itemDate != null && itemDate.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(itemDate);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
                final TextView descTextView = (TextView) findViewById(R.id.description_text);
                if (descTextView != null) {
					descTextView.setText(itemDesc == null ? getString(R.string.no_description) : itemDesc);
				}

                final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                // speakerName is never set to anything but the empty string here, so the artist
                // heading, line and text are always hidden.
                if (speakerName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(speakerName);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
				
				// Order matters: status first, then the download bar is hidden unless a download
				// is running, then the seek bar range and stored progress, the menus, and last
				// syncPlaybackState, which may overwrite the restored progress with the service's
				// live state.
				updateCacheStatus(audioItem.uri);
				
				if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        // The duration is in seconds but progress is kept in milliseconds, so the
                        // maximum is scaled. Example: a duration of 90 gives a maximum of 90000.
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                showCachedProgress(audioItem.uri);

                updateGotoCurrentItem();
				updateDownloadMenuItems();
				
				syncPlaybackState();

                getActivityTitleForAnalytics();
                final String activityName = "Podcast (" + ActivityUtils.getActivityName(this, categoryId) + ")";
			}
		}
	}

	/**
	 * Starts the shown track if its index is valid for the playlist. The playlist is handed to the
	 * service first so the PLAY intent's TRACK_INDEX refers to this playlist. Local files and
	 * assets play from the seek bar position; remote, non-live items need the cache service and
	 * either play the cached copy, stream, or queue a download, depending on the cache and
	 * playMode. A live stream matches neither branch and starts nothing here.
	 */
	private void playCurrentTrack(final PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final Intent intent;
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
            final AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				if (currentItem.isLocalFile() || currentItem.isAsset()) {
                    intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
					// The seek bar position is stored as the item's progress as well as sent, so
					// the stored position matches where playback starts.
					final int seekPos = getSeekPosition();
                    intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPos);
					if (audioCacheService != null) {
						audioCacheService.setProgress(currentItem.uri, seekPos);
					}
					
					showCacheStatus(CacheState.PLAYING);

                    startPlaybackService(intent);
				} else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
					if (audioCacheService != null) {
                        if (audioCacheService.isCached(currentItem.uri)) {
                            intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                            final int seekPos = getSeekPosition();
                            intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPos);

                            audioCacheService.setProgress(currentItem.uri, seekPos);

                            final CacheState status;
                            // The label follows what the service is already doing: if it is
                            // streaming this file, STREAMING is shown even though a cached copy
                            // exists.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                status = CacheState.STREAMING;
                            } else {
                                status = CacheState.PLAYING;
                            }
                            showCacheStatus(status);

                            startPlaybackService(intent);
                        } else {
                            // Without a cached copy, STREAM mode plays the remote item through the
                            // service; any other mode downloads it with autoplay when canDownload
                            // allows.
                            if (playMode == PlayMode.STREAM) {
                                intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
                                final int seekPos = getSeekPosition();
                                intent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", seekPos);

                                audioCacheService.setProgress(currentItem.uri, seekPos);

                                final CacheState status;
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                    status = CacheState.PLAYING;
                                } else {
                                    status = CacheState.STREAMING;
                                }
                                showCacheStatus(status);

                                startPlaybackService(intent);
                            } else if (canDownload(currentItem.uri)) { // no stream - download
                                final String uri = currentItem.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isStorageAvailable()) {
                                        // Storing the seek position before the download request
                                        // keeps the chosen starting point in the cache entry.
                                        audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                                        boolean downloading = audioCacheService.requestDownload(uri, true);
                                        if (!downloading) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * True when the service holds this playlist, whichever track it is on and whatever its
	 * playback state.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks only at the playlist's own current index, not at the service.
	 */
	private boolean isPlaylistAtTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service holds this playlist and its track index equals the shown one; it does
	 * not check whether playback is running, paused or stopped.
	 */
	private boolean isTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * Null and empty URIs never match, so they are never treated as the shown file.
	 */
	private boolean isCurrentFile(final String contentUri) {
		return contentUri != null && contentUri.length() > 0 && contentUri.equals(getCurrentUrl());
	}
	
	/**
	 * Reports NONE while the cache service is unbound, which callers treat as no cache
	 * information.
	 */
	private CacheState getCacheStatus(final String contentUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(contentUri);
        } else {
            return CacheState.NONE;
        }
	}
	
	/**
	 * Returns the seek bar progress in milliseconds, or 0 when the seek bar is not in the layout.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Pauses only when the service holds this playlist and is on the shown track; the cache entry
	 * is marked PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.trackIndex == trackIndex) {
					if (audioCacheService != null) {
                        audioCacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
					}
					
					startService(new Intent("lk.buddhism.dharmadeshana.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
				}
			}
		}
	}
	
	private void updateCacheStatus(final String commitCacheItemName) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(commitCacheItemName));
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void showCacheStatus(final CacheState cacheStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
        if (statusText != null) {
            if (cacheStatus == CacheState.STOPPED || cacheStatus == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

	private void showStatusText(final String statusString) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
        if (statusText != null) {
			statusText.setText(statusString);
		}
	}

	/**
	 * Returns the shown item's URI or an empty string; the broadcast handlers reject empty URIs
	 * before comparing, so the empty value never matches a broadcast.
	 */
	private String getCurrentUrl() {
        if (playlist != null) {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
	}

	private void setCurrentTime(final String currentTimeString) {
        if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
        if (currentTimeText != null) {
			currentTimeText.setText(currentTimeString);
		}
	}
	
	private void setTotalTime(final String totalTimeString) {
        if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
        if (totalTimeText != null) {
			totalTimeText.setText(totalTimeString);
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
	
	private boolean isDownloading(final String uri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheState cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus == CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(final String uri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheState cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus == CacheState.QUEUED || cacheStatus == CacheState.DOWNLOADING;
    }

    /**
     * Only positive stored progress is applied; zero or less leaves the seek bar and time text as
     * they are.
     */
    private void showCachedProgress(final String fileName) {
        if (audioCacheService != null) {
            final int cachedProgress = audioCacheService.getProgress(fileName);
            if (cachedProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(cachedProgress);
                    setCurrentTime(TimeFormatter.formatMillis(cachedProgress));
                }
            }
        }
	}

    // Stores the status together with the current playback position when one is known
    private void storeCacheStatus(final String uri, final CacheState status) {
        if (uri != null && audioCacheService != null && playlist != null) {
            // Without a bound player playing or paused on this track there is no position (-1),
            // so only the status is stored and the saved progress is kept.
            final int position;
            if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgressWithStatus(uri, position, status);
                return;
            }
            audioCacheService.setStatus(uri, status);
        }
    }
	
	private ImageButton.OnClickListener pauseListener = new PauseClickListener();
	private ImageButton.OnClickListener playListener = new PlayClickListener();
    /**
     * Set from a non-white toolbar swatch and painted behind the controls and header.
     */
    private int toolbarColor;
	
	/**
	 * Reacts to the playback service binding: stores it, refreshes the seek bar, then reconciles
	 * this screen's playlist with the one the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // A cleared service reference leaves the screen unconnected, so serviceBindRequested
            // alone still makes onStop unbind.
            if (audioService == null) return;

            audioServiceConnected = true;
			updateSeekBar();

			if (playlist != null) {
				Playlist playbackPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist; a different playlist is replaced only when
                // its playback state is not Preparing, Playing or Paused; the same playlist is
                // adopted from the service so both share one instance and its state.
                if (playbackPlaylist == null || playbackPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(playbackPlaylist)) {
                    if (playbackPlaylist.playbackState != PlaybackState.Preparing && playbackPlaylist.playbackState != PlaybackState.Playing && playbackPlaylist.playbackState != PlaybackState.Paused) {
                        // Not already doing something worthwhile, so play this one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
					playlist = playbackPlaylist;
				}
                supportInvalidateOptionsMenu();
                // When the service is paused on this playlist's current item and that is the shown
                // track, the time text starts blinking to show the paused state.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startStatusBlink();
                    }
                }
			} else {
				// Check if we are already attempting to play this same activity
				final Playlist playbackPlaylist = audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the service's playlist only when
				// the service uses player type 2 and the playlist names this activity by class or
				// owner, then shows its current track.
				if (playbackPlaylist != null && playbackPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						// Find out if the playlist belongs to this activity or a different one, using the class names as identifier
						final String thisActivity = Podcast_1609615943_0b1279668c_Episode.this.getClass().getName();
						if (thisActivity.equals(playbackPlaylist.activityClassName) || thisActivity.contains(playbackPlaylist.ownerName)) {
							playlist = playbackPlaylist;
							loadTrack(playlist.getCurrentIndex());
                        }
					}
				}
			}
		}

		// Clears the reference so every helper treats the service as absent until it binds again.
		public void onServiceDisconnected(final ComponentName className) {
            audioServiceConnected = false;
			audioService = null;
		}
	};

    /**
     * Reacts to the cache service binding: selects the shared cache file, loads this podcast's
     * cache file if it is not loaded, then refreshes the shown status and menus.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceConnected = true;
            if (audioCacheService != null) {
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.loadIfNotFound("Podcast_1609615943_0b1279668c_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // Stored progress is shown only when the service is not on this track;
                        // otherwise the live position from updateSeekBar and POSITION_CHANGED
                        // broadcasts is the one to keep.
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex) {
                            showCachedProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        public void onServiceDisconnected(final ComponentName arg0) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

	/**
	 * Receives the playback service's local broadcasts and applies those that concern the shown
	 * track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
                final int playerType = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("lk.buddhism.dharmadeshana.extra.CURRENT_ITEM");

                // State changes apply only for player type 2, when the broadcast item is this
                // playlist's current item and that index is the shown one; any other state change
                // resets the seek bar and shows the idle controls.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant, since valueOf throws for
                    // an unknown or null name.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopStatusBlink();
						final String currentUrl = getCurrentUrl();
                        // While playing, a more specific cache state such as DOWNLOADED wins over
                        // the plain PLAYING label.
                        final CacheState cacheStatus = resolveCacheState(currentUrl, CacheState.PLAYING);
                        showCacheStatus(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                        final CacheState cacheStatus = CacheState.PAUSED;
                        showCacheStatus(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopStatusBlink();
						final String currentUrl = getCurrentUrl();
                        final CacheState cacheStatus = resolveCacheState(currentUrl, CacheState.STOPPED);
                        showCacheStatus(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopStatusBlink();
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    // Check if we've already cached this
                                    if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                                        showStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown file move the seek bar; each one is also stored as
                // the item's progress, so leaving and returning resumes from it.
                final String file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (isCurrentFile(file)) {
                    final int seekPosition = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored on this screen
            } else if ("lk.buddhism.dharmadeshana.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", -1);
                // A track change moves this screen to the new track when the service holds this
                // playlist. The same index is skipped to avoid reloading the views.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
                // Errors are only shown while the playback service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Puts the seek bar and the current time back to zero, looking the seek bar up if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Prefers the cache's own state and falls back to the given one when the cache reports NONE or
     * is unbound. Example: DOWNLOADED with fallback PLAYING gives DOWNLOADED; NONE with fallback
     * STOPPED gives STOPPED.
     */
    private CacheState resolveCacheState(final String contentUri, CacheState fallback) {
        final CacheState cacheStatus;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(contentUri);
        } else {
            cacheStatus = CacheState.NONE;
        }
        if (cacheStatus != CacheState.NONE) {
            fallback = cacheStatus;
        }
        return fallback;
    }

    /**
     * Stops the blinker only once the time text has been looked up, and forces it visible so a
     * stop during an invisible phase does not leave it hidden.
     */
    private void stopStatusBlink() {
        if (statusBlinker != null) {
            if (currentTimeText != null) {
                statusBlinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Flipped on each blinker tick; it decides whether the tick shows or hides the current time
     * text.
     */
    private boolean statusBlinkVisible;
    /**
     * Each run toggles the time text between visible and invisible; nothing happens until the text
     * view has been looked up.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                if (statusBlinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Receives the cache service's local broadcasts; apart from LOADED, each action is applied
     * only when its URI matches the shown item.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
                // Only loads of the shared cache file or this podcast's cache file refresh the
                // menus, since those are the files this screen selects.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1609615943_0b1279668c_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUrl())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action) || "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUrl())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        final CacheState status = CacheState.DOWNLOADED;
                        showCacheStatus(status);
                        // Stores DOWNLOADED together with the live playback position when the
                        // shown track is playing or paused, keeping the saved progress otherwise.
                        storeCacheStatus(uri, status);
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUrl())) {
                        showStatusText(context.getString(R.string.status_deleted));
                        // The deleted notice stays for 4500 ms, then the status is recomputed:
                        // PLAYING or PAUSED from the service when bound, otherwise the cache's
                        // state for the shown URL.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast_1609615943_0b1279668c_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUrl())) {
                        final CacheState status = CacheState.CANCELLED;
                        showCacheStatus(status);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUrl())) {
                        final String message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, message));
                        } else {
                            final CacheState status = CacheState.ERROR;
                            showCacheStatus(status);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the item by FILE rather than FROM_URI, matching the playback
                // service's position broadcasts.
                final String file = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentUrl())) {
                        final String statusString = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATUS");
                        if (statusString != null) {
                            // The status extra must be the name of a CacheState constant,
                            // otherwise valueOf throws.
                            final CacheState status = CacheState.valueOf(statusString);
                            showCacheStatus(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the file downloader's progress, cancel and error broadcasts for the shown item and
     * updates the status line, progress bar and menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUrl())) {
						final long downloadedBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra("lk.buddhism.dharmadeshana.extra.TOTAL_BYTES", 0);
						
						// With a known total the status shows downloaded of total and the bar is
						// scaled to both values; with no total only the downloaded amount is shown
						// and the bar is left alone.
						if (totalBytes > 0) {
							final String progressWithTotal = TimeFormatter.formatByteProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							showStatusText(progressWithTotal);
							
							final int downloadedBig = TimeFormatter.toProgressValue(downloadedBytes);
							final int totalBig = TimeFormatter.toProgressValue(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
                            if (downloadProgress != null) {
								downloadProgress.setMax(totalBig);
								downloadProgress.setProgress(downloadedBig);
								// The bar stays visible while downloaded is below total and is
								// hidden once they are equal. Example: 40 of 100 keeps it visible;
								// 100 of 100 hides it.
								downloadProgress.setVisibility(downloadedBig < totalBig ? View.VISIBLE : View.GONE);
							}
						} else {
							final String progressWithoutTotal = TimeFormatter.formatByteCount(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize));
							showStatusText(progressWithoutTotal);
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUrl())) {
						showCacheStatus(CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			} else if ("lk.buddhism.dharmadeshana.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUrl())) {
						final String message = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							showStatusText(context.getString(R.string.error_message, message));
						} else {
							showCacheStatus(CacheState.ERROR);
						}
						// Both cancel and error hide the progress bar, since no further progress
						// will arrive for that download.
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

    /**
     * Shows go-to-current-track when the service holds this playlist and the playlist's current
     * index is not the shown track; the menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateGotoCurrentItem() {
		if (gotoCurrentTrackItem != null) {
			final boolean oldVisibility = gotoCurrentTrackItem.isVisible();
			final boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isPlaylistAtTrack();
			if (oldVisibility != newVisibility) {
				gotoCurrentTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
			}
		}
	}

    /**
     * Applies the download, cancel and delete visibility rules of onPrepareOptionsMenu to the
     * captured items, except that cancel here follows isDownloading only, and redraws the menu
     * only when at least one item changed.
     */
    private void updateDownloadMenuItems() {
        boolean redrawMenu = false;

        if (audioCacheService != null && playlist != null) {
            final String currentUrl = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            final boolean noCacheFound = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(currentUrl);
            if (downloadItem != null) {
                final boolean oldVisibility = downloadItem.isVisible();
                final boolean newVisibility = noCacheFound && canDownload(currentUrl);
                if (oldVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    redrawMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean oldVisibility = cancelDownloadItem.isVisible();
                final boolean newVisibility = noCacheFound && isDownloading(currentUrl);
                if (oldVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    redrawMenu = true;
                }
            }
            if (deleteItem != null) {
                final boolean oldVisibility = deleteItem.isVisible();
                final boolean newVisibility = currentItem != null && currentItem.isRemote() && audioCacheService.isCached(currentUrl);
                if (oldVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    redrawMenu = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    redrawMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    redrawMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    redrawMenu = true;
                }
            }
        }

        if (redrawMenu) {
            supportInvalidateOptionsMenu();
        }
    }

	/**
	 * The play button and, while idle, the button container start the shown track in the current
	 * play mode.
	 */
	final class PlayClickListener implements ImageButton.OnClickListener {
		public void onClick(final View v) {
			playCurrentTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	final class PauseClickListener implements ImageButton.OnClickListener {
		public void onClick(final View v) {
			pausePlayback();
		}
	}

	/**
	 * Starts the service with the play intent, then binds if not connected so the connection
	 * callback refreshes the seek bar; when already connected the seek bar is refreshed at once.
	 */
	private void startPlaybackService(final Intent intent) {
		startService(intent);
		
		if (!audioServiceConnected) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Syncs the seek bar with the service. When the prepared service is on the shown track, the
	 * bar takes the service's duration and position; otherwise it shows the stored progress or
	 * zero. It also installs the drag listener and schedules progressUpdater while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
            final boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean isTrackPlaying = isPlaylistPlaying && audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && isTrackPlaying) {
				seekBar.setMax(audioService.getDuration());
				final int currentSeek = audioService.getPosition();
				String currentTimeString;
				if (currentSeek > 0) {
					seekBar.setProgress(currentSeek);
					currentTimeString = TimeFormatter.formatMillis(currentSeek);
				} else {
					seekBar.setProgress(0);
					currentTimeString = "0:00";
				}
				setCurrentTime(currentTimeString);
                final int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

                if (audioService.isPlaying()) {
					// Starts the once-a-second polling loop in progressUpdater; it is only started
					// while the service is playing.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
                final AudioItem currentItem;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                } else {
                    currentItem = null;
                }
                if (audioCacheService != null && currentItem != null) {
					final int cachedProgress = audioCacheService.getProgress(currentItem.uri);
                    String currentTimeString = "0:00";
                    if (cachedProgress > 0) {
						seekBar.setProgress(cachedProgress);
						currentTimeString = TimeFormatter.formatMillis(cachedProgress);
					} else {
						seekBar.setProgress(0);
					}
                    setCurrentTime(currentTimeString);
				} else {
					seekBar.setProgress(0);
				}
			}

			// A user drag seeks the service only when it is on the shown track, but always updates
			// the time text and the stored progress, so a position chosen before playing is where
			// play later starts.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					if (fromUser && audioService != null) {
                        final boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isTrackPlaying = isPlaylistPlaying && audioService.trackIndex == trackIndex;
						if (isTrackPlaying) {
                            audioService.seekTo(progress);
                        }
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing and on the shown track.
            final boolean playing = audioService.isPlaying() && isTrackPlaying;

			updatePlayPauseButtons(playing);
		}
	}

	private void syncPlaybackState() {
		if (audioService != null) {
			// While the service is on another track, this screen keeps the idle controls, as for
			// a broadcast about another track, but leaves the restored progress.
			if (!isTrackPlaying()) {
				updatePlayPauseButtons(false);
				stopStatusBlink();
				return;
			}
			// Applies the same per-state handling as a STATE_CHANGED broadcast, but reads the
			// state directly from the bound service.
			updatePlayPauseButtons(audioService.isPlaying());
			final PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopStatusBlink();
				showCacheStatus(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startStatusBlink();
				showCacheStatus(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopStatusBlink();
				showCacheStatus(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopStatusBlink();
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
						showStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons and points the button container at the
	 * opposite action. Example: while playing, the pause button is visible and a tap on the
	 * container pauses.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Refreshes the seek bar and time each second while the service is playing and reschedules
	 * itself; a pause or stop ends the loop after one last update. Only the shown track moves the
	 * bar, but the loop keeps running while another track plays.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
                    final boolean isPlaylistTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
					if (isPlaylistTrackPlaying) {
						final int currentSeek = audioService.getPosition();
						if (currentSeek > 0) {
							seekBar.setProgress(currentSeek);
							setCurrentTime(TimeFormatter.formatMillis(currentSeek));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
				}
			}
		}
	};
}
