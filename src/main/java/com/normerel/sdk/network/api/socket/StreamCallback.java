package com.normerel.sdk.network.api.socket;

public interface StreamCallback {
    /**
     * When connection with server was established
     */
    void onStreamConnectionSuccess();
    /**
     * When streaming was paused
     */
    void onStreamPause();
    /**
     * When streaming was resumed
     */
    void onStreamResume();
    /**
     * When the connection should be retried
     */
    void onShouldReconnect();

    /**
     * Failure counterpart of onStreamConnectionSuccess, carrying an error text.
     */
    void onStreamConnectionFailure(String error);
}
