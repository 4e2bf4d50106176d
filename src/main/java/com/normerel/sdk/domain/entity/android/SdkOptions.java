/*
 * Mutable options holder for the SDK, created empty and filled through setters: an optional
 * SurfaceView and Bitmap for the stream, plus four flags for app-only streaming, notification
 * controls, overlay and camera.
 */
package com.normerel.sdk.domain.entity.android;

import android.graphics.Bitmap;
import android.view.SurfaceView;

public class SdkOptions {
    private SurfaceView surfaceView;
    private Bitmap streamImage;
    /**
     * Written through setStreamAppOnly, whose name does not mirror the getter isAppStreamOnly.
     */
    private boolean appStreamOnly;

    private boolean showNotificationControls;
    private boolean showOverlay;
    private boolean cameraEnabled;

    /**
     * Every field starts at its Java default, null references and false flags, until a setter
     * runs.
     */
    public SdkOptions() {
    }

    public Bitmap getStreamImage() {
        return streamImage;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public boolean isAppStreamOnly() {
        return appStreamOnly;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public boolean isShowNotificationControls() {
        return showNotificationControls;
    }

    public boolean isShowOverlay() {
        return showOverlay;
    }

    public void setCameraEnabled(boolean cameraEnabled) {
        this.cameraEnabled = cameraEnabled;
    }

    public void setShowOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
    }

    /**
     * Setter for appStreamOnly; pair it with isAppStreamOnly when reading the value back.
     */
    public void setStreamAppOnly(boolean appStreamOnly) {
        this.appStreamOnly = appStreamOnly;
    }

    public void setStreamImage(Bitmap streamImage) {
        this.streamImage = streamImage;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * Acts as the setter for showNotificationControls even without a set prefix; read it back with
     * isShowNotificationControls.
     */
    public void showNotificationControls(boolean showNotificationControls) {
        this.showNotificationControls = showNotificationControls;
    }
}
