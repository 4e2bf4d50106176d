package com.normerel.sdk.data.permission;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normerel.sdk.data.capture.tiles.mediaprojection.MediaProjectionRequestCallback;
import com.normerel.sdk.data.permission.callback.PermissionResultCallback;
import com.normerel.sdk.presentation.ui.view.permission.ScreenShareActivity;

/**
 * Checks and requests the permissions the SDK needs. Requests go through ScreenShareActivity, whose
 * result comes back as a local broadcast named after the request code.
 */
public class AndroidPermissionProvider {

    /**
     * Hands the first result broadcast for the request code to the listener, then stops listening.
     */
    private static void listenResult(Context context, int requestCode, ResultListener listener) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent result) {
                broadcastManager.unregisterReceiver(this);
                listener.onResult(result);
            }
        }, new IntentFilter(String.valueOf(requestCode)));
    }

    private static boolean isResultOk(Intent result) {
        return result.getIntExtra(ScreenShareActivity.RESULT_CODE, Activity.RESULT_CANCELED) == Activity.RESULT_OK;
    }

    public static boolean canDrawOverlay(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * The overlay settings screen gives no reliable result code, so the permission itself is
     * checked once the screen returns.
     */
    public static void askDrawPermission(Context context, PermissionResultCallback callback) {
        listenResult(context, ScreenShareActivity.DRAW_OVER_REQUEST_CODE, result -> {
            if (canDrawOverlay(context)) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        });
        ScreenShareActivity.requestOverlay(context);
    }

    /**
     * The result broadcast carries the projection data, so it is handed on as the grant intent.
     */
    public static void askMediaProjection(Context context, MediaProjectionRequestCallback callback) {
        listenResult(context, ScreenShareActivity.PROJECTION_REQUEST_CODE, result -> {
            if (isResultOk(result)) {
                callback.onMediaProjectionGranted(result);
            } else {
                callback.onMediaProjectionDenied();
            }
        });
        ScreenShareActivity.requestProjection(context);
    }

    public static boolean hasStorageAccess(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void askFileStorage(Context context, PermissionResultCallback callback) {
        listenResult(context, ScreenShareActivity.STORAGE_REQUEST_CODE, result -> {
            if (isResultOk(result)) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        });
        ScreenShareActivity.requestStorage(context);
    }

    private interface ResultListener {
        void onResult(Intent result);
    }
}
