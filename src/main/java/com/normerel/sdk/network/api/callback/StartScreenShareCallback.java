/*
 * Screen-share start outcome listener, with a message string supplied only on failure.
 */
package com.normerel.sdk.network.api.callback;

public interface StartScreenShareCallback {
    void onSuccess();
    void onFailure(final String message);
}
