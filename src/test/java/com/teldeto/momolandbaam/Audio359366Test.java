package com.teldeto.momolandbaam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

import stubs.MediaHost;

/**
 * The Audio359366 screen as a user runs it: its playlist comes from its arrays (an asset, a remote
 * file and a live stream of the stand-in), so it has no Refresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class Audio359366Test {
    private static final String REMOTE = "http://127.0.0.1:8089/remote.mp3";
    private static final String STREAM = "http://127.0.0.1:8089/stream";
    private MediaHost media;
    private ScreenHost host;
    private Audio359366 screen;

    @Before
    public void setUp() throws Exception {
        media = MediaHost.start(0, new File("stubs/media"));
        proxy(media);
        host = new ScreenHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.launch(Audio359366.class);
        host.run();
    }

    /** The device's network: the playlist's address (the README port) reaches the stand-in. */
    private static void proxy(MediaHost media) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(media.port()));
        System.setProperty("http.nonProxyHosts", "");
    }

    @After
    public void tearDown() {
        host.close();
        media.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private void click(View view) {
        view.performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** A long press on the row, then the entry of its context menu. */
    private void rowMenu(int position, String entry) {
        row(position).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int item = 0;
        while (!entry.equals(String.valueOf(menu.getAdapter().getItem(item)))) {
            item++;
        }
        menu.clickOnItem(item);
        host.run();
    }

    /** The user presses the latest dialog's OK. */
    private void ok() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String shared() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the track-info dialog and gives its view. */
    private View trackInfo() throws Exception {
        assertTrue(host.runUntil(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void opensWithTitleListAndNoTrackAndNoRefresh() {
        assertEquals("Mixed", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Harbour Tone", "Remote Tone", "Live Loop"), Arrays.asList(text(row(0), R.id.title), text(row(1), R.id.title), text(row(2), R.id.title)));
        assertEquals(Arrays.asList("No track", "0:00", "0:00"), Arrays.asList(text(R.id.track_title), text(R.id.time_current), text(R.id.time_total)));
        Menu options = shadowOf(screen).getOptionsMenu();
        assertNull(options.findItem(R.id.refresh));
        assertTrue(options.findItem(R.id.share).isVisible());
    }

    @Test
    public void tappedRowsPlayTheStreamTheRemoteFileAndTheAsset() {
        click(row(2));
        AudioService service = host.service(AudioService.class);
        assertEquals(Arrays.asList("Live Loop", STREAM), Arrays.asList(text(R.id.track_title), service.getCurrentItem().uri));
        assertTrue(service.isStreaming());
        click(screen.findViewById(R.id.prev));
        assertEquals(Arrays.asList("Remote Tone", REMOTE, "0:03"), Arrays.asList(text(R.id.track_title), service.getCurrentItem().uri, text(R.id.time_total)));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(Arrays.asList(2000, "0:02"), Arrays.asList(service.getPosition(), text(R.id.time_current)));
        click(screen.findViewById(R.id.pause));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen.findViewById(R.id.play));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(screen.findViewById(R.id.prev));
        assertEquals("Harbour Tone", text(R.id.track_title));
        assertTrue(service.getCurrentItem().isAsset() && service.isPlaying());
        click(screen.findViewById(R.id.next));
        assertEquals("Remote Tone", text(R.id.track_title));
        menu(R.id.stop);
        assertEquals(Arrays.asList("", "0:00"), Arrays.asList(text(R.id.track_title), text(R.id.time_current)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchShowAndPersist() throws Exception {
        ImageView play = screen.findViewById(R.id.play);
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        host.close();
        screen = host.launch(Audio359366.class);
        host.run();
        Menu options = shadowOf(screen).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void shareSendsTheCurrentTrackOrTheRowsWithTheirAddress() {
        menu(R.id.share);
        assertEquals("Listening to Harbour Tone", shared());
        click(row(1));
        menu(R.id.share);
        assertEquals("Listening to Remote Tone " + REMOTE, shared());
        rowMenu(2, "Share");
        assertEquals("Listening to Live Loop " + STREAM, shared());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAssetAndTheRemoteFileAndTheStreamsFigures() throws Exception {
        // The media engine's part: the tags it reads (an asset is known by its place in the apk).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = host.app.getAssets().openFd("Audio359366/track1.mp3")) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + asset.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
        }
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Host Tones");
        rowMenu(0, "Track info");
        View info = trackInfo();
        assertEquals(Arrays.asList("Harbour Tone", "Harbour Band", null), Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text)));
        assertEquals(View.GONE, info.findViewById(R.id.track_image).getVisibility());
        ok();
        rowMenu(1, "Track info");
        info = trackInfo();
        assertEquals(Arrays.asList("Remote Tone", null, "Host Tones"), Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text)));
        ok();
        rowMenu(2, "Track info");
        String figures = text(trackInfo(), R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith("Server is online") && figures.endsWith("Bitrate: 16 kbps"));
    }

    @Test
    public void setAsNotificationSoundAsksForBothGrantsFirstThenAlarmSoundAtOnce() throws Exception {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new SetRingtoneServiceTest.MediaStoreProvider());
        rowMenu(0, "Set as notification sound");
        assertEquals("Setting a sound needs the permission to modify system settings.", message());
        ok();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The user grants it in the system's screen and comes back; then the storage rationale.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertEquals("Saving the sound needs access to the device's storage.", message());
        ok();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The system asks the user, who allows it.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null));
        rowMenu(1, "Set as alarm sound");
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
        rowMenu(2, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        rowMenu(0, "Set as ringtone");
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        // A stream whose status page can't be read: no figures, and the stream is remembered, so
        // the next look skips the network even when the page is back.
        media.stop();
        rowMenu(2, "Track info");
        assertNull(text(trackInfo(), R.id.shoutcast_text));
        assertEquals(STREAM, screen.lastBadHtml);
        ok();
        media = MediaHost.start(0, new File("stubs/media"));
        proxy(media);
        rowMenu(2, "Track info");
        assertNull(text(trackInfo(), R.id.shoutcast_text));
    }

    @Test
    public void noPlaylistWhileItsManagerIsLoading() {
        host.close();
        // A load of the manager's is under way (its status, as the manager keeps it).
        host.app.getSharedPreferences("com.example.momolandbaam.Audio359366.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        screen = host.launch(Audio359366.class);
        host.run();
        click(screen.findViewById(R.id.next));
        assertEquals("No playlist yet", ShadowToast.getTextOfLatestToast());
    }
}
