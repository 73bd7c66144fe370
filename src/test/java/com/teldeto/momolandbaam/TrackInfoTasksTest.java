/*
 * Tests the two track-info tasks against local inputs: LocalInfoTask on a file with no tag, and
 * InfoDownloadTask against a loopback HTTP server. Every callback is appended to the shared calls
 * list in order. await polls until the AsyncTask reports FINISHED, idling the main looper so the
 * result callbacks can run.
 */
package com.teldeto.momolandbaam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * JUnit makes a new instance for each test, so the local test starts with an empty list.
     * lookUp clears the list itself because it is called twice in one test.
     */
    private final List<Object> calls = new ArrayList<>();

    /** Waits for the task's worker and delivers its result on the main looper. */
    private void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, which is about ten seconds before the assertion
        // fails. Idling the main looper each round lets the result delivered on the main thread
        // reach the callback.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private LoadResult lookUp(String uri) throws InterruptedException {
        calls.clear();
        InfoDownloadTask task = new InfoDownloadTask(new InfoDownloadTask.ResultCallback() {
            @Override public void onResult(LoadResult result) { calls.add(result); }
            @Override public void onError(String html, int code) { calls.add(html + " " + code); }
        });
        task.execute(uri);
        await(task);
        // Takes the last entry as the result, so an earlier onError string stays in calls for the
        // test to compare. If the last callback was onError, this cast throws ClassCastException.
        return (LoadResult) calls.get(calls.size() - 1);
    }

    @Test
    public void untaggedFileHasNoTrackInfo() throws Exception {
        File untagged = new File(RuntimeEnvironment.getApplication().getFilesDir(), "untagged.mp3");
        // These 1024 zero bytes start with no ID3 header, so the task is expected to report null.
        Files.write(untagged.toPath(), new byte[1024]);
        LocalInfoTask localTask = new LocalInfoTask(calls::add);
        localTask.execute(untagged.getPath());
        await(localTask);
        assertEquals(1, calls.size());
        assertNull(calls.get(0));
    }

    @Test
    public void badOrMissingPageReportsErrorThenEmpty() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html answers, and its body is plain text with no comma-separated fields, giving
        // the bad-page case. After server.stop(0) nothing listens, giving the missing-page case.
        server.createContext("/7.html", ex -> {
            byte[] page = "<html><body>Server is busy, try later</body></html>".getBytes();
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(page); }
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        lookUp(stream);
        // The error string is the stream URI plus the code, and onResult with LoadResult.empty()
        // must follow it. The two are compared with List equals, so order matters.
        assertEquals(Arrays.asList(stream + " -3", LoadResult.empty()), calls);
        server.stop(0);
        lookUp(stream);
        assertEquals(Arrays.asList(stream + " -1", LoadResult.empty()), calls);
    }
}
