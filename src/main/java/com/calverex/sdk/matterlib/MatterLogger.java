/*
 * Collects pairing log lines in a process-wide list while also writing each one to L. The
 * copy-on-write list lets any thread log while getLines returns a snapshot copy; lines grow
 * without bound until reset is called.
 */
package com.calverex.sdk.matterlib;

import com.calverex.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The current pairing's log: each line is logged and kept until the next pairing resets it.
 */
public final class MatterLogger {
    private static final List<String> LINES = new CopyOnWriteArrayList<>();

    private MatterLogger() {
    }

    public static void log(String tag, String msg) {
        LINES.add(tag + ": " + msg);
        L.i(tag, msg);
    }

    public static void reset() {
        LINES.clear();
    }

    public static List<String> getLines() {
        return new ArrayList<>(LINES);
    }
}
