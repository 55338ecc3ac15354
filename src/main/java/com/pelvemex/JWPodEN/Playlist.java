/*
 * Keeps an ordered list of AudioItems and a current index that previous and advance move according
 * to the repeat mode; the index is -1 until set. PlaylistExpander builds a Playlist from resource
 * arrays, fetching and parsing RSS feeds on the calling thread. PlaylistLoader writes a Playlist
 * to a JSON file and reads one back; load must succeed before getPlaylist can rebuild the items
 * and settings. Each helper keeps a volatile state that another thread may set to CANCELLED to
 * stop its loops.
 */
package com.pelvemex.JWPodEN;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The tracks one screen plays, with its id, the feed's details and the play settings.
 */
public class Playlist {
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaybackOrder {
		SEQUENTIAL, SHUFFLE
	}

	/** MANUAL: the user asked for the next track. AUTOMATIC: the last one ended. */
	public enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	public enum ExpandMode {
		MANUAL
	}

	/** Track type of an entry that is a podcast's RSS feed, read when the playlist is expanded. */
	static final String FEED_TYPE = "feed";

	public String id;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public String language;
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public AudioService.AudioState state = AudioService.AudioState.Stopped;
	/** The screen class that built the list, or null. */
	public String ownerClassName;
	/** The part of the id before "/", such as "Podcast33147"; the owner's class name contains it. */
	public String ownerName;
	/**
	 * Stored as given, not copied, so the list an expander or loader builds is the one used.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track. setCurrentIndex takes any value, and getCurrentItem gives null
	 * for an index out of range.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		// String.valueOf turns a null id into "null", so ownerName is never null; an id without
		// "/" is kept whole.
		ownerName = String.valueOf(id).split("/")[0];
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValid(index) ? items.get(index) : null;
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

	public boolean isCurrent(int index) {
		return index == currentIndex;
	}

	public boolean isValid(int index) {
		return index >= 0 && index < items.size();
	}

	public String getUri(int index) {
		return isValid(index) ? items.get(index).uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A null uri never matches and gives -1.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Same list by id. */
	public boolean isSamePlaylist(Playlist other) {
		// A list without an id matches nothing, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same list object. */
	public boolean isSameList(Playlist other) {
		return other == this;
	}

	/** Steps back; before the first track, ALL_TRACKS goes to the last one. Returns the new index. */
	public int previous() {
		// At 0 or -1 the index stays unless the mode is ALL_TRACKS, which wraps to size - 1 (that
		// is -1 for an empty list).
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		}
		return currentIndex;
	}

