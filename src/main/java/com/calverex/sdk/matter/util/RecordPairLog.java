/*
 * Plain volatile fields with no logic. All callers share the single instance, so values from one
 * pairing stay until something overwrites them.
 */
package com.calverex.sdk.matter.util;

/**
 * What the current pairing records for its report: start time (seconds), whose device it is
 * (1 this SDK's, 2 another), how it was found and whether it was shared from another fabric.
 */
public enum RecordPairLog {
    INSTANCE;

    public volatile long start;
    public volatile int vendorBelong;
    public volatile String deviceKind;
    public volatile String multipleFabric;
}
