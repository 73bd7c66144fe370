/*
 * Drives the Audio359377 screen under Robolectric against a local media server started for each
 * test, checking what the user sees and what survives a restart. setUp starts the server, creates
 * the ScreenHost and marks external storage as mounted and writable. tearDown closes the host
 * before stopping the server. The open and listed helpers block until the list's adapter reports
 * the expected row count, so later assertions on titles and rows never race the playlist load.
 * Fakes the screen reads on its first start (metadata tags, app-op modes, a MediaStore provider, a
 * saved playlist file) are set up before launch.
 */
package com.teldeto.momolandbaam;

import static com.teldeto.momolandbaam.ScreenHost.assertChecked;
import static com.teldeto.momolandbaam.ScreenHost.message;
import static com.teldeto.momolandbaam.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubs.MediaHost;

/**
 * Every test in the class runs with ScreenHost.ManagedDialogs installed as a shadow, so dialogs
 * the screen shows go through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class Audio359377Test {
    /**
     * The media server is stopped in tearDown, and some tests also stop it early to cut the screen
     * off from the network.
     */
    private MediaHost media;
    private ScreenHost host;
    /**
     * Reassigned by open and by recreate: after a rotation the old activity is gone, and
     * assertions must read the new one.
     */
    private Audio359377 screen;

    @Before
    public void setUp() throws Exception {
        // Started before the host, so the feed is reachable when the screen first loads its
        // playlist.
        media = ScreenHost.startMedia();
        host = new ScreenHost();
        // A device with mounted storage whose user has let the app write it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        host.close();   // its receivers go with it (the broadcast manager outlives the test)
        ScreenHost.stopMedia(media);
    }

    /** Launches the screen and waits for its list (rows laid out). */
    private void open(int tracks) throws Exception {
        screen = host.launch(Audio359377.class);
        listed(tracks);
    }

    /** Waits for the screen's list to show the tracks. */
    private void listed(int tracks) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // runUntil returns whether the condition came true, so asserting it turns a timeout into a
        // clear failure; the null check covers the time before the screen has set an adapter.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks));
        // A matching count does not mean the rows are bound yet, so the main looper gets 100 ms
        // more for layout before row lookups are made.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** A saved playlist that holds a live stream (the Audio359342 tracks), loaded by the next start. */
    private void openWithStream() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        // With the Audio359342 arrays this list has three tracks, the third a live stream, which
        // is why openWithStream waits for three rows and the stream tests pick row 2.
        builder.name = "Audio359377/playlist_827287_702461_359377";
        // The first test shows the screen saves to this same file name, so writing it before
        // launch makes the next start load this list.
        new Playlist.PlaylistFile(builder.fromResources(host.app, R.array.Audio359342_track_files, R.array.Audio359342_track_titles,
                R.array.Audio359342_track_descriptions, R.array.Audio359342_track_types).build()).save(host.app, "Audio359377_playlist.json");
        open(3);
    }

    /** Waits for the track-info dialog and gives its view. */
    private View trackInfo() throws Exception {
        return host.trackInfo(() -> screen.showingTrackInfo);
    }

    @Test
    public void opensWithTitleListAndNoTrackThenLoadsTheSavedPlaylist() throws Exception {
        open(3);
        assertEquals("Podcast", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Studio Tone", "Episode One", "Episode Two"), host.titles());
        // Before any tap the player has no track: "No track" and both times at zero.
        assertEquals(Arrays.asList("No track", "0:00", "0:00"), Arrays.asList(host.text(R.id.track_title), host.text(R.id.time_current), host.text(R.id.time_total)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The restart below only proves something once the screen has written its playlist file.
        assertTrue(host.runUntil(() -> new File(host.app.getFilesDir(), "Audio359377_playlist.json").exists()));
        host.close();
        media.stop();   // no feed now: the later start has only the saved file
        // With the server stopped, these three titles can only come from the saved file.
        open(3);
        assertEquals(Arrays.asList("Studio Tone", "Episode One", "Episode Two"), host.titles());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() throws Exception {
        open(3);
        host.click(host.row(0));
        // The first track is three seconds long, so the total reads 0:03.
        assertEquals(Arrays.asList("Studio Tone", "0:03"), Arrays.asList(host.text(R.id.track_title), host.text(R.id.time_total)));
        // Play and pause swap visibility: only one of the two buttons shows at a time.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        host.click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        host.click(R.id.next);
        assertEquals("Episode One", host.text(R.id.track_title));
        host.click(R.id.prev);
        assertEquals("Studio Tone", host.text(R.id.track_title));
        // Seeking to 2000 ms moves the service to exactly 2000, and the label shows whole seconds
        // as m:ss, giving 0:02.
        host.seek(2000);
        assertEquals(2000, host.service(AudioService.class).getPosition());
        assertEquals("0:02", host.text(R.id.time_current));
        host.menu(R.id.stop);
        // After stop the title is an empty string, not the "No track" of a fresh start.
        assertEquals(Arrays.asList("", "0:00"), Arrays.asList(host.text(R.id.track_title), host.text(R.id.time_current)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchShowAndPersist() throws Exception {
        open(3);
        ImageView play = screen.findViewById(R.id.play);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Shuffle shows "on" by taking the same colour filter as the play button, so before the
        // tap the two filters differ.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        host.click(R.id.indicator_repeat);
        // The first repeat tap gives repeat-one; the menu choice next replaces it with repeat-all.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.menu(R.id.repeat_mode_all);
        host.close();
        open(3);
        // After a full restart both menu choices are still checked, so shuffle and repeat are
        // persisted, not held only in the activity.
        assertChecked(shadowOf(screen).getOptionsMenu(), R.id.shuffle_mode_on, R.id.repeat_mode_all);
        assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        open(3);
        host.click(host.row(0));
        host.menu(R.id.share);
        // The menu share of the playing asset track carries only its title.
        assertEquals("Listening to Studio Tone", host.shared());
        host.rowMenu(1, "Share");
        // A row's share of a remote track appends its URL, which includes the test server's port.
        assertEquals("Listening to Episode One http://127.0.0.1:" + media.port() + "/episode1.mp3", host.shared());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAnEpisodesDescriptionAndImage() throws Exception {
        // The media engine's part: the tags it reads from the asset (an asset is known by its place in the apk).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The tag key must use the same start offset the transform will see when the screen opens
        // this asset, so it is read from a descriptor opened the same way and closed at once.
        long offset;
        try (AssetFileDescriptor asset = host.app.getAssets().openFd("Audio359377/track1.mp3")) {
            offset = asset.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Ensemble");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        open(3);
        host.rowMenu(0, "Track info");
        View info = trackInfo();
        // Only artist and year were registered, so the album field has no text.
        assertEquals(Arrays.asList("Studio Tone", "Test Ensemble", null, "2023"),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
        host.ok();
        // The device turns while the tags are read, before the list is back: the dialog still comes.
        host.pick(0, "Track info");
        // pick has started the tag read; recreate returns the new activity, which must still show
        // the dialog for the row picked before.
        screen = host.recreate();
        assertEquals("Studio Tone", text(trackInfo(), R.id.title_text));
        host.ok();
        // The recreated screen reloads its list, so the rows must be waited for again before the
        // next row menu.
        listed(3);
        host.rowMenu(1, "Track info");
        info = trackInfo();
        // An episode's description comes from the playlist, not from media tags.
        assertEquals("A three second tone at 330 Hz.", text(info, R.id.description_text));
        ImageView image = info.findViewById(R.id.track_image);
        // The episode image arrives later than the dialog, so its drawable is polled for.
        assertTrue(host.runUntil(() -> image.getDrawable() != null));
        assertEquals(View.VISIBLE, image.getVisibility());
    }

    @Test
    public void aLiveStreamShowsItsFiguresAndCantBeASound() throws Exception {
        openWithStream();
        host.rowMenu(2, "Track info");
        String figures = text(trackInfo(), R.id.shoutcast_text);
        // Only the start and end of the status figures are fixed; passing them as the message
        // shows the whole text when the check fails.
        assertTrue(figures, figures.startsWith("Server is online") && figures.endsWith("Bitrate: 16 kbps"));
        host.rowMenu(2, "Set as ringtone");
        // A stream is refused before any system-settings check is made.
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAsksForTheGrantFirst() throws Exception {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies the write-settings op, so the screen must ask before setting a
        // sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Gives the ringtone write a MediaStore to insert into, with the same provider
        // SetRingtoneServiceTest uses.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new SetRingtoneServiceTest.MediaStoreProvider());
        open(3);
        host.rowMenu(0, "Set as ringtone");
        assertEquals("Setting a sound needs the permission to modify system settings.", message());
        host.ok();
        // The explanation dialog's OK leads to the system's write-settings screen, started for a
        // result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The user grants it in the system's screen and comes back.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result is delivered only after the op is allowed, so the screen's retry can succeed.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The ringtone is set asynchronously; the test waits for the system default to point
        // somewhere.
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null));
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerUntilDone() throws Exception {
        open(3);
        // Kept to show that refresh replaces the manager's playlist object.
        Playlist before = Audio359377_PlaylistManager.getCurrentPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While refreshing, the menu item's action view is a ProgressBar; it is cleared when the
        // refresh ends.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        assertTrue(host.runUntil(() -> shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView() == null));
        assertNotEquals(before, Audio359377_PlaylistManager.getCurrentPlaylist());
        // The refreshed list is a new playlist with the same three titles.
        assertEquals(Arrays.asList("Studio Tone", "Episode One", "Episode Two"), host.titles());
    }

    @Test
    public void errorPaths() throws Exception {
        // No playlist yet: the manager has not answered.
        screen = host.launch(Audio359377.class);
        // Tapping next before any playlist has arrived gives a toast instead of a crash.
        host.click(R.id.next);
        assertEquals("No playlist yet", ShadowToast.getTextOfLatestToast());
        host.close();
        openWithStream();
        // An item that is gone: a row's menu entry for a position the list no longer has.
        RoboMenuItem gone = new RoboMenuItem(5);
        gone.setGroupId(4);   // the row menu's Share
        // Called directly, since no real row can produce a menu item for a missing position.
        screen.onContextItemSelected(gone);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // A stream whose status page can't be read: the dialog opens without figures, and the
        // screen remembers the stream (it skips the network for it next time).
        media.stop();
        // The server is down now, so the stream's status page cannot be fetched.
        host.rowMenu(2, "Track info");
        View info = trackInfo();
        assertEquals("Live Loop", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // The stream's own URL from the playlist resources is what the screen records as failed.
        assertEquals("http://127.0.0.1:8089/stream", screen.lastBadHtml);
    }
}
