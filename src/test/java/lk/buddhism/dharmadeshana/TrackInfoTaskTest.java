/*
 * Robolectric tests that run the stream-info and asset-info tasks after starting
 * PodcastHostProcess, with media tags supplied through ShadowMediaMetadataRetriever. Every
 * listener and callback call is written as a string into one shared list, and each test compares
 * the whole list, in call order, against the expected sequence.
 */
package lk.buddhism.dharmadeshana;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * Holds status codes, results and tags in the order they arrive; JUnit builds a new instance
	 * for each test, so each test starts with an empty list.
	 */
	private final List<Object> heard = new ArrayList<>();
	private final StreamInfoTask2.DownloadListener status = new StreamInfoTask2.DownloadListener() {
		@Override
		public void onStatus(String url, int code) {
			heard.add(url + " " + code);
		}

		@Override
		public void onResult(DownloadResult r) {
			// Compared by identity, so only the very instance returned by DownloadResult.empty()
			// is written as "empty".
			heard.add(r == DownloadResult.empty() ? "empty" : r.currentListeners + "," + r.online + ","
					+ r.peakListeners + "," + r.maxListeners + "," + r.uniqueListeners + "," + r.bitrate + "," + r.getSongTitle());
		}
	};
	private final TrackInfoCallback tags = info -> heard.add(info.title + "/" + info.artist + "/" + info.album + "/" + info.year);

	/**
	 * Waits up to 20 seconds for the background work, then idles the main looper so that callbacks
	 * posted to the main thread have run before any assertion.
	 */
	private void run(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageIsParsedAndAnyOtherPageEndsInTheEmptyResult() throws Exception {
		PodcastHostProcess.start();
		for (String url : new String[] {"http://localhost:8089/Podcast_1609388189_baf9660ba7/live",
				"http://localhost:8089/audio/page.html", "http://localhost:1/live"}) {
			run(new StreamInfoTask2(status).execute(url));
		}
		// The status page yields one parsed result, while the HTML page and the closed port each
		// report a code and then the empty result.
		assertEquals(Arrays.asList("12,1,20,100,9,128,Song title",
				"http://localhost:8089/audio/page.html -3", "empty", "http://localhost:1/live -1", "empty"), heard);
	}

	@Test
	public void tagsAreReadFromFilesAndAssets() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		String remote = "http://localhost:8089/audio/episode-1.mp3";
		// Closing a ParcelFileDescriptor needs java.io opened to Robolectric, which the build does not do.
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()) {
			@Override
			public void close() {
			}
		};
		FileDescriptor fd = afd.getFileDescriptor();
		// The shadow matches metadata by an equal data source, so these are a plain path, a URL
		// with empty headers, and a descriptor with offset 0 and the file's length.
		DataSource[] sources = {DataSource.toDataSource(file.getPath()),
				DataSource.toDataSource(remote, new HashMap<String, String>()), DataSource.toDataSource(fd, 0, file.length())};
		for (int i = 0; i < 3; i++) {
			ShadowMediaMetadataRetriever.addMetadata(sources[i], METADATA_KEY_TITLE, "Title " + i);
			ShadowMediaMetadataRetriever.addMetadata(sources[i], METADATA_KEY_ARTIST, "Artist");
			ShadowMediaMetadataRetriever.addMetadata(sources[i], METADATA_KEY_ALBUM, "Album");
		}
		// Only the file source gets a year, so the other two expected strings end in null.
		ShadowMediaMetadataRetriever.addMetadata(sources[0], METADATA_KEY_YEAR, "2020");
		run(new StreamInfoTask(tags).execute("file://" + file.getPath()));
		run(new StreamInfoTask(tags).execute(remote));
		run(new AssetInfoTask(tags).execute(afd));
		assertEquals(Arrays.asList("Title 0/Artist/Album/2020", "Title 1/Artist/Album/null", "Title 2/Artist/Album/null"), heard);
	}
}
