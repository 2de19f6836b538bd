/*
 * Maps each command channel to the int type the cloud sends, and maps an int back to its channel.
 */
package com.calverex.smart.interior.device.bean;

/**
 * The channels a device can be commanded over.
 */
public enum CommunicationEnum {
    LAN(0),
    MQTT(1),
    BLE(2),
    THING_MATTER(3);

    private final int type;

    CommunicationEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Null for a type no channel has.
     */
    public static CommunicationEnum getEnum(int type) {
        // Linear scan over the four constants. getEnum(1) gives MQTT, while getEnum(7) falls
        // through to null, so callers must check for null.
        for (CommunicationEnum value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return null;
    }
}
