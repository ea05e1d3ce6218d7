/*
 * Drives the player through the activity's views as a user would, with playback-state broadcasts
 * recorded from the start. Every tap or click is followed by settle so that service work and
 * queued tasks finish. Timed behaviour is reached by moving the main looper's clock with idleFor.
 * states drains the recorded broadcasts, so each check sees only the states since the previous
 * call.
 */
package com.galladex.umahkhoir;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through the activity's list, controls and menu, with the host's media player giving
 * every track AppHost.TRACK_MILLIS.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final AppHost host = new AppHost();
    /**
     * Registered in a field initialiser so the first state broadcast of a launch is captured.
     */
    private final List<Intent> stateBroadcasts = host.record("com.galladex.umahkhoir.broadcast.STATE_CHANGED");
    private Activity activity;

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : stateBroadcasts) {
            states.add(intent.getStringExtra("com.galladex.umahkhoir.extra.STATE"));
        }
        // Clearing the list means each call returns only the states since the last call, so a bare
        // states() call discards the earlier ones.
        stateBroadcasts.clear();
        return states;
    }

    private void tapRow(int index) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.settle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private void playToTheEnd() {
        // Moving the clock 100 ms past TRACK_MILLIS lets the track's completion fire, and settle
        // then handles whatever the end of the track started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
        host.settle();
    }

    @Test
    public void theControlsPlayPauseResumeStepSeekAndStop() throws Exception {
        activity = AppStart.launch(host, null);
        tapRow(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Evening Tone", AppStart.text(activity, R.id.track_title));
        assertEquals("hidden", AppStart.shown(activity, R.id.play));
        assertEquals("shown", AppStart.shown(activity, R.id.pause));
        // The 3000 ms track duration formats as 0:03.
        assertEquals("0:03", AppStart.text(activity, R.id.time_total));
        // Moving the clock one second changes the shown position to 0:01 without a settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", AppStart.text(activity, R.id.time_current));

        tap(R.id.pause);
        assertEquals(Arrays.asList("Paused"), states());
        View time = activity.findViewById(R.id.time_current);
        // Checks taken 500 ms and 1000 ms after pausing show the elapsed time turning invisible
        // and then visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        tap(R.id.play);
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals("shown", AppStart.shown(activity, R.id.pause));

        tap(R.id.next);
        assertEquals("River Tone", player().getTrackTitle());
        tap(R.id.prev);
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals("Evening Tone", AppStart.text(activity, R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly, as if the user had dragged to 1000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.settle();
        assertTrue(player().getPosition() >= 1000);
        assertEquals("0:01", AppStart.text(activity, R.id.time_current));

        // Drains the earlier states so that only the stop broadcast is compared.
        states();
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals("0:00", AppStart.text(activity, R.id.time_current));
        assertEquals("shown", AppStart.shown(activity, R.id.play));
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() throws Exception {
        activity = AppStart.launch(host, null);
        // After two taps, the end of row 3 wraps to Morning Tone, as the assert below shows.
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        tapRow(3);
        playToTheEnd();
        assertEquals("Morning Tone", player().getTrackTitle());

        // After two more taps, the end of row 3 starts Umah Khoir Live, with Preparing and then
        // Playing broadcast again.
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        tapRow(3);
        states();
        playToTheEnd();
        assertEquals("Umah Khoir Live", player().getTrackTitle());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // After two more taps, the end of the current track only stops playback.
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        playToTheEnd();
        assertEquals(Arrays.asList("Stopped"), states());
    }

    @Test
    public void withShuffleOnTheTracksFollowTheShuffleOrder() throws Exception {
        activity = AppStart.launch(host, null);
        tap(R.id.indicator_shuffle);
        // The playlist's shuffle order is read after shuffle is turned on, and each next must
        // follow it from its first entry.
        List<Integer> order = player().getPlaylist().shuffleOrder;
        tapRow(order.get(0));
        for (int i = 1; i < 4; i++) {
            tap(R.id.next);
            assertEquals(order.get(i).intValue(), player().getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void aMissingAssetIsAnErrorShownAsTheTitle() throws Exception {
        activity = AppStart.launch(host, null);
        // Pointing the first item at an asset that does not exist makes preparing fail.
        player().getPlaylist().items.get(0).uri = "missing.mp3";
        tapRow(0);
        assertEquals("Unable to play Morning Tone", AppStart.text(activity, R.id.track_title));
        assertEquals(Arrays.asList("Stopped"), states());
    }

    @Test
    public void autoPlayTrackAndShare() throws Exception {
        // The AutoPlayTrack extra with index 1 starts that track at launch without any tap.
        activity = AppStart.launch(host, new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Evening Tone", player().getTrackTitle());
        assertTrue(player().isPlaying());

        shadowOf(activity).clickMenuItem(R.id.share);
        // The share item starts an activity, which the shadow records instead of launching.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I'm listening to Evening Tone"));
    }
}
