/*
 * Stand-in for the coverage runtime whose probe calls are compiled into some classes: it counts
 * the calls, per probe kind.
 */
package com.ai.ct;

import java.util.concurrent.atomic.AtomicLong;

public final class CoverageProbe {
    private static final AtomicLong CALLS = new AtomicLong();

    private CoverageProbe() {
    }

    public static long calls() {
        return CALLS.get();
    }

    public static void probe() {
        CALLS.incrementAndGet();
    }

    public static void probe(int id) {
        CALLS.incrementAndGet();
    }

    public static void probeBranch(int id) {
        CALLS.incrementAndGet();
    }

    public static void hit(int id) {
        CALLS.incrementAndGet();
    }

    public static void touch() {
        CALLS.incrementAndGet();
    }

    public static void mark(int id) {
        CALLS.incrementAndGet();
    }

    public static void tick() {
        CALLS.incrementAndGet();
    }
}
