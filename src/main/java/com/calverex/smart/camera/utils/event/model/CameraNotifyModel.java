/*
 * Holds the actions a camera change notification can carry; WIRELESS_AWAKE is the only one
 * defined.
 */
package com.calverex.smart.camera.utils.event.model;

public class CameraNotifyModel {
    public enum ACTION {
        WIRELESS_AWAKE
    }
}
