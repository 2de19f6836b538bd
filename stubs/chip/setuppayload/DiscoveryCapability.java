/*
 * Stand-in for the Matter controller library's setup payload types (not served).
 */
package chip.setuppayload;

/**
 * The rendezvous bits of a setup payload, in bit order.
 */
public enum DiscoveryCapability {
    SOFT_AP,
    BLE,
    ON_NETWORK
}
