/*
 * As an IntentService, it handles each load request in turn on a worker thread. Listeners learn
 * the outcome only from the action suffix of the local broadcast.
 */
package com.SolroRex.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private index file FILENAME, registers it as a new map with
 * AudioCacheService.putCache(FILENAME) and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.SolroRex.sansinternet.extra.FILENAME");
        String result = "LOADED";
        try {
            // When any caught failure occurs, putCache is not reached, so nothing is registered
            // for the file.
            AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.SolroRex.sansinternet.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SolroRex.sansinternet.extra.FILENAME", fileName);
        // Defaults to false when the request lacks the extra.
        broadcast.putExtra("com.SolroRex.sansinternet.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.SolroRex.sansinternet.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
