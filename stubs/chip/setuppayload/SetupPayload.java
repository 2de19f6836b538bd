/*
 * Stand-in for the Matter controller library's setup payload types (not served).
 */
package chip.setuppayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SetupPayload {
    public int version;
    public int vendorId;
    public int productId;
    public int commissioningFlow;
    public Set<DiscoveryCapability> discoveryCapabilities = new HashSet<>();
    public int discriminator;
    public long setupPinCode;
    public final List<OptionalQRCodeInfo> optionalQRCodeInfo = new ArrayList<>();

    /**
     * Repeated tags are all kept and all encoded here, where the library's map keeps one entry per
     * tag.
     */
    public void addOptionalQRCodeInfo(OptionalQRCodeInfo info) {
        optionalQRCodeInfo.add(info);
    }
}
