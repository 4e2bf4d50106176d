/*
 * Receives the opened camera, and the camera together with its id after each switch.
 */
package com.normerel.sdk.presentation.ui.presenter.camera;

import android.hardware.Camera;

public interface CameraView {
    void useCamera(Camera camera);
    void changeCamera(int id, Camera camera);
}
