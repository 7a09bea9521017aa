package lk.buddhism.dharmadeshana;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page of a live stream: the stream URL resolved against "7.html". A page that
 * can't be fetched (-1) or isn't a status page (-3) is reported with the stream URL, then the empty result
 * follows.
 */
final class StreamInfoTask2 extends TrackInfoTask<String, DownloadResult> {

	/** Called on the main thread: onStatus only after a failure, then onResult, never with null. */
	interface DownloadListener {
		default void onStatus(String url, int code) {
		}

		void onResult(DownloadResult result);
	}

	private static final int CANNOT_FETCH = -1;
	private static final int NOT_STATUS_PAGE = -3;
	private static final int TIMEOUT_MS = 10000;

	private final DownloadListener listener;
	private String url;
	private int code;

	StreamInfoTask2(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected DownloadResult doInBackground(String... params) {
		url = params[0];
		String page;
		try {
			page = fetch(new URL(new URL(url), "7.html"));
		} catch (IOException e) {
			code = CANNOT_FETCH;
			return DownloadResult.empty();
		}
		// <html><body>current,status,peak,max,unique,bitrate,song title</body></html>; the title may hold commas.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			if (fields.length == 7) {
				return new DownloadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
			}
		} catch (NumberFormatException e) {
			// not a status line
		}
		code = NOT_STATUS_PAGE;
		return DownloadResult.empty();
	}

	private String fetch(URL statusUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
		try {
			// A v1 server sends its stream instead of the page to agents other than a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1 && !isCancelled()) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("ISO-8859-1");
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		if (code != 0) {
			listener.onStatus(url, code);
		}
		listener.onResult(result);
	}
}
