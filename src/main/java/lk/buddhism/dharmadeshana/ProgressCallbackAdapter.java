/*
 * Relays a StreamInfoTask2 download to the Podcast_1609587245_4e72c61693 activity: a result opens
 * its track-info dialog for item, and a status of -3 or -1 stores str as lastFailedUrl.
 */
package lk.buddhism.dharmadeshana;

final class ProgressCallbackAdapter implements StreamInfoTask2.DownloadListener
{
	final AudioItem item;
	final Podcast_1609587245_4e72c61693 outer;

	ProgressCallbackAdapter(Podcast_1609587245_4e72c61693 outer, AudioItem item)
	{ this.outer = outer; this.item = item; }

	@Override
	public final void onResult(DownloadResult result)
	{ outer.showTrackInfoDialog(item, result); }

	@Override
	public final void onStatus(String str, int i)
	{
		if(i == -3 || i == -1)
			outer.lastFailedUrl = str;
	}
}
