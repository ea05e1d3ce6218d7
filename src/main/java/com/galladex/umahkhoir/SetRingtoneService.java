/*
 * Handles each request on the IntentService's worker thread, one at a time. It reads the item,
 * folder and sound type from extras under the class prefix, builds MediaStore values, copies the
 * audio into shared storage by one of two paths chosen by SDK level, then points the default for
 * that type at the new entry. The outcome goes out through LocalBroadcastManager, so only
 * receivers in this process registered for the prefixed actions hear it.
 */
package com.galladex.umahkhoir;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: the track, an asset or a file
 * the audio cache holds, is copied to the public folder for that kind of sound on external storage
 * as a MediaStore entry with that kind's flag, and set with RingtoneManager. Reports RINGTONE_SET,
 * or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for every extra key and result action, as in PREFIX + "ERROR"; senders and receivers
     * must build the same strings.
     */
    private static final String PREFIX = "com.galladex.umahkhoir.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means a ringtone; the type decides the folder, the three IS_ flags and
        // which default is replaced.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The copy is named by AudioCacheService.fileNameOf from the track's URI.
        String name = AudioCacheService.fileNameOf(item.uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        try {
            InputStream in = open(item, folder);
            Uri uri;
            // From Android 10 the media store creates the file from RELATIVE_PATH and
            // DISPLAY_NAME; older versions write the file directly and register it by its DATA
            // path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri, "w"));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(kind), name);
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // On older versions the file is written first and inserted afterwards, so DATA
                // names a file that already exists.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Reached only after a finished copy; an IOException above skips it and reports ERROR
            // instead.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException e) {
            // Only IOException is caught; the message is the exception's, for example the
            // not-downloaded text from open.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // Every category on an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get either result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset from the playlist's folder, or the file the audio cache downloaded.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets resolve through Playlist.assetPath: folder f and uri a.mp3 give f/a.mp3, and a
        // null or empty folder leaves the uri as is.
        if (item.isAsset()) {
            return getAssets().open(Playlist.assetPath(folder, item.uri));
        }
        // Other tracks must already sit in the cache map named audio_cache.dat; a missing map, an
        // uncacheable item or an uncached URI all end in the IOException below.
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        if (item.isCacheable() && cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        throw new IOException(getString(R.string.error_track_not_downloaded, item.title));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1; finally closes both streams even when a
            // write fails, so callers never close them.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
