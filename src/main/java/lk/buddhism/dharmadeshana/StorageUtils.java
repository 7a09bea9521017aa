package lk.buddhism.dharmadeshana;

import android.os.Environment;

/**
 * Checks of the external storage that holds the download cache. Only MEDIA_MOUNTED counts: a
 * read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives false.
 */
public final class StorageUtils {

	private StorageUtils() {
	}

	/** External storage can be read and written (checked before a download, a delete or a file look-up). */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued downloads may be requested again: the storage they go to is writable. */
	public static boolean isAutoDownloadEnabled() {
		return isStorageAvailable();
	}
}
