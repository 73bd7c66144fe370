/*
 * An IntentService that writes an in-memory cache map to disk, one request at a time on its worker
 * thread. It looks up the map AudioCacheService has registered for the filename, writes it with
 * AudioCacheMap.write and answers each request with one local broadcast. Its static notification
 * builder is also used by AudioCacheUpdater for its own foreground start.
 */
package com.teldeto.momolandbaam;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files directory and
 * broadcasts SAVED, CANCELLED or ERROR with the FILENAME. AudioCacheService starts it as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED     = "com.example.momolandbaam.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.example.momolandbaam.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR     = "com.example.momolandbaam.AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.example.momolandbaam.extra.FILENAME";

    /**
     * Created in onCreate, before any intent reaches onHandleIntent.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Set when the service is destroyed; a save not yet written then ends as CANCELLED.
     */
    private volatile boolean cancelled = false;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache services show while they run in the foreground, on AudioCacheService's
     * "audio_cache" channel.
     */
    static Notification buildNotification(Context context) {
        // setOnlyAlertOnce and setOngoing keep repeated starts from alerting again and keep the
        // entry from being swiped away while the work runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_audio_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start enters the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        // The superclass then queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        // Only a map already registered is saved. With none, the request ends as ERROR and nothing
        // is written.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_ERROR;
        if (cacheMap != null) {
            // Checked before writing, so once the service is being destroyed a pending save is
            // skipped rather than begun.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                try {
                    cacheMap.write(this, filename);
                    action = BROADCAST_SAVED;
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent result = new Intent(action);
        // As with the loader, receivers' filters must include CATEGORY_DEFAULT for this broadcast
        // to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(result);
    }
}
