/*
 * Download listener for one AudioItem that hands the final DownloadResult, together with the item,
 * to handleDownloadResult.
 */
package lk.buddhism.dharmadeshana;

final class PodcastTrackListener implements StreamInfoTask2.DownloadListener {
     final Podcast_1609617344_8013895786 activity;
     final AudioItem item;

    PodcastTrackListener(Podcast_1609617344_8013895786 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatus(String s, int code) {
        // Only codes -3 and -1 store their message, and a later one overwrites an earlier one.
        // Other codes are ignored.
        if (code == -3 || code == -1)
            activity.streamError = s;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult) {
        activity.handleDownloadResult(item, downloadresult);
    }
}
