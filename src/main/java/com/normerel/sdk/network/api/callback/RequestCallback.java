/*
 * Operation outcome listener where a failure carries a result string and an int code.
 */
package com.normerel.sdk.network.api.callback;

public interface RequestCallback {

    void success();
    void failure(String result, int code);
}
