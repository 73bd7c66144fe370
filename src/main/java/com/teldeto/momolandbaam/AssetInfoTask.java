/*
 * Reads the tags of a track packed in the app's assets during the loader's background step. It
 * passes the resulting TrackInfo to a TrackInfoCallback, or null when the media engine can't read
 * the data.
 */
package com.teldeto.momolandbaam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track. The task closes the descriptor it is given.
 */
final class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read. Its start offset and length select the track's bytes
        // inside the larger file that holds the assets.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file the engine can read: no tags.
            return null;
        } finally {
            // Runs on every path, including a failed read, so the retriever and the descriptor are
            // always let go.
            try {
                retriever.release();
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // info is null when the read failed, so callbacks must accept null.
        callback.onTrackInfo(info);
    }
}
