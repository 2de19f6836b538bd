/*
 * Forwards each call unchanged to android.util.Log at the same level with the same tag and
 * message; the Throwable overloads also pass the throwable, whose stack trace Log appends.
 */
package com.calverex.smart.android.common.utils;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log.
 */
public final class L {
    private L() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
