/*
 * One enum instance holds a Handler bound to the main looper, and post queues each runnable there
 * to run later on the main thread, never inline.
 */
package com.calverex.smart.android.common.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main looper.
 */
public enum MainThreadPoster {
    INSTANCE;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
