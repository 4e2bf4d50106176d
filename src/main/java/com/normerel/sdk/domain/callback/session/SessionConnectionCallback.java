/*
 * Result of connecting to a session: on success the userCrn string and SessionFeatures, otherwise
 * an integer error code with a message.
 */
package com.normerel.sdk.domain.callback.session;

import com.normerel.sdk.domain.entity.rest.SessionFeatures;

public interface SessionConnectionCallback {
    void onSuccess(String userCrn, SessionFeatures sessionFeatures);

    void onFailure(int errorCode, String message);
}
