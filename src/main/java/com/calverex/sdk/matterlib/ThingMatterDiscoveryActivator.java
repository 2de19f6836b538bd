/*
 * Turns raw BLE and mDNS discovery events into reported Matter devices for one listener.
 * startDiscovery stops any previous run, stores the listener and registers this object with the
 * shared discovery manager, whose onDiscovered results are routed by discovery type. Each accepted
 * device is deduplicated by a key in progressingSet, gets a setup payload and is put in
 * foundDeviceSet; mDNS devices also need a passcode fetched from the cloud first. Product info is
 * then fetched for one device at a time, and each device leaves the set whether its request
 * succeeds or fails. A success sets name and icon and reports the device through onFound.
 * stopDiscovery drops the listener and clears both sets.
 */
package com.calverex.sdk.matterlib;

import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSONArray;
import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.activator.IDynamicDiscoveryListener;
import com.calverex.sdk.matter.activator.IMatterDiscoveryActivator;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.discover.DiscoveryDeviceManager;
import com.calverex.sdk.matter.discover.bean.DiscoveryBean;
import com.calverex.sdk.sigmesh.bean.ScanRecord;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;
import com.calverex.smart.sdk.bean.ThingMatterDiscovery;
import com.calverex.smart.sdk.bean.ThingMatterPairInfoBean;
import com.calverex.smart.sdk.bean.ThingMatterProductInfoBean;
import com.calverex.smart.sdk.bean.UuidInfo;
import com.calverex.smart.sdk.enums.DiscoveryCapability;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@RequiresApi
public class ThingMatterDiscoveryActivator implements IMatterDiscoveryActivator, DiscoveryCallback {
    private static final String TAG = "thing_matter -ThingMatterDiscoveryActivator";
    private final Set<ThingMatterDiscovery> foundDeviceSet = new CopyOnWriteArraySet<>();
    public DiscoveryDeviceManager discoveryDeviceManager;
    private boolean fetchingProductInfo = false;
    public IDynamicDiscoveryListener discoveryListener;
    private final Set<String> progressingSet = new CopyOnWriteArraySet<>();


