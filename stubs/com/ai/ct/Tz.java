/*
 * Stand-in for the coverage runtime's short probe class: it counts the calls.
 */
package com.ai.ct;

public final class Tz {
    private Tz() {
    }

    public static void a() {
        CoverageProbe.probe();
    }

    public static void b(int id) {
        CoverageProbe.probe(id);
    }
}
