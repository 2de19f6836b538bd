/*
 * Part of the stand-in for the Matter controller library (not served): the registry of simulated
 * Matter devices behind it. A device holds what a real one answers: its setup values, BLE MAC and
 * IP address, network, Basic Information, fabrics, ACL and commissioning window. PASE checks its
 * passcode, commissioning adds a fabric, cluster reads answer from it, and it answers the SDK's
 * multi-fabric JSON command. Tests and examples build devices with add().
 */
package chip.devicecontroller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToIntFunction;

public class SimulatedMatterDevice {
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_THREAD = 2;
    public static final int NETWORK_ETHERNET = 4;

    private static final List<SimulatedMatterDevice> DEVICES = new CopyOnWriteArrayList<>();
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_POINTER = new AtomicLong(1);

    public String devId;
    public int discriminator;
    public long passcode;
    public int vendorId;
    public int productId;
    public String mac;
    public String ipAddress;
    public int port = 5540;
    public int networkFeatureMap = NETWORK_WIFI;
    public String ssid;
    public int supportedFabrics = 5;
    public boolean online = true;
    public int windowStatus;
    public Integer windowAdminFabricIndex;
    public long windowPasscode;
    public int windowDiscriminator;
    public final Map<String, Object> basicInformation = new HashMap<>();
    public final List<Fabric> fabrics = new CopyOnWriteArrayList<>();
    public final List<AclEntry> acl = new CopyOnWriteArrayList<>();
    public final Set<String> failingReads = new HashSet<>();
    private int nextFabricIndex = 1;

    public static class Fabric {
        public int fabricIndex;
        public long fabricId;
        public int vendorId;
        public long nodeId;
        public String label = "";
        public List<Long> cats = new ArrayList<>();
    }

    /**
     * An entry here holds no auth mode or targets, which Matter access control entries also carry.
     */
    public static class AclEntry {
        public int fabricIndex;
        public int privilege;
        public List<Long> subjects = new ArrayList<>();
    }

    static class Session {
        final SimulatedMatterDevice device;
        final int fabricIndex;

        Session(SimulatedMatterDevice device, int fabricIndex) {
            this.device = device;
            this.fabricIndex = fabricIndex;
        }
    }

    public static SimulatedMatterDevice add(int discriminator, long passcode, int vendorId, int productId) {
        SimulatedMatterDevice device = new SimulatedMatterDevice();
        device.discriminator = discriminator;
        device.passcode = passcode;
        device.vendorId = vendorId;
        device.productId = productId;
        DEVICES.add(device);
        return device;
    }

    public static void reset() {
        DEVICES.clear();
        SESSIONS.clear();
    }

    public static SimulatedMatterDevice byMac(String mac) {
        for (SimulatedMatterDevice device : DEVICES) {
            if (device.online && mac != null && mac.equalsIgnoreCase(device.mac)) {
                return device;
            }
        }
        return null;
    }

    public static SimulatedMatterDevice byAddress(String ipAddress, int port) {
        for (SimulatedMatterDevice device : DEVICES) {
            if (device.online && device.port == port && ipAddress != null && ipAddress.equals(device.ipAddress)) {
                return device;
            }
        }
        return null;
    }

    public static SimulatedMatterDevice byDevId(String devId) {
        for (SimulatedMatterDevice device : DEVICES) {
            if (devId != null && devId.equals(device.devId)) {
                return device;
            }
        }
        return null;
    }

    /**
     * The reachable device that joined the fabric under this node id, or null.
     */
    static SimulatedMatterDevice byNode(long fabricId, long nodeId) {
        for (SimulatedMatterDevice device : DEVICES) {
            Fabric fabric = device.fabricOf(fabricId);
            if (device.online && fabric != null && fabric.nodeId == nodeId) {
                return device;
            }
        }
        return null;
    }

    static long connect(SimulatedMatterDevice device, int fabricIndex) {
        long pointer = NEXT_POINTER.getAndIncrement();
        SESSIONS.put(pointer, new Session(device, fabricIndex));
        return pointer;
    }

    static Session session(long pointer) {
        Session session = SESSIONS.get(pointer);
        if (session == null || !session.device.online) {
            throw new IllegalStateException("no session " + pointer);
        }
        return session;
    }

    public Fabric fabricOf(long fabricId) {
        for (Fabric fabric : fabrics) {
            if (fabric.fabricId == fabricId) {
                return fabric;
            }
        }
        return null;
    }

    /**
     * Joins a fabric, as commissioning does, and gives its administrator an ACL entry; refused
     * when no slot is free or the device already holds that fabric.
     */
    public Fabric addFabric(long fabricId, int fabricVendorId, long nodeId, List<Long> cats, long adminSubject) {
        if (fabrics.size() >= supportedFabrics) {
            throw new IllegalStateException("no free fabric slot");
        }
        if (fabricOf(fabricId) != null) {
            throw new IllegalStateException("fabric conflict: " + fabricId);
        }
        Fabric fabric = new Fabric();
        fabric.fabricIndex = nextFabricIndex++;
        fabric.fabricId = fabricId;
        fabric.vendorId = fabricVendorId;
        fabric.nodeId = nodeId;
        fabric.cats = cats == null ? new ArrayList<>() : new ArrayList<>(cats);
        fabrics.add(fabric);
        AclEntry entry = new AclEntry();
        entry.fabricIndex = fabric.fabricIndex;
        entry.privilege = 5;
        entry.subjects.add(adminSubject);
        acl.add(entry);
        windowStatus = 0;
        return fabric;
    }

