package lk.buddhism.dharmadeshana;

import android.os.AsyncTask;

/**
 * Base of the tasks behind the track info dialog: StreamInfoTask2 (live stream status), StreamInfoTask
 * (tags of a file) and AssetInfoTask (tags of an asset). The screens keep the running one in a field of
 * this type and cancel(true) it; a cancelled task calls no listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
