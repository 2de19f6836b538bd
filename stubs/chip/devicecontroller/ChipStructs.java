/*
 * Stand-in for the Matter controller library's cluster structures (not served): the two the
 * project reads.
 */
package chip.devicecontroller;

import java.util.List;

public class ChipStructs {
    public static class NetworkCommissioningClusterNetworkInfo {
        public byte[] networkID;
        public Boolean connected;

        public NetworkCommissioningClusterNetworkInfo(byte[] networkID, Boolean connected) {
            this.networkID = networkID;
            this.connected = connected;
        }
    }

    /**
     * This struct lacks the real struct's authMode and targets fields, and their constructor
     * arguments.
     */
    public static class AccessControlClusterAccessControlEntryStruct {
        public Integer privilege;
        public List<Long> subjects;
        public Integer fabricIndex;

        public AccessControlClusterAccessControlEntryStruct(Integer privilege, List<Long> subjects, Integer fabricIndex) {
            this.privilege = privilege;
            this.subjects = subjects;
            this.fabricIndex = fabricIndex;
        }
    }
}
