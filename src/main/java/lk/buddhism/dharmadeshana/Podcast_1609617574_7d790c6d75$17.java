/*
 * Runnable that shows dialog 2 using only the AudioItem's title and description, with the artist,
 * album, year and shoutcast fields set to empty strings.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609617574_7d790c6d75$17
implements Runnable
{

    Podcast_1609617574_7d790c6d75$17(Podcast_1609617574_7d790c6d75 podcast_1609617574_7d790c6d75, AudioItem audioitem)
    {
        outer = podcast_1609617574_7d790c6d75;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same fields as the callback with no track info.
        outer.removeDialog(3);
        Podcast_1609617574_7d790c6d75.access$4800(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast_1609617574_7d790c6d75.access$4500(outer);
        // showingTrackInfo is set before access$5000 and showDialog, in the same order as in the
        // callback.
        outer.showingTrackInfo = true;
        Podcast_1609617574_7d790c6d75.access$5000(outer);
        outer.showDialog(2);
    }

    final Podcast_1609617574_7d790c6d75 outer;
    final AudioItem item;
}
