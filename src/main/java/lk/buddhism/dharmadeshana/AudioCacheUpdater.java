package lk.buddhism.dharmadeshana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileNotFoundException;

/**
 * Records a download that finished under a cache file that is not the current one
 * (SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY, PATH): marks KEY downloaded at PATH in that file's
 * map (registered, or read from the file) and saves it. Broadcasts AudioCacheUpdater.broadcast.SAVED
 * or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"lk.buddhism.dharmadeshana.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				try {
					cache = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
				}
			}
			cache.setFilePath(key, intent.getStringExtra("lk.buddhism.dharmadeshana.extra.PATH"));
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, cache);
		} catch (Exception e) {
			result = "ERROR";
		}
		Intent done = new Intent("lk.buddhism.dharmadeshana.AudioCacheUpdater.broadcast." + result).putExtras(intent);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
