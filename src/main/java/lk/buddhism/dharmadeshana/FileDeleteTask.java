package lk.buddhism.dharmadeshana;

import android.os.AsyncTask;
import java.io.File;

/** Deletes a file in the background and reports the result on the UI thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null)
			callback.onResult(deleted);
	}
}
