/*
 * A download listener bound to one AudioItem: it keeps the page HTML on the podcast when the
 * download status is -3 or -1, and passes the final result with its item to onSecondPageLoaded.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609617696_75e3e6d281$15 implements StreamInfoTask2.DownloadListener {
	final lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281 podcast;
	final AudioItem item;

	Podcast_1609617696_75e3e6d281$15(
			lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onPageDownloaded(String html, int downloadStatus) {
		if (downloadStatus == -3
			|| downloadStatus == -1)
			this.podcast.badPageHtml = html;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		// Called for every result, whatever the page status was.
		this.podcast.onSecondPageLoaded(
				item, result);
	}

}
