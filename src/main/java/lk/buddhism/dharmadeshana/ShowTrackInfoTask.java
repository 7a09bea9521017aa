/*
 * Resets the outer activity's track-info fields to item's own title and description with the other
 * tags blank, and drops any pending metadata task, then swaps dialog 3 for dialog 2.
 */
package lk.buddhism.dharmadeshana;

final class ShowTrackInfoTask implements Runnable
{
	final AudioItem item;
	final Podcast_1609587245_4e72c61693 outer;

	ShowTrackInfoTask(Podcast_1609587245_4e72c61693 outer, AudioItem item)
	{ this.outer = outer; this.item = item; }

	@Override
	public void run()
	{
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Resets the scroll position so the new dialog opens at the top rather than where the last
		// one was left.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
