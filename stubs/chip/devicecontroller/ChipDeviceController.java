/*
 * Stand-in for the Matter controller library's device controller (not served): one controller per
 * fabric, with the calls the project makes for PASE, commissioning, operational connections and
 * commissioning windows. Behind it are the simulated devices of SimulatedMatterDevice; BLE PASE
 * finds its device through the MAC that the platform's BLE manager holds for the connection id.
 */
package chip.devicecontroller;

import chip.platform.AndroidChipPlatform;
import chip.setuppayload.DiscoveryCapability;
import chip.setuppayload.SetupPayload;
import chip.setuppayload.SetupPayloadParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ChipDeviceController {
    /**
     * Error a PASE session reports when the device rejects the setup passcode.
     */
    public static final int ERROR_INVALID_PASSCODE = 0x2F;
    /**
     * Error reported when no device answers at the given connection or address.
     */
    public static final int ERROR_NOT_CONNECTED = 0x2D;
    public static final int ERROR_COMMISSIONING = 0xAC;

    private final AndroidChipPlatform platform;
    private final long fabricId;
    private final int vendorId;
    private final long controllerNodeId;
    private final byte[] rootPublicKey = new byte[64];
    private final Map<Long, SimulatedMatterDevice> paseSessions = new ConcurrentHashMap<>();
    private volatile CompletionListener completionListener;

    public interface CompletionListener {
        void onPairingComplete(int errorCode);

        void onReadCommissioningInfo(int vendorId, int productId, int discriminator, long passcode);

        void onCommissioningComplete(long nodeId, int errorCode);
    }

    public interface GetConnectedDeviceCallback {
        void onDeviceConnected(long devicePointer);

        void onConnectionFailure(long nodeId, Exception error);
    }

    public interface JsonCommandCallback {
        void onResponse(String json);

        void onError(Exception error);
    }

    public ChipDeviceController(AndroidChipPlatform platform, long fabricId, int vendorId, long controllerNodeId) {
        this.platform = platform;
        this.fabricId = fabricId;
        this.vendorId = vendorId;
        this.controllerNodeId = controllerNodeId;
        // The root public key is random bytes rather than the key of a root certificate. As a
        // result, two controllers with the same fabric id give different compressed fabric ids.
        new SecureRandom().nextBytes(rootPublicKey);
    }

    public void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * Compressed fabric id of the Matter specification: 8 bytes of HKDF-SHA256 over the root
     * public key, salted with the fabric id, info "CompressedFabric".
     */
    public long getCompressedFabricId() {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ByteBuffer.allocate(8).putLong(fabricId).array(), "HmacSHA256"));
            byte[] prk = mac.doFinal(rootPublicKey);
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update("CompressedFabric".getBytes(StandardCharsets.US_ASCII));
            mac.update((byte) 1);
            return ByteBuffer.wrap(mac.doFinal()).getLong();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void establishPaseConnection(long deviceId, int connId, long setupPincode) {
        String mac = platform.getBleManager().getConnectionMac(connId);
        pase(deviceId, SimulatedMatterDevice.byMac(mac), setupPincode);
    }

    public void establishPaseConnection(long deviceId, String address, int port, long setupPincode) {
        pase(deviceId, SimulatedMatterDevice.byAddress(address, port), setupPincode);
    }

    private void pase(long deviceId, SimulatedMatterDevice device, long setupPincode) {
        int error = 0;
        if (device == null) {
            error = ERROR_NOT_CONNECTED;
        } else if (setupPincode != (device.windowStatus != 0 ? device.windowPasscode : device.passcode)) {
            error = ERROR_INVALID_PASSCODE;
        } else {
            paseSessions.put(deviceId, device);
        }
        // The listener is called synchronously, before the call returns. In the real controller,
        // PASE completes asynchronously.
        completionListener.onPairingComplete(error);
    }

    /**
     * Commissions the device of an established PASE session into this fabric under the node id,
     * with the CASE authenticated tags of its operational certificate.
     */
    public void commissionDevice(long deviceId, List<Long> cats) {
        SimulatedMatterDevice device = paseSessions.remove(deviceId);
        CompletionListener listener = completionListener;
        if (device == null) {
            listener.onCommissioningComplete(deviceId, ERROR_NOT_CONNECTED);
            return;
        }
        listener.onReadCommissioningInfo(device.vendorId, device.productId, device.discriminator, device.passcode);
        try {
            List<Long> tags = cats == null ? Collections.emptyList() : cats;
            device.addFabric(fabricId, vendorId, deviceId, tags, tags.isEmpty() ? controllerNodeId : tags.get(0));
        } catch (IllegalStateException e) {
            listener.onCommissioningComplete(deviceId, ERROR_COMMISSIONING);
            return;
        }
        listener.onCommissioningComplete(deviceId, 0);
    }

    public void getConnectedDevicePointer(long nodeId, GetConnectedDeviceCallback callback) {
        SimulatedMatterDevice device = SimulatedMatterDevice.byNode(fabricId, nodeId);
        if (device == null) {
            callback.onConnectionFailure(nodeId, new IllegalStateException("node " + nodeId + " unreachable"));
            return;
        }
        // The connection succeeds at once, without any CASE exchange. Each call also registers a
        // new session pointer.
        callback.onDeviceConnected(SimulatedMatterDevice.connect(device, device.fabricOf(fabricId).fabricIndex));
    }

    /**
     * Opens an enhanced commissioning window and reports the setup codes that name it.
     */
    public void openPairingWindowWithPINCallback(long devicePointer, int duration, long iteration, int discriminator,
                                                 long setupPinCode, OpenCommissioningCallback callback) {
        SimulatedMatterDevice.Session session;
        try {
            session = SimulatedMatterDevice.session(devicePointer);
        } catch (IllegalStateException e) {
            callback.onError(ERROR_NOT_CONNECTED, devicePointer);
            return;
        }
        SimulatedMatterDevice device = session.device;
        try {
            // The duration and iteration arguments are ignored. The window stays open until it is
            // revoked or a fabric is added, unlike a real window, which closes on timeout.
            device.openWindow(session.fabricIndex, setupPinCode, discriminator);
        } catch (IllegalStateException e) {
            callback.onError(ERROR_COMMISSIONING, devicePointer);
            return;
        }
        SetupPayload payload = new SetupPayload();
        payload.vendorId = device.vendorId;
        payload.productId = device.productId;
        payload.discoveryCapabilities = Collections.singleton(DiscoveryCapability.ON_NETWORK);
        payload.discriminator = discriminator;
        payload.setupPinCode = setupPinCode;
        SetupPayloadParser parser = new SetupPayloadParser();
        try {
            callback.onSuccess(devicePointer, parser.getManualEntryCodeFromPayload(payload),
                    parser.getQrCodeFromPayload(payload));
        } catch (SetupPayloadParser.SetupPayloadException e) {
            callback.onError(ERROR_COMMISSIONING, devicePointer);
        }
    }

    /**
     * Carries the SDK's JSON command to the device over the operational session.
     */
    public void invokeJsonCommand(long devicePointer, String json, JsonCommandCallback callback) {
        try {
            SimulatedMatterDevice.Session session = SimulatedMatterDevice.session(devicePointer);
            callback.onResponse(session.device.handleJson(json, session.fabricIndex));
        } catch (RuntimeException e) {
            callback.onError(e);
        }
    }
}
