/*
 * Single-method callback that receives a package name together with a float progress value.
 */
package com.normerel.sdk.data.deviceinfo.callback;

public interface PackageSendingProgressCallback {
    void onProgressUpdate(String pkgName, float progress);
}
