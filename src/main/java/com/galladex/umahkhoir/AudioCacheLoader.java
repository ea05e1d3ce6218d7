/*
 * An IntentService that reads a saved cache map file and makes it reachable by other components
 * through AudioCacheService.registerCacheMap. It reports the outcome as a local broadcast whose
 * action ends in the result word.
 */
package com.galladex.umahkhoir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache map saved under FILENAME in the app's files directory and registers it under
 * that name with AudioCacheService. Answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.galladex.umahkhoir.extra.FILENAME");
        File file = getFileStreamPath(name);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // The map is built with no delete listener, so entries dropped while loading past the
            // default size leave their files in place.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                cache.load(file);
                // Registration happens only after a full load, so a failed read never replaces an
                // existing registration.
                AudioCacheService.registerCacheMap(name, cache);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // putExtras copies every extra of the request, FILENAME included, so a receiver can tell
        // which request this answers.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.galladex.umahkhoir.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
