/*
 * Receives track info for an item and fills the podcast's track-info fields from it. It then binds
 * the views, refreshes the menu and switches from dialog 3 to dialog 2.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609616721_9e86cdcaa2$16 implements TrackInfoCallback {

	final /* synthetic */ AudioItem item;
	final /* synthetic */ Podcast_1609616721_9e86cdcaa2 podcast;

	Podcast_1609616721_9e86cdcaa2$16
		(Podcast_1609616721_9e86cdcaa2 podcast,
		AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		podcast.clearTrackInfo();
		this.podcast.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year to empty strings, while title and
		// description still come from the item.
		if (null != trackInfo) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		}
		else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = item.description;
		this.podcast.bindTrackInfoViews();
		this.podcast.showingTrackInfo = true;
		this.podcast.refreshMenu();
		this.podcast.showDialog(2);
	}
}
