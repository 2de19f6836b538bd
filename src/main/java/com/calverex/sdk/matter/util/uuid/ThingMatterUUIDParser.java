/*
 * Converts the hex identifier to bytes, checks that the header and the declared uuid fit, then
 * fills a UuidInfo from the header fields. The encrypted part is cut from the original string
 * rather than rebuilt from the bytes, so its hex letters keep their case.
 */
package com.calverex.sdk.matter.util.uuid;

import com.calverex.smart.sdk.bean.UuidInfo;

import java.nio.charset.StandardCharsets;

/**
 * Parses the SDK's rotating identifier, a hex string of: byte 0 flags (bit 0: the node id may be
 * reused), bytes 1-2 the rotation counter (big-endian), byte 3 the uuid's length N, N bytes the
 * uuid (ASCII), and the rest the encrypted part, kept as hex.
 */
public enum ThingMatterUUIDParser {
    INSTANCE;

    private static final int HEADER_LENGTH = 4;

    /**
     * Null when the identifier is not hex, is too short or carries no uuid.
     */
    public UuidInfo parseUuidInfo(String identifier) {
        byte[] bytes = hexToBytes(identifier);
        if (bytes == null || bytes.length < HEADER_LENGTH) {
            return null;
        }
        int uuidLength = bytes[3] & 0xFF;
        // A zero length, or one that reaches past the data, rejects the identifier. A length that
        // exactly fills the data leaves the encrypted part empty.
        if (uuidLength == 0 || bytes.length < HEADER_LENGTH + uuidLength) {
            return null;
        }
        UuidInfo info = new UuidInfo();
        info.nodeIdReuseFlag = (bytes[0] & 0x01) != 0;
        // Example: bytes 01 02 give counter 258.
        info.counter = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
        info.uuid = new String(bytes, HEADER_LENGTH, uuidLength, StandardCharsets.US_ASCII);
        // Each byte takes two hex characters, so the uuid ends at character (4 + N) * 2.
        info.encryptedData = identifier.substring((HEADER_LENGTH + uuidLength) * 2);
        return info;
    }

    private static byte[] hexToBytes(String hex) {
        // An odd length or any non-hex character gives null. Upper- and lower-case digits are both
        // accepted.
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
