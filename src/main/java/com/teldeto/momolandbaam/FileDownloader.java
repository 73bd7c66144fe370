/*
 * Downloads a URI to a file on the IntentService worker thread and reports each stage through
 * in-process local broadcasts: DOWNLOADING when a transfer starts, PROGRESS from the inner
 * listener, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request intent's
 * extras plus the source URI, so receivers can match it to their request. Cancel intents are
 * handled in onStartCommand on the main thread, which sets volatile flags on the service and on
 * the current listener while onHandleIntent's download is still running.
 */
package com.teldeto.momolandbaam;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL          = "com.example.momolandbaam.FileDownloader.action.CANCEL";

    public static final String BROADCAST_ERROR       = "com.example.momolandbaam.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS    = "com.example.momolandbaam.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED   = "com.example.momolandbaam.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.example.momolandbaam.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED  = "com.example.momolandbaam.FileDownloader.broadcast.DOWNLOADED";

    public static final String EXTRA_FROM_URI         = "com.example.momolandbaam.extra.FROM_URI";
    public static final String EXTRA_TO_PATH          = "com.example.momolandbaam.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER    = "com.example.momolandbaam.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.momolandbaam.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP            = "com.example.momolandbaam.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE    = "com.example.momolandbaam.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES   = "com.example.momolandbaam.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES      = "com.example.momolandbaam.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE        = "com.example.momolandbaam.extra.OVERWRITE";

    /**
     * Local broadcasts reach only receivers registered in this process; it is created in onCreate,
     * so it is null before that.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Written from onStartCommand and onDestroy on the main thread and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Source URI and timestamp of the request currently being downloaded, compared against
     * incoming cancel intents.
     */
    private volatile String fromUri = null;
    private volatile long timestamp = 0;
    /**
     * Listener of the current download, replaced for each download and flagged directly on cancel
     * so its onProgress starts returning true.
     */
    ProgressListener listener;


    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running listener so a download still in progress sees the
        // cancel on its next progress callback.
        cancelled = true;
        if(listener!=null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action!=null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long stamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Timestamps agree when either is 0 or the cancel is not older than the current
                // request; a cancel stamped 5 against a running request stamped 7 is ignored.
                boolean agree = stamp==0 || timestamp==0 || stamp >= timestamp;
                // A cancel without a URI stops whatever is running; one with a URI must be
                // non-empty and match the current download's URI.
                if(uri==null || (uri.length()>0 && uri.equals(fromUri) && agree)) {
                    cancelled = true;
                    if (listener != null) listener.cancelled = true;
                    // Sends CANCELLED at once with the current URI; onHandleIntent also sends one
                    // when the download returns with the flag set.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was handled in onStartCommand; queued here too, it has nothing left to do.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored in fields before the download starts so onStartCommand can match cancel requests
        // against them.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath      = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((fromUri == null) || (toPath == null)) {
            // input error
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File outputBinFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // The cancel flag is checked first, so a download that finished after a cancel still
            // reports CANCELLED; a null file means an error was already broadcast.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if(outputBinFile!=null) {
                Intent downloaded = new Intent();
                downloaded.setAction(BROADCAST_DOWNLOADED);
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Request extras are copied first so the URI and resolved absolute path put
                // afterwards override caller values under the same keys.
                if(intent!=null) downloaded.putExtras(intent.getExtras());
                downloaded.putExtra(EXTRA_FROM_URI, fromUri);
                downloaded.putExtra(EXTRA_TO_PATH, outputBinFile.getAbsolutePath());
                broadcaster.sendBroadcast(downloaded);
            }
        }
    }

    /**
     * Callback handed to Downloader for one request; it keeps the total size, broadcasts PROGRESS
     * with the request's extras and returns the cancel flag.
     */
    private final class ProgressListener implements Downloader.Callback {
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int progressStep() {
            // Step is 5% of the total but at least 2 MiB: for 104,857,600 bytes 5% is 5,242,880,
            // which wins; for 10 MiB it is 524,288, so 2,097,152 is used, as it is while the total
            // is still 0.
            return Math.max((int) (totalBytes * .05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if(requestIntent!=null) intent.putExtras(requestIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcaster.sendBroadcast(intent);
            }
            // Returns the cancel flag, so once cancelled no PROGRESS is sent and the caller is
            // told true.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Resolves the output file and returns it untouched when it exists and overwrite is false,
     * otherwise downloads into it; an IOException broadcasts ERROR and returns null, while an
     * unguessable filename throws.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent request) {
        if(fromUri == null || toPath == null) return null;

        File outputFile = new File(toPath);
        if(outputFile.isDirectory()) {
            // toPath is a directory, so locate and include a filename in the outputFile path using guessed filename from URI
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if(filename==null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            outputFile = new File(outputFile, filename);
        }

        if(overwrite == false && outputFile.exists()) return outputFile;

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if(wifiLock!=null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch(UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            
            String outputFilePath = outputFile.getAbsolutePath();
            Intent downloading = new Intent();
            downloading.setAction(BROADCAST_DOWNLOADING);
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            if(request!=null) downloading.putExtras(request.getExtras());
            downloading.putExtra(EXTRA_FROM_URI, fromUri);
            downloading.putExtra(EXTRA_TO_PATH, outputFilePath);
            broadcaster.sendBroadcast(downloading);
            // Stored in the field before downloading so a cancel arriving meanwhile can flag this
            // listener; the request is copied for use in PROGRESS broadcasts.
            listener = new ProgressListener(fromUri, new Intent(request));
            Downloader.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, listener);
            return outputFile;
        } catch(IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), request);
        } finally {
            // Runs on success and on any exception alike, so the lock is not left held once the
            // try block exits.
            if(wifiLock!=null && wifiLock.isHeld()) wifiLock.release();
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent request) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(request!=null) intent.putExtras(request.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent request) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(request!=null) intent.putExtras(request.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(intent);
    }
}
