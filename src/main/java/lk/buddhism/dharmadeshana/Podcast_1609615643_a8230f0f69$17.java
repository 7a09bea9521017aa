/*
 * Shows the same track-info dialog as the TrackInfo callback, but with only the item's title and
 * description, leaving artist, album, year and shoutcast empty. Dialog 3 is removed before the
 * fields are reset, and dialog 2 is shown last.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609615643_a8230f0f69$17 implements Runnable
{
	@Override
	public void run()
	{
		podcast.removeDialog(3);

		podcast.resetTrackInfo();

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.refreshTrackInfo();

        podcast.showingTrackInfo = true;
        podcast.updateTrackInfoDialog();
		podcast.showDialog(2);
	}

	Podcast_1609615643_a8230f0f69$17(final Podcast_1609615643_a8230f0f69 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

    final Podcast_1609615643_a8230f0f69 podcast;
    final AudioItem item;
}
