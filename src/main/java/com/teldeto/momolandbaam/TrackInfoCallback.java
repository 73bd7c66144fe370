/*
 * A single-method callback, so a screen can pass a lambda to receive a lookup's result.
 */
package com.teldeto.momolandbaam;

/** Receives, on the main thread, the tags AssetInfoTask or LocalInfoTask read (null for none). */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
