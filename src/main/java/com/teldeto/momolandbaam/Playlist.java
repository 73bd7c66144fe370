package com.teldeto.momolandbaam;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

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
    public AudioService.State playerState = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> items;
    // The play order in SHUFFLE mode: order[k] is the index of the k-th track played.
    private int[] order;
    // -1: no current track.
    private int currentIndex;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        if (id != null) {
            int slash = id.lastIndexOf('/');
            folder = slash >= 0 ? id.substring(0, slash) : "";
        }
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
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

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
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
        return other != null && Arrays.equals(order, other.order);
    }

    // A new random play order. The current track comes first in it, so the other tracks follow it.
    public void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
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
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        int pos = positionOf(currentIndex) + 1;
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
        int pos = positionOf(currentIndex) - 1;
        if (pos < 0) {
            pos = (currentIndex != -1 && repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(pos);
    }

    // The position of index in the play order, -1 when it is not there.
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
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
            for (int i = 0; i < fileNames.length; i++) {
                items.add(new AudioItem(AudioItem.Type.parse(typeNames[i]), fileNames[i], titleTexts[i], descTexts[i]));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(name, new ArrayList<AudioItem>(items));
            playlist.ownerClassName = ownerClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
