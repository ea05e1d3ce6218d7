/*
 * Opens the track info dialog from a row's context menu and checks the fields it fills. For asset
 * tracks these are tags read through MediaMetadataRetriever and the resource description; for the
 * live stream, the title and a status text fetched from the server's status page. A progress
 * dialog is shown first and replaced once host.settle lets the lookup finish. The tests also cover
 * recreation, a failing status page and cancellation. contextMenu is also called from
 * RingtoneTest.
 */
package com.galladex.umahkhoir;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The context menu's track info for asset tracks and for the live stream, against the stand-in
 * radio server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final AppHost host = new AppHost();
    /**
     * Set only by the stream test; stopRadio destroys the process and waits for it so that it does
     * not outlive the test.
     */
    private Process radio;

    @After
    public void stopRadio() throws InterruptedException {
        if (radio != null) {
            radio.destroy();
            radio.waitFor();
        }
    }

    /**
     * Long-presses a row and picks an entry of the context menu it opens.
     */
    static void contextMenu(Activity activity, int row, String entry) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long click opens an AlertDialog list. The entry is matched by its exact text, and
        // the test fails with an AssertionError if it is absent.
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(entry)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(entry + " not in the context menu");
    }

    private static String field(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Hidden fields read as "(hidden)", so one assert covers both visibility and text; a
        // visible view is taken to be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    @Test
    public void anAssetTrackShowsItsTagsAndDescription() throws Exception {
        AssetFileDescriptor asset = host.app.getAssets().openFd("Audio528247/playlist_0/morning_tone.mp3");
        long offset = asset.getStartOffset();
        asset.close();
        // The retriever shadow keys its metadata by DataSource, built here as "asset@" plus the
        // asset's start offset. The lookup has to set the same source for the artist and year to
        // be found.
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tone Makers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Activity activity = AppStart.launch(host, null);

        contextMenu(activity, 0, "Track info");
        // The dialog showing right after the pick is the progress one; after settling, the latest
        // dialog is the info.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning Tone", field(info, R.id.title_text));
        assertEquals("The Tone Makers", field(info, R.id.artist_text));
        // Album and status are not available for this asset, so they are hidden. The description
        // comes from the track resources.
        assertEquals("(hidden)", field(info, R.id.album_text));
        assertEquals("2026", field(info, R.id.year_text));
        assertEquals("(hidden)", field(info, R.id.shoutcast_text));
        assertEquals("A calm tone to start the day.", field(info, R.id.description_text));
    }

    @Test
    public void theStreamShowsTheServersStatusAndKeepsItOnRecreation() throws Exception {
        radio = AppHost.startRadio("--max-listeners", "50");
        // Opening and reading from the stream registers one listener before the status page is
        // fetched.
        InputStream listener = new URL("http://localhost:8053/stream").openStream();
        listener.read(new byte[100]);
        ActivityController<? extends Activity> controller = AppStart.start(host, null);

        contextMenu(controller.get(), 3, "Track info");
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Umah Khoir Live\n\nUmah Khoir Live", field(info, R.id.title_text));
        assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 50\nBitrate: 32 kbps",
                field(info, R.id.shoutcast_text));
        listener.close();

        // The listener is closed before recreation, yet the restored dialog is a new object
        // showing the same status text as before.
        controller.recreate();
        host.settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(info, restored);
        assertTrue(restored.isShowing());
        assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 50\nBitrate: 32 kbps",
                field(restored, R.id.shoutcast_text));
    }

    @Test
    public void withoutAStatusPageTheItemsOwnInfoShowsAndABadPageIsNotAskedAgain() throws Exception {
        Activity activity = AppStart.launch(host, null);
        contextMenu(activity, 3, "Track info");
        host.settle();
        // With no radio process running, the item's own title shows and the status field stays
        // hidden.
        assertEquals("Umah Khoir Live", field(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("(hidden)", field(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

        final AtomicInteger asked = new AtomicInteger();
        HttpServer noStatus = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Bound to port 0 so any free port is used. It answers every request with 404 and no body,
        // and counts the requests.
        noStatus.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
        });
        noStatus.start();
        try {
            // Points the stream item in the service's playlist at this server.
            host.service(AudioService.class).getPlaylist().items.get(3).uri
                    = "http://localhost:" + noStatus.getAddress().getPort() + "/stream";
            ShadowDialog.getLatestDialog().dismiss();
            contextMenu(activity, 3, "Track info");
            host.settle();
            assertEquals("Umah Khoir Live", field(ShadowDialog.getLatestDialog(), R.id.title_text));
            ShadowDialog.getLatestDialog().dismiss();
            contextMenu(activity, 3, "Track info");
            host.settle();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Two lookups against the failing page made only one request, yet the second still
            // shows its dialog.
            assertEquals(1, asked.get());
        } finally {
            noStatus.stop(0);
        }
    }

    @Test
    public void anAssetLookupRestoredWhileTheSavedPlaylistReloadsShowsTheTrack() throws Exception {
        ActivityController<? extends Activity> controller = AppStart.start(host, null);
        // Saves the current playlist so that the recreated activity reloads it while the row 0
        // lookup begun before recreation is restored.
        new Playlist.PlaylistFile(host.service(AudioService.class).getPlaylist()).save(host.app, "Audio528247_playlist.json");
        contextMenu(controller.get(), 0, "Track info");
        controller.recreate();
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Morning Tone", field(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Activity activity = AppStart.launch(host, null);
        contextMenu(activity, 0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog ends the lookup. After settling, no info dialog has
        // replaced it as the latest dialog.
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }
}
