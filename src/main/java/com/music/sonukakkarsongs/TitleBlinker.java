/*
 * Repeats a blink step on the main looper by having the wrapping Runnable post itself again after
 * each step. The fields are left open so the owner can start the chain, stop it, and change the
 * interval between steps.
 */
package com.music.sonukakkarsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every interval on the main thread. The owner starts it by posting task and
 * setting running, and stops it by removing task from handler and clearing running.
 */
final class TitleBlinker {

    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between two blink steps.
     */
    long interval = 500L;
    final Runnable task;

    TitleBlinker(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                // Checked after the step runs, so clearing running during a step ends the chain
                // without another post. Changes to interval take effect from the next post.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
