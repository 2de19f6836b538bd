/*
 * Stand-in for the Matter controller library's clusters (not served): the clusters, attributes
 * and commands the project uses, answered by the simulated device behind the connected device
 * pointer, as the session's fabric sees it.
 */
package chip.devicecontroller;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class ChipClusters {

    public interface IntegerAttributeCallback {
        void onSuccess(int value);

        void onError(Exception error);
    }

    public interface LongAttributeCallback {
        void onSuccess(long value);

        void onError(Exception error);
    }

    public interface CharStringAttributeCallback {
        void onSuccess(String value);

        void onError(Exception error);
    }

    public interface DefaultClusterCallback {
        void onSuccess();

        void onError(Exception error);
    }

    public abstract static class BaseChipCluster {
        protected final long devicePointer;
        protected final int endpointId;
        private final String name;

        protected BaseChipCluster(long devicePointer, int endpointId, String name) {
            this.devicePointer = devicePointer;
            // The endpoint id is stored but never read. Every cluster answers from the session's
            // device, whatever endpoint it was built for, whereas the real clusters address that
            // endpoint.
            this.endpointId = endpointId;
            this.name = name;
        }

        protected SimulatedMatterDevice.Session session() {
            return SimulatedMatterDevice.session(devicePointer);
        }

        protected Object read(String attribute) {
            SimulatedMatterDevice.Session session = session();
            Object value = session.device.read(name, attribute, session.fabricIndex, true);
            if (value == null) {
                throw new IllegalStateException("unsupported attribute " + name + "." + attribute);
            }
            return value;
        }

        /**
         * Computes the answer, then hands it on; a failure reaches onError instead.
         */
        protected <T> void answer(Supplier<T> value, Consumer<T> onSuccess, Consumer<Exception> onError) {
            T result;
            try {
                // Callbacks run on the calling thread before the read method returns. The real
                // library instead delivers them asynchronously, once the device answers over the
                // network.
                result = value.get();
            } catch (RuntimeException e) {
                onError.accept(e);
                return;
            }
            onSuccess.accept(result);
        }

        protected void readInt(String attribute, IntegerAttributeCallback callback) {
            answer(() -> ((Number) read(attribute)).intValue(), callback::onSuccess, callback::onError);
        }

        protected void readString(String attribute, CharStringAttributeCallback callback) {
            answer(() -> String.valueOf(read(attribute)), callback::onSuccess, callback::onError);
        }
    }

    public static class BasicInformationCluster extends BaseChipCluster {
        public BasicInformationCluster(long devicePointer, int endpointId) {
            super(devicePointer, endpointId, "BasicInformation");
        }

        public void readVendorIDAttribute(IntegerAttributeCallback callback) {
            readInt("VendorID", callback);
        }

        public void readProductIDAttribute(IntegerAttributeCallback callback) {
            readInt("ProductID", callback);
        }

        public void readUniqueIDAttribute(CharStringAttributeCallback callback) {
            readString("UniqueID", callback);
        }

        public void readProductLabelAttribute(CharStringAttributeCallback callback) {
            readString("ProductLabel", callback);
        }
    }

    public static class NetworkCommissioningCluster extends BaseChipCluster {
        public interface NetworksAttributeCallback {
            void onSuccess(List<ChipStructs.NetworkCommissioningClusterNetworkInfo> value);

            void onError(Exception error);
        }

        public NetworkCommissioningCluster(long devicePointer, int endpointId) {
            super(devicePointer, endpointId, "NetworkCommissioning");
        }

        public void readFeatureMapAttribute(LongAttributeCallback callback) {
            answer(() -> ((Number) read("FeatureMap")).longValue(), callback::onSuccess, callback::onError);
        }

        public void readNetworksAttribute(NetworksAttributeCallback callback) {
            answer(() -> {
                List<ChipStructs.NetworkCommissioningClusterNetworkInfo> networks = new ArrayList<>();
                for (Object ssid : (List<?>) read("Networks")) {
                    // Every listed network is reported as connected, whatever its state. In the
                    // real attribute, the Connected flag tells whether the device is on that
                    // network.
                    networks.add(new ChipStructs.NetworkCommissioningClusterNetworkInfo(
                            String.valueOf(ssid).getBytes(StandardCharsets.UTF_8), true));
                }
                return networks;
            }, callback::onSuccess, callback::onError);
        }
    }

    public static class OperationalCredentialsCluster extends BaseChipCluster {
        public OperationalCredentialsCluster(long devicePointer, int endpointId) {
            super(devicePointer, endpointId, "OperationalCredentials");
        }

        public void readSupportedFabricsAttribute(IntegerAttributeCallback callback) {
            readInt("SupportedFabrics", callback);
        }

        public void readCommissionedFabricsAttribute(IntegerAttributeCallback callback) {
            readInt("CommissionedFabrics", callback);
        }

        /**
         * Reports the current value once; the simulated device sends no later reports.
         */
        public void subscribeCommissionedFabricsAttribute(IntegerAttributeCallback callback, int minInterval,
                                                         int maxInterval) {
            readInt("CommissionedFabrics", callback);
        }
    }

    public static class AdministratorCommissioningCluster extends BaseChipCluster {
        public AdministratorCommissioningCluster(long devicePointer, int endpointId) {
            super(devicePointer, endpointId, "AdministratorCommissioning");
        }

        public void readWindowStatusAttribute(IntegerAttributeCallback callback) {
            readInt("WindowStatus", callback);
        }

        public void revokeCommissioning(DefaultClusterCallback callback, int timedInvokeTimeoutMs) {
            // The timed invoke timeout is ignored, and the window closes at once. The real command
            // is sent as a timed invoke bounded by that timeout.
            answer(() -> {
                session().device.closeWindow();
                return null;
            }, ignored -> callback.onSuccess(), callback::onError);
        }
    }

    public static class AccessControlCluster extends BaseChipCluster {
        public interface AclAttributeCallback {
            void onSuccess(List<ChipStructs.AccessControlClusterAccessControlEntryStruct> value);

            void onError(Exception error);
        }

        public AccessControlCluster(long devicePointer, int endpointId) {
            super(devicePointer, endpointId, "AccessControl");
        }

        public void readAclAttribute(AclAttributeCallback callback) {
            answer(() -> {
                List<ChipStructs.AccessControlClusterAccessControlEntryStruct> entries = new ArrayList<>();
                for (Object item : (List<?>) read("Acl")) {
                    SimulatedMatterDevice.AclEntry entry = (SimulatedMatterDevice.AclEntry) item;
                    entries.add(new ChipStructs.AccessControlClusterAccessControlEntryStruct(entry.privilege,
                            new ArrayList<>(entry.subjects), entry.fabricIndex));
                }
                return entries;
            }, callback::onSuccess, callback::onError);
        }
    }
}
