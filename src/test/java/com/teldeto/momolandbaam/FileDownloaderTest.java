package com.teldeto.momolandbaam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
public class FileDownloaderTest {
    private HttpServer server;
    private final byte[] body = new byte[5000];
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Arrays.fill(body, (byte) 7);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", body));
        server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addAction(FileDownloader.BROADCAST_DOWNLOADED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.add(intent); }
        }, filter);
    }

    @After
    public void tearDown() { server.stop(0); }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, String type, byte[] data) throws java.io.IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    private void download(String path, File to) {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        request.putExtra(FileDownloader.EXTRA_FROM_URI, "http://127.0.0.1:" + server.getAddress().getPort() + path);
        request.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
        request.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadsIntoToPathAndBroadcastsDownloaded() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache/song.mp3");
        download("/song.mp3", to);
        assertEquals(1, received.size());
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, received.get(0).getAction());
        assertEquals(to.getAbsolutePath(), received.get(0).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutDownloaded() {
        download("/page", new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.mp3"));
        assertEquals(1, received.size());
        Intent error = received.get(0);
        assertEquals(FileDownloader.BROADCAST_ERROR, error.getAction());
        assertNotNull(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertFalse(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).isEmpty());
    }
}
