package lk.buddhism.dharmadeshana;

import android.content.Context;

/**
 * One entry of the download cache: the state of a URI, its playback position and, once downloaded,
 * the name of its file in the cache directory.
 */
public class CacheItem {

	public enum CacheState {
		NONE(0),
		QUEUED(R.string.cache_state_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.cache_state_downloaded),
		CANCELLED(R.string.cache_state_cancelled),
		ERROR(R.string.cache_state_error),
		READY(0),
		PLAYING(R.string.cache_state_playing),
		STREAMING(R.string.cache_state_streaming),
		PAUSED(R.string.cache_state_paused),
		STOPPED(0);

		private final int labelId;

		CacheState(int labelId) {
			this.labelId = labelId;
		}

		/** The status text shown for this state; empty for NONE, READY and STOPPED. */
		public String getLabel(Context context) {
			return labelId != 0 ? context.getString(labelId) : "";
		}
	}

	/** The file was downloaded and is kept in the cache. */
	public boolean keep;

	/** The name of the cached file, resolved against the cache directory. */
	public String fileName;

	public CacheState state = CacheState.NONE;

	/** The saved playback position in milliseconds; -1 when none. */
	public int progress = -1;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
