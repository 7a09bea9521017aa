/*
 * Download listener tied to one AudioItem and its owning activity. It keeps the response text for
 * two codes in owner.lastBadHtml and passes the finished result to owner.showTrackInfo.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609586784_2f2e2cee93$15
        implements Downloader.DownloadListener {
    final AudioItem item;

    Podcast_1609586784_2f2e2cee93$15(Podcast_1609586784_2f2e2cee93 podcast_1609586784_2f2e2cee93, AudioItem audioitem) {
        owner = podcast_1609586784_2f2e2cee93;
        item = audioitem;
    }

    @Override
    public final void onResponse(String s, int i) {
        // keep the response text for these error codes
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult) {
        owner.showTrackInfo(item, downloadresult);
    }

    final Podcast_1609586784_2f2e2cee93 owner;
}
