/*
 * Forwards one audio item's download events to the owning podcast screen, which keeps some status
 * text and receives the finished result for that item.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609615807_6bd0aab909$15 implements StreamInfoTask2.DownloadListener {
	final Podcast_1609615807_6bd0aab909 this$0;
	final AudioItem item;

	Podcast_1609615807_6bd0aab909$15(Podcast_1609615807_6bd0aab909 podcast_1609615807_6bd0aab909, AudioItem audioitem) {
		this$0 = podcast_1609615807_6bd0aab909;
		item = audioitem;
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only status codes -3 and -1 store the text as lastHtml; any other code is ignored.
		if (i == -3 || i == -1) {
			this$0.lastHtml = s;
		}
	}

	@Override
	public final void onResult(DownloadResult downloadresult) {
		this$0.showTrackInfo(item, downloadresult);
	}
}
