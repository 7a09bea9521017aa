package lk.buddhism.dharmadeshana;

/**
 * Handles the result of fetching the stream information of an audio item.
 *
 */
final class Podcast_1609586879_75b10721b2$15 implements StreamInfoTask2.DownloadListener
{
    final Podcast_1609586879_75b10721b2 owner;
    final AudioItem item;

    Podcast_1609586879_75b10721b2$15(final Podcast_1609586879_75b10721b2 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFailure(final String url, final int status_code) {
        // Only status codes -3 and -1 keep the URL in owner.webPageUrl; every other failure is
        // ignored.
        if (status_code == -3 || status_code == -1) {
            /*
             * Save the URL for later.
             */
            owner.webPageUrl = url;
        }
    }

    @Override
    public final void onSuccess(final DownloadResult result) {
        // Hands the result to the owner's static helper together with the item that was queried.
        Podcast_1609586879_75b10721b2.showTrackInfo(
                owner, item, result);
    }
}
