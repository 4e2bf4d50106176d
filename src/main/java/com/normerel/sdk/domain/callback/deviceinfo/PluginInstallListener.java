/*
 * Reports a plugin install event as one boolean status, through
 * DeviceInfoProvider.listenPluginInstall.
 */
package com.normerel.sdk.domain.callback.deviceinfo;

public interface PluginInstallListener {
    void onPluginInstallEvent(boolean status);
}
