/*
 * Callback that receives a response as any number of untyped arguments.
 */
package com.normerel.sdk.presentation.remotecontrol.plugin.callback;

public interface PluginCallback {
    void onResponse(Object... args);
}
