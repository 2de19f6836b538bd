/*
 * Turns a resolved DNS-SD TXT record, given as raw byte values per key, into a MatterDiscoveryInfo
 * together with the host and port it was resolved at. Text values are decoded as UTF-8. Numeric
 * keys that are missing or empty become 0, but any value that does not parse as an integer makes
 * the whole record unusable.
 */
package com.calverex.sdk.matterlib;

import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Reads a commissionable node's TXT record. Keys of the Matter specification: D discriminator,
 * VP "vendor+product", CM commissioning mode, DT device type, DN device name, RI rotating id,
 * PH pairing hint, PI pairing instruction. The SDK's own keys: TRI its rotating identifier, TA
 * "1" when the device is active.
 */
public final class MatterInfoParser {
    public static final String KEY_DISCRIMINATOR = "D";
    public static final String KEY_VENDOR_PRODUCT = "VP";
    public static final String KEY_COMMISSIONING_MODE = "CM";
    public static final String KEY_DEVICE_TYPE = "DT";
    public static final String KEY_DEVICE_NAME = "DN";
    public static final String KEY_ROTATING_ID = "RI";
    public static final String KEY_PAIRING_HINT = "PH";
    public static final String KEY_PAIRING_INSTRUCTION = "PI";
    public static final String KEY_THING_ROTATING_ID = "TRI";
    public static final String KEY_THING_ACTIVE = "TA";

    private MatterInfoParser() {
    }

    /**
     * Null when there is no TXT record or it has no usable discriminator.
     */
    public static MatterDiscoveryInfo parse(Map<String, byte[]> attributes, String host, int port) {
        if (attributes == null) {
            return null;
        }
        try {
            MatterDiscoveryInfo info = new MatterDiscoveryInfo();
            // A missing D key gives parseInt a null, which throws NumberFormatException just like
            // a malformed value, so both cases end in the null return.
            info.discriminator = Integer.parseInt(text(attributes, KEY_DISCRIMINATOR));
            String vendorProduct = text(attributes, KEY_VENDOR_PRODUCT);
            if (vendorProduct != null) {
                // split takes a regular expression, so the plus is escaped; VP 123+45 gives vendor
                // 123 and product 45, while VP 123 gives product 0.
                String[] parts = vendorProduct.split("\\+");
                info.vendorId = Integer.parseInt(parts[0]);
                info.productId = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            }
            info.commissioningMode = number(attributes, KEY_COMMISSIONING_MODE);
            info.deviceType = number(attributes, KEY_DEVICE_TYPE);
            info.deviceName = text(attributes, KEY_DEVICE_NAME);
            info.rotatingDeviceIdentifier = text(attributes, KEY_ROTATING_ID);
            info.pairingHint = number(attributes, KEY_PAIRING_HINT);
            info.pairingInstruction = text(attributes, KEY_PAIRING_INSTRUCTION);
            info.thingRotatingDeviceIdentifier = text(attributes, KEY_THING_ROTATING_ID);
            // Only the exact text 1 counts as active; a missing key or any other value leaves it
            // false.
            info.thingActive = "1".equals(text(attributes, KEY_THING_ACTIVE));
            info.ipAddress = host;
            info.port = port;
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Map<String, byte[]> attributes, String key) {
        byte[] value = attributes.get(key);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static int number(Map<String, byte[]> attributes, String key) {
        String value = text(attributes, key);
        // A value such as 1a throws NumberFormatException here, which parse turns into a null
        // result.
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
