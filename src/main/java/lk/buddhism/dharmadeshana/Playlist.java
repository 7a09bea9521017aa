package lk.buddhism.dharmadeshana;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast, with the current index and the playback order. Built by a
 * {@link PlaylistExpander}, stored and read back by a {@link PlaylistLoader}.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL for the next/previous buttons, AUTOMATIC when a track has ended. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public enum PlaylistSource { MANUAL }

	private static final Random RANDOM = new Random();

	/** The playlist key, e.g. "Podcast_X/podcast_playlist_1". */
	public String id;
	/** The assets folder: an asset track opens as folder + "/" + uri. */
	public String folder;
	public String title;
	public String description;
	public String author;
	/** File naming metadata, carried from the playlist to its expansion. */
	public String prefix;
	public String namePattern;
	public String extension;
	public String imageUrl;
	public String link;
	public String summary;
	public String copyright;
	public String category;
	public String language;
	public String options;
	public String attributes;
	public String metadata;
	public String settings;
	public String licenseUri;
	public String genre;
	public String defaultArtist;
	public String defaultAlbum;
	public String defaultYear;
	/** Per-track data a manager carries over from the playlist it expands. */
	public String[] releaseDates;
	public String[] durations;
	public String[] fileSizes;
	public String[] imageUrls;
	public String sourceDir;
	public String sourceUrl;
	/** The track arrays the playlist was expanded from. */
	public String[] files;
	public String[] descriptions;
	public String[] types;
	public String[] startTimes;
	public PlaylistSource source = PlaylistSource.MANUAL;
	/** The class name of the episode screen of this playlist. */
	public String activityClassName;
	/** The podcast's part of the id, which its screens' class names contain. */
	public String ownerName;
	/** Copied from AudioService by the screens, so that the rows show the service's state. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	/** True when a track of the arrays is a feed, expanded at run time into a saved playlist. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		for (int i = 0; i < types.length; i++) {
			if (AudioItem.Type.fromToken(types[i], i < files.length ? files[i] : null) == AudioItem.Type.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/** Called before a screen compares its playlist with the service's; nothing to prepare. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/** The index of the item itself, or else of an item with its uri; -1 if none. */
	public int indexOf(AudioItem item) {
		int index = items.indexOf(item);
		return index >= 0 || item == null ? index : indexOfUri(item.uri);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in the shuffle mode's order. A manual advance wraps at the end; an
	 * automatic one (a track ended) follows the repeat mode, and ends with -1 after the last track.
	 */
	public void advance(AdvanceMode mode) {
		int size = items.size();
		if (size == 0) {
			currentIndex = -1;
		} else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			// the same track again
		} else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
			currentIndex = (currentIndex + 1 + RANDOM.nextInt(size - 1)) % size;
		} else if (currentIndex + 1 < size) {
			currentIndex++;
		} else {
			currentIndex = mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF ? -1 : 0;
		}
	}

	/** Moves to the track before, wrapping to the last one. */
	public void previous() {
		if (items.isEmpty()) {
			currentIndex = -1;
		} else {
			currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
		}
	}

	/** True for this very instance. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** True for a playlist with the same id, such as this one expanded or loaded again. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** Builds a playlist from the four parallel track arrays; feed entries become their episodes. */
	public static class PlaylistExpander {

		/** The playlist key: the playlist's id and its assets folder. */
		public String path;
		public PlaylistSource source = PlaylistSource.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The class name of the episode screen. */
		public String episodeClass;
		public String title;
		public String description;
		public String author;
		public String prefix;
		public String namePattern;
		public String extension;
		public String imageUrl;
		public String link;
		public String summary;
		public String copyright;
		public String category;
		public String language;
		public String options;
		public String attributes;
		public String metadata;
		public String settings;
		public String licenseUri;
		public String genre;
		public String defaultArtist;
		public String defaultAlbum;
		public String defaultYear;
		/** Per-track data a manager carries over from the playlist it expands. */
		public String[] releaseDates;
		public String[] durations;
		public String[] fileSizes;
		public String[] imageUrls;
		public String sourceDir;
		public String sourceUrl;
		public String[] startTimes;
		/** The current index the built playlist starts with. */
		public int currentIndex = -1;
		private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
		public String[] files = new String[0];
		private String[] titles = new String[0];
		public String[] descriptions = new String[0];
		public String[] types = new String[0];
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String path, String title) {
			this.path = path;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			return expand(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
					context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/** The playlist, or null when a feed could not be read or the expander was cancelled. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = PlaylistLoader.LoaderState.LOADING;
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.folder = path;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.prefix = prefix;
			playlist.namePattern = namePattern;
			playlist.extension = extension;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.summary = summary;
			playlist.copyright = copyright;
			playlist.category = category;
			playlist.language = language;
			playlist.options = options;
			playlist.attributes = attributes;
			playlist.metadata = metadata;
			playlist.settings = settings;
			playlist.licenseUri = licenseUri;
			playlist.genre = genre;
			playlist.defaultArtist = defaultArtist;
			playlist.defaultAlbum = defaultAlbum;
			playlist.defaultYear = defaultYear;
			playlist.releaseDates = releaseDates;
			playlist.durations = durations;
			playlist.fileSizes = fileSizes;
			playlist.imageUrls = imageUrls;
			playlist.sourceDir = sourceDir;
			playlist.sourceUrl = sourceUrl;
			playlist.files = files;
			playlist.descriptions = descriptions;
			playlist.types = types;
			playlist.startTimes = startTimes;
			playlist.currentIndex = currentIndex;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (path != null && path.indexOf('/') > 0) {
				playlist.ownerName = path.substring(0, path.indexOf('/'));
			}
			playlist.activityClassName = episodeClass != null || playlist.ownerName == null ? episodeClass
					: "lk.buddhism.dharmadeshana." + playlist.ownerName + "_Episode";
			for (int i = 0; i < files.length; i++) {
				if (isCancelled()) {
					return null;
				}
				AudioItem.Type type = AudioItem.Type.fromToken(i < types.length ? types[i] : null, files[i]);
				if (type == AudioItem.Type.PODCAST) {
					try {
						readFeed(files[i], playlist);
					} catch (IOException | XmlPullParserException e) {
						e.printStackTrace();
						state = PlaylistLoader.LoaderState.FAILED;
						return null;
					}
				} else {
					AudioItem item = new AudioItem(files[i], type);
					item.title = i < titles.length ? titles[i] : null;
					item.description = i < descriptions.length ? descriptions[i] : null;
					item.album = title;
					item.artist = author;
					playlist.items.add(item);
				}
			}
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.DONE;
			}
			return isCancelled() ? null : playlist;
		}

		/** Adds one item per RSS item of the feed: title, description, pubDate, duration, enclosure. */
		private void readFeed(String feedUrl, Playlist playlist) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(connection.getInputStream(), null);
				AudioItem item = null;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String name = parser.getName();
						if ("item".equals(name)) {
							item = new AudioItem(null, AudioItem.Type.URL);
							item.album = title;
							item.artist = author;
						} else if (item == null) {
							continue;
						} else if ("enclosure".equals(name)) {
							item.uri = parser.getAttributeValue(null, "url");
						} else if ("title".equals(name) && "".equals(parser.getNamespace())) {
							item.title = parser.nextText();
						} else if ("description".equals(name) && "".equals(parser.getNamespace())) {
							item.description = parser.nextText();
						} else if ("pubDate".equals(name)) {
							item.date = parser.nextText();
							String[] words = item.date.split("\\s+");
							for (String word : words) {
								if (word.matches("\\d{4}")) {
									item.year = word;
								} else if (word.matches("[A-Z][a-z]{2}")) {
									item.month = word;
								}
							}
						} else if ("duration".equals(name) && ITUNES.equals(parser.getNamespace())) {
							item.duration = parseDuration(parser.nextText());
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
						if (item.uri != null) {
							playlist.items.add(item);
						}
						item = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** "1:02:03", "02:03" or "123" in seconds; 0 if unreadable. */
		private static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part);
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.LOADING;
		}
	}

	/** The expander the screens use for the build in place. */
	public static class Builder extends PlaylistExpander {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			super.fromResources(context, filesRes, titlesRes, descriptionsRes, typesRes);
			return this;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in an app-private file, in two steps: {@link #load} reads
	 * the file and its save time, {@link #readPlaylist} makes the playlist of it.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, LOADING, LOADED, SAVING, DONE, FAILED, CANCELLED }

		/** Written from other threads to cancel. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in epoch milliseconds. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing file throws FileNotFoundException. */
		public void load(Context context, String fileName) throws IOException {
			moveTo(LoaderState.LOADING);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n >= 0 && !isCancelled(); n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
			}
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist file " + fileName, e);
			}
			moveTo(LoaderState.LOADED);
		}

		/** The playlist of the file read by load; null if cancelled. */
		public Playlist readPlaylist(Context context) throws IOException {
			if (isCancelled()) {
				return null;
			}
			try {
				JSONObject object = json.getJSONObject("playlist");
				Playlist result = new Playlist();
				result.id = object.optString("id", null);
				result.folder = object.optString("folder", null);
				result.title = object.optString("title", null);
				result.description = object.optString("description", null);
				result.author = object.optString("author", null);
				result.imageUrl = object.optString("imageUrl", null);
				result.link = object.optString("link", null);
				result.summary = object.optString("summary", null);
				result.copyright = object.optString("copyright", null);
				result.category = object.optString("category", null);
				result.language = object.optString("language", null);
				result.options = object.optString("options", null);
				result.attributes = object.optString("attributes", null);
				result.metadata = object.optString("metadata", null);
				result.settings = object.optString("settings", null);
				result.source = PlaylistSource.valueOf(object.getString("source"));
				result.activityClassName = object.optString("activityClassName", null);
				result.ownerName = object.optString("ownerName", null);
				result.playbackState = AudioService.PlaybackState.valueOf(object.getString("playbackState"));
				result.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
				result.currentIndex = object.getInt("currentIndex");
				JSONArray array = object.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					if (isCancelled()) {
						return null;
					}
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("uri", null), AudioItem.Type.valueOf(o.getString("type")));
					item.title = o.optString("title", null);
					item.description = o.optString("description", null);
					item.album = o.optString("album", null);
					item.artist = o.optString("artist", null);
					item.date = o.optString("date", null);
					item.year = o.optString("year", null);
					item.month = o.optString("month", null);
					item.duration = o.optInt("duration");
					result.items.add(item);
				}
				moveTo(LoaderState.DONE);
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist", e);
			}
		}

		/** Writes the playlist given to the constructor, with the time now as its timestamp. */
		public void save(Context context, String fileName) throws IOException {
			moveTo(LoaderState.SAVING);
			try {
				JSONObject object = new JSONObject();
				object.put("id", playlist.id).put("folder", playlist.folder).put("title", playlist.title)
						.put("description", playlist.description).put("author", playlist.author)
						.put("imageUrl", playlist.imageUrl).put("link", playlist.link).put("summary", playlist.summary)
						.put("copyright", playlist.copyright).put("category", playlist.category).put("language", playlist.language)
						.put("options", playlist.options).put("attributes", playlist.attributes)
						.put("metadata", playlist.metadata).put("settings", playlist.settings)
						.put("source", playlist.source.name()).put("activityClassName", playlist.activityClassName)
						.put("ownerName", playlist.ownerName).put("playbackState", playlist.playbackState.name())
						.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					if (isCancelled()) {
						throw new InterruptedIOException("Saving " + fileName + " cancelled");
					}
					array.put(new JSONObject().put("uri", item.uri).put("type", item.type.name()).put("title", item.title)
							.put("description", item.description).put("album", item.album).put("artist", item.artist)
							.put("date", item.date).put("year", item.year).put("month", item.month).put("duration", item.duration));
				}
				object.put("items", array);
				timestamp = System.currentTimeMillis();
				byte[] bytes = new JSONObject().put("timestamp", timestamp).put("playlist", object).toString().getBytes("UTF-8");
				try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(bytes);
				}
				moveTo(LoaderState.DONE);
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Playlist not written", e);
			}
		}

		/** A cancel written by another thread is kept. */
		private void moveTo(LoaderState next) {
			if (state != LoaderState.CANCELLED) {
				state = next;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.LOADING || state == LoaderState.LOADED || state == LoaderState.SAVING;
		}
	}
}
