/*
 * Repeats a task on the main thread: the tick runs the task and then posts itself again, so the
 * chain lasts until stop() removes the pending tick.
 */
package com.Tortera.rhoma;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start() and stop(). */
public class BlinkController {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Posting only after the task returns makes each gap 500 ms plus the task's own
                // run time.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    /** Starts (or restarts) the ticks; the first runs at once. */
    public void start() {
        // Removing first keeps a second start() from adding a second chain of ticks.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
