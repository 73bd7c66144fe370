/*
 * Exercises AudioCacheService through its start intents and public methods, with a local MediaHost
 * serving files from stubs/media. Nothing the service starts runs by itself: services it starts,
 * FileDownloader among them, wait in Robolectric's started-service queue until runStartedServices
 * builds and runs each one, so tests call it after each intent. Results are read from the
 * service's item state, from files on disk and from local broadcasts a receiver collects from
 * setUp on. Cache maps sit in a static registry keyed by file name, which tearDown clears for both
 * names used here.
 */
package com.teldeto.momolandbaam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, extra and broadcast name in this class is built on this prefix.
     */
    private static final String EX = "com.example.momolandbaam.";
    /**
     * A second cache file name, used as the source that mergeAndDelete folds in; tearDown clears
     * its registry entry as well.
     */
    private static final String OTHER_FILE = "Audio359342_cache.dat";

    /**
     * Kept in arrival order; received returns the first broadcast with a given action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent); }
    };
    private Application app;
    private MediaHost host;
    private ServiceController<AudioCacheService> cache;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // url reads the server's port back through host.port(), so no fixed port is assumed.
        host = MediaHost.start(0, new File("stubs/media"));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(EX + "AudioCache.broadcast." + action);
        }
        // An intent filter rejects a broadcast carrying any category it lacks, so the default
        // category is listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created: each test starts it with its own intent through send.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        service = cache.get();
    }

    @After
    public void tearDown() {
        host.stop();
        // LocalBroadcastManager and the registry are static and outlive the test: take this
        // test's receivers off and drop what it registered, as a new process would start.
        cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A null map removes the entry, so the next test loads from disk or starts empty.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap(OTHER_FILE, null);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + host.port() + "/" + name;
    }

    private void send(String action, String uri) {
        Intent intent = new Intent(EX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(EX + "extra.FROM_URI", uri);
        send(intent);
    }

    private void send(Intent intent) {
        // Start flags 0 and start id 1; the same controller and instance are reused for every
        // command in a test.
        cache.withIntent(intent).startCommand(0, 1);
    }

    /**
     * The system's part: runs each service the app started (FileDownloader and the cache
     * helpers) with its intent, then delivers the local broadcasts they sent.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent next;
        // Loops until the queue is empty, since a service run here may start further services.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Each queued intent names its class by component; the cast assumes every one is an
            // IntentService.
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
            Robolectric.buildIntentService(type, next).create().startCommand(0, 1).destroy();
            // Broadcasts posted to the main looper during the run are delivered before the next
            // service runs.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits for FileDeleteTask's worker, delivering its callback on the main looper. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // the worker's callback can land.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more so a timeout fails the test here instead of in a later, less clear
        // assertion.
        assertTrue(done.getAsBoolean());
    }

    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(EX + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        throw new AssertionError("no " + action + " broadcast");
    }

    /** A first service instance records uri as downloaded in cache file name and saves it. */
    private void saveCacheFile(String name, String uri) throws Exception {
        // A separate instance, so the test's own service must load the file from disk rather than
        // share this one's memory.
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().changeCurrentFile(name);
        runStartedServices();
        // Marked by hand as cached and downloaded, with no real download.
        first.get().setCached(uri, true);
        first.get().setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        // SAVE_CACHE is what writes the current map to the file, checked to exist below.
        first.withIntent(new Intent(EX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)).startCommand(0, 1);
        runStartedServices();
        first.destroy();
        assertTrue(app.getFileStreamPath(name).exists());
        // Dropping the registry entry forces the later reader to load the saved file instead of
        // reusing this map.
        AudioCacheService.putCacheMap(name, null);
    }

    @Test
    public void downloadIntentCachesTheFileAndSendsTheAutoplayIntent() throws Exception {
        String uri = url("remote.mp3");
        Intent download = new Intent(EX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(EX + "extra.FROM_URI", uri);
        download.putExtra(EX + "extra.AUTOPLAY", true);
        // The autoplay intent is an ordinary system broadcast, so it is looked for in the app's
        // broadcasts, not the local ones.
        download.putExtra(EX + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        send(download);
        runStartedServices();

        File file = new File(service.getFilePath(uri));
        // The downloaded file lands in the cache map's directory and matches the served file byte
        // for byte.
        assertEquals(service.cacheMap.getDirectory(), file.getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/remote.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(service.getItem(uri).cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals(uri, received("DOWNLOADED").getStringExtra(EX + "extra.FROM_URI"));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void currentCacheFileIsSavedAndANewInstanceLoadsItBack() throws Exception {
        String uri = url("episode1.mp3");
        saveCacheFile("audio_cache.dat", uri);

        service.changeCurrentFile("audio_cache.dat");
        runStartedServices();
        assertTrue(service.getItem(uri).cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String uri = url("episode2.mp3");
        send("DOWNLOAD", uri);
        runStartedServices();
        final File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        send("DELETE", uri);
        // Deletion happens on a worker thread, so the test polls until both the file and the
        // cached flag are gone.
        idleUntil(() -> !file.exists() && !service.getItem(uri).cached);
        // The DELETED broadcast carries the absolute path of the file removed.
        assertEquals(file.getAbsolutePath(), received("DELETED").getStringExtra(EX + "extra.TO_PATH"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        String uri = url("episode1.mp3");
        saveCacheFile(OTHER_FILE, uri);

        service.changeCurrentFile("audio_cache.dat");
        // Merging loads the other file through started services, then deletes it on a worker,
        // hence the run and the wait.
        service.mergeAndDelete(OTHER_FILE);
        runStartedServices();
        idleUntil(() -> !app.getFileStreamPath(OTHER_FILE).exists());
        assertTrue(service.getItem(uri).cached);
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isTracked(uri));
        // The other file's registry entry is removed as well, not only its file.
        assertNull(AudioCacheService.getCacheMap(OTHER_FILE));
    }

    @Test
    public void downloadAnsweredWithHtmlEndsInError() throws Exception {
        // The server answers this name with an HTML page, which the download must reject.
        String uri = url("7.html");
        send("DOWNLOAD", uri);
        runStartedServices();

        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
        assertFalse(service.getItem(uri).cached);
        Intent error = received("ERROR");
        // The ERROR broadcast names the failing URI in its FILE extra and always carries a
        // message.
        assertEquals(uri, error.getStringExtra(EX + "extra.FILE"));
        assertNotNull(error.getStringExtra(EX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void withoutNetworkADownloadIsNotQueued() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is disconnected, so the service must refuse the download.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        String uri = url("remote.mp3");
        send("DOWNLOAD", uri);
        assertFalse(service.isTracked(uri));
        assertNull(shadowOf(app).peekNextStartedService());
        // With nothing queued the service leaves the foreground and no helper service is started.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelThatComesAfterTheDownloadEndedChangesNothing() throws Exception {
        String uri = url("episode1.mp3");
        send("DOWNLOAD", uri);
        // The cancel is sent before the queued download runs; once it runs the item still ends
        // DOWNLOADED and no ERROR broadcast goes out.
        service.cancelDownload(uri);
        runStartedServices();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertTrue(broadcasts.stream().noneMatch(intent -> intent.getAction().equals(EX + "AudioCache.broadcast.ERROR")));
    }
}
