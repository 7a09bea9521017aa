package lk.buddhism.dharmadeshana;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file (http or https URL), a local path or a file: URI.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	StreamInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		String location = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (location.startsWith("http:") || location.startsWith("https:")) {
				retriever.setDataSource(location, new HashMap<String, String>());
			} else {
				retriever.setDataSource(location.startsWith("file:") ? Uri.parse(location).getPath() : location);
			}
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return new TrackInfo(null, null, null, null);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
