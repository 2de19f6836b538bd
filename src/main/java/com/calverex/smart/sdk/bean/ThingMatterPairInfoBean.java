/*
 * The passcode is a String here, not a number; read it only when status is 0.
 */
package com.calverex.smart.sdk.bean;

/**
 * The cloud's pair info of a device: status 0 with its passcode, or another status.
 */
public class ThingMatterPairInfoBean {
    public int status;
    public String passcode;
}
