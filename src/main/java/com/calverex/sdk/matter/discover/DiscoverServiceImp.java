/*
 * Runs Matter DNS-SD discovery over a shared UDP resolver, repeats it on a timer, and passes each
 * resolved record to a static set of listeners. startDiscoveryServicesByNsd registers a listener,
 * starts the resolver at once, and schedules a main-thread message. That message restarts
 * discovery every RETRY_INTERVAL_MS until the deadline in its RetryBean passes, then reports a
 * timeout. The resolver calls back into hostAddressListener, which fills in UUID data, cancels the
 * pending retry and notifies every listener. cancelDiscover and resetDiscovery stop the resolver
 * handles, drop pending retries and clear the listeners.
 */
package com.calverex.sdk.matter.discover;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.calverex.sdk.matter.api.IDiscoverBonjourService;
import com.calverex.sdk.matter.api.IHostAddressListener;
import com.calverex.sdk.matter.api.IMatterNsdDiscoverListener;
import com.calverex.sdk.matter.discover.ble.ThingMatterBleScanManager;
import com.calverex.sdk.matter.util.uuid.ThingMatterUUIDParser;
import com.calverex.sdk.matterlib.PairState;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IDiscoveryServiceListener;
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;
import com.calverex.smart.sdk.bean.UuidInfo;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArraySet;

