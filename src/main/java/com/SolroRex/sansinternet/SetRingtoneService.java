package com.SolroRex.sansinternet;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset, a local file or a
 * remote file) into the shared folder of that sound type, adds it to the MediaStore with the
 * matching flag and makes it the default; then broadcasts RINGTONE_SET, or ERROR with the message.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.SolroRex.sansinternet.SetRingtoneService.AUDIO_ITEM";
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
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            File sound = copy(item, intent.getStringExtra(AUDIO_FOLDER), type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A copy set before has its row already; the path is unique in the MediaStore.
            getContentResolver().delete(media, MediaStore.MediaColumns.DATA + "=?", new String[] {sound.getAbsolutePath()});
            Uri uri = getContentResolver().insert(media, values);
            if (uri == null) {
                throw new IOException("The MediaStore did not take " + sound);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the public folder of the sound type and returns the copy. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File sound = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(sound)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return sound;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        if (item.hasUrl()) {
            return new URL(item.uri).openStream();
        }
        Uri uri = Uri.parse(item.uri);
        return new FileInputStream(uri.getScheme() == null ? item.uri : uri.getPath());
    }
}
