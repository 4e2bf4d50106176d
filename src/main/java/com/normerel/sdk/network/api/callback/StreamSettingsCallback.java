/*
 * Change notifications for WebRTC activity, stream mode, stream quality, laser pointer and package
 * loading; no hook receives the new value.
 */
package com.normerel.sdk.network.api.callback;

public interface StreamSettingsCallback {

    void onWebRtcActiveChange();
    void onStreamModeChange();
    void onStreamQualityChange();
    void onLaserPointerChange();
    void onPackageLoad();

}
