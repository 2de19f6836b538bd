/*
 * Holds the cloud's channel list for a device, nested as communication and then
 * communicationModes. Each mode is a raw int type that CommunicationEnum.getEnum can turn into a
 * channel. Both levels start non-null and empty.
 */
package com.calverex.smart.interior.device.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A device as the cloud describes it; here, the channels it can be commanded over, in order of
 * preference.
 */
public class DeviceRespBean {
    /**
     * Initialized so that a bean whose data lacks this field can still be walked down to an empty
     * list.
     */
    private Communication communication = new Communication();

    public Communication getCommunication() {
        return communication;
    }

    public void setCommunication(Communication communication) {
        this.communication = communication;
    }

    public static class Communication {
        /**
         * Defaults to an empty list, so iterating a fresh Communication yields nothing rather than
         * throwing.
         */
        private List<CommunicationModuleT> communicationModes = new ArrayList<>();

        public List<CommunicationModuleT> getCommunicationModes() {
            return communicationModes;
        }

        public void setCommunicationModes(List<CommunicationModuleT> communicationModes) {
            this.communicationModes = communicationModes;
        }
    }

    public static class CommunicationModuleT {
        /**
         * Kept as a raw int, not the enum, so a type no CommunicationEnum knows survives here;
         * getEnum then returns null for it.
         */
        private int type;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
