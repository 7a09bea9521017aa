package lk.buddhism.dharmadeshana;

/**
 * Receives the tags read by a StreamInfoTask or an AssetInfoTask, on the main thread.
 */
interface TrackInfoCallback {
	/** info is never null; a field is null where the file has no such tag or can't be read. */
	void onTrackInfo(TrackInfo info);
}
