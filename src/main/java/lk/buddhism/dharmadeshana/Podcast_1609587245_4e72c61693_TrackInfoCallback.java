/*
 * Receives the tags fetched for one item and moves the outer screen from dialog 3 to the track
 * info dialog (2). It copies the item's title and description, plus the tags, into the outer
 * screen's trackInfo fields first, so they are set before dialog 2 opens.
 */
package lk.buddhism.dharmadeshana;

final class Podcast_1609587245_4e72c61693_TrackInfoCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Podcast_1609587245_4e72c61693 outer;

    Podcast_1609587245_4e72c61693_TrackInfoCallback(Podcast_1609587245_4e72c61693 outer, AudioItem item)
    { this.outer = outer; this.item = item; }

    @Override
    public void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        // The fetch has ended, so its task and pending item are cleared.
        outer.metadataTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
        	outer.trackInfoArtist = trackinfo.artist;
        	outer.trackInfoAlbum = trackinfo.album;
        	outer.trackInfoYear = trackinfo.year;
        }
        else
        {
        	// Without a TrackInfo, the tags become empty strings rather than null.
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
