/*
 * Static helpers that act as the Android host around the Matter SDK in Robolectric tests. startSdk
 * resets the shared singletons and simulated state and runs at the start of each test. The BLE
 * helpers build advertisement bytes, feed them to the scanner's registered callbacks, and give
 * devices a scripted GATT. The DNS-SD helpers answer the browses and resolves the SDK registered
 * with the shadow NsdManager. Answers reach only listeners that are already registered, so tests
 * call settle or drainExecutor first.
 */
package com.calverex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import chip.devicecontroller.SimulatedMatterDevice;

import com.calverex.sdk.matter.business.ModuleBusiness;
import com.calverex.sdk.matter.discover.DiscoverServiceImp;
import com.calverex.sdk.matter.discover.MatterBleScanner;
import com.calverex.sdk.matter.discover.NsdManagerInstance;
import com.calverex.sdk.matterlib.MatterCloudApi;
import com.calverex.sdk.matterlib.OperationalDeviceResolver;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.link.DeviceLink;
import com.calverex.smart.sdk.bean.DeviceNodeBean;
import com.calverex.sdk.matterlib.FabricLocalCacheManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the SDK under Robolectric and plays the host's part: BLE advertisements, GATT links,
 * DNS-SD answers, Wi-Fi, and the main looper's clock.
 */
public final class MatterTestSupport {
    /**
     * UUIDs of the BLE service and characteristics that bleDevice puts into every simulated GATT;
     * C3 appears only when additional data is given.
     */
    public static final UUID MATTER_SERVICE = UUID.fromString("0000FFF6-0000-1000-8000-00805F9B34FB");
    public static final UUID C1 = UUID.fromString("18EE2EF5-263D-4559-959F-4F9C429F9D11");
    public static final UUID C2 = UUID.fromString("18EE2EF5-263D-4559-959F-4F9C429F9D12");
    private static final UUID C3 = UUID.fromString("64630238-8772-45F2-B87D-748A83218F04");
    /**
     * The client characteristic configuration descriptor that C2 carries, so its indications can
     * be switched on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Counter behind nextMac; nothing here resets it, so addresses stay distinct across tests in
     * one JVM.
     */
    private static int nextDevice;

    private MatterTestSupport() {
    }

    /**
     * The SDK's start, with the permissions granted and the simulated world emptied.
     */
    public static Application startSdk() {
        Application app = RuntimeEnvironment.getApplication();
        ThingSmartSdk.init(app);
        // Granted on the shadow application, so checks for these BLE permissions succeed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Clears any discovery, queued resolve, simulated device, cloud data and module state left
        // by an earlier test, since these are process-wide singletons.
        DiscoverServiceImp.getInstance().cancelDiscover();
        OperationalDeviceResolver.getInstance().reset();
        SimulatedMatterDevice.reset();
        MatterCloudApi.reset();
        ModuleBusiness.INSTANCE.reset();
        // Marks dev0 to dev9 offline on every DeviceLink; ids outside that range are not touched.
        for (DeviceLink link : DeviceLink.values()) {
            for (int i = 0; i < 10; i++) {
                link.setOnline("dev" + i, false);
            }
        }
        // Wi-Fi comes last, so every test starts on Wi-Fi unless it calls setWifi(false).
        setWifi(true);
        return app;
    }

    public static void setWifi(boolean connected) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Either way the active network is connected; only its type changes, so only a check for
        // Wi-Fi, not one for being online, tells the two apart.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                connected ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    /**
     * Waits until the SDK's single background thread has run what was queued so far.
     */
    public static void drainExecutor() throws InterruptedException {
        // Queues a countdown behind everything already submitted to the single thread, so the
        // countdown runs only after those tasks finish; tasks submitted later are not waited for.
        CountDownLatch latch = new CountDownLatch(1);
        ThingExecutor.getInstance().executeSingleThread(latch::countDown);
        // Fails after 30 seconds instead of hanging the test run.
        if (!latch.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("background thread stuck");
        }
    }

    /**
     * Waits for work that the SDK's caller-runs pool started.
     */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms against a 30-second deadline taken from nanoTime, which wall-clock
        // changes do not move.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }

    public static boolean browsing(String serviceType) {
        // A null or empty listener list both count as not browsing.
        List<NsdManager.DiscoveryListener> listeners = nsd().getDiscoveryListeners(serviceType);
        return listeners != null && !listeners.isEmpty();
    }

