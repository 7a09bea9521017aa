/*
 * Callback run when track info for an audio item has been loaded: it removes dialog 3, stores the
 * item's URL and title in the owner, copies title, artist and album from the track info (or blanks
 * them when it is null), refreshes the display, marks the info ready, prepares it and shows dialog
 * 2.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609586879_75b10721b2$16 implements TrackInfoCallback
{
    final Podcast_1609586879_75b10721b2 owner;
    final AudioItem item;

    Podcast_1609586879_75b10721b2$16(final Podcast_1609586879_75b10721b2 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo track_info) {
        owner.removeDialog(3);
        Podcast_1609586879_75b10721b2.resetTrackInfo(owner);
        owner.trackUrl = item.url;
        if (track_info != null) {
            owner.trackTitle = track_info.title;
            owner.trackArtist = track_info.artist;
            owner.trackAlbum = track_info.album;
        } else {
            /*
             * There is no track info. Just use the URL of the track with
             * whatever information we have.
             */
            owner.trackTitle = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
        }

        // The comment is blanked on both paths, since no comment field is copied from the track
        // info.
        owner.trackComment = "";
        owner.itemTitle = item.title;
        Podcast_1609586879_75b10721b2.updateTrackInfoDisplay(owner);

        owner.trackInfoReady = true;
        Podcast_1609586879_75b10721b2.prepareTrackInfo(owner);
        owner.showDialog(2);
    }
}