    @RequiresApi
    public ThingMatterDiscoveryActivator() {
        discoveryDeviceManager = DiscoveryDeviceManager.INSTANCE;
    }
    private void handleMdnsDiscovery(DiscoveryBean discoveryBean) {
        L.i("thing_matter_pair ","founded device by mdns ");
        MatterDiscoveryInfo discoveryInfo = (MatterDiscoveryInfo) discoveryBean.getParseObject();
        // Only mDNS results that carry a rotating identifier and a UUID block with nodeIdReuseFlag
        // set go on; anything else returns without reporting.
        if (discoveryInfo.thingRotatingDeviceIdentifier == null) {
            L.i(TAG, "only support thing matter");
            return;
        }
        L.i(TAG, "device status is enhanceCommissioning: " + discoveryInfo.isEnhanceCommissioningMethod());

        UuidInfo uuidInfo = discoveryInfo.uuidInfo;
        if (uuidInfo == null || uuidInfo.uuid == null) {
            return;
        }
        if (!uuidInfo.nodeIdReuseFlag) {
            L.i(TAG, "only support thing gateway matter");
            return;
        }
        MatterCloudApi matterCloudApi = new MatterCloudApi();
        Map<String, Object> map = new HashMap<>();
        map.put("uuid", uuidInfo.uuid);
        map.put("counter", uuidInfo.counter);
        map.put("encryptedStr", uuidInfo.encryptedData);
        // The pair-info request body is a JSON array holding one object with the uuid, counter and
        // encrypted data taken from the advertisement.
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(map);
        int vendorId = discoveryInfo.vendorId;
        int productId = discoveryInfo.productId;
        int discriminator = discoveryInfo.discriminator;
        // The key joins product id, vendor id, discriminator and IP address, so the same device
        // seen again on the same address is ignored until stopDiscovery clears the set.
        if (progressingSet.contains("#" + productId + vendorId + discriminator + discoveryInfo.ipAddress)) {
            return;
        }
        // The key is recorded before the cloud call and is not removed if that call fails, so a
        // failed device is not tried again in this run.
        progressingSet.add("#" + productId + vendorId + discriminator + discoveryInfo.ipAddress);
        SetupPayload setupPayload = this.buildSetupPayload(productId, vendorId, discriminator, DiscoveryCapability.ON_NETWORK);
        matterCloudApi.getPairInfo(jsonArray.toJSONString(), new IThingDataCallback<ThingMatterPairInfoBean>() {
            @Override
            public void onSuccess(ThingMatterPairInfoBean bean) {
                // Any nonzero status is reported as error 3014 and the device is not queued.
                if (bean.status != 0) {
                    L.w(TAG, String.format("passcode is empty,status: %d .", bean.status));
                    // The listener is checked for null because stopDiscovery can clear it while
                    // this request is still pending.
                    if (discoveryListener != null) {
                        discoveryListener.onError("3014", "passcode does not exist");
                    }
                    return;
                }
                // Long.parseLong throws if passcode is not a decimal number; the parsed value
                // becomes the payload's setup PIN.
                setupPayload.setupPinCode = Long.parseLong(bean.passcode);
                ThingMatterDiscovery discovery = buildDiscovery(setupPayload, discoveryBean);
                foundDeviceSet.add(discovery);
                startProductInfoFetch();
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                L.w(TAG, String.format("getPairInfo error,errorCode: %s errorMessage: %s", errorCode, errorMessage));
                if (discoveryListener != null) {
                    discoveryListener.onError(errorCode, errorMessage);
                }
            }
        });
    }
    private void handleBleDiscovery(DiscoveryBean discoveryBean) {
        L.i("thing_matter_pair ","founded device by ble ");
        ScanLeBean scanLeBean = (ScanLeBean) discoveryBean.getParseObject();
        ScanRecord scanRecord = ScanRecord.parseFromBytes(scanLeBean.scanRecord);
        if (scanRecord == null){
            return;
        }
        byte[] serviceData = scanRecord.getServiceData(ParcelUuid.fromString("0000FFF6-0000-1000-8000-00805F9B34FB"));
        // At least seven bytes are needed because the fields below read indexes 0 through 6.
        if (serviceData == null || serviceData.length < 7) {
            return;
        }
        // Vendor and product ids are two-byte little-endian values: bytes 3 and 4 holding 0x34 and
        // 0x12 give vendorId 0x1234, that is 4660. Masking with 0xFF stops negative Java bytes
        // from sign-extending.
        int vendorIdLow = serviceData[3] & 0xFF;
        int vendorIdHigh = (serviceData[4] & 0xFF) << 8;
        int vendorId = vendorIdHigh + vendorIdLow;
        int productIdLow = serviceData[5] & 0xFF;
        int productIdHigh = (serviceData[6] & 0xFF) << 8;
        int productId = productIdHigh + productIdLow;
        int lowByte = serviceData[1] & 0xFF;
        int middleByte = (serviceData[2] & 0xFF) << 8;
        int topByte = serviceData[0] & 0xFF;
        // The discriminator is a 24-bit value with byte 0 as the top byte, byte 2 as the middle
        // and byte 1 as the low byte, so bytes 0, 1, 2 of 0x01, 0x02, 0x03 give 0x010302.
        int discriminator = lowByte | middleByte | (topByte << 16);

        SetupPayload setupPayload = buildSetupPayload(productId, vendorId, discriminator, DiscoveryCapability.BLE);
        ThingMatterDiscovery discovery = buildDiscovery(setupPayload, discoveryBean);
        // BLE results are keyed without an address, so one device seen in several scans is queued
        // once per run.
        if (progressingSet.contains("#" + productId + vendorId + discriminator)) {
            return;
        }
        progressingSet.add("#" + productId + vendorId + discriminator);
        foundDeviceSet.add(discovery);
        startProductInfoFetch();
    }
    /**
     * Starts a product-info pass over the queued devices. If a request is already running this has
     * no effect, and devices added meanwhile are picked up when that request finishes.
     */
    private void startProductInfoFetch() {
        L.i(TAG, "start get matter product info");
        if (foundDeviceSet.isEmpty()) {
            L.i(TAG, "mFoundDeviceSet is empty");
            return;
        }
        fetchProductInfo(foundDeviceSet.iterator());
    }

