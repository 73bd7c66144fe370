/*
 * Runs a background service that keeps a table of downloaded audio items for a named cache file,
 * starts downloads and deletions, loads and saves those tables, and reports each outcome as an
 * in-process local broadcast. Callers reach it through start intents handled in onStartCommand or
 * through the AudioCacheApi methods on the bound service. Loading, saving, updating of other
 * tables and downloading are handed to separate services by intent, and their results come back as
 * local broadcasts to four receivers registered in onCreate and removed in onDestroy. The current
 * table is cacheMap for the name in currentFile, while a static map holds tables by name across
 * instances. savingFile and loadingFile mark the save and load in flight, activeDownloads and
 * pendingDownloads decide when the foreground notification ends, and lastChangeTime against
 * lastSaveTime decides whether a save is due.
 */
package com.teldeto.momolandbaam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds exactly one current AudioCacheMap at a time; every item query and update on the
 * AudioCacheApi side goes to that map, and after onDestroy nulls it those calls become no-ops or
 * return empty defaults.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the private SharedPreferences file that holds only the not-found flags written by
     * markNotFound and read by mergeAndDelete.
     */
    private static final String PREFS_AUDIO_CACHE_SERVICE = "AudioCacheService";
    /**
     * Key prefix for a not-found flag; the full key is this prefix plus the cache filename, so
     * each filename gets its own boolean.
     */
    private static final String PREF_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Static table from cache filename to its loaded map, shared by every instance of the service
     * in the process and created lazily on the first put; a ConcurrentHashMap refuses null keys
     * and values, which is why both accessors check their arguments first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers or replaces the map for a filename, or removes the entry when cacheMap is null; a
     * null or empty filename is silently ignored, so nothing is ever stored under "".
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            // Lazy creation means getCacheMap must handle a still-null table, which it does by
            // returning null.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the map registered for a filename, or null when the name is null or empty, the table
     * was never created, or no entry exists; callers treat null as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            return cacheMaps != null ? cacheMaps.get(filename) : null;
        }
        return null;
    }

    /**
     * Starts a save of the current map under currentFile only when isDirty reports a change newer
     * than the last save; startSaver still drops the request if currentFile is empty or that same
     * file is already being saved.
     */
    private void saveIfChanged() {
        final boolean changed = isDirty();
        if (changed) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Records that a cache file does not exist or has been merged away, so later mergeAndDelete
     * calls for that name skip starting a loader; apply writes the flag in the background without
     * blocking the broadcast receiver.
     */
    private static void markNotFound(Context context, String filename) {
        // Ignore if no file specified
        if (filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS_AUDIO_CACHE_SERVICE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean(PREF_NOT_FOUND_PREFIX + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Name of the file whose save is in flight, or "" when none; a saver result is honoured only
     * when its filename matches this, and the saver receiver resets it to "" on SAVED, CANCELLED
     * or ERROR.
     */
    private String savingFile;

    /**
     * Needs a non-empty filename and a non-null map, and drops the request when that same file is
     * already being saved, so two quick saves of "a" start one saver; the second change is only
     * written by a later save.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the filename, so the map is registered in the shared
            // table under that name before the saver is started.
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.example.momolandbaam.extra.FILENAME", filename);
            savingFile = filename;
            // startForegroundService is used so the saver can be started while the app is in the
            // background on Android 8 and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Name of the file whose load is in flight; startLoader refuses to start a second load of the
     * same name until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast clears it.
     */
    private String loadingFile;
    /**
     * Name of a load queued behind a save, or ""; when a save ends in any way the saver receiver
     * starts this load and clears the field, and startLoader or a LOADED result for the same name
     * also clears it.
     */
    private String pendingFile = "";

    /**
     * Makes the map registered for filename current. If none is registered, a placeholder (the
     * current map when save is true, else an empty one) is registered and a load is started; the
     * loaded result later comes back through LOADED, which calls this again with save set to
     * true. That call merges the placeholder's entries into the loaded map. Listeners are always
     * reattached because a registered map may still carry those of an earlier instance or have
     * had them cleared in onDestroy.
     */
    private void applyCacheMap(String filename, boolean save) {
        // See if cache map has already been loaded
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // A non-null entry means the table for this name is already in memory, either really
        // loaded or a placeholder registered by an earlier call whose load is still running.
        final boolean loaded = cacheMap != null;
        // Load if not already cached
        if (!loaded) {
            // On the first switch (save true) the current map is the placeholder, so its
            // entries are merged into the loaded map too.
            if (!save || this.cacheMap == null) {
                // Starting from a fresh map here means a switch with save false drops nothing into
                // the new name; the old map was already stored under its own name by
                // changeCurrentFile.
                this.cacheMap = new AudioCacheMap(mapDeleteListener);
            }
            this.cacheMap.statusListener = statusListener;
            // Registering the placeholder before the loader starts lets a second applyCacheMap for
            // the same name find it instead of starting another load.
            AudioCacheService.putCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            // Listeners are set on the shared map itself, so any map made current forwards
            // deletions and status changes to this instance.
            cacheMap.deleteListener = mapDeleteListener;
            cacheMap.statusListener = statusListener;
            // Merge current uncommitted changes before replacing cache map
            if (save && this.cacheMap != null && cacheMap != this.cacheMap) {
                // Merge current cache map into cached version
                cacheMap.mergeFrom(this.cacheMap);
            }
            // From here on every API call and receiver update goes to the registered map, so later
            // entries for this name land in the table that the saver will write.
            this.cacheMap = cacheMap;
        }
        // Initialize current filename
        this.currentFile = filename;
    }

    /**
     * Receiver for saver results; non-null means it is registered, and onCreate and onDestroy use
     * that to register and unregister it once each.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Ignores any saver result whose filename differs from savingFile, so a late broadcast from an
     * earlier save cannot clear the marker of the save now running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent originalIntent)
        {
            String action = originalIntent.getAction();
            if ("com.example.momolandbaam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = originalIntent.getStringExtra("com.example.momolandbaam.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // isDirty compares lastChangeTime against this stamp, so it reads false from
                    // now until the next change is stamped.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing the marker lets the next startSaver for the same name go through.
                    savingFile = "";
                    // Start loading file if a file is queued for loading
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.example.momolandbaam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = originalIntent.getStringExtra("com.example.momolandbaam.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    // Start loading file if a file is queued for loading
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.example.momolandbaam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = originalIntent.getStringExtra("com.example.momolandbaam.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // Start loading file if a file is queued for loading
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for loader results, registered in onCreate and unregistered in onDestroy like the
     * others.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles two kinds of load: a normal load of the current file started by startLoader, and a
     * merge load of a secondary file started by mergeAndDelete with the MERGE_AND_DELETE extra
     * set.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent originalIntent)
        {
            String action = originalIntent.getAction();
            if ("com.example.momolandbaam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = originalIntent.getStringExtra("com.example.momolandbaam.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Check if file was a secondary cache file
                    if (originalIntent.getBooleanExtra("com.example.momolandbaam.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        // A merge of the current file itself is skipped, since merging a table
                        // into itself would change nothing and deleting it would lose the current
                        // data.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // The loaded secondary table is read from the shared static map by its
                            // filename; when no entry exists nothing is merged and no LOADED
                            // broadcast is sent.
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            // If cache file found, make it the current cache map
                            if (cacheMap != null) {
                                // Set listeners
                                cacheMap.deleteListener = mapDeleteListener;
                                cacheMap.statusListener = statusListener;
                                // Merge current cache map into the loaded one
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                // Make the new cache map current
                                AudioCacheService.this.cacheMap = cacheMap;
                                // Registering the merged table under currentFile makes later saves
                                // and applyCacheMap calls for that name see the merged data.
                                putCacheMap(currentFile, AudioCacheService.this.cacheMap);
                                // Delete file in the background
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    }).execute(path);
                                }
                                // Mark cache file as not found
                                markNotFound(AudioCacheService.this, filename);
                                // Remove from cache
                                if (cacheMaps != null) {
                                    // Removing the secondary entry keeps the shared table from
                                    // holding a map for a file that no longer exists.
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamping a change marks the merged table dirty, so the next
                            // saveIfChanged writes it to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Returning here skips the normal-load branch below, which is attached
                            // as the else of the merge check and only runs when the extra is
                            // false.
                            return;
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // Passing save as true merges any entries added to the placeholder while
                        // the load ran into the loaded table.
                        applyCacheMap(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // The freshly applied table is stamped as changed, so isDirty reads true
                        // and the next saveIfChanged writes it back even when nothing else
                        // changed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFile lets the same name be loaded again later.
                        loadingFile = "";
                    }
                }
            } else if ("com.example.momolandbaam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Loading of cache file cancelled
                String filename = originalIntent.getStringExtra("com.example.momolandbaam.extra.FILENAME");
                // A cancel is reported only for the load now in flight; a cancel for any other
                // name is dropped.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.example.momolandbaam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Cache file not found
                String filename = originalIntent.getStringExtra("com.example.momolandbaam.extra.FILENAME");
                // A missing secondary file is expected in merge mode and only records the
                // not-found flag; a missing current file is reported as an error and frees
                // loadingFile.
                boolean mergeAndDelete = originalIntent.getBooleanExtra("com.example.momolandbaam.extra.MERGE_AND_DELETE", false);
                // Mark cache file as not found
                if (mergeAndDelete) {
                    // markNotFound returns early on a null or empty filename, so a broadcast
                    // without the extra writes nothing.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.example.momolandbaam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Error loading cache file
                String filename = originalIntent.getStringExtra("com.example.momolandbaam.extra.FILENAME");
                // Load errors in merge mode are not reported, and the not-found flag is not set,
                // so a later mergeAndDelete may try the same file again.
                boolean mergeAndDelete = originalIntent.getBooleanExtra("com.example.momolandbaam.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Receiver for results of the updater service, which writes a download into a cache file other
     * than the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Each result releases the download's pending entry and foreground slot only if the key is
     * still pending; otherwise SAVED just reports the download and CANCELLED or ERROR are dropped.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent originalIntent)
        {
            String action = originalIntent.getAction();
            if ("com.example.momolandbaam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = originalIntent.getStringExtra("com.example.momolandbaam.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = originalIntent.getStringExtra("com.example.momolandbaam.extra.PATH");
                    // Start pending intent if autoplay is set
                    boolean autoplay = originalIntent.getBooleanExtra("com.example.momolandbaam.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent travels with the broadcast; sending a cancelled
                    // one throws CanceledException, which is caught so the rest of the handling
                    // still runs.
                    if (autoplay) {
                        PendingIntent autoplayIntent = originalIntent.getParcelableExtra("com.example.momolandbaam.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Fail silently
                            }
                        }
                    }
                    // See if file is part of the pending download
                    if (isPending(key)) {
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The pending set is dropped entirely when empty, so isPending
                                // only needs a null check for the no-downloads case.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Leave the foreground if all downloads are complete
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Clamping to zero keeps the count from going negative when a release
                            // arrives for a download that never incremented it.
                            activeDownloads = 0;
                            // Save changes to file when all downloads are finished
                            saveIfChanged();
                            // Passing true removes the progress notification as well as leaving
                            // the foreground state.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.momolandbaam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = originalIntent.getStringExtra("com.example.momolandbaam.extra.KEY");
                if (key != null && key.length() > 0) {
                    // See if file is part of the pending download
                    if (isPending(key)) {
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Leave the foreground if all downloads are finished
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save changes to file when all downloads are finished
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.momolandbaam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = originalIntent.getStringExtra("com.example.momolandbaam.extra.KEY");
                if (key != null && key.length() > 0) {
                    // See if file is part of the pending download
                    if (isPending(key)) {
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Leave the foreground if all downloads are finished
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save changes to file when all downloads are finished
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for downloader broadcasts, the main path by which a download started in
     * startDownload finishes.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Each broadcast is matched to the current table when its AUDIO_CACHE_FILENAME equals
     * currentFile, or when the URI is tracked by the current table even though the download was
     * started for another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent originalIntent)
        {
            final String action = originalIntent.getAction();
            String file = originalIntent.getStringExtra("com.example.momolandbaam.extra.AUDIO_CACHE_FILENAME");
            // current is false when the extra is missing, so such broadcasts are only handled for
            // URIs the current table tracks.
            final boolean current = file != null && file.equals(currentFile);
            // Download started
            if ("com.example.momolandbaam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = originalIntent.getStringExtra("com.example.momolandbaam.extra.FROM_URI");
                // A DOWNLOADING broadcast for an untracked URI of another file is ignored and
                // never enters the pending set.
                if (uri != null && uri.length() > 0 && (current || cacheMap.isTracked(uri))) {
                    String path = originalIntent.getStringExtra("com.example.momolandbaam.extra.TO_PATH");
                    // Send status update
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // Add to pending downloads
                    addPendingDownload(uri);
                    // Broadcast message
                    broadcastDownloading(uri, path);
                }
            }
            // Download completed
            if ("com.example.momolandbaam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = originalIntent.getStringExtra("com.example.momolandbaam.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Mark as cached
                    if (current || cacheMap.isTracked(uri)) {
                        String path = originalIntent.getStringExtra("com.example.momolandbaam.extra.TO_PATH");
                        cacheMap.setCached(uri, true);
                        // Send status update
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        // Start autoplay if set
                        boolean autoPlay = originalIntent.getBooleanExtra("com.example.momolandbaam.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = originalIntent.getParcelableExtra("com.example.momolandbaam.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Fail silently
                                }
                            }
                        }
                        // Remove from pending list
                        boolean decreaseCount = current || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast message
                        broadcastDownloaded(uri, path);
                        // Leave the foreground if all downloads are complete
                        if (decreaseCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save changes to file when all downloads are finished
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Update cache file unless it is the current file
                    if (!current) {
                        String path = originalIntent.getStringExtra("com.example.momolandbaam.extra.TO_PATH");
                        if (file != null && file.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            // Call service to process the updates
                            Intent serviceIntent = new Intent("com.example.momolandbaam.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (originalIntent != null) {
                                // All extras of the download broadcast, including the autoplay
                                // ones, are copied first; the three puts after it then set the
                                // filename, key and path the updater needs.
                                serviceIntent.putExtras(originalIntent.getExtras());
                            }
                            serviceIntent.putExtra("com.example.momolandbaam.extra.AUDIO_CACHE_FILENAME", file);
                            serviceIntent.putExtra("com.example.momolandbaam.extra.KEY", uri);
                            serviceIntent.putExtra("com.example.momolandbaam.extra.PATH", path);
                            // startForegroundService lets the updater start while the app is in
                            // the background on Android 8 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.example.momolandbaam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update progress bar
                String uri = originalIntent.getStringExtra("com.example.momolandbaam.extra.FROM_URI");
                // Progress notifications are shown only for downloads that belong to the current
                // table or are tracked by it.
                if (uri != null && uri.length() > 0 && (current || cacheMap.isTracked(uri))) {
                    long progressBytes = originalIntent.getLongExtra("com.example.momolandbaam.extra.PROGRESS_BYTES", 0);
                    // Both byte counts default to 0 when the extras are missing.
                    long totalBytes = originalIntent.getLongExtra("com.example.momolandbaam.extra.TOTAL_BYTES", 0);
                    String path = originalIntent.getStringExtra("com.example.momolandbaam.extra.TO_PATH");
                    // Create progress notification
                    String filename = "";
                    // The notification shows only the last path segment, split at '/' or else at
                    // '\\'; for example "/data/files/cache/a1.mp3" shows "a1.mp3", and a path with
                    // neither separator is shown whole.
                    if (path != null) {
                        filename = path;
                        int slashPosition = filename.lastIndexOf('/');
                        if (slashPosition < 0) {
                            slashPosition = filename.lastIndexOf('\\');
                        }
                        if (slashPosition >= 0) {
                            filename = filename.substring(slashPosition + 1);
                        }
                    }
                    // The builder is shared and reused, so this call replaces the content text and
                    // progress left by the previous update.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Using the same id as startForeground updates the foreground notification in
                    // place rather than posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.momolandbaam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download cancelled
                String uri = originalIntent.getStringExtra("com.example.momolandbaam.extra.FROM_URI");
                // Cancellation sets the CANCELLED status only for current or tracked URIs; the
                // slot is then released under the same current-or-pending rule as a completed
                // download.
                if (uri != null && uri.length() > 0 && (current || cacheMap.isTracked(uri))) {
                    // Send status update
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    // Current or tracked file
                    if (current || isPending(uri)) {
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Leave the foreground if all downloads are finished
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save changes to file when all downloads are finished
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.momolandbaam.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download failed
                String uri = originalIntent.getStringExtra("com.example.momolandbaam.extra.FROM_URI");
                // A download error with a message is sent with both the message and the URI;
                // without a message only the generic error without a file is sent.
                if (uri != null && uri.length() > 0 && (current || cacheMap.isTracked(uri))) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String message = originalIntent.getStringExtra("com.example.momolandbaam.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.momolandbaam.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.momolandbaam.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.example.momolandbaam.extra.FILE", uri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Current or tracked file
                    if (current || isPending(uri)) {
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Leave the foreground if all downloads are finished
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save changes to file when all downloads are finished
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Optional in-process callback, called after the local broadcast for each status change when
     * it is non-null.
     */
    private AudioCacheApi.StatusListener statusCallback;
    /**
     * Attached to every table made current; each status change stamps lastChangeTime, which makes
     * the table dirty, then broadcasts it and forwards it to statusCallback.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(uri, status);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Wall-clock milliseconds of the last SAVED result for the file being saved; 0 until the first
     * save.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last status change, merge or load; 0 at start, so a new
     * service is not dirty.
     */
    private long lastChangeTime;

    /**
     * Worked example: a change at 1000 and a save at 1500 read clean; a new change at 2000 reads
     * dirty until the next SAVED sets lastSaveTime past it.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and kept; the channel id "audio_cache" must match the channel created in onCreate
     * for the notification to show on Android 8 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * "" means no cache file has been chosen; startDownload tags each download with this name, and
     * changeCurrentFile treats "" as the first switch.
     */
    private String currentFile = "";

    /**
     * Saves the current table under the given name, which may differ from currentFile when
     * SAVE_CACHE supplies one.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Number of download requests holding the foreground; raised in startDownload and lowered by
     * each finished, cancelled or failed download, never below 0.
     */
    private int activeDownloads;
    /**
     * URIs with a download started and not yet finished; null when there are none, and used to
     * avoid duplicate starts and double releases.
     */
    private Set<String> pendingDownloads;

    /**
     * The set is created on first use so the empty case costs only a null field.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    // Local broadcasts to listeners
    LocalBroadcastManager broadcastManager;

    /**
     * The status travels as its enum name string, so a receiver turns it back with
     * CacheStatus.valueOf.
     */
    final void broadcastStatusChanged(String uri, CacheItem.CacheStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.example.momolandbaam.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.momolandbaam.extra.STATUS", status.name());
        intent.putExtra("com.example.momolandbaam.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is "", so listeners cannot tell which file the error concerns.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.momolandbaam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.momolandbaam.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError but with a message and the file or URI, so one receiver can
     * handle both forms.
     */
    final void broadcastErrorMessage(String file, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.example.momolandbaam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.momolandbaam.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.momolandbaam.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to each current table; the table reports the outcome of deleting an item's file,
     * and this turns it into a DELETED broadcast or an error with a readable message.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean deleted) {
            if (deleted) {
                // Broadcast deleted message
                broadcastDeleted(uri, path);
            } else {
                // Unable to delete file
                broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Sent after an item's file is removed; FROM_URI and TO_PATH use the same keys as the
     * downloader broadcasts.
     */
    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.momolandbaam.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.momolandbaam.extra.FROM_URI", uri);
        intent.putExtra("com.example.momolandbaam.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for the file in savingFile after the saver reports success.
     */
    final void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.momolandbaam.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.momolandbaam.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load is applied, or after a merge load has been folded into the current
     * table.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.momolandbaam.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.momolandbaam.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; listeners tell them apart only by the
     * filename.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.momolandbaam.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.momolandbaam.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads of the current table and for other files once the updater has saved them.
     */
    final void broadcastDownloaded(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.momolandbaam.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.momolandbaam.extra.FROM_URI", uri);
        intent.putExtra("com.example.momolandbaam.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.momolandbaam.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.momolandbaam.extra.FROM_URI", uri);
        intent.putExtra("com.example.momolandbaam.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload instead of starting a download when the file is already on disk and
     * overwrite is false.
     */
    final void broadcastAlreadyInCache(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.momolandbaam.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.momolandbaam.extra.FROM_URI", uri);
        intent.putExtra("com.example.momolandbaam.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores a null or empty name and a name already loading; the result comes back to the loader
     * receiver, and loadingFile stays set until then.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.example.momolandbaam.extra.FILENAME", filename);
            loadingFile = filename;
            // A plain startService is used for the loader, unlike the foreground start used for
            // the saver.
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, through which clients call the
     * AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    private NotificationManager notificationManager;
    /**
     * A table exists from construction so API calls work before any file is chosen; onCreate
     * attaches the status listener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * broadcastManager must be set before any receiver is registered or any broadcast is sent, so
     * it is assigned first.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkUtils is initialised here because startDownload asks it whether a network is
        // available.
        NetworkUtils.init(this);
        //  Create a LocalBroadcastManager object
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8; the channel id matches the one used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the download progress without sound.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The shared EMPTY instance is never used as the working table, so a new map is made in
        // its place.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same instance cannot register it twice.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.momolandbaam.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.momolandbaam.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.momolandbaam.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.momolandbaam.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.momolandbaam.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new Receiver object
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Register the receiver using LocalBroadcastManager
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.example.momolandbaam.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.momolandbaam.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.momolandbaam.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new Receiver object
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Register the receiver using LocalBroadcastManager
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting with no save in flight keeps a stale marker from blocking the first
                // startSaver.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.example.momolandbaam.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.momolandbaam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.momolandbaam.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.momolandbaam.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new Receiver object
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // Register the receiver using LocalBroadcastManager
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise the first startLoader is never blocked by a leftover loadingFile.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.example.momolandbaam.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.momolandbaam.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.momolandbaam.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new Receiver object
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // Register the receiver using LocalBroadcastManager
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * START_NOT_STICKY means Android does not recreate the service with a null intent after
     * killing it; the intent and its action must be non-null, since the action is compared with
     * equals.
     */
    @Override
    public int onStartCommand(Intent originalIntent, int flags, int startId) {
        String action = originalIntent.getAction();
        // START and SET_ITEM only make sure the service is running; they change nothing.
        if (action.equals("com.example.momolandbaam.AudioCache.action.START")) {
        } else if (action.equals("com.example.momolandbaam.AudioCache.action.SAVE_CACHE")) {
            String filename = originalIntent.getStringExtra("com.example.momolandbaam.extra.FILENAME");
            // Use current filename if no filename specified
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = originalIntent.getBooleanExtra("com.example.momolandbaam.extra.ONLY_IF_CHANGED", false);
            // Worked example: with ONLY_IF_CHANGED set and lastChangeTime 1000, lastSaveTime 1500,
            // no save starts; without the flag the save always starts.
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.momolandbaam.AudioCache.action.LOAD_CACHE")) {
            String filename = originalIntent.getStringExtra("com.example.momolandbaam.extra.FILENAME");
            // Use current filename if no filename specified
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // LOAD_CACHE only starts the loader; the result becomes current only if its name
            // equals currentFile when LOADED arrives.
            startLoader(filename);
        } else if (action.equals("com.example.momolandbaam.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.momolandbaam.AudioCache.action.DOWNLOAD")) {
            // The autoplay PendingIntent extra may be absent, in which case null is passed on.
            startDownload(originalIntent.getStringExtra("com.example.momolandbaam.extra.FROM_URI"),
                    originalIntent.getBooleanExtra("com.example.momolandbaam.extra.OVERWRITE", false),
                    originalIntent.getBooleanExtra("com.example.momolandbaam.extra.AUTOPLAY", false),
                    (PendingIntent) originalIntent.getParcelableExtra("com.example.momolandbaam.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.momolandbaam.AudioCache.action.DELETE")) {
            // Delete file in background
            String uri = originalIntent.getStringExtra("com.example.momolandbaam.extra.FROM_URI");
            // The boolean result is not used here; outcomes reach listeners as DELETED or ERROR
            // broadcasts.
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent originalIntent) {
        super.onTaskRemoved(originalIntent);
    }

    /**
     * Receivers are removed first so no result arrives during teardown, then the table is saved
     * while cacheMap is still set, and only then are its listeners cut and the field nulled.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save changed cache file
        saveIfChanged();
        // Clearing the listeners matters because the table may stay in the shared static map and
        // would otherwise call back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Queues a plain download with no overwrite and no autoplay.
     */
    @Override
    public boolean queueDownload(String from_uri) {
        return startDownload(from_uri, false, false, null);
    }

    /**
     * False for a null URI and when no downloads are pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and the file exists, or when
     * a download was started; false otherwise. Every non-pending call raises activeDownloads and
     * enters the foreground before the URI is checked, and lowers it again when nothing is queued.
     */
    @Override
    public boolean startDownload(String from_uri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        boolean took = false;
        // See if URL is already in download list
        if (isPending(from_uri)) {
            // Ignore duplicate download requests
            took = true;
        } else {
            // Initiate the notification
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Start in the foreground
            activeDownloads++;
            // Every non-pending call enters the foreground with an empty-text notification, even
            // if the request turns out to need no download.
            startForeground(R.id.audio_download_notification, notification);
            // Use cache map to verify URL and if it requires an update
            if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
                // See if file is already downloaded
                if (!overwrite && cacheMap.hasCachedFile(from_uri)) {
                    String filePath = cacheMap.getFilePath(from_uri);
                    File file = new File(filePath);
                    // A table entry marked cached whose file is gone falls through and is
                    // downloaded again.
                    if (file.exists()) {
                        cacheMap.setStatus(from_uri, CacheItem.CacheStatus.READY);
                        took = true;
                        // File is already downloaded and exists.
                        broadcastAlreadyInCache(from_uri, filePath);
                    }
                }
                // Without a network nothing is queued, took stays false, and the caller gets
                // false.
                if (!took && NetworkUtils.isNetworkAvailable()) {
                    // Mark as queued
                    cacheMap.setStatus(from_uri, CacheItem.CacheStatus.QUEUED);
                    // Create the cache directory
                    File cacheDir = new File(cacheMap.getDirectory());
                    // mkdirs is harmless when the directory already exists; its result is not
                    // checked.
                    cacheDir.mkdirs();
                    // Create temporary file path
                    String path = cacheMap.createTempPath(from_uri);
                    // Update item
                    cacheMap.setFilePath(from_uri, path);
                    // Download file
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.momolandbaam.extra.FROM_URI", from_uri);
                    intent.putExtra("com.example.momolandbaam.extra.TO_PATH", cacheMap.getFilePath(from_uri));
                    intent.putExtra("com.example.momolandbaam.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.momolandbaam.extra.AUTOPLAY", autoPlay);
                    // Tagging with currentFile lets the downloader receiver decide later whether
                    // the result belongs to the current table or must go through the updater.
                    intent.putExtra("com.example.momolandbaam.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.example.momolandbaam.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.example.momolandbaam.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives false here; the overwrite argument only
                    // decides whether the cached-file check above is skipped.
                    intent.putExtra("com.example.momolandbaam.extra.OVERWRITE", false);
                    // HTML responses are rejected so an error page is not stored as audio.
                    ArrayList<String> forbiddenMimeTypes = new ArrayList<>();
                    forbiddenMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.momolandbaam.extra.UNACCEPTABLE_MIME_TYPES", forbiddenMimeTypes);
                    startService(intent);
                    took = true;
                    // The URI is marked pending only after the downloader starts, and the check
                    // below then keeps the foreground slot for it.
                    addPendingDownload(from_uri);
                }
            }
            // Nothing was queued (already cached, or no network): leave the foreground again
            // once no other download runs.
            if (!isPending(from_uri)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }
        return took;
    }

    @Override
    public void cancelDownload(String from_uri) {
        // Cancel downloads for the item if it is queued or downloading
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(from_uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                // The intent targets the downloader service with a cancel action instead of
                // starting a new download.
                Intent intent = new Intent("com.example.momolandbaam.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.momolandbaam.extra.FROM_URI", from_uri);
                intent.putExtra("com.example.momolandbaam.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.momolandbaam.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCachedFile(String from_uri) {
        boolean deleted = false;
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            // Delete the downloaded file
            if (cacheMap.hasCachedFile(from_uri)) {
                final String filePath = cacheMap.getFilePath(from_uri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    // If the file exists, delete it
                    if (file.exists()) {
                        // Delete in the background
                        final String uri = from_uri;
                        // The deletion runs in the background and true is returned before it
                        // finishes; success or failure reaches listeners only by broadcast.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    // Clear cached flag and set status to ready
                                    cacheMap.setCached(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                    // Broadcast deleted message
                                    broadcastDeleted(uri, filePath);
                                } else {
                                    // Unable to delete file
                                    broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                        return true;
                    } else {
                        // If the file has already been deleted
                        cacheMap.setCached(from_uri, false);
                        cacheMap.setStatus(from_uri, CacheItem.CacheStatus.READY);
                    }
                }
                // Also reached when the recorded path is empty; then the cached flag is left
                // unchanged.
                deleted = true;
            }
        }
        return deleted;
    }

    @Override
    public void setProgress(String from_uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(from_uri, progress);
        }
    }

    @Override
    public void setStatus(String from_uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(from_uri, status);
        }
    }

    @Override
    public void setCached(String from_uri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(from_uri, cached);
        }
    }

    @Override
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            // Do not merge if already marked as not found
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(PREFS_AUDIO_CACHE_SERVICE, Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean(PREF_NOT_FOUND_PREFIX + filename, false);
                }
            }
            // A file flagged not found or equal to currentFile is never loaded for merging.
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.momolandbaam.extra.FILENAME", filename);
                intent.putExtra("com.example.momolandbaam.extra.MERGE_AND_DELETE", true);
                // loadingFile is not set for a merge load, so it can run beside a normal load of
                // the current file.
                startService(intent);
            }
        }
    }

    @Override
    public void changeCurrentFile(String filename) {
        // Switch to the cache map of the new filename
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Switching to the file already current does nothing, so no save or load starts.
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    applyCacheMap(filename, true);
                    return;
                }
                // Save current value to file
                putCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            // Reached also when cacheMap is null after onDestroy; then the new name gets a fresh
            // table and a load.
            applyCacheMap(filename, false);
        }
    }

    @Override
    public CacheItem getItem(String from_uri) {
        // Without a table an empty CacheItem is returned rather than null, so callers need no null
        // check.
        if (cacheMap != null) {
            return cacheMap.getCacheItem(from_uri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String key) {
        // These queries answer false or "" when no table exists.
        return cacheMap != null ? cacheMap.isTracked(key) : false;
    }

    @Override
    public boolean hasCachedFile(String from_uri) {
        return cacheMap != null ? cacheMap.hasCachedFile(from_uri) : false;
    }

    @Override
    public String getFilePath(String from_uri) {
        return cacheMap != null ? cacheMap.getFilePath(from_uri) : "";
    }
}
