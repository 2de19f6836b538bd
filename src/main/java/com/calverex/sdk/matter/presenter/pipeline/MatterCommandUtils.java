/*
 * Builds read and invoke commands as maps around JSON arrays of cluster/attribute paths, and turns
 * read answers back into beans. Each builder assembles paths with path, then wraps them with read
 * or invoke; both return a new map on every call, and no state is shared between calls. Answers
 * are parsed by matching the same cluster and attribute names that were sent, so renaming one in a
 * builder means renaming it in the parser too. The other methods derive setup codes for an
 * on-network window and make sure a channel list holds the Matter channel.
 */
package com.calverex.sdk.matter.presenter.pipeline;

import chip.setuppayload.DiscoveryCapability;
import chip.setuppayload.SetupPayload;
import chip.setuppayload.SetupPayloadParser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.presenter.pipeline.bean.MatterFabricAttributeBean;
import com.calverex.smart.interior.device.bean.CommunicationEnum;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice;
import com.calverex.smart.sdk.bean.OperationalFabricInfo;
import com.calverex.smart.sdk.bean.ThingMatterAttributeBasicInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the pipeline's JSON commands and reads their answers. A read is
 * {"type":"read","attributes":[{"cluster","attribute"}],"fabricFiltered"} and is answered with
 * {"data":{"attributes":[{"cluster","attribute","value"}]}}; a command is
 * {"type":"invoke","cluster","command","fields"} and is answered with {"data":{...}}.
 */
public enum MatterCommandUtils {
    INSTANCE;

    private static final String BASIC_INFORMATION = "BasicInformation";
    private static final String OPERATIONAL_CREDENTIALS = "OperationalCredentials";
    private static final String ADMINISTRATOR_COMMISSIONING = "AdministratorCommissioning";
    private static final String NETWORK_COMMISSIONING = "NetworkCommissioning";
    /**
     * Bit 0 of Network Commissioning's FeatureMap, the Wi-Fi network interface feature.
     * parseAttributesCommand tests this bit to set multiModeDev.
     */
    private static final long WIFI_FEATURE = 0x1;
    /**
     * Every Basic Information attribute that getBasicInfoData requests. wrapBaseAttributes needs a
     * case for each one, or the attribute's value is read but dropped.
     */
    private static final String[] BASIC_ATTRIBUTES = {"VendorName", "VendorID", "ProductName", "ProductID",
            "NodeLabel", "Location", "HardwareVersion", "HardwareVersionString", "SoftwareVersion",
            "SoftwareVersionString", "ManufacturingDate", "PartNumber", "ProductURL", "ProductLabel",
            "SerialNumber", "UniqueID"};

    /**
     * Returns bare paths, not a command: groupJSONArray can split them, and createReadCommand can
     * wrap each group.
     */
    public JSONArray getBasicInfoData() {
        JSONArray paths = new JSONArray();
        for (String attribute : BASIC_ATTRIBUTES) {
            paths.add(path(BASIC_INFORMATION, attribute));
        }
        return paths;
    }

    /**
     * Splits the array into consecutive groups of at most size entries.
     */
    public List<JSONArray> groupJSONArray(JSONArray array, int size) {
        List<JSONArray> groups = new ArrayList<>();
        // Example: 16 basic-information paths with size 5 give groups of 5, 5, 5 and 1, the last
        // one clipped by Math.min. An empty array gives an empty list. size must be positive,
        // since 0 never advances start.
        for (int start = 0; start < array.size(); start += size) {
            groups.add(new JSONArray(array.subList(start, Math.min(array.size(), start + size))));
        }
        return groups;
    }

    /**
     * Always fabric-filtered, so fabric-scoped attributes come back for the command's own fabric
     * only.
     */
    public Map<String, Object> createReadCommand(JSONArray paths) {
        return read(paths, true);
    }

    /**
     * One read for the values that parseAttributesCommand turns into supportedFabrics,
     * supportedFabricsUsed, windowStatus, multiModeDev and ssidName.
     */
    public Map<String, Object> getEnhancedData() {
        JSONArray paths = new JSONArray();
        paths.add(path(OPERATIONAL_CREDENTIALS, "SupportedFabrics"));
        paths.add(path(OPERATIONAL_CREDENTIALS, "CommissionedFabrics"));
        paths.add(path(ADMINISTRATOR_COMMISSIONING, "WindowStatus"));
        paths.add(path(NETWORK_COMMISSIONING, "FeatureMap"));
        paths.add(path(NETWORK_COMMISSIONING, "Networks"));
        return read(paths, true);
    }