    private void fetchProductInfo(final Iterator<ThingMatterDiscovery> iterator) {
        if (!iterator.hasNext()) {
            L.i(TAG, "get all device info");
            return;
        }
        // The flag keeps requests serial, and the finishing callback starts the next one, so only
        // one product-info request is pending at a time.
        if (fetchingProductInfo) {
            return;
        }
        fetchingProductInfo = true;

        final ThingMatterDiscovery discovery = iterator.next();
        final SetupPayload payload = discovery.getPayload();
        new MatterCloudApi().getProductInfo(String.valueOf(payload.vendorId), String.valueOf(payload.productId), new IThingDataCallback<ThingMatterProductInfoBean>() {
            @Override
            public void onSuccess(ThingMatterProductInfoBean bean) {
                fetchingProductInfo = false;
                discovery.setProductName(bean.name);
                discovery.setIconUrlStr(bean.icon);
                foundDeviceSet.remove(discovery);
                // The next request starts before the listener is told. It uses a fresh iterator
                // because the set has just changed, and a CopyOnWriteArraySet iterator sees only
                // the contents present when it was made.
                fetchProductInfo(foundDeviceSet.iterator());
                if (discoveryListener != null) {
                    L.i(TAG, "obtain product info success. " + bean.name);
                    discoveryListener.onFound(discovery);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                L.w(TAG, String.format("getProductInfo error, errorCode : %s errorMessage: %s", errorCode, errorMessage));
                // The flag is cleared and the device dropped, and the next round starts with the
                // devices still queued.
                fetchingProductInfo = false;
                foundDeviceSet.remove(discovery);
                fetchProductInfo(foundDeviceSet.iterator());
                if (discoveryListener != null) {
                    discoveryListener.onError(errorCode, errorMessage);
                }
            }
        });
    }


    @Override
    public List<ThingMatterDiscovery> getDiscoveryList() {
        return null;
    }

    @Override
    public void onDestroy() {
        stopDiscovery();
    }

    /**
     * Errors from the discovery manager are only logged; the listener is not told.
     */
    @Override
    public void onError(String errorCode, String errorMessage) {
        L.w(TAG, String.format("found error,errorCode: %s errorMessage: %s", errorCode, errorMessage));
    }

    @Override
    public void startDiscovery(IDynamicDiscoveryListener iDynamicDiscoveryListener) {
        // Stopping first clears the old listener, the registration and both sets, so a restart
        // reports again devices that were already seen.
        stopDiscovery();
        discoveryListener = iDynamicDiscoveryListener;
        discoveryDeviceManager.registerSearchListener(this);
        discoveryDeviceManager.autoSearchDevice();
    }

    @Override
    public void stopDiscovery() {
        if (discoveryListener != null) {
            discoveryListener = null;
        }
        if (discoveryDeviceManager != null) {
            discoveryDeviceManager.stopDiscovery(1002L);
            discoveryDeviceManager.unregisterSearchListener(this);
        }
        if (!foundDeviceSet.isEmpty()) {
            foundDeviceSet.clear();
        }
        if (!progressingSet.isEmpty()) {
            progressingSet.clear();
        }
    }

    @Override
    public void onDiscovered(DiscoveryBean discoveryBean) {
        MatterLogger.log(TAG, "onFound");
        // Results without a device type are dropped, and discovery types other than BLE and mDNS
        // are ignored.
        if (discoveryBean.getDeviceType() == null) {
            L.i(TAG, "device type does not exist");
            return;
        }
        if (discoveryBean.getDiscoveryType() == DiscoveryResult.DiscoveryType.BLE) {
            handleBleDiscovery(discoveryBean);
        } else if (discoveryBean.getDiscoveryType() == DiscoveryResult.DiscoveryType.MDNS) {
            handleMdnsDiscovery(discoveryBean);
        }
    }
    private ThingMatterDiscovery buildDiscovery(SetupPayload payload, DiscoveryBean bean) {
        ThingMatterDiscovery discovery = new ThingMatterDiscovery();
        discovery.setPayload(payload);
        discovery.deviceType = bean.getDeviceType();
        discovery.setThingMatter(bean.isThingMatter());
        return discovery;
    }
    private SetupPayload buildSetupPayload(int productId, int vendorId, int discriminatorValue, DiscoveryCapability discoveryCapability) {
        SetupPayload setupPayload = new SetupPayload();
        setupPayload.productId = productId;
        setupPayload.vendorId = vendorId;
        SetupPayload.Discriminator discriminator = new SetupPayload.Discriminator();
        discriminator.value = discriminatorValue;
        // The discriminator is stored as the full value, not a short one, for both BLE and mDNS
        // results.
        discriminator.shortDiscriminator = false;
        setupPayload.discriminator = discriminator;
        // Each payload carries only the capability of the path that found it, BLE or on-network.
        setupPayload.discoveryCapabilities.add(discoveryCapability);
        return setupPayload;
    }
}
