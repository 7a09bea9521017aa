/*
 * A Runnable that shows the track-info dialog for one AudioItem without any loaded info. It
 * removes dialog 3, takes the title and description from the item, blanks artist, album, year and
 * shoutcast, refreshes the text and visibility, then shows dialog 2. The steps match the null-info
 * path of the track-info callback.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609617696_75e3e6d281$17 implements Runnable {
	final lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281 podcast;
	final AudioItem item;

	Podcast_1609617696_75e3e6d281$17(
			lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281 podcast,final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(
				3);

		this.podcast.setMusicFilesAiring4();

		this.podcast.trackInfoTitle = this.item.title;

		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";

		this.podcast.trackInfoShoutcast = "";

		this.podcast.trackInfoDescription = item.description;

		this.podcast.setTrackInfoText();

		this.podcast.showingTrackInfo = true;
		this.podcast.setTrackInfoDialogVisibility();

		this.podcast.showDialog(
				2);
	}

}
