/*
 * Fills the owner's track-info fields for one audio item once its track details arrive, then
 * refreshes the views and replaces dialog 3 with dialog 2. Title and description always come from
 * the item, and shoutcast is always blank.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609617198_732419dbf5_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Podcast_1609617198_732419dbf5 owner;
	final AudioItem item;

	Podcast_1609617198_732419dbf5_TrackInfoLoadedCallback(Podcast_1609617198_732419dbf5 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.stopRefreshAnimation();
			
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		this.owner.updateTrackInfoViews();
		
		this.owner.showingTrackInfo = true;
		this.owner.clearTrackInfo();
		this.owner.showDialog(2);
	}
}
