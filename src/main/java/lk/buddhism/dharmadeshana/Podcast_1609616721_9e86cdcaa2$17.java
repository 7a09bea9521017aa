/*
 * A Runnable that shows track info built only from the item's title and description, with every
 * other field blank.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609616721_9e86cdcaa2$17 implements Runnable {

	final /* synthetic */ AudioItem item;
	final /* synthetic */ Podcast_1609616721_9e86cdcaa2 podcast;

	Podcast_1609616721_9e86cdcaa2$17
		(Podcast_1609616721_9e86cdcaa2 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		podcast.clearTrackInfo();
		// Follows the same order of steps as the track-info callback: clear, fill, bind, set
		// showingTrackInfo, refresh the menu, then show dialog 2.
		this.podcast.trackInfoTitle = item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = item.description;
		this.podcast.bindTrackInfoViews();
		this.podcast.showingTrackInfo = true;
		this.podcast.refreshMenu();
		this.podcast.showDialog(2);
	}
}
