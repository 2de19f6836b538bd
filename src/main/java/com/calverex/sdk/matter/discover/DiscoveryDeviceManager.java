/*
 * Starts Matter device discovery over BLE scanning and mDNS/DNS-SD, and turns each hit into a
 * DiscoveryBean for every registered DiscoveryCallback. searchDevice reads the discriminator and
 * discovery capabilities from a SetupPayload and chooses mDNS only, BLE only, or both through
 * dualChannelScan. autoSearchDevice runs both channels for five minutes with no discriminator
 * filter. BLE goes through ThingMatterBleScanManager and mDNS through the DiscoverServiceImp
 * singleton, using handle pair 1001/2001 for targeted searches and 1002/2002 for the automatic
 * one. Callbacks receive results only once registered through registerSearchListener, and
 * stopDiscovery ends BLE and one resolver handle.
 */
package com.calverex.sdk.matter.discover;

import androidx.annotation.RequiresApi;

import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.api.IMatterNsdDiscoverListener;
import com.calverex.sdk.matter.discover.bean.DiscoveryBean;
import com.calverex.sdk.matter.discover.ble.ThingMatterBleScanManager;
import com.calverex.sdk.matter.discover.ble.bean.ThingMatterLeBean;
import com.calverex.sdk.matter.discover.BleScanCallback;
import com.calverex.sdk.matterlib.DiscoveryCallback;
import com.calverex.sdk.matterlib.DiscriminatorMatcher;
import com.calverex.sdk.matterlib.MatterLogger;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;
import com.calverex.smart.sdk.enums.DiscoveryCapability;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RequiresApi
public enum DiscoveryDeviceManager {
    INSTANCE;

    /**
     * Copy-on-write, so callbacks can register or unregister from any thread while a scan iterates
     * the list. Because it is a list, a callback added twice is notified twice per hit.
     */
    List<DiscoveryCallback> mDiscoveryListenerList = new CopyOnWriteArrayList<>();
    private static final String TAG = "thing_matter DiscoveryDevice";

    /**
     * Finds nearby devices without a target. Every BLE hit is reported, and mDNS records are
     * reported unless they use the enhanced commissioning method. Both channels start together and
     * share one timeout.
     */
    public void autoSearchDevice() {
        // ble 300000
        long timeout = 5 * 60 * 1000L;
        ThingMatterBleScanManager.INSTANCE.startScan(
                timeout,
                new BleScanCallback() {

                    @Override
                    public void onScanFailed(int errorCode) {
                        // A scan failure here is only logged; registered callbacks hear nothing.
                        L.w(TAG, "ble scan failed, errorCode = " + errorCode);
                    }

                    @Override
                    public void onDeviceFound(ScanLeBean scanLeBean, int discriminator) {
                        // Assumes the BLE scanner stores a ThingMatterLeBean in parseObject; any
                        // other type fails the cast.
                        ThingMatterLeBean matterLeBean = (ThingMatterLeBean) scanLeBean.parseObject;
                        if (!mDiscoveryListenerList.isEmpty()) {
                            for (DiscoveryCallback discoveryListener : mDiscoveryListenerList) {
                                // Each callback gets a fresh bean, so one callback changing its
                                // bean cannot affect what another receives.
                                DiscoveryBean discoveryBean = new DiscoveryBean();
                                discoveryBean.isBLEGateway = matterLeBean.isBLEGateway();
                                discoveryBean.setDeviceType(matterLeBean.getDeviceType());
                                discoveryBean.setThingMatter(matterLeBean.isThingMatter());
                                discoveryBean.setDiscoveryType(DiscoveryResult.DiscoveryType.BLE);
                                discoveryBean.setParseObject(scanLeBean);
                                discoveryListener.onDiscovered(discoveryBean);
                            }
                        }
                    }
                });

        // Uses handles 1002/2002; resetDiscovery also stops callback handle 1002.
        DiscoverServiceImp.getInstance()
                .startDiscoveryServicesByNsd(
                        true,
                        timeout,
                        1002L,
                        2002L,
                        new IMatterNsdDiscoverListener() {
                            // This listener never removes itself, so it reports every record the
                            // resolver resolves until reset or cancel clears the listener set.
                            @Override
                            public void matterDnsDiscover(MatterDiscoveryInfo matterDiscoveryInfo) {
                                // Records using the enhanced commissioning method are dropped;
                                // only the others continue.
                                if (matterDiscoveryInfo.isEnhanceCommissioningMethod()) {
                                    L.i(TAG, "only support base thing gateway matter");
                                    return;
                                }
                                // The Thing flag tests the identifier for null only, not for
                                // emptiness.
                                boolean isThingRotatingDeviceIdentifier =
                                        matterDiscoveryInfo.thingRotatingDeviceIdentifier != null;
                                // 有结果了，回调
                                if (!mDiscoveryListenerList.isEmpty()) {
                                    for (DiscoveryCallback discoveryListener :
                                            mDiscoveryListenerList) {
                                        DiscoveryBean discoveryBean = new DiscoveryBean();
                                        discoveryBean.setDeviceType(MatterDeviceTypeEnum.ON_NETWORK);
                                        discoveryBean.setThingMatter(isThingRotatingDeviceIdentifier);
                                        discoveryBean.setDiscoveryType(
                                                DiscoveryResult.DiscoveryType.MDNS);
                                        // parseObject holds a MatterDiscoveryInfo for mDNS hits
                                        // and a ScanLeBean for BLE hits, so consumers must check
                                        // the discovery type before casting.
                                        discoveryBean.setParseObject(matterDiscoveryInfo);
                                        discoveryListener.onDiscovered(discoveryBean);
                                    }
                                }
                            }

                            @Override
                            public void onError(String errorCode, String errorMsg) {
                                // Errors, including the service's timeout, are only logged;
                                // callbacks are not told.
                                L.w(TAG, "startDiscoveryServicesByNsd error: " + errorMsg);
                            }
                        });
    }

