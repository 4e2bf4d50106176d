/*
 * Shows a live camera preview inside frame_preview and lets the overlay switch between camera ids
 * 0 and 1. Each resume checks the CAMERA permission and, once it is granted, useCamera opens id 0
 * and attaches a fresh CameraPreview. changeCamera and the lifecycle callbacks release and reopen
 * the single shared mCamera. Every open runs on a private HandlerThread while the calling thread
 * blocks until it finishes. Rotation changes, seen by the orientation listener or a configuration
 * change, reapply the display orientation of the open camera.
 */
package com.normerel.sdk.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.normerel.sdk.R;
import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.dialog.BaseDialogActivity;
import com.normerel.sdk.overlay.MainOverlay;

public class CameraActivity extends Activity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * for any other code are ignored there.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 1;

    private static final String TAG = CameraActivity.class.getName();

    /**
     * The one open camera, or null; every open goes through oldOpenCamera, which releases the
     * previous instance first.
     */
    private Camera mCamera;

    /**
     * ID of the currently opened camera.
     */
    private int mCurrentCamId;
    private CameraPreview cameraPreview;
    private FrameLayout frameLayout;

    /**
     * Display rotation (a Surface.ROTATION_* value) last acted on, so the camera orientation is
     * reapplied only when the window rotation changes, not on every sensor tick.
     */
    private int mLastRotation;
    private OrientationEventListener mOrientationEventListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        frameLayout = findViewById(R.id.frame_preview);

        // Removes the overlay and rebinds its camera-switch and back actions to this screen;
        // useCamera and onPause call buildOverlay again.
        MainOverlay.sharedManager().remove();
        MainOverlay.sharedManager().setChangeCameraCallback(this::changeCamera);
        MainOverlay.sharedManager().setBackCallback(this::onBackPressed);

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        mLastRotation = display.getRotation();

        // Initialize the rotation listener.
        mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                // The sensor angle itself is ignored and only the display rotation is compared, so
                // a turn from ROTATION_90 to ROTATION_270 still triggers changeCamRotation
                // although both are landscape.
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                if (rotation != mLastRotation) {
                    changeCamRotation();
                    mLastRotation = rotation;
                }
            }
        };
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onResume enables the listener again, but only when the device can detect orientation.
        mOrientationEventListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mOrientationEventListener != null && mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }

        // Styles the overlay from whether any front-facing camera exists, not from which camera is
        // open.
        MainOverlay.sharedManager().setCamStyle(isFrontCam());

        // Each resume reopens the camera, either at once when permission is held or after the
        // permission dialog answers.
        askPermission();
    }

    /**
     * Uses the camera when permission is granted, otherwise closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    useCamera();
                } else {
                    // Rebuilds the overlay that onCreate removed before the screen closes.
                    SupportHelper.getInstance().buildOverlay();
                    finish();
                }
            }
        }
    }

    private void askPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
        } else {
            useCamera();
        }
    }

    /**
     * Opens the camera and shows its preview.
     */
    private void useCamera() {
        SupportHelper.getInstance().buildOverlay();

        MainOverlay.sharedManager().setCamStyle(isFrontCam());
        MainOverlay.sharedManager().setChangeCameraCallback(this::changeCamera);

        // Drops the preview from an earlier resume, so the layout ends up holding one
        // CameraPreview.
        frameLayout.removeAllViews();

        // Always starts with id 0, so a camera chosen with changeCamera is back to id 0 after the
        // screen resumes.
        newOpenCamera(0);

        // creating camera preview
        cameraPreview = new CameraPreview(this, mCamera);
        cameraPreview.setCurrentCamId(0);
        frameLayout.addView(cameraPreview);
    }

    /**
     * Change rotation image that get from camera
     */
    private void changeCamRotation() {
        if (mCamera != null) {
            // The angle is computed for mCurrentCamId, so that id must match the open camera;
            // oldOpenCamera updates both together.
            RotationAngleHelper rotationAngleHelper = new RotationAngleHelper(mCurrentCamId);
            mCamera.setDisplayOrientation(rotationAngleHelper.getDisplayOrientation(this));
        }
    }

    /**
     * Switch between front and rear camera
     */
    private void changeCamera() {
        // The current camera must be released before another id is opened; the release inside
        // oldOpenCamera then does nothing because mCamera is already null.
        releaseCamera();

        int changeCam;
        // Toggles between ids 0 and 1 only. On a device with a single camera, opening id 1 throws,
        // the error is logged and the previous camera is opened again.
        if (mCurrentCamId == 0) {
            changeCam = 1;
        } else {
            changeCam = 0;
        }

        newOpenCamera(changeCam);
        // mCamera is null here only when the open above threw, since releaseCamera cleared it;
        // mCurrentCamId still holds the old id.
        if (mCamera == null) {
            newOpenCamera(mCurrentCamId);
        }
        // The preview receives the id and camera that ended up open, which equal the previous ones
        // when the switch failed.
        cameraPreview.setCurrentCamId(mCurrentCamId);
        cameraPreview.camChange(mCamera);
    }

    /**
     * Release current camera.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Checks whether the device has a front-facing camera.
     */
    private boolean isFrontCam() {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int n = 0; n < numberOfCameras; n++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(n, info);
            // Returns at the first front-facing camera; with zero cameras the loop does not run
            // and the result is false.
            if (Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        if (cameraPreview != null) {
            cameraPreview.setPreviewing(false);
        }

        // The camera stays open across the pause while BaseDialogActivity.isShown() is true;
        // otherwise it is closed and reopened by the next onResume.
        if (!BaseDialogActivity.isShown()) {
            closeCamera();
        }

        // Restores the overlay in its default style while this screen is not in front; onResume
        // switches it back to the camera style.
        SupportHelper.getInstance().buildOverlay();
        MainOverlay.sharedManager().setDefaultStyle();
        super.onPause();
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.lock();
            mCamera.release();
            mCamera = null;

        }
    }

    @Override
    protected void onDestroy() {
        // Does nothing if onPause already closed the camera, because both paths clear mCamera.
        releaseCamera();
        MainOverlay.sharedManager().setDefaultStyle();
        mOrientationEventListener.disable();
        if (mThread != null) {
            mThread.quit();
            mThread = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientation changed.
        changeCamRotation();
    }

    /**
     * Thread on which cameras are opened, created by the first newOpenCamera and quit in
     * onDestroy.
     */
    private CameraHandlerThread mThread = null;

    /**
     * Looper thread that runs each Camera.open; android.hardware.Camera delivers callbacks to the
     * looper of the thread that opened it, so they arrive here rather than on the UI thread.
     */
    private class CameraHandlerThread extends HandlerThread {
        Handler handler;

        CameraHandlerThread() {
            super("CameraHandlerThread");
            // start must come before getLooper, which waits until the thread's looper exists.
            start();
            handler = new Handler(getLooper());
        }

        /**
         * notify needs this object's monitor; the posted task can take it only once the caller has
         * entered wait and released it.
         */
        synchronized void wakeWaiter() {
            notify();
        }

        /**
         * The caller must already hold this object's monitor, as newOpenCamera does; that makes
         * wait legal and keeps the posted task from notifying before the wait begins, so the
         * wake-up is not lost.
         */
        void openCameraAndWait(int camId) {
            handler.post(() -> {
                oldOpenCamera(camId);
                wakeWaiter();
            });
            try {
                wait();
            } catch (InterruptedException ex) {
                // An interrupt ends the wait early, so the open may still be running and mCamera
                // may not yet be set when the caller continues.
                Log.w(TAG, "wait was interrupted");
            }
        }
    }

    private void newOpenCamera(int camID) {
        if (mThread == null) {
            mThread = new CameraHandlerThread();
        }
        // Holding the monitor across post and wait blocks the caller until the open finishes, so
        // useCamera builds the preview only after mCamera is assigned.
        synchronized (mThread) {
            mThread.openCameraAndWait(camID);
        }
    }

    private void oldOpenCamera(int camID) {
        // Runs on the opener thread; releasing first keeps this screen holding at most one camera.
        releaseCamera();
        try {
            mCamera = Camera.open(camID);
            if (mCamera != null) {
                // The id changes only on success, so after a failure it still names the earlier
                // camera, which changeCamera then reopens.
                mCurrentCamId = camID;
            }

        } catch (RuntimeException ex) {
            Log.e(TAG, "failed to open front camera");
        }
    }
}
