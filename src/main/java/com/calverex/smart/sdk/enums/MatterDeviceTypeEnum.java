/*
 * Pairs each network type with its int code and converts a code back.
 */
package com.calverex.smart.sdk.enums;

/**
 * The network a Matter device joins (the SDK's network-type byte of a BLE advertisement), or
 * ON_NETWORK for a device already on the IP network.
 */
public enum MatterDeviceTypeEnum {
    UN_KNOW(0),
    WIFI(1),
    THREAD(2),
    ON_NETWORK(3);

    private final int type;

    MatterDeviceTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static MatterDeviceTypeEnum fromType(int type) {
        // Linear scan: fromType(2) gives THREAD, and an unlisted code such as 9 falls back to
        // UN_KNOW. Unlike CommunicationEnum.getEnum, it never returns null.
        for (MatterDeviceTypeEnum value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return UN_KNOW;
    }
}
