/*
 * Single-method listener interface; onChannelsReady takes no arguments and returns nothing.
 */
package com.normerel.sdk.data.network.socket.callback;

public interface ChannelsReadyCallback {
    void onChannelsReady();
}
