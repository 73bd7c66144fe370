/*
 * Fetches and parses a Shoutcast status line in the background and delivers the result on the main
 * thread. doInBackground stores the uri and any error code in fields that onPostExecute reads
 * later, so each instance handles one uri. The page is taken from the stream's own host and port,
 * reduced to plain text, split on commas and parsed. Any failure yields LoadResult.empty()
 * together with its error code.
 */
package com.teldeto.momolandbaam;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's Shoutcast status page (/7.html on the stream's host and port) and reads
 * its seven fields: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title. When the page can't be read (-1) or parsed (-3) the callback
 * first gets onError(uri, code), then onResult(LoadResult.empty()). Callbacks run on the main
 * thread.
 */
final class InfoDownloadTask extends TrackInfoLoader<String, LoadResult> {

    interface ResultCallback {
        void onResult(LoadResult result);
        /** html is the stream uri whose page failed; code is -1 (no page) or -3 (bad page). */
        void onError(String html, int code);
    }

    static final int ERROR_NO_PAGE = -1;
    static final int ERROR_BAD_PAGE = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultCallback callback;
    private String uri;
    private int error;

    InfoDownloadTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        // Only the first uri is fetched. error stays 0 unless one of the two failures below sets
        // it.
        uri = uris[0];
        String page;
        try {
            page = readStatusPage(uri);
        } catch (IOException e) {
            error = ERROR_NO_PAGE;
            return LoadResult.empty();
        }
        LoadResult result = parse(page);
        if (result == null) {
            error = ERROR_BAD_PAGE;
            return LoadResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // The error comes before the empty result, so the callback can tell a failed load apart
        // from a real one.
        if (error != 0) callback.onError(uri, error);
        callback.onResult(result);
    }

    private static String readStatusPage(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // Shoutcast servers send the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + page);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                // The whole page is buffered in memory and decoded as UTF-8 in one step.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The seven comma-separated fields of the page's body, or null when it has no such line. */
    private static LoadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        // Without a body tag the whole page is used. Html.fromHtml strips the tags and decodes
        // entities before the split.
        String text = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim();
        // The song title is the last field and may itself hold commas.
        String[] fields = text.split(",", 7);
        // Fewer than seven fields, or any number field that does not parse, makes the page bad and
        // returns null.
        if (fields.length < 7) return null;
        try {
            return new LoadResult(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
