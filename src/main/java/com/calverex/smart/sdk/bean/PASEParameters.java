/*
 * Immutable once built: the private constructor copies the three builder fields into finals, so
 * only PASEParametersBuilder can create one. A builder can be reused, and later changes to it do
 * not reach an object already built, though the DiscoveryResult reference is shared and that
 * object stays mutable. Nothing is validated, so an unset pin is 0 and unset references are null.
 */
package com.calverex.smart.sdk.bean;

/**
 * What a PASE session needs: the setup passcode, the device as discovered, and the gateway id of
 * a Thread device.
 */
public class PASEParameters {
    private final long setupPinCode;
    private final DiscoveryResult discoveryResult;
    private final String gwId;

    private PASEParameters(PASEParametersBuilder builder) {
        this.setupPinCode = builder.setupPinCode;
        this.discoveryResult = builder.discoveryResult;
        this.gwId = builder.gwId;
    }

    public long getSetupPinCode() {
        return setupPinCode;
    }

    public DiscoveryResult getDiscoveryResult() {
        return discoveryResult;
    }

    public String getGwId() {
        return gwId;
    }

    public static class PASEParametersBuilder {
        private long setupPinCode;
        private DiscoveryResult discoveryResult;
        private String gwId;

        public PASEParametersBuilder setupPinCode(long setupPinCode) {
            this.setupPinCode = setupPinCode;
            return this;
        }

        public PASEParametersBuilder discoveryResult(DiscoveryResult discoveryResult) {
            this.discoveryResult = discoveryResult;
            return this;
        }

        public PASEParametersBuilder gwId(String gwId) {
            this.gwId = gwId;
            return this;
        }

        /**
         * Each call makes a new object from the builder's current values.
         */
        public PASEParameters build() {
            return new PASEParameters(this);
        }
    }
}
