/*
 * An IntentService that writes the cache map registered with AudioCacheService under the FILENAME
 * extra to the file of the same name, while showing a foreground notification. It then broadcasts
 * an action ending in SAVED or ERROR, with FILENAME attached.
 */
package com.galladex.umahkhoir;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to that file in the app's files directory, in
 * the foreground. Answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a cache file service shows while it runs in the foreground.
     */
    static Notification notification(Context context) {
        // Built on the notification channel id audio_cache, with the system download icon and the
        // channel's title string; AudioCacheUpdater shows the same notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The notification is shown before any file work and removed at the end, whichever the
        // outcome.
        startForeground(R.id.audio_download_notification, notification(this));
        String name = intent.getStringExtra("com.galladex.umahkhoir.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCacheMap(name);
        String result = "SAVED";
        try {
            // A name with no registered map is treated like a write failure and answered with
            // ERROR.
            if (cache == null) {
                throw new IOException("No cache map " + name);
            }
            cache.save(getFileStreamPath(name));
        } catch (IOException e) {
            result = "ERROR";
        }
        stopForeground(true);
        // Only FILENAME is copied into the answer, not all of the request's extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.galladex.umahkhoir.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.galladex.umahkhoir.extra.FILENAME", name));
    }
}
