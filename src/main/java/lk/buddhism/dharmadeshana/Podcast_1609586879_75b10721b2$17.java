/*
 * Runnable that fills the owner's track fields from the audio item alone. It takes the URL and
 * item title and blanks title, artist, album and comment. Then it follows the same display,
 * ready-flag and dialog steps as the null-track-info case of the track info callback.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609586879_75b10721b2$17 implements Runnable
{
    final Podcast_1609586879_75b10721b2 owner;
    final AudioItem item;

    Podcast_1609586879_75b10721b2$17(final Podcast_1609586879_75b10721b2 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast_1609586879_75b10721b2.resetTrackInfo(owner);
        owner.trackUrl = item.url;
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackComment = "";
        owner.itemTitle = item.title;
        Podcast_1609586879_75b10721b2.updateTrackInfoDisplay(owner);
        owner.trackInfoReady = true;
        Podcast_1609586879_75b10721b2.prepareTrackInfo(owner);
        owner.showDialog(2);
    }
}
