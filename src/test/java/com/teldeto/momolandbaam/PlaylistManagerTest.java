/*
 * Drives the three playlist manager IntentServices through save, load, expand and cancel under
 * Robolectric, and checks the local broadcasts they send, in order. setUp starts a MediaHost
 * serving stubs/media, points the default ProxySelector at it, and registers one receiver that
 * collects every manager broadcast into received. events() turns that list into "EVENT STATUS"
 * strings for the assertions. Each test builds intents with the expand and load77 helpers and runs
 * them through handle, which processes one intent and then idles the main looper so its broadcasts
 * arrive before anything is asserted. Each manager keeps its current playlist in a static, so a
 * test must set it before an EXPAND.
 */
package com.teldeto.momolandbaam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The Audio359377 manager uses this prefix for its actions and extras, while the two sibling
     * managers use EX, so the filter and events() have to look under both.
     */
    private static final String TD = "com.teldeto.momolandbaam.";
    private static final String EX = "com.example.momolandbaam.";
    /**
     * Serves both as the name of the seeded playlist and as the EXTRA_PLAYLIST_ID the error
     * broadcasts are expected to carry.
     */
    private static final String ID_77 = "Audio359377/playlist_827287_702461_359377";
    private static final String FILE_77 = "Audio359377_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this list on the main looper; the cancel test polls it from the test
     * thread while the worker thread runs.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Saved so tearDown can put the JVM-wide default back; otherwise later tests would keep
     * sending every request to a port that has been closed.
     */
    private ProxySelector systemProxies;
    private MediaHost host;

    @Before
    public void setUp() throws Exception {
        // The shipped arrays name the feed at 127.0.0.1:8089; a proxy hands those requests to the
        // stand-in host on its free port, so the managers read the arrays the screens give them.
        host = MediaHost.start(0, new File("stubs/media"));
        // Must be read before proxyTo replaces the default.
        systemProxies = ProxySelector.getDefault();
        proxyTo(host.port());
        IntentFilter filter = new IntentFilter();
        // 3 prefixes × 5 broadcasts give 15 actions, each built as prefix +
        // ".PlaylistManager.broadcast." + name, for example
        // "com.teldeto.momolandbaam.Audio359377.PlaylistManager.broadcast.ERROR".
        for (String prefix : Arrays.asList(TD + "Audio359377", EX + "Audio359342", EX + "Audio359366")) {
            for (String broadcast : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
                filter.addAction(prefix + ".PlaylistManager.broadcast." + broadcast);
            }
        }
        // An intent that carries a category matches only a filter that lists that category, so
        // adding DEFAULT lets broadcasts through whether or not they carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.add(intent); }
        }, filter);
    }

    @After
    public void tearDown() {
        // Restores the proxy first, so nothing is routed to the host after it stops.
        ProxySelector.setDefault(systemProxies);
        host.stop();
    }

    private void proxyTo(int port) {
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
    }

    // "PLAYLIST_SAVED", "ERROR CANCELLED_EXPANDING", ...
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the part after the last dot, so
            // "...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" becomes "PLAYLIST_NOT_LOADED".
            String event = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // The status extra is looked up under the TD prefix first and then under EX, because
            // the managers differ in their extra prefix.
            String status = intent.getStringExtra(TD + "PlaylistManager.extra.STATUS");
            status = status != null ? status : intent.getStringExtra(EX + "PlaylistManager.extra.STATUS");
            // Broadcasts without a status stay bare ("PLAYLIST_SAVED"); the others read like
            // "PLAYLIST_NOT_LOADED STALE".
            events.add(status != null ? event + " " + status : event);
        }
        return events;
    }

    private void handle(Class<? extends IntentService> manager, Intent intent) {
        // handleIntent runs the work synchronously on the test thread. LocalBroadcastManager
        // delivers through the main looper, so without the idle the receiver would not yet have
        // seen anything.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    // The placeholder a screen stages before EXPAND: only the id.
    private static Playlist seed(String id) {
        // Only the name is set, so the tracks have to come from the arrays named in the EXPAND
        // intent.
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.name = id;
        return builder.build();
    }

    /**
     * The action prefix and the extras prefix are passed separately, because Audio359342 takes its
     * action prefix from getPrefix() while the others use getActionPrefix().
     */
    private Intent expand(Class<?> manager, String actions, String extras, String screen, String fileName) {
        Intent intent = new Intent(actions + "action.EXPAND", null, context, manager);
        String[] arrays = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] names = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < arrays.length; i++) {
            // Resolves arrays by name, for example "Audio359377_track_files"; getIdentifier
            // returns 0 when no such array exists.
            int id = context.getResources().getIdentifier(screen + "_track_" + names[i], "array", context.getPackageName());
            intent.putExtra(extras + "PlaylistManager.extra." + arrays[i] + "_RES_ID", id);
        }
        intent.putExtra(extras + "PlaylistManager.extra.FILENAME", fileName);
        // With this flag a successful expansion is followed by a save, which is why each sibling
        // reports PLAYLIST_SAVED right after PLAYLIST_EXPANDED.
        intent.putExtra(extras + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent expand77() {
        // Seeds the static current playlist as a side effect; the error test relies on this and
        // clears it again after building the intent.
        Audio359377_PlaylistManager.setCurrentPlaylist(seed(ID_77));
        return expand(Audio359377_PlaylistManager.class, Audio359377_PlaylistManager.getActionPrefix(), TD, "Audio359377", FILE_77);
    }

    /**
     * maxAge is in milliseconds and is compared with the age of the saved file.
     */
    private Intent load77(String fileName, long maxAge) {
        Intent intent = new Intent(Audio359377_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio359377_PlaylistManager.class);
        intent.putExtra(Audio359377_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio359377_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // Each item becomes "TYPE uri title", for example "ASSET track1.mp3 Morning Tone".
            uris.add(playlist.getItem(i).type + " " + playlist.getItem(i).uri + " " + playlist.getItem(i).title);
        }
        return uris;
    }

    @Test
    public void loadOfAnOlderMissingOrBrokenFileIsNotLoaded() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = ID_77;
        // A full playlist from the resource arrays, so the SAVE writes a complete file for the
        // first LOAD to read back.
        Audio359377_PlaylistManager.setCurrentPlaylist(builder.fromResources(context, R.array.Audio359377_track_files,
                R.array.Audio359377_track_titles, R.array.Audio359377_track_descriptions, R.array.Audio359377_track_types).build());
        Intent save = new Intent(Audio359377_PlaylistManager.getActionPrefix() + "action.SAVE", null, context, Audio359377_PlaylistManager.class);
        save.putExtra(Audio359377_PlaylistManager.EXTRA_FILENAME, FILE_77);
        handle(Audio359377_PlaylistManager.class, save);
        // Makes the file at least 20 ms old, more than the 10 ms max age of the next load, which
        // therefore ends as STALE.
        Thread.sleep(20);
        handle(Audio359377_PlaylistManager.class, load77(FILE_77, 10));
        // With max age 0 neither this load nor the broken-file load is reported as STALE; the
        // missing file gives NOT_FOUND.
        handle(Audio359377_PlaylistManager.class, load77("Audio359377_missing.json", 0));
        try (OutputStream out = context.openFileOutput("Audio359377_broken.json", Context.MODE_PRIVATE)) {
            // Truncated JSON in the app's private files, so the file exists but can't be parsed,
            // giving ERROR_LOADING.
            out.write("{\"id\":".getBytes(StandardCharsets.UTF_8));
        }
        handle(Audio359377_PlaylistManager.class, load77("Audio359377_broken.json", 0));
        // One SAVE and three LOADs: the save succeeds and each load is refused with its own
        // status.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "PLAYLIST_NOT_LOADED ERROR_LOADING"), events());
    }

    @Test
    public void cancelDuringTheFeedFetchEndsInCancelledExpanding() throws Exception {
        // A socket on a free loopback port with a backlog of 1 that answers nothing until the test
        // writes, so the feed fetch stays pending.
        try (ServerSocket slowHost = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxyTo(slowHost.getLocalPort());
            // accept gives up after 10 s, so a manager that never asks for the feed fails the test
            // instead of hanging it.
            slowHost.setSoTimeout(10000);
            // Started as the system starts it: the expansion runs on the manager's worker thread.
            Audio359377_PlaylistManager manager = Robolectric.buildIntentService(Audio359377_PlaylistManager.class).create().get();
            manager.onStartCommand(expand77(), 0, 1);
            // accept returns once the worker has connected for the feed, so the expansion is known
            // to be in the middle of its fetch.
            try (Socket request = slowHost.accept()) {
                // The expansion waits for the feed: the cancel comes in, then the feed.
                manager.onStartCommand(new Intent(Audio359377_PlaylistManager.getActionPrefix() + "action.CANCEL",
                        null, context, Audio359377_PlaylistManager.class), 0, 2);
                InputStream in = request.getInputStream();
                // Reads the request byte by byte, keeping the last four bytes in last, until they
                // are CR LF CR LF, the end of the HTTP headers; only then is the response written.
                for (int last = 0, b; (b = in.read()) != -1 && (last = last << 8 | b) != 0x0d0a0d0a; ) { }
                byte[] feed = Files.readAllBytes(new File("stubs/media/feed.xml").toPath());
                OutputStream out = request.getOutputStream();
                // A complete 200 response with Content-Length and Connection: close, so the whole
                // feed does arrive after the cancel.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/rss+xml\r\nContent-Length: " + feed.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(feed);
                out.flush();
                // Polls for up to 10 s, idling the main looper each round so broadcasts sent from
                // the worker thread are delivered.
                for (long end = System.currentTimeMillis() + 10000; received.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
                    ShadowLooper.idleMainLooper();
                }
            }
        }
        // Even though the feed arrived in full, the only broadcast is the cancel error: no
        // PLAYLIST_EXPANDED and no PLAYLIST_SAVED.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events());
        assertEquals(ID_77, received.get(0).getStringExtra(Audio359377_PlaylistManager.EXTRA_PLAYLIST_ID));
    }

    @Test
    public void emptyFileNameNoPlaylistAndUnreachableFeedAreErrors() {
        // An empty file name gives an ERROR broadcast with ERROR_LOADING, not PLAYLIST_NOT_LOADED.
        handle(Audio359377_PlaylistManager.class, load77("", 0));
        Intent expand = expand77();
        // expand77 seeded the playlist when the intent was built; clearing it leaves the expansion
        // with no playlist, so its error carries no playlist id.
        Audio359377_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio359377_PlaylistManager.class, expand);
        // The proxy still points at the stopped host's port, so the feed request fails and the
        // expansion reports ERROR_EXPANDING with the seeded id.
        host.stop();
        handle(Audio359377_PlaylistManager.class, expand77());
        assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_EXPANDING", "ERROR ERROR_EXPANDING"), events());
        assertNull(received.get(1).getStringExtra(Audio359377_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(ID_77, received.get(2).getStringExtra(Audio359377_PlaylistManager.EXTRA_PLAYLIST_ID));
    }

    @Test
    public void siblingsExpandSaveAndLoadOnTheirChannel() {
        // The player holds the list that is expanded: it takes the expanded one.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // The player holds its own seed with the same id as the manager's seed.
        player.setPlaylist(seed("Audio359342/playlist_827287_702461_359342"));
        Audio359342_PlaylistManager.setCurrentPlaylist(seed("Audio359342/playlist_827287_702461_359342"));
        // Audio359342 builds its actions from getPrefix().
        handle(Audio359342_PlaylistManager.class, expand(Audio359342_PlaylistManager.class, Audio359342_PlaylistManager.getPrefix(), EX, "Audio359342", "Audio359342_playlist.json"));
        Playlist expanded42 = Audio359342_PlaylistManager.getCurrentPlaylist();
        // After the expansion the player holds the very instance the manager now has as its
        // current playlist.
        assertSame(expanded42, player.getPlaylist());
        // Reads back the file the expansion just saved, through the manager's own LOAD intent
        // builder.
        handle(Audio359342_PlaylistManager.class, Audio359342_PlaylistManager.createLoadIntent(context, "Audio359342_playlist.json"));
        assertTrue(Audio359342_PlaylistManager.getCurrentPlaylist().isIdentical(expanded42));

        Audio359366_PlaylistManager.setCurrentPlaylist(seed("Audio359366/playlist_827287_702461_359366"));
        handle(Audio359366_PlaylistManager.class, expand(Audio359366_PlaylistManager.class, Audio359366_PlaylistManager.getActionPrefix(), EX, "Audio359366", "Audio359366_playlist.json"));
        Playlist expanded66 = Audio359366_PlaylistManager.getCurrentPlaylist();
        handle(Audio359366_PlaylistManager.class, Audio359366_PlaylistManager.createLoadIntent(context, "Audio359366_playlist.json"));
        assertTrue(Audio359366_PlaylistManager.getCurrentPlaylist().isIdentical(expanded66));

        // Both siblings send the same three broadcasts, none of them with a status extra.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), events());
        assertEquals(Arrays.asList("ASSET track1.mp3 Morning Tone", "ASSET track2.mp3 Evening Tone", "STREAM http://127.0.0.1:8089/stream Live Loop"), uris(expanded42));
        // Each expanded list gets its screen's name as folder; Audio359366's second track is a URL
        // item on the same address.
        assertEquals(Arrays.asList("Audio359342", "Audio359366", "URL http://127.0.0.1:8089/remote.mp3 Remote Tone"),
                Arrays.asList(expanded42.folder, expanded66.folder, uris(expanded66).get(1)));
    }
}
