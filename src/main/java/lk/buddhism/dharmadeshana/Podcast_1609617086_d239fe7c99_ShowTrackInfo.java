package lk.buddhism.dharmadeshana;

/** Shows the track information dialog with only the item's title and description.
 */
final class Podcast_1609617086_d239fe7c99_ShowTrackInfo implements Runnable {
	final Podcast_1609617086_d239fe7c99 podcast;
	final AudioItem item;
	Podcast_1609617086_d239fe7c99_ShowTrackInfo(final Podcast_1609617086_d239fe7c99 podcast, final AudioItem item) { this.podcast = podcast; this.item = item; }
	
	@Override
	public final void run() {
	    // These are the same steps as onTrackInfo with null info, except that access$5000 runs
	    // before the fields are set instead of after access$4500.
	    podcast.removeDialog(3);
	    Podcast_1609617086_d239fe7c99.access$4800(podcast);
	    Podcast_1609617086_d239fe7c99.access$5000(podcast);
	    podcast.trackInfoTitle = item.title;
	    podcast.trackInfoArtist = "";
	    podcast.trackInfoAlbum = "";
	    podcast.trackInfoYear = "";
	    podcast.trackInfoShoutcast = "";
	    podcast.trackInfoDescription = item.description;
	    Podcast_1609617086_d239fe7c99.access$4500(podcast);
	    podcast.showingTrackInfo = true;
	    podcast.showDialog(2);
	}
}
