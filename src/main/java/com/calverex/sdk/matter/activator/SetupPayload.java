/*
 * Mutable holder with public fields. The nested Discriminator and the capability set are created
 * along with the object, so callers fill them in place without null checks.
 * BleServiceConnectManager writes the fetched passcode into setupPinCode of a payload it is
 * handed.
 */
package com.calverex.sdk.matter.activator;

import com.calverex.smart.sdk.enums.DiscoveryCapability;

import java.util.HashSet;
import java.util.Set;

/**
 * What a device's setup code (QR or manual) says, as the app hands it to a search or a pairing.
 */
public class SetupPayload {
    public int vendorId;
    public int productId;
    public long setupPinCode;
    public String gwId;
    public Discriminator discriminator = new Discriminator();
    public Set<DiscoveryCapability> discoveryCapabilities = new HashSet<>();

    public static class Discriminator {
        /**
         * 12 bits, or 4 when shortDiscriminator is set.
         */
        public int value;
        public boolean shortDiscriminator;
    }
}