    /**
     * Opens an enhanced commissioning window; refused while one is open.
     */
    public void openWindow(int fabricIndex, long pinCode, int windowDisc) {
        if (windowStatus != 0) {
            throw new IllegalStateException("window busy");
        }
        // No commissioning timeout is kept. The status returns to 0 only through closeWindow or
        // addFabric, never by expiry.
        windowStatus = 1;
        windowAdminFabricIndex = fabricIndex;
        windowPasscode = pinCode;
        windowDiscriminator = windowDisc;
    }

    /**
     * Revokes the open commissioning window; refused when none is open.
     */
    public void closeWindow() {
        if (windowStatus == 0) {
            throw new IllegalStateException("window not open");
        }
        windowStatus = 0;
        windowAdminFabricIndex = null;
    }

    public void removeFabric(int fabricIndex) {
        boolean removed = fabrics.removeIf(fabric -> fabric.fabricIndex == fabricIndex);
        if (!removed) {
            throw new IllegalStateException("no fabric " + fabricIndex);
        }
        // An open window keeps its admin fabric index even after that fabric is removed. Under
        // Matter, that attribute becomes null in that case.
        acl.removeIf(entry -> entry.fabricIndex == fabricIndex);
    }

    /**
     * An attribute's value as the device reports it to a session of the given fabric.
     */
    Object read(String cluster, String attribute, int accessingFabricIndex, boolean fabricFiltered) {
        String path = cluster + "." + attribute;
        if (failingReads.contains(path)) {
            throw new IllegalStateException("read failed: " + path);
        }
        switch (path) {
            case "BasicInformation.VendorID":
                return vendorId;
            case "BasicInformation.ProductID":
                return productId;
            case "NetworkCommissioning.FeatureMap":
                return (long) networkFeatureMap;
            case "NetworkCommissioning.Networks":
                return ssid == null ? new ArrayList<String>() : List.of(ssid);
            case "OperationalCredentials.SupportedFabrics":
                return supportedFabrics;
            case "OperationalCredentials.CommissionedFabrics":
                return fabrics.size();
            case "OperationalCredentials.CurrentFabricIndex":
                return accessingFabricIndex;
            case "OperationalCredentials.Fabrics":
                return visible(fabrics, fabric -> fabric.fabricIndex, accessingFabricIndex, fabricFiltered);
            case "AdministratorCommissioning.WindowStatus":
                return windowStatus;
            case "AccessControl.Acl":
                return visible(acl, entry -> entry.fabricIndex, accessingFabricIndex, fabricFiltered);
            default:
                if ("BasicInformation".equals(cluster) && basicInformation.containsKey(attribute)) {
                    return basicInformation.get(attribute);
                }
                return null;
        }
    }

    /**
     * A fabric-scoped list as a read sees it: a fabric-filtered read gets only its own fabric's items.
     */
    private static <T> List<T> visible(List<T> items, ToIntFunction<T> fabricIndex, int accessingFabricIndex,
                                       boolean fabricFiltered) {
        List<T> visible = new ArrayList<>();
        for (T item : items) {
            if (!fabricFiltered || fabricIndex.applyAsInt(item) == accessingFabricIndex) {
                visible.add(item);
            }
        }
        return visible;
    }

    /**
     * Answers the SDK's multi-fabric JSON command: {"type":"read","attributes":[{"cluster","attribute"}],
     * "fabricFiltered"} gives {"data":{"attributes":[{"cluster","attribute","value"}]}} (attributes
     * that fail or are unknown left out); {"type":"invoke","cluster","command","fields"} gives
     * {"data":{}}. A command the device refuses throws IllegalStateException.
     */
    public String handleJson(String json, int accessingFabricIndex) {
        JSONObject command = JSON.parseObject(json);
        JSONObject data = new JSONObject();
        if ("read".equals(command.getString("type"))) {
            JSONArray values = new JSONArray();
            for (Object item : command.getJSONArray("attributes")) {
                JSONObject path = (JSONObject) item;
                try {
                    Object value = read(path.getString("cluster"), path.getString("attribute"),
                            accessingFabricIndex, command.getBooleanValue("fabricFiltered"));
                    if (value != null) {
                        JSONObject entry = new JSONObject();
                        entry.put("cluster", path.getString("cluster"));
                        entry.put("attribute", path.getString("attribute"));
                        entry.put("value", value);
                        values.add(entry);
                    }
                } catch (IllegalStateException e) {
                    // A failed attribute is left out of the answer.
                }
            }
            data.put("attributes", values);
        } else {
            invoke(command.getString("command"), command.getJSONObject("fields"), accessingFabricIndex);
        }
        JSONObject answer = new JSONObject();
        answer.put("data", data);
        return answer.toJSONString();
    }

    private void invoke(String name, JSONObject fields, int accessingFabricIndex) {
        switch (String.valueOf(name)) {
            case "RevokeCommissioning":
                closeWindow();
                break;
            case "OpenCommissioningWindow":
                // The fields carry a plain passcode, and the window has no timeout, iterations or
                // salt. The real OpenCommissioningWindow command sends a PAKE verifier together
                // with those values.
                openWindow(accessingFabricIndex, fields.getLongValue("passcode"), fields.getIntValue("discriminator"));
                break;
            case "RemoveFabric":
                removeFabric(fields.getIntValue("fabricIndex"));
                break;
            default:
                throw new IllegalStateException("unsupported command " + name);
        }
    }
}
