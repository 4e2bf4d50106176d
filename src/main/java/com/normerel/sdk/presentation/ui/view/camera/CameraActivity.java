/*
 * Shows a live camera preview inside frame_preview. CameraPresenter owns the camera and calls back
 * through the CameraView methods useCamera and changeCamera. Each onResume asks for the camera
 * permission and starts the camera once it is granted; a refusal finishes the activity. onPause
 * stops previewing and closes the camera unless BaseDialogActivity reports itself shown, and
 * onDestroy releases it. While this activity exists, the shared main overlay is in camera style
 * and wired to the presenter.
 */
package com.normerel.sdk.presentation.ui.view.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.normerel.sdk.R;
import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.presentation.ui.presenter.camera.CameraPresenter;
import com.normerel.sdk.presentation.ui.presenter.camera.CameraView;
import com.normerel.sdk.presentation.ui.view.common.BaseDialogActivity;
import com.normerel.sdk.presentation.ui.view.overlay.mainoverlay.MainOverlayImpl;

import org.jetbrains.annotations.NotNull;

public class CameraActivity extends Activity implements CameraView {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 1;
    private CameraPresenter mPresenter;
    /**
     * Null until the presenter first delivers a camera through useCamera.
     */
    private CameraPreview cameraPreview;
    private FrameLayout frameLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        frameLayout = findViewById(R.id.frame_preview);

        mPresenter = new CameraPresenter(this, this);

        prepareOverlay();

        // Rotation listening is turned on here and again in each onResume, and turned off in
        // onStop.
        mPresenter.enableRotationListening();
    }

    @Override
    protected void onDestroy() {
        // Releases the camera, then returns the overlay to its default style and drops the back
        // callback that points at this activity.
        mPresenter.releaseCamera();
        SupportHelper.getInstance().getMainOverlay().switchToDefaultStyle();
        SupportHelper.getInstance().getMainOverlay().setBackCallback(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // The preview may not exist yet if the camera never started, for example while the
        // permission request is still pending.
        if(cameraPreview != null) {
            cameraPreview.setPreviewing(false);
        }
        if(!BaseDialogActivity.isShown()) {
            mPresenter.closeCamera();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA: {
                // An empty result array, as when the request is interrupted, counts as a denial
                // and closes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mPresenter.startCamera();
                } else {
                    finish();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.enableRotationListening();

        mPresenter.isFrontCam();

        // Runs on every resume, so a camera closed in onPause is started again.
        askPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPresenter.disableRotationListening();
    }

    /****
     * get the permission to Access the Camera
     */
    private void askPermission() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_REQUEST_CAMERA);
        } else {
            mPresenter.startCamera();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the presenter adjust the camera to the new orientation.
        mPresenter.changeCamRotation();
    }

    @Override
    public void useCamera(Camera camera) {
        // Drops any earlier preview so the frame holds only the new one.
        frameLayout.removeAllViews();

        cameraPreview = new CameraPreview(this, camera);
        cameraPreview.setCurrentCamId(0);
        frameLayout.addView(cameraPreview);
    }

    /**
     * In camera style the overlay's camera button switches cameras and its back arrow leaves this
     * screen; onDestroy brings the default style back.
     */
    private void prepareOverlay() {
        MainOverlayImpl overlay = SupportHelper.getInstance().getMainOverlay();
        overlay.setChangeCameraCallback(mPresenter::changeCamera);
        overlay.setBackCallback(this::onBackPressed);
        overlay.switchToCamStyle(mPresenter.isFrontCam());
    }

    @Override
    public void changeCamera(int newCurrentCamId, final Camera newRealCamera) {
        // Called by the presenter after a switch. The preview gets the new id before the new
        // camera object.
        cameraPreview.setCurrentCamId(newCurrentCamId);
        cameraPreview.camChange(newRealCamera);
    }
}
