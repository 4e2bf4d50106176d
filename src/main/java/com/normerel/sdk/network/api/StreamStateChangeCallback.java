package com.normerel.sdk.network.api;

/**
 * Receives every stream state change along with its cause.
 */
public interface StreamStateChangeCallback {
    void onChange(StreamState state, StreamStateChangeReason reason);
}