	/**
	 * Steps forward and returns the new index. At the end only ALL_TRACKS starts again; otherwise
	 * the index stays and -1 is returned. When a track ends, ONE_TRACK plays it again.
	 */
	public int advance(AdvanceMode mode) {
		// A manual skip under ONE_TRACK still moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValid(currentIndex)) {
			return currentIndex;
		}
		// From -1 this gives 0, so a list with no current track starts at its first entry. With 3
		// tracks, 1 goes to 2; at 2, ALL_TRACKS goes to 0, and any other mode returns -1 and
		// leaves the index at 2.
		if (currentIndex + 1 < items.size()) {
			return ++currentIndex;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			return currentIndex = 0;
		}
		return -1;
	}

	/** True when an entry of the podcast's arrays is a feed, which EXPAND reads. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		// Scans only as far as the shorter array; a feed entry with an empty file does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (FEED_TYPE.equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Nothing to prepare: playlists are complete once built or loaded. */
	public static void ensureLoaded() {
	}

	/**
	 * Builds a playlist from the four parallel track arrays. An entry of type "feed" is read over
	 * HTTP and gives one track per feed item; other types (remote, live, asset, local) give one
	 * track each. cancel() may come from another thread.
	 */
	public static class PlaylistExpander {
		/**
		 * PENDING until the first addTracks, RUNNING while adding, and DONE after build. CANCELLED
		 * or FAILED make build return null.
		 */
		private enum State {
			PENDING, RUNNING, DONE, CANCELLED, FAILED
		}

		public String path;
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public String language;
		public String folder;
		public String itemClassName;
		public ExpandMode expandMode = ExpandMode.MANUAL;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile, so a cancel from another thread is seen by the loops in addTracks and addFeed.
		 */
		private volatile State state = State.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.path = id;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			// The four arrays are indexed together, so titles, descriptions and types need an
			// entry for every file.
			return addTracks(context.getResources().getStringArray(filesResId),
					context.getResources().getStringArray(titlesResId),
					context.getResources().getStringArray(descriptionsResId),
					context.getResources().getStringArray(typesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only the first call moves PENDING to RUNNING. Later calls add more tracks while the
			// state is still RUNNING, and do nothing once cancelled, failed or built.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			// The state is checked before each entry, so a cancel or a failed feed skips the
			// remaining entries.
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				if (FEED_TYPE.equals(types[i])) {
					try {
						addFeed(files[i]);
					} catch (IOException | XmlPullParserException e) {
						e.printStackTrace();
						state = State.FAILED;
					}
				} else {
					// The kind is the type in upper case, so "remote" gives REMOTE; a type with no
					// matching constant throws IllegalArgumentException from valueOf.
					items.add(new AudioItem(files[i], titles[i], descriptions[i],
							AudioItem.Kind.valueOf(types[i].toUpperCase(Locale.US))));
				}
			}
			return this;
		}

		/** Reads an RSS 2.0 feed: the channel's details and one remote track per item with an enclosure. */
		private void addFeed(String url) throws IOException, XmlPullParserException {
			// The fetch and parse block the calling thread until the feed is read or the state
			// changes.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(url + ": HTTP " + connection.getResponseCode());
				}
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces off, prefixed tags arrive as names such as "itunes:image" and
				// are matched as whole strings.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				String feedTitle = null;
				String feedAuthor = null;
				AudioItem item = null;
				String text = null;
				// The loop also ends when the state leaves RUNNING, so a cancel stops reading
				// partway through a feed.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
						&& state == State.RUNNING; event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						// Text builds up from a start tag to the next end tag, and is then set
						// back to null, so the end tag of a parent such as channel finds no text
						// to reuse.
						text = "";
						if ("item".equals(name)) {
							item = new AudioItem(null, null, null, AudioItem.Kind.REMOTE);
						} else if ("enclosure".equals(name) && item != null) {
							item.uri = parser.getAttributeValue(null, "url");
						} else if ("itunes:image".equals(name) && item == null && imageUrl == null) {
							imageUrl = parser.getAttributeValue(null, "href");
						}
					} else if (event == XmlPullParser.TEXT && text != null) {
						text += parser.getText();
					} else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
						if (item.uri != null) {
							item.album = feedTitle;
							item.artist = item.artist != null ? item.artist : feedAuthor;
							items.add(item);
						}
						item = null;
					} else if (event == XmlPullParser.END_TAG && text != null) {
						String value = text.trim();
						text = null;
						// Outside an item, the first title becomes the feed title, and the first
						// description, link and language are kept unless already set; for
						// itunes:author the last one wins.
						if (item == null) {
							if ("title".equals(name) && feedTitle == null) {
								feedTitle = value;
							} else if ("description".equals(name) && description == null) {
								description = value;
							} else if ("link".equals(name) && link == null) {
								link = value;
							} else if ("language".equals(name) && language == null) {
								language = value;
							} else if ("itunes:author".equals(name)) {
								feedAuthor = value;
							}
						} else if ("title".equals(name)) {
							item.title = value;
						} else if ("description".equals(name)) {
							item.description = value;
						} else if ("pubDate".equals(name)) {
							item.pubDate = value;
						} else if ("itunes:duration".equals(name)) {
							item.duration = parseDuration(value);
						} else if ("itunes:author".equals(name)) {
							item.artist = value;
						}
					}
				}
				// A title or author already set on the expander wins over the feed's; with several
				// feeds, the first feed to give them is used.
				title = title != null ? title : feedTitle;
				author = author != null ? author : feedAuthor;
			} finally {
				connection.disconnect();
			}
		}

		/** "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable. */
		static int parseDuration(String text) {
			int seconds = 0;
			try {
				// Each part shifts the total by 60, so "1:02:03" gives 3723 and "90" gives 90; a
				// non-number part or an empty text gives 0.
				for (String part : text.split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		/** Returns null when a feed could not be read or the expansion was cancelled. */
		public Playlist build() {
			// Building from PENDING also works, and gives an empty list with the fields that were
			// set.
			if (state == State.FAILED || state == State.CANCELLED) {
				return null;
			}
			state = State.DONE;
			Playlist playlist = new Playlist(path, title, items);
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.language = language;
			playlist.folder = folder;
			playlist.ownerClassName = itemClassName;
			playlist.repeatMode = repeatMode;
			playlist.playbackOrder = playbackOrder;
			return playlist;
		}

		public void cancel() {
			// Only a pending or running expander is changed, so a failure or a finished build
			// stays as it is.
			if (isPending() || isRunning()) {
				state = State.CANCELLED;
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Loads and saves a playlist as JSON in a file of the app's files folder, with the time it was
	 * saved. A cancel is written to state from another thread.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, DONE, CANCELLED, FAILED
		}

		/**
		 * Volatile, so a cancel set from another thread stops the read loop in load.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none. Unreadable JSON fails the loader. */
		public void load(Context context, String filename) throws IOException {
			// A loader reads once; a second call, or a call after a cancel, returns without
			// reading.
			if (state != LoaderState.PENDING) {
				return;
			}
			state = LoaderState.RUNNING;
			// The whole file is read into memory before parsing, with a check for a cancel between
			// 8 KiB chunks.
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && state == LoaderState.RUNNING; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// After a cancel json stays null, so getPlaylist will throw.
			if (state != LoaderState.RUNNING) {
				return;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp also fails, because getLong throws for a missing key.
				timestamp = json.getLong("timestamp");
				state = LoaderState.DONE;
			} catch (JSONException e) {
				e.printStackTrace();
				state = LoaderState.FAILED;
			}
		}

		/**
		 * Needs a successful load first. A missing items array, kind, repeat mode, order or
		 * current index, or an unknown enum name, is thrown as an IOException that wraps the
		 * cause.
		 */
		public Playlist getPlaylist(Context context) throws IOException {
			if (json == null) {
				throw new IOException("no playlist loaded");
			}
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					// Missing text fields come back as null, and a missing duration as 0.
					AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
							o.optString("description", null), AudioItem.Kind.valueOf(o.getString("kind")));
					item.pubDate = o.optString("pubDate", null);
					item.duration = o.optInt("duration");
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					items.add(item);
				}
				// The id goes through the constructor, so ownerName is derived again rather than
				// read from the file.
				Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
				playlist.description = json.optString("description", null);
				playlist.author = json.optString("author", null);
				playlist.imageUrl = json.optString("imageUrl", null);
				playlist.link = json.optString("link", null);
				playlist.language = json.optString("language", null);
				playlist.folder = json.optString("folder", null);
				playlist.ownerClassName = json.optString("ownerClassName", null);
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
				playlist.currentIndex = json.getInt("currentIndex");
				return playlist;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Needs the loader built with a playlist. Writes every item and setting, with the current
		 * time as the timestamp, and replaces any earlier file of that name.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					// The kind is stored as the name of streamInfo, which getPlaylist reads back
					// with Kind.valueOf.
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("pubDate", item.pubDate)
							.put("duration", item.duration).put("artist", item.artist)
							.put("album", item.album).put("kind", item.streamInfo.name()));
				}
				timestamp = System.currentTimeMillis();
				JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("title", playlist.title).put("description", playlist.description)
						.put("author", playlist.author).put("imageUrl", playlist.imageUrl)
						.put("link", playlist.link).put("language", playlist.language)
						.put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
						.put("repeatMode", playlist.repeatMode.name())
						.put("playbackOrder", playlist.playbackOrder.name())
						.put("currentIndex", playlist.currentIndex).put("items", array);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
