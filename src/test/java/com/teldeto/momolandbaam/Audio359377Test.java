package com.teldeto.momolandbaam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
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
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class Audio359377Test {
    private MediaHost media;
    private ScreenHost host;
    private Audio359377 screen;

    @Before
    public void setUp() throws Exception {
        media = MediaHost.start(0, new File("stubs/media"));
        // The device's network: the playlists' address (the README port) reaches the stand-in.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(media.port()));
        System.setProperty("http.nonProxyHosts", "");
        host = new ScreenHost();
        // A device with mounted storage whose user has let the app write it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        host.close();   // its receivers go with it (the broadcast manager outlives the test)
        media.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    /** Launches the screen and waits for its list (rows laid out). */
    private void open(int tracks) throws Exception {
        screen = host.launch(Audio359377.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** A saved playlist that holds a live stream (the Audio359342 tracks), loaded by the next start. */
    private void openWithStream() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio359377/playlist_827287_702461_359377";
        new Playlist.PlaylistFile(builder.fromResources(host.app, R.array.Audio359342_track_files, R.array.Audio359342_track_titles,
                R.array.Audio359342_track_descriptions, R.array.Audio359342_track_types).build()).save(host.app, "Audio359377_playlist.json");
        open(3);
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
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

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void opensWithTitleListAndNoTrackThenLoadsTheSavedPlaylist() throws Exception {
        open(3);
        assertEquals("Podcast", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Studio Tone", "Episode One", "Episode Two"), titles());
        assertEquals(Arrays.asList("No track", "0:00", "0:00"), Arrays.asList(text(R.id.track_title), text(R.id.time_current), text(R.id.time_total)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(host.runUntil(() -> new File(host.app.getFilesDir(), "Audio359377_playlist.json").exists()));
        host.close();
        media.stop();   // no feed now: the later start has only the saved file
        open(3);
        assertEquals(Arrays.asList("Studio Tone", "Episode One", "Episode Two"), titles());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() throws Exception {
        open(3);
        row(0).performClick();
        host.run();
        assertEquals(Arrays.asList("Studio Tone", "0:03"), Arrays.asList(text(R.id.track_title), text(R.id.time_total)));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Episode One", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Studio Tone", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, host.service(AudioService.class).getPosition());
        assertEquals("0:02", text(R.id.time_current));
        menu(R.id.stop);
        assertEquals(Arrays.asList("", "0:00"), Arrays.asList(text(R.id.track_title), text(R.id.time_current)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchShowAndPersist() throws Exception {
        open(3);
        ImageView play = screen.findViewById(R.id.play);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        host.close();
        open(3);
        Menu options = shadowOf(screen).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        open(3);
        row(0).performClick();
        host.run();
        menu(R.id.share);
        assertEquals("Listening to Studio Tone", shared());
        rowMenu(1, "Share");
        assertEquals("Listening to Episode One http://127.0.0.1:" + media.port() + "/episode1.mp3", shared());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAnEpisodesDescriptionAndImage() throws Exception {
        // The media engine's part: the tags it reads from the asset (an asset is known by its place in the apk).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset;
        try (AssetFileDescriptor asset = host.app.getAssets().openFd("Audio359377/track1.mp3")) {
            offset = asset.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Ensemble");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        open(3);
        rowMenu(0, "Track info");
        View info = trackInfo();
        assertEquals(Arrays.asList("Studio Tone", "Test Ensemble", null, "2023"),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
        ok();
        rowMenu(1, "Track info");
        info = trackInfo();
        assertEquals("A three second tone at 330 Hz.", text(info, R.id.description_text));
        ImageView image = info.findViewById(R.id.track_image);
        assertTrue(host.runUntil(() -> image.getDrawable() != null));
        assertEquals(View.VISIBLE, image.getVisibility());
    }

    @Test
    public void aLiveStreamShowsItsFiguresAndCantBeASound() throws Exception {
        openWithStream();
        rowMenu(2, "Track info");
        String figures = text(trackInfo(), R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith("Server is online") && figures.endsWith("Bitrate: 16 kbps"));
        rowMenu(2, "Set as ringtone");
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAsksForTheGrantFirst() throws Exception {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new SetRingtoneServiceTest.MediaStoreProvider());
        open(3);
        rowMenu(0, "Set as ringtone");
        assertEquals("Setting a sound needs the permission to modify system settings.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ok();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The user grants it in the system's screen and comes back.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null));
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerUntilDone() throws Exception {
        open(3);
        Playlist before = Audio359377_PlaylistManager.getCurrentPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        assertTrue(host.runUntil(() -> shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView() == null));
        assertNotEquals(before, Audio359377_PlaylistManager.getCurrentPlaylist());
        assertEquals(Arrays.asList("Studio Tone", "Episode One", "Episode Two"), titles());
    }

    @Test
    public void errorPaths() throws Exception {
        // No playlist yet: the manager has not answered.
        screen = host.launch(Audio359377.class);
        click(R.id.next);
        assertEquals("No playlist yet", ShadowToast.getTextOfLatestToast());
        host.close();
        openWithStream();
        // An item that is gone: a row's menu entry for a position the list no longer has.
        RoboMenuItem gone = new RoboMenuItem(5);
        gone.setGroupId(4);   // the row menu's Share
        screen.onContextItemSelected(gone);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // A stream whose status page can't be read: the dialog opens without figures, and the
        // screen remembers the stream (it skips the network for it next time).
        media.stop();
        rowMenu(2, "Track info");
        View info = trackInfo();
        assertEquals("Live Loop", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("http://127.0.0.1:8089/stream", screen.lastBadHtml);
    }
}
