/*
 * Listens for a stream-info download on behalf of one Podcast_1609616355_d1cfa5a1d5 instance and
 * one AudioItem, passing results with the item to access$2700 on that instance.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609616355_d1cfa5a1d5$15 implements StreamInfoTask2.DownloadListener {
    final Podcast_1609616355_d1cfa5a1d5 outer;
    final AudioItem item;

    Podcast_1609616355_d1cfa5a1d5$15(Podcast_1609616355_d1cfa5a1d5 podcast, AudioItem audioItem) {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void onError(String s, int reason)
    {
        // Only reasons -3 and -1 keep the text, in outer.lastBadHtml; other errors are dropped.
        if (reason == -3 ||
                reason == -1)
            outer.lastBadHtml = s;
    }

    @Override
    public final void onResult(DownloadResult downloadResult)
    {
        Podcast_1609616355_d1cfa5a1d5.access$2700(outer, item, downloadResult);
    }

}
