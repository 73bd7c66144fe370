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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.MediaHost;

/** The Audio359342 screen: a playlist built from its arrays (two assets and a live stream). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class Audio359342Test {
    private static final String STREAM = "http://127.0.0.1:8089/stream";
    private MediaHost media;
    private ScreenHost host;
    private Audio359342 screen;

    @Before
    public void setUp() throws Exception {
        media = MediaHost.start(0, new File("stubs/media"));
        // The device's network: the playlist's address (the README port) reaches the stand-in.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(media.port()));
        System.setProperty("http.nonProxyHosts", "");
        host = new ScreenHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        host.close();
        media.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    private void open() {
        screen = host.launch(Audio359342.class);
        host.run();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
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

    private void click(int id) {
        screen.findViewById(id).performClick();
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

    private static void assertChecked(Menu options, int shuffle, int repeat) {
        assertTrue(options.findItem(shuffle).isChecked());
        assertTrue(options.findItem(repeat).isChecked());
    }

    @Test
    public void opensWithTitleTheListOfItsArraysAndNoTrackWithoutRefresh() {
        open();
        assertEquals("Radio", screen.getSupportActionBar().getTitle());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Live Loop"), titles);
        assertEquals(Arrays.asList("No track", "0:00", "0:00"), Arrays.asList(text(R.id.track_title), text(R.id.time_current), text(R.id.time_total)));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        open();
        row(1).performClick();
        host.run();
        assertEquals(Arrays.asList("Evening Tone", "0:03"), Arrays.asList(text(R.id.track_title), text(R.id.time_total)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Evening Tone", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.run();
        assertEquals(1000, host.service(AudioService.class).getPosition());
        assertEquals("0:01", text(R.id.time_current));
        menu(R.id.stop);
        assertEquals(Arrays.asList("", "0:00"), Arrays.asList(text(R.id.track_title), text(R.id.time_current)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchShowPersistAndAreSharedWithTheOtherScreens() {
        open();
        ImageView play = screen.findViewById(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        host.close();
        // The podcast screen reads the same preferences file.
        Activity other = host.launch(Audio359377.class);
        host.run();
        assertChecked(shadowOf(other).getOptionsMenu(), R.id.shuffle_mode_on, R.id.repeat_mode_all);
        shadowOf(other).clickMenuItem(R.id.shuffle_mode_off);
        host.close();
        open();
        assertChecked(shadowOf(screen).getOptionsMenu(), R.id.shuffle_mode_off, R.id.repeat_mode_all);
    }

    @Test
    public void shareSendsTheListeningToTextWithAStreamsAddress() {
        open();
        row(0).performClick();
        host.run();
        menu(R.id.share);
        assertEquals("Listening to Morning Tone", shared());
        rowMenu(2, "Share");
        assertEquals("Listening to Live Loop " + STREAM, shared());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheStreamsFigures() throws Exception {
        // The media engine's part: the tags it reads from the asset (known by its place in the apk).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = host.app.getAssets().openFd("Audio359342/track2.mp3")) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + asset.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        }
        open();
        rowMenu(1, "Track info");
        View info = trackInfo();
        assertEquals(Arrays.asList("Evening Tone", null, "Test Tones", "A two second 523 Hz tone bundled with the app."),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.description_text)));
        ok();
        rowMenu(2, "Track info");
        String figures = text(trackInfo(), R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith("Server is online") && figures.endsWith("Bitrate: 16 kbps"));
    }

    @Test
    public void setAsAlarmSoundAsksForTheSettingsGrantThenForStorage() throws Exception {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new SetRingtoneServiceTest.MediaStoreProvider());
        open();
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        rowMenu(0, "Set as alarm sound");
        assertEquals("Setting a sound needs the permission to modify system settings.", dialogMessage());
        ok();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertEquals("Saving the sound needs access to the device's storage.", dialogMessage());
        ok();
        // The system asks the user, who allows it.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null));
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void errorPaths() throws Exception {
        open();
        // An item that is gone: a row's menu entry for a position the list no longer has.
        RoboMenuItem gone = new RoboMenuItem(5);
        gone.setGroupId(4);   // the row menu's Share
        screen.onContextItemSelected(gone);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        rowMenu(2, "Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(0, "Set as ringtone");
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        // A stream whose status page can't be read: the dialog opens without figures, and the
        // screen remembers the stream: the next time it skips the lookup, even with the page back.
        media.stop();
        rowMenu(2, "Track info");
        View info = trackInfo();
        assertEquals("Live Loop", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(STREAM, screen.lastBadHtml);
        ok();
        media = MediaHost.start(0, new File("stubs/media"));
        System.setProperty("http.proxyPort", String.valueOf(media.port()));
        rowMenu(2, "Track info");
        assertNull(text(trackInfo(), R.id.shoutcast_text));
    }
}
