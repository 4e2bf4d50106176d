package com.normerel.sdk.presentation.ui.presenter.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Display orientation for one camera's preview, from the camera's mounting angle and facing and
 * the current display rotation.
 */
public class RotationAngleHelper {

    private final int cameraId;

    public RotationAngleHelper(int cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * @return clockwise angle for {@link Camera#setDisplayOrientation(int)}. A front camera's
     * preview is mirrored, so its angle is turned back the other way.
     */
    public int getRotationAngle(Activity activity) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
