/*
 * Adapts MediaProjectionManager to the SupportTileCapturer interface. The constructor obtains a
 * MediaProjection from the granted intent. startCaptureTiles creates the manager once, starts it
 * and reports success or failure to the provider listener. Pause, resume, stream image, screenshot
 * and configuration calls forward to that manager, so startCaptureTiles must run first.
 * stopCapture releases everything including the projection and drops the manager.
 */
package com.normerel.sdk.data.capture.tiles.mediaprojection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.normerel.sdk.data.capture.ScreenShotCallback;
import com.normerel.sdk.data.capture.tiles.SupportTileCapturer;
import com.normerel.sdk.domain.callback.capture.CapturerProviderListener;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallback;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Provider that captures your screen with {@link MediaProjection}
 */
public class MediaProjectionTileCapturer implements SupportTileCapturer {

	private final String TAG = MediaProjectionTileCapturer.class.getSimpleName();

	private MediaProjectionManager mediaProjectionManager;
	private MediaProjection mediaProjection;

	public MediaProjectionTileCapturer(Context applicationContext, Intent mediaProjectionIntent) {
		android.media.projection.MediaProjectionManager mediaProjectionManager = (android.media.projection.MediaProjectionManager) applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		// The code passes Activity.RESULT_OK as the result code, so the intent must be the result
		// data of a confirmed projection request.
		mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, mediaProjectionIntent);
	}

	/**
	 * Pause screen capturing via {@link MediaProjection}
	 */
	@Override
	public void pauseCapture() {
		// Keeps the projection alive so resumeCapture can restart capture.
		mediaProjectionManager.pause();
	}

	/**
	 * Resume screen capturing via {@link MediaProjection}
	 */
	@Override
	public void resumeCapture() {
		// Builds a new thread, reader and display using the configuration last given to the
		// manager.
		mediaProjectionManager.resume();
	}

	@Override
	public void setImageToStream(Bitmap image) {
		mediaProjectionManager.setStreamImage(image);
	}

	/**
	 * Start screen capturing via {@link MediaProjection}
	 *
	 * @param screenConfig           configuration of your screen
	 * @param capturerProviderListener the callback for managing {@link MediaProjectionTileCapturer} states
	 */
	@Override
	public void startCaptureTiles(@NotNull ScreenConfig screenConfig,
	                              @NotNull CapturerProviderListener capturerProviderListener,
	                              @NotNull TilesCapturerCallback tilesCapturerCallback) {
		// Only the first call has effect; while a manager exists, later calls and their config and
		// callbacks are ignored.
		if (mediaProjectionManager == null) {
			// Wraps the caller's callback, forwarding both methods unchanged.
			mediaProjectionManager = new MediaProjectionManager(mediaProjection, screenConfig, new TilesCapturerCallback() {
				@Override
				public void onFrame(Bitmap frame) {
					tilesCapturerCallback.onFrame(frame);
				}

				@Override
				public void onFrameCaptureFailed(String err) {
					tilesCapturerCallback.onFrameCaptureFailed(err);
				}
			});

			// Blocks until the capture thread is ready; false means the virtual display could not
			// be created.
			boolean success = mediaProjectionManager.startCapture();
			if (success) {
				capturerProviderListener.onCaptureStarted();
			} else {
				capturerProviderListener.onCaptureStartFailed("MediaProjection error");
			}
		}
	}

	/**
	 * Stop screen capturing via {@link MediaProjection}
	 */
	@Override
	public void stopCapture() {
		Log.i(TAG, mediaProjectionManager + "");
		if (mediaProjectionManager != null) {
			Log.i(TAG,  this + "");
			// Also stops the MediaProjection.
			mediaProjectionManager.releaseResources();
			mediaProjectionManager = null;
			Log.i(TAG,  this + "");
		}
	}

	@Override
	public void takeScreenShot(@NotNull ScreenConfig screenConfig,
	                           @NotNull ScreenShotCallback screenShotCallback) {
		// Screenshot size comes from the configuration held by the manager.
		mediaProjectionManager.takeScreenShot(screenShotCallback);
	}

	@Override
	public void updateScreenConfiguration(ScreenConfig screenConfig) {
		// Only recomputes the stored size, which takes effect at the next start, resume or display
		// refresh such as updateVirtualScreen.
		mediaProjectionManager.updateScaledSize(screenConfig);
	}

	/**
	 * Rebuilds the reader and display at the current scaled size, and does nothing before start
	 * or while paused.
	 */
	public void updateVirtualScreen() {
		if (mediaProjectionManager != null) {
			mediaProjectionManager.refreshVirtualDisplay();
		}
	}
}
