package lk.buddhism.dharmadeshana;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. It travels in intents and bundles, so it is Parcelable. */
public class AudioItem implements Parcelable {

	/** The kind of track, from the track-type tokens of the resource arrays. */
	public enum Type {
		PODCAST, ASSET, STREAM, URL, FILE;

		/** The token of a type array entry; an unknown token is judged by the file string. */
		public static Type fromToken(String token, String file) {
			if (token != null) {
				for (Type type : values()) {
					if (type.name().equalsIgnoreCase(token.trim())) {
						return type;
					}
				}
			}
			if (file == null) {
				return ASSET;
			}
			if (file.startsWith("http://") || file.startsWith("https://")) {
				return URL;
			}
			return file.startsWith("/") || file.startsWith("file://") ? FILE : ASSET;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", Type.ASSET);

	public String title;
	public String description;
	public String album;
	public String artist;
	public String date;
	public String year;
	/** The month name of the date, e.g. "Dec". */
	public String month;
	/** Duration in seconds, 0 if unknown. */
	public int duration;
	/** The file string: a track_files entry, an asset name or a URL; the key into the cache. */
	public String uri;
	public Type type;

	public AudioItem(String uri, Type type) {
		this.uri = uri;
		this.type = type;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		album = in.readString();
		artist = in.readString();
		date = in.readString();
		year = in.readString();
		month = in.readString();
		duration = in.readInt();
		uri = in.readString();
		type = Type.valueOf(in.readString());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(date);
		dest.writeString(year);
		dest.writeString(month);
		dest.writeInt(duration);
		dest.writeString(uri);
		dest.writeString(type.name());
	}

	/** The sentinel of "no track": it matches no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isLocalFile() {
		return type == Type.FILE;
	}

	public boolean isRemote() {
		return type == Type.URL || type == Type.STREAM || type == Type.PODCAST;
	}

	public boolean isLiveStream() {
		return type.isLiveStream();
	}

	public boolean isDownloadable() {
		return isRemote() && !isLiveStream();
	}
}
