/*
 * Each getter asks ThingMatterDeviceConnectManager for a connected device pointer on the node's
 * fabric controller, then builds the requested cluster on the root endpoint from that pointer. get
 * holds the shared flow: a LongFunction factory turns the pointer into the cluster, and both
 * outcomes end in onClusterReady, with null on connection failure.
 */
package com.calverex.sdk.matterlib;

import androidx.annotation.Nullable;

import chip.devicecontroller.ChipClusters;

import com.calverex.sdk.matter.api.ConnectedDeviceCallback;
import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;

import java.util.function.LongFunction;

/**
 * Clusters of a known device's root endpoint, on its connected device pointer in that fabric;
 * null when the device can't be reached.
 */
public enum MatterClusterProvider {
    INSTANCE;

    /**
     * Endpoint 0 is the Matter root node endpoint, where these node-wide clusters live.
     */
    private static final int ROOT_ENDPOINT = 0;

    /**
     * Called once per request, with the cluster or with null when the connection failed.
     */
    public interface ClusterCallback<T> {
        void onClusterReady(@Nullable T cluster);
    }

    public void getBasicInformationCluster(long fabricId, long nodeId, ClusterCallback<ChipClusters.BasicInformationCluster> callback) {
        get(fabricId, nodeId, pointer -> new ChipClusters.BasicInformationCluster(pointer, ROOT_ENDPOINT), callback);
    }

    public void getNetworkCommissioningCluster(long fabricId, long nodeId, ClusterCallback<ChipClusters.NetworkCommissioningCluster> callback) {
        get(fabricId, nodeId, pointer -> new ChipClusters.NetworkCommissioningCluster(pointer, ROOT_ENDPOINT), callback);
    }

    public void getOperationalCredentialsCluster(long fabricId, long nodeId, ClusterCallback<ChipClusters.OperationalCredentialsCluster> callback) {
        get(fabricId, nodeId, pointer -> new ChipClusters.OperationalCredentialsCluster(pointer, ROOT_ENDPOINT), callback);
    }

    public void getAdministratorCommissioningCluster(long fabricId, long nodeId, ClusterCallback<ChipClusters.AdministratorCommissioningCluster> callback) {
        get(fabricId, nodeId, pointer -> new ChipClusters.AdministratorCommissioningCluster(pointer, ROOT_ENDPOINT), callback);
    }

    public void getAccessControlCluster(long fabricId, long nodeId, ClusterCallback<ChipClusters.AccessControlCluster> callback) {
        get(fabricId, nodeId, pointer -> new ChipClusters.AccessControlCluster(pointer, ROOT_ENDPOINT), callback);
    }

    private <T> void get(long fabricId, long nodeId, LongFunction<T> factory, ClusterCallback<T> callback) {
        ThingMatterDeviceConnectManager.INSTANCE.getConnectedDevicePointer(fabricId, nodeId, new ConnectedDeviceCallback() {
            @Override
            public void onDeviceConnected(long devicePointer) {
                // A new cluster object is made for each request; nothing is cached between
                // requests.
                callback.onClusterReady(factory.apply(devicePointer));
            }

            @Override
            public void onConnectionFailure(long failedNodeId, String errorMessage) {
                // The failed node id and the error message are dropped, so callers see only null.
                callback.onClusterReady(null);
            }
        });
    }
}