    public static void idleMain() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void advanceMain(long millis) {
        // Moves the main looper's clock forward and runs the tasks that come due, so delayed posts
        // can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the queued background work and then the main-thread work it posted.
     */
    public static void settle() throws InterruptedException {
        // Two rounds are needed because background work may post to the main thread, and that
        // main-thread work may queue more background work. Work chained any deeper is not waited
        // for.
        drainExecutor();
        idleMain();
        drainExecutor();
        idleMain();
    }

    // ---- BLE ----

    /**
     * A Matter BLE advertisement: flags, then 0xFFF6 service data (opcode, discriminator, vendor,
     * product, flags) and, when sdkFlags is not null, the SDK's flags and network-type bytes.
     */
    public static byte[] advertisement(int discriminator, int vendorId, int productId, Integer sdkFlags, int networkType) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Opcode byte 0, then the 12-bit discriminator low byte first, with the high part masked
        // to four bits; 3840 (0xF00) gives 0x00 then 0x0F.
        data.write(0x00);
        data.write(discriminator & 0xFF);
        data.write((discriminator >> 8) & 0x0F);
        // Vendor and product ids are written low byte first. write keeps only the low eight bits,
        // so 0xFFF1 gives 0xF1 then 0xFF.
        data.write(vendorId & 0xFF);
        data.write(vendorId >> 8);
        data.write(productId & 0xFF);
        data.write(productId >> 8);
        data.write(0x00);
        // Without sdkFlags the payload is 8 bytes; with them it is 10.
        if (sdkFlags != null) {
            data.write(sdkFlags);
            data.write(networkType);
        }
        byte[] serviceData = data.toByteArray();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Flags AD structure: the length 2 covers the type byte 0x01 and one flag byte.
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        // Service data AD structure: the length counts the type byte 0x16, the two UUID bytes for
        // 0xFFF6 written low byte first, and the payload, so an 8-byte payload gives 11.
        record.write(serviceData.length + 3);
        record.write(0x16);
        record.write(0xF6);
        record.write(0xFF);
        record.write(serviceData, 0, serviceData.length);
        return record.toByteArray();
    }

    public static BluetoothDevice bleDevice(String mac) {
        return bleDevice(mac, null);
    }

