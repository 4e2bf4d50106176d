/*
 * Two-outcome notification contract: implementers learn only whether an operation succeeded or
 * failed.
 */
package com.normerel.sdk.network.api.callback;

public interface BaseCallback {

    void success();

    void failure();

}
