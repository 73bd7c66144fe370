/*
 * An immutable holder of tag strings read from media metadata. Any of them may be null, as
 * readTags builds it.
 */
package com.teldeto.momolandbaam;

/** The tags of a track that the track info dialog shows; a missing tag is null. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
