/*
 * Plain holder of a name, icon and url, all public and nullable.
 */
package com.calverex.smart.thingsmart_device_detail.api.bean;

public class ThirdControlTTTBean {
    public String name;
    public String icon;
    public String url;
}
