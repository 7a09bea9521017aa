/*
 * Shows a podcast track list in a RecyclerView and drives playback, downloads and track-info
 * dialogs for it through two bound services: AudioService for playback and AudioCacheService for
 * downloaded files. The playlist is built straight from resource arrays, or, when it is
 * expandable, it comes from Podcast_1609388189_baf9660ba7_PlaylistManager. The activity sends that
 * manager started-service intents, and the manager answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop undoes each of those steps, so bindings and registrations last only while the screen is
 * started. CacheSyncTask reconciles each track's cache record with the files on storage and with
 * the current playback state.
 */
package lk.buddhism.dharmadeshana;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Each context-menu entry built here carries its list position as the menu item id and its action
 * as the group id. onContextItemSelected decodes both, so the two methods must keep the same group
 * constants.
 */
public class Podcast_1609388189_baf9660ba7 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Read only by populateContextMenu, where it gates the download and download-and-play entries.
	 * It is static, so every instance of this screen shares one value.
	 */
	private static boolean showDownloadOptions = true;

	/**
	 * Handles AudioCacheService broadcasts while the screen is started; onStart registers it and
	 * onStop unregisters it. Most actions end in a full list redraw, because the adapter draws
	 * each row's cache state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change may affect any row, so the whole adapter is invalidated rather than
			// a single item.
			if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "lk.buddhism.dharmadeshana.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FROM_URI");
				// The toast is shown only when the deleted URI belongs to this playlist, so
				// deletions made from other screens stay silent here.
				if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast_1609388189_baf9660ba7.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
				// A load of either the shared cache file or this screen's own cache file can
				// change cache records for these tracks. Either one triggers a fresh sync pass and
				// a redraw.
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast_1609388189_baf9660ba7_cache.dat"))) {
					// A new task is created for each load, because an AsyncTask instance can only
					// be executed once; the field then points at the latest run so that onStop can
					// cancel it.
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR".equals(action)) {
				// The message is toasted only when it is non-empty; a missing extra is ignored.
				String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast_1609388189_baf9660ba7.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reacts to playback broadcasts, but only while the service is playing this screen's playlist.
	 * Broadcasts about other playlists return early, so they never move this seek bar or status
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("lk.buddhism.dharmadeshana.extra.STATE");
				intent.getIntExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("lk.buddhism.dharmadeshana.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The service's position extra, in milliseconds, is used for both the seek bar
					// and the time label; 0 is assumed when the extra is absent.
					int seekPosition = intent.getIntExtra("lk.buddhism.dharmadeshana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (timeCurrentView == null) {
						// The view is looked up lazily and cached, because onStop clears the other
						// view fields and the layout may not hold this view.
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
					}
				}
			} else if ("lk.buddhism.dharmadeshana.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title text via setStatusText, which also saves
				// the text for onSaveInstanceState.
				String errorMessage = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that brings each track's AudioCacheService record in line with what is on
	 * storage and with what the playback service is doing. It returns true when any record was
	 * changed, and onPostExecute then redraws the list. It runs after each service binding and
	 * after each cache file load.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean cacheDirty = false;
			// The field is read once into a final local, so a disconnect that clears the field
			// mid-pass cannot change which service this pass talks to.
			final AudioCacheService audioCacheService = Podcast_1609388189_baf9660ba7.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				// Storage availability and the auto-download setting are read once per pass, not
				// per track.
				boolean storageReady = StorageUtils.isStorageAvailable();
				boolean storageWritable = StorageUtils.isAutoDownloadEnabled();
				if (audioService != null) {
					// The service's current item counts only when the service holds this same
					// playlist; otherwise AudioItem.empty() stands in, so no track here is treated
					// as current.
					boolean isCurrentTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = (isCurrentTracklist ? audioService.getCurrentItem() : AudioItem.empty());
					int numTracks = playlist.size();
					AudioItem item;
					CacheItem cacheItem;
					CacheItem.CacheState cacheState;

					// isCancelled is checked on each iteration, so a cancel from onStop ends the
					// loop at the next track. Writes already made to the cache service stay in
					// place.
					for (int position = 0; position < numTracks && !isCancelled(); position++) {
						item = playlist.getItem(position);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);

						if (audioCacheService.isCached(uri)) {
							cacheItem = audioCacheService.getCacheItem(uri);
							// A kept record whose file is gone (or whose storage is unmounted, or
							// which has no file name) loses its keep flag. A kept file that does
							// exist is left alone.
							if (cacheItem.keep) {
								boolean fileExists = (storageReady && audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (!fileExists) {
									audioCacheService.setKeep(uri, false);
									cacheDirty = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = (storageReady && audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (fileExists) {
									audioCacheService.setKeep(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								cacheDirty = true;
							}

							cacheState = cacheItem.state;
							// Queued downloads are re-requested only when auto-download is enabled
							// and the item is remote and not a live stream. Local files and live
							// streams stay queued.
							if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.requestDownload(item.uri, false);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING record that is no longer the service's
								// current track of this playlist is reset to STOPPED. For example,
								// track 2 still marked PLAYING after the service moved to track 3
								// becomes STOPPED.
								if (!isCurrentTracklist || !isCurrentTrack) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									cacheDirty = true;
								}
							}
						}

						// The service's live state overrides the cached one for the current track,
						// whether or not a cache record existed. A playing stream is marked
						// STREAMING, local playback is marked PLAYING, and a pause is marked
						// PAUSED. A stopped service leaves the record unchanged.
						if (isCurrentTracklist && isCurrentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								cacheDirty = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								cacheDirty = true;
							}
						}

					} // for each track

				} else /* audioService == null */ {
					// Without a bound playback service, only file existence is reconciled. Playing
					// and streaming states and queued downloads are left untouched until the
					// service connects and a later pass runs.
					int numTracks = playlist.size();
					AudioItem item;
					CacheItem cacheItem;
					for (int position = 0; position < numTracks && !isCancelled(); position++) {
						item = playlist.getItem(position);
						if (item == null) {
							continue;
						}

						String uri = item.uri;

						if (audioCacheService.isCached(uri)) {
							cacheItem = audioCacheService.getCacheItem(uri);
							if (cacheItem.keep) {
								boolean fileExists = (storageReady && audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
								// An existing kept file needs no change, so it skips the shared
								// cacheDirty assignment below.
								if (fileExists) {
									continue;
								}
								audioCacheService.setKeep(uri, false);
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = (storageReady && audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (fileExists) {
									audioCacheService.setKeep(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							} else {
								// Records that are neither kept nor downloaded are left as they
								// are and do not mark the pass as dirty.
								continue;
							}
							cacheDirty = true;
						}

					} // for each track

				} // audioService == null

			}

			// True means at least one setKeep or setStatus call was made during this pass.
			return cacheDirty;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// No redraw follows a cancelled run, even if records were already changed, and no
			// redraw follows a pass that changed nothing.
			if (!isCancelled() && result == true) {
				if (recyclerView == null) {
					return;
				}

				// cache state has changed, update view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Applies the results of the playlist manager's load, expand and error broadcasts to the
	 * playlist field, the adapter, the bound playback service and the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist yet or is already on this one, so the service is handed the new list
				// after the swap.
				boolean wasPlayingPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the playlist through its static current-playlist slot rather
				// than through the broadcast, so nothing happens when that slot is null.
				Playlist loadedPlaylist = Podcast_1609388189_baf9660ba7_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The labelled block lets the code skip the index repair below with break when
					// the service is playing some other playlist. The setPlaylist handover at the
					// end of the block is skipped too.
					serviceSync:
					if (audioService != null && playlist != null) {
						Playlist playing = audioService.getPlaylist();
						if (playing != null) {
							Playlist.prepare();
							if (!playing.matches(playlist)) {
								// Reaching this point means the service holds the same playlist,
								// but its contents differ from the freshly loaded copy. The
								// current track index must be carried across.
								if (!playing.isSamePlaylist(playlist)) {
									break serviceSync;
								}
								int currentTrackIndex = playing.getCurrentIndex();
								// The service's index is trusted only when its item is still the
								// service's current item. Otherwise the current item is found in
								// the new list, first by identity and then by URI. For example, an
								// index of 4 pointing at a moved track is replaced by that track's
								// new position, say 6. If the current item cannot be found, the
								// index becomes -1.
								if (currentTrackIndex == -1 ||
										!AudioItem.areSame(playing.getItem(currentTrackIndex), audioService.getCurrentItem())) {
									AudioItem currentItem = audioService.getCurrentItem();
									if (currentItem != null) {
										currentTrackIndex = playlist.indexOf(currentItem);
										if (currentTrackIndex == -1) {
											currentTrackIndex = playlist.indexOfUri(currentItem.uri);
										}
									} else {
										currentTrackIndex = -1;
									}
								}
								// An index that is invalid for the new list, such as -1, leaves
								// the new list's current index unchanged.
								if (playlist.isValidIndex(currentTrackIndex)) {
									playlist.setCurrentIndex(currentTrackIndex);
								}
							}
							// The new list takes the service's playback state so that rows and
							// menus show the right play, pause and stop options.
							playlist.playbackState = audioService.getState();
						}
						// The service always receives the freshly loaded list here, unless the
						// labelled break skipped this block.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// The adapter is refreshed before the save, and refreshAdapter may also start
					// a pending autoplay. Saving right after the load keeps the manager's file in
					// step with the modes just applied.
					refreshAdapter();
					savePlaylistFile();

					// This covers the case in which the service was not yet holding a playlist
					// when the broadcast arrived.
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylistFromResources();
			} else if ("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast_1609388189_baf9660ba7_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					serviceSync:
					if (audioService != null && playlist != null) {
						Playlist playing = audioService.getPlaylist();
						if (playing != null) {
							Playlist.prepare();
							if (!playing.matches(playlist)) {
								if (!playing.isSamePlaylist(playlist)) {
									break serviceSync;
								}
								int currentTrackIndex = playing.getCurrentIndex();
								if (currentTrackIndex == -1 ||
										!AudioItem.areSame(playing.getItem(currentTrackIndex), audioService.getCurrentItem())) {
									AudioItem currentItem = audioService.getCurrentItem();
									if (currentItem != null) {
										currentTrackIndex = playlist.indexOf(currentItem);
										if (currentTrackIndex == -1) {
											currentTrackIndex = playlist.indexOfUri(currentItem.uri);
										}
									} else {
										currentTrackIndex = -1;
									}
								}
								if (playlist.isValidIndex(currentTrackIndex)) {
									playlist.setCurrentIndex(currentTrackIndex);
								}
							}
							playlist.playbackState = audioService.getState();
						}
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					refreshAdapter();

					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner was started by expandPlaylistFromResources; stopping it here ends
				// the refresh even when no playlist was produced.
				stopRefreshSpinner();
			} else if ("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum valueOf throws IllegalArgumentException for a name the PlaylistStatus
					// enum does not define. Only ERROR_EXPANDING gets handling, which ends the
					// spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered and unregistered together with the other receivers, but it takes no action for
	 * either ringtone result.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Wraps the play intent in a service PendingIntent. Callers pass a fresh request code each
	 * time, so earlier pending intents built for other tracks are not reused.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * The intent names the playlist by id and by manager prefix rather than carrying the list
	 * itself. It also embeds a pending load request for the same playlist file that
	 * loadPlaylistFile and savePlaylistFile use.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("lk.buddhism.dharmadeshana.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1609388189_baf9660ba7_PlaylistManager.getPrefix());
		// An empty or null title is left out, so the extra is present only when there is real
		// text.
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("lk.buddhism.dharmadeshana.extra.TITLE", trackTitle);
		}

		Intent loadIntent = Podcast_1609388189_baf9660ba7_PlaylistManager.buildLoadIntent(context, "Podcast_1609388189_baf9660ba7_playlist.json");
		// The load request gets its own RequestCodes.next() value, so it does not share a
		// PendingIntent slot with the outer play request.
		intent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return intent;
	}

	/**
	 * Example: title "Talk", album "Series", artist "Artist" and no year give "Talk (Series,
	 * Artist) <uri>", which is then wrapped by R.string.listening_to. Without a title the URI is
	 * used alone. With neither, the empty string is returned unwrapped.
	 */
	private String buildShareText(AudioItem audioItem) {
		String shareText = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				shareText = audioItem.title;
				String shareAlbum = audioItem.album;
				String shareArtist = audioItem.artist;
				String shareYear = audioItem.year;
				boolean hasAlbum = (shareAlbum != null && shareAlbum.length() > 0);
				boolean hasArtist = (shareArtist != null && shareArtist.length() > 0);
				boolean hasYear = (shareYear != null && shareYear.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					shareText += " (";
					if (hasAlbum) {
						shareText += shareAlbum;
						if (hasArtist) {
							shareText += ", " + shareArtist;
						}
						if (hasYear) {
							// The year string is parsed by DateParser and then formatted through
							// DateUtils with a fixed flag set; the same formatting is used in all
							// three branches.
							shareText += ", " + DateUtils.formatDateTime(this, DateParser.parse(shareYear).getTime(), 524304);
						}
					} else if (hasArtist) {
						shareText += shareArtist;
						if (hasYear) {
							shareText += ", " + DateUtils.formatDateTime(this, DateParser.parse(shareYear).getTime(), 524304);
						}
					} else if (hasYear) {
						shareText += DateUtils.formatDateTime(this, DateParser.parse(shareYear).getTime(), 524304);
					}
					shareText += ")";
				}
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += audioItem.uri;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				shareText = audioItem.uri;
			}
		}

		// The listening_to wrapper is applied only to non-empty text. Callers test for an empty
		// result to substitute the app name instead.
		if (shareText.length() > 0) {
			shareText = getString(R.string.listening_to, shareText);
		}
		return shareText;
	}

	private int unsetIndex = -536870913;
	private int unsetTrackIndex = -536870913;

	/**
	 * Item whose track-info lookup is pending. It is set before the progress dialog is shown,
	 * saved under "GettingTrackInfo", and cleared by showTrackInfo, by cancel and by onDestroy.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running lookup task, kept so that the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask pendingTask;
	volatile String lastBadHtml;
	/**
	 * True when the track arrays describe a playlist the manager can expand. It decides the load
	 * path in onCreate, and whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;

	/**
	 * Both flags together guard the playback binding: bindService is called only when neither flag
	 * is set, and onStop unbinds if either is set, so each bind pairs with one unbind.
	 */
	private boolean serviceBindRequested = false;
	private boolean serviceBound = false;
	/**
	 * The cache service binding uses the same pair of flags: binding marks a request in flight,
	 * and bound is set by the connection callback.
	 */
	private boolean audioCacheBinding;
	private boolean audioCacheBound;

	/**
	 * When true, refreshAdapter or the playback connection starts track 0. onCreate sets it to
	 * false, and each use clears it.
	 */
	private boolean playFirstTrack;
	private boolean retainingInstance;
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set when a refresh starts before the refresh menu item exists; onCreateOptionsMenu then
	 * replays startRefreshSpinner once the item is created.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * Request code and list position held across the permission dialogs and system screens; -1
	 * means no request is pending.
	 */
	private int pendingPermissionRequestCode = -1;
	private int pendingPermissionPosition = -1;
	private int displayRotation = -1;
	/**
	 * Track to start once both the playlist and the playback service are ready, or -1. It is
	 * consumed once, by refreshAdapter or by the service connection, whichever first sees both.
	 */
	private int autoPlayTrack = -1;

	private final Handler handler = new Handler();

	private static NavigationHelper navigationHelper = new NavigationHelper();

	/**
	 * Runs the ringtone, notification or alarm action at once when storage write permission is
	 * held. Otherwise it asks for the permission, first showing a rationale when the platform says
	 * one is due. The pending fields keep the request until onRequestPermissionsResult, and they
	 * are cleared on decline, on cancel and after a direct run.
	 */
	private void handleStoragePermission(final int requestCode, final int position) {
		final Activity activity = this;
		pendingPermissionRequestCode = requestCode;
		pendingPermissionPosition = position;

		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should display rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog has only OK and Cancel buttons; OK asks for the permission
				// and anything else drops the pending request.
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEUTRAL:
										pendingPermissionRequestCode = -1;
										pendingPermissionPosition = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// This uses the stored request code, which equals the
										// requestCode argument unless another request replaced it
										// while the dialog was open.
										ActivityCompat.requestPermissions(activity,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequestCode = -1;
										pendingPermissionPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequestCode = -1;
								pendingPermissionPosition = -1;
							}
						});
			} else {
				// With no rationale due, the system prompt opens directly; its answer arrives in
				// onRequestPermissionsResult under the same request code.
				ActivityCompat.requestPermissions(activity,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Storage permission already granted
			switch (requestCode) {
				// Request codes 1 to 3 map to the RingtoneManager sound types, and soundTypeName
				// later turns those types into display names.
				case SET_RINGTONE_REQUEST_CODE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_REQUEST_CODE:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND_REQUEST_CODE:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// The request completed synchronously, so nothing is left pending.
			pendingPermissionRequestCode = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. The maximum age is passed through
	 * as an extra, and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent loadPlaylistIntent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.action.LOAD", null, this, Podcast_1609388189_baf9660ba7_PlaylistManager.class);
		loadPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609388189_baf9660ba7_playlist.json");
		loadPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; a cancel
	 * goes to the separate cancel listener.
	 */
	private void showPermissionRationale(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Fills the track-info fields from the item and any stream result, then swaps the progress
	 * dialog for the info dialog. The swap is posted to the handler, so it runs on the main thread
	 * even when a task listener calls in from elsewhere.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		pendingTask = null;
		pendingAudioItem = null;

		// Pending state is cleared before the post, so a later cancel of the progress dialog finds
		// no task to cancel.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String metadataText = "";
					// Compared by reference with DownloadResult.empty(), so only a real result
					// adds the listener and bitrate lines.
					if (result != null && result != DownloadResult.empty()) {
						String newline = System.getProperty("line.separator");
						// When the stream reports a song title, it is added under the item title
						// after a blank line. For example, "Live" with song "Talk" becomes "Live",
						// blank line, "Talk".
						trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title);
						metadataText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections for every lookup made on this screen.
					trackInfoShoutcast = metadataText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// showingTrackInfo is set before showDialog, because onPrepareDialog fills the
					// views only while the flag is true.
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and to the local playlist, and persists it under
	 * "REPEAT_MODE" in a named preferences file. The file name is shared by that string, not tied
	 * to this activity. A null or empty message skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPrefs = getSharedPreferences("lk.buddhism.dharmadeshana.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so quick taps replace the shown text instead of
			// queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Returns true for any non-null text other than lastBadHtml, and false for null or for a
	 * match.
	 */
	private boolean isNewBadHtml(String text) {
		if (text == null || text.equals(lastBadHtml)) {
			return false;
		}

		return true;
	}

	/**
	 * Records the status for onSaveInstanceState and shows it in the track title view, which is
	 * looked up and cached on first use.
	 */
	private void setStatusText(String aStatus) {
		statusText = aStatus;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(aStatus);
		}
	}

	/**
	 * Android M and later need the write-settings special access before a sound can be set. The
	 * pending fields are kept while the system settings screen is open, and onActivityResult
	 * resumes the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionPosition = position;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEUTRAL:
								pendingPermissionRequestCode = -1;
								pendingPermissionPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The settings screen is opened for this package only; its result
								// returns under PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:lk.buddhism.dharmadeshana"));
								startActivityForResult(intent, PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequestCode = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingPermissionPosition = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Once write-settings access is granted, the stored request continues into the
		// storage-permission step. Otherwise the pending request is dropped.
		if (requestCode == PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS) {
			if (canWriteSystemSettings()) {
				// We got permission
				if (pendingPermissionRequestCode != -1 && pendingPermissionPosition != -1) {
					handleStoragePermission(pendingPermissionRequestCode, pendingPermissionPosition);
				}
			} else {
				// No permission
				pendingPermissionRequestCode = -1;
				pendingPermissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts a given track through the playback service, resuming from the position saved in the
	 * cache service when there is one. Nothing happens unless both the adapter item and the
	 * service exist.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			// The local playlist's current index is moved even when the service is not bound, so
			// the list still shows the choice.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so the index must be valid for the list the adapter
		// currently shows.
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int savedProgress = audioCacheService.getProgress(item.uri);
				// A stored progress of 0 or more is passed as a seek target; a negative value
				// means no saved position, and playback starts from the beginning.
				if (savedProgress >= 0) {
					playIntent.putExtra("lk.buddhism.dharmadeshana.extra.SEEK_TO", savedProgress);
				}
			}
			startService(playIntent);

			// Cleared so that setStatusText finds the view again after playback changes.
			trackTitleView = null;
			// Binding with the same play intent covers the case in which the start happened before
			// any binding; the flag keeps onStop's unbind paired with it.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Validates storage, playlist, item and item type in that order, and reports the first failure
	 * with a toast. Only then does it hand the item, its folder and the sound type to
	 * SetRingtoneService.
	 */
	private void setAsSound(int position, int soundType) {
		if (isExternalStorageReady()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (item != null) {
					// Live streams cannot be stored as a sound, so they are refused before any
					// service work starts.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						// RingtoneManager.TYPE_RINGTONE is 1, so the isPhoneIdle check applies
						// only to ringtones, while notification and alarm sounds always go ahead.
						if (isPhoneIdle() || soundType != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps RingtoneManager types to display strings. Any other value throws, and every caller in
	 * this class passes one of the three types handled here.
	 */
	private String soundTypeName(int soundType) {
		switch (soundType) {
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}
	}

	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Publishes a freshly configured, empty playlist through the manager's static slot, and then
	 * asks the manager to fill it from the four resource arrays. The result comes back as
	 * PLAYLIST_EXPANDED or as an ERROR broadcast.
	 */
	private void expandPlaylistFromResources() {
		Intent expandPlaylistIntent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast_1609388189_baf9660ba7_PlaylistManager.class);

		// These builder settings match the direct build in onCreate, so expanded and
		// non-expandable playlists share path, source, modes and episode class.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Podcast_1609388189_baf9660ba7/podcast_playlist_1";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7_Episode";
		// The slot is set before the EXPAND intent is started, so the manager finds this playlist
		// in place when it handles the request.
		Podcast_1609388189_baf9660ba7_PlaylistManager.setCurrentPlaylist(builder.build());

		expandPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1609388189_baf9660ba7_track_files);
		expandPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1609388189_baf9660ba7_track_titles);
		expandPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1609388189_baf9660ba7_track_descriptions);
		expandPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1609388189_baf9660ba7_track_types);
		expandPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609388189_baf9660ba7_playlist.json");
		// Asks the manager to write the expanded list to the same JSON file that loadPlaylistFile
		// reads.
		expandPlaylistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);

		// The spinner starts after the request; if the menu item is not ready yet,
		// startRefreshSpinner remembers the request.
		startRefreshSpinner();
	}

	/**
	 * Attaches the playlist to the list and then consumes any pending autoplay. It is called
	 * whenever the playlist field changes, and returns early before onCreate has set up the
	 * RecyclerView.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		PlaylistAdapter adapter;
		// The adapter is created only once; later calls swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					adapter = new PlaylistAdapter(this,
							this,
							this,
							playlist,
							audioCacheService,
							R.layout.podcast_list_row_podcast_1609388189_baf9660ba7));
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				// The cache service is passed only when bound, so a refresh never detaches one
				// already given to the adapter. onStop and the disconnect callback do the
				// detaching.
				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
		}

		// Scrolls to the saved first-visible row after the data changes, since the swap itself
		// does not keep the position.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or is paused on a different
				// playlist. For example, with autoPlayTrack 3 and the service paused on this
				// playlist, nothing plays and the request is still dropped.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstTrack = false;
			} else if (playFirstTrack) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				playFirstTrack = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the row saved by savePlaybackPosition under "listIndex", defaulting to the top row.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			int firstVisiblePosition = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	/**
	 * Saves the list scroll row and the playlist's playback state and current index in the
	 * activity's private preferences. It is called from onPause and before a refresh.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so
			// that case is stored as 0 to keep the restore index in range.
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the playback service is bound and holds this same playlist. The receivers and
	 * the previous and next buttons use it to decide between service actions and local changes.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before Android M there is no special write-settings access, so the check passes.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Returns true when no TelephonyManager is available or when the device reports a phone type
	 * other than PHONE_TYPE_NONE.
	 */
	private boolean isPhoneIdle() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Sound setting needs external storage mounted read-write; MEDIA_MOUNTED_READ_ONLY fails this
	 * test.
	 */
	private static boolean isExternalStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * refreshInProgress is set only when the menu item is missing, so the flag means the spinner
	 * is still to be started rather than that it is showing.
	 */
	private void startRefreshSpinner() {
		refreshInProgress = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			refreshInProgress = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Publishes the current playlist through the manager's static slot before starting the SAVE
	 * request, because the intent names only the file.
	 */
	private void savePlaylistFile() {
		Intent playlistIntent = new Intent("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.action.SAVE",
				null, this, Podcast_1609388189_baf9660ba7_PlaylistManager.class);
		playlistIntent.putExtra("lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME", "Podcast_1609388189_baf9660ba7_playlist.json");
		Podcast_1609388189_baf9660ba7_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Opens the episode screen for the tapped row. The playlist is passed through the manager's
	 * static slot, and the launch is handed to AdManager.showInterstitial with an IntentLauncher.
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast_1609388189_baf9660ba7_Episode.class);
		// CLEAR_TOP reuses an episode screen that is already in the task instead of stacking a
		// second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast_1609388189_baf9660ba7_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Builds the long-press menu for one row from its cache and playback state. Remote items
	 * without a local file get download and stream entries, and all other items get play and
	 * delete entries. Both kinds get pause, stop and rewind entries as fitting, plus share.
	 * Without a bound cache service, only the header and share are added.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null) {
			boolean isPlaylistPlaying;
			boolean isCurrentIndex;

			// A file held by the cache counts as local, so downloaded tracks use the second branch
			// with play and delete.
			if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
					&& !audioCacheService.hasFile(audioItem.uri)) {
				if (showDownloadOptions) {
					CacheItem.CacheState downloadState = audioCacheService.getStatus(audioItem.uri);
					// Download entries are hidden while the item is queued, downloading,
					// downloaded or playing. Download-and-play is also hidden while it streams;
					// for example, a STREAMING item shows "download" but not "download and play".
					boolean canDownload = (downloadState != CacheItem.CacheState.QUEUED
							&& downloadState != CacheItem.CacheState.DOWNLOADING
							&& downloadState != CacheItem.CacheState.DOWNLOADED
							&& downloadState != CacheItem.CacheState.PLAYING);
					if (canDownload) {
						if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(MENU_AUDIO_CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(MENU_AUDIO_CONTEXT_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
				}
				boolean isDownloading = (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING);
				if (isDownloading) {
					menu.add(MENU_AUDIO_CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState streamState = audioCacheService.getStatus(audioItem.uri);
				// Streaming is offered unless the item is already streaming, downloading,
				// downloaded or playing, so a queued or stopped item can still be streamed.
				boolean canStream = (streamState != CacheItem.CacheState.STREAMING
						&& streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED
						&& streamState != CacheItem.CacheState.PLAYING);
				if (canStream) {
					menu.add(MENU_AUDIO_CONTEXT_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
				}
				// Pause and stop depend on the service's live state, and they appear only for the
				// service's current row of this playlist.
				isPlaylistPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				isCurrentIndex = (isPlaylistPlaying && playlist.isCurrentIndex(position));
				if (isCurrentIndex && audioService.isPlaying()) {
					menu.add(MENU_AUDIO_CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}
				// Rewind for the current track needs a service position past 0; for other tracks
				// it needs saved cache progress above 0.
				if (isCurrentIndex && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_AUDIO_CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_AUDIO_CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean hasProgress = (audioCacheService.getProgress(audioItem.uri) > 0);
					if (hasProgress) {
						menu.add(MENU_AUDIO_CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
			} else {
				isPlaylistPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				isCurrentIndex = (isPlaylistPlaying && playlist.isCurrentIndex(position));
				// This branch reads the playlist's own playbackState, which
				// PlaylistManagerReceiver copies from the service, instead of asking the service
				// directly.
				AudioService.PlaybackState playbackState = playlist.playbackState;
				// Play is shown for every row except the current one while it plays, so a paused
				// or preparing current track can be resumed from here.
				if (!isCurrentIndex || playbackState != AudioService.PlaybackState.Playing) {
					menu.add(MENU_AUDIO_CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				if (isCurrentIndex) {
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(MENU_AUDIO_CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(MENU_AUDIO_CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_AUDIO_CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean hasProgress = (audioCacheService.getProgress(audioItem.uri) > 0);
					if (hasProgress) {
						menu.add(MENU_AUDIO_CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				// Delete is offered only when the cache actually holds a file for this URI.
				if (audioItem != null && audioCacheService.hasFile(audioItem.uri)) {
					menu.add(MENU_AUDIO_CONTEXT_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is added for every valid row, whether or not the cache service is bound.
		if (shareEnabled) {
			menu.add(MENU_AUDIO_CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1609388189_baf9660ba7_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent reachability is delegated to the shared static NavigationHelper with the "material"
	 * key.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and indicator buttons. Previous and next go to the service only when
	 * it plays this playlist; otherwise they move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The play button resumes at the playlist's current index, or at 0 when there
					// is no playlist.
					playIntent.putExtra("lk.buddhism.dharmadeshana.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					// Without the service playing this list, previous only moves the highlighted
					// current track; nothing starts playing.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}

			} else if (viewId == R.id.indicator_repeat) {
				// Each tap steps the repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF; a
				// null mode counts as OFF.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}

			}
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the row position, as set by
	 * populateContextMenu. Groups not listed here, and items with id -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				default:
					return super.onContextItemSelected(item);
				case MENU_AUDIO_CONTEXT_GROUP_SET_RINGTONE:
					if (ringtoneEnabled) {
						// Sound setting checks write-settings access first and storage permission
						// second. Each path keeps the request code and position until the last
						// grant.
						if (canWriteSystemSettings()) {
							handleStoragePermission(SET_RINGTONE_REQUEST_CODE, position);
						} else {
							requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, position);
						}
					}
					break;
				case MENU_AUDIO_CONTEXT_GROUP_SET_NOTIFICATION_SOUND:
					if (notificationSoundEnabled) {
						if (canWriteSystemSettings()) {
							handleStoragePermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
						} else {
							requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
						}
					}
					break;
				case MENU_AUDIO_CONTEXT_GROUP_SET_ALARM_SOUND:
					if (alarmSoundEnabled) {
						if (canWriteSystemSettings()) {
							handleStoragePermission(SET_ALARM_SOUND_REQUEST_CODE, position);
						} else {
							requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST_CODE, position);
						}
					}
					break;
				case MENU_AUDIO_CONTEXT_GROUP_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareText = buildShareText(audioItem);
								// An item that gives no share text falls back to "listening to"
								// the app name, so the share intent always carries text.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case MENU_AUDIO_CONTEXT_GROUP_TRACK_INFO:
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Only the item is recorded here. onPrepareDialog for the progress
							// dialog starts the matching lookup task.
							pendingAudioItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case MENU_AUDIO_CONTEXT_GROUP_DOWNLOAD: { // download
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
							// Without a bound cache service, the download is sent as a
							// started-service intent with the same URI and no autoplay; otherwise
							// the bound service is called directly.
							if (audioCacheService == null) {
								Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", trackItem.uri);
								intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.requestDownload(trackItem.uri, false);
							}
						}
					}
					break;
				}
				case MENU_AUDIO_CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
							// A fresh request code keeps this track's play PendingIntent separate
							// from those built for other tracks.
							int requestCode = RequestCodes.next();
							PendingIntent playIntent = buildPlayPendingIntent(this, playlist, position, trackItem.title, requestCode);
							if (playIntent != null) {
								if (audioCacheService == null) {
									Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", trackItem.uri);
									intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY", true);
									intent.putExtra("lk.buddhism.dharmadeshana.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								} else {
									// The play PendingIntent is handed to the cache service
									// together with the URI, as it is in the started-intent path.
									audioCacheService.download(trackItem.uri, false, true, playIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case MENU_AUDIO_CONTEXT_GROUP_CANCEL_DOWNLOAD: { // cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				}
				// Stream and play share one path: playTrackAt decides how the service plays the
				// item.
				case MENU_AUDIO_CONTEXT_GROUP_STREAM: // stream
				case MENU_AUDIO_CONTEXT_GROUP_PLAY: // play
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_AUDIO_CONTEXT_GROUP_PAUSE: // pause
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case MENU_AUDIO_CONTEXT_GROUP_STOP: // stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case MENU_AUDIO_CONTEXT_GROUP_REWIND: { // rewind
					// ok records whether any progress was reset, so the list is redrawn only then.
					boolean ok = false;
					if (audioService != null && playlist != null) {
						// For the service's current track, the player seeks to 0 and the stored
						// progress is cleared as well, so a later resume does not jump back.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							ok = true;
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
						} else if (audioCacheService != null) {
							// For any other row, only the stored progress is reset; playback is
							// not touched.
							audioCacheService.setProgress(playlist.getUri(position), 0);
							ok = true;
						}
						if (ok) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case MENU_AUDIO_CONTEXT_GROUP_DELETE: { // delete local file
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							// Deletion goes through a started-service intent when the cache
							// service is not bound, so it also works before binding completes.
							if (audioCacheService == null) {
								Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("lk.buddhism.dharmadeshana.extra.FROM_URI", trackItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCache(trackItem.uri);
							}
						}
					}
					break;
				}
			}

			return true;
		}

		// Item id -1 carries no row position, so the menu item is left to the superclass.
		return super.onContextItemSelected(item);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1609388189_baf9660ba7_activity_title);

		// The RecyclerView and layout manager are set up before any refreshAdapter call, since
		// that method returns early while the view is null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appId starts at -1 and is resolved once here for the share fallbacks.
		if (appId == -1) {
			appId = ActivityUtils.getAppId(this);
		}

		// track info and status
		boolean isTrackInfoPending = false;
		// Restores what onSaveInstanceState stored. Track-info state also decides whether the
		// playlist reload ignores the cached file's age.
		if (savedInstanceState != null) {
			isTrackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isTrackInfoPending;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a lookup was running; the dialog machinery recreates the
			// progress dialog, and onPrepareDialog starts a new task.
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				isTrackInfoPending = true;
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
				setStatusText(statusText);
			}
			// The spinner request and the refresh-action flag are restored, so onCreateOptionsMenu
			// can rebuild the menu the same way.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// Only an autoplay not yet attempted is carried over; the intent extra is not read
			// again, so a recreated screen does not restart the track.
			autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
		}

		Intent intent = getIntent();
		// Autoplay is read from the launch intent only for a fresh start; recreations use the
		// saved value restored above.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstTrack = false;

		// While the manager is busy loading, no new load is sent; the running load's broadcast
		// will deliver the playlist.
		boolean loadingPlaylist = Podcast_1609388189_baf9660ba7_PlaylistManager.isBusyLoading(this);

		// Playlist
		if (!loadingPlaylist) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1609388189_baf9660ba7_track_types,
					R.array.Podcast_1609388189_baf9660ba7_track_files);
			if (playlistExpandable) {
				// Expandable playlists show the refresh action. The saved file is accepted if it
				// is under 86400000 ms (24 hours) old, or with a maximum age of 0 while track info
				// is pending.
				needRefreshAction = true;

				// try to load playlist from file
				loadPlaylistFile(isTrackInfoPending || showingTrackInfo ? 0 : 86400000L);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once, with no manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Podcast_1609388189_baf9660ba7/podcast_playlist_1";
				builder = builder.fromResources(this,
						R.array.Podcast_1609388189_baf9660ba7_track_files,
						R.array.Podcast_1609388189_baf9660ba7_track_titles,
						R.array.Podcast_1609388189_baf9660ba7_track_descriptions,
						R.array.Podcast_1609388189_baf9660ba7_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.episodeClass = "lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7_Episode";
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// On recreation, the restored flags are kept; only a fresh screen works out
			// expandability while the manager is busy.
			if (savedInstanceState == null) {
				// New activity while the playlist manager is busy: determine expandability now
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast_1609388189_baf9660ba7_track_types,
						R.array.Podcast_1609388189_baf9660ba7_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If an expansion is already running, its spinner is shown now and stopped by the
			// PLAYLIST_EXPANDED or ERROR broadcast.
			if (Podcast_1609388189_baf9660ba7_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// trigger use of volume controls for media playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();

		// The display rotation is recorded when the screen is created.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the two track-info dialogs. The info dialog inflates its view once and keeps it in
	 * trackInfoView, where onPrepareDialog and onSaveInstanceState read it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog pd;
		Dialog dialog;

		LayoutInflater factory;

		switch (id) {
			default:
				dialog = super.onCreateDialog(id);
				break;
			case DIALOG_SHOW_TRACK_INFO:
				factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(
						R.layout.audio_track_info,
						null);
				// Both closing paths clear showingTrackInfo, so the dialog is not shown again
				// after a recreation.
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						// Cancelling stops the running lookup and removes the dialog; without a
						// task, the cancel leaves nothing to clean up.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		MenuItem item;

		// The share action is forced onto the toolbar when enabled, and removed from the menu
		// otherwise.
		if (showShareAction) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and any spinner requested before
		// the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
	}

	/**
	 * The pending lookup is cancelled so its listener does not post a dialog for a destroyed
	 * screen.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the toolbar actions. ok stays true for handled items and is set to false for unknown
	 * ones, so those fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		Intent shareIntent;
		String shareText;

		boolean ok = true;
		switch (item.getItemId()) {
			default:
				ok = false;
				break;
			case R.id.share:
				shareText = "";

				// When the service has a current track, the share text is the service's
				// now-playing text (unless it is the "no track" string) followed by the item's
				// URI.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Otherwise the playlist's current item is used, formatted by buildShareText.
					shareText = buildShareText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appId));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Podcast_1609388189_baf9660ba7.this, audioService.getClass()));
				}
				break;
			case R.id.shuffle_mode_on:
				ok = false;
				break;
			case R.id.shuffle_mode_off:
				ok = false;
				break;
			case R.id.repeat_mode_single:
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
				} else {
					ok = false;
				}
				break;
			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
				} else {
					ok = false;
				}
				break;
			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
				} else {
					ok = false;
				}
				break;
			case R.id.goto_current_track:
				int playingIndex = -1;
				boolean isCurrentTracklist = false;
				if (playlist != null && audioService != null) {
					isCurrentTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
					playingIndex = playlist.getCurrentIndex();
				}
				// Going to the current track needs the service to hold this playlist with a valid
				// index; otherwise a toast explains that there is none.
				if (!isCurrentTracklist || playingIndex == -1) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else {
					intent = new Intent(this, Podcast_1609388189_baf9660ba7_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", playingIndex);
					Podcast_1609388189_baf9660ba7_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				break;

			case R.id.refresh:
				// The scroll position is saved before re-expanding, so restoreListPosition can
				// return to it when the new list arrives.
				savePlaybackPosition();
				expandPlaylistFromResources();

				getEventName();
				getActivityTitleForAnalytics();

				break;
		}

		return ok || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving here keeps the scroll position and playback state for the next start, even if the
		// process is ended while the screen is paused.
		savePlaybackPosition();

		retainingInstance = false;
	}

	/**
	 * Refreshes an info dialog from the saved fields on each show, or starts the lookup behind the
	 * progress dialog. Each of the five info sections hides its heading, rule and text when its
	 * value is empty.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SHOW_TRACK_INFO) {
			// The view is filled only while showingTrackInfo is true, which showTrackInfo and
			// state restore both set.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeadingLine = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingLine != null) artistHeadingLine.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingLine != null) artistHeadingLine.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}
				View albumHeadingLine = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingLine != null) albumHeadingLine.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingLine != null) albumHeadingLine.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}
				View yearHeadingLine = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingLine != null) yearHeadingLine.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingLine != null) yearHeadingLine.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingLine != null) shoutcastHeadingLine.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingLine != null) shoutcastHeadingLine.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingLine != null)
						descriptionHeadingLine.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the view has handled the new text,
							// so the saved offset from onSaveInstanceState is applied after
							// layout.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingLine != null)
						descriptionHeadingLine.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The item is read into a final local, so the listeners keep the right item even if
			// the field is cleared while they run.
			final AudioItem pendingItem = pendingAudioItem;
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					// A live stream is queried only when isNewBadHtml returns true for its URI;
					// otherwise the dialog is shown at once with no stream data.
					boolean newHtml = isNewBadHtml(pendingItem.uri);
					if (newHtml) {
						pendingAudioItem = pendingItem;
						StreamInfoTask2.DownloadListener listener =
								new StreamInfoTask2.DownloadListener() {
									@Override
									public void onResult(final DownloadResult result) {
										// The task's result is posted to the handler before
										// showTrackInfo, which posts once more to show the dialog.
										handler.post(new Runnable() {
											@Override
											public void run() {
												showTrackInfo(pendingItem, result);
											}
										});
									}
								};
						StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
						pendingTask = streamTask;
						String[] params = new String[1];
						params[0] = pendingItem.uri;
						streamTask.execute(params);
					} else /* !newHtml */ {
						showTrackInfo(pendingItem, DownloadResult.empty());
					}
				} else /* not a live stream */ {
					pendingAudioItem = pendingItem;
					// For items that are not live streams, the callback shows the dialog with
					// DownloadResult.empty(), so only the item's own title and description appear.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(pendingItem, DownloadResult.empty());
								}
							});
						}
					};
					// Assets are opened by file descriptor, with the playlist folder prefixed when
					// it is set. For example, folder "talks" and URI "a.mp3" open "talks/a.mp3".
					if (pendingItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						pendingTask = assetTask;
						try {
							String assetFilename = pendingItem.uri;
							if (playlist.folder != null && !"".equals(playlist.folder)) {
								assetFilename = playlist.folder + "/" + assetFilename;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetFilename);
							AssetFileDescriptor[] infoParams = new AssetFileDescriptor[1];
							infoParams[0] = afd;
							assetTask.execute(infoParams);
						} catch (IOException e) {
							// If the asset cannot be opened, no task runs; the dialog is still
							// shown with empty stream data, so the progress dialog does not stay
							// up.
							e.printStackTrace();
							pendingTask = null;
							pendingAudioItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(pendingItem, DownloadResult.empty());
									}
								});
							}
						}
					} else /* not an asset file */ {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						pendingTask = streamTask;
						String[] params = new String[1];
						params[0] = pendingItem.uri;
						streamTask.execute(params);
					}
				} // not a live stream
			} else /* pendingAudioItem == null */ {
				// With no pending item, such as after a lookup already finished, the progress
				// dialog is removed on the next main-thread turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean isCurrentTracklist = false;
			int playingIndex = -1;
			if (playlist != null && audioService != null) {
				isCurrentTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
				playingIndex = playlist.getCurrentIndex();
			}
			// Go-to-current-track is shown only under the same conditions that
			// onOptionsItemSelected checks for it.
			gotoItem.setVisible(isCurrentTracklist && playingIndex != -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage permission request using the position stored by handleStoragePermission.
	 * The pending fields are cleared afterwards for every request code, whether the permission was
	 * granted, denied or dismissed.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The position comes from the stored field, because the permission callback
					// carries only the request code.
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_SOUND_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_SOUND_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionRequestCode = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists refresh on return. Status EXPANDED triggers another expansion,
		// SAVED triggers a reload of a file under a day old, and any other status is left alone.
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Podcast_1609388189_baf9660ba7_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingInstance is set true here and false again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back, under the same names, including the
	 * "LastBad7Html" spelling.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a lookup runs; its presence tells onCreate that the
		// progress dialog was up.
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// the last value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// An autoplay still at -1 means it was used or never asked for, so a recreation does not
		// start a track again.
		outState.putInt("AutoPlayTrack", autoPlayTrack);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four local receivers. Each step is guarded by its flag
	 * or null field, so a second call without an onStop in between does nothing twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// playerType is read from PodcastPreferences on every start.
		playerType = PodcastPreferences.getPlayMode(this);

		// Bind to AudioService
		if (!serviceBound && !serviceBindRequested) {
			// The bind asks for auto-create but does not start the service, so the service lives
			// only while bound unless a later play request starts it.
			serviceBindRequested = true;
			Intent playIntent = new Intent("lk.buddhism.dharmadeshana.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("lk.buddhism.dharmadeshana.extra.PLAYER_TYPE", 2);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Start and bind to AudioCacheService
		if (!audioCacheBound && !audioCacheBinding) {
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			audioCacheBinding = true;
			Intent intent = new Intent("lk.buddhism.dharmadeshana.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, 65);
		} else if (audioCacheBound && audioCacheService != null) {
			// When the binding already exists, the cache files are reselected here, because the
			// connection callback does not run again.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadIfNotFound("Podcast_1609388189_baf9660ba7_cache.dat");
		}

		// Each receiver field is null exactly while it is unregistered; onStop clears the fields
		// after unregistering, which keeps registrations paired.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.DOWNLOADED");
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

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.SetRingtoneService.RINGTONE_SET");
			filter.addAction("lk.buddhism.dharmadeshana.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("lk.buddhism.dharmadeshana.Podcast_1609388189_baf9660ba7.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Undoes onStart in reverse concerns: it saves the playlist, cancels the sync task, unbinds
	 * both services, detaches the adapter's cache reference and unregisters every receiver.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when no save is already running, so two saves never write the
		// file at once.
		if (playlistExpandable && !Podcast_1609388189_baf9660ba7_PlaylistManager.isBusySaving(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when only a request was made is needed too, because bindService registers the
		// connection even before it connects.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter drops its cache service before the binding is released, so rows are not
		// drawn from a service this screen no longer holds.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService(null);
		}

		// The save request is made before the binding is dropped and the field cleared, so it
		// still receives the live service.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped; the receivers and the setStatusText method look them up
		// again later.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * A color of -1 leaves the stored toolbar color unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int darkColor) {
		if (color != -1) {
			toolbarColor = color;

		}
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dialog ids for the legacy showDialog API; onCreateDialog and onPrepareDialog both switch on
	 * them.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code used for the write-settings screen and checked in onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS = 50;

	/**
	 * Context-menu group ids; each pairs with a row position carried as the item id.
	 */
	private static final int MENU_AUDIO_CONTEXT_GROUP_SET_RINGTONE = 1;
	private static final int MENU_AUDIO_CONTEXT_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_AUDIO_CONTEXT_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_AUDIO_CONTEXT_GROUP_SHARE = 4;
	private static final int MENU_AUDIO_CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int MENU_AUDIO_CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_AUDIO_CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int MENU_AUDIO_CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_AUDIO_CONTEXT_GROUP_STREAM = 14;
	private static final int MENU_AUDIO_CONTEXT_GROUP_PLAY = 15;
	private static final int MENU_AUDIO_CONTEXT_GROUP_PAUSE = 16;
	private static final int MENU_AUDIO_CONTEXT_GROUP_STOP = 17;
	private static final int MENU_AUDIO_CONTEXT_GROUP_REWIND = 18;
	private static final int MENU_AUDIO_CONTEXT_GROUP_DELETE = 19;

	/**
	 * Created in onCreate; many methods assume it is non-null after that.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set by the cache connection and cleared in onStop; null means no binding yet, and callers
	 * fall back to started-service intents.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set when the playback binding connects and cleared in onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The list shown on screen. It is handed to the playback service with setPlaylist, and the
	 * connection callback may replace it with the service's own copy.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	/**
	 * Last status message, kept for state restore.
	 */
	private String statusText;
	/**
	 * The track-info dialog fields below are filled by showTrackInfo, read by onPrepareDialog and
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private AudioCacheContract cacheListener;
	/**
	 * On connect, it takes the service from the binder and settles which playlist object both
	 * sides use. It then runs a sync pass and any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			// successfully bound to the AudioService
			serviceBound = true;

			Playlist serviceList;

			if (playlist != null && audioService != null) {
				serviceList = audioService.getPlaylist();
				// A service with no playlist, or an empty one, adopts this screen's list.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(serviceList)) {
					// Prefer the playlist held by the service
					playlist = serviceList;
					// When both hold the same playlist, the service's copy replaces the local
					// field and the adapter's list, so the service's current index and state show
					// up here.
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// A new sync task runs on each connect, since the service's current item affects
				// cache states.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// Autoplay follows the same stop-or-paused-elsewhere rule as refreshAdapter and is
				// consumed either way.
				if (autoPlayTrack >= 0) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					// The first-track path plays index 0 without checking what the service is
					// doing.
					playTrackAt(0);
					playFirstTrack = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}

	};

	/**
	 * On connect, it selects the cache files, gives the service to the adapter and starts a sync
	 * pass; on disconnect, it detaches the adapter.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			// successfully bound to the AudioCacheService
			audioCacheBound = true;

			// The shared cache file is made current first, and this screen's own cache file is
			// loaded only if it is not already present; both loads raise LOADED broadcasts.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadIfNotFound("Podcast_1609388189_baf9660ba7_cache.dat");

			if (audioService != null && playlist != null) {
				// The player is reactivated only when it is already playing this playlist.
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag and listener are cleared here; the service field keeps its value
			// until onStop clears it.
			audioCacheBound = false;
			cacheListener = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(null);
			}
		}

	};

	// Toggles the visibility of the current time view
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run flips between visible and invisible, so repeated runs make the current time
			// blink; INVISIBLE keeps the label's space.
			if (timeCurrentView != null) {
				if (timeBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * The most recently started sync pass; onStop cancels it, and a new one replaces it on each
	 * binding and cache load.
	 */
	private CacheSyncTask cacheSyncTask;

	private int toolbarColor;

	/**
	 * Request codes shared by the permission requests and the switch statements in
	 * handleStoragePermission and onRequestPermissionsResult.
	 */
	private static final int SET_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;

	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;

	/**
	 * With these flags false, the ringtone, notification and alarm menu groups do nothing when
	 * selected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean timeBlinkVisible = false;

	/**
	 * Polls the service position into the seek bar and time label, and reschedules itself every
	 * 1000 ms while the service is playing. It stops once playback is not playing, and does
	 * nothing while the seek bar is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
						}
					} else {
						// A position of -1 means there is none; the bar gets that value and the
						// label shows "0:00" instead of a formatted time.
						seekBar.setProgress(seekPosition);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * -1 marks the app id as not yet resolved; onCreate fills it before any share needs it.
	 */
	int appId = -1;
}
