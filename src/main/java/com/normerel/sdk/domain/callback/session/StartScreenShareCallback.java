/*
 * Result of starting screen share: success with no data, or a failure message without any error
 * code.
 */
package com.normerel.sdk.domain.callback.session;

public interface StartScreenShareCallback {
    void onSuccess();

    void onFailure(String message);
}
