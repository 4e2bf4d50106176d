/*
 * Gets the "draw over other apps" permission and, for screen sharing, the system screen-capture
 * consent, then reports the outcome to SupportHelperInternal. The static requestOverlay and
 * requestProjection methods start this activity with a task extra. onCreate reads that extra into
 * mTask and checks the overlay permission, which may open the system settings screen.
 * onActivityResult handles both the return from settings and the capture consent. The projection
 * task needs overlay permission first and only then asks for capture consent.
 */
package com.normerel.sdk.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

/**
 * This class is responsible for starting {@link android.media.projection.MediaProjection}
 */

public class ScreenShareActivity extends AppCompatActivity {

    /**
     * Intent extra that tells onCreate which task to run; its values are the two request codes
     * below.
     */
    private static final String TASK_KEY = "task";

    /**
     * The request codes also serve as task values in the extra, so mTask is compared against them.
     */
    private final static int PROJECTION_REQUEST_CODE = 0;
    private final static int DRAW_OVER_REQUEST_CODE = 1;

    /**
     * Stays -1 when the extra is missing, in which case onCreate starts neither flow.
     */
    private int mTask = -1;

    /**
     * Returns true with no side effect below API 23 or when overlays are already allowed.
     * Otherwise it opens the settings screen for this package under DRAW_OVER_REQUEST_CODE and
     * returns false, so the caller must wait for onActivityResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean overlayPermissionGranted() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= 23) {
                if(!Settings.canDrawOverlays(this)) {
                    // The "package:" URI opens the overlay setting for this app directly instead
                    // of the general list.
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())), DRAW_OVER_REQUEST_CODE);
                    return false;
                }
            }

        }
        return true;
    }


    /**
     * The dialog type travels under "dialog_type_key"; only "remote_request" has its own handling
     * in onCreate and onActivityResult.
     */
    public static void requestOverlay(@NonNull Context context, String dialogType) {
        Intent intent = new Intent(context, ScreenShareActivity.class);
        intent.putExtra(TASK_KEY, DRAW_OVER_REQUEST_CODE);
        intent.putExtra("dialog_type_key", dialogType);
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as a service.
     */
    public static void requestProjection(@NonNull Context context) {
        Intent intent = new Intent(context, ScreenShareActivity.class);
        intent.putExtra(TASK_KEY, PROJECTION_REQUEST_CODE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 arrives from the private requestProjection, which passes a literal 0 equal to
        // PROJECTION_REQUEST_CODE.
        if (requestCode == PROJECTION_REQUEST_CODE) {
            // -1 is Activity.RESULT_OK; on an OK result below API 21 nothing is forwarded.
            if (resultCode == -1 && data != null) {
                if (Build.VERSION.SDK_INT >= 21) {
                    SupportHelperInternal.getInstance().onMediaProjectionResult(resultCode, data);
                }
            } else {
                SupportHelperInternal.getInstance().onScreenShareDenied();
            }
            // The activity closes after either outcome of the consent dialog.
            finish();
        } else if (requestCode == DRAW_OVER_REQUEST_CODE) {
            String dialogType = getIntent().getStringExtra("dialog_type_key");
            if (dialogType != null && dialogType.equals("remote_request")) {
                // The check is posted 500 ms later on the main looper, while finish() below runs
                // at once. The helper gets true when overlays are allowed and false otherwise,
                // and always false below API 23.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(ScreenShareActivity.this)) {
                            SupportHelperInternal.getInstance().remoteControlPermission(false);
                        } else {
                            SupportHelperInternal.getInstance().remoteControlPermission(true);
                        }
                    } else {
                        SupportHelperInternal.getInstance().remoteControlPermission(false);
                    }
                }, 500);
                finish();
            } else {
                // For the projection task coming back from settings, the permission is checked
                // again after 500 ms. If it is granted (or the API is below 23), the capture
                // consent opens; otherwise the denial is reported and the activity closes.
                if (mTask == PROJECTION_REQUEST_CODE) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                || Settings.canDrawOverlays(ScreenShareActivity.this)) {
                            requestProjection();
                        } else {
                            SupportHelperInternal.getInstance().onScreenShareDenied();
                            finish();
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * For a "remote_request" overlay task with the permission already granted, true is reported
     * and the activity closes at once. Otherwise settings is open and the answer comes through
     * onActivityResult. The projection task goes straight to capture consent when the overlay
     * check passes.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTask = getIntent().getIntExtra(TASK_KEY, -1);
        if(mTask == DRAW_OVER_REQUEST_CODE){
            String dialogType = getIntent().getStringExtra("dialog_type_key");
            if(dialogType != null && dialogType.equals("remote_request")) {
                if (overlayPermissionGranted()) {
                    SupportHelperInternal.getInstance().remoteControlPermission(true);
                    finish();
                }
            }
        }
        if (mTask == PROJECTION_REQUEST_CODE) {
            if (overlayPermissionGranted()){
                requestProjection();
            }
        }
    }

    /**
     * createScreenCaptureIntent shows the system consent dialog, and its answer returns through
     * onActivityResult. Below API 21 there is no projection, so the request is reported as denied.
     */
    private void requestProjection() {
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService
                (Context.MEDIA_PROJECTION_SERVICE);
        if (Build.VERSION.SDK_INT >= 21) {
            Intent intent = projectionManager.createScreenCaptureIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 0);
        } else {
            SupportHelperInternal.getInstance().onScreenShareDenied();
        }
    }
}