    /**
     * The fabric list and the index of the fabric the command comes through; a fabric-filtered
     * read lists that fabric alone.
     */
    public Map<String, Object> readFabricInfo(boolean fabricFiltered) {
        JSONArray paths = new JSONArray();
        paths.add(path(OPERATIONAL_CREDENTIALS, "Fabrics"));
        paths.add(path(OPERATIONAL_CREDENTIALS, "CurrentFabricIndex"));
        // Passing false lists every fabric on the device with its index. getOperationalFabricInfo
        // on the answer bean then picks the fabric that matches CurrentFabricIndex.
        return read(paths, fabricFiltered);
    }

    public Map<String, Object> readCurrentFabricIndex() {
        JSONArray paths = new JSONArray();
        paths.add(path(OPERATIONAL_CREDENTIALS, "CurrentFabricIndex"));
        return read(paths, true);
    }

    public Map<String, Object> closePairWindowCommand() {
        // Closes any open commissioning window; the command takes no fields.
        return invoke(ADMINISTRATOR_COMMISSIONING, "RevokeCommissioning", Collections.emptyMap());
    }

    public Map<String, Object> removeFabricIndex(Integer fabricIndex) {
        // The fields hold only the index; singletonMap accepts a null value, so a null index is
        // sent as it is.
        return invoke(OPERATIONAL_CREDENTIALS, "RemoveFabric", Collections.singletonMap("fabricIndex", fabricIndex));
    }

