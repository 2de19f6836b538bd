/*
 * Finds Matter commissionable devices on the local network and hands each parsed
 * MatterDiscoveryInfo to one IHostAddressListener on the main thread. start begins an
 * NsdServiceBrowser browse and opens JmDNS listening for the _matterc._udp type. Browsed names are
 * queued in pendingNsdServiceSet and resolved one after another through NsdResolver, with a JmDNS
 * query sent alongside each. Results from either path go through resolveSuccess, which caches them
 * in discoveryInfoMap and moves on to the next queued name. stop and clear undo the browse and the
 * JmDNS listening, and clear also drops the cache.
 */
package com.calverex.sdk.matter.discover;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.calverex.sdk.matter.api.IHostAddressListener;
import com.calverex.sdk.matter.discover.nsd.NsdResolver;
import com.calverex.sdk.matterlib.IpAddressUtil;
import com.calverex.sdk.matterlib.MatterInfoParser;
import com.calverex.sdk.matterlib.NsdResolveListener;
import com.calverex.sdk.matterlib.NsdServiceBrowser;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.MainThreadPoster;
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.util.ByteWrangler;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public enum NsdUDPResolver implements NsdResolveListener, ServiceListener {

    INSTANCE;

    /**
     * jmdns multicast ip
     */
    public static final String MULTICAST_IP = "224.0.0.251";
    public static final String SERVICE_TYPE_MATTER_UDP = "_matterc._udp.";
    /**
     * The type with its local. domain, the form that JmDNS listener and query calls take.
     */
    private static final String UDP_SERVICE_TYPE = SERVICE_TYPE_MATTER_UDP + "local.";
    private static final String TAG = "thing_matter NsdManagerHelper";
    /**
     * Joins a service name and its type into one queue entry; resolveNextInQueue splits the entry
     * back apart on it.
     */
    private static final String SEPARATOR = "%";

    private JmDNS mJmdns;
    /**
     * True while the multicast lock is held and this resolver is a registered JmDNS listener.
     * createJmDns and requestJmDns set it, and stopJmDns clears it.
     */
    private volatile boolean init;
    /**
     * Keeps browse and resolve callbacks from starting a second pass over the queue while one
     * entry is being resolved.
     */
    private boolean resolving;
    private IHostAddressListener listener = null;
    /**
     * Maps a service name to its parsed info and the elapsedRealtime at which that info was
     * stored.
     */
    private final ConcurrentHashMap<String, Pair<MatterDiscoveryInfo, Long>> discoveryInfoMap = new ConcurrentHashMap<>();

    /**
     * 6 * 60 * 1000 = 360000 ms: an entry stored at elapsedRealtime 1000000 is reused up to
     * 1360000 and resolved again after that.
     */
    private static final int cacheTimeout = 6 * 60 *1000;//device info cache

    private final NsdServiceBrowser serviceBrowser;

    private final WifiManager.MulticastLock lock;
    /**
     * Being a set, it queues a name browsed twice before resolution only once. Copy-on-write lets
     * callbacks add entries while resolveNextInQueue iterates.
     */
    private final CopyOnWriteArraySet<String> pendingNsdServiceSet;

    NsdUDPResolver() {
        // Runs on first use of INSTANCE, so ThingSmartSdk's application must already be set.
        Context application = ThingSmartSdk.getApplication();
        this.serviceBrowser = NsdManagerInstance.INSTANCE.getNsdManagerServiceBrowser(application);
        WifiManager wifiManager = (WifiManager) application.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        lock = wifiManager.createMulticastLock("multicast-matter");
        // Not reference counted, so one release in stopJmDns frees the lock however often it was
        // acquired.
        lock.setReferenceCounted(false);
        pendingNsdServiceSet = new CopyOnWriteArraySet<>();
    }

    /**
     * The address JmDNS binds to: MULTICAST_IP unless the system property
     * "calverex.matter.jmdns.address" names another (runs and tests point it at this machine).
     */
    private static String jmdnsAddress() {
        return System.getProperty("calverex.matter.jmdns.address", MULTICAST_IP);
    }

    private void createJmDns() {
        try {
            // The JmDNS instance is built once and kept across stop and start. The init flag
            // limits lock acquisition and listener registration to once per start and stop cycle.
            if (mJmdns == null) {
                mJmdns = JmDNS.create(InetAddress.getByName(jmdnsAddress()));
            }
            if (!init) {
                lock.acquire();
                init = true;
                mJmdns.addServiceListener(UDP_SERVICE_TYPE, this);
            }
        } catch (Exception e) {
            L.w(TAG, "create jmdns failed: " + e);
        }
    }

    private static String getIPv4Address(String ipHost) {
        try {
            InetAddress inetAddress = InetAddress.getByName(ipHost);
            if (IpAddressUtil.isValid(ipHost)) {
                if(ipHost.contains(".1.254")) {
                    return null;
                }
                return inetAddress.getHostAddress();
            }
        } catch (UnknownHostException e) {
            L.w(TAG, "Ignore the exception and return the original IP address");
        }
        return ipHost;
    }

    private void handleSuccess(@Nullable final MatterDiscoveryInfo info) {
        // Null parse results stop here. The listener is read when the posted task runs, so one
        // unset before then receives nothing.
        if(info == null) {
            return;
        }

        MainThreadPoster.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.hostAddress(info);
                }
            }
        });
    }

    private void requestJmDns(String serviceName) {
        // Asks JmDNS for one service instance and waits up to 2000 ms; the answer arrives through
        // serviceResolved. JmDNS is set up first when needed, so a query also works after
        // stopJmDns.
        ThingExecutor.getInstance().executeSingleThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mJmdns == null) {
                        mJmdns = JmDNS.create(InetAddress.getByName(jmdnsAddress()));
                    }
                    if (!init) {
                        lock.acquire();
                        init = true;
                        mJmdns.addServiceListener(UDP_SERVICE_TYPE, NsdUDPResolver.this);
                    }
                    mJmdns.requestServiceInfo(UDP_SERVICE_TYPE, serviceName, 2000);
                } catch (Exception e) {
                    L.w(TAG, "create jmdns failed: " + e);
                }
            }
        });
    }

    private void resolveNextInQueue() {
        // Takes one queued entry. A fresh cache hit is delivered at once, and the method recurses,
        // so cached names drain in one pass. A miss sends both a JmDNS query and an NsdResolver
        // request and then waits for their callbacks.
        Iterator<String> iterator = pendingNsdServiceSet.iterator();
        if (iterator.hasNext()) {
            resolving = true;
            String next = iterator.next();
            String[] split = next.split(SEPARATOR);
            final String serviceName = split[0];
            final String serviceType = split[1];
            L.i(TAG, "resolveNextInQueue：" + serviceName);
            //remove with server name
            pendingNsdServiceSet.remove(next);
            // resolving stays true only while more entries wait after this one.
            if (pendingNsdServiceSet.isEmpty()) {
                this.resolving = false;
            }
            Pair<MatterDiscoveryInfo, Long> info = discoveryInfoMap.get(serviceName);
            if (info != null && (SystemClock.elapsedRealtime() - info.second) <= cacheTimeout) {
                final MatterDiscoveryInfo discoveryInfo = info.first;
                L.i(TAG, "resolveNextInQueue return cached info: " + discoveryInfo);
                handleSuccess(discoveryInfo);
                resolveNextInQueue();
            } else {
                L.i(TAG, "resolveNextInQueue no cache device, should resolve.");
                requestJmDns(serviceName);
                ThingExecutor.getInstance().executeSingleThread(new Runnable() {
                    @Override
                    public void run() {
                        NsdResolver.getInstance().resolve(serviceName, serviceType, 1001L, 0L, NsdUDPResolver.this);
                    }
                });
            }
        } else {
            this.resolving = false;
        }
    }

    private void resolveSuccess(String name, String hostAddress, int port, Map<String, byte[]> attributes) {
        // Caches the parsed info only when it is not null, then reports it and, when no resolution
        // is marked as running, continues with the queue.
        MatterDiscoveryInfo discoveryInfo = MatterInfoParser.parse(attributes, hostAddress, port);
        if (discoveryInfo != null) {
            discoveryInfoMap.put(name, new Pair<>(discoveryInfo, SystemClock.elapsedRealtime()));
        }
        handleSuccess(discoveryInfo);
        if (!resolving) {
            resolveNextInQueue();
        }
    }

    /**
     * stop jmdns
     */
    private void stopJmDns() {
        // Only the lock and the listener registration are undone, and the JmDNS instance stays for
        // the next start; resetting init lets createJmDns redo them.
        if (mJmdns != null) {
            if (lock.isHeld()) {
                lock.release();
            }
            init = false;
            mJmdns.removeServiceListener(UDP_SERVICE_TYPE, this);
        }
    }

    public void clear() {
        L.i(TAG, "network change, should clear cache.");
        // Every name browsed after this is resolved afresh. Stopping uses callback handle 0.
        discoveryInfoMap.clear();
        stop(0);
    }

    /**
     * Return copy of properties.
     *
     * @param data data array.
     * @return copy of properties.
     */
    public synchronized Map<String, byte[]> getProperties(byte[] data) {
        Map<String, byte[]> properties = new HashMap<>();

        try {
            // Parses DNS TXT record bytes into key/value pairs. On a parse failure the map is
            // returned as it stands instead of throwing.
            ByteWrangler.readProperties(properties, data);
        } catch (Exception exception) {
            L.w(TAG, "getProperties failed: ", exception);
        }

        return properties;
    }

    private void handleBrowsedService(String serviceName, String serviceType) {
        Pair<MatterDiscoveryInfo, Long> info = discoveryInfoMap.get(serviceName);
        // A cached name is reported from the cache at once. When its entry is older than
        // cacheTimeout it is also queued, so the listener gets the old info first and the
        // refreshed info later.
        if (info == null) {
            pendingNsdServiceSet.add(serviceName + SEPARATOR + serviceType);
        } else {
            if ((SystemClock.elapsedRealtime() - info.second) > cacheTimeout) {
                pendingNsdServiceSet.add(serviceName + SEPARATOR + serviceType);
            }
            MatterDiscoveryInfo discoveryInfo = info.first;
            handleSuccess(discoveryInfo);
        }
    }

    @Override
    public void handleServiceBrowse(String[] names, String serviceType, long interfaceIndex, long protocol) {
        // Each name is queued or answered from the cache before a single resolution pass starts.
        for (String name : names) {
            handleBrowsedService(name, serviceType);
        }
        if (!resolving) {
            resolveNextInQueue();
        }
    }

    @Override
    public void handleServiceResolve(String serviceName, String serviceType, String hostServerName, String hostAddress, int port, Map<String, byte[]> attributes, long interfaceIndex, long protocol) {
        // A rejected address moves on to the next queued service; when none waits, it puts this
        // one back in the queue under SERVICE_TYPE_MATTER_UDP for a later pass instead of resolving
        // it again at once.
        resolving = false;
        if (getIPv4Address(hostAddress) == null) {
            L.e(TAG, " illegal ip address.");
            if (pendingNsdServiceSet.isEmpty()) {
                pendingNsdServiceSet.add(serviceName + SEPARATOR + SERVICE_TYPE_MATTER_UDP);
            } else {
                resolveNextInQueue();
            }
            return;
        }
        resolveSuccess(serviceName, hostAddress, port, attributes);
    }

    @Override
    public void onResolveFailed(String name, String reason) {
        resolving = false;
        // The failed name falls back to a JmDNS query, and the queue moves on without waiting for
        // its answer.
        requestJmDns(name);
        if (!resolving) {
            resolveNextInQueue();
        }
    }

    @Override
    public void serviceAdded(ServiceEvent event) {
        // Each newly announced instance gets a full info request.
        requestJmDns(event.getName());
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        ServiceInfo serviceInfo = event.getInfo();
        String name = serviceInfo.getName();
        int port = serviceInfo.getPort();
        InetAddress[] inetAddresses = serviceInfo.getInetAddresses();
        String hostIP = null, hostIpV6 = null;
        if (inetAddresses != null) {
            for (InetAddress address : inetAddresses) {
                String hostAddress = address.getHostAddress();
                if (address instanceof Inet4Address) {
                    if (hostAddress == null || hostAddress.contains("192.168.1.254")) {
                        continue;
                    }
                    hostIP = hostAddress;
                } else {
                    hostIpV6 = hostAddress;
                }
            }
        }
        // Stays null when the record has no TXT data, and MatterInfoParser.parse then receives
        // null.
        Map<String, byte[]> attributes = null;
        if (serviceInfo.hasData()) {
            attributes = getProperties(serviceInfo.getTextBytes());
        }
        if (TextUtils.isEmpty(hostIP)) {
            hostIP = hostIpV6;
        }
        resolveSuccess(name, hostIP, port, attributes);
    }

    public void setListener(IHostAddressListener listener) {
        L.i(TAG, "register udp listener");
        this.listener = listener;
    }

    /**
     * 开始寻址
     */
    public synchronized void start(final String serviceType, final long callbackHandle, final long contextHandle) {
        L.i(TAG, " **start browse**");
        // The browse and the JmDNS setup go to ThingExecutor, so the caller does not wait; browse
        // results return through handleServiceBrowse.
        ThingExecutor.getInstance().executeSingleThread(new Runnable() {
            @Override
            public void run() {
                serviceBrowser.browse(serviceType, callbackHandle, contextHandle, NsdUDPResolver.this);
                createJmDns();
            }
        });
    }

    /**
     * 停止寻址
     */
    public void stop(long callbackHandle) {
        L.i(TAG, "stop browse");
        if (serviceBrowser != null) {
            // callbackHandle selects the browse the NsdServiceBrowser stops, and the JmDNS side
            // stops in every case.
            serviceBrowser.stop(callbackHandle, this);
        }
        stopJmDns();
    }

    public void unsetListener() {
        L.i(TAG, "unregister udp listener");
        this.listener = null;
    }
}
