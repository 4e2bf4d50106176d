/*
 * Reports a socket start outcome: an InfoSupportSocket on success, or a result string and int code
 * on failure.
 */
package com.normerel.sdk.network.api.callback;

import com.normerel.sdk.network.api.model.InfoSupportSocket;

public interface SocketStartRequestCallback {

    void success(InfoSupportSocket supportSocket);

    void failure(String result, int code);
}
