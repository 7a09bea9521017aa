/*
 * Listens for a track download: a failure with result code -3 or -1 records its url in the
 * podcast's lastBadHtml, and a completed download is passed with its item to showTrackInfo.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609615643_a8230f0f69$15 implements StreamInfoTask2.DownloadListener
{
	final Podcast_1609615643_a8230f0f69 podcast;
	final AudioItem item;

	@Override
	public void onError(final String url, final int resultCode)
	{
		if (resultCode == -3 || resultCode == -1)
			podcast.lastBadHtml = url;
	}

	@Override
	public void onComplete(final DownloadResult data)
	{
		podcast.showTrackInfo(item, data);
	}

	Podcast_1609615643_a8230f0f69$15(final Podcast_1609615643_a8230f0f69 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
}
