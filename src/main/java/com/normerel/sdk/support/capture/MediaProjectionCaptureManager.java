/*
 * Adapts a MediaProjection to CaptureManager by creating a MediaProjectionManager on start, which
 * pushes frames to the ImageReceiver, and delegating the other calls to it. When a SupportAPI is
 * supplied, start success is reported only after its initial tiles are sent, and stop also stops
 * its stream. getNewImage, pauseStreaming, resumeStreaming and setStreamImage dereference the
 * manager without a check, so startStreaming must have run first and stopStreaming must not have
 * run since.
 */
package com.normerel.sdk.support.capture;

import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.support.annotation.Nullable;
import android.util.Log;

import com.normerel.sdk.draw.callback.ScreenshotCallback;
import com.normerel.sdk.network.api.SupportAPI;
import com.normerel.sdk.network.api.callback.StartScreenShareCallback;

public class MediaProjectionCaptureManager implements CaptureManager {

	private final String TAG = MediaProjectionCaptureManager.class.getSimpleName();

	private ImageReceiver mImageReceiver;
	private MediaProjectionManager mMediaProjectionManager;
	private MediaProjection mMediaProjection;
	private SupportAPI mSupportAPI;

	/**
	 * With a SupportAPI, startStreaming waits for the initial tiles and stopStreaming also calls
	 * stopStream.
	 */
	public MediaProjectionCaptureManager(MediaProjection mediaProjection, ImageReceiver imageReceiver, SupportAPI supportAPI) {
		this.mMediaProjection = mediaProjection;
		this.mImageReceiver = imageReceiver;
		this.mSupportAPI = supportAPI;

	}

	/**
	 * Leaves mSupportAPI null, so a successful start calls onSuccess directly.
	 */
	public MediaProjectionCaptureManager(MediaProjection mediaProjection, ImageReceiver imageReceiver) {
		this.mMediaProjection = mediaProjection;
		this.mImageReceiver = imageReceiver;
	}

	@Override
	public void startStreaming(@Nullable StartScreenShareCallback callback) {
		boolean success = false;
		// A manager is only created when none exists, so calling start while already streaming
		// leaves success false and reports failure.
		if (mMediaProjectionManager == null) {
			mMediaProjectionManager = new MediaProjectionManager(mMediaProjection, mImageReceiver);
			success = mMediaProjectionManager.startCapture();
		}
		// A null callback makes any branch throw NullPointerException, which is caught and printed
		// here.
		try {
			if (success && mSupportAPI == null) {
				callback.onSuccess();
			} else if (success) {
				// With a SupportAPI, success is reported only once the initial tiles have been sent.
				mSupportAPI.sendInitialTiles(os -> {
					callback.onSuccess();
				});
			} else {
				callback.onFailure("Failed to start Projection");
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stopStreaming() {
		Log.i(TAG, mMediaProjectionManager + "");
		if (mMediaProjectionManager != null) {
			Log.i(TAG, this + "");
			mMediaProjectionManager.stopCapture();
			// Clearing the field lets a later startStreaming build a new manager.
			mMediaProjectionManager = null;
			Log.i(TAG, this + "");
		}
		if (mSupportAPI != null) {
			mSupportAPI.stopStream();
		}
	}

	@Override
	public void getNewImage(ScreenshotCallback callback) {
		mMediaProjectionManager.captureScreenshot(callback);
	}

	/**
	 * Does nothing when no manager exists, for example before start or after stop.
	 */
	public void updateVirtualScreen() {
		if (mMediaProjectionManager != null) {
			mMediaProjectionManager.refreshVirtualDisplay();
		}
	}

	@Override
	public void pauseStreaming() {
		mMediaProjectionManager.pauseCapture();
	}

	@Override
	public void resumeStreaming() {
		mMediaProjectionManager.resumeCapture();
	}

	@Override
	public void setStreamImage(Bitmap bitmap) {
		mMediaProjectionManager.setStreamImage(bitmap);
	}
}
