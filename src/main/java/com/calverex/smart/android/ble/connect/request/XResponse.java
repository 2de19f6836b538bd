/*
 * Outcome of a request: success without a value, or the exception that made it fail.
 */
package com.calverex.smart.android.ble.connect.request;

public interface XResponse {
    void onCommandSuccess();

    void onError(Exception e);
}
