/*
 * Callback that reports a new stream size as a width and height in ints.
 */
package com.normerel.sdk.data.capture.webrtc.callbacks;

public interface StreamQualityUpdateCallback {
  void onStreamQualityUpdate(int width, int height);
}
