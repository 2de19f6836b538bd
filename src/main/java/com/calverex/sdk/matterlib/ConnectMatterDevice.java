/*
 * Runs one Matter pairing attempt, from the setup payload in a ConnectDeviceBuilder to a
 * ConnectResult or an error code. startDiscover arms a shared countdown and registers a search
 * listener. The first device found over BLE or mDNS gets a node id from the cloud, then a PASE
 * session is started; Thread devices also read a uuid and product id before checkDevice builds and
 * delivers the result. Each asynchronous step first checks CountdownUtil.isTimeout and drops its
 * event once the countdown has expired. The timeout and every search, cloud and pairing failure go
 * through onConnectError, which reports the code and then calls release; progress is also shared
 * through singletons such as CountdownUtil, PairState and RecordPairLog.
 */
package com.calverex.sdk.matterlib;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.RequiresApi;

import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.control.ThingMatterController;
import com.calverex.sdk.matter.discover.DiscoverServiceImp;
import com.calverex.sdk.matter.discover.DiscoveryDeviceManager;
import com.calverex.sdk.matter.discover.bean.DiscoveryBean;
import com.calverex.sdk.matter.discover.ble.BleServiceConnectManager;
import com.calverex.sdk.matter.model.bean.MatterNodeId;
import com.calverex.sdk.matter.presenter.MatterNocChainIssuer;
import com.calverex.sdk.matter.presenter.PaseConnectionKeeper;
import com.calverex.sdk.matter.util.CountdownUtil;
import com.calverex.sdk.matter.util.RecordPairLog;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.MainThreadPoster;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.sdk.api.IDiscoveryServiceListener;
import com.calverex.smart.sdk.api.IThingConnectDeviceCallback;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.MatterDevicePairCallback;
import com.calverex.smart.sdk.api.MatterDiscoveryCallback;
import com.calverex.smart.sdk.bean.BaseDiscoveryInfo;
import com.calverex.smart.sdk.bean.ConnectDeviceBuilder;
import com.calverex.smart.sdk.bean.ConnectResult;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.EstablishResult;
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;
import com.calverex.smart.sdk.bean.PASEParameters;
import com.calverex.smart.sdk.bean.ThreadNetworkScanResult;
import com.calverex.smart.sdk.bean.UuidInfo;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements CountdownListener so the countdown armed in startDiscover reports its expiry through
 * onTimeout. The inner listener classes are non-static, so they read and clear this object's
 * callbacks and call its private steps directly.
 */
@RequiresApi
public class ConnectMatterDevice implements CountdownUtil.CountdownListener {
    private static final String TAG = "thing_matter ThingConnectMatterDevice";
    /**
     * Discovery-style callback from the builder. It is set to null once onDiscovered or onError
     * has been delivered, so any later terminal event for this attempt finds it null and is not
     * passed on.
     */
    private MatterDiscoveryCallback discoveryCallback;
    /**
     * Connect-style callback from the builder. It may receive onFound first, then exactly one of
     * onConnected or onError, after which it is set to null.
     */
    private IThingConnectDeviceCallback connectCallback;
    private ConnectDeviceBuilder builder;
    /**
     * Cloud client used for the node id request and for the product-id lookup of shared Wi-Fi
     * devices.
     */
    private MatterCloudApi cloudApi;
    /**
     * Kept so release() can unregister it. It stays null until startDiscover gets past the
     * null-payload check.
     */
    private DiscoveryCallback searchDeviceListener;

    /**
     * Reads both callbacks once from the builder. Either one may be null, and the delivery paths
     * test them before use.
     */
    public ConnectMatterDevice(ConnectDeviceBuilder builder) {
        if (builder == null) {
            throw new IllegalArgumentException("Parameter builder is not allowed to be empty");
        }
        cloudApi = new MatterCloudApi();
        this.builder = builder;
        this.discoveryCallback = builder.getCallback();
        this.connectCallback = builder.getConnectCallback();
    }


