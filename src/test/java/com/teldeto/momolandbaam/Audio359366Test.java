/*
 * Robolectric tests for the Audio359366 screen, whose list mixes an asset, a remote file and a
 * live stream, so most tests check how the screen treats each kind. setUp starts the media host,
 * mounts storage, grants the write permission and launches the screen, so tests begin with it
 * open. A test that needs other conditions either closes and relaunches the screen or changes the
 * conditions before acting. tearDown closes the host and stops whichever media host is current,
 * which errorPaths replaces.
 */
package com.teldeto.momolandbaam;

import static com.teldeto.momolandbaam.ScreenHost.assertChecked;
import static com.teldeto.momolandbaam.ScreenHost.message;
import static com.teldeto.momolandbaam.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import stubs.MediaHost;

/**
 * The Audio359366 screen as a user runs it: its playlist comes from its arrays (an asset, a remote
 * file and a live stream of the stand-in), so it has no Refresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class Audio359366Test {
    /**
     * The remote file's address, which must equal the playing item's uri, its share text and the
     * key of its registered tags.
     */
    private static final String REMOTE = "http://127.0.0.1:8089/remote.mp3";
    private static final String STREAM = "http://127.0.0.1:8089/stream";
    private MediaHost media;
    private ScreenHost host;
    private Audio359366 screen;

    @Before
    public void setUp() throws Exception {
        media = ScreenHost.startMedia();
        host = new ScreenHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage and permission are ready before the launch, so ringtone actions get past their
        // checks unless a test undoes them.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.launch(Audio359366.class);
        host.run();
    }

    @After
    public void tearDown() {
        host.close();
        ScreenHost.stopMedia(media);
    }

    /** Waits for the track-info dialog and gives its view. */
    private View trackInfo() throws Exception {
        return host.trackInfo(() -> screen.showingTrackInfo);
    }

    @Test
    public void opensWithTitleListAndNoTrackAndNoRefresh() {
        assertEquals("Mixed", screen.getSupportActionBar().getTitle());
        // Rows are read through their title views.
        assertEquals(Arrays.asList("Harbour Tone", "Remote Tone", "Live Loop"), Arrays.asList(text(host.row(0), R.id.title), text(host.row(1), R.id.title), text(host.row(2), R.id.title)));
        assertEquals(Arrays.asList("No track", "0:00", "0:00"), Arrays.asList(host.text(R.id.track_title), host.text(R.id.time_current), host.text(R.id.time_total)));
        Menu options = shadowOf(screen).getOptionsMenu();
        assertNull(options.findItem(R.id.refresh));
        // Share is visible before anything plays, because the screen can share the first track.
        assertTrue(options.findItem(R.id.share).isVisible());
    }

    @Test
    public void tappedRowsPlayTheStreamTheRemoteFileAndTheAsset() {
        // Tapping the stream row plays the stream's uri, and the service reports it as streaming.
        host.click(host.row(2));
        AudioService service = host.service(AudioService.class);
        assertEquals(Arrays.asList("Live Loop", STREAM), Arrays.asList(host.text(R.id.track_title), service.getCurrentItem().uri));
        assertTrue(service.isStreaming());
        // prev from the stream reaches the remote file, whose total formats as "0:03".
        host.click(R.id.prev);
        assertEquals(Arrays.asList("Remote Tone", REMOTE, "0:03"), Arrays.asList(host.text(R.id.track_title), service.getCurrentItem().uri, host.text(R.id.time_total)));
        // A seek to 2000 ms moves the service and the label to "0:02".
        host.seek(2000);
        assertEquals(Arrays.asList(2000, "0:02"), Arrays.asList(service.getPosition(), host.text(R.id.time_current)));
        host.click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // From the remote file, prev reaches the asset, which the service plays; next goes back to
        // the remote file.
        host.click(R.id.prev);
        assertEquals("Harbour Tone", host.text(R.id.track_title));
        assertTrue(service.getCurrentItem().isAsset() && service.isPlaying());
        host.click(R.id.next);
        assertEquals("Remote Tone", host.text(R.id.track_title));
        // Stop empties the title, resets the time and shows play.
        host.menu(R.id.stop);
        assertEquals(Arrays.asList("", "0:00"), Arrays.asList(host.text(R.id.track_title), host.text(R.id.time_current)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchShowAndPersist() throws Exception {
        ImageView play = screen.findViewById(R.id.play);
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // While a mode is on, its indicator takes the play button's colour filter.
        assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.menu(R.id.repeat_mode_all);
        // Relaunching after close proves the modes were saved and not just held by the old screen.
        host.close();
        screen = host.launch(Audio359366.class);
        host.run();
        assertChecked(shadowOf(screen).getOptionsMenu(), R.id.shuffle_mode_on, R.id.repeat_mode_all);
        // After the relaunch, the repeat indicator shows the saved mode by taking the play
        // button's filter.
        assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void shareSendsTheCurrentTrackOrTheRowsWithTheirAddress() {
        // With nothing played yet, share sends the first row's title, with no address since it is
        // an asset.
        host.menu(R.id.share);
        assertEquals("Listening to Harbour Tone", host.shared());
        host.click(host.row(1));
        host.menu(R.id.share);
        // A remote file's share text adds its address, as the stream row's menu does.
        assertEquals("Listening to Remote Tone " + REMOTE, host.shared());
        host.rowMenu(2, "Share");
        assertEquals("Listening to Live Loop " + STREAM, host.shared());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAssetAndTheRemoteFileAndTheStreamsFigures() throws Exception {
        // The media engine's part: the tags it reads (an asset is known by its place in the apk).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = host.app.getAssets().openFd("Audio359366/track1.mp3")) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + asset.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
        }
        // The remote file is read by its address, so its album is registered under REMOTE.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Host Tones");
        host.rowMenu(0, "Track info");
        View info = trackInfo();
        // Only the registered artist shows, the album is null, and the asset's dialog hides the
        // track image.
        assertEquals(Arrays.asList("Harbour Tone", "Harbour Band", null), Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text)));
        assertEquals(View.GONE, info.findViewById(R.id.track_image).getVisibility());
        host.ok();
        host.rowMenu(1, "Track info");
        info = trackInfo();
        assertEquals(Arrays.asList("Remote Tone", null, "Host Tones"), Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text)));
        host.ok();
        // Only the start and end of the stream's figures are checked.
        host.rowMenu(2, "Track info");
        String figures = text(trackInfo(), R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith("Server is online") && figures.endsWith("Bitrate: 16 kbps"));
    }

    @Test
    public void setAsNotificationSoundAsksForBothGrantsFirstThenAlarmSoundAtOnce() throws Exception {
        // Both grants start refused, a rationale is requested and a MediaStore provider answers
        // inserts, so the full grant path runs once.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new SetRingtoneServiceTest.MediaStoreProvider());
        host.rowMenu(0, "Set as notification sound");
        assertEquals("Setting a sound needs the permission to modify system settings.", message());
        host.ok();
        // OK opens the system settings screen for a result. The user's grant is simulated by
        // allowing the op before the result is delivered.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The user grants it in the system's screen and comes back; then the storage rationale.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertEquals("Saving the sound needs access to the device's storage.", message());
        host.ok();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The system asks the user, who allows it.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request code comes from the last request, so the screen recognizes the answer as its
        // own.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        // runUntil waits for the service to set the notification default.
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null));
        // With both grants now held, setting the alarm sound goes straight through with no dialog.
        host.rowMenu(1, "Set as alarm sound");
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null));
    }

    @Test
    public void errorPaths() throws Exception {
        // An item that is gone: a row's menu entry for a position the list no longer has.
        RoboMenuItem gone = new RoboMenuItem(5);
        gone.setGroupId(2);   // the row menu's "Set as notification sound"
        screen.onContextItemSelected(gone);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // A live stream can't be a sound; nor can anything without external storage.
        host.rowMenu(2, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // MEDIA_UNMOUNTED also counts as no external storage, as MEDIA_REMOVED does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.rowMenu(0, "Set as ringtone");
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        // A stream whose status page can't be read: no figures, and the stream is remembered, so
        // the next look skips the network even when the page is back.
        media.stop();
        host.rowMenu(2, "Track info");
        assertNull(text(trackInfo(), R.id.shoutcast_text));
        // The failed stream's address is kept in lastBadHtml.
        assertEquals(STREAM, screen.lastBadHtml);
        host.ok();
        // Reassigned so tearDown stops the restarted host. The second look still shows no figures.
        media = ScreenHost.startMedia();
        host.rowMenu(2, "Track info");
        assertNull(text(trackInfo(), R.id.shoutcast_text));
    }

    @Test
    public void noPlaylistWhileItsManagerIsLoading() {
        // Closed first, so the relaunched screen reads the status written below when it starts.
        host.close();
        // A load of the manager's is under way (its status, as the manager keeps it).
        host.app.getSharedPreferences("com.example.momolandbaam.Audio359366.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // commit() stored the status synchronously, so the new screen sees LOADING from its start.
        screen = host.launch(Audio359366.class);
        host.run();
        // While its manager is loading, next has no playlist to move in, so it only shows a toast.
        host.click(R.id.next);
        assertEquals("No playlist yet", ShadowToast.getTextOfLatestToast());
    }
}
