/*
 * Fills the podcast's track-info fields from a TrackInfo result and shows the track-info dialog.
 * The item supplies title and description, while artist, album and year come from the result, or
 * are empty strings when it is null. Dialog 3 is removed first, and dialog 2 is shown last, after
 * the fields and dialog contents are refreshed.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609615643_a8230f0f69$16 implements TrackInfoCallback
{
	@Override
	public void onTrackInfo(final TrackInfo trackInfo)
	{
		podcast.removeDialog(3);

		podcast.resetTrackInfo();

		podcast.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";

		podcast.trackInfoDescription = item.description;

		podcast.refreshTrackInfo();

        podcast.showingTrackInfo = true;
        podcast.updateTrackInfoDialog();
		podcast.showDialog(2);
	}

	Podcast_1609615643_a8230f0f69$16(final Podcast_1609615643_a8230f0f69 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

    final Podcast_1609615643_a8230f0f69 podcast;
    final AudioItem item;
}