    /**
     * This clears both callbacks and unregisters the search listener, so no further events are
     * delivered and a timed-out search pairs nothing. It closes the BLE connection when its id is
     * non-zero and returns PairState to IDLE. It also runs at the end of every error path.
     */
    public void release() {
        L.i(TAG, "ThingConnectMatterDevice release");
        if (discoveryCallback != null) {
            discoveryCallback = null;
        }
        if (connectCallback != null) {
            connectCallback = null;
        }
        DiscoveryDeviceManager.INSTANCE.unregisterSearchListener(searchDeviceListener);
        int connection = BleServiceConnectManager.INSTANCE.getConnection();
        if (connection != 0) {
            MatterSdkManager.getInstance().withApplication(ThingSmartSdk.getApplication())
                    .getBLEManager().onCloseConnection(connection);
        }
        PairState.state = PairState.IDLE;
    }

    /**
     * Starts a pairing attempt. If the builder has no setup payload, it reports 3013 through
     * onConnectError and starts nothing. Otherwise it arms the countdown and begins the search,
     * and all results arrive later through the callbacks.
     */
    public void startDiscover() {
        MatterLogger.reset();
        // Any discovery still running is cancelled before this attempt's own search is registered
        // and started.
        DiscoverServiceImp.getInstance().cancelDiscover();
        SetupPayload payload = builder.getSetupPayload();
        long timeOut = builder.getTimeout();
        long spaceId = builder.getSpaceId();
        if (payload == null) {
            L.e("thing_matter_pair ", "startDiscover payload is null");
            onConnectError("3013", "MatterCodeInfoPayload is empty");
            return;
        }
        // The discriminator is captured here and later copied onto the BLE result in
        // BleConnectListener.
        int discriminator = payload.discriminator.value;
        // The pairing start time is recorded in whole seconds.
        RecordPairLog.INSTANCE.start = System.currentTimeMillis() / 1000;
        MatterSdkManager.getInstance()
                .prepare();

        CountdownUtil countdownUtil = CountdownUtil.INSTANCE;
        // The countdown covers the whole pairing, not only the search. checkDevice stops it on
        // success; otherwise onTimeout reports 3007.
        countdownUtil.startCountdown(timeOut);
        countdownUtil.setCountdownListener(this);
        DiscoveryDeviceManager discoveryDeviceManager = DiscoveryDeviceManager.INSTANCE;
        // 原子标记：是否已处理扫描到的第一个设备
        final AtomicBoolean foundFlag = new AtomicBoolean(false);
        // A fresh listener is created for each attempt, and the flag is shared with it so that
        // only the first advertisement is handled.
        searchDeviceListener = new DeviceSearchListener(this, foundFlag, discoveryDeviceManager, discriminator, spaceId, payload);
        discoveryDeviceManager.registerSearchListener(searchDeviceListener);
        // The search gets 2000 less than the overall timeout when there is room, so it ends before
        // the countdown does. For example, 60000 gives a search of 58000, while 1500 stays 1500
        // because subtracting would leave nothing.
        long compensatedTimeout = timeOut > 2000 ? timeOut - 2000 : timeOut;
        discoveryDeviceManager.searchDevice(compensatedTimeout, payload);
    }

    /**
     * Asks the cloud for a node id within spaceId; the flow continues in NodeIdCallback, which
     * starts PASE. It is synchronized on this object, the same lock that onConnectError takes.
     */
    private synchronized void applyNodeId(DiscoveryResult event, long spaceId, SetupPayload payload) {
        MatterLogger.log(TAG, "apply node id");
        IThingDataCallback<MatterNodeId> callback = new NodeIdCallback(this, event, payload);
        cloudApi.applyNodeId(event, spaceId, callback);
    }


