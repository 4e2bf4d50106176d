/*
 * Single no-argument notification method, changeCamera, which returns nothing.
 */
package com.normerel.sdk.presentation.ui.presenter.camera.callback;

public interface CameraChangeCallback {
    void changeCamera();
}