    /**
     * Copies the passcode's duration, passcode, discriminator, iteration and vendor id into the
     * invoke fields, along with devId and fabricIndex. passcode must not be null.
     * generateSetupCodePayload can build setup codes from the same discriminator and passcode.
     */
    public Map<String, Object> getOpenPairingWindowCommand(String devId,
                                                           IThingMatterMultipleFabricDevice.MultipleFabricPasscode passcode,
                                                           int fabricIndex) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("devId", devId);
        fields.put("commissioningTimeout", passcode.duration);
        fields.put("passcode", passcode.passcode);
        fields.put("discriminator", passcode.discriminator);
        fields.put("iterations", passcode.iteration);
        fields.put("vendorId", passcode.vendorId);
        fields.put("fabricIndex", fabricIndex);
        return invoke(ADMINISTRATOR_COMMISSIONING, "OpenCommissioningWindow", fields);
    }

    /**
     * The basic information in the gathered attributes; null when none of them is one.
     */
    public ThingMatterAttributeBasicInfo wrapBaseAttributes(JSONArray attributes) {
        ThingMatterAttributeBasicInfo info = new ThingMatterAttributeBasicInfo();
        // Any Basic Information entry sets found, even one with no matching case. An answer
        // holding only unknown Basic Information attributes therefore yields an info whose fields
        // all keep their defaults.
        boolean found = false;
        for (JSONObject attribute : attributes.toJavaList(JSONObject.class)) {
            if (!BASIC_INFORMATION.equals(attribute.getString("cluster"))) {
                continue;
            }
            found = true;
            // The attribute name must be present, because switching on a null string throws
            // NullPointerException.
            switch (attribute.getString("attribute")) {
                case "VendorName": info.vendorName = attribute.getString("value"); break;
                case "VendorID": info.vendorId = attribute.getInteger("value"); break;
                case "ProductName": info.productName = attribute.getString("value"); break;
                case "ProductID": info.productId = attribute.getInteger("value"); break;
                case "NodeLabel": info.nodeLabel = attribute.getString("value"); break;
                case "Location": info.location = attribute.getString("value"); break;
                case "HardwareVersion": info.hardwareVersion = attribute.getInteger("value"); break;
                case "HardwareVersionString": info.hardwareVersionString = attribute.getString("value"); break;
                case "SoftwareVersion": info.softwareVersion = attribute.getLong("value"); break;
                case "SoftwareVersionString": info.softwareVersionString = attribute.getString("value"); break;
                case "ManufacturingDate": info.manufacturingDate = attribute.getString("value"); break;
                case "PartNumber": info.partNumber = attribute.getString("value"); break;
                case "ProductURL": info.productUrl = attribute.getString("value"); break;
                case "ProductLabel": info.productLabel = attribute.getString("value"); break;
                case "SerialNumber": info.serialNumber = attribute.getString("value"); break;
                case "UniqueID": info.uniqueId = attribute.getString("value"); break;
                default: break;
            }
        }
        return found ? info : null;
    }

    /**
     * Reads a read command's answer into the fabric, window and network values it carries.
     */
    public MatterFabricAttributeBean parseAttributesCommand(String answer, String devId) {
        // Text that isn't JSON fails inside parseObject. A missing data object or a missing
        // attributes array returns null rather than an empty bean.
        JSONObject data = JSON.parseObject(answer).getJSONObject("data");
        if (data == null || data.getJSONArray("attributes") == null) {
            return null;
        }
        MatterFabricAttributeBean bean = new MatterFabricAttributeBean();
        bean.devId = devId;
        for (JSONObject attribute : data.getJSONArray("attributes").toJavaList(JSONObject.class)) {
            // Cluster and attribute are joined as "Cluster.Attribute", so one switch covers every
            // cluster. A missing name becomes "null" and falls through to default.
            switch (attribute.getString("cluster") + "." + attribute.getString("attribute")) {
                case "OperationalCredentials.SupportedFabrics":
                    // getIntValue gives 0 for a null value. getInteger, used for
                    // CurrentFabricIndex below, keeps null, so a missing index stays null.
                    bean.supportedFabrics = attribute.getIntValue("value");
                    break;
                case "OperationalCredentials.CommissionedFabrics":
                    bean.supportedFabricsUsed = attribute.getIntValue("value");
                    break;
                case "OperationalCredentials.CurrentFabricIndex":
                    bean.currentFabricIndex = attribute.getInteger("value");
                    break;
                case "OperationalCredentials.Fabrics":
                    bean.fabricInfoList = attribute.getJSONArray("value").toJavaList(OperationalFabricInfo.class);
                    break;
                case "AdministratorCommissioning.WindowStatus":
                    // Example: WindowStatus 0, or a null value that getIntValue reads as 0, sets
                    // true; 1 or 2 set false.
                    bean.windowStatus = attribute.getIntValue("value") == 0;
                    break;
                case "NetworkCommissioning.FeatureMap":
                    // Example: FeatureMap 0x1 or 0x5 sets multiModeDev; 0x2 or 0x4 leave it false.
                    bean.multiModeDev = (attribute.getLongValue("value") & WIFI_FEATURE) != 0;
                    break;
                case "NetworkCommissioning.Networks":
                    JSONArray networks = attribute.getJSONArray("value");
                    // Only the first network entry is kept, in its string form. An empty list
                    // leaves ssidName null.
                    bean.ssidName = networks.isEmpty() ? null : networks.getString(0);
                    break;
                default:
                    break;
            }
        }
        return bean;
    }

    /**
     * Setup codes of an on-network commissioning window with the given discriminator and
     * passcode; null when they are not valid Matter values.
     */
    public IThingMatterMultipleFabricDevice.SetupCodePayload generateSetupCodePayload(int discriminator, long passcode) {
        SetupPayload payload = new SetupPayload();
        // Only on-network discovery is set in the capabilities, so the codes describe a device
        // found over IP rather than over BLE or SoftAP.
        payload.discoveryCapabilities.add(DiscoveryCapability.ON_NETWORK);
        payload.discriminator = discriminator;
        payload.setupPinCode = passcode;
        SetupPayloadParser parser = new SetupPayloadParser();
        // Both codes come from the same payload. If the parser rejects it for either code, the
        // whole result is null.
        try {
            return new IThingMatterMultipleFabricDevice.SetupCodePayload(parser.getQrCodeFromPayload(payload),
                    parser.getManualEntryCodeFromPayload(payload));
        } catch (SetupPayloadParser.SetupPayloadException e) {
            return null;
        }
    }

    /**
     * Adds the Matter channel at the end when the device's channels lack it, so a command that no
     * other channel delivers still reaches the device.
     */
    public void detectReplenishChannels(List<DeviceRespBean.CommunicationModuleT> modes) {
        // Entries are compared by type number only, so any entry of the Matter type counts,
        // whatever its other settings.
        for (DeviceRespBean.CommunicationModuleT mode : modes) {
            if (mode.getType() == CommunicationEnum.THING_MATTER.getType()) {
                return;
            }
        }
        // The list is changed in place, so it must be mutable. The added entry has only its type
        // set.
        DeviceRespBean.CommunicationModuleT matter = new DeviceRespBean.CommunicationModuleT();
        matter.setType(CommunicationEnum.THING_MATTER.getType());
        modes.add(matter);
    }

    /**
     * One attribute path, in the same shape that wrapBaseAttributes and parseAttributesCommand
     * expect to find in the answer.
     */
    private static JSONObject path(String cluster, String attribute) {
        JSONObject path = new JSONObject();
        path.put("cluster", cluster);
        path.put("attribute", attribute);
        return path;
    }

    /**
     * Every read command goes through here, and the map is a new HashMap each time, so callers may
     * add keys to it.
     */
    private static Map<String, Object> read(JSONArray paths, boolean fabricFiltered) {
        Map<String, Object> command = new HashMap<>();
        command.put("type", "read");
        command.put("attributes", paths);
        command.put("fabricFiltered", fabricFiltered);
        return command;
    }

    private static Map<String, Object> invoke(String cluster, String name, Map<String, Object> fields) {
        Map<String, Object> command = new HashMap<>();
        command.put("type", "invoke");
        command.put("cluster", cluster);
        command.put("command", name);
        command.put("fields", fields);
        return command;
    }
}
