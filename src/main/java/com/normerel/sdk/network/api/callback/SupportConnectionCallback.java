/*
 * Connection lifecycle listener for socket client creation, success, and failure with a reason
 * string.
 */
package com.normerel.sdk.network.api.callback;

public interface SupportConnectionCallback {

    void onSocketClientCreated();

    void onConnectionSuccess();

    void onConnectionFailure(String reason);

}
