package lk.buddhism.dharmadeshana;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Podcast_1609616200_239d317f2e outer;
  final AudioItem item;

  TrackInfoLoadedCallback(Podcast_1609616200_239d317f2e podcast_1609616200_239d317f2e, AudioItem audioitem)
  {
    outer = podcast_1609616200_239d317f2e;
    item = audioitem;
  }

  /**
   * If trackinfo is null, artist, album and year are left empty. Title and description always come
   * from the item. All fields are set before updateTrackInfo and showDialog(2), so the dialog
   * shows the new values.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    outer.removeDialog(3);
    outer.hideProgressBar();
    outer.trackInfoTitle = item.title;
    String s;
    if(trackinfo != null)
    {
      s = trackinfo.artist;
    } else
    {
      s = "";
    }
    outer.trackInfoArtist = s;
    Podcast_1609616200_239d317f2e podcast_1609616200_239d317f2e = outer;
    String s1;
    if(trackinfo != null)
    {
      s1 = trackinfo.album;
    } else
    {
      s1 = "";
    }
    podcast_1609616200_239d317f2e.trackInfoAlbum = s1;
    Podcast_1609616200_239d317f2e podcast_1609616200_239d317f2e1 = outer;
    String s2;
    if(trackinfo != null)
    {
      s2 = trackinfo.year;
    } else
    {
      s2 = "";
    }
    podcast_1609616200_239d317f2e1.trackInfoYear = s2;
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