    /**
     * Runs BLE and mDNS together for one target discriminator. Each channel filters its own hits
     * with DiscriminatorMatcher, and a hit on one channel does not stop the other, so a device
     * seen on both reaches callbacks from each.
     */
    public void dualChannelScan(
            boolean onNetwork, long timeout, int originDiscriminator, boolean shortDiscriminator) {
        // ble
        ThingMatterBleScanManager.INSTANCE.startScan(
                timeout,
                new BleScanCallback() {

                    @Override
                    public void onScanFailed(int errorCode) {
                        // Only logged; unlike the BLE-only path in searchDevice, callbacks get no
                        // error.
                        L.w(TAG, "ble scan failed, errorCode = " + errorCode);
                    }

                    @Override
                    public void onDeviceFound(ScanLeBean scanLeBean, int discriminator) {
                        // Only advertisements whose discriminator matches the payload's pass;
                        // others are dropped silently.
                        if (DiscriminatorMatcher.matches(
                                discriminator, originDiscriminator, shortDiscriminator)) {
                            ThingMatterLeBean matterLeBean = (ThingMatterLeBean) scanLeBean.parseObject;
                            if (!mDiscoveryListenerList.isEmpty()) {
                                for (DiscoveryCallback discoveryListener : mDiscoveryListenerList) {
                                    DiscoveryBean discoveryBean = new DiscoveryBean();
                                    discoveryBean.isBLEGateway = matterLeBean.isBLEGateway();
                                    discoveryBean.setDeviceType(matterLeBean.getDeviceType());
                                    discoveryBean.setThingMatter(matterLeBean.isThingMatter());
                                    discoveryBean.setDiscoveryType(DiscoveryResult.DiscoveryType.BLE);
                                    discoveryBean.setParseObject(scanLeBean);
                                    discoveryListener.onDiscovered(discoveryBean);
                                }
                            }
                        }
                    }
                });

        // mdns
        DiscoverServiceImp.getInstance()
                .startDiscoveryServicesByNsd(
                        onNetwork,
                        timeout,
                        1001L,
                        2001L,
                        new IMatterNsdDiscoverListener() {
                            @Override
                            public void matterDnsDiscover(MatterDiscoveryInfo matterDiscoveryInfo) {
                                // With onNetwork false, only enhanced-commissioning records pass.
                                // searchDevice always calls this method with onNetwork true, so
                                // from there every record goes on to the discriminator check.
                                if (!onNetwork
                                        && !matterDiscoveryInfo.isEnhanceCommissioningMethod()) {
                                    L.w(TAG, "not on_network or not ECM.");
                                    return;
                                }
                                if (DiscriminatorMatcher.matches(
                                        matterDiscoveryInfo.discriminator,
                                        originDiscriminator,
                                        shortDiscriminator)) {
                                    // mdns
                                    boolean isThingRotatingDeviceIdentifier =
                                            matterDiscoveryInfo.thingRotatingDeviceIdentifier
                                                    != null;
                                    // 有结果了，回调
                                    if (!mDiscoveryListenerList.isEmpty()) {
                                        for (DiscoveryCallback discoveryListener :
                                                mDiscoveryListenerList) {
                                            DiscoveryBean discoveryBean = new DiscoveryBean();
                                            discoveryBean.setDeviceType(
                                                    MatterDeviceTypeEnum.ON_NETWORK);
                                            discoveryBean.setThingMatter(
                                                    isThingRotatingDeviceIdentifier);
                                            discoveryBean.setDiscoveryType(
                                                    DiscoveryResult.DiscoveryType.MDNS);
                                            discoveryBean.setParseObject(matterDiscoveryInfo);
                                            discoveryListener.onDiscovered(discoveryBean);
                                        }
                                    }
                                    // After the first matching record, this listener leaves the
                                    // service's set, so later records are not reported over mDNS;
                                    // the resolver itself is not stopped here, and the BLE scan
                                    // keeps running.
                                    DiscoverServiceImp.getInstance().removeListener(this);
                                }
                            }

                            @Override
                            public void onError(String errorCode, String errorMsg) {
                                // Errors, including the 3004 deadline error, are only logged and
                                // never reach callbacks on this path.
                                L.w(TAG, "startDiscoveryServicesByNsd error: " + errorMsg);
                            }
                        });
    }

