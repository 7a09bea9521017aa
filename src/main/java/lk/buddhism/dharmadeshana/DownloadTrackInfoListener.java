/*
 * Hands the activity the download result for one audio item through handleDownloadResult. On a
 * failed download with code -3 or -1, it stores the reported content type on the activity.
 */
package lk.buddhism.dharmadeshana;

import lk.buddhism.dharmadeshana.Downloader.DownloadListener;

final class DownloadTrackInfoListener implements DownloadListener
{

	private final Podcast_1609616862_1d0ea41ec3 activity;
	private final AudioItem item;

	DownloadTrackInfoListener(Podcast_1609616862_1d0ea41ec3 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onDownloadFailed(String conentType, int str) {
		// only result codes -3 and -1 keep the reported content type
		if (str == -3 || str == -1) {
			activity.contentType = conentType;
		}
	}

	@Override
    public final void onDownloadFinished(DownloadResult r1) {
     // The item bound at construction goes along with the result, so each listener instance serves
     // one item.
     activity.handleDownloadResult(item, r1);
	}
}
