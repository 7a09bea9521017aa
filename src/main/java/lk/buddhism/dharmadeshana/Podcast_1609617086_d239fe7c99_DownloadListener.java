package lk.buddhism.dharmadeshana;

/**
 * Keeps the stream URL of a failed status page (-3 or -1) in podcast.lastBadHtml and hands the
 * final result to showTrackInfo.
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
	public final void onStatus(String document, int state) {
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
		podcast.showTrackInfo(item, result);
	}

}
