package com.normerel.sdk.presentation.ui.view.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.normerel.sdk.presentation.ui.presenter.camera.RotationAngleHelper;
import com.normerel.sdk.util.logger.AppLogger;

import java.io.IOException;

/**
 * Shows the preview of the open camera. The preview starts once the surface exists and again
 * after each camera change.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;
    private int currentCamId;
    private boolean previewing;

    /**
     * @param context - the camera screen, whose display rotation orients the preview
     * @param camera  - the open camera, or null when opening failed
     */
    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    public void setCurrentCamId(int currentCamId) {
        this.currentCamId = currentCamId;
    }

    /**
     * Set to false when the camera is about to be closed, so that no later surface callback
     * stops the preview of a released camera.
     */
    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    /**
     * Shows the preview of the newly opened camera; the previous one was released already.
     */
    public void camChange(Camera camera) {
        this.camera = camera;
        previewing = false;
        startPreview(getHolder());
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setDisplayOrientation(new RotationAngleHelper(currentCamId).getRotationAngle((Activity) getContext()));
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewing = true;
        } catch (IOException | RuntimeException e) {
            AppLogger.logError("Camera preview failed: {0}", e.getMessage());
        }
    }

    private void stopPreview() {
        if (previewing && camera != null) {
            camera.stopPreview();
        }
        previewing = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        stopPreview();
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }
}
