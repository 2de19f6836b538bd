/*
 * Carries the target service, characteristic and device address of a write, together with its
 * command pieces and the response to report to; splitByteByLength builds those pieces.
 */
package com.calverex.smart.android.ble.connect.request;

import java.util.Arrays;
import java.util.UUID;

/**
 * One GATT write: the value, already split into pieces that fit the link, goes out piece by
 * piece to one characteristic.
 */
public class XRequest {
    private UUID serviceUuid;
    private UUID characterUuid;
    private String mac;
    /**
     * Each row is one piece, as splitByteByLength returns them.
     */
    private byte[][] command;
    private XResponse response;

    /**
     * Splits data into pieces of at most length bytes, in order; a length of 0 or less keeps the
     * data whole.
     */
    public static byte[][] splitByteByLength(byte[] data, int length) {
        // When no split is needed, the single returned piece is the caller's own array, not a
        // copy.
        if (length <= 0 || data.length <= length) {
            return new byte[][]{data};
        }
        // Ceiling division: 10 bytes with length 4 give 3 pieces, covering bytes 0 to 3, 4 to 7
        // and 8 to 9.
        int count = (data.length + length - 1) / length;
        byte[][] out = new byte[count][];
        for (int i = 0; i < count; i++) {
            out[i] = Arrays.copyOfRange(data, i * length, Math.min(data.length, (i + 1) * length));
        }
        return out;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public void setServiceUuid(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public UUID getCharacterUuid() {
        return characterUuid;
    }

    public void setCharacterUuid(UUID characterUuid) {
        this.characterUuid = characterUuid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public byte[][] getCommand() {
        return command;
    }

    public void setCommand(byte[][] command) {
        this.command = command;
    }

    public XResponse getResponse() {
        return response;
    }

    public void setResponse(XResponse response) {
        this.response = response;
    }
}
