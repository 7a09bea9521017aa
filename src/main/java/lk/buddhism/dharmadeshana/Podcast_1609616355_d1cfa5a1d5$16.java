/*
 * Fills the outer object's track-info fields from the AudioItem and a TrackInfo result, then
 * removes dialog 3, raises showingTrackInfo and opens dialog 2.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609616355_d1cfa5a1d5$16 implements TrackInfoCallback {
    final Podcast_1609616355_d1cfa5a1d5 outer;
    final AudioItem item;

    Podcast_1609616355_d1cfa5a1d5$16(Podcast_1609616355_d1cfa5a1d5 podcast, AudioItem audioItem) {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Podcast_1609616355_d1cfa5a1d5.access$4800(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog: title and description come from the item, and
        // artist, album and year are blank.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast_1609616355_d1cfa5a1d5.access$4500(outer);
        outer.showingTrackInfo = true;
        Podcast_1609616355_d1cfa5a1d5.access$5000(outer);
        outer.showDialog(2);
    }

}
