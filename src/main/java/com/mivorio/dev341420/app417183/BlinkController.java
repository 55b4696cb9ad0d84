package com.mivorio.dev341420.app417183;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second from start until stop, on the main thread; the pages blink the
 * current time with it while playback is paused.
 */
public class BlinkController {
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