    /**
     * Final step of every successful path. It ignores results that arrive after the timeout, and
     * it stops the countdown so onTimeout can no longer report 3007. It then delivers the result
     * to whichever callbacks remain. Any Throwable thrown while building the result is reported as
     * 3036.
     */
    private void checkDevice(DiscoveryResult event) {
        try {
            CountdownUtil countdownUtil = CountdownUtil.INSTANCE;
            if (countdownUtil.isTimeout()) {
                return;
            }
            countdownUtil.stopCountdown();
            MatterLogger.log(TAG, "checkDevice success");
            // vendorBelong is 1 for a thing matter device and 2 for any other.
            RecordPairLog.INSTANCE.vendorBelong = event.isThingMatter ? 1 : 2;
            // 为保活connect做准备
            if (event.discoveryType == DiscoveryResult.DiscoveryType.BLE
                    && event.bleResult.establishResult.typeEnum == MatterDeviceTypeEnum.WIFI) {
                long nodeId = event.nodeId;
                long deviceId = MatterSdkManager.getInstance().toDeviceNodeId(nodeId);
                PaseConnectionKeeper.INSTANCE.startKeeper(deviceId);
            }
            //notify
            if (discoveryCallback != null) {
                L.i("thing_matter_pair ", "------connect device finish-----");
                LoadingHelper.getInstance().hide();
                // onDiscovered runs on the calling thread, whereas onConnected is posted to the
                // main thread by notifyConnected.
                discoveryCallback.onDiscovered(event);
                discoveryCallback = null;
            }
            if (connectCallback != null) {
                L.i("thing_matter_pair ", "------connect device finish-----");
                LoadingHelper.getInstance().hide();
                ConnectResult result = new ConnectResult();
                // Fills the type-specific fields. BLE provides the gateway id from the Thread
                // network scan and the uuid, when present; mDNS provides the IP address, port and
                // uuid.
                switch (event.discoveryType) {
                    case BLE:
                        result.discoveryType = ConnectResult.DiscoveryType.BLE;
                        BaseDiscoveryInfo baseInfo = event.bleResult;
                        result.typeEnum = baseInfo.establishResult.typeEnum;
                        ThreadNetworkScanResult threadNetworkScanResult = baseInfo.establishResult.threadNetworkScanResult;
                        if (threadNetworkScanResult != null) {
                            result.gwId = threadNetworkScanResult.gwId;
                        }
                        if (baseInfo.uuidInfo != null) {
                            result.uuid = baseInfo.uuidInfo.uuid;
                        }
                        break;
                    case MDNS:
                        result.discoveryType = ConnectResult.DiscoveryType.MDNS;
                        MatterDiscoveryInfo info = event.mdnsResult;
                        result.ipAddress = info.ipAddress;
                        result.port = info.port;
                        result.typeEnum = info.establishResult.typeEnum;
                        if (info.uuidInfo != null) {
                            result.uuid = info.uuidInfo.uuid;
                        }
                        break;
                }
                result.isThingMatter = event.isThingMatter;
                result.thingActive = event.thingActive;
                result.nodeId = event.nodeId;

                // Asks the cloud for the product id by uuid only for a shared, non-Thread device
                // whose product id is still empty. For example, such a device with an empty
                // thingProductId triggers the lookup: an empty answer gives 3036 and a failed
                // request gives 3062. A Thread device, or one that already has a product id, skips
                // the lookup.
                if (GatewayChecker.isShareDevice(event) && result.typeEnum != MatterDeviceTypeEnum.THREAD
                        && TextUtils.isEmpty(event.thingProductId)) {
                    L.i(TAG, "thing wifi matter device, get pid from cloud");
                    cloudApi.getMatterProductInfo(result.uuid, new IThingDataCallback<String>() {
                        @Override
                        public void onSuccess(String thingProductId) {
                            if (TextUtils.isEmpty(thingProductId)){
                                onConnectError("3036", "getMatterProductInfo failed");
                                return;
                            }
                            result.thingProductId = thingProductId;
                            notifyConnected(result);
                        }

                        @Override
                        public void onError(String errorCode, String errorMessage) {
                            L.e(TAG, "checkShareProduct error: " + errorCode + " msg: " + errorMessage);
                            onConnectError("3062", errorMessage);
                        }
                    });
                } else {
                    // Either the product id is already known, or the device does not qualify for
                    // the cloud lookup.
                    result.thingProductId = event.thingProductId;
                    notifyConnected(result);
                }

            }
        } catch (Throwable e) {
            onConnectError("3036", e.toString());
            L.w("thing_matter_pair ", "getMatterProductInfo ", e);
        }
    }

