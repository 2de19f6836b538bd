/*
 * Setup payloads list BLE, ON_NETWORK or both, and the search picks its channels from them.
 */
package com.calverex.smart.sdk.enums;

/**
 * How a device announces itself for commissioning (Matter's discovery capabilities bitmask).
 */
public enum DiscoveryCapability {
    SOFT_AP,
    BLE,
    ON_NETWORK
}
