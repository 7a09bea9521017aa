/*
 * onStartCommand records cancel times on the caller's thread in a concurrent map, while
 * onHandleIntent handles the queued requests one at a time on the worker thread and checks that
 * map before, during and after each transfer. Bytes go to a .part file beside the target, which is
 * renamed onto the target only after a full, uncancelled read. send and sendProgress copy every
 * request extra into each broadcast.
 */
package lk.buddhism.dharmadeshana;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and reports through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that echo the request's extras. A CANCEL
 * is taken in onStartCommand, so it reaches the download that is running: it stops every download
 * of that URI requested before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "lk.buddhism.dharmadeshana.extra.";
	private static final String BROADCAST = "lk.buddhism.dharmadeshana.FileDownloader.broadcast.";

	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "lk.buddhism.dharmadeshana.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null)
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		// A cancel is queued too (and ignored there), so the service stops once the queue is done.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any intent with an action, including the queued CANCEL, is skipped here; only download
		// requests carry no action.
		if (intent == null || intent.getAction() != null)
			return;

		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
			send("ERROR", intent, "No file to download");
			return;
		}

		File file = new File(toPath);
		// A non-empty target counts as already downloaded unless OVERWRITE is set; a missing file
		// has length 0 and is fetched.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.length() > 0) {
			send("DOWNLOADED", intent, null);
			return;
		}

		// A request without TIMESTAMP uses 0, so any recorded cancel of its URI cancels it.
		long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		if (isCancelled(fromUri, requested)) {
			send("CANCELLED", intent, null);
			return;
		}
		File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				send("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}

			String contentType = connection.getContentType();
			// The media type is the Content-Type before any parameters, trimmed and lowercased:
			// "Audio/MPEG; charset=x" becomes "audio/mpeg" for the UNACCEPTABLE_MIME_TYPES check.
			String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				send("ERROR", intent, "Unacceptable content type " + mimeType);
				return;
			}

			send("DOWNLOADING", intent, null);

			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// as TOTAL_BYTES.
			long total = connection.getContentLength();
			long progress = 0;
			long lastReport = 0;
			byte[] buffer = new byte[8192];
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				int count;
				while ((count = in.read(buffer)) >= 0) {
					if (isCancelled(fromUri, requested))
						break;
					out.write(buffer, 0, count);
					progress += count;
					// Progress broadcasts are limited to one per 250 ms of uptime; lastReport
					// starts at 0, so the first chunk is reported at once on a device up longer
					// than that.
					if (SystemClock.uptimeMillis() - lastReport >= 250) {
						lastReport = SystemClock.uptimeMillis();
						sendProgress(intent, progress, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}

			// Checked again so that a cancel which broke the loop deletes the partial file instead
			// of renaming it onto the target.
			if (isCancelled(fromUri, requested)) {
				partFile.delete();
				send("CANCELLED", intent, null);
				return;
			}

			// A last progress report carries the full byte count, which the 250 ms limit may have
			// held back.
			sendProgress(intent, progress, total);
			if (!partFile.renameTo(file))
				throw new IOException("Cannot write " + toPath);
			send("DOWNLOADED", intent, null);
		} catch (IOException e) {
			partFile.delete();
			send("ERROR", intent, e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private boolean isCancelled(String fromUri, long requested) {
		Long cancelled = cancelTimes.get(fromUri);
		// With a cancel time of 1000, requests stamped 900 or 1000 are cancelled, while one
		// stamped 1001, asked for after the cancel, goes ahead.
		return cancelled != null && cancelled >= requested;
	}

	private void sendProgress(Intent request, long progress, long total) {
		Intent intent = new Intent(BROADCAST + "PROGRESS").putExtras(request);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
		intent.putExtra(EXTRA + "TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** Sends the broadcast with all the request's extras, and the error message if any. */
	private void send(String action, Intent request, String errorMessage) {
		Intent intent = new Intent(BROADCAST + action).putExtras(request);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (errorMessage != null)
			intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
