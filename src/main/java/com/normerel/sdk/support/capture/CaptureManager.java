/*
 * Contract for a screen capture source: start with an optional callback, stop, pause, resume,
 * request one screenshot through a callback, and set a stream image.
 */
package com.normerel.sdk.support.capture;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.normerel.sdk.draw.callback.ScreenshotCallback;
import com.normerel.sdk.network.api.callback.StartScreenShareCallback;

public interface CaptureManager {

	void startStreaming(@Nullable StartScreenShareCallback callback);

	void stopStreaming();

	void getNewImage(ScreenshotCallback callback);

	void pauseStreaming();

	void resumeStreaming();

	void setStreamImage(Bitmap bitmap);
}