    /**
     * Posts delivery to the main thread; onConnected is called once and the callback is then
     * cleared.
     */
    private void notifyConnected(ConnectResult result) {
        MainThreadPoster.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                connectCallback.onConnected(result);
                connectCallback = null;
            }
        });
    }

    /**
     * Posts the error to the main thread, gives it to each callback still set and clears it, then
     * runs release(). If the timeout and a BLE error both arrive, the first posted runnable
     * delivers the code. The second finds both callbacks null and only runs release() again.
     */
    private synchronized void onConnectError(String errorCode, String errorMessage) {
        L.w("thing_matter_pair ", "onConnectError: " + errorMessage);
        MainThreadPoster.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (discoveryCallback != null) {
                    discoveryCallback.onError(errorCode, errorMessage);
                    discoveryCallback = null;
                }
                if (connectCallback != null) {
                    connectCallback.onError(errorCode, errorMessage);
                    connectCallback = null;
                }
                release();
            }
        });
    }

    @Override
    public void onTimeout() {
        L.i(TAG, "connectDevice timeout");
        onConnectError("3007", "connectDevice timeout");
    }

    /**
     * Search listener for one attempt. It holds the discriminator, space id and payload that the
     * later BLE and mDNS steps need.
     */
    class DeviceSearchListener implements DiscoveryCallback {
        final ConnectMatterDevice connectMatterDevice;
        final AtomicBoolean foundFlag;
        final DiscoveryDeviceManager deviceManager;
        final int discriminator;
        final long spaceId;
        final SetupPayload setupPayload;

        public DeviceSearchListener(ConnectMatterDevice connectMatterDevice, AtomicBoolean foundFlag, DiscoveryDeviceManager deviceManager, int discriminator, long spaceId, SetupPayload setupPayload) {
            this.connectMatterDevice = connectMatterDevice;
            this.foundFlag = foundFlag;
            this.deviceManager = deviceManager;
            this.discriminator = discriminator;
            this.spaceId = spaceId;
            this.setupPayload = setupPayload;
        }

        @Override
        public void onDiscovered(DiscoveryBean discoveryBean) {
            if (CountdownUtil.INSTANCE.isTimeout()) {
                return;
            }
            // getAndSet is atomic, so when two advertisements arrive at the same time only the
            // first caller sees false and continues.
            if (foundFlag.getAndSet(true)) {
                L.w(TAG, "**扫描到相同的广播只处理第一个**");
                return;
            }
            // Discovery is stopped and this listener unregistered before the device is handled, so
            // no further advertisements reach it.
            deviceManager.stopDiscovery(1001L);
            deviceManager.unregisterSearchListener(this);
            MatterLogger.log(TAG, "onFound");
            // A null device type marks an old device. The onFound flag is true only for a device
            // that is not old and is a thing matter device.
            boolean isOldDevice = (discoveryBean.getDeviceType() == null);
            L.i("thing_matter_pair ", "Current device " + (isOldDevice ? "is" : "is not") + " a old device");
            L.i("thing_matter_pair ", "found matter device....");
            if (discoveryCallback != null) {
                // onFound on discoveryCallback is invoked only when the reflection lookup returns
                // an empty list. Otherwise, each returned name containing "onFound" is only
                // logged.
                List<String> lists = ReflectionUtil.getMethodNames(discoveryCallback.getClass());
                L.i("thing_matter_pair ", "Current device " + (discoveryBean.isThingMatter() ? "is" : "is not") + " a thing matter device");
                if (lists.size() == 0) {
                    L.w("thing_matter_pair ", "The onFound method is implemented");
                    discoveryCallback.onFound(!isOldDevice && discoveryBean.isThingMatter(), discoveryBean.getDeviceType());
                }
                for (String methodName : lists) {
                    if (methodName.contains("onFound")) {
                        L.w("thing_matter_pair ", "The onFound method is not implemented");
                    }
                }
            }
            if (connectCallback != null) {
                connectCallback.onFound(!isOldDevice && discoveryBean.isThingMatter(), discoveryBean.getDeviceType());
            }

            DiscoveryResult.DiscoveryType discoveryType = discoveryBean.getDiscoveryType();
            if (discoveryType == DiscoveryResult.DiscoveryType.BLE) {
                L.i("thing_matter_pair ", "founded device by ble ");
                // For BLE discovery, the parsed object is cast to ScanLeBean.
                ScanLeBean scanLeBean = (ScanLeBean) discoveryBean.getParseObject();
                IDiscoveryServiceListener listener = new BleConnectListener(this, discoveryBean, isOldDevice);
                BleServiceConnectManager.INSTANCE.registerConnectServiceListener(listener);
                // A pin code of 0 sends the whole payload down the auto-scan path. Any other pin
                // code passes only the Bluetooth device on.
                if (setupPayload.setupPinCode == 0) {
                    BleServiceConnectManager.INSTANCE.dealWithAutoScanResult(scanLeBean, setupPayload);
                } else {
                    BleServiceConnectManager.INSTANCE.dealWithScanResult(scanLeBean.device);
                }
            } else if (discoveryType == DiscoveryResult.DiscoveryType.MDNS) {
                L.i("thing_matter_pair ", "founded device by mdns ");
                MatterDiscoveryInfo matterNSDData = (MatterDiscoveryInfo) discoveryBean.getParseObject();
                L.i("thing_matter_pair ", "Nsd discover success " + matterNSDData);
                RecordPairLog.INSTANCE.deviceKind = "ON_NETWORK";
                L.i("thing_matter_pair ", "commissioning mode " + matterNSDData.commissioningMode);
                DiscoveryResult event = new DiscoveryResult();
                event.discoveryType = DiscoveryResult.DiscoveryType.MDNS;
                event.isThingMatter = discoveryBean.isThingMatter();
                event.thingActive = matterNSDData.thingActive;
                event.deviceType = MatterDeviceTypeEnum.UN_KNOW;
                event.mdnsResult = matterNSDData;
                // The advertised vendor id, product id and discriminator overwrite the payload, so
                // the later PASE step uses the values the device reported.
                setupPayload.vendorId = matterNSDData.vendorId;
                setupPayload.productId = matterNSDData.productId;
                setupPayload.discriminator.value = matterNSDData.discriminator;
                RecordPairLog.INSTANCE.multipleFabric = matterNSDData.isEnhanceCommissioningMethod() ? "1" : "0";
                // A gateway found over mDNS is rejected with 3060 before any node id is requested.
                if (GatewayChecker.isGateway(event)) {
                    onConnectError("3060", "Multiple fabric not support gateway");
                } else {
                    applyNodeId(event, spaceId, setupPayload);
                }
            }
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            L.e(TAG, "searchDevice error: " + errorMessage);
            deviceManager.stopDiscovery(1001L);
            onConnectError(errorCode, errorMessage);
            deviceManager.unregisterSearchListener(this);
        }

        /**
         * Bridges the BLE service connection to the node id request, building the BLE
         * DiscoveryResult from the scanned bean.
         */
        class BleConnectListener implements IDiscoveryServiceListener {
            final DeviceSearchListener searchListener;
            final DiscoveryBean discoveryBean;
            final boolean isOldDevice;

            public BleConnectListener(DeviceSearchListener searchListener, DiscoveryBean discoveryBean, boolean isOldDevice) {
                this.searchListener = searchListener;
                this.discoveryBean = discoveryBean;
                this.isOldDevice = isOldDevice;
            }

            @Override
            public void onServiceConnected(DiscoveryResult.BleDiscoveryResult bleResult) {
                if (CountdownUtil.INSTANCE.isTimeout()) {
                    return;
                }
                L.i("thing_matter_pair ", "Ble service connected ");
                RecordPairLog.INSTANCE.deviceKind = "Scan_BLE";
                DiscoveryResult event = new DiscoveryResult();
                event.discoveryType = DiscoveryResult.DiscoveryType.BLE;
                event.isThingMatter = discoveryBean.isThingMatter();
                event.isBLEGateway = discoveryBean.isBLEGateway;
                event.deviceType = discoveryBean.getDeviceType();
                // The discriminator from the setup payload is written onto the BLE result.
                bleResult.discriminator = searchListener.discriminator;
                event.bleResult = bleResult;
                // Uses the same flag formula that was passed to onFound, so the controller and the
                // callbacks agree on the device kind.
                ThingMatterController.INSTANCE.setPairThingDevice(!isOldDevice && discoveryBean.isThingMatter());
                applyNodeId(event, searchListener.spaceId, searchListener.setupPayload);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                L.i("thing_matter_pair ", "Ble service connect error");
                onConnectError(errorCode, errorMsg);
            }
        }
    }


    /**
     * Receives the cloud node id and starts PASE. It owns the DiscoveryResult that the pairing
     * callbacks later complete and pass to checkDevice.
     */
    class NodeIdCallback implements IThingDataCallback<MatterNodeId> {
        final DiscoveryResult result;
        final SetupPayload payload;
        final ConnectMatterDevice connectMatterDevice;

        public NodeIdCallback(ConnectMatterDevice connectMatterDevice, DiscoveryResult event, SetupPayload payload) {
            this.connectMatterDevice = connectMatterDevice;
            this.result = event;
            this.payload = payload;
        }

        @Override
        public void onSuccess(MatterNodeId matterNodeId) {
            if (CountdownUtil.INSTANCE.isTimeout()) {
                return;
            }
            MatterLogger.log(TAG, "apply node id success");
            // Chooses whether the NOC chain uses CATs; the cats from the cloud are set in either
            // case.
            if (GatewayChecker.isCatRequired(result)) {
                MatterNocChainIssuer.INSTANCE.shouldUseCat();
            } else {
                // 其他情况，都不需要使用cat
                MatterNocChainIssuer.INSTANCE.shouldNotUseCat();
            }
            MatterNocChainIssuer.INSTANCE.setCats(matterNodeId.cats);
            final long nodeId = matterNodeId.nodeId;
            // Stored on the result so checkDevice can report it and, for BLE Wi-Fi devices,
            // convert it for the keeper.
            result.nodeId = nodeId;
            // 走标准流程，PASE配网
            String gwId = payload.gwId;
            // A gateway id from the scanned payload takes precedence over the one passed in
            // through the builder.
            if (TextUtils.isEmpty(gwId)) {
                // 扫描到的设备没有网关id，通过外部传参
                gwId = builder.getGwId();
            }
            PASEParameters parameters = new PASEParameters.PASEParametersBuilder()
                    .setupPinCode(payload.setupPinCode)
                    .discoveryResult(result)
                    .gwId(gwId)
                    .build();
            MatterDevicePairCallback callback = new PairCallback(this, nodeId);
            // The callback is set before startPase so that the session's outcome reaches this
            // attempt's PairCallback.
            PaseSession.getInstance().setPairCallback(callback);
            PaseSession.getInstance().startPase(parameters);
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            L.w(TAG, "[applyNodeId mNSD] Cloud distribution node id fail " + errorMessage);
            // A permission failure, recognised by its code or its message, is reported as 3063;
            // any other code is passed on unchanged.
            if (TextUtils.equals("PERMISSION_DENIED", errorCode) || errorMessage.contains("没权限")) {
                errorCode = "3063";
            }
            onConnectError(errorCode, errorMessage);
        }

        /**
         * Receives the outcome of the PASE session for the node id that the cloud assigned.
         */
        class PairCallback implements MatterDevicePairCallback {
            final long nodeId;
            final NodeIdCallback nodeIdCallback;

            public PairCallback(NodeIdCallback nodeIdCallback, long nodeId) {
                this.nodeIdCallback = nodeIdCallback;
                this.nodeId = nodeId;
            }

            @Override
            public void matterPairSuccess(EstablishResult establishResult) {
                if (CountdownUtil.INSTANCE.isTimeout()) {
                    return;
                }
                // The establish result is stored on the matching sub-result, because checkDevice
                // reads typeEnum and the Thread scan from there.
                switch (nodeIdCallback.result.discoveryType) {
                    case BLE:
                        nodeIdCallback.result.bleResult.establishResult = establishResult;
                        break;
                    case MDNS:
                        nodeIdCallback.result.mdnsResult.establishResult = establishResult;
                        break;
                }

                long deviceNodeId = MatterSdkManager.getInstance().toDeviceNodeId(nodeId);
                // Thread devices first read a uuid and product id; every other type goes straight
                // to checkDevice.
                if (establishResult.typeEnum == MatterDeviceTypeEnum.THREAD) {
                    MatterCommissioner.pairThreadDevice(deviceNodeId, new UuidCallback(this));
                } else {
                    checkDevice(nodeIdCallback.result);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                L.i(TAG, "[establishPASEConnection ] pair device fail " + errorMessage);
                onConnectError(errorCode, errorMessage);
            }

            @Override
            public void onReadCommissioningInfo(int vendorId, int productId, int discriminator, int passcode) {
                payload.vendorId = vendorId;
                payload.productId = productId;
            }

            /**
             * Completes a Thread pairing after the uuid read. Whether the read succeeds or fails,
             * it ends in checkDevice.
             */
            class UuidCallback implements IThingResultCallback<Pair<String, String>> {
                final PairCallback pairCallback;

                public UuidCallback(PairCallback pairCallback) {
                    this.pairCallback = pairCallback;
                }

                @Override
                public void onSuccess(Pair<String, String> result) {
                    if (CountdownUtil.INSTANCE.isTimeout()) {
                        return;
                    }
                    // The pair holds the uuid first and the product id second.
                    String uuid = result.first;
                    final String thingProductId = result.second;
                    // A successful read marks the device as thing matter even if discovery said
                    // otherwise.
                    pairCallback.nodeIdCallback.result.isThingMatter = true;
                    if (!TextUtils.isEmpty(uuid)) {
                        BaseDiscoveryInfo baseDiscoveryInfo = null;
                        if (pairCallback.nodeIdCallback.result.discoveryType == DiscoveryResult.DiscoveryType.MDNS) {
                            baseDiscoveryInfo = pairCallback.nodeIdCallback.result.mdnsResult;
                        } else if (pairCallback.nodeIdCallback.result.discoveryType == DiscoveryResult.DiscoveryType.BLE) {
                            baseDiscoveryInfo = pairCallback.nodeIdCallback.result.bleResult;
                        }
                        // Writes the uuid into the existing UuidInfo, or creates one when it is
                        // absent.
                        if (baseDiscoveryInfo != null && baseDiscoveryInfo.uuidInfo != null) {
                            baseDiscoveryInfo.uuidInfo.uuid = uuid;
                        } else if (baseDiscoveryInfo != null) {
                            baseDiscoveryInfo.uuidInfo = new UuidInfo();
                            baseDiscoveryInfo.uuidInfo.uuid = uuid;
                        }
                    }
                    // An empty product id leaves any existing value untouched.
                    if (!TextUtils.isEmpty(thingProductId)) {
                        pairCallback.nodeIdCallback.result.thingProductId = thingProductId;
                    }
                    checkDevice(pairCallback.nodeIdCallback.result);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    if (CountdownUtil.INSTANCE.isTimeout()) {
                        return;
                    }
                    // A failed uuid read does not fail the pairing. A shared device is marked as
                    // not thing matter, and the result still goes to checkDevice.
                    if (GatewayChecker.isShareDevice(pairCallback.nodeIdCallback.result)) {
                        pairCallback.nodeIdCallback.result.isThingMatter = false;
                        L.i(TAG, "share device set thingMatter false");
                    }
                    L.i("thing_matter_pair ", "readThingUuid error: " + errorMessage);
                    checkDevice(pairCallback.nodeIdCallback.result);
                }
            }
        }
    }
}
