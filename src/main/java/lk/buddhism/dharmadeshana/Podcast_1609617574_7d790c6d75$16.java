/*
 * Callback that fills the outer object's track-info fields for one AudioItem once track info
 * arrives, then removes dialog 3 and shows dialog 2.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609617574_7d790c6d75$16
implements TrackInfoCallback
{

    Podcast_1609617574_7d790c6d75$16(Podcast_1609617574_7d790c6d75 podcast_1609617574_7d790c6d75, AudioItem audioitem)
    {
        outer = podcast_1609617574_7d790c6d75;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Podcast_1609617574_7d790c6d75.access$4800(outer);
        outer.trackInfoTitle = item.title;
        // With null track info, artist, album and year become empty strings, giving the same
        // result as the Runnable in Podcast_1609617574_7d790c6d75$17.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both branches, and the description always comes from
        // the item, not from the track info.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast_1609617574_7d790c6d75.access$4500(outer);
        outer.showingTrackInfo = true;
        Podcast_1609617574_7d790c6d75.access$5000(outer);
        outer.showDialog(2);
    }

    final Podcast_1609617574_7d790c6d75 outer;
    final AudioItem item;
}
