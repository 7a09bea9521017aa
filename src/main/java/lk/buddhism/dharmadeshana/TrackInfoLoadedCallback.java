/*
 * Copies a TrackInfo's artist, album and year into the outer fields, takes title and description
 * from the AudioItem, then refreshes and shows dialog 2.
 */
package lk.buddhism.dharmadeshana;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Podcast_1609616200_239d317f2e outer;
  final AudioItem item;

  TrackInfoLoadedCallback(Podcast_1609616200_239d317f2e outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    outer.removeDialog(3);
    outer.hideProgressBar();
    outer.trackInfoTitle = item.title;
    // A null trackinfo leaves artist, album and year as empty strings, the same result
    // TrackInfoFallbackTask gives.
    outer.trackInfoArtist = trackinfo != null ? trackinfo.artist : "";
    outer.trackInfoAlbum = trackinfo != null ? trackinfo.album : "";
    outer.trackInfoYear = trackinfo != null ? trackinfo.year : "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
