/*
 * Exercises the audio cache service end to end against a local radio server that is started once
 * per class. Each test makes a new AppHost, launches the activity and triggers downloads through
 * start intents or context-menu items. It then settles and checks broadcasts, files on disk and
 * the saved cache data. The downloads really go over the socket, and settle waits for the services
 * to finish.
 */
package com.galladex.umahkhoir;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache: downloads of the remote track from the stand-in radio server, the cache file,
 * and the context-menu handlers that work through the cache service.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The track every test downloads; the cache keys its path, state and progress by this string.
     */
    private static final String REMOTE = "http://localhost:8053/files/river_tone.mp3";
    private static Process radio;

    /**
     * Not final because the first test replaces it to act as a new process.
     */
    private AppHost host = new AppHost();
    /**
     * Recorded in a field initialiser, before any launch, so no downloader broadcast is missed.
     */
    private final List<Intent> downloader = host.record("com.galladex.umahkhoir.FileDownloader.broadcast.DOWNLOADING",
            "com.galladex.umahkhoir.FileDownloader.broadcast.PROGRESS", "com.galladex.umahkhoir.FileDownloader.broadcast.DOWNLOADED",
            "com.galladex.umahkhoir.FileDownloader.broadcast.CANCELLED", "com.galladex.umahkhoir.FileDownloader.broadcast.ERROR");
    private Activity activity;

    @BeforeClass
    public static void startRadio() throws Exception {
        radio = AppHost.startRadio("--file-rate", "16000");
    }

    @AfterClass
    public static void stopRadio() throws InterruptedException {
        radio.destroy();
        radio.waitFor();
    }

    private AudioCacheMap cache() {
        // Reads the service's field each time, because a new host or a destroyed service brings a
        // new instance.
        return host.service(AudioCacheService.class).cacheMap;
    }

    /**
     * Builds a menu item whose id is the row and whose group is the given group, passes it to the
     * activity, and settles so the services it starts finish.
     */
    private void handler(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private List<String> downloaderBroadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : downloader) {
            // Strips the action prefix and keeps each action once, so many PROGRESS broadcasts
            // count as one and the order of first arrival is kept.
            String action = intent.getAction().replace("com.galladex.umahkhoir.FileDownloader.broadcast.", "");
            if (!actions.contains(action)) {
                actions.add(action);
            }
        }
        return actions;
    }

    private void download(String url) {
        host.app.startService(new Intent("com.galladex.umahkhoir.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.galladex.umahkhoir.extra.FROM_URI", url));
        host.settle();
    }

    @Test
    public void aDownloadIsCachedSavedAndLoadedAgainAtTheNextStart() throws Exception {
        ActivityController<? extends Activity> controller = AppStart.start(host, null);
        download(REMOTE);
        // This is the order in which distinct actions first arrived, so neither CANCELLED nor
        // ERROR was sent.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), downloaderBroadcasts());
        File file = new File(cache().getPath(REMOTE));
        assertEquals(cache().getDirectory(), file.getParent());
        assertEquals(16300, file.length());
        assertTrue(cache().isCached(REMOTE));
        assertEquals(CacheItem.State.DOWNLOADED, cache().getState(REMOTE));
        // A separate map loaded from the saved file shows that the entry was written to disk and
        // not only held in memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(host.app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isCached(REMOTE));
        controller.pause().stop().restart().resume();
        host.settle();
        assertTrue(cache().isCached(REMOTE));

        // A new host clears statics as a new process would, so this entry can only come back from
        // the saved file.
        host = new AppHost();
        activity = AppStart.launch(host, null);
        assertTrue(cache().isCached(REMOTE));
        assertEquals(CacheItem.State.DOWNLOADED, cache().getState(REMOTE));

        // A request for a file already cached, or made offline, downloads nothing and ends its
        // foreground notice.
        download(REMOTE);
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
        // Clearing the active network makes the app see itself as offline for the next request.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        download("http://localhost:8053/files/other.mp3");
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAndDeleteRemovesIt() throws Exception {
        activity = AppStart.launch(host, null);
        handler(11, 2);
        AudioService player = host.service(AudioService.class);
        assertEquals("River Tone", player.getTrackTitle());
        String path = cache().getPath(REMOTE);
        // Reads the service's private player field to compare its data source with the cache path.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
        // Equal data sources show the player was given the cached file's path rather than the
        // remote address.
        assertEquals(DataSource.toDataSource(path), shadowOf(mediaPlayer).getDataSource());

        handler(19, 2);
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(REMOTE));
        assertEquals(CacheItem.State.READY, cache().getState(REMOTE));
    }

    @Test
    public void cancellingADownloadLeavesNoPartialFile() throws Exception {
        activity = AppStart.launch(host, null);
        // Starts the download without settle, so it is still running when the cancel arrives.
        activity.onContextItemSelected(new RoboMenuItem(2) {{ setGroupId(12); }});
        // Polls for up to 200 rounds of 10 ms, delivering start intents and running main-thread
        // messages, until a PROGRESS broadcast shows bytes arriving.
        for (int i = 0; i < 200 && !downloaderBroadcasts().contains("PROGRESS"); i++) {
            host.deliver();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        handler(13, 2);
        assertEquals(CacheItem.State.CANCELLED, cache().getState(REMOTE));
        assertTrue(downloaderBroadcasts().contains("CANCELLED"));
        // An empty directory listing shows the partial file was removed.
        assertArrayEquals(new String[0], new File(cache().getDirectory()).list());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInThatCacheOnly() throws Exception {
        activity = AppStart.launch(host, null);
        String extra = "com.galladex.umahkhoir.extra.";
        // Starts the downloader directly with another cache's file name and target path, bypassing
        // the cache service.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(extra + "FROM_URI", REMOTE)
                .putExtra(extra + "TO_PATH", new File(cache().getDirectory(), "other.mp3").getPath())
                .putStringArrayListExtra(extra + "UNACCEPTABLE_MIME_TYPES", new ArrayList<String>())
                .putExtra(extra + "AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.settle();
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.load(host.app.getFileStreamPath("other_cache.dat"));
        assertTrue(other.isCached(REMOTE));
        assertEquals("other.mp3", other.getFileName(REMOTE));
        // The current cache must not pick up an entry that was written to another cache's file.
        assertFalse(cache().isCached(REMOTE));
    }

    @Test
    public void aCacheThatIsNotTheCurrentOneCanBeLoadedAgain() throws Exception {
        activity = AppStart.launch(host, null);
        File file = host.app.getFileStreamPath("other_cache.dat");
        new AudioCacheMap(10, null).save(file);
        Intent load = new Intent("com.galladex.umahkhoir.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.galladex.umahkhoir.extra.FILENAME", "other_cache.dat");
        host.app.startService(load);
        host.settle();
        AudioCacheMap changed = new AudioCacheMap(10, null);
        // The file is rewritten with an entry and loaded again, which checks that the second load
        // rereads the file instead of keeping the first map.
        changed.setProgress(REMOTE, 5000, CacheItem.State.STOPPED);
        changed.save(file);
        host.app.startService(load);
        host.settle();
        assertTrue(AudioCacheService.findCacheMap("other_cache.dat").hasItem(REMOTE));
    }

    @Test
    public void aPageInsteadOfAudioIsAnError() throws Exception {
        activity = AppStart.launch(host, null);
        List<Intent> errors = host.record("com.galladex.umahkhoir.AudioCache.broadcast.ERROR");
        // The server answers this path with text/html, which the downloader rejects, as the
        // asserted message ending shows.
        download("http://localhost:8053/7.html");
        assertEquals(CacheItem.State.ERROR, cache().getState("http://localhost:8053/7.html"));
        assertEquals("http://localhost:8053/7.html", errors.get(0).getStringExtra("com.galladex.umahkhoir.extra.FILE"));
        assertTrue(errors.get(0).getStringExtra("com.galladex.umahkhoir.extra.ERROR_MESSAGE").endsWith("unacceptable content type text/html"));
        assertArrayEquals(new String[0], new File(cache().getDirectory()).list());
    }

    @Test
    public void theOldActivityCacheIsMergedOnceAndRewindResetsTheStoredProgress() throws Exception {
        // Before launch, a cache file under the older name is written with a stored progress of
        // 5000.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setProgress(REMOTE, 5000, CacheItem.State.STOPPED);
        old.save(host.app.getFileStreamPath("Audio528247_cache.dat"));
        activity = AppStart.launch(host, null);
        assertEquals(5000, cache().getItem(REMOTE).progress);
        // After the merge the old file is deleted and its name is marked as not found, which
        // matches the once-only merge the test name states.
        assertFalse(host.app.getFileStreamPath("Audio528247_cache.dat").exists());
        assertTrue(AudioCacheService.wasMarkedNotFound(host.app, "Audio528247_cache.dat"));

        // The context item with group 18 sets the stored progress back to zero.
        handler(18, 2);
        assertEquals(0, cache().getItem(REMOTE).progress);
    }
}
