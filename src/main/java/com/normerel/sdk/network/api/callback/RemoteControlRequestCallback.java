/*
 * Listener for remote-control permission events: request published with an int permission, request
 * removed, permission granted, and session ended.
 */
package com.normerel.sdk.network.api.callback;

public interface RemoteControlRequestCallback {

    void onSessionEnded();
    void onPermissionRequestPublished(int permission);
    void onPermissionRequestRemoved();
    void onPermissionGranted();

}
