/*
 * Download listener tied to one AudioItem: it hands each result to the outer object through
 * access$2700 together with that item, and keeps some error text on the outer object.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609617574_7d790c6d75$15
implements StreamInfoTask2.DownloadListener
{

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Only error codes -3 and -1 store the text in lastBadHtml; other codes are dropped.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadresult)
    {
        Podcast_1609617574_7d790c6d75.access$2700(outer, item, downloadresult);
    }

    Podcast_1609617574_7d790c6d75$15(Podcast_1609617574_7d790c6d75 podcast_1609617574_7d790c6d75, AudioItem audioitem)
    {
        outer = podcast_1609617574_7d790c6d75;
        item = audioitem;
    }

    final Podcast_1609617574_7d790c6d75 outer;
    final AudioItem item;
}
