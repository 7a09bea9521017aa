package lk.buddhism.dharmadeshana;

/** The read-only view of the download cache that the playlist rows draw from. */
public interface AudioCacheContract {

	int getProgress(String uri);

	CacheItem.CacheState getStatus(String uri);

	boolean hasFile(String uri);
}
