package lk.buddhism.dharmadeshana;

/**
 * One SHOUTcast v1 status line (7.html), its seven fields in order: current listeners, stream status
 * (not 0: online), peak listeners, max listeners, unique listeners, bitrate and song title.
 */
final class DownloadResult {
	private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	DownloadResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The shared "no status" result; screens compare with it by identity. */
	static DownloadResult empty() {
		return EMPTY;
	}

	/** The current song; never null. */
	String getSongTitle() {
		return songTitle;
	}
}
