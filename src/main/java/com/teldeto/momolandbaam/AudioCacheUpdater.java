/*
 * An IntentService that records finished downloads in a cache file, working one request at a time
 * on its worker thread. It prefers the map AudioCacheService already holds for that file, so
 * memory and disk agree. Failing that, it uses the file's contents or a fresh map. It applies the
 * path, the cached flag and the DOWNLOADED status, then writes the whole map back. The outcome
 * goes out as one local broadcast carrying the key, plus the path and autoplay extras on success.
 */
package com.teldeto.momolandbaam;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY becomes cached
 * and DOWNLOADED at PATH in AUDIO_CACHE_FILENAME (the registered map when there is one, else the
 * file's contents), and the file is saved. Broadcasts SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, or CANCELLED or ERROR with KEY. AudioCacheService starts it as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.example.momolandbaam.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED     = "com.example.momolandbaam.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.example.momolandbaam.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR     = "com.example.momolandbaam.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.momolandbaam.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY             = "com.example.momolandbaam.extra.KEY";
    public static final String EXTRA_PATH            = "com.example.momolandbaam.extra.PATH";
    public static final String EXTRA_AUTOPLAY        = "com.example.momolandbaam.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.example.momolandbaam.extra.AUTOPLAY_INTENT";

    LocalBroadcastManager broadcaster;

    /**
     * Set when the service is destroyed; an update not yet saved then ends as CANCELLED.
     */
    private volatile boolean cancelled = false;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start enters the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is ignored and nothing is broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // ERROR is the starting action. It stays when filename, key or path is missing or empty,
        // or when reading or writing fails.
        Intent result = new Intent(BROADCAST_ERROR);
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    try {
                        // Example: with no registered map and no file yet, a fresh empty map is
                        // filled and written, which creates the file.
                        cacheMap = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // The file is written for the first time.
                        cacheMap = new AudioCacheMap(null);
                    }
                }
                // Path first, then the cached flag, then status. setStatus is the only step that
                // notifies a listener, so by then the item already has its file and flag.
                // setFilePath also deletes a different file stored earlier for the key.
                cacheMap.setFilePath(key, path);
                cacheMap.setCached(key, true);
                cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // Checked after the changes are applied. A registered map is therefore already
                // changed in memory when CANCELLED is reported; only the file write is skipped.
                if (cancelled) {
                    result.setAction(BROADCAST_CANCELLED);
                } else {
                    cacheMap.write(this, filename);
                    result.setAction(BROADCAST_SAVED);
                    result.putExtra(EXTRA_PATH, path);
                    result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                    // The autoplay extras are copied only on success, so a receiver sees them only
                    // with SAVED.
                    Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // CATEGORY_DEFAULT is added as in the other cache services' broadcasts, so receivers'
        // filters must list it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The key is added on every outcome, so a receiver can match the answer to its download.
        result.putExtra(EXTRA_KEY, key);
        broadcaster.sendBroadcast(result);
    }
}
