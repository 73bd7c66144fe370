/*
 * Copies one HTTP GET response into a file on the calling thread. Status and content type are
 * checked before the file is opened. The Callback gets the total size, progress about every
 * progressStep bytes plus once at the end, and can stop the copy early. The streams and connection
 * are closed in finally blocks on every path.
 */
package com.teldeto.momolandbaam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Blocking HTTP GET of one uri into a file, for FileDownloader's worker thread.
 */
final class Downloader {

    interface Callback {
        /** Bytes between two onProgress calls. */
        int progressStep();
        /** Returns true to stop the download. */
        boolean onProgress(long downloadedBytes);
        void setTotalBytes(long totalBytes);
    }

    private Downloader() { }

    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Any status outside 2xx throws before the file is created or touched.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + fromUri);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters after ";" are dropped, so "audio/mpeg; charset=x" compares as
                // "audio/mpeg", ignoring case.
                String mime = type.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mime.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mime + " for " + fromUri);
                    }
                }
            }
            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int step = callback.progressStep();
            File parent = toFile.getParentFile();
            if (parent != null) parent.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[16 * 1024];
                // With a step of 65536, reports come after the first read that reaches 65536
                // bytes, then after each further read that ends at least 65536 bytes past the last
                // report. A step of 0 or less reports after every read.
                long total = 0, nextReport = step;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total >= nextReport) {
                        nextReport = total + step;
                        // Stopping returns without the final report. The finally blocks still
                        // close the streams and disconnect, and the bytes written so far stay in
                        // the file.
                        if (callback.onProgress(total)) return;
                    }
                }
                // The final report carries the full byte count, even when it falls between steps.
                callback.onProgress(total);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
