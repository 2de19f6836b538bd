/*
 * Walks the length-type-data structures of raw advertisement bytes and keeps each 16-bit service
 * data entry, keyed by its full Bluetooth base UUID.
 */
package com.calverex.sdk.sigmesh.bean;

import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The AD structures of a BLE advertisement (length, type, data); keeps the 16-bit service data.
 */
public class ScanRecord {
    private static final int SERVICE_DATA_16_BIT = 0x16;
    private static final String BASE_UUID_FORMAT = "0000%04X-0000-1000-8000-00805F9B34FB";

    private final Map<ParcelUuid, byte[]> serviceData;

    private ScanRecord(Map<ParcelUuid, byte[]> serviceData) {
        this.serviceData = serviceData;
    }

    /**
     * Null when the bytes are not a sequence of AD structures.
     */
    public static ScanRecord parseFromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
        int index = 0;
        while (index < bytes.length) {
            int length = bytes[index] & 0xFF;
            // A zero length marks padding after the last structure, so the rest of the bytes is
            // ignored.
            if (length == 0) {
                break;
            }
            // A structure that runs past the end makes the whole record null rather than partly
            // parsed.
            if (index + 1 + length > bytes.length) {
                return null;
            }
            int type = bytes[index + 1] & 0xFF;
            if (type == SERVICE_DATA_16_BIT && length >= 3) {
                // The UUID is little-endian: bytes 0x34 0x12 give 0x1234. The data after those two
                // bytes, up to the structure's end, is copied, and a repeated UUID keeps the later
                // data.
                int uuid16 = (bytes[index + 2] & 0xFF) | ((bytes[index + 3] & 0xFF) << 8);
                ParcelUuid uuid = new ParcelUuid(UUID.fromString(String.format(BASE_UUID_FORMAT, uuid16)));
                serviceData.put(uuid, Arrays.copyOfRange(bytes, index + 4, index + 1 + length));
            }
            index += length + 1;
        }
        return new ScanRecord(serviceData);
    }

    public byte[] getServiceData(ParcelUuid uuid) {
        return serviceData.get(uuid);
    }
}
