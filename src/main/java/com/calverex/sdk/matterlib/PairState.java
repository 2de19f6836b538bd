/*
 * A single process-wide state that any thread may set or read; volatile makes each write visible
 * to other threads.
 */
package com.calverex.sdk.matterlib;

/**
 * Where the current pairing stands.
 */
public final class PairState {
    public static final int IDLE = 0;
    public static final int PAIR_MATTER_DISCOVERY_ING = 1;

    public static volatile int state = IDLE;

    private PairState() {
    }
}
