/*
 * Each request runs on the IntentService worker thread: the file is read into a new map,
 * registered with AudioCacheService, and the outcome broadcast locally. MERGE_AND_DELETE is not
 * acted on here, only passed back.
 */
package lk.buddhism.dharmadeshana;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it with
 * AudioCacheService.putCache, then broadcasts AudioCacheLoader.broadcast.LOADED (or FILE_NOT_FOUND,
 * ERROR) with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
		// Catch order picks the suffix: a missing file gives FILE_NOT_FOUND, and any other
		// failure, including bad JSON, gives ERROR. On either failure nothing is registered.
		String result = "LOADED";
		try {
			AudioCacheService.putCache(filename, read(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (Exception e) {
			result = "ERROR";
		}
		Intent done = new Intent("lk.buddhism.dharmadeshana.AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("lk.buddhism.dharmadeshana.extra.FILENAME", filename);
		// A request without the flag echoes false.
		done.putExtra("lk.buddhism.dharmadeshana.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("lk.buddhism.dharmadeshana.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	/** Reads the app-private file filename into a new map. */
	static AudioCacheMap read(Context context, String filename) throws Exception {
		InputStream in = context.openFileInput(filename);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) >= 0)
				data.write(buffer, 0, count);
		} finally {
			in.close();
		}
		// No delete listener is set. If the file holds more entries than getMaxCacheSize, putJson
		// evicts entries past the limit and deletes the files of those marked kept, with no one
		// told.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		cache.putJson(data.toString("UTF-8"));
		return cache;
	}
}
