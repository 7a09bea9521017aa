package lk.buddhism.dharmadeshana;

/** How an episode that is not yet cached is played: streamed at once, or downloaded first. */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
