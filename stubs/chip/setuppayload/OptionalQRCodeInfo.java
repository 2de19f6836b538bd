/*
 * Stand-in for the Matter controller library's setup payload types (not served).
 */
package chip.setuppayload;

/**
 * A vendor-specific element of a QR code's optional data (tag 0x80 to 0xFF).
 */
public class OptionalQRCodeInfo {
    public enum OptionalQRCodeInfoType {
        TYPE_STRING,
        TYPE_INT32
    }

    public int tag;
    public OptionalQRCodeInfoType type;
    public String data;
    public int int32;
}
