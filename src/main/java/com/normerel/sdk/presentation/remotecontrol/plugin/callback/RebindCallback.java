/*
 * Single no-argument callback, onRebind, which returns nothing.
 */
package com.normerel.sdk.presentation.remotecontrol.plugin.callback;

public interface RebindCallback {
    void onRebind();
}
