/*
 * A mutable record for one cache map entry. empty() creates it in the untracked state.
 */
package com.teldeto.momolandbaam;

/**
 * One entry of an audio cache map: whether the file is downloaded, where it is stored and what
 * is happening to it.
 */
public class CacheItem {

    /**
     * A single status list covers both download steps and playback states.
     */
    public enum CacheStatus {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    public boolean cached;
    /**
     * The stored file, by name inside the cache directory (or a full path for a file elsewhere);
     * AudioCacheService.getFilePath turns it into a full path.
     */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;

    /**
     * A new untracked item: not cached, no file, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
