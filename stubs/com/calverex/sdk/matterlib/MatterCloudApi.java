/*
 * Stand-in for the maker's cloud API (it can't be had here). It answers from in-memory tables
 * that examples and tests fill through the static setup calls below: pair info (passcodes) by
 * uuid, products by vendor and product id, the SDK product id by uuid, node ids unique within the
 * fabric that pairing commissions into (the SDK's), with each space's (home's) CATs, and multi-fabric passcodes, kept per device unless a
 * refresh is forced.
 */
package com.calverex.sdk.matterlib;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.model.bean.MatterNodeId;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice.MultipleFabricPasscode;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.ThingMatterPairInfoBean;
import com.calverex.smart.sdk.bean.ThingMatterProductInfoBean;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MatterCloudApi {
    private static final Map<String, String> PASSCODES = new ConcurrentHashMap<>();
    private static final Map<String, ThingMatterProductInfoBean> PRODUCTS = new ConcurrentHashMap<>();
    private static final Map<String, String> PRODUCT_IDS = new ConcurrentHashMap<>();
    private static final Set<Long> DENIED_SPACES = ConcurrentHashMap.newKeySet();
    private static final Map<Long, List<Long>> SPACE_CATS = new ConcurrentHashMap<>();
    private static final Map<Long, Long> LAST_NODE_IDS = new ConcurrentHashMap<>();
    private static final Map<String, MultipleFabricPasscode> FABRIC_PASSCODES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void putPairInfo(String uuid, String passcode) {
        PASSCODES.put(uuid, passcode);
    }

    public static void putProduct(int vendorId, int productId, String name, String icon) {
        ThingMatterProductInfoBean bean = new ThingMatterProductInfoBean();
        bean.name = name;
        bean.icon = icon;
        PRODUCTS.put(vendorId + "/" + productId, bean);
    }

    public static void putMatterProductId(String uuid, String productId) {
        PRODUCT_IDS.put(uuid, productId);
    }

    public static void denySpace(long spaceId) {
        DENIED_SPACES.add(spaceId);
    }

    public static void putSpaceCats(long spaceId, List<Long> cats) {
        SPACE_CATS.put(spaceId, new ArrayList<>(cats));
    }

    public static void reset() {
        PASSCODES.clear();
        PRODUCTS.clear();
        PRODUCT_IDS.clear();
        DENIED_SPACES.clear();
        SPACE_CATS.clear();
        LAST_NODE_IDS.clear();
        FABRIC_PASSCODES.clear();
    }

    /**
     * devices: a JSON array of {uuid, counter, encryptedStr}; answers for the first one.
     */
    public void getPairInfo(String devices, IThingDataCallback<ThingMatterPairInfoBean> callback) {
        JSONObject device = JSON.parseArray(devices).getJSONObject(0);
        ThingMatterPairInfoBean bean = new ThingMatterPairInfoBean();
        bean.passcode = PASSCODES.get(device.getString("uuid"));
        bean.status = bean.passcode == null ? 1 : 0;
        callback.onSuccess(bean);
    }

    public void getProductInfo(String vendorId, String productId, IThingDataCallback<ThingMatterProductInfoBean> callback) {
        ThingMatterProductInfoBean bean = PRODUCTS.get(vendorId + "/" + productId);
        if (bean == null) {
            callback.onError("PRODUCT_NOT_EXIST", "no product " + vendorId + "/" + productId);
        } else {
            callback.onSuccess(bean);
        }
    }

    public void applyNodeId(DiscoveryResult result, long spaceId, IThingDataCallback<MatterNodeId> callback) {
        if (DENIED_SPACES.contains(spaceId)) {
            callback.onError("PERMISSION_DENIED", "no permission for space " + spaceId);
            return;
        }
        MatterNodeId nodeId = new MatterNodeId();
        nodeId.nodeId = LAST_NODE_IDS.merge(MatterSdkManager.SDK_FABRIC_ID, 1L, Long::sum);
        nodeId.cats = SPACE_CATS.getOrDefault(spaceId, new ArrayList<>());
        callback.onSuccess(nodeId);
    }

    public void getMatterProductInfo(String uuid, IThingDataCallback<String> callback) {
        if (uuid == null || !PRODUCT_IDS.containsKey(uuid)) {
            callback.onError("DEVICE_NOT_EXIST", "no device " + uuid);
        } else {
            callback.onSuccess(PRODUCT_IDS.get(uuid));
        }
    }

    public void requestMultipleFabricPasscode(String devId, boolean forceRefresh,
                                              IThingDataCallback<MultipleFabricPasscode> callback) {
        MultipleFabricPasscode passcode = forceRefresh ? null : FABRIC_PASSCODES.get(devId);
        if (passcode == null) {
            passcode = new MultipleFabricPasscode();
            passcode.passcode = newPasscode();
            passcode.discriminator = RANDOM.nextInt(0x1000);
            passcode.duration = 300;
            passcode.iteration = 1000;
            FABRIC_PASSCODES.put(devId, passcode);
        }
        MultipleFabricPasscode copy = new MultipleFabricPasscode();
        copy.passcode = passcode.passcode;
        copy.discriminator = passcode.discriminator;
        copy.duration = passcode.duration;
        copy.iteration = passcode.iteration;
        callback.onSuccess(copy);
    }

    /**
     * A setup passcode the Matter specification allows: 1 to 99999998, not all one digit, not
     * 12345678 or 87654321.
     */
    private static long newPasscode() {
        while (true) {
            long candidate = 1 + RANDOM.nextInt(99999998);
            String digits = String.format("%08d", candidate);
            boolean sameDigits = digits.chars().distinct().count() == 1;
            if (!sameDigits && candidate != 12345678L && candidate != 87654321L) {
                return candidate;
            }
        }
    }
}