    /**
     * A device with the Matter BLE service (C1 written, C2 indicating, C3 readable when
     * additionalData is given); its GATT connects as soon as it is asked for.
     */
    public static BluetoothDevice bleDevice(String mac, byte[] additionalData) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // The interceptor builds the service anew on each gatt it is given, so every connection
        // sees the same layout.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(MATTER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(C1,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic c2 = new BluetoothGattCharacteristic(C2,
                    BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
            // C2 gets the configuration descriptor, and allowCharacteristicNotification lets the
            // shadow accept enabling notifications on it.
            c2.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c2);
            if (additionalData != null) {
                BluetoothGattCharacteristic c3 = new BluetoothGattCharacteristic(C3,
                        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
                c3.setValue(additionalData);
                service.addCharacteristic(c3);
            }
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(c2);
            // Services are added before connecting, so they are present when service discovery
            // runs on the connected link.
            gatt.connect();
        });
        return device;
    }

    public static String nextMac() {
        // Increments before formatting, so the first address is AA:BB:CC:00:00:01.
        nextDevice++;
        return String.format("AA:BB:CC:00:00:%02X", nextDevice);
    }

    /**
     * Hands an advertisement to every scan callback the scanner registered.
     */
    public static void advertise(BluetoothDevice device, byte[] record) {
        // RSSI -50 and timestamp 0 are fixed. Only callbacks registered by now receive the result,
        // so an advertisement sent before scanning starts is lost.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0L);
        for (ScanCallback callback : scanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public static java.util.Set<ScanCallback> scanCallbacks() {
        // Reads the callbacks from the shadow of the LE scanner on the adapter that
        // MatterBleScanner uses.
        return shadowOf(MatterBleScanner.INSTANCE.getBluetoothAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    // ---- DNS-SD ----

    public static ShadowNsdManager nsd() {
        // The shadow of the NsdManager held by NsdManagerInstance, so these helpers see the
        // listeners the SDK registered there.
        return shadowOf(NsdManagerInstance.INSTANCE.getNsdManager(null));
    }

    /**
     * Tells every browse of the service type that an instance of that name was found.
     */
    public static void browseAnswer(String serviceType, String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(serviceType);
        // Each browse gets only a name and type here; the host, port and TXT record come later
        // through resolveAnswer.
        for (NsdManager.DiscoveryListener listener : nsd().getDiscoveryListeners(serviceType)) {
            listener.onServiceFound(info);
        }
    }

    public static List<NsdManager.ResolveListener> resolveListeners(String serviceType, String name) {
        // The key carries only name and type, and the shadow's lookup returns the resolve
        // listeners registered for that instance; none gives an empty list instead of null.
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName(name);
        key.setServiceType(serviceType);
        List<NsdManager.ResolveListener> listeners = nsd().getResolveListeners(key);
        return listeners == null ? List.of() : listeners;
    }

    public static boolean isResolving(String serviceType, String name) {
        return !resolveListeners(serviceType, name).isEmpty();
    }

    /**
     * Answers the pending resolves of the instance with its address, port and TXT record.
     */
    public static void resolveAnswer(String serviceType, String name, String address, int port,
                                     Map<String, String> txt) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(serviceType);
        // A literal IP address is parsed without a DNS lookup.
        info.setHost(InetAddress.getByName(address));
        info.setPort(port);
        // Each TXT entry becomes an attribute; an empty map gives a record with no attributes, as
        // the operational answers use.
        txt.forEach(info::setAttribute);
        // Every pending resolve for the instance is answered, not just the first.
        for (NsdManager.ResolveListener listener : resolveListeners(serviceType, name)) {
            listener.onServiceResolved(info);
        }
    }

    public static void resolveFailure(String serviceType, String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(serviceType);
        for (NsdManager.ResolveListener listener : resolveListeners(serviceType, name)) {
            // Each pending resolve fails with FAILURE_INTERNAL_ERROR.
            listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
        }
    }

    // ---- known devices ----

    /**
     * Keeps what a data callback was told.
     */
    public static final class Captured<T> implements com.calverex.smart.sdk.api.IThingDataCallback<T> {
        public T value;
        public String error;
        public int calls;

        @Override
        public void onSuccess(T result) {
            value = result;
            calls++;
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            error = errorCode;
            calls++;
        }
    }

    /**
     * A device paired into the SDK's fabric, cached, and resolved on the operational network.
     */
    public static SimulatedMatterDevice discoveredDevice(String devId, long nodeId) throws Exception {
        SimulatedMatterDevice device = SimulatedMatterDevice.add(1234, 20202021L, 0x1234, 0x5678);
        device.devId = devId;
        // The SDK fabric entry with this node id is added before resolveKnown caches the same node
        // id, so the simulated device and the cache agree.
        device.addFabric(com.calverex.sdk.matterlib.MatterSdkManager.SDK_FABRIC_ID, 0xFFF1, nodeId, null, 112233L);
        resolveKnown(devId, nodeId);
        return device;
    }

    /**
     * Keeps a device paired into the SDK's fabric, as the app does, and resolves it on the
     * operational network.
     */
    public static void resolveKnown(String devId, long nodeId) throws Exception {
        cacheNode(devId, com.calverex.sdk.matterlib.MatterSdkManager.SDK_FABRIC_ID, nodeId);
        com.calverex.sdk.matterlib.OperationalDeviceManager.getInstance().resolveKnownDevices();
        for (Map.Entry<String, String> entry
                : com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager.INSTANCE.getOperationalDeviceMap().entrySet()) {
            if (entry.getValue().equals(devId)) {
                resolveAnswer("_matter._tcp.", entry.getKey(), "127.0.0.200", 5540, Map.of());
            }
        }
    }

    /**
     * Saves through FabricLocalCacheManager.saveMatterNode, which replaces any node saved earlier
     * for the same devId, as the cache test shows.
     */
    public static void cacheNode(String devId, long fabricId, long nodeId) {
        DeviceNodeBean node = new DeviceNodeBean();
        node.devId = devId;
        node.fabricId = fabricId;
        node.nodeId = nodeId;
        FabricLocalCacheManager.getInstance().saveMatterNode(node);
    }
}
