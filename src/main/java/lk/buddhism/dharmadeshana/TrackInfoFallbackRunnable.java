package lk.buddhism.dharmadeshana;

/**
 * Does the same field updates as Podcast_1609616862_1d0ea41ec3_TrackInfoLoadedCallback but with no
 * fetched info. It clears the pending request before filling the fields.
 */
final class TrackInfoFallbackRunnable implements Runnable
{

	    @Override
	    public final void run() {
	        activity.removeDialog(3);
	        activity.cancelTrackInfoTimeout();
	        activity.clearTrackInfoRequest();
	        activity.trackTitle = item.title;
	        activity.trackArtist = "";
	        activity.trackAlbum = "";
	        activity.trackGenre = "";
	        activity.trackComment = "";
	        activity.trackDescription = item.description;
	        activity.updateTrackInfo();
	        activity.trackInfoReady = true;
	        activity.showDialog(2);
	    }
	

	private final Podcast_1609616862_1d0ea41ec3 activity;
	private final AudioItem item;

	TrackInfoFallbackRunnable(Podcast_1609616862_1d0ea41ec3 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


}
