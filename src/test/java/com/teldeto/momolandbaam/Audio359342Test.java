/*
 * Robolectric tests that drive the Audio359342 screen through ScreenHost, which launches screens,
 * clicks views and rows, opens menus and reads toasts, dialogs and shared text. setUp gives each
 * test a fresh media host and ScreenHost, with storage mounted and the write permission granted,
 * and tearDown closes both so nothing outlives a test. Most tests call open() first. The others
 * change permissions, providers or metadata before the screen starts. Several depend on the order
 * of their steps, for example dismissing one dialog before asking for the next.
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
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubs.MediaHost;

/** The Audio359342 screen: a playlist built from its arrays (two assets and a live stream). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class Audio359342Test {
    /**
     * The stream's address, which the shared text and the screen's lastBadHtml are compared
     * against.
     */
    private static final String STREAM = "http://127.0.0.1:8089/stream";
    private MediaHost media;
    private ScreenHost host;
    private Audio359342 screen;

    @Before
    public void setUp() throws Exception {
        // Started before any screen, so every test can play and query the stream; errorPaths stops
        // and restarts it.
        media = ScreenHost.startMedia();
        host = new ScreenHost();
        // Mounted storage and a granted permission let the ringtone actions get past their checks;
        // tests that need the refusal flows undo them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        host.close();
        ScreenHost.stopMedia(media);
    }

    private void open() {
        screen = host.launch(Audio359342.class);
        host.run();
        // Idles the main looper for 100 ms, so work posted with a delay up to then has run before
        // the asserts.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Waits for the track-info dialog and gives its view. */
    private View trackInfo() throws Exception {
        return host.trackInfo(() -> screen.showingTrackInfo);
    }

    @Test
    public void opensWithTitleTheListOfItsArraysAndNoTrackWithoutRefresh() {
        // Nothing has played yet, so the controls show "No track" and zero times. The list comes
        // from arrays, so the menu has no refresh item.
        open();
        assertEquals("Radio", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Live Loop"), host.titles());
        assertEquals(Arrays.asList("No track", "0:00", "0:00"), Arrays.asList(host.text(R.id.track_title), host.text(R.id.time_current), host.text(R.id.time_total)));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        open();
        // Row 1 is the second item. Its total of "0:03" is what TimeFormatter gives for a duration
        // from 3000 to 3999 ms.
        host.click(host.row(1));
        assertEquals(Arrays.asList("Evening Tone", "0:03"), Arrays.asList(host.text(R.id.track_title), host.text(R.id.time_total)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Pause and play swap visibility, so only one of them is shown at a time.
        host.click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // prev and next step one row from Evening Tone, back to Morning Tone and forward again.
        host.click(R.id.prev);
        assertEquals("Morning Tone", host.text(R.id.track_title));
        host.click(R.id.next);
        assertEquals("Evening Tone", host.text(R.id.track_title));
        // A seek to 1000 ms reaches the service's position and formats as "0:01".
        host.seek(1000);
        assertEquals(1000, host.service(AudioService.class).getPosition());
        assertEquals("0:01", host.text(R.id.time_current));
        // Stop empties the title rather than showing "No track", resets the time and shows play.
        host.menu(R.id.stop);
        assertEquals(Arrays.asList("", "0:00"), Arrays.asList(host.text(R.id.track_title), host.text(R.id.time_current)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchShowPersistAndAreSharedWithTheOtherScreens() {
        open();
        ImageView play = screen.findViewById(R.id.play);
        // The first click on each indicator turns its mode on, and the shuffle indicator then
        // takes the play button's colour filter.
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // The first repeat click repeats the current song; the menu then switches to repeat all.
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.menu(R.id.repeat_mode_all);
        // Closing first means the podcast screen can learn the modes only from what was saved.
        host.close();
        // The podcast screen reads the same preferences file.
        Activity other = host.launch(Audio359377.class);
        host.run();
        assertChecked(shadowOf(other).getOptionsMenu(), R.id.shuffle_mode_on, R.id.repeat_mode_all);
        // Shuffle is turned off there, and reopening this screen shows the change with repeat all
        // kept.
        shadowOf(other).clickMenuItem(R.id.shuffle_mode_off);
        host.close();
        open();
        assertChecked(shadowOf(screen).getOptionsMenu(), R.id.shuffle_mode_off, R.id.repeat_mode_all);
    }

    @Test
    public void shareSendsTheListeningToTextWithAStreamsAddress() {
        open();
        // Row 0 is an asset, so its share text has no address. The stream's row adds its address.
        host.click(host.row(0));
        host.menu(R.id.share);
        assertEquals("Listening to Morning Tone", host.shared());
        host.rowMenu(2, "Share");
        assertEquals("Listening to Live Loop " + STREAM, host.shared());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheStreamsFigures() throws Exception {
        // The media engine's part: the tags it reads from the asset (known by its place in the apk).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // try-with-resources closes the descriptor; only its start offset is needed to register
        // the album tag.
        try (AssetFileDescriptor asset = host.app.getAssets().openFd("Audio359342/track2.mp3")) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + asset.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        }
        open();
        // Row 1's dialog shows the registered album, a null artist because none was registered,
        // and the description from the arrays.
        host.rowMenu(1, "Track info");
        View info = trackInfo();
        assertEquals(Arrays.asList("Evening Tone", null, "Test Tones", "A two second 523 Hz tone bundled with the app."),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.description_text)));
        // Dismisses the first dialog before asking for the stream's.
        host.ok();
        host.rowMenu(2, "Track info");
        // The stream's figures come from its status page, and only the start and end of the text
        // are fixed.
        String figures = text(trackInfo(), R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith("Server is online") && figures.endsWith("Bitrate: 16 kbps"));
    }

    @Test
    public void setAsAlarmSoundAsksForTheSettingsGrantThenForStorage() throws Exception {
        // The settings app op is refused and storage is denied, so both grants must be asked for.
        // The registered provider lets the MediaStore insert return a Uri.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new SetRingtoneServiceTest.MediaStoreProvider());
        open();
        // With a rationale requested, the screen explains storage access before it asks for it.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.rowMenu(0, "Set as alarm sound");
        // The settings grant is explained first, before storage.
        assertEquals("Setting a sound needs the permission to modify system settings.", message());
        host.ok();
        // OK starts the system settings screen for a result. The op is then allowed, and the
        // result is delivered back.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // After the settings result, the screen moves on to storage and shows that rationale.
        host.run();
        assertEquals("Saving the sound needs access to the device's storage.", message());
        host.ok();
        // The system asks the user, who allows it.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A granted answer lets the ringtone work go ahead, and runUntil keeps running until the
        // alarm default is set.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null));
    }

    @Test
    public void errorPaths() throws Exception {
        open();
        // An item that is gone: a row's menu entry for a position the list no longer has.
        RoboMenuItem gone = new RoboMenuItem(5);
        gone.setGroupId(4);   // the row menu's Share
        screen.onContextItemSelected(gone);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // The stream row is refused with a toast that names the sound type.
        host.rowMenu(2, "Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, the screen stops at a toast even though the permission is still
        // granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.rowMenu(0, "Set as ringtone");
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        // A stream whose status page can't be read: the dialog opens without figures, and the
        // screen remembers the stream: the next time it skips the lookup, even with the page back.
        media.stop();
        host.rowMenu(2, "Track info");
        View info = trackInfo();
        assertEquals("Live Loop", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // After the failed lookup, lastBadHtml holds the stream's address.
        assertEquals(STREAM, screen.lastBadHtml);
        host.ok();
        // Reassigned so tearDown stops the restarted media host.
        media = ScreenHost.startMedia();
        host.rowMenu(2, "Track info");
        assertNull(text(trackInfo(), R.id.shoutcast_text));
    }
}
