/*
 * Passes a finished download for one AudioItem to the owner's loadTrackInfo, and keeps the status
 * text in the owner's lastBadHtml when the reason is -3 or -1; other reasons are ignored.
 */
package lk.buddhism.dharmadeshana;

final class AudioItemLoadCallback implements StreamInfoTask2.DownloadListener {

    AudioItemLoadCallback(Podcast_1609617447_97b048f394 context,
            AudioItem item) {
        this.owner = context;
        this.item = item;
    }

    private final Podcast_1609617447_97b048f394 owner;
    private final AudioItem item;

    @Override
    public final void onStatus(String result, int reason) {
        if (reason == -3 ||
                reason == -1) {
            owner.lastBadHtml = result;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.loadTrackInfo(item, result);
    }
}
