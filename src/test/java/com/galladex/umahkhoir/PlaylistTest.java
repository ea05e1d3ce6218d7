/*
 * Drives the playlist manager service through its intents and checks three things: the broadcasts
 * it sends back, the JSON file it writes, and what the activity and AudioService then show. Every
 * broadcast with one of the five recorded actions is appended to broadcasts in arrival order.
 * lastBroadcast reduces the newest one to a short "ACTION STATUS" string for the asserts. Most
 * tests begin with saveExpandedPlaylist, which seeds the manager's current playlist and runs an
 * expand-and-save. That way a playlist file exists before the activity or a later intent reads it.
 */
package com.galladex.umahkhoir;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist: built from the resource arrays, expanded, saved, loaded back and refreshed by the
 * playlist manager, as the activity drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Ends in a dot, so intent actions are built as MANAGER + "action." + name and broadcasts as
     * MANAGER + "broadcast." + name; lastBroadcast strips this prefix by its length. Extras use
     * the separate EXTRA prefix below.
     */
    private static final String MANAGER = "com.galladex.umahkhoir.Audio528247.PlaylistManager.";
    private static final String EXTRA = "com.galladex.umahkhoir.PlaylistManager.extra.";
    /**
     * Used by both the save and the load side; getFileStreamPath resolves it to the app's private
     * files directory, where the tests read and rewrite it directly.
     */
    private static final String FILE = "Audio528247_playlist.json";

    private final AppHost host = new AppHost();
    /**
     * A field initialiser, so each test instance starts with an empty list; tests clear it before
     * a new phase so that index 0 is that phase's first broadcast.
     */
    private final List<Intent> broadcasts = host.record(MANAGER + "broadcast.PLAYLIST_LOADED",
            MANAGER + "broadcast.PLAYLIST_NOT_LOADED", MANAGER + "broadcast.PLAYLIST_EXPANDED",
            MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");

    private Intent managerIntent(String action, String fileName) {
        // An explicit intent to the manager class; FILENAME is always put, even as the empty
        // string the save-error case uses.
        return new Intent(MANAGER + "action." + action, null, host.app, Audio528247_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expandIntent() {
        // Names the four resource arrays the expansion reads and asks for a save afterwards, so a
        // successful run ends with PLAYLIST_SAVED, as saveExpandedPlaylist asserts.
        return managerIntent("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio528247_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio528247_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio528247_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio528247_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String lastBroadcast() {
        // Needs at least one recorded broadcast; on an empty list get throws.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra(EXTRA + "STATUS");
        // Example: an ERROR broadcast carrying STATUS "ERROR_EXPANDING" becomes "ERROR
        // ERROR_EXPANDING"; one without a status becomes just its name, such as "PLAYLIST_SAVED".
        return last.getAction().substring(MANAGER.length() + "broadcast.".length()) + (status != null ? " " + status : "");
    }

    private void saveExpandedPlaylist() {
        // The current playlist is set before expanding; theManagerReportsItsErrors shows an expand
        // issued without this seeding reporting ERROR_EXPANDING.
        Audio528247_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio528247/playlist_0", null).build());
        host.app.startService(expandIntent());
        // Lets the service's work and its broadcasts complete before the last one is checked.
        host.settle();
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
    }

    private static RecyclerAdapter adapter(Activity activity) {
        return (RecyclerAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void aSavedPlaylistIsLoadedAtTheNextStartAndRefreshExpandsAndSavesItAgain() throws Exception {
        Activity first = AppStart.launch(host, null);
        // On a first launch no playlist file exists yet, and the menu has no refresh entry.
        assertNull(StartTest.menu(first).findItem(R.id.refresh));
        first.finish();
        saveExpandedPlaylist();
        File saved = host.app.getFileStreamPath(FILE);
        // The saved JSON keeps its tracks in an "items" array, four of them, matching the four
        // rows StartTest counts.
        assertEquals(4, new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("items").length());

        broadcasts.clear();
        ActivityController<? extends Activity> controller = AppStart.start(host, null);
        Activity next = controller.get();
        // The second start first reads the file (PLAYLIST_LOADED) and its last broadcast is
        // PLAYLIST_SAVED.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), Arrays.asList(broadcasts.get(0).getAction()
                .replace(MANAGER + "broadcast.", ""), lastBroadcast()));
        assertEquals("River Tone", ((AudioItem) adapter(next).getItem(2)).title);
        // Once a saved playlist has been loaded, the refresh entry appears.
        MenuItem refresh = StartTest.menu(next).findItem(R.id.refresh);
        assertNotNull(refresh);

        ((RecyclerView) next.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Starts row 1 playing; the current index of 1 asserted after the refresh shows that the
        // refresh keeps the playing position.
        host.settle();
        Object before = adapter(next).getItem(0);
        // The anonymous subclass calls load in its initialiser to read the saved timestamp. The 5
        // ms sleep makes any later save carry a strictly greater clock value.
        long savedAt = new Playlist.PlaylistFile() {{ load(host.app, FILE); }}.timestampMillis;
        Thread.sleep(5);
        shadowOf(next).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the work runs and collapses once it
        // has settled.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The refreshed adapter holds new item objects, and the service's playlist holds items
        // equal to them.
        assertNotSame(before, adapter(next).getItem(0));
        assertEquals("Morning Tone", ((AudioItem) adapter(next).getItem(0)).title);
        Playlist playing = host.service(AudioService.class).getPlaylist();
        assertEquals(adapter(next).getItem(0), playing.getItem(0));
        assertEquals(1, playing.getCurrentIndex());
        assertTrue(new Playlist.PlaylistFile() {{ load(host.app, FILE); }}.timestampMillis > savedAt);
        assertEquals(PlaylistStatus.SAVED, Audio528247_PlaylistManager.readStatus(host.app));

        // Pausing and stopping the activity leads to another save; restarting it reads the file
        // back with PLAYLIST_LOADED first.
        controller.pause().stop();
        host.settle();
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        broadcasts.clear();
        controller.restart().resume();
        host.settle();
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
    }

    @Test
    public void aPlaylistSavedMoreThanADayAgoIsStaleAndExpandedAgain() throws Exception {
        saveExpandedPlaylist();
        File saved = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // One day (86,400,000 ms) plus one minute (60,000 ms) in the past, so the file is a minute
        // beyond a one-day age.
        long dayAndMinuteAgo = System.currentTimeMillis() - 86400000L - 60000L;
        // Rewrites the file with only timestampMillis changed, so staleness is the only reason for
        // the load to be refused.
        Files.write(saved.toPath(), json.put("timestampMillis", dayAndMinuteAgo).toString().getBytes(StandardCharsets.UTF_8));

        broadcasts.clear();
        Activity activity = AppStart.launch(host, null);
        // The launch reports the refused load with status STALE first, then expands again (index
        // 1).
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(0).getAction().replace(MANAGER + "broadcast.", "")
                + " " + broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
        assertEquals(4, adapter(activity).getItemCount());
        // dayAndMinuteAgo plus a day is one minute before the rewrite, so a greater timestamp
        // proves that the file was saved anew.
        assertTrue(new Playlist.PlaylistFile() {{ load(host.app, FILE); }}.timestampMillis > dayAndMinuteAgo + 86400000L);
    }

    @Test
    public void aPlayForAListThePlayerLacksLoadsTheListFirst() throws Exception {
        saveExpandedPlaylist();
        // A play request for track 1 of a playlist id, carrying a PendingIntent that wraps the
        // manager's load intent. The test expects the service to use that intent to get the list
        // and then play index 1, "Evening Tone".
        host.app.startService(new Intent("com.galladex.umahkhoir.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.galladex.umahkhoir.extra.TRACK_INDEX", 1)
                .putExtra("com.galladex.umahkhoir.extra.PLAYLIST_ID", "Audio528247/playlist_0")
                .putExtra("com.galladex.umahkhoir.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio528247_PlaylistManager.createLoadIntent(host.app, FILE), 0)));
        host.settle();
        assertEquals("Evening Tone", host.service(AudioService.class).getTrackTitle());
        assertTrue(host.service(AudioService.class).isPlaying());
    }

    @Test
    public void theManagerReportsItsErrors() throws Exception {
        // No current playlist is seeded in this test before the expand, and the manager answers
        // with ERROR_EXPANDING.
        host.app.startService(expandIntent());
        host.settle();
        assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());

        Audio528247_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio528247/playlist_0", null).build());
        // An empty file name makes the save fail with ERROR_SAVING.
        host.app.startService(managerIntent("SAVE", ""));
        host.settle();
        assertEquals("ERROR ERROR_SAVING", lastBroadcast());

        host.app.startService(managerIntent("LOAD", "missing.json"));
        host.settle();
        // A missing file is not an ERROR broadcast but PLAYLIST_NOT_LOADED with status NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
    }

    @Test
    public void aCancelDuringALoadEndsItCancelled() throws Exception {
        saveExpandedPlaylist();
        File saved = host.app.getFileStreamPath(FILE);
        byte[] content = Files.readAllBytes(saved.toPath());
        // The real file is removed so that a FIFO can take its path; the assert on exit code 0
        // needs a mkfifo command on the machine running the tests.
        saved.delete();
        // A named pipe holds the load in its read until the cancel is in.
        assertEquals(0, new ProcessBuilder("mkfifo", saved.getPath()).start().waitFor());
        host.app.startService(managerIntent("LOAD", FILE));
        // Only hands the intent over; settling has to wait until the pipe is written, since the
        // load cannot finish before then.
        host.deliver();
        Thread worker = AppHost.workerLooper(host.service(Audio528247_PlaylistManager.class)).getThread();
        // Polls up to 500 times, 10 ms apart (about 5 s), until the worker thread's stack shows
        // openFileInput, that is, until the load is blocked opening the pipe.
        for (int i = 0; i < 500 && !Arrays.toString(worker.getStackTrace()).contains("openFileInput"); i++) {
            Thread.sleep(10);
        }
        host.app.startService(new Intent(MANAGER + "action.CANCEL", null, host.app, Audio528247_PlaylistManager.class));
        host.deliver();
        // Opening the FIFO for writing releases the blocked reader and feeds it the saved bytes.
        // The load then finishes under the earlier cancel and reports CANCELLED_LOADING.
        try (RandomAccessFile pipe = new RandomAccessFile(saved, "rw")) {
            pipe.write(content);
        }
        host.settle();
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
    }
}
