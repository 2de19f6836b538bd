/*
 * Caches each DeviceNodeBean as a JSON string in CacheStore under DEVICE_NODE_ plus its devId, and
 * reads, replaces or deletes those entries by device id. One shared instance is reached through
 * getInstance, which defers to a nested holder class.
 */
package com.calverex.sdk.matterlib;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.sdk.bean.DeviceNodeBean;

import java.util.ArrayList;
import java.util.Set;

public class FabricLocalCacheManager {
    private static final String LOG_TAG = "thing_matter FabricLocalCacheManager";
    private static final String DEVICE_NODE_PREFIX = "DEVICE_NODE_";
    /**
     * The holder's static field is built on first use by JVM class initialization, which gives a
     * single instance.
     */
    public static class InstanceHolder{
        private static final FabricLocalCacheManager INSTANCE = new FabricLocalCacheManager();

        private InstanceHolder(){}

        public static FabricLocalCacheManager getInstance() {
            return INSTANCE;
        }
    }

    private FabricLocalCacheManager(){}

    public static FabricLocalCacheManager getInstance(){
        return FabricLocalCacheManager.InstanceHolder.getInstance();
    }

    public void saveMatterNodes(ArrayList<DeviceNodeBean> deviceNodeBeans) {
        for(DeviceNodeBean node: deviceNodeBeans){
            // Saving a node whose devId is already cached overwrites the earlier entry.
            CacheStore.putString(DEVICE_NODE_PREFIX + node.devId, JSON.toJSONString(node));
        }
    }

    public void saveMatterNode(DeviceNodeBean deviceNodeBean) {
        CacheStore.putString(DEVICE_NODE_PREFIX + deviceNodeBean.devId, JSON.toJSONString(deviceNodeBean));
    }
    public ArrayList<DeviceNodeBean> getDeviceFabricNodes(Set<String> deviceIds) {
        ArrayList<DeviceNodeBean> deviceNodeBeans = new ArrayList<>();
        for (String deviceId: deviceIds){
            String deviceNodeBeanStr = CacheStore.getString(DEVICE_NODE_PREFIX + deviceId);
            // Ids with a missing or empty entry are skipped, so the list can be shorter than
            // deviceIds and follows the set's iteration order.
            if(!TextUtils.isEmpty(deviceNodeBeanStr)){
                DeviceNodeBean node = JSON.parseObject(deviceNodeBeanStr, DeviceNodeBean.class);
                deviceNodeBeans.add(node);
            }
        }
        return deviceNodeBeans;
    }

    public void removeMatterNodesCache(String deviceId) {
        CacheStore.remove(DEVICE_NODE_PREFIX + deviceId);

    }
}
