/*
 * Runs on IntentService's single worker thread, which takes queued intents one at a time.
 * onHandleIntent chains copyAudio, addToMediaStore and RingtoneManager in that order, because each
 * step needs the one before: the copied File becomes a MediaStore row, and that row's Uri becomes
 * the default for the type. The one sound type read from the extras picks three things: the public
 * folder, the IS_* flags and the default that is replaced. Any failure along the chain is logged
 * and changes the one broadcast that is sent.
 */
package com.teldeto.momolandbaam;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification or alarm sound, on a worker thread. The screens start
 * it after their permission checks. It copies the track's audio into the public folder of that
 * sound type, adds the copy to the MediaStore, makes it the default of that type and broadcasts
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public static final String EXTRA_AUDIO_ITEM     = "com.teldeto.momolandbaam.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER   = "com.teldeto.momolandbaam.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE  = "com.teldeto.momolandbaam.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.teldeto.momolandbaam.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR        = "com.teldeto.momolandbaam.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing type extra means a ringtone. A null or empty folder means the asset sits at
        // the assets root. A null item fails inside the try as a RuntimeException.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Holds the success action unless the catch replaces it, so exactly one broadcast goes out
        // for each intent.
        String action = BROADCAST_RINGTONE_SET;
        try {
            Uri uri = addToMediaStore(copyAudio(item, folder, type), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so the IllegalArgumentException from
            // publicDirectory for an unknown type also ends in ERROR and doesn't escape
            // onHandleIntent.
            Log.w(TAG, "Unable to set the sound of type " + type, e);
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        // LocalBroadcastManager matches categories as an IntentFilter does, so a receiver's filter
        // for these actions must also list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // Copies the asset (inside the playlist folder) or the remote file into the public folder of
    // the sound type, under the name of the track's file.
    private File copyAudio(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        String name;
        // Asset paths are relative to the assets root: folder "Audio359342" with uri "track2.mp3"
        // opens "Audio359342/track2.mp3". An empty folder opens the uri as it is.
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            // Only the last segment names the copy, so an asset "sub/a.mp3" is saved as "a.mp3".
            name = new File(item.uri).getName();
        } else {
            in = new URL(item.uri).openStream();
            // The URL's last path segment, without any query string: a uri ending in "/remote.mp3"
            // gives "remote.mp3".
            name = Uri.parse(item.uri).getLastPathSegment();
        }
        // The outer finally closes the input whatever fails after it opens: publicDirectory, the
        // directory check, the output's constructor or the copy.
        try {
            File dir = Environment.getExternalStoragePublicDirectory(publicDirectory(type));
            // mkdirs also creates missing parents and is skipped when the folder exists. If it
            // fails, the chain stops with an IOException.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
            // An existing file of that name is replaced, because FileOutputStream truncates it.
            File file = new File(dir, name);
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 16 KiB chunks until read returns -1, writing only the n bytes each
                // read delivered.
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            return file;
        } finally {
            in.close();
        }
    }

    /**
     * Maps a RingtoneManager type to the public folder its copy goes in. Any other value throws,
     * before any file is created.
     */
    private static String publicDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:     return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:        return Environment.DIRECTORY_ALARMS;
            default: throw new IllegalArgumentException("Unknown sound type " + type);
        }
    }

    // A null Uri means the insert failed.
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The text after the last dot, lower-cased with Locale.US: "TONE.MP3" gives "mp3" in every
        // locale. A name without a dot yields the whole name, which the MIME lookup may not know,
        // leaving MIME_TYPE null.
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.US);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three flags is true, the one matching the type, and the copy is
        // marked as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("MediaStore insert failed for " + file);
        return uri;
    }
}
