package lk.buddhism.dharmadeshana;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * blank.
 */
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
        Podcast_1609617447_97b048f394.prepareTrackInfo(owner);
        // Here the state is updated before the fields are filled and before showingTrackInfo is
        // set.
        Podcast_1609617447_97b048f394.updateTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast_1609617447_97b048f394.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
