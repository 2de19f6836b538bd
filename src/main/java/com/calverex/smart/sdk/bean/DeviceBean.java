/*
 * Plain holder of a device's id, display name and product id, all public and nullable.
 */
package com.calverex.smart.sdk.bean;

public class DeviceBean {
    public String devId;
    public String name;
    public String productId;
}
