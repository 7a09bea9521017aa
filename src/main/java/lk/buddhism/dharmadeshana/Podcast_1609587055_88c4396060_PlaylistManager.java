/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * volatile field and in private shared preferences, so the static helpers such as readStatus let
 * other components ask whether loading, expanding or saving is under way. A successful load or
 * expand replaces the static currentPlaylist, and a later expand or save reads it, so an expand or
 * save needs an earlier load or a setCurrentPlaylist call. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the live loader or expander so the worker stops
 * after its current step.
 */
package lk.buddhism.dharmadeshana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import lk.buddhism.dharmadeshana.Playlist.PlaylistExpander;
import lk.buddhism.dharmadeshana.Playlist.PlaylistLoader;
import lk.buddhism.dharmadeshana.Playlist.PlaylistLoader.LoaderState;

public class Podcast_1609587055_88c4396060_PlaylistManager extends IntentService
{
	/**
	 * Shared by the action and broadcast names; the extras use a different prefix, so the two sets
	 * must not be mixed up.
	 */
	public static final String ACTION_PREFIX =
		"lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_MAX_AGE_MILLISECONDS = "lk.buddhism.dharmadeshana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "lk.buddhism.dharmadeshana.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "lk.buddhism.dharmadeshana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "lk.buddhism.dharmadeshana.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Name of the preferences file that holds the status; saveStatus and readStatus must use the
	 * same name and key.
	 */
	private static final String PLAYLIST_MANAGER_KEY = "lk.buddhism.dharmadeshana.Podcast_1609587055_88c4396060.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Applies only when a load intent has no max-age extra; createLoadIntent sends 0, which turns
	 * the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so it outlives each short-lived service instance; load and expand replace it only on
	 * success, so a failed request keeps the previous playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing clears it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Gives UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus reply = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PLAYLIST_MANAGER_KEY, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_KEY))
			reply = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return reply;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so a saved copy is accepted
	 * however old its timestamp is.
	 */
	static Intent createLoadIntent(Context ctxt, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctxt, Podcast_1609587055_88c4396060_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{ return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist)
	{ currentPlaylist = playlist; }

	static boolean isExpanding(ContextWrapper context)
	{ return readStatus(context) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix()
	{ return ACTION_PREFIX; }

	public Podcast_1609587055_88c4396060_PlaylistManager()
	{ super("Podcast_1609587055_88c4396060_PlaylistManager"); }

	/**
	 * Sends the current status field, so callers set the error status first; a null filename or id
	 * is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns null on any failure, leaving the reason in status: ERROR_LOADING, STALE or
	 * NOT_FOUND; a cancelled load leaves the LOADING status set by the caller. With maxAge one day
	 * (86,400,000 ms) and a file stamped two days earlier, age is 172,800,000, above maxAge, so
	 * the result is STALE; a stamp later than now gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist reply = null;
		loader = new PlaylistLoader();
		if(loader == null)
			return reply;
		try
		{
			// Taken before the load, so the age is measured from when the request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if(loader.isCancelled() || loader.hasFailed())
				return reply;
			long age = now - loader.timestamp;
			if(maxAge > 0L && (age < 0L || age > maxAge))
			{
				setStatus(PlaylistStatus.STALE);
				return reply;
			}
			reply = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist before onHandleIntent sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(reply);
		}
		catch(FileNotFoundException e)
		{ setStatus(PlaylistStatus.NOT_FOUND); }
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return reply;
	}

	/**
	 * A null playlist, null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if(loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{ e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs =
			getSharedPreferences(PLAYLIST_MANAGER_KEY, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here so that the field and the stored copy match.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent, so the broadcaster is set before any broadcast
		// is sent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is used only when the extra is missing entirely.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MS);
			if(filename != null && ! "".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the load returns; a cancelled loader also yields a null playlist,
				// and this check turns that into CANCELLED_LOADING rather than a not-loaded
				// broadcast.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null)
				{
					if(playlist != null)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}
				}
				else
				{
					// status at this point tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if(playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			Playlist locallyExpandedPlaylist = null;
			Resources res = null;
			// Each id must name a string-array resource, because getStringArray throws
			// Resources.NotFoundException for an unknown id such as the default 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename forces no save; a missing (null) filename keeps the flag, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = ("".equals(filename))? false:
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if(playlist != null)
			{
				res = getResources();
				if(res != null)
				{
					// Kept in a field so that onStartCommand or onDestroy can cancel it while
					// expand is running.
					expander = new PlaylistExpander(playlist.id, playlist.title);
					if(expander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// The expanded playlist inherits these metadata fields from the loaded
						// one.
						expander.author = playlist.author;
						expander.copyright = playlist.copyright;
						expander.category = playlist.category;
						expander.language = playlist.language;
						locallyExpandedPlaylist =
							expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after expand returns, so a cancel that arrives during expansion discards its
			// result.
			if(expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(locallyExpandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, then currentPlaylist is replaced and the expanded
				// broadcast sent.
				AudioService.onPlaylistExpanded(locallyExpandedPlaylist);
				if(locallyExpandedPlaylist != null)
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = locallyExpandedPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, locallyExpandedPlaylist.id);
					broadcaster.sendBroadcast(i);
				}
				// The save runs on the same worker thread, so its saved or error broadcast always
				// follows the expanded broadcast.
				if(saveAfterExpanding)
					savePlaylist(locallyExpandedPlaylist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again itself when its inputs are valid, or ERROR_SAVING
			// when they are not.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// Ignore. Handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which cancels anything still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while SAVING so that a save in progress is not cut short; pending
		// or running loads are cancelled.
		if(status != PlaylistStatus.SAVING && loader != null &&
		   (loader.isPending() || loader.isRunning()))
			loader.state = LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
}
