/*
 * Stand-in for the Matter controller library's setup payload codec (not served). It encodes for
 * real, from the Matter specification: the QR code ("MT:" and base-38 of the packed payload bits
 * followed by the TLV optional data) and the 11-digit manual pairing code with its Verhoeff
 * check digit.
 */
package chip.setuppayload;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class SetupPayloadParser {
    private static final String PREFIX = "MT:";
    private static final String BASE38 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-.";
    private static final int PAYLOAD_BITS = 88;
    private static final long MAX_PASSCODE = 99999998L;
    private static final int TLV_STRUCTURE = 0x15;
    private static final int TLV_END = 0x18;
    private static final int TLV_CONTEXT_UTF8_1 = 0x2C;
    private static final int TLV_CONTEXT_INT32 = 0x22;

    public static class SetupPayloadException extends Exception {
        public SetupPayloadException(String message) {
            super(message);
        }
    }

    /**
     * In the library this method and getManualEntryCodeFromPayload are native calls; here both are
     * worked out in Java.
     */
    public String getQrCodeFromPayload(SetupPayload payload) throws SetupPayloadException {
        check(payload);
        byte[] bits = new byte[PAYLOAD_BITS / 8];
        int offset = 0;
        offset = put(bits, offset, payload.version, 3);
        offset = put(bits, offset, payload.vendorId, 16);
        offset = put(bits, offset, payload.productId, 16);
        offset = put(bits, offset, payload.commissioningFlow, 2);
        int rendezvous = 0;
        for (DiscoveryCapability capability : payload.discoveryCapabilities) {
            rendezvous |= 1 << capability.ordinal();
        }
        offset = put(bits, offset, rendezvous, 8);
        offset = put(bits, offset, payload.discriminator, 12);
        put(bits, offset, payload.setupPinCode, 27);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bits, 0, bits.length);
        if (!payload.optionalQRCodeInfo.isEmpty()) {
            out.write(TLV_STRUCTURE);
            for (OptionalQRCodeInfo info : payload.optionalQRCodeInfo) {
                if (info.tag < 0x80 || info.tag > 0xFF) {
                    throw new SetupPayloadException("not a vendor tag: " + info.tag);
                }
                if (info.type == OptionalQRCodeInfo.OptionalQRCodeInfoType.TYPE_STRING) {
                    byte[] text = info.data.getBytes(StandardCharsets.UTF_8);
                    if (text.length > 0xFF) {
                        throw new SetupPayloadException("string too long");
                    }
                    out.write(TLV_CONTEXT_UTF8_1);
                    out.write(info.tag);
                    out.write(text.length);
                    out.write(text, 0, text.length);
                } else {
                    out.write(TLV_CONTEXT_INT32);
                    out.write(info.tag);
                    for (int i = 0; i < 4; i++) {
                        out.write(info.int32 >>> (8 * i));
                    }
                }
            }
            out.write(TLV_END);
        }
        return PREFIX + base38(out.toByteArray());
    }

    public String getManualEntryCodeFromPayload(SetupPayload payload) throws SetupPayloadException {
        check(payload);
        int shortDiscriminator = (payload.discriminator >> 8) & 0x0F;
        boolean vidPid = payload.commissioningFlow != 0;
        long passcode = payload.setupPinCode;
        StringBuilder code = new StringBuilder();
        code.append((vidPid ? 1 << 2 : 0) | (shortDiscriminator >> 2));
        code.append(String.format("%05d", ((shortDiscriminator & 0x3) << 14) | (passcode & 0x3FFF)));
        code.append(String.format("%04d", passcode >> 14));
        if (vidPid) {
            code.append(String.format("%05d%05d", payload.vendorId, payload.productId));
        }
        code.append(verhoeff(code));
        return code.toString();
    }

    private static void check(SetupPayload payload) throws SetupPayloadException {
        long pin = payload.setupPinCode;
        if (pin < 1 || pin > MAX_PASSCODE || pin == 11111111L || pin == 22222222L || pin == 33333333L
                || pin == 44444444L || pin == 55555555L || pin == 66666666L || pin == 77777777L
                || pin == 88888888L || pin == 12345678L || pin == 87654321L) {
            throw new SetupPayloadException("invalid passcode");
        }
        if (payload.discriminator < 0 || payload.discriminator > 0xFFF) {
            throw new SetupPayloadException("invalid discriminator");
        }
    }

    /**
     * Writes value's low bits at the bit offset, least significant bit first.
     */
    private static int put(byte[] out, int offset, long value, int bits) {
        for (int i = 0; i < bits; i++, offset++) {
            if (((value >> i) & 1) != 0) {
                out[offset / 8] |= (byte) (1 << (offset % 8));
            }
        }
        return offset;
    }

    private static String base38(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < data.length; i += 3) {
            int count = Math.min(3, data.length - i);
            long value = 0;
            for (int j = count - 1; j >= 0; j--) {
                value = (value << 8) | (data[i + j] & 0xFF);
            }
            int chars = count == 3 ? 5 : count == 2 ? 4 : 2;
            for (int c = 0; c < chars; c++) {
                text.append(BASE38.charAt((int) (value % 38)));
                value /= 38;
            }
        }
        return text.toString();
    }

    private static final int[][] D = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 2, 3, 4, 0, 6, 7, 8, 9, 5}, {2, 3, 4, 0, 1, 7, 8, 9, 5, 6},
            {3, 4, 0, 1, 2, 8, 9, 5, 6, 7}, {4, 0, 1, 2, 3, 9, 5, 6, 7, 8}, {5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
            {6, 5, 9, 8, 7, 1, 0, 4, 3, 2}, {7, 6, 5, 9, 8, 2, 1, 0, 4, 3}, {8, 7, 6, 5, 9, 3, 2, 1, 0, 4},
            {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}};
    private static final int[][] P = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 5, 7, 6, 2, 8, 3, 0, 9, 4}, {5, 8, 0, 3, 7, 9, 6, 1, 4, 2},
            {8, 9, 1, 6, 0, 4, 3, 5, 2, 7}, {9, 4, 5, 3, 1, 2, 6, 8, 7, 0}, {4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
            {2, 7, 9, 3, 8, 0, 6, 4, 1, 5}, {7, 0, 4, 6, 9, 1, 3, 2, 5, 8}};
    private static final int[] INV = {0, 4, 3, 2, 1, 5, 6, 7, 8, 9};

    private static int verhoeff(CharSequence digits) {
        int c = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            c = D[c][P[(i + 1) % 8][digit]];
        }
        return INV[c];
    }
}
