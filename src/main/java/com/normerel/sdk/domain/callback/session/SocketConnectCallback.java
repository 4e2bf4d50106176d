/*
 * Result of a socket connect: success with no data, otherwise an error code and a message.
 */
package com.normerel.sdk.domain.callback.session;

public interface SocketConnectCallback {
    void onSuccess();

    void onFailure(int errorCode, String message);
}
