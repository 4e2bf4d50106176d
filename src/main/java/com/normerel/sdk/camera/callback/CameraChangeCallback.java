/*
 * Single-method callback, usable as a lambda, for requesting a camera switch.
 */
package com.normerel.sdk.camera.callback;

public interface CameraChangeCallback {
    void changeCamera();
}
