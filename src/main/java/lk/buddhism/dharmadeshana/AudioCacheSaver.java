/*
 * Saves a registered cache map to its app-private file on the IntentService worker thread and
 * reports the result by local broadcast. The service runs in the foreground while its queue
 * drains, and buildNotification also serves AudioCacheUpdater.
 */
package lk.buddhism.dharmadeshana;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCache) to that app-private file,
 * then broadcasts AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The notification goes up before super queues the intent, and onDestroy removes it once
		// the queue is empty.
		startForeground(R.id.audio_cache_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("lk.buddhism.dharmadeshana.extra.FILENAME");
		// With no map registered under filename this is null, so write throws and the broadcast
		// says ERROR.
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "SAVED";
		try {
			write(this, filename, cache);
		} catch (Exception e) {
			result = "ERROR";
		}
		Intent done = new Intent("lk.buddhism.dharmadeshana.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("lk.buddhism.dharmadeshana.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	/** Writes cache to the app-private file filename. */
	static void write(Context context, String filename, AudioCacheMap cache) throws Exception {
		// Serialising first means a JSON failure leaves the existing file as it was. Once
		// openFileOutput opens it in MODE_PRIVATE, the old contents are replaced.
		byte[] data = cache.toJson().getBytes("UTF-8");
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** The notification of a cache service running in the foreground. */
	static android.app.Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
	}
}
