/*
 * Reads a track's tags with MediaMetadataRetriever in doInBackground and passes the result, or
 * null when the media can't be read, to the callback in onPostExecute.
 */
package com.teldeto.momolandbaam;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or a remote uri.
 */
final class LocalInfoTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    LocalInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web uris go through the overload that takes request headers, here none; everything
            // else is opened as a path.
            if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Missing or unreadable media: no tags.
            return null;
        } finally {
            try {
                // Runs on every path, the early null return included, so the retriever's resources
                // are freed however the read ends.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
