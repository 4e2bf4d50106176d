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
     * Registers a one-shot local receiver for the result of the given request code.
     */
    private static void listenResult(Context context, int requestCode, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver, new IntentFilter(String.valueOf(requestCode)));
    }

    public static boolean canDrawOverlay(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * The overlay settings screen gives no reliable result code, so the permission itself is
     * checked once the screen returns.
     */
    public static void askDrawPermission(Context context, PermissionResultCallback callback) {
        listenResult(context, ScreenShareActivity.DRAW_OVER_REQUEST_CODE, new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                if (canDrawOverlay(context)) {
                    callback.onGranted();
                } else {
                    callback.onDenied();
                }
            }
        });
        ScreenShareActivity.requestOverlay(context);
    }

    /**
     * The result broadcast carries the projection data, so it is handed on as the grant intent.
     */
    public static void askMediaProjection(Context context, MediaProjectionRequestCallback callback) {
        listenResult(context, ScreenShareActivity.PROJECTION_REQUEST_CODE, new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                if (intent.getIntExtra(ScreenShareActivity.RESULT_CODE, Activity.RESULT_CANCELED) == Activity.RESULT_OK) {
                    callback.onMediaProjectionGranted(intent);
                } else {
                    callback.onMediaProjectionDenied();
                }
            }
        });
        ScreenShareActivity.requestProjection(context);
    }

    public static boolean hasStorageAccess(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void askFileStorage(Context context, PermissionResultCallback callback) {
        listenResult(context, ScreenShareActivity.STORAGE_REQUEST_CODE, new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                if (intent.getIntExtra(ScreenShareActivity.RESULT_CODE, Activity.RESULT_CANCELED) == Activity.RESULT_OK) {
                    callback.onGranted();
                } else {
                    callback.onDenied();
                }
            }
        });
        ScreenShareActivity.requestStorage(context);
    }
}
