/*
 * Repeats a task on a Handler every 500 ms while running stays true, with the wrapper posting
 * itself again after each run.
 */
package com.galladex.umahkhoir;

import android.os.Handler;

/**
 * Runs a task every intervalMillis while running. The owner starts it by posting runnable to
 * handler and setting running; stop() ends it.
 */
public class BlinkController {

    boolean running;
    /**
     * Bound to the looper of the thread that builds the controller, so the task runs on that
     * thread.
     */
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    final Runnable runnable;

    public BlinkController(final Runnable task) {
        runnable = new Runnable() {
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        // Removing pending runs and clearing the flag together also keeps a run already in
        // progress from posting again.
        handler.removeCallbacks(runnable);
        running = false;
    }
}
