/*
 * A plain data holder for one position fix, with coordinates, altitude, accuracy and speed, and
 * its address parts; it is handed to LocationCallback.onLocationReceived.
 */
package com.calverex.smart.plugin.tunilocationmanager.bean;

import androidx.annotation.NonNull;

public class LocationCB {

    @NonNull
    public Double altitude;
    @NonNull
    public Double latitude;
    @NonNull
    public Double longitude;
    @NonNull
    public Double accuracy;
    @NonNull
    public String cityName;
    @NonNull
    public String countryCode;
    @NonNull
    public String countryName;
    @NonNull
    public String district;
    @NonNull
    public Double horizontalAccuracy;
    @NonNull
    public String postalCode;
    @NonNull
    public String province;
    @NonNull
    public Double speed;
    @NonNull
    public String streetName;
    @NonNull
    public Double verticalAccuracy;
    @NonNull
    public String address;

}
