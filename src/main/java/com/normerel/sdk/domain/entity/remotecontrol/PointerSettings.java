/*
 * Pointer and remote-control settings: a mode number, a WebRTC flag, a scale, and laser pointer
 * color and size. The two-argument constructor sets only the laser pointer, leaving the mode 0,
 * WebRTC false and scale 0.0. With those defaults isRemoteControl is false.
 */
package com.normerel.sdk.domain.entity.remotecontrol;

public class PointerSettings {

    //2 - remote control
    private int remoteControlMode;
    private boolean webRtcEnabled;
    private double scale;
    private String laserPointerColor;
    private int laserPointerSize;

    public PointerSettings(String laserPointerColor, int laserPointerSize) {
        this.laserPointerColor = laserPointerColor;
        this.laserPointerSize = laserPointerSize;
    }

    /**
     * Package-private; RemoteControlRequest exposes it through its own public isRemoteControl.
     */
    boolean isRemoteControl() {
        return remoteControlMode == 2;
    }

    public String getLaserPointerColor() {
        return laserPointerColor;
    }

    public int getLaserPointerSize() {
        return laserPointerSize;
    }

    public int getRemoteControlMode() {
        return remoteControlMode;
    }

    public double getScale() {
        return scale;
    }

    public boolean isWebRtcEnabled() {
        return webRtcEnabled;
    }

    public PointerSettings(int remoteControlMode, boolean webRtcEnabled, double scale, String laserPointerColor, int laserPointerSize) {
        this.remoteControlMode = remoteControlMode;
        this.webRtcEnabled = webRtcEnabled;
        this.scale = scale;
        this.laserPointerColor = laserPointerColor;
        this.laserPointerSize = laserPointerSize;
    }
}
