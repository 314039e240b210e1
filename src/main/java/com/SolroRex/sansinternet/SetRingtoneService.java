/*
 * Runs one request at a time on the IntentService worker thread: onHandleIntent reads the sound
 * type and the track from the intent, open() supplies the track's bytes, copy() writes them into
 * the new media file, and the outcome goes out as a local broadcast. Any exception on the way,
 * including a missing AUDIO_ITEM, ends in the ERROR broadcast and does not escape the worker.
 */
package com.SolroRex.sansinternet;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset, a local file or a
 * remote file) into the shared folder of that sound type (Environment.DIRECTORY_RINGTONES,
 * _NOTIFICATIONS or _ALARMS), registers it in the MediaStore with the matching flag and makes it the
 * default; then broadcasts RINGTONE_SET, or ERROR with the message, each with RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.SolroRex.sansinternet.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset folder that open() puts in front of an asset's uri; null or empty means the uri is the
     * whole asset path.
     */
    public static final String AUDIO_FOLDER = "com.SolroRex.sansinternet.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.SolroRex.sansinternet.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.SolroRex.sansinternet.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Read before the try so that both the success and the error broadcast can carry it;
        // without the extra it is TYPE_RINGTONE, and any value other than notification or alarm
        // goes to the ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            // The file name of the copy: an item uri of "Audio589699/wake.ogg" gives "wake.ogg",
            // and its extension "ogg" is what the MIME lookup below uses.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // For each of the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            // The input stream stays open across both branches and is closed when this block ends,
            // whether the copy worked or threw.
            try (InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER))) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 the MediaStore places the copy in the shared folder of that type.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    // Here the row is inserted first, because the bytes can only be written to the
                    // content uri the insert returns; a null uri skips the copy and fails below.
                    uri = getContentResolver().insert(media, values);
                    if (uri != null) {
                        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                            copy(in, out);
                        }
                    }
                } else {
                    // Before Android 10 the file is written straight into the public folder, which
                    // is created when absent, and only afterwards registered with its absolute
                    // path in DATA.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("Cannot create " + dir);
                    }
                    File sound = new File(dir, name);
                    try (OutputStream out = new FileOutputStream(sound)) {
                        copy(in, out);
                    }
                    values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
                    uri = getContentResolver().insert(media, values);
                }
            }
            // Also reached by the pre-10 path, where the file is already written but the insert
            // gave no row.
            if (uri == null) {
                throw new IOException("The MediaStore did not take " + name);
            }
            // Makes the new media row the default sound of the requested type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString());
        }
        // Both outcomes carry the default category and the type, so a receiver can tell which
        // sound the result is about.
        result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies until read returns -1; it neither flushes nor closes, leaving both streams to the
     * callers' try-with-resources.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    /** The track: an asset (inside folder, when one is set), a remote file (its cached copy, if any) or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "Audio589699" and uri "wake.ogg" the asset path is
            // "Audio589699/wake.ogg".
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        if (item.hasUrl()) {
            File cached = AudioService.getCachedFile(item.uri);
            // A cached copy of the remote file is read from disk; otherwise the URL is downloaded
            // while the copy runs.
            return cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
        }
        Uri uri = Uri.parse(item.uri);
        return new FileInputStream(uri.getScheme() == null ? item.uri : uri.getPath());
    }
}
