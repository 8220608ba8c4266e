package com.telnono.free.muslimdailypro;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class BlinkController {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting it again while it runs keeps a single chain of ticks.
     */
    final void start() {
        handler.removeCallbacks(loop);
        running = true;
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    final void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
