/*
 * Fills the owner's track-info fields for one AudioItem from a looked-up TrackInfo, then swaps
 * dialog 3 for dialog 2. A null TrackInfo still opens the dialog, with artist, album and year left
 * blank and only the item's own title and description shown.
 */
package lk.buddhism.dharmadeshana;

final class AudioInfoCallback implements TrackInfoCallback {

    AudioInfoCallback(Podcast_1609617447_97b048f394 context,
            AudioItem item) {
        this.owner = context;
        this.item = item;
    }

    private final Podcast_1609617447_97b048f394 owner;
    private final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingInfoTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field and scroll offset are reset whether or not info arrived, so values
        // from a previously shown track do not carry over.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
