package com.SolroRex.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the index registered with AudioCacheService.putCache(FILENAME) into the app-private file
 * FILENAME and broadcasts SAVED, CANCELLED (no index registered under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: the service must enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.SolroRex.sansinternet.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        try {
            if (map == null) {
                result = "CANCELLED";
            } else {
                map.save(this, fileName);
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.SolroRex.sansinternet.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SolroRex.sansinternet.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
