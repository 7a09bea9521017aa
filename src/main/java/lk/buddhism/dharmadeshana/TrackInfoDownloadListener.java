/*
 * Listens to a stream-info download for one audio item and passes the item and its result to the
 * owner's showTrackInfo when the download completes.
 */
package lk.buddhism.dharmadeshana;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	final Podcast_1609617198_732419dbf5 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Podcast_1609617198_732419dbf5 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStatus(String html, int step) {
		// Remember the page for these status codes.
		if ((step == -3) ||
			(step == -1)) {
			// Only the latest matching page is kept, because each later match overwrites it.
			this.owner.lastBadHtml = html;
		}
	}
		
	@Override
	public final void onComplete(DownloadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}
}
