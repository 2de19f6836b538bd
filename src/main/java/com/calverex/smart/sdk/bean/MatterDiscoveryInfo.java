/*
 * Holds parsed DNS-SD TXT fields plus the resolved address and port, and extends BaseDiscoveryInfo
 * so a device with an SDK identifier also carries uuidInfo. As the discovery tests check, D fills
 * discriminator, VP split at the plus fills vendorId and productId, and CM fills
 * commissioningMode.
 */
package com.calverex.smart.sdk.bean;

/**
 * A commissionable Matter device resolved over DNS-SD (_matterc._udp), from its TXT record.
 */
public class MatterDiscoveryInfo extends BaseDiscoveryInfo {
    /**
     * CM value of a device whose window an administrator opened (enhanced commissioning).
     */
    public static final int ENHANCED_COMMISSIONING_MODE = 2;

    public String ipAddress;
    public int port;
    public int discriminator;
    public int vendorId;
    public int productId;
    public int commissioningMode;
    public int deviceType;
    public String deviceName;
    public String rotatingDeviceIdentifier;
    public int pairingHint;
    public String pairingInstruction;
    public String thingRotatingDeviceIdentifier;
    public boolean thingActive;

    public boolean isEnhanceCommissioningMethod() {
        // Exact match on 2: CM 1 gives false and CM 2 gives true. Any other value, including the
        // int default 0, gives false.
        return commissioningMode == ENHANCED_COMMISSIONING_MODE;
    }

    @Override
    public String toString() {
        // Prints only address, port, discriminator, vendor and product, and CM, not the
        // identifiers.
        return "MatterDiscoveryInfo{" + ipAddress + ":" + port + ", D=" + discriminator + ", VP=" + vendorId + "+"
                + productId + ", CM=" + commissioningMode + '}';
    }
}
