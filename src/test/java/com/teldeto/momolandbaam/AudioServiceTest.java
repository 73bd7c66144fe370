/*
 * Tests AudioService's playback rules with Robolectric's ShadowMediaPlayer in place of decoding,
 * so every source plays unless an exception is registered for its data source. setUp binds the
 * service as the screens do, builds the three-track Audio359366 playlist and records every local
 * broadcast the service sends; states and last read that record. Advancing the main looper by 3000
 * ms is what runs a track to its end and makes the service act on its repeat mode.
 */
package com.teldeto.momolandbaam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The extras and broadcasts of AudioService use the package as prefix.
     */
    private static final String EXTRA = "com.teldeto.momolandbaam.extra.";
    private static final String BROADCAST = "com.teldeto.momolandbaam.broadcast.";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Collects every broadcast for the whole test; states and last read it in order.
     */
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track "decodes" as 3 s of audio that is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.add(intent); }
        }, filter);
        // Bound as the screens bind it.
        Intent start = new Intent("com.teldeto.momolandbaam.audio.action.START", null, context, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The instance behind the binder is the one used, as a bound screen would see it.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
        // Audio359366: an asset, a remote file and a live stream.
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Audio359366/playlist_827287_702461_359366";
        playlist = builder.fromResources(context, R.array.Audio359366_track_files, R.array.Audio359366_track_titles,
                R.array.Audio359366_track_descriptions, R.array.Audio359366_track_types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends the action with no track extras.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        // Called directly, then the main looper is idled so work the command posts has run before
        // the test checks.
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void play(int trackIndex) {
        service.setPlaylist(playlist);
        // Reset on each play so a replayed track starts from zero.
        service.startPosition = 0;
        service.setAutoPlay(false);
        send(service.getPlayAction(), trackIndex);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest broadcast with that action, or null when none was sent.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : received) {
            if ((BROADCAST + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void aTrackThatEndsMovesOnAsTheRepeatModeSays() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(1, playlist.getCurrentIndex());
        // With repeat-one, track 1 ends after 3 s and is prepared and played again, staying at
        // index 1.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        // Repeat-all from the last track, index 2, wraps to index 0 and keeps playing.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        // With repeat off, the end of the last track stops playback.
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatFailsToLoadBroadcastsError() {
        // Track 1's remote source fails to load with a 404, as a missing file would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("404"));
        play(1);
        // The error message names the track's title.
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("Remote Tone"));
        // The error comes after Stopped, which the screens answer by blanking the now-playing line.
        assertEquals(BROADCAST + "ERROR", received.get(received.size() - 1).getAction());
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
    }

    @Test
    public void aRemoteFileTheCacheHoldsPlaysFromTheCachedFile() {
        String uri = playlist.getUri(1);
        // The remote source is made to fail, so playback can only succeed from the cached file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("offline"));
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.setFilePath(uri, new File(context.getFilesDir(), "remote.mp3").getAbsolutePath());
        cacheMap.setCached(uri, true);
        // The screens make "audio_cache.dat" AudioCacheService's current cache file.
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        try {
            play(1);
            assertTrue(service.isPlaying());
            // Playing the cached file means the service is not streaming.
            assertFalse(service.isStreaming());
        } finally {
            // The registry is static, so the entry is removed even when an assertion fails.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void autoplayRequestForAnotherPlaylistLoadsItThenPlaysTheTrack() {
        Intent request = new Intent(service.getPlayAction(), null, context, AudioService.class);
        request.putExtra(EXTRA + "TRACK_INDEX", 1);
        request.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        Intent load = new Intent("load playlist", null, context, AudioService.class);
        // The pending intent is how the service asks for the unknown playlist to be loaded.
        request.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(request, 0, 1);
        // The service fires the load intent and stays stopped until the playlist arrives.
        assertEquals("load playlist", shadowOf(context).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        // The static callback hands the loaded list to the waiting request, which then plays track
        // 1, Remote Tone.
        AudioService.onPlaylistLoaded(playlist);
        ShadowLooper.idleMainLooper();
        assertEquals(playlist, service.getPlaylist());
        assertEquals("Remote Tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // A manager's expand hook hands over the expanded list (same id): the player takes it on
        // its current track and plays on.
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = playlist.id;
        Playlist expanded = builder.fromResources(context, R.array.Audio359366_track_files, R.array.Audio359366_track_titles,
                R.array.Audio359366_track_descriptions, R.array.Audio359366_track_types).build();
        AudioService.onPlaylistExpanded(expanded);
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        // The expanded list replaces the old one by instance, and once Remote Tone's three seconds
        // run out the next track, Live Loop, is playing.
        assertSame(expanded, service.getPlaylist());
        assertEquals("Live Loop", service.getNowPlayingText());
    }
}
