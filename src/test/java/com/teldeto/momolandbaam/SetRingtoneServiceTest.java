/*
 * Runs SetRingtoneService under Robolectric against a MediaStoreProvider registered for the media
 * authority. It checks that a missing asset and a refused insert each end in BROADCAST_ERROR and
 * leave the previous default of that ringtone type in place. set builds the intent with the keys
 * the screens use, runs it on the test thread, and idles the main looper so the local broadcast
 * reaches received.
 */
package com.teldeto.momolandbaam;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MediaStoreProvider mediaStore = new MediaStoreProvider();
    private final List<String> received = new ArrayList<>();

    /**
     * The host's media store as the app (targetSdk 28, legacy storage) has it: it takes the row
     * with the file's path in _data. Robolectric's own FakeMediaProvider refuses _data, as the
     * store does for scoped-storage apps. refuse = true makes the insert fail (a null Uri).
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each insert stores a copy, so a row's position in this list is its id minus 1.
         */
        final List<ContentValues> rows = new ArrayList<>();
        /**
         * Set to true to make every later insert fail.
         */
        boolean refuse;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (refuse) return null;
            // ContentValues' copy constructor keeps the stored row independent of the caller's
            // object.
            rows.add(new ContentValues(values));
            // The id is the row count after adding, so the first insert returns …/1 and the second
            // …/2.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // Maps the id back to its row, so id 1 reads rows.get(0), and answers with the MIME
            // type stored in that row.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * Query, update and delete do nothing here: no stored row is read back or changed through
         * them.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // Registered under MediaStore.AUTHORITY, so the service's resolver calls on media URIs
        // reach this provider instead of Robolectric's own.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Intents that carry a category match only a filter listing it, so DEFAULT is added here
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.add(intent.getAction()); }
        }, filter);
    }

    // As the screens start it.
    private void set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.teldeto.momolandbaam.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.teldeto.momolandbaam.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.teldeto.momolandbaam.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent does the whole job synchronously, so the idle that follows delivers its
        // broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void missingAssetOrRefusedRowEndsInErrorAndKeepsTheDefault() {
        Uri before = Uri.parse("content://media/internal/audio/media/7");
        // A known default is set first, so the test can show that neither failure replaces it.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, before);

        set(new AudioItem(AudioItem.Type.ASSET, "missing.mp3", "Missing", ""), "Audio359342", RingtoneManager.TYPE_ALARM);
        // The asset now exists, but the store refuses the row and its insert returns null.
        mediaStore.refuse = true;
        set(new AudioItem(AudioItem.Type.ASSET, "track1.mp3", "Track 1", ""), "Audio359342", RingtoneManager.TYPE_ALARM);

        // Both runs end in BROADCAST_ERROR; BROADCAST_RINGTONE_SET never arrives.
        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR, SetRingtoneService.BROADCAST_ERROR), received);
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
