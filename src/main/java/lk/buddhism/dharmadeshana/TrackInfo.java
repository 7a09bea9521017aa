package lk.buddhism.dharmadeshana;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, as MediaMetadataRetriever reads them. A field is null where the file has
 * no such tag.
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags of the retriever's data source. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}
