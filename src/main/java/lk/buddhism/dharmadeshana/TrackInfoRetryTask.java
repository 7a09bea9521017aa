/*
 * Shows dialog 2 for one AudioItem with only its title and description, blanking artist, album,
 * year and shoutcast. It first removes dialog 3 and clears the owner's pending info task and item.
 */
package lk.buddhism.dharmadeshana;

final class TrackInfoRetryTask implements Runnable {

    TrackInfoRetryTask(Podcast_1609617447_97b048f394 context,
                       AudioItem item) {
        this.owner = context;
        this.item = item;
    }

    private final Podcast_1609617447_97b048f394 owner;
    private final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingInfoTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
