/*
 * Drives AudioCacheService under Robolectric against a local podcast host. Each test makes a
 * request through the bound service, runs the FileDownloader, AudioCacheSaver or AudioCacheLoader
 * it started by hand, and polls the service until the expected state appears. setUp marks external
 * storage as mounted and collects the cache's ERROR broadcasts in broadcasts, which tearDown
 * stops. No service starts on its own here, so a test must call run after each request that starts
 * one.
 */
package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import lk.buddhism.dharmadeshana.CacheItem.CacheState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String EPISODE = PodcastHostProcess.URL + "audio/episode-1.mp3";
	private static final String EXTRA = "lk.buddhism.dharmadeshana.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		PodcastHostProcess.start();
		// StorageUtils accepts only MEDIA_MOUNTED, and that check comes before a download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter("lk.buddhism.dharmadeshana.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = bind(controller);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
	}

	/** Binds as the screens do: the binder hands back the service. */
	private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
		// The controller holds the service, so the binder's weak reference still resolves.
		return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
	}

	/** Runs the next started service of that type, as the system would. */
	private <T extends Service> T run(Class<T> type) {
		// Started intents are taken in order; any meant for another service class is dropped while
		// searching, so a later run will not find it.
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
		assertNotNull(type.getName(), intent);
		// Flags 0 and start id 1, as for a first start.
		return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Polls for at most 400 × 25 ms, about 10 seconds. Idling the main looper between checks
		// lets posted callbacks and local broadcasts run. The assert after the loop fails the test
		// on a timeout.
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	private void awaitState(final String uri, final CacheState state) throws Exception {
		await(() -> service.getStatus(uri) == state);
	}

	private Intent last(String action) {
		// Searches newest first and matches the action by suffix, so the latest matching broadcast
		// wins.
		for (int i = broadcasts.size() - 1; i >= 0; i--)
			if (broadcasts.get(i).getAction().endsWith(action))
				return broadcasts.get(i);
		return null;
	}

	@Test
	public void anHtmlAnswerOrAMissingFileEndsInError() throws Exception {
		for (String uri : new String[] {PodcastHostProcess.URL + "audio/page.html", PodcastHostProcess.URL + "audio/missing.mp3"}) {
			// Clearing first means last can only find the broadcast for this uri.
			broadcasts.clear();
			service.requestDownload(uri, false);
			run(FileDownloader.class);
			awaitState(uri, CacheState.ERROR);
			assertFalse(service.hasFile(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
			// Both an HTML page and a missing file must end in ERROR, leave no file, and carry a
			// non-empty ERROR_MESSAGE.
			assertFalse(last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
		}
	}

	@Test
	public void aFileAlreadyInTheCacheIsReusedAndLeavesNoDownloadNotification() throws Exception {
		service.requestDownload(EPISODE, false);
		run(FileDownloader.class);
		awaitState(EPISODE, CacheState.DOWNLOADED);
		// The second request finds the downloaded file, returns true and goes straight to READY
		// without running FileDownloader again.
		assertTrue(service.requestDownload(EPISODE, false));
		assertEquals(CacheState.READY, service.getStatus(EPISODE));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// A host that sends its audio slowly, so the download is still running when it is cancelled.
		final ServerSocket host = new ServerSocket(0);
		new Thread(() -> {
			try (Socket socket = host.accept(); OutputStream out = socket.getOutputStream()) {
				// 1,000,000 bytes sent in 100-byte writes every 10 ms takes about 100 seconds, far
				// longer than the test runs.
				out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 1000000\r\n\r\n".getBytes());
				for (int i = 0; i < 10000; i++) {
					out.write(new byte[100]);
					out.flush();
					Thread.sleep(10);
				}
			} catch (Exception e) {
				// the downloader hung up
			}
		}).start();
		String uri = "http://localhost:" + host.getLocalPort() + "/slow.mp3";
		service.requestDownload(uri, false);
		FileDownloader downloader = run(FileDownloader.class);
		awaitState(uri, CacheState.DOWNLOADING);
		service.cancelDownload(uri);
		// The intent queued by cancelDownload goes to the same running downloader, with start id
		// 2.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		awaitState(uri, CacheState.CANCELLED);
		assertFalse(new File(service.getFilePath(uri)).exists());
		// Neither the target file nor its .part companion may remain after the cancel.
		assertFalse(new File(service.getFilePath(uri) + ".part").exists());
		host.close();
	}

	@Test
	public void theSavedIndexLoadsAgainWithTheItem() throws Exception {
		service.switchTo("test_cache.dat");
		service.setKeep(EPISODE, true);
		service.setProgressWithStatus(EPISODE, 1234, CacheState.PAUSED);
		AudioCacheService.requestSave(app, service);
		run(AudioCacheSaver.class);
		// The saved file is polled until it has bytes, and only then is the service destroyed.
		await(() -> app.getFileStreamPath("test_cache.dat").length() > 0);
		controller.destroy();
		// Clearing the shared cache under that name keeps the new service from reusing the map
		// still in memory.
		AudioCacheService.putCache("test_cache.dat", null);

		controller = Robolectric.buildService(AudioCacheService.class).create();
		final AudioCacheService loaded = bind(controller);
		loaded.switchTo("test_cache.dat");
		run(AudioCacheLoader.class);
		// Progress, the PAUSED state and the cached flag must all survive the round trip through
		// the file.
		await(() -> loaded.getProgress(EPISODE) == 1234);
		assertEquals(CacheState.PAUSED, loaded.getStatus(EPISODE));
		assertTrue(loaded.isCached(EPISODE));
	}
}
