package com.normerel.sdk.data.permission.callback;

/**
 * Outcome of a permission request made through AndroidPermissionProvider.
 */
public interface PermissionResultCallback {
    void onGranted();

    void onDenied();
}
