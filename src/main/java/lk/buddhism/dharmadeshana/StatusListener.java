package lk.buddhism.dharmadeshana;

/** Told whenever an item of an AudioCacheMap changes. */
public interface StatusListener {

	void onStatusChanged(String uri, CacheItem.CacheState status);
}
