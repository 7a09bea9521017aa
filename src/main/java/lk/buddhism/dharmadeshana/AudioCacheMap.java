package lk.buddhism.dharmadeshana;

import android.net.Uri;
import android.os.Environment;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The download cache index: CacheItems by URI, at most maxSize of them. The least recently used
 * item goes first when the map is full, and its file is deleted with it. Setters create a missing
 * item and tell the status listener of every change. All methods are synchronized: the saver reads
 * the map on its own thread.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String uri, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public StatusListener statusListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= maxSize)
					return false;
				CacheItem item = eldest.getValue();
				if (item.keep && item.fileName != null && item.fileName.length() > 0) {
					String path = getFilePath(eldest.getKey());
					boolean deleted = new File(path).delete();
					if (AudioCacheMap.this.deleteListener != null)
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
				}
				return true;
			}
		};
	}

	public synchronized boolean contains(String uri) {
		return uri != null && items.containsKey(uri);
	}

	/** The item of uri, or an empty item when there is none. */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	public synchronized void setStatus(String uri, CacheItem.CacheState status) {
		CacheItem item = obtain(uri);
		item.state = status;
		changed(uri, item);
	}

	/** The saved playback position, or -1. */
	public synchronized int getProgress(String uri) {
		return getItem(uri).progress;
	}

	public synchronized void setProgress(String uri, int progress) {
		obtain(uri).progress = progress;
	}

	public synchronized void setProgress(String uri, int progress, CacheItem.CacheState status) {
		CacheItem item = obtain(uri);
		item.progress = progress;
		item.state = status;
		changed(uri, item);
	}

	public synchronized void setDownloaded(String uri, boolean downloaded) {
		CacheItem item = obtain(uri);
		item.keep = downloaded;
		changed(uri, item);
	}

	/** The item is downloaded and names its file. */
	public synchronized boolean hasFile(String uri) {
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null && item.keep && item.fileName != null && item.fileName.length() > 0;
	}

	/**
	 * The full path of a cached file: for a key, the path of its item's file; otherwise name is a
	 * cached file name, taken relative to the cache directory.
	 */
	public synchronized String getFilePath(String name) {
		CacheItem item = name != null ? items.get(name) : null;
		if (item != null)
			name = item.fileName;
		return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
	}

	public synchronized void setFilePath(String uri, String path) {
		CacheItem item = obtain(uri);
		item.fileName = new File(path).getName();
		changed(uri, item);
	}

	/** A path in the cache directory for the file of uri, named after its last path segment. */
	public String createFilePath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "-" + name).getPath();
	}

	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
	}

	public synchronized String getCachedName(String uri) {
		String name = getItem(uri).fileName;
		return name != null ? name : "";
	}

	/** Copies the items of other into this map; they replace items under the same URI. */
	public void merge(AudioCacheMap other) {
		synchronized (other) {
			synchronized (this) {
				items.putAll(other.items);
			}
		}
	}

	public synchronized String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject()
					.put("keep", item.keep)
					.put("fileName", item.fileName != null ? item.fileName : "")
					.put("state", item.state.name())
					.put("progress", item.progress));
		}
		return json.toString();
	}

	public synchronized void putJson(String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String uri = keys.next();
			JSONObject entry = json.getJSONObject(uri);
			CacheItem item = new CacheItem();
			item.keep = entry.getBoolean("keep");
			item.fileName = entry.getString("fileName");
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.progress = entry.getInt("progress");
			items.put(uri, item);
		}
	}

	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void changed(String uri, CacheItem item) {
		if (statusListener != null)
			statusListener.onStatusChanged(uri, item.state);
	}
}
