/*
 * Callback set for the main overlay's pause, end, camera, drawing, file transfer and back-to-app
 * actions, plus a chat message with its text.
 */
package com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay.callback;

public interface MainOverlayCallback {

    void onPauseClick();
    void onEndClick();
    void onCameraClick();
    void onDrawingClick();
    void onFileTransferClick();
    void onChatMessage(String message);

    void onBackToAppClick();

}
