/*
 * Repeats a task on the main thread every 500 ms. The first run comes one interval after start(),
 * and later runs are timed from the end of each task.
 */
package com.teldeto.momolandbaam;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread about every half second, from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Each run schedules the next one, so there is never more than one tick pending.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing first keeps a repeated start() from chaining a second tick.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
