/*
 * Subclasses pick the parameter and result types of the AsyncTask and share readTags, which turns
 * a prepared MediaMetadataRetriever into a TrackInfo. Progress is Void because no progress is
 * published.
 */
package com.teldeto.momolandbaam;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track-info lookups. A screen keeps the running one and cancels it with
 * cancel(true) when the progress dialog is cancelled or the screen goes away.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year from a retriever whose data source is set; null when the
     * media has none of the three.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One tag is enough: an album alone yields a TrackInfo whose artist and year are null.
        if (artist == null && album == null && year == null) return null;
        return new TrackInfo(artist, album, year);
    }
}
