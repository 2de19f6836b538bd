/*
 * Holds a device id, a name and a checked flag as plain public fields.
 */
package com.calverex.group_usecase_api.bean;

public class GroupDeviceDetailBean {
    public String devId;
    public String name;
    public boolean checked;
}
