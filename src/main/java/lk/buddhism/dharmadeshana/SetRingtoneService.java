package lk.buddhism.dharmadeshana;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound: adds an entry in that sound's folder of
 * external storage to the MediaStore, copies the track's file (a packaged asset, a local file or the
 * downloaded copy in the cache) into it and makes it the default through RingtoneManager. A
 * RINGTONE_SET or an ERROR broadcast tells the screens.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "lk.buddhism.dharmadeshana.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			set = item != null && setSound(item, folder, type);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		InputStream in = open(item, folder);
		if (in == null) {
			return false;
		}
		try {
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			String name = new File(item.uri).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				// Before Android 10 the entry names its file on external storage, which the copy below writes.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream out = uri != null ? getContentResolver().openOutputStream(uri) : null;
			if (out == null) {
				return false;
			}
			try {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			return true;
		} finally {
			in.close();
		}
	}

	/** The item's audio: the asset under folder, the local file, or the cached download; null if there is none. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (item.isLocalFile()) {
			return new FileInputStream(item.uri.startsWith("file://") ? item.uri.substring(7) : item.uri);
		}
		// The shared cache that every screen switches the cache service to.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		return cache != null && cache.hasFile(item.uri) ? new FileInputStream(cache.getFilePath(item.uri)) : null;
	}
}
