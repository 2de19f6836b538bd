/*
 * Holds the gateway id of the Thread network that EstablishResult refers to.
 */
package com.calverex.smart.sdk.bean;

public class ThreadNetworkScanResult {
    public String gwId;
}
