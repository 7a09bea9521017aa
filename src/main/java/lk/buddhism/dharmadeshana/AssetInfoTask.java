/*
 * Reads the tags of an asset given as a file descriptor: doInBackground builds a TrackInfo from
 * it, and onPostExecute hands that TrackInfo to the callback set at construction.
 */
package lk.buddhism.dharmadeshana;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset, then closes its descriptor.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length limit reading to the asset's own bytes within the descriptor's
			// file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return new TrackInfo(null, null, null, null);
		} finally {
			// Both cleanups run in finally, so the retriever is released and the descriptor closed
			// on success and failure alike.
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
			try {
				afd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
