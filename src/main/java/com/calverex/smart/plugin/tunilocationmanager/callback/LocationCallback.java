/*
 * Receives the outcome of a location lookup: a filled LocationCB, or onFailure with no detail.
 */
package com.calverex.smart.plugin.tunilocationmanager.callback;

import com.calverex.smart.plugin.tunilocationmanager.bean.LocationCB;

public interface LocationCallback {

    void onLocationReceived(LocationCB locationBean);

    void onFailure();

}
