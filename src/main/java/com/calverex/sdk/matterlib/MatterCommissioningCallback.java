/*
 * Declares the callbacks that a commissioning flow reports through: network connection results,
 * pairing and commissioning outcomes with error codes, setup data read from a device, per-stage
 * status updates, attestation failures and general errors.
 */
package com.calverex.sdk.matterlib;

public interface MatterCommissioningCallback {
    void onConnectNetworkResponse(long nodeId, int errorCode, String debugText);

    void onPairingComplete(int errorCode);

    void onReadCommissioningInfo(int vendorId, int productId, int discriminatorValue, int passcode);

    void onCommissioningStatusUpdate(long nodeId, String stage, int errorCode);

    void onCommissioningComplete(long nodeId, int errorCode);

    void onDeviceAttestationFailed(long errorCode, long errorCode2, int i);

    void onError(String errorCode, String errorMsg);
}
