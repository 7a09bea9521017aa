/*
 * A callback that fills the podcast's track-info fields for one AudioItem and then shows dialog 2
 * after removing dialog 3. The title and description always come from the item and the shoutcast
 * field is cleared. When info is null, artist, album and year become empty strings. The fields are
 * set before setTrackInfoText, and showingTrackInfo is set before the visibility update, so both
 * see the new values.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609617696_75e3e6d281$16 implements TrackInfoCallback {
	final lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281 podcast;
	final AudioItem item;

	Podcast_1609617696_75e3e6d281$16(
			lk.buddhism.dharmadeshana.Podcast_1609617696_75e3e6d281 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.podcast.removeDialog(
				3);

		this.podcast.setMusicFilesAiring4();
		this.podcast.trackInfoTitle = item.title;

		if (info != null) {
			this.podcast.trackInfoArtist = info.artist;
			this.podcast.trackInfoAlbum = info.album;
			this.podcast.trackInfoYear = info.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}

		this.podcast.trackInfoShoutcast = "";

		this.podcast.trackInfoDescription = item.description;

		this.podcast.setTrackInfoText();

		this.podcast.showingTrackInfo = true;
		this.podcast.setTrackInfoDialogVisibility();

		this.podcast.showDialog(
				2);
	}

}
