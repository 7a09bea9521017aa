/*
 * Runnable that shows track info for one AudioItem using only its title and description, with
 * artist, album, year and shoutcast blanked. Unlike the TrackInfoCallback, it schedules the timer
 * before the fields are set.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609586784_2f2e2cee93$17
        implements Runnable {
    final AudioItem item;

    Podcast_1609586784_2f2e2cee93$17(Podcast_1609586784_2f2e2cee93 podcast_1609586784_2f2e2cee93, AudioItem audioitem) {
        owner = podcast_1609586784_2f2e2cee93;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.CancelTimer();
        owner.ScheduleTimerWithDefaultTimeoutSecs();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.RefreshPosition();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Podcast_1609586784_2f2e2cee93 owner;
}