@RequiresApi
public class DiscoverServiceImp implements IDiscoverBonjourService {
    private static final String TAG = "thing_matter DiscoverServiceImp";
    /**
     * Message id for the retry loop. Each start removes earlier messages with this id first, so
     * only one chain is meant to be pending.
     */
    private static final int MSG_RETRY_DISCOVERY = 111;
    /**
     * Gap between DNS-SD restarts. With a 300000 ms timeout, the resolver restarts about every 12
     * s, roughly 25 times. The deadline is only checked at a tick, so a timeout can be reported up
     * to 12 s late.
     */
    public static final int RETRY_INTERVAL_MS = 12000;
    private static volatile DiscoverServiceImp instance;
    /**
     * Static, so it is shared by every caller. Being a set, adding the same listener twice keeps
     * one entry. Copy-on-write iteration lets a listener remove itself while it is being notified.
     */
    private static final CopyOnWriteArraySet<IMatterNsdDiscoverListener> discoverListeners =
            new CopyOnWriteArraySet<>();
    /**
     * Bound to the main looper, so retries and timeout reports always run on the main thread,
     * whichever thread started discovery.
     */
    private final Handler handler =
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    if (MSG_RETRY_DISCOVERY == msg.what) {
                        RetryBean retryBean = (RetryBean) msg.obj;
                        long current = SystemClock.elapsedRealtime();
                        // The deadline uses the elapsed-realtime clock, which does not jump when
                        // the wall clock is changed.
                        if (current > retryBean.endTimestamp) {
                            // Ends the chain: no message is re-sent, and only the listener stored
                            // in this RetryBean gets the timeout, not the other registered
                            // listeners.
                            removeMessages(MSG_RETRY_DISCOVERY);
                            L.i(TAG, "Scan time out.");
                            retryBean.listener.onError("3004", "Scan time out.");
                        } else {
                            L.i(TAG, "Retry dns sd discovery, " + retryBean);
                            // Restarts the resolver with the first call's handles, then re-queues
                            // the same RetryBean, so the deadline stays fixed.
                            startDnsSdDiscovery(retryBean.callbackHandle, retryBean.contextHandle);
                            Message nextMessage = Message.obtain();
                            nextMessage.what = MSG_RETRY_DISCOVERY;
                            nextMessage.obj = retryBean;
                            sendMessageDelayed(nextMessage, RETRY_INTERVAL_MS);
                        }
                    }
                }
            };
    private int retryCount = 0;

    /**
     * One resolver callback serves every discovery run; the constructor registers it once.
     */
    private IHostAddressListener hostAddressListener =
            new IHostAddressListener() {
                @Override
                public void hostAddress(@NonNull MatterDiscoveryInfo matterDiscoveryInfo) {
                    fillUuidInfo(matterDiscoveryInfo);
                    // Any resolved record ends the retry loop, whether or not a listener accepts
                    // it, so no timeout error follows afterwards.
                    handler.removeMessages(MSG_RETRY_DISCOVERY);
                    notifyListeners(matterDiscoveryInfo);
                }

                @Override
                public void onFailure(String errorCode, String errorMsg) {
                    L.w(TAG, errorMsg);
                }
            };

    /**
     * Private; getInstance creates the only instance, so the resolver receives this listener once.
     */
    private DiscoverServiceImp() {
        NsdUDPResolver.INSTANCE.setListener(hostAddressListener);
    }

    @Override
    public void startDiscoveryServicesByNsd(
            boolean onNetwork,
            long timeout,
            long callbackHandle,
            long contextHandle,
            final IMatterNsdDiscoverListener listener) {
        L.i(TAG, "start discovery services by nsd, timeout: " + timeout);
        // The deadline is fixed at call time. A timeout of 0 or less makes the first retry tick
        // report a timeout.
        long end = SystemClock.elapsedRealtime() + timeout;

        // Drops any earlier call's retry chain, so that call's listener no longer gets a timeout
        // error.
        handler.removeMessages(MSG_RETRY_DISCOVERY);

        Message message = Message.obtain();
        message.what = MSG_RETRY_DISCOVERY;
        message.obj = new RetryBean(end, onNetwork, callbackHandle, contextHandle, listener);
        handler.sendMessageDelayed(message, RETRY_INTERVAL_MS);
        // The listener is added before the resolver starts, so records resolved right after the
        // start already reach it.
        this.addListener(listener);
        this.startDnsSdDiscovery(callbackHandle, contextHandle);
    }

    /**
     * Carries what the retry handler needs to restart the same run and to know when to stop.
     */
    public static class RetryBean implements Serializable {

        public IMatterNsdDiscoverListener listener;

        public RetryBean(
                long endTimestamp,
                boolean onNetwork,
                long callbackHandle,
                long contextHandle,
                IMatterNsdDiscoverListener listener) {
            this.endTimestamp = endTimestamp;
            this.onNetwork = onNetwork;
            this.callbackHandle = callbackHandle;
            this.contextHandle = contextHandle;
            this.listener = listener;
        }

        public long endTimestamp;
        public boolean onNetwork;
        public long callbackHandle;
        public long contextHandle;

        @Override
        public String toString() {
            return "RetryBean{"
                    + ", endTimestamp="
                    + endTimestamp
                    + ", onNetwork="
                    + onNetwork
                    + ", listener="
                    + listener
                    + '}';
        }
    }

    /**
     * Double-checked locking. The volatile field makes the fully built instance visible to threads
     * that skip the lock.
     */
    public static DiscoverServiceImp getInstance() {
        if (instance == null) {
            synchronized (DiscoverServiceImp.class) {
                if (instance == null) {
                    instance = new DiscoverServiceImp();
                }
            }
        }
        return instance;
    }

    @Override
    public void connectDeviceByBle(
            final int connectType,
            final boolean supportNfc,
            final long timeoutInterval,
            final IDiscoveryServiceListener connectDeviceListener) {}

    /**
     * Clears the DNS-SD state first, then tears down the BLE helper and stops scanning.
     */
    @Override
    public void cancelDiscover() {
        resetDiscovery();
        BluetoothHelper.INSTANCE.onDestroy();
        ThingMatterBleScanManager.INSTANCE.stopScan();
    }

    public void removeListener(IMatterNsdDiscoverListener listener) {
        discoverListeners.remove(listener);
    }

    public void resetDiscovery() {
        // Stops both callback handles that DiscoveryDeviceManager uses, whichever run is active.
        NsdUDPResolver.INSTANCE.stop(1001L);
        NsdUDPResolver.INSTANCE.stop(1002L);
        handler.removeMessages(MSG_RETRY_DISCOVERY);
        // Drops every listener, including ones registered by other callers.
        discoverListeners.clear();
    }

    private void addListener(IMatterNsdDiscoverListener listener) {
        discoverListeners.add(listener);
    }

    private void startDnsSdDiscovery(long callbackHandle, long contextHandle) {
        L.i(TAG, "discover dns sd record");
        try {
            // Sets the shared pairing state before the resolver starts, and again on every retry.
            PairState.state = PairState.PAIR_MATTER_DISCOVERY_ING;
            L.i(TAG, "[PAIR_MATTER_ ] current status is: " + PairState.state);
            NsdUDPResolver.INSTANCE.start(NsdUDPResolver.SERVICE_TYPE_MATTER_UDP, callbackHandle, contextHandle);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // On any throwable, only this handle's resolver is stopped; the retry loop keeps its
            // schedule and will try again.
            NsdUDPResolver.INSTANCE.stop(callbackHandle);
            L.e(TAG, throwable.toString(), throwable);
        }
    }

    private void notifyListeners(@NonNull MatterDiscoveryInfo matterDiscoveryInfo) {
        for (IMatterNsdDiscoverListener discoverListener : discoverListeners) {
            discoverListener.matterDnsDiscover(matterDiscoveryInfo);
        }
    }

    /**
     * Prefers the Thing rotating identifier and falls back to the standard one. If both are empty,
     * uuidInfo is left untouched.
     */
    private void fillUuidInfo(@NonNull MatterDiscoveryInfo matterDiscoveryInfo) {
        String originUuid = matterDiscoveryInfo.thingRotatingDeviceIdentifier;
        if (TextUtils.isEmpty(originUuid)) {
            originUuid = matterDiscoveryInfo.rotatingDeviceIdentifier;
        }
        if (!TextUtils.isEmpty(originUuid)) {
            try {
                UuidInfo uuidInfo = ThingMatterUUIDParser.INSTANCE.parseUuidInfo(originUuid);
                if (uuidInfo != null) {
                    matterDiscoveryInfo.uuidInfo = uuidInfo;
                } else {
                    L.w(TAG, "acme uuid info is empty.");
                    // A null parse result still yields a non-null, empty UuidInfo. A thrown error
                    // instead leaves the field as it was.
                    matterDiscoveryInfo.uuidInfo = new UuidInfo();
                }
            } catch (Throwable throwable) {
                L.w(TAG, "parse acme uuid error：" + throwable);
            }
        }
    }
}
