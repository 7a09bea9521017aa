/*
 * Shows track info for one audio item using only its own title and description, with artist,
 * album, year and shoutcast blanked, and replaces dialog 3 with dialog 2.
 */
package lk.buddhism.dharmadeshana;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast_1609617198_732419dbf5 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast_1609617198_732419dbf5 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is dismissed and the refresh animation stopped before the fields are refilled.
		this.owner.removeDialog(3);
		this.owner.stopRefreshAnimation();
			
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		this.owner.updateTrackInfoViews();
		
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
