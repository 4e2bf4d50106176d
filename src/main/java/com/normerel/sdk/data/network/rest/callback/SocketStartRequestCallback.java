/*
 * Callback that reports either server info on success or a message and status code on failure.
 */
package com.normerel.sdk.data.network.rest.callback;

import com.normerel.sdk.domain.entity.rest.SocketServerInfo;

public interface SocketStartRequestCallback {
    void success(SocketServerInfo serverInfo);
    void failure(String message, int statusCode);
}
