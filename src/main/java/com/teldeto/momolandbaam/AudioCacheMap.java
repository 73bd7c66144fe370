/*
 * Keeps, per source uri, whether a download is cached, where its file is and its status. It also
 * keeps a separate playback position per uri, and converts all of this to and from a JSON file.
 * Setters create entries on demand through item() and change state under the map's lock. Slow or
 * outward work, such as deleting files, calling listeners and file I/O, runs after the lock is
 * released. Replacing a file, through setFilePath or mergeFrom, schedules deletion of the old one
 * and reports the outcome to deleteListener.
 */
package com.teldeto.momolandbaam;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The contents of one cache file: uri to CacheItem, and uri to playback progress. The service, the
 * screens' worker threads and the saver and loader threads share it, so every method locks it.
 * Listeners are called outside the lock.
 */
public class AudioCacheMap {

    /**
     * A shared empty map that never gets listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of the files the map deletes itself: a file replaced by another for the same uri.
     */
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /**
     * Read once into a local before each call, so it can be set or cleared from another thread
     * without taking the lock.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    /**
     * Read when a delete finishes rather than when it starts, so whichever listener is in place at
     * that moment is told.
     */
    volatile DeleteListener deleteListener;

    /**
     * Guarded by this map's lock. getCacheItem hands out copies only, and mergeFrom stores copies,
     * so no item object is shared between maps.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Kept apart from items, so a uri can have a position without an item and the reverse.
     */
    private final Map<String, Integer> progress = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The folder the downloaded files go to, in the app's files directory.
     */
    public String getDirectory() {
        Context context = NetworkUtils.appContext;
        // With no app context the directory is an empty string.
        return context != null ? new File(context.getFilesDir(), "audio_cache").getAbsolutePath() : "";
    }

