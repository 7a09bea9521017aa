package lk.buddhism.dharmadeshana;

/**
 * Keeps the page text for states -3 and -1 in podcast.lastBadHtml and hands the final result to
 * access$2700.
 */
final class Podcast_1609617086_d239fe7c99_DownloadListener implements StreamInfoTask2.DownloadListener {
	final Podcast_1609617086_d239fe7c99 podcast;
	final AudioItem item;
	
	Podcast_1609617086_d239fe7c99_DownloadListener(final Podcast_1609617086_d239fe7c99 podcast, final AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStateChanged(String document, int state) {
		// Every other state is ignored.
		switch (state) {
		case -3:
		case -1:
			podcast.lastBadHtml = document;
			break;
		}
	}
	
	@Override
	public final void onResult(final DownloadResult result) {
		Podcast_1609617086_d239fe7c99.access$2700(podcast, item, result);
	}

}
