/*
 * A single volatile slot. startHandleIndication runs the registered listener's handleIndication on
 * the calling thread, or does nothing when no listener is registered. Registering replaces the
 * listener and unregistering clears it. The local copy keeps a concurrent unregister from causing
 * a call on null.
 */
package com.calverex.sdk.matter.discover.ble.bean;

/**
 * Holds the handler of one received indication until it is handled.
 */
public class IndicationReceived {
    private volatile IndicationListener listener;

    public void registerListener(IndicationListener listener) {
        this.listener = listener;
    }

    public void unregisterListener() {
        this.listener = null;
    }

    public void startHandleIndication() {
        IndicationListener current = listener;
        if (current != null) {
            current.handleIndication();
        }
    }

    public interface IndicationListener {
        void handleIndication();
    }
}