    /**
     * A new path in the cache directory, not yet taken, named after the uri's file.
     */
    public String createTempPath(String uri) {
        // Example: a uri ending in /song.mp3 yields a file named like 1a2b3c_song.mp3 in the cache
        // directory.
        String name = URLUtil.guessFileName(uri, null, null);
        File file;
        // The time-based prefix is retried until no file of that name exists; the file itself is
        // not created here.
        do {
            file = new File(getDirectory(), Long.toHexString(System.nanoTime()) + "_" + name);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    private String toFullPath(String name) {
        // An empty result is what deleteReplaced treats as no file.
        if (name == null || name.length() == 0) {
            return "";
        }
        File file = new File(name);
        // Example: "x.mp3" becomes the cache directory's x.mp3, while an absolute path is returned
        // unchanged.
        return file.isAbsolute() ? name : new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Creates the entry on first use, so every setter makes the uri tracked. Callers hold the
     * lock, except read, which fills a map no other thread sees yet.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A copy of the item for the uri, or an empty item when it is not tracked.
     */
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem copy = CacheItem.empty();
        CacheItem item = items.get(uri);
        if (item != null) {
            copy.cached = item.cached;
            copy.fileName = item.fileName;
            copy.status = item.status;
        }
        return copy;
    }

    public synchronized boolean hasCachedFile(String uri) {
        CacheItem item = items.get(uri);
        // A file counts only when the item is flagged cached and has a non-empty name; a name
        // alone, as mergeFrom can leave, is not enough.
        return item != null && item.cached && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * The full path of the file stored for a uri. A key that is not a tracked uri is taken as a
     * stored file name (CacheItem.fileName) and resolved the same way.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Example: an untracked key "a.mp3" gives a.mp3 in the cache directory, and a tracked uri
        // with no file gives an empty string.
        return toFullPath(item != null ? item.fileName : key);
    }

    /**
     * Stores the file for the uri, by name when it lies in the cache directory. A different file
     * stored before is deleted.
     */
    public void setFilePath(String uri, String path) {
        String old;
        synchronized (this) {
            CacheItem item = item(uri);
            // Resolved before fileName is overwritten, so it names the file being replaced.
            old = toFullPath(item.fileName);
            File file = new File(path);
            // Example: a path in the cache directory ending in /b.mp3 is stored as b.mp3, and a
            // path elsewhere is stored whole. toFullPath turns either back into a full path.
            item.fileName = getDirectory().equals(file.getParent()) ? file.getName() : path;
        }
        // Runs outside the lock. Nothing is deleted when the old and new full paths are equal or
        // there was no old file.
        deleteReplaced(uri, old, toFullPath(path));
    }

    public CacheItem.CacheStatus getStatus(String uri) {
        // Goes through the copy, so an untracked uri reports the empty item's status and gains no
        // entry.
        return getCacheItem(uri).status;
    }

    /**
     * Tells statusListener when the status changes.
     */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            // Example: setting DOWNLOADED twice notifies only the first time. An untracked uri
            // gets an entry either way.
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public synchronized void setProgress(String uri, int position) {
        // Positions never create an item, so isTracked stays false for a uri that only has
        // progress.
        progress.put(uri, position);
    }

    /**
     * Takes in the entries of another map, which are the newer ones: its status (unless NONE) and
     * progress win, and its file wins when that file is cached, the file it replaces being
     * deleted. An item of this map without a file takes the other's file.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock first, and this map is locked only
        // afterwards. The two locks are therefore never held together, and two maps merging into
        // each other cannot deadlock.
        Map<String, CacheItem> otherItems = new HashMap<>();
        Map<String, Integer> otherProgress;
        synchronized (other) {
            for (String uri : other.items.keySet()) {
                otherItems.put(uri, other.getCacheItem(uri));
            }
            otherProgress = new HashMap<>(other.progress);
        }
        List<String[]> replaced = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = items.get(entry.getKey());
                if (item == null) {
                    // A uri new to this map takes the copied item whole, including its status,
                    // even NONE.
                    items.put(entry.getKey(), from);
                    continue;
                }
                // A NONE status in the other map never overwrites this map's status.
                if (from.status != CacheItem.CacheStatus.NONE) {
                    item.status = from.status;
                }
                // Example: this map holds a.mp3 for a uri and the other map has b.mp3 cached. The
                // item becomes cached with b.mp3, and a.mp3 is queued for deletion.
                if (from.cached) {
                    replaced.add(new String[] {entry.getKey(), toFullPath(item.fileName), toFullPath(from.fileName)});
                    item.cached = true;
                    item.fileName = from.fileName;
                } else if (item.fileName == null || item.fileName.length() == 0) {
                    item.fileName = from.fileName;
                }
            }
            // Every position from the other map overwrites this map's, even for uris whose item
            // was kept.
            progress.putAll(otherProgress);
        }
        // Deletions start only after the lock is released.
        for (String[] files : replaced) {
            deleteReplaced(files[0], files[1], files[2]);
        }
    }

    private void deleteReplaced(final String uri, final String oldPath, String newPath) {
        // Nothing is deleted, and the listener is not told, when there was no old file, the path
        // is unchanged or the file is already gone.
        if (oldPath.length() > 0 && !oldPath.equals(newPath) && new File(oldPath).exists()) {
            // The delete runs as a FileDeleteTask, and its outcome goes to the listener together
            // with the uri and the old path.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(uri, oldPath, deleted);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * Writes the map to a file in the app's files directory as
     * {"items":[{"uri","cached","fileName","status","progress"}]}; progress without an item is
     * kept as an entry with only "uri" and "progress".
     */
    void write(Context context, String filename) throws IOException, JSONException {
        String text;
        // The JSON text is built under the lock and written after it, so file I/O never holds up
        // other callers.
        synchronized (this) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("uri", entry.getKey());
                object.put("cached", item.cached);
                object.put("fileName", item.fileName);
                object.put("status", item.status.name());
                if (progress.containsKey(entry.getKey())) {
                    // A position rides along in its item's entry when the uri has one.
                    object.put("progress", progress.get(entry.getKey()).intValue());
                }
                array.put(object);
            }
            for (Map.Entry<String, Integer> entry : progress.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    array.put(new JSONObject().put("uri", entry.getKey()).put("progress", entry.getValue().intValue()));
                }
            }
            // toString(1) indents nested levels by one space each.
            text = new JSONObject().put("items", array).toString(1);
        }
        // MODE_PRIVATE replaces whatever the file held before.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a file written by write into a new map without listeners. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Stops when read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // No listeners are set, so the fills below tell no one and the map needs no lock while it
        // is unshared.
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String uri = object.getString("uri");
            // An entry with a status is a full item. An entry with only uri and progress is a
            // position alone, as write emits for progress without an item.
            if (object.has("status")) {
                CacheItem item = map.item(uri);
                item.cached = object.getBoolean("cached");
                item.fileName = object.getString("fileName");
                // An unknown status name throws IllegalArgumentException, which both the loader
                // and the updater catch.
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            }
            if (object.has("progress")) {
                map.progress.put(uri, object.getInt("progress"));
            }
        }
        return map;
    }
}
