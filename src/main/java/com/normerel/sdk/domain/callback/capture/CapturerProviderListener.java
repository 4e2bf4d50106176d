/*
 * Lifecycle events of one capture: started, failed to start with an error, paused, resumed and
 * stopped.
 */
package com.normerel.sdk.domain.callback.capture;

public interface CapturerProviderListener {
    void onCaptureStarted();
    void onCaptureStopped();
    void onCaptureStartFailed(String error);
    void onCaptureResumed();
    void onCapturePaused();
}
