package com.normerel.sdk.presentation.ui.presenter.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/**
 * Preview orientation: the back camera turns against the display rotation, the mirrored front
 * camera the other way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RotationAngleHelperTest {

    @Test
    public void backAndFrontCameraAngles() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals(90, new RotationAngleHelper(0).getRotationAngle(activity));
        assertEquals(270, new RotationAngleHelper(1).getRotationAngle(activity));

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(0, new RotationAngleHelper(0).getRotationAngle(activity));
        assertEquals(180, new RotationAngleHelper(1).getRotationAngle(activity));
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }
}
