/*
 * Holds a screen's tracks in list order, a current index, and the repeat and shuffle modes that
 * decide where advance and previous move. The shuffle order is a permutation of list indexes kept
 * beside the items; positionOf and indexAt translate between play-order positions and list
 * indexes, so navigation runs the same way in both modes. Playlists come from three makers:
 * Builder reads a screen's resource arrays, PlaylistBuilder also expands podcast entries by
 * fetching their RSS feeds, and PlaylistFile reads and writes one as JSON in the app's files
 * directory. PlaylistFile and PlaylistBuilder carry a LoadState that a manager can set to
 * CANCELLED to stop the work between steps.
 */
package com.teldeto.momolandbaam;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, the current track and the play modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum CreationMode { AUTOMATIC }

    // MANUAL: the user asked for the next track. AUTOMATIC: the playing track ended on its own.
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    // "Audio359342/playlist_827287_702461_359342"
    public String id;
    public String title;
    // The assets folder of the asset tracks: the part of the id before the last "/".
    public String folder;
    public String ownerClassName;
    public String description;
    public String imageUrl;
    public String artist;
    public String genre;
    public String author;
    public String copyright;
    public String fileSource;
    public String descSource;
    public String titleSource;
    public String typeSource;
    /**
     * Not changed here: PlaylistAdapter reads it to choose the current row's icon.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /**
     * Fixed at construction; the builders hand in a copy of their own list, so later additions to
     * a builder never reach a built playlist.
     */
    private final List<AudioItem> items;
    // The play order in SHUFFLE mode: order[k] is the index of the k-th track played.
    private int[] order;
    // False until shuffle() gives the order: a playlist set to SHUFFLE by assignment still has the list order.
    private boolean shuffled;
    // -1: no current track.
    private int currentIndex;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        if (id != null) {
            // Example: "a/b/c" gives the folder "a/b"; an id without a slash gives an empty
            // folder, and a null id leaves folder null.
            int slash = id.lastIndexOf('/');
            folder = slash >= 0 ? id.substring(0, slash) : "";
        }
        this.items = items;
        // The order starts as the identity, 0, 1, 2, and so on, and every later swap keeps each
        // list index in it exactly once, which indexAt and orderPosition rely on.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // A non-empty playlist starts on its first track.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    // Nothing has to be readied before matches/isIdentical: they compare the ids and items as they are.
    public static void normalize() {
    }

    // True when an entry of the type array is "podcast": such a playlist is expanded by its manager.
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // Only entries present in both arrays are looked at: with 3 files and 5 types, only the
        // first 3 types count.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    // The cache key of the item at index.
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: after an index outside the list, getCurrentItem gives null, and advance
     * (apart from ONE_TRACK's automatic keep) starts over at the first track of the play order.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps a caller's -1 from matching the no-current-track state.
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first matching item wins when the list holds duplicates.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
            // has none.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    // The same logical playlist: the same id.
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    // The same id and the same items in the same order.
    public boolean isIdentical(Playlist other) {
        // Cheap checks first; the item walk runs only for equal ids and sizes.
        if (!matches(other) || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    // Shares the shuffle order with other.
    public boolean hasSameOrder(Playlist other) {
        // Compares the arrays' contents: two playlists of the same size that were never shuffled
        // both hold the identity order and so count as the same.
        return other != null && Arrays.equals(order, other.order);
    }

    // A new random play order. The current track comes first in it, so the other tracks follow it.
    public void shuffle() {
        // Marks the order as real, so positionOf won't shuffle it again.
        shuffled = true;
        // Fisher–Yates: each slot from the end swaps with a random slot at or before it, giving
        // every permutation the same chance.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Example: order [2, 0, 1] with current index 1 finds it at position 2 and swaps, giving
        // [1, 0, 2]; with no current track (-1) nothing is found and the order stays.
        int pos = orderPosition(currentIndex);
        if (pos > 0) {
            order[pos] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Moves to the next track of the play order (the shuffle order in SHUFFLE mode). ONE_TRACK
     * keeps the track when it ended on its own (AUTOMATIC); ALL_TRACKS wraps to the first track;
     * otherwise, after the last track the current index becomes -1 (playback stops). With no
     * current track the first track of the order becomes current.
     */
    public void advance(AdvanceType type) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Only an automatic end repeats the track; a MANUAL skip moves on even in ONE_TRACK, and
        // at the last track it stops unless the mode is ALL_TRACKS.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        // With no current track positionOf gives -1, so pos becomes 0, the first track of the
        // order; in SHUFFLE mode the first call may shuffle here.
        int pos = positionOf(currentIndex) + 1;
        // Example, 3 tracks in list order with track 2 current: pos is 3, so OFF and ONE_TRACK end
        // playback with -1 and ALL_TRACKS goes back to track 0.
        if (pos >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return;
            }
            pos = 0;
        }
        currentIndex = indexAt(pos);
    }

    /**
     * Moves to the previous track of the play order. At the first track ALL_TRACKS wraps to the
     * last one; otherwise the first track stays current. With no current track the first track
     * of the order becomes current.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Example, list order with track 0 current: pos is -1, so ALL_TRACKS moves to the last
        // track and the other modes stay on track 0; with no current track pos is -2 and the first
        // track is taken, never the last.
        int pos = positionOf(currentIndex) - 1;
        if (pos < 0) {
            pos = (currentIndex != -1 && repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(pos);
    }

    // The position of index in the play order, -1 when it is not there.
    private int positionOf(int index) {
        // In list order a position is the index itself.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
        }
        // A playlist switched to SHUFFLE by assignment gets its random order on the first move;
        // the current track is put first, so the move leaves from position 0.
        if (!shuffled) {
            shuffle();
        }
        return orderPosition(index);
    }

    // The position of index in the shuffle order, -1 when it is not there.
    private int orderPosition(int index) {
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /**
     * pos must lie in 0..size-1; advance and previous only pass such values.
     */
    private int indexAt(int pos) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[pos] : pos;
    }

    /**
     * Makes a playlist for a screen: its id, modes and owner, and the tracks of its resource
     * arrays.
     */
    public static class Builder {
        // Becomes Playlist.id.
        public String name;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        // The arrays are read through the context fromResources is given.
        public Builder(Context context) {
        }

        // One item per entry of the files array, with its title, description and type.
        public Builder fromResources(Context context, int files, int titles, int descs, int types) {
            Resources res = context.getResources();
            String[] fileNames = res.getStringArray(files);
            String[] titleTexts = res.getStringArray(titles);
            String[] descTexts = res.getStringArray(descs);
            String[] typeNames = res.getStringArray(types);
            // The titles, descriptions and types arrays must have at least as many entries as
            // files, or this throws ArrayIndexOutOfBoundsException; repeated calls append.
            for (int i = 0; i < fileNames.length; i++) {
                items.add(new AudioItem(AudioItem.Type.parse(typeNames[i]), fileNames[i], titleTexts[i], descTexts[i]));
            }
            return this;
        }

        public Playlist build() {
            // A copy, so the builder can keep adding items without changing this playlist.
            Playlist playlist = new Playlist(name, new ArrayList<AudioItem>(items));
            playlist.ownerClassName = ownerClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Shuffled at once, so the first track, which is current after construction, stays at
            // the front of the random order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist kept in a file of the app's files directory, as JSON: its id, title and
     * metadata, its items and the time it was written.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        // The managers set CANCELLED to stop a load.
        public volatile LoadState state = LoadState.PENDING;
        // When the file was written (System.currentTimeMillis()).
        public long timestamp;
        /**
         * Null until load finishes or the playlist is given to the constructor.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        // The file was read but holds no playlist.
        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        // The playlist read by load, or the one given to be saved.
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Reads the file name of the app's files directory: FileNotFoundException when there is
         * none, IOException when it can't be read. A file that holds no playlist leaves the state
         * FAILED. A cancel stops the load between reads and between items.
         */
        public void load(Context context, String name) throws IOException {
            // Only PENDING moves to RUNNING; a CANCELLED state is kept, so the first cancel check
            // ends the load.
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            StringBuilder text = new StringBuilder();
            try {
                Reader in = new InputStreamReader(context.openFileInput(name), "UTF-8");
                try {
                    char[] buffer = new char[8192];
                    // The cancel check follows each read, so a cancel lands at most one 8192-char
                    // buffer late; an empty file reaches the parser without any check.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, n);
                    }
                } finally {
                    // Closed in finally, so the cancel return also releases the file.
                    in.close();
                }
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    // The type is the enum name that save wrote; an unknown name makes valueOf
                    // throw IllegalArgumentException, caught below as FAILED.
                    AudioItem item = new AudioItem(AudioItem.Type.valueOf(track.getString("type")), text(track, "uri"),
                            text(track, "title"), text(track, "description"));
                    item.album = text(track, "album");
                    item.artist = text(track, "artist");
                    item.year = text(track, "year");
                    items.add(item);
                }
                // Modes, owner, current track and shuffle order are not in the file, so a loaded
                // playlist starts SEQUENTIAL and OFF, on its first track, with its folder derived
                // from the id again.
                Playlist loaded = new Playlist(text(json, "id"), items);
                loaded.title = text(json, "title");
                loaded.description = text(json, "description");
                loaded.imageUrl = text(json, "imageUrl");
                loaded.artist = text(json, "artist");
                loaded.genre = text(json, "genre");
                loaded.author = text(json, "author");
                loaded.copyright = text(json, "copyright");
                loaded.fileSource = text(json, "fileSource");
                loaded.descSource = text(json, "descSource");
                loaded.titleSource = text(json, "titleSource");
                loaded.typeSource = text(json, "typeSource");
                // A missing timestamp throws JSONException and fails the whole load.
                timestamp = json.getLong("timestamp");
                // Set only after every field has parsed, so a failed or cancelled load never
                // leaves a partial playlist.
                playlist = loaded;
                finish(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoadState.FAILED);
            }
        }

        // Writes the playlist to the file name of the app's files directory, stamped with the time.
        public void save(Context context, String name) throws IOException {
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            // The time is taken before the JSON is built, so the written timestamp and the field
            // agree.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("artist", playlist.artist);
                json.put("genre", playlist.genre);
                json.put("author", playlist.author);
                json.put("copyright", playlist.copyright);
                json.put("fileSource", playlist.fileSource);
                json.put("descSource", playlist.descSource);
                json.put("titleSource", playlist.titleSource);
                json.put("typeSource", playlist.typeSource);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    // Stored by enum name, the form that load reads back with valueOf.
                    track.put("type", item.type.name());
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("items", tracks);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
            try {
                // MODE_PRIVATE replaces any earlier file of that name.
                Writer out = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8");
                try {
                    out.write(json.toString());
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            // No cancel check happens during a save: a cancel that arrives meanwhile does not stop
            // the write but stays as the final state.
            finish(LoadState.DONE);
        }

        // A cancel is kept.
        private void finish(LoadState end) {
            // Example: a cancel set while save writes still reads CANCELLED after finish(DONE).
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        // A null value is written as no key.
        private static String text(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key as well as a JSON null, so absent fields load as
            // null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Makes a manager's playlist from a screen's resource arrays: a track for each entry, and for
     * each "podcast" entry a track for each episode of its RSS feed.
     */
    public static class PlaylistBuilder {
        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String description;
        public String imageUrl;
        public String artist;
        public String genre;
        public String author;
        public String copyright;
        public String fileSource;
        public String descSource;
        public String titleSource;
        public String typeSource;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Changed only through synchronized methods, since cancel can be called from another
         * thread while addTracks runs.
         */
        private PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public synchronized boolean isPending() {
            return state == PlaylistFile.LoadState.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == PlaylistFile.LoadState.RUNNING;
        }

        public synchronized boolean isCancelled() {
            return state == PlaylistFile.LoadState.CANCELLED;
        }

        // Stops the expansion at the next entry or feed element.
        public synchronized void cancel() {
            state = PlaylistFile.LoadState.CANCELLED;
        }

        /**
         * Adds the entries of the four parallel arrays. A "podcast" entry's file is the url of its
         * feed: it gives a track for each item with an enclosure, and the channel's description,
         * author, copyright and image url. A feed that can't be read fails the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING starts a run: after a finished, failed or cancelled run the loop
            // condition is false and a new call adds nothing.
            advance(PlaylistFile.LoadState.PENDING, PlaylistFile.LoadState.RUNNING);
            // isRunning is checked for each entry, so a cancel or a failed feed skips all
            // remaining entries.
            for (int i = 0; i < files.length && isRunning(); i++) {
                AudioItem.Type type = AudioItem.Type.parse(types[i]);
                if (type != AudioItem.Type.PODCAST) {
                    items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    continue;
                }
                try {
                    addEpisodes(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    // Items already added stay in the list, but build returns null for a failed
                    // expansion.
                    advance(PlaylistFile.LoadState.RUNNING, PlaylistFile.LoadState.FAILED);
                }
            }
            // RUNNING becomes DONE only if nothing failed or cancelled; those states are kept.
            advance(PlaylistFile.LoadState.RUNNING, PlaylistFile.LoadState.DONE);
            return this;
        }

        // The playlist of the added tracks, or null when the expansion failed or was cancelled.
        public Playlist build() {
            if (isCancelled() || state == PlaylistFile.LoadState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.fileSource = fileSource;
            playlist.descSource = descSource;
            playlist.titleSource = titleSource;
            playlist.typeSource = typeSource;
            return playlist;
        }

        private synchronized void advance(PlaylistFile.LoadState from, PlaylistFile.LoadState to) {
            if (state == from) {
                state = to;
            }
        }

        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            // A malformed url or an HTTP or connection error raises IOException, which fails the
            // build.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, getName gives the local name and getNamespace the uri, so
                // itunes:author and author are told apart.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser detect it from the stream.
                parser.setInput(connection.getInputStream(), null);
                readFeed(parser);
            } finally {
                // Disconnect runs even when parsing throws.
                connection.disconnect();
            }
        }

        // rss (depth 1) / channel (2) / the channel's elements and items (3) / theirs (4).
        private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // The channel values are collected here and copied to the builder's fields only after
            // the whole feed is read.
            String channelDescription = null, channelAuthor = null, itunesAuthor = null, channelCopyright = null;
            String imageElementUrl = null, itunesImageUrl = null;
            String itemTitle = null, itemDescription = null, enclosureUrl = null;
            boolean inItem = false, inImage = false;
            // Stops at the document's end or as soon as the builder leaves RUNNING, as on cancel;
            // values found so far are still applied below.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && isRunning(); event = parser.next()) {
                int depth = parser.getDepth();
                String name = parser.getName();
                boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
                // An end tag at depth 3 closes a channel child: a finished item becomes a URL
                // track only if it had an enclosure, and both flags are cleared. Elements read
                // with nextText have their end tag consumed there, so they never reach this
                // branch.
                if (event == XmlPullParser.END_TAG && depth == 3 && !itunes) {
                    if ("item".equals(name) && enclosureUrl != null) {
                        items.add(new AudioItem(AudioItem.Type.URL, enclosureUrl, itemTitle, itemDescription));
                    }
                    inItem = false;
                    inImage = false;
                } else if (event == XmlPullParser.START_TAG && depth == 3 && itunes) {
                    if ("author".equals(name)) {
                        itunesAuthor = parser.nextText().trim();
                    } else if ("image".equals(name)) {
                        itunesImageUrl = parser.getAttributeValue(null, "href");
                    }
                } else if (event == XmlPullParser.START_TAG && depth == 3) {
                    if ("item".equals(name)) {
                        inItem = true;
                        // Reset so a previous episode's title, description or enclosure never
                        // carries over.
                        itemTitle = itemDescription = enclosureUrl = null;
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("description".equals(name)) {
                        channelDescription = parser.nextText().trim();
                    } else if ("author".equals(name)) {
                        channelAuthor = parser.nextText().trim();
                    } else if ("copyright".equals(name)) {
                        channelCopyright = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.START_TAG && depth == 4 && !itunes) {
                    // Depth 4 children count only inside the open image or item; their other
                    // children are ignored.
                    if (inImage && "url".equals(name)) {
                        imageElementUrl = parser.nextText().trim();
                    } else if (inItem && "title".equals(name)) {
                        itemTitle = parser.nextText().trim();
                    } else if (inItem && "description".equals(name)) {
                        itemDescription = parser.nextText().trim();
                    } else if (inItem && "enclosure".equals(name)) {
                        // An item with several enclosures keeps the last one's url.
                        enclosureUrl = parser.getAttributeValue(null, "url");
                    }
                }
            }
            // Only values a feed supplied replace the fields, so caller-set values survive a feed
            // that lacks them, and with several podcast entries the last feed to supply a value
            // wins.
            if (channelDescription != null) {
                description = channelDescription;
            }
            // itunes:author takes precedence over the plain author element.
            if (itunesAuthor != null || channelAuthor != null) {
                author = itunesAuthor != null ? itunesAuthor : channelAuthor;
            }
            if (channelCopyright != null) {
                copyright = channelCopyright;
            }
            if (imageElementUrl != null || itunesImageUrl != null) {
                // The image element's url takes precedence over itunes:image's href.
                imageUrl = imageElementUrl != null ? imageElementUrl : itunesImageUrl;
            }
        }
    }
}
