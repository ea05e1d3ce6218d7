/*
 * An IntentService that marks one key as downloaded in the cache map named by AUDIO_CACHE_FILENAME
 * and writes that map back to its file. It uses the map registered with AudioCacheService if there
 * is one. Otherwise it works on a fresh map loaded from the file, and that map is not registered.
 */
package com.galladex.umahkhoir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache map that is not the live one: SET_DOWNLOADED marks KEY
 * downloaded to PATH in the map saved under AUDIO_CACHE_FILENAME, and saves it, in the
 * foreground. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        String name = intent.getStringExtra("com.galladex.umahkhoir.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galladex.umahkhoir.extra.KEY");
        File file = getFileStreamPath(name);
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCacheMap(name);
            // With no registered map and no file yet, the work starts on an empty map and save
            // creates the file.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cache.load(file);
                }
            }
            // Only the last path element is stored, for example abc.mp3 from a path ending in
            // audio_cache/abc.mp3; AudioCacheMap.getPath rebuilds the full path from its
            // directory.
            cache.setFileName(key, new File(intent.getStringExtra("com.galladex.umahkhoir.extra.PATH")).getName());
            cache.setDownloaded(key, true);
            // A fresh map has no status listener, so this change notifies no one.
            cache.setStatus(key, CacheItem.State.DOWNLOADED);
            cache.save(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        stopForeground(true);
        // All request extras, including KEY and PATH, are copied into the answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.galladex.umahkhoir.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
