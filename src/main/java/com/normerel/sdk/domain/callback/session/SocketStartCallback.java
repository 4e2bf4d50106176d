/*
 * Result of starting a socket: SocketServerInfo on success, otherwise an integer error code and a
 * message.
 */
package com.normerel.sdk.domain.callback.session;

import com.normerel.sdk.domain.entity.rest.SocketServerInfo;

public interface SocketStartCallback {
    void onSuccess(SocketServerInfo socketServerInfo);

    void onFailure(int errorCode, String message);
}
