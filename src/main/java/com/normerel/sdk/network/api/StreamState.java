/*
 * Lists the three states a stream can be in: active, paused, stopped.
 */
package com.normerel.sdk.network.api;

public enum StreamState {
    ACTIVE,
    PAUSED,
    STOPPED
}
