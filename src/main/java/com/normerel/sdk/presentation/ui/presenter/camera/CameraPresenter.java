/*
 * Opens, switches, orients and releases a device camera through the legacy android.hardware.Camera
 * API, and hands the opened Camera to a CameraView. Opens run on a lazily created HandlerThread:
 * newOpenCamera posts oldOpenCamera to that thread, and the caller blocks on the thread's monitor
 * until the thread signals. As a result, mCamera and mCurrentCamId are already set when the call
 * returns. changeCamera releases the current camera, tries the other id and falls back to the
 * previous one. An OrientationEventListener re-applies the display orientation whenever the
 * display rotation differs from mLastRotation, and closeCamera releases the camera and quits the
 * handler thread.
 */
package com.normerel.sdk.presentation.ui.presenter.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.OrientationEventListener;

import org.jetbrains.annotations.NotNull;

public class CameraPresenter {

    private static final String TAG = CameraPresenter.class.getName();

    private Activity mContext;
    private Camera mCamera;
    private OrientationEventListener mOrientationEventListener;
    private int mLastRotation;
    private int mCurrentCamId;

    private CameraHandlerThread mThread = null;

    private CameraView mView;

    public CameraPresenter(@NotNull Activity context, @NotNull CameraView view) {
        mContext = context;
        mView = view;
        // Seeds the last known display rotation, so the orientation listener only acts once the
        // rotation actually changes.
        mLastRotation = mContext.getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Runs camera opens on its own looper thread; it is started in the constructor so that
     * getLooper returns a live looper for the Handler.
     */
    private class CameraHandlerThread extends HandlerThread {

        Handler handler;

        CameraHandlerThread() {
            super("CameraHandlerThread");
            start();
            handler = new Handler(getLooper());
        }

        /**
         * Wakes the caller blocked in openCameraAndWait; it is synchronized because notify
         * requires holding this thread's monitor.
         */
        synchronized void signalWaiter() {
            notify();
        }

        // Opens the camera on the handler thread and blocks until it is done; caller must hold this monitor
        void openCameraAndWait(final int mCurrentCamId) {
            // The posted task cannot signal before the caller is waiting: signalWaiter needs the
            // monitor, and the caller only gives it up by entering wait, so the notify is not
            // lost.
            handler.post(() -> {
                oldOpenCamera(mCurrentCamId);
                signalWaiter();
            });
            try {
                wait();
            } catch (InterruptedException e) {
                Log.w(TAG, "wait was interrupted");
            }
        }
    }

    /**
     * Recomputes the display orientation from the current camera id and the activity's rotation;
     * with no camera open it does nothing.
     */
    public void changeCamRotation() {
        if (mCamera != null) {
            RotationAngleHelper helper = new RotationAngleHelper(mCurrentCamId);
            mCamera.setDisplayOrientation(helper.getRotationAngle(mContext));
        }
    }

    public void changeCamera() {
        releaseCamera();
        // Toggles between ids: from 0 it tries 1, and from any other id, for example 1 or 2, it
        // tries 0.
        int id = mCurrentCamId == 0 ? 1 : 0;
        newOpenCamera(id);
        // If the open failed, the previous camera is opened again.
        if (mCamera == null) {
            newOpenCamera(mCurrentCamId);
        }
        // mCurrentCamId changes only on a successful open, so the view gets the new id, or the old
        // id after the fallback; mCamera is null if both opens failed.
        mView.changeCamera(mCurrentCamId, mCamera);
    }

    private void newOpenCamera(int id) {
        // Created on demand and reused for later opens until closeCamera quits it.
        if (mThread == null) {
            mThread = new CameraHandlerThread();
        }
        // Holding the thread's monitor before posting is what the wait/notify handshake in
        // openCameraAndWait requires.
        synchronized (mThread) {
            mThread.openCameraAndWait(id);
        }
    }

    private void oldOpenCamera(int id) {
        // Releases any camera still held, so the new open is not blocked by this presenter's own
        // handle.
        releaseCamera();
        try {
            mCamera = Camera.open(id);
            if (mCamera != null) {
                // The id is recorded only after a non-null open, and changeCamera relies on this
                // for its fallback.
                mCurrentCamId = id;
            }
        } catch (RuntimeException e) {
            // An open failure is logged and leaves mCamera null for the caller to check.
            Log.e(TAG, "failed to open front camera");
        }
    }

    /**
     * Unlike releaseCamera, this also locks the camera before releasing it and quits the handler
     * thread, so the next open creates a new thread.
     */
    public void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.lock();
            mCamera.release();
            mCamera = null;
        }
        if (mThread != null) {
            mThread.quit();
            mThread = null;
        }
    }

    public void disableRotationListening() {
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
    }

    /**
     * The listener is created once and then reused; it is only enabled when the device can report
     * orientation.
     */
    public void enableRotationListening() {
        if (mOrientationEventListener == null) {
            mOrientationEventListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    int rotation = mContext.getWindowManager().getDefaultDisplay().getRotation();
                    // Orientation callbacks fire on sensor angle changes; acting only when the
                    // coarse display rotation changes avoids reconfiguring the camera for every
                    // angle.
                    if (rotation != mLastRotation) {
                        changeCamRotation();
                        mLastRotation = rotation;
                    }
                }
            };
        }

        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    /**
     * Reports whether any camera on the device faces front, not whether the currently open camera
     * does.
     */
    public boolean isFrontCam() {
        int numberOfCams = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCams; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no camera open this does nothing; otherwise it clears the buffered preview callback,
     * releases the camera and nulls mCamera.
     */
    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.release();
            mCamera = null;
        }
    }

    public void startCamera() {
        // Always opens id 0; if that open failed, the view receives null.
        newOpenCamera(0);
        mView.useCamera(mCamera);
    }
}
