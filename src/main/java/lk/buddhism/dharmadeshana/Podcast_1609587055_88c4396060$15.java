/*
 * Listens to a download for one AudioItem: results go to the outer showTrackInfo, and error codes
 * -3 or -1 record the URL in lastBadHtml.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609587055_88c4396060$15 implements Downloader.DownloadListener {

	final Podcast_1609587055_88c4396060 this$1;
	final AudioItem item;

	Podcast_1609587055_88c4396060$15(Podcast_1609587055_88c4396060 this$1,AudioItem audioitem) {
		super();
		this.this$1= this$1;
		this.item = audioitem;
	}

	@Override
	public final void onDownloadError(final String url, final int errorCode) {
		if (errorCode == -3|| errorCode == -1) {
			this.this$1.lastBadHtml = url;
		}
	}

	@Override
	public final void onDownloadResult(final DownloadResult result) {
		this.this$1.showTrackInfo(this.item, result);
	}

}
