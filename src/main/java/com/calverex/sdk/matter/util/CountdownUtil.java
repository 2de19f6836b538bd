/*
 * Runs one shared countdown as a delayed Runnable on a main-thread Handler. startCountdown cancels
 * any pending run, clears the timeout flag and schedules again, so a restart replaces the old
 * deadline instead of adding a second one. stopCountdown cancels without touching the flag. When
 * the countdown fires, onTimeout sets the flag and then calls whichever listener is set at that
 * moment.
 */
package com.calverex.sdk.matter.util;

import android.os.Handler;
import android.os.Looper;

/**
 * One countdown on the main looper; its listener hears when it runs out.
 */
public enum CountdownUtil {
    INSTANCE;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks can find and cancel exactly the
     * task that was posted.
     */
    private final Runnable timeoutTask = this::onTimeout;
    private volatile boolean timeout;
    private volatile CountdownListener listener;

    public void startCountdown(long millis) {
        handler.removeCallbacks(timeoutTask);
        timeout = false;
        handler.postDelayed(timeoutTask, millis);
    }

    public void stopCountdown() {
        handler.removeCallbacks(timeoutTask);
    }

    public boolean isTimeout() {
        return timeout;
    }

    public void setCountdownListener(CountdownListener listener) {
        this.listener = listener;
    }

    private void onTimeout() {
        timeout = true;
        CountdownListener current = listener;
        if (current != null) {
            current.onTimeout();
        }
    }

    public interface CountdownListener {
        void onTimeout();
    }
}
