/*
 * Answers whether the device is online and whether it is on Wi-Fi, using the ConnectivityManager
 * of a context stored once in a static field. All three public checks go through
 * getActiveNetworkInfo, which yields null, and so false, when no context was stored or no manager
 * is available.
 */
package com.teldeto.momolandbaam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static network checks, safe to call from a worker thread. They read the system's active network
 * through the application context handed over by init; before init they report no network.
 */
public class NetworkUtils {

    /**
     * Volatile so a worker thread sees the context that init wrote on another thread.
     */
    static volatile Context appContext;

    /**
     * Keeps the application context; AudioCacheService calls this in onCreate, so the checks work
     * however the service was started.
     */
    public static void init(Context context) {
        // Only the application context is kept, so the static field holds no activity or service.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    /**
     * True when the device has an active, connected network.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean isFileCheckEnabled() {
        NetworkInfo info = getActiveNetworkInfo();
        // A connected mobile network gives false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when there is an active connected network, so queued downloads can start.
     */
    public static boolean isAutoDownloadEnabled() {
        return isNetworkAvailable();
    }
}
