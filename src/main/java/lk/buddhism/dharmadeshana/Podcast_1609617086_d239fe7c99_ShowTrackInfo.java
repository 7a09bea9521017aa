package lk.buddhism.dharmadeshana;

/** Shows the track information dialog with only the item's title and description.
 */
final class Podcast_1609617086_d239fe7c99_ShowTrackInfo implements Runnable {
	final Podcast_1609617086_d239fe7c99 podcast;
	final AudioItem item;
	Podcast_1609617086_d239fe7c99_ShowTrackInfo(final Podcast_1609617086_d239fe7c99 podcast, final AudioItem item) { this.podcast = podcast; this.item = item; }
	
	@Override
	public final void run() {
	    // These are the same steps as onTrackInfo with no tags.
	    podcast.removeDialog(3);
	    podcast.currentTask = null;
	    podcast.pendingItem = null;
	    podcast.trackInfoTitle = item.title;
	    podcast.trackInfoArtist = "";
	    podcast.trackInfoAlbum = "";
	    podcast.trackInfoYear = "";
	    podcast.trackInfoShoutcast = "";
	    podcast.trackInfoDescription = item.description;
	    podcast.trackInfoScrollY = 0;
	    podcast.showingTrackInfo = true;
	    podcast.showDialog(2);
	}
}
