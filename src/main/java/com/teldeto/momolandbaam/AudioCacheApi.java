/*
 * Declares the download and cache-bookkeeping operations a cache service offers, plus a listener
 * for status changes. Most calls take the source uri. mergeAndDelete and changeCurrentFile take a
 * cache file name instead, and isTracked takes a key. The boolean results report whether a
 * download or delete request went ahead.
 */
package com.teldeto.momolandbaam;

import android.app.PendingIntent;

/**
 * The calls a bound AudioCacheService takes from the screens. Each is keyed by the item's uri.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    boolean queueDownload(String from_uri);

    boolean startDownload(String from_uri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);

    void cancelDownload(String from_uri);

    boolean deleteCachedFile(String from_uri);

    void setProgress(String from_uri, int progress);

    void setStatus(String from_uri, CacheItem.CacheStatus status);

    void setCached(String from_uri, boolean cached);

    void mergeAndDelete(String filename);

    void changeCurrentFile(String filename);

    CacheItem getItem(String from_uri);

    boolean isTracked(String key);

    boolean hasCachedFile(String from_uri);

    String getFilePath(String from_uri);
}
