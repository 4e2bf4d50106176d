/*
 * Reports the stream bitrate before and after a quality update.
 */
package com.normerel.sdk.support.capture.webrtc.callbacks;

public interface StreamQualityUpdateCallback {
    void onStreamQualityUpdate(int bitrateBefore, int bitrateAfter);
}
