/*
 * A viewer's remote-control request: pointer settings, the viewer's name and optional plugin data.
 * granted starts false and is the only field that can change after construction. The mode queries
 * delegate to pointerSettings and throw a NullPointerException if it was passed as null.
 */
package com.normerel.sdk.domain.entity.remotecontrol;

import org.jetbrains.annotations.Nullable;

public class RemoteControlRequest {

    private PluginData androidPluginData;
    private boolean granted;
    private PointerSettings pointerSettings;
    private String viewerName;

    public RemoteControlRequest(PointerSettings pointerSettings, String viewerName, @Nullable  PluginData androidPluginData) {
        this.pointerSettings = pointerSettings;
        this.viewerName = viewerName;
        this.androidPluginData = androidPluginData;
    }

    public PluginData getAndroidPluginData() {
        return androidPluginData;
    }

    public PointerSettings getPointerSettings() {
        return pointerSettings;
    }

    public int getRemoteControlMode() {
        return pointerSettings.getRemoteControlMode();
    }

    public String getViewerName() {
        return viewerName;
    }

    public boolean isGranted() {
        return granted;
    }

    public boolean isRemoteControl() {
        return pointerSettings.isRemoteControl();
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }
}
