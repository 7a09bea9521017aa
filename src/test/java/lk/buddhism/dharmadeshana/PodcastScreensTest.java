/*
 * Runs once for each podcast named in dashboard_podcasts. Each test starts from Dashboard, follows
 * the intents it starts into the list, episode and preferences screens, and calls host.runServices
 * after every step so the services handle what the step asked. setUp clears the process-wide cache
 * indexes, registers the cache and audio services, and reads the expected titles from the
 * podcast's track_titles resource and from its feed.xml. The list is expected to hold the feed
 * episodes first, then two resource tracks: an asset at index episodes.size() and a live stream
 * after it. The helpers lay out the RecyclerView fully and read texts, counting a hidden view as
 * "".
 */
package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.text.format.Formatter;
import android.widget.SeekBar;
import java.io.File;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Every podcast of R.array.dashboard_podcasts, from the launcher through its list and episode screens, with the
 * podcast host stand-in running. Started services run as Android would run them; bound ones are the real instances.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {

	/** The launcher's podcasts: R.array.dashboard_podcasts, read from its file (parameters are made before Android is up). */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> podcasts() throws Exception {
		// The path is relative to the working directory, so tests must run from the module folder.
		String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), StandardCharsets.UTF_8);
		// DOTALL lets the lazy group span lines, and it ends at the first closing tag after the
		// array's name. If the array isn't found, group(1) throws.
		Matcher array = Pattern.compile("\"dashboard_podcasts\">(.*?)</string-array>", Pattern.DOTALL).matcher(xml);
		array.find();
		List<Object[]> podcasts = new ArrayList<>();
		// Only items made of word characters match; each one becomes a single parameter, which
		// "{0}" puts into the test name.
		for (Matcher item = Pattern.compile("<item>(\\w+)</item>").matcher(array.group(1)); item.find(); ) {
			podcasts.add(new Object[] {item.group(1)});
		}
		return podcasts;
	}

	private final String podcast;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Activity list;
	/**
	 * The podcast's track_titles resource array; indexes 1 and 2 are the titles of the asset and
	 * the live stream rows.
	 */
	private List<String> titles;
	/**
	 * Titles of the feed's items, in feed order, matching the first rows of the list.
	 */
	private List<String> episodes = new ArrayList<>();

	public PodcastScreensTest(String podcast) {
		this.podcast = podcast;
	}

	@Before
	public void setUp() throws Exception {
		// After its first call in a run, start returns at once, so every parameterised test shares
		// one host.
		PodcastHostProcess.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source the player opens stands for a talk of 1:02:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3725000, 0));
		// AsyncTasks run on the calling thread, so their results are in place when runServices
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The cache indexes are kept process-wide: those of an earlier test are dropped.
		AudioCacheService.putCache("audio_cache.dat", null);
		// Both the shared index and the podcast's own index are cleared.
		AudioCacheService.putCache(podcast + "_cache.dat", null);
		// Services are registered before any screen opens, so the screens bind to these instances.
		cacheService = (AudioCacheService) host.service(AudioCacheService.class.getName());
		audioService = (AudioService) host.service(AudioService.class.getName());
		// The array is looked up by name; if the podcast has none, getIdentifier gives 0 and
		// getStringArray throws.
		titles = Arrays.asList(app.getResources().getStringArray(app.getResources().getIdentifier(podcast + "_track_titles", "array", app.getPackageName())));
		// This is the same file the host serves, since the host is started on
		// stubs/podcast-host/files.
		String feed = new String(Files.readAllBytes(Paths.get("stubs/podcast-host/files/" + podcast + "/feed.xml")), StandardCharsets.UTF_8);
		// Only a title that directly follows an item tag matches, so the channel's own title is
		// left out; a title has to be on one line.
		for (Matcher title = Pattern.compile("<item>\\s*<title>(.*?)</title>").matcher(feed); title.find(); ) {
			episodes.add(title.group(1));
		}
	}

	/** Taps the podcast on the launcher: its list screen opens. */
	private void launch() throws Exception {
		Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView podcasts = dashboard.findViewById(R.id.podcasts);
		// The click position is the podcast's index in dashboard_podcasts, so the dashboard shows
		// the same order as the array.
		podcasts.performItemClick(null, Arrays.asList(app.getResources().getStringArray(R.array.dashboard_podcasts)).indexOf(podcast), 0);
		// getNextStartedActivity takes the intent off the queue, so each started screen can be
		// opened only once.
		list = open(shadowOf(dashboard).getNextStartedActivity());
	}

	private Activity open(Intent intent) throws Exception {
		// Fails here, with a clear message, when the last step started no activity.
		assertNotNull(intent);
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		// Runs whatever binds and starts the new screen's creation asked for.
		host.runServices();
		return activity;
	}

	/** The list's rows, laid out. */
	private List<View> rows() throws Exception {
		// Running services first lets pending playback and cache changes reach the rows before
		// they are read.
		host.runServices();
		RecyclerView recycler = list.findViewById(R.id.recycler);
		// 4000 px tall means every row is laid out, so getChildCount counts all rows and not only
		// the ones on screen.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 4000);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			rows.add(recycler.getChildAt(i));
		}
		return rows;
	}

	private static String text(View root, int id) {
		TextView view = root.findViewById(id);
		// A hidden view reads as "", so a status of "" means no status is shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private String status(int row) throws Exception {
		return text(rows().get(row), R.id.status_text);
	}

	/** Long-presses the view and picks the context menu entry with that title. */
	private void choose(Activity activity, View view, int title) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		view.createContextMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++) {
			// Keeps the last entry whose title equals the string, so a missing entry leaves item
			// null, and the assertion below names it.
			item = app.getString(title).equals(menu.getItem(i).getTitle().toString()) ? menu.getItem(i) : item;
		}
		assertNotNull(app.getString(title), item);
		activity.onContextItemSelected(item);
		host.runServices();
	}

	private void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		host.runServices();
	}

	private void menu(Activity activity, int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		host.runServices();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private AudioItem item(int row) {
		// Reads the row's item from the list adapter rather than from a view, so URIs can be
		// compared.
		return ((PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(row);
	}

	/** Taps a row: its episode screen opens. */
	private Activity episode(int row) throws Exception {
		rows().get(row).performClick();
		return open(shadowOf(list).getNextStartedActivity());
	}

	/** Picks a list entry the way its context menu item would: group is the action, the item id the row. */
	private void select(int group, int row) throws Exception {
		list.onContextItemSelected(new ContextMenuBuilder(list).add(group, row, 0, ""));
		host.runServices();
	}

	private Intent sharedBy(Activity activity) throws Exception {
		menu(activity, R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		// The share intent is ACTION_SEND itself, not wrapped in a chooser.
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share;
	}

	/** Asks for the track info of a row. Robolectric prepares a managed dialog only as it creates it: the info dialog is dropped first. */
	private void trackInfo(int row) throws Exception {
		list.removeDialog(2);
		// Group 6 is the track info action.
		select(6, row);
	}

	/** The text of the track info dialog's view. */
	private static String info(int id) {
		// The search is limited to the dialog's scroll view.
		return text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), id);
	}

	@Test
	public void theListShowsTheExpandedPlaylistAndControlsPlayback() throws Exception {
		launch();
		List<View> rows = rows();
		// For example, 3 feed episodes give 5 rows: rows 0 to 2 are episodes, row 3 has track
		// title 1 and row 4 track title 2.
		assertEquals(episodes.size() + 2, rows.size());
		for (int i = 0; i < episodes.size(); i++) {
			assertEquals(episodes.get(i), text(rows.get(i), R.id.title_text));
		}
		assertEquals(titles.get(1), text(rows.get(episodes.size()), R.id.title_text));
		assertEquals(titles.get(2), text(rows.get(episodes.size() + 1), R.id.title_text));
		// Play on the freshly launched list starts the first track.
		click(list, R.id.play);
		// Play on the freshly launched list puts "streaming" on row 0.
		assertEquals(app.getString(R.string.cache_state_streaming), status(0));

		choose(list, rows.get(0), R.string.audio_context_menu_stream);
		assertTrue(audioService.isPlaying());
		assertEquals(app.getString(R.string.cache_state_streaming), status(0));
		click(list, R.id.pause);
		assertEquals(app.getString(R.string.cache_state_paused), status(0));
		click(list, R.id.play);
		assertEquals(app.getString(R.string.cache_state_streaming), status(0));
		// Next moves the status from row 0 to row 1 and clears row 0.
		click(list, R.id.next);
		assertEquals("", status(0));
		assertEquals(app.getString(R.string.cache_state_streaming), status(1));
		click(list, R.id.prev);
		assertEquals(app.getString(R.string.cache_state_streaming), status(0));
		// Stop clears the status, and the service reports stopped.
		click(list, R.id.stop);
		assertEquals("", status(0));
		assertTrue(audioService.isStopped());

		// Row episodes.size() is the asset, which plays from a local file and so shows "playing",
		// not "streaming".
		choose(list, rows().get(episodes.size()), R.string.audio_context_menu_play);
		assertEquals(app.getString(R.string.cache_state_playing), status(episodes.size()));
		assertTrue(audioService.isPlayingLocalFile());
	}

	@Test
	public void theEpisodeScreenPlaysSeeksAndPausesAndTheListGoesToItAndShares() throws Exception {
		launch();
		menu(list, R.id.goto_current_track);
		// Nothing has played yet, so going to the current track only raises a toast.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		Activity episode = episode(0);
		assertEquals(episodes.get(0), text(episode, R.id.title_text));
		// The position is 1-based: row 0 of episodes.size()+2 rows.
		assertEquals(app.getString(R.string.x_of_y, 1, episodes.size() + 2), text(episode, R.id.track_text));
		click(episode, R.id.play);
		assertTrue(audioService.isStreaming());
		assertEquals(0, audioService.trackIndex);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(app.getString(R.string.cache_state_playing), text(episode, R.id.status_text));
		// The reported length of 3725000 ms shows with hours as 1:02:05.
		assertEquals("1:02:05", text(episode, R.id.time_total));
		// The header and the controls take the toolbar's colour, with texts that read on it.
		for (int[] part : new int[][] {{R.id.episode_header, R.id.title_text}, {R.id.episode_header, R.id.date_text}, {R.id.music_controls, R.id.status_text}}) {
			int background = ((ColorDrawable) episode.findViewById(part[0]).getBackground()).getColor();
			double contrast = ColorUtils.calculateContrast(((TextView) episode.findViewById(part[1])).getCurrentTextColor(), background);
			// 4.5:1 is the WCAG AA minimum contrast for normal text.
			assertTrue("contrast " + contrast, contrast >= 4.5);
		}

		click(episode, R.id.pause);
		assertTrue(audioService.isPaused());
		assertEquals(app.getString(R.string.cache_state_paused), text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		SeekBar seekBar = episode.findViewById(R.id.seekbar);
		// Calls the listener directly, with fromUser true, at 30000 ms; running services applies
		// the seek, and 30000 ms shows as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.runServices();
		assertEquals(30000, audioService.getPosition());
		assertEquals("0:30", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
		String text = sharedBy(episode).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text names the episode and carries its URI.
		assertTrue(text, text.contains(episodes.get(0)) && text.contains(item(0).uri));

		menu(list, R.id.goto_current_track);
		// Once row 0 has played, going to the current track opens the episode screen for track 0.
		assertEquals(0, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
		text = sharedBy(list).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(episodes.get(0)) && text.contains(item(0).uri));
	}

	@Test
	public void episodesDownloadWithProgressCancelDeleteAndDownloadAndPlay() throws Exception {
		launch();
		final Activity episode = episode(0);
		final List<String> shown = new ArrayList<>();
		IntentFilter progress = new IntentFilter("lk.buddhism.dharmadeshana.FileDownloader.broadcast.PROGRESS");
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		// Records the episode's status text each time a download progress broadcast arrives, so
		// the last entry is the text shown at the final progress step.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(text(episode, R.id.status_text));
			}
		}, progress);
		String uri = item(0).uri;
		menu(episode, R.id.download);
		File file = new File(cacheService.getFilePath(uri));
		String size = Formatter.formatFileSize(app, file.length());
		// Both sizes equal the downloaded file's length, so the last progress text shows the
		// download as complete.
		assertEquals(app.getString(R.string.downloading_x_of_y_bytesize, size, size), shown.get(shown.size() - 1));
		assertEquals(app.getString(R.string.cache_state_downloaded), text(episode, R.id.status_text));
		assertTrue(cacheService.hasFile(uri));
		assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());

		menu(episode, R.id.delete);
		assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(!file.exists() && !cacheService.hasFile(uri));

		// No services run between the two clicks, so both requests are pending together; the end
		// state is cancelled, with no file written.
		shadowOf(episode).clickMenuItem(R.id.download);
		shadowOf(episode).clickMenuItem(R.id.cancel_download);
		host.runServices();
		assertEquals(app.getString(R.string.cache_state_cancelled), text(episode, R.id.status_text));
		assertTrue(!file.exists());

		// Download-and-play on row 1 caches the file, then plays that local copy at track index 1.
		choose(list, rows().get(1), R.string.audio_context_menu_download_and_play);
		assertTrue(cacheService.hasFile(item(1).uri));
		assertTrue(audioService.isPlayingLocalFile() && audioService.isPlaying());
		assertEquals(1, audioService.trackIndex);
		assertEquals(app.getString(R.string.cache_state_playing), status(1));
	}

	@Test
	public void trackInfoOfAnAssetAnEpisodeAndTheLiveStreamAndSetAsRingtone() throws Exception {
		launch();
		// The first resource row, the asset; asset + 1 is the live stream.
		int asset = episodes.size();
		// The tracks carry their own titles as tags; an asset's file descriptor is known to the retriever as "asset".
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, titles.get(1));
		// Keyed by the URI with an empty header map, so it matches a data source that is set with
		// headers.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(0).uri, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_TITLE, episodes.get(0));
		trackInfo(asset);
		assertEquals(titles.get(1), info(R.id.title_text));
		assertEquals(item(asset).description, info(R.id.description_text));
		trackInfo(asset + 1);
		// Checked with startsWith, because the stream's title text may carry more after it.
		assertTrue(info(R.id.title_text).startsWith(titles.get(2)));
		assertTrue(info(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
		// The stream's status is not carried over to the next track's info.
		trackInfo(0);
		assertEquals(episodes.get(0), info(R.id.title_text));
		assertEquals("", info(R.id.shoutcast_text));

		// The podcasts ship with the set-as-sound entries turned off: the test turns them on.
		for (Field field : list.getClass().getDeclaredFields()) {
			// Only fields declared on the list's own class are looked at; every boolean whose name
			// contains "ringtone" in any case is set true.
			if (field.getType() == boolean.class && field.getName().toLowerCase().contains("ringtone")) {
				field.setAccessible(true);
				field.setBoolean(list, true);
			}
		}
		// Group 1 on the asset is set-as-ringtone; it first asks for storage permission.
		select(1, asset);
		String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		assertEquals(storage, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(storage);
		// Request code 1 is delivered as granted, which lets the ringtone step go on.
		list.onRequestPermissionsResult(1, new String[] {storage}, new int[] {PackageManager.PERMISSION_GRANTED});
		host.runServices();
		// The first insert is the media store entry for the asset, named after its file and marked
		// as a ringtone.
		ContentValues entry = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(new File(item(asset).uri).getName(), entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals(true, entry.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertTrue(String.valueOf(ringtone), ringtone.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
		// The live stream can't be a ringtone, so a toast explains this.
		select(1, asset + 1);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshRepeatAndThePlayModeOfThePreferences() throws Exception {
		launch();
		choose(list, rows().get(0), R.string.audio_context_menu_stream);
		Playlist before = audioService.getPlaylist();
		menu(list, R.id.refresh);
		assertEquals(episodes.size() + 2, rows().size());
		// Refresh replaces the service's playlist object, yet the row count stays the same and row
		// 0 keeps streaming.
		assertTrue(before != audioService.getPlaylist());
		assertEquals(app.getString(R.string.cache_state_streaming), status(0));

		// The first click from OFF goes to ONE_TRACK and toasts that the current song repeats.
		click(list, R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
		menu(list, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
		menu(list, R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, audioService.getPlaylist().repeatMode);
		// The indicator cycles from off through one track and all tracks back to off.
		click(list, R.id.indicator_repeat);
		click(list, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
		click(list, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, audioService.getPlaylist().repeatMode);
		click(list, R.id.stop);

		menu(list, R.id.preferences);
		Activity preferences = open(shadowOf(list).getNextStartedActivity());
		// Download play mode makes Play on an episode screen cache the track without starting the
		// player, as the next checks show.
		click(preferences, R.id.play_mode_download);
		Activity episode = episode(1);
		click(episode, R.id.play);
		assertTrue(cacheService.hasFile(item(1).uri));
		assertTrue(audioService.isStopped());
	}

	@Test
	public void aMissingFeedLeavesTheListUsableUntilARefreshFindsIt() throws Exception {
		File feed = new File("stubs/podcast-host/files/" + podcast + "/feed.xml");
		File away = new File(feed.getPath() + ".away");
		// Renaming the feed makes the host unable to serve it; renameTo returns false on failure,
		// so the assertion stops the test early.
		assertTrue(feed.renameTo(away));
		try {
			launch();
		} finally {
			// Restored in finally, so the feed is back even if launch throws, and later tests and
			// the refresh below find it.
			away.renameTo(feed);
		}
		assertEquals(0, rows().size());
		// Mode 0 is MODE_PRIVATE; a failed expand is recorded under "STATUS" as ERROR_EXPANDING.
		assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), app.getSharedPreferences("lk.buddhism.dharmadeshana." + podcast + ".PlaylistManager", 0)
				.getString("STATUS", null));
		click(list, R.id.next);
		// With no playlist, Next only raises the error toast.
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		menu(list, R.id.refresh);
		assertEquals(episodes.size() + 2, rows().size());
	}
}
