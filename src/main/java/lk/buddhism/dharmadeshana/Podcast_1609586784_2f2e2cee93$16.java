/*
 * Track-info callback for one AudioItem. It removes dialog 3 and resets the timer, fills the
 * owner's track-info fields from the item and the received TrackInfo, sets showingTrackInfo, and
 * shows dialog 2.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609586784_2f2e2cee93$16
        implements TrackInfoCallback {
    final AudioItem item;

    Podcast_1609586784_2f2e2cee93$16(Podcast_1609586784_2f2e2cee93 podcast_1609586784_2f2e2cee93, AudioItem audioitem) {
        owner = podcast_1609586784_2f2e2cee93;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.CancelTimer();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year instead of leaving values from an earlier
        // track.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.RefreshPosition();
        owner.showingTrackInfo = true;
        // The timer is scheduled again only after all the fields and the position are refreshed.
        owner.ScheduleTimerWithDefaultTimeoutSecs();
        owner.showDialog(2);
    }

    final Podcast_1609586784_2f2e2cee93 owner;
}
