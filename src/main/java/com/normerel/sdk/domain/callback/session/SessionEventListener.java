/*
 * Four notifications without arguments for session state: resumed, paused, connection lost and
 * reconnected.
 */
package com.normerel.sdk.domain.callback.session;

public interface SessionEventListener {
    void onSessionResumed();

    void onSessionPaused();

    void onSessionConnectionLost();

    void onSessionReconnected();
}
