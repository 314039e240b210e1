/*
 * Runs SetRingtoneService's handler on intents built as the screens build them, then checks what
 * the service leaves behind. It checks the default sound in RingtoneManager, the MediaStore row
 * and copied bytes behind it, and the single broadcast it sends. setSound registers a collector
 * for both result actions before handling the intent, then idles the main looper so the broadcasts
 * land in heard. The third test places a prepared cache map in AudioCacheService under
 * "audio_cache.dat" and removes it again afterwards.
 */
package com.SolroRex.sansinternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the collector that setSound registers, in the order the broadcasts arrive; JUnit
     * makes a new instance per test, so each test starts with it empty.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Test
    public void copiesAnAssetOutAndMakesItTheAlarmSound() throws Exception {
        // The item names the file alone and the folder travels as a separate extra; the copy is
        // then compared with the asset at "Audio589699/sunrise.ogg".
        setSound(new AudioItem("Sunrise", "sunrise.ogg", "", AudioItem.TrackType.ASSET), "Audio589699", RingtoneManager.TYPE_ALARM);

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The row for the new sound must be flagged as an alarm and not a ringtone, and must sit
        // under the alarms directory.
        try (Cursor row = app.getContentResolver().query(sound, new String[] {
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(0, row.getInt(1));
            assertTrue(row.getString(2).startsWith(Environment.DIRECTORY_ALARMS));
        }
        assertArrayEquals(bytes(app.getAssets().open("Audio589699/sunrise.ogg")), bytes(app.getContentResolver().openInputStream(sound)));
        assertEquals(1, heard.size());
        assertEquals(SetRingtoneService.RINGTONE_SET, heard.get(0).getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, heard.get(0).getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
    }

    @Test
    public void aTrackThatCannotBeCopiedLeavesTheSoundAndBroadcastsTheError() throws Exception {
        // No folder is given and the asset named here is expected to be unreadable, so the copy
        // fails.
        setSound(new AudioItem("Gone", "Audio589699/gone.ogg", "", AudioItem.TrackType.ASSET), null, RingtoneManager.TYPE_RINGTONE);

        // After the failure no default ringtone is set, and the one broadcast is ERROR, with a
        // message naming the file.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(1, heard.size());
        assertEquals(SetRingtoneService.ERROR, heard.get(0).getAction());
        assertTrue(heard.get(0).getStringExtra("com.SolroRex.sansinternet.extra.ERROR_MESSAGE").contains("gone.ogg"));
    }

    @Test
    public void aDownloadedTrackIsCopiedFromItsCachedFileNotFetchedAgain() throws Exception {
        // The .invalid domain never resolves, so if the copied sound holds the bytes 1, 2, 3, they
        // can only have come from the cached file.
        String url = "http://example.invalid/chime.ogg";
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName(url, "chime.ogg");
        cache.setDownloaded(url, true);
        // The file is written where the map says the download lives, so its parent directories
        // must exist first.
        File cached = new File(cache.getPath(url));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            setSound(new AudioItem("Chime", url, "", AudioItem.TrackType.FILE), null, RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // Cleared in finally so that no later test sees this cache, even when the service
            // throws.
            AudioCacheService.putCache("audio_cache.dat", null);
        }
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(new byte[] {1, 2, 3}, bytes(app.getContentResolver().openInputStream(sound)));
    }

    /**
     * Reads the stream to its end in 8 KB chunks and closes it, whether or not the read fails.
     */
    private static byte[] bytes(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Starts the service as the screens do and collects its broadcasts. */
    private void setSound(AudioItem item, String folder, int type) {
        // Registered before the intent is handled, so that broadcasts sent during handling are not
        // missed.
        LocalBroadcasts.collect(app, heard, SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.SolroRex.sansinternet.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.SolroRex.sansinternet.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the test thread, so the copy is finished when it
        // returns; idling the main looper then delivers the queued broadcasts to heard.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
