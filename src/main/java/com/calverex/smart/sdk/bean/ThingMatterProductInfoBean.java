/*
 * Plain holder of a product's name and icon string.
 */
package com.calverex.smart.sdk.bean;

public class ThingMatterProductInfoBean {
    public String name;
    public String icon;
}
