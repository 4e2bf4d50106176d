/*
 * Why a stream changed state: API call, server or network error, or another device.
 */
package com.normerel.sdk.network.api;

public enum StreamStateChangeReason {
    API_CALL,
    SERVER_ERROR,
    NETWORK_ERROR,
    STARTED_ON_OTHER_DEVICE
}
