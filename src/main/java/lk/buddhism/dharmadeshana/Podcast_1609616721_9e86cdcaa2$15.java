/*
 * A stream-info download listener that keeps the HTML from failed statuses on the podcast and
 * passes the download result to showTrackInfo for its item.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609616721_9e86cdcaa2$15 implements StreamInfoTask2.DownloadListener {

	final /* synthetic */ AudioItem item;
	final /* synthetic */ Podcast_1609616721_9e86cdcaa2 podcast;

	Podcast_1609616721_9e86cdcaa2$15
		(Podcast_1609616721_9e86cdcaa2 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStatus(String htmlData, int errorCode) {
		// Only error codes -3 and -1 store the HTML. Other codes are ignored.
		if ((-3 == errorCode) ||
			(-1 == errorCode)) {
			this.podcast.lastBadHtml = htmlData;
		}
	}

	@Override
	public final void onResult(DownloadResult data) {
		this.podcast.showTrackInfo(item, data);
	}
}
