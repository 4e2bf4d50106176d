/*
 * Result of a session request: a SessionConfig on success, otherwise an integer error code and a
 * message.
 */
package com.normerel.sdk.domain.callback.session;

import com.normerel.sdk.domain.entity.rest.SessionConfig;

public interface SessionRequestCallback {
    void onSuccess(SessionConfig sessionConfig);

    void onFailure(int errorCode, String message);
}
