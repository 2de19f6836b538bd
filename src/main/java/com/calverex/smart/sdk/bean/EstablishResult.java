/*
 * typeEnum gives the network commissioning set up. threadNetworkScanResult holds the gateway id
 * and matters only for THREAD.
 */
package com.calverex.smart.sdk.bean;

import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/**
 * What commissioning established: the network the device is on, and for a Thread device the
 * gateway that carries its network.
 */
public class EstablishResult {
    public MatterDeviceTypeEnum typeEnum;
    public ThreadNetworkScanResult threadNetworkScanResult;
}
