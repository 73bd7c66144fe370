/*
 * Carries the parsed figures of one status page as final fields that the screens read directly,
 * with the song title behind a getter; empty() hands out one shared all-zero instance.
 */
package com.teldeto.momolandbaam;

/**
 * The figures of a Shoutcast status page (/7.html) for a live stream. empty() is the one
 * instance that stands for "no figures"; the screens test it by identity.
 */
final class LoadResult {
    /**
     * Built once and shared, so any result that is not this exact object counts as real figures,
     * even if all its numbers are zero.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    LoadResult(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    /** Never null; empty when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