    /**
     * 注册回调接口
     */
    public void registerSearchListener(DiscoveryCallback discoveryListener) {
        // Null is ignored, so iteration over the list never meets a null callback.
        if (null != discoveryListener) {
            mDiscoveryListenerList.add(discoveryListener);
        }
    }

    /**
     * 取消回调接口
     */
    public void unregisterSearchListener(DiscoveryCallback discoveryListener) {
        // List removal drops the first occurrence only, so a callback registered twice stays
        // registered once.
        if (null != discoveryListener) {
            mDiscoveryListenerList.remove(discoveryListener);
        }
    }

    /**
     * Picks the channels from the payload. Example: {ON_NETWORK} gives mDNS only. {BLE,
     * ON_NETWORK} gives both. {BLE} gives BLE only, or both with a short discriminator. An empty
     * set gives BLE only, or both with a short discriminator.
     */
    public void searchDevice(long timeout, SetupPayload payload) {
        // These fields are read on the calling thread, so a missing payload or discriminator fails
        // here rather than inside the executor task.
        int originDiscriminator = payload.discriminator.value;
        boolean shortDiscriminator = payload.discriminator.shortDiscriminator;
        // Channel selection and scan start run inside a Runnable handed to ThingExecutor, so
        // searchDevice may return before any scan has begun.
        ThingExecutor.getInstance()
                .excutorCallerRunsPolicy(
                        new Runnable() {
                            @Override
                            public void run() {
                                // 发现方式
                                Set<DiscoveryCapability> discoveryCapabilities =
                                        payload.discoveryCapabilities;
                                boolean isOnNetwork =
                                        discoveryCapabilities.contains(
                                                DiscoveryCapability.ON_NETWORK);
                                // A short discriminator forces mDNS on, whatever the capabilities
                                // say, so such payloads never take the BLE-only path.
                                if (shortDiscriminator) {
                                    L.i(TAG, "short discriminator start discovery.");
                                    isOnNetwork = true;
                                }
                                if (isOnNetwork) {
                                    // mdns
                                    if (discoveryCapabilities.size() == 1
                                            && !discoveryCapabilities.contains(DiscoveryCapability.BLE)) {
                                        MatterLogger.log(TAG, "discover only mDns");
                                        // Same handle pair as dualChannelScan, so
                                        // stopDiscovery(1001L) ends either kind of targeted
                                        // search.
                                        DiscoverServiceImp.getInstance()
                                                .startDiscoveryServicesByNsd(
                                                        true,
                                                        timeout,
                                                        1001L,
                                                        2001L,
                                                        new IMatterNsdDiscoverListener() {
                                                            @Override
                                                            public void matterDnsDiscover(
                                                                    MatterDiscoveryInfo
                                                                            matterDiscoveryInfo) {
                                                                // Non-matching records are ignored, and the listener
                                                                // stays registered for the next one.
                                                                if (DiscriminatorMatcher
                                                                        .matches(
                                                                                matterDiscoveryInfo
                                                                                        .discriminator,
                                                                                originDiscriminator,
                                                                                shortDiscriminator)) {
                                                                    // mdns
                                                                    boolean
                                                                            isThingRotatingDeviceIdentifier =
                                                                                    matterDiscoveryInfo
                                                                                                    .thingRotatingDeviceIdentifier
                                                                                            != null;
                                                                    // 有结果了，回调
                                                                    if (!mDiscoveryListenerList
                                                                            .isEmpty()) {
                                                                        for (DiscoveryCallback
                                                                                discoveryListener :
                                                                                mDiscoveryListenerList) {
                                                                            DiscoveryBean
                                                                                    discoveryBean =
                                                                                            new DiscoveryBean();
                                                                            discoveryBean
                                                                                    .setDeviceType(
                                                                                            MatterDeviceTypeEnum
                                                                                                    .ON_NETWORK);
                                                                            discoveryBean
                                                                                    .setThingMatter(
                                                                                            isThingRotatingDeviceIdentifier);
                                                                            discoveryBean
                                                                                    .setDiscoveryType(
                                                                                            DiscoveryResult
                                                                                                    .DiscoveryType
                                                                                                    .MDNS);
                                                                            discoveryBean
                                                                                    .setParseObject(
                                                                                            matterDiscoveryInfo);
                                                                            discoveryListener
                                                                                    .onDiscovered(
                                                                                            discoveryBean);
                                                                        }
                                                                    }
                                                                    // Removed after the first match, so later records
                                                                    // stop reaching this listener.
                                                                    DiscoverServiceImp.getInstance()
                                                                            .removeListener(this);
                                                                }
                                                            }

                                                            @Override
                                                            public void onError(
                                                                    String errorCode,
                                                                    String errorMsg) {
                                                                // Unlike the other mDNS listeners, this one passes
                                                                // errors to every callback; the service's deadline
                                                                // error arrives here as code 3004.
                                                                if (!mDiscoveryListenerList
                                                                        .isEmpty()) {
                                                                    for (DiscoveryCallback
                                                                            discoveryListener :
                                                                                    mDiscoveryListenerList) {
                                                                        discoveryListener.onError(
                                                                                errorCode,
                                                                                errorMsg);
                                                                    }
                                                                }
                                                                // Removed on error too, so no record can be reported
                                                                // after the timeout.
                                                                DiscoverServiceImp.getInstance()
                                                                        .removeListener(this);
                                                            }
                                                        });
                                        // Returning keeps the mDNS-only case from also starting
                                        // the dual scan below.
                                        return;
                                    }
                                    MatterLogger.log(TAG, "discover ble first");
                                    // 双通道
                                    dualChannelScan(
                                            isOnNetwork, timeout, originDiscriminator, shortDiscriminator);
                                    return;
                                }
                                // ble
                                MatterLogger.log(TAG, "discover only ble ");
                                // The only path whose BLE failure reaches callbacks, as error 3034
                                // with the scanner's code in the message.
                                ThingMatterBleScanManager.INSTANCE.startScan(
                                        timeout,
                                        new BleScanCallback() {

                                            @Override
                                            public void onScanFailed(int errorCode) {
                                                L.w(TAG, "ble scan failed, errorCode = " + errorCode);
                                                if (!mDiscoveryListenerList.isEmpty()) {
                                                    for (DiscoveryCallback discoveryListener :
                                                            mDiscoveryListenerList) {
                                                        discoveryListener.onError("3034", "Bluetooth scan failed, errorCode = "+errorCode);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onDeviceFound(ScanLeBean scanLeBean, int discriminator) {
                                                // Unmatched advertisements are skipped. Unlike mDNS,
                                                // matched BLE hits keep being reported for the rest
                                                // of the scan.
                                                if(DiscriminatorMatcher.matches(
                                                        discriminator, originDiscriminator, shortDiscriminator)){
                                                    ThingMatterLeBean matterLeBean =
                                                            (ThingMatterLeBean) scanLeBean.parseObject;
                                                    if (!mDiscoveryListenerList.isEmpty()) {
                                                        for (DiscoveryCallback discoveryListener :
                                                                mDiscoveryListenerList) {
                                                            DiscoveryBean discoveryBean = new DiscoveryBean();
                                                            discoveryBean.isBLEGateway = matterLeBean.isBLEGateway();
                                                            discoveryBean.setDeviceType(matterLeBean.getDeviceType());
                                                            discoveryBean.setThingMatter(matterLeBean.isThingMatter());
                                                            discoveryBean.setDiscoveryType(DiscoveryResult.DiscoveryType.BLE);
                                                            discoveryBean.setParseObject(scanLeBean);
                                                            discoveryListener.onDiscovered(discoveryBean);
                                                        }
                                                    }
                                                }

                                            }
                                        });
                            }
                        });
    }

    /**
     * Stops BLE scanning and the resolver for one callback handle: 1001 for searchDevice or 1002
     * for autoSearchDevice. Pending DNS-SD retries and listeners in DiscoverServiceImp stay;
     * cancelDiscover clears those.
     */
    public void stopDiscovery(long callbackHandle) {
        ThingMatterBleScanManager.INSTANCE.stopScan();
        NsdUDPResolver.INSTANCE.stop(callbackHandle);
    }
}
