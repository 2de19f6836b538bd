/*
 * Classifies a DiscoveryResult for pairing: whether it is a shared device, whether it is a
 * gateway, and from these whether the new certificate should carry CATs. isCatRequired builds on
 * isGateway, so a change to gateway detection also changes which devices get tags.
 */
package com.calverex.sdk.matterlib;

import com.calverex.smart.sdk.bean.DiscoveryResult;

/**
 * What pairing needs to know of a found device.
 */
public final class GatewayChecker {
    /**
     * Matter device type of an aggregator, which bridges and gateways announce.
     */
    private static final int DEVICE_TYPE_AGGREGATOR = 0x000E;

    private GatewayChecker() {
    }

    /**
     * A device another administrator shares: found over mDNS with a window it opened
     * (enhanced commissioning).
     */
    public static boolean isShareDevice(DiscoveryResult result) {
        return result.discoveryType == DiscoveryResult.DiscoveryType.MDNS && result.mdnsResult != null
                && result.mdnsResult.isEnhanceCommissioningMethod();
    }

    /**
     * A gateway: a BLE gateway by its advertisement, or an aggregator by its mDNS device type.
     */
    public static boolean isGateway(DiscoveryResult result) {
        // For a BLE result only the advertisement flag counts; the mDNS device type is never
        // checked.
        if (result.discoveryType == DiscoveryResult.DiscoveryType.BLE) {
            return result.isBLEGateway;
        }
        // A non-BLE result without mDNS data is never a gateway.
        return result.mdnsResult != null && result.mdnsResult.deviceType == DEVICE_TYPE_AGGREGATOR;
    }

    /**
     * The SDK's own devices get the home's CASE authenticated tags, so every controller of the
     * home reaches them; gateways and other vendors' devices do not.
     */
    public static boolean isCatRequired(DiscoveryResult result) {
        return result.isThingMatter && !isGateway(result);
    }
}
