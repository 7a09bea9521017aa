/*
 * Runnable that shows the track-info dialog with only the item's title and description, leaving
 * artist, album, year and shoutcast blank.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609616355_d1cfa5a1d5$17
    implements Runnable
{
    final Podcast_1609616355_d1cfa5a1d5 outer;
    final AudioItem item;

    Podcast_1609616355_d1cfa5a1d5$17(Podcast_1609616355_d1cfa5a1d5 podcast, AudioItem audioItem)
    {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // The steps match the $16 callback given a null result: dialog 3 is removed, the fields
        // are set, showingTrackInfo is raised, then dialog 2 is shown.
        outer.removeDialog(3);
        Podcast_1609616355_d1cfa5a1d5.access$4800(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast_1609616355_d1cfa5a1d5.access$4500(outer);
        outer.showingTrackInfo = true;
        Podcast_1609616355_d1cfa5a1d5.access$5000(outer);
        outer.showDialog(2);
    }
}
