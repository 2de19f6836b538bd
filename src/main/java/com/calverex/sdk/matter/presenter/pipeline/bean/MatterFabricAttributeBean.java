/*
 * Holds the values parseAttributesCommand fills in from one read answer. Fields the read did not
 * ask for keep their defaults: 0, false, null or an empty list. The getters return the fields as
 * they are, including the list itself.
 */
package com.calverex.sdk.matter.presenter.pipeline.bean;

import com.calverex.smart.sdk.bean.OperationalFabricInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * What a device answered to a read of its fabric, window and network attributes.
 */
public class MatterFabricAttributeBean {
    public String devId;
    public int supportedFabrics;
    public int supportedFabricsUsed;
    /**
     * True when no commissioning window is open (WindowStatus 0).
     */
    public boolean windowStatus;
    public Integer currentFabricIndex;
    /**
     * Starts out empty, so a read without Fabrics can still be iterated in
     * getOperationalFabricInfo without a null check. Parsing Fabrics replaces it with a new list.
     */
    public List<OperationalFabricInfo> fabricInfoList = new ArrayList<>();
    /**
     * A Wi-Fi device (Network Commissioning's Wi-Fi feature), which also pairs over BLE.
     */
    public boolean multiModeDev;
    public String ssidName;

    public int getSupportedFabrics() {
        return supportedFabrics;
    }

    public int getSupportedFabricsUsed() {
        return supportedFabricsUsed;
    }

    public boolean isWindowStatus() {
        return windowStatus;
    }

    public Integer getCurrentFabricIndex() {
        return currentFabricIndex;
    }

    public List<OperationalFabricInfo> getFabricInfoList() {
        return fabricInfoList;
    }

    public boolean isMultiModeDev() {
        return multiModeDev;
    }

    public String getSsidName() {
        return ssidName;
    }

    /**
     * The fabric the answer came through: the listed fabric with the current fabric index.
     */
    public OperationalFabricInfo getOperationalFabricInfo() {
        for (OperationalFabricInfo info : fabricInfoList) {
            // currentFabricIndex is unboxed for the comparison. A null index matches nothing, so
            // the method returns null. Example: index 2 with fabrics 1, 2 and 3 returns the second
            // entry.
            if (currentFabricIndex != null && info.fabricIndex == currentFabricIndex) {
                return info;
            }
        }
        return null;
    }
}
