/*
 * Notification with no arguments that a session has closed.
 */
package com.normerel.sdk.domain.callback.session;

public interface SessionCloseCallback {
    void onSessionClosed();
}
