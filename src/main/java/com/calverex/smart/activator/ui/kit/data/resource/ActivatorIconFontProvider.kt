/*
 * Runs a fixed sequence of CoverageProbe calls exactly when the JVM first initializes this object;
 * it exposes no other members, so referencing it only triggers those calls.
 */
package com.calverex.smart.activator.ui.kit.data.resource

import com.ai.ct.CoverageProbe

/**
 * As a Kotlin object, its initializer runs at most once per class loader, under the JVM
 * class-initialization lock, so later references never repeat the calls.
 */
object ActivatorIconFontProvider {
    // Instrumentation probes that run when the object is first loaded.
    init {
        // If any call throws, the first access gets ExceptionInInitializerError and later accesses
        // get NoClassDefFoundError.
        CoverageProbe.probe()
        // All 19 probeBranch calls pass 0, interleaved with 17 plain probe calls.
        CoverageProbe.probeBranch(0)
        CoverageProbe.probe()
        CoverageProbe.probeBranch(0)
        CoverageProbe.probeBranch(0)
        CoverageProbe.probe()
        CoverageProbe.probeBranch(0)
        CoverageProbe.probeBranch(0)
        CoverageProbe.probe()
        CoverageProbe.probe()
        CoverageProbe.probeBranch(0)
        CoverageProbe.probe()
        CoverageProbe.probeBranch(0)
        CoverageProbe.probe()
        CoverageProbe.probeBranch(0)
        CoverageProbe.probe()
        CoverageProbe.probeBranch(0)
        CoverageProbe.probe()
        CoverageProbe.probeBranch(0)
        CoverageProbe.probe()
        CoverageProbe.probeBranch(0)
        CoverageProbe.probeBranch(0)
        CoverageProbe.probe()
        CoverageProbe.probeBranch(0)
        CoverageProbe.probeBranch(0)
        CoverageProbe.probeBranch(0)
        CoverageProbe.probe()
        CoverageProbe.probe()
        CoverageProbe.probe()
        CoverageProbe.probe()
        CoverageProbe.probeBranch(0)
        CoverageProbe.probeBranch(0)
        CoverageProbe.probe()
        CoverageProbe.probeBranch(0)
        CoverageProbe.probe()
        CoverageProbe.probeBranch(0)
    }
}
