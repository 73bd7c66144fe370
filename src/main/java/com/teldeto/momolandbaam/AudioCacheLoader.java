/*
 * An IntentService that loads a saved cache file on its worker thread, one request at a time. Each
 * request ends in exactly one local broadcast, whatever the outcome, so a listener waiting on a
 * file always hears back. The destroyed flag is checked between reading and registering, so a read
 * that finishes late never replaces the service's maps.
 */
package com.teldeto.momolandbaam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService.putCacheMap
 * and broadcasts LOADED; otherwise FILE_NOT_FOUND, CANCELLED or ERROR. Every broadcast carries
 * the FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED         = "com.example.momolandbaam.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.example.momolandbaam.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED      = "com.example.momolandbaam.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR          = "com.example.momolandbaam.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME         = "com.example.momolandbaam.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.example.momolandbaam.extra.MERGE_AND_DELETE";

    /**
     * Created in onCreate, so it exists before any intent reaches onHandleIntent.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Set when the service is destroyed; a map read by then is not registered.
     */
    private volatile boolean cancelled = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        // A null intent gives a null filename and a false flag, and ends as ERROR.
        boolean mergeAndDelete = intent != null && intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // ERROR is the default. It stays when the filename is missing or empty, or when reading
        // fails for any reason other than a missing file.
        String action = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cacheMap = AudioCacheMap.read(this, filename);
                // Checked after the read, which can take a while; a map finished after onDestroy
                // is dropped and reported as CANCELLED.
                if (cancelled) {
                    action = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.putCacheMap(filename, cacheMap);
                    action = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filter, because every category of a
        // broadcast has to be in the filter for it to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // The flag is echoed unchanged, so the receiver gets the request's choice back together
        // with the outcome.
        result.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcaster.sendBroadcast(result);
    }
}
