/*
 * Owns the active CaptureManager and picks its implementation: RootsCaptureManager in app-only
 * mode, WebRtcCaptureManager when the meeting config enables WebRTC, and
 * MediaProjectionCaptureManager otherwise. Outside app-only mode, setMediaProjectionData must run
 * before startScreenShare, and the MediaProjection path also needs the context stored by
 * startStreamService. A non-null mCaptureManager means capture is running; stopCapture clears it
 * so the next start builds a fresh one. Pause, resume and terminate pair each capture call with
 * the matching SupportAPI session call. If a WebRTC start fails before the session connects, it
 * falls back to non-WebRTC capture.
 */
package com.normerel.sdk.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.SurfaceView;

import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.draw.callback.ScreenshotCallback;
import com.normerel.sdk.network.api.MeetingConfig;
import com.normerel.sdk.network.api.SupportAPI;
import com.normerel.sdk.network.api.callback.StartScreenShareCallback;
import com.normerel.sdk.support.capture.CaptureManager;
import com.normerel.sdk.support.capture.ImageReceiver;
import com.normerel.sdk.support.capture.MediaProjectionCaptureManager;
import com.normerel.sdk.support.capture.RootsCaptureManager;
import com.normerel.sdk.support.capture.webrtc.WebRtcCaptureManager;
import com.normerel.sdk.support.service.StreamService;

/**
 * Class responsible for starting and stopping stream session
 */

class StreamManager {

    private final String TAG = StreamManager.class.getSimpleName();

    /**
     * Source of the meeting config that chooses WebRTC, and the target of every session call.
     */
    private final SupportAPI mSupportAPI;

    /**
     * Null while not capturing; its concrete type encodes the current streaming mode that
     * updateStreamingMode compares with the config.
     */
    private CaptureManager mCaptureManager;

    /**
     * Set only by startStreamService; read when stopping the service and when building a
     * MediaProjection.
     */
    private Context mContext;

    /**
     * Both values are stored by setMediaProjectionData; null data makes a start outside app-only
     * mode throw.
     */
    private int mMediaProjectionResultCode;
    private Intent mMediaProjectionData;
    /**
     * Applied only when a RootsCaptureManager is created, so setting it later does not reach a
     * running one.
     */
    private SurfaceView mSurfaceView;

    /**
     * One receiver created in the constructor and shared by the Roots and MediaProjection
     * managers; the WebRTC manager does not get it.
     */
    private ImageReceiver mImageReceiver;
    /**
     * Cleared once its outcome is reported, so each start reports once; the WebRTC fallback retry
     * passes it along instead.
     */
    private StartScreenShareCallback mStartShareCallback;

    StreamManager(@NonNull SupportAPI supportAPI) {
        mSupportAPI = supportAPI;
        mImageReceiver = new ImageReceiver();
    }

    ImageReceiver getImageReceiver() {
        return mImageReceiver;
    }

    boolean isCapturing() {
        return mCaptureManager != null;
    }

    /**
     * Order is local capture first, then the session end, then the foreground service stop.
     */
    void terminateStreaming() {
        stopCapture();
        mSupportAPI.endSession();
        stopStreamService();
    }

    /**
     * The session is paused even when no capture manager exists; the same holds for resume.
     */
    void pauseStreaming() {
        pauseCapture();
        mSupportAPI.pauseSession();
    }

    void resumeStreaming() {
        resumeCapture();
        mSupportAPI.resumeSession();
    }

    void stopCapture() {
        if (mCaptureManager != null) {
            mCaptureManager.stopStreaming();
            mCaptureManager = null;
        }
    }

    /**
     * Only WebRTC reports a quality change; the new width and height go to resizeViewPort with no
     * callback.
     */
    void updateStreamQuality() {
        if (mCaptureManager instanceof WebRtcCaptureManager) {
            ((WebRtcCaptureManager) mCaptureManager).triggerStreamQualityUpdate((width, height) -> {
                mSupportAPI.resizeViewPort(width, height, null);
            });
        }
    }

    /**
     * Null images are logged and ignored, and images are dropped while nothing is capturing.
     */
    public void setStreamImage(Bitmap image) {
        if (image == null) {
            Log.e(TAG, "Error: Image must be not null");
            return;
        }
        if (mCaptureManager != null) {
            mCaptureManager.setStreamImage(image);
        }
    }

    /**
     * Restarts only when the config has WebRTC enabled but not active and the current manager is
     * the WebRTC one.
     */
    void restartWebRtc() {
        boolean webRtcEnabled = mSupportAPI.getMeetingConfig().isWebRtcEnabled();
        boolean webRtcActive = mSupportAPI.getMeetingConfig().isWebRtcActive();
        if (webRtcEnabled && !webRtcActive) {
            if (mCaptureManager instanceof WebRtcCaptureManager) {
                ((WebRtcCaptureManager) mCaptureManager).restartStreaming();
            }
        }
    }

    /**
     * From API 26 a background start needs startForegroundService; the context is kept for
     * stopStreamService and the projection path.
     */
    void startStreamService(Context context) {
        mContext = context;
        Intent intent = new Intent(context, StreamService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * A null callback keeps the stored one, which lets switchStreamingMode retry with the caller's
     * original callback. An existing manager is reused, and startStreaming runs again on it.
     */
    void startScreenShare(@Nullable StartScreenShareCallback callback) {
        boolean isAppStreamOnly = SupportHelper.getInstance().isAppStreamOnly();
        if (callback != null) {
            mStartShareCallback = callback;
        }
        if (isAppStreamOnly) {
            if (mCaptureManager == null) {
                mCaptureManager = new RootsCaptureManager(mImageReceiver);
                if (mSurfaceView != null) {
                    ((RootsCaptureManager) mCaptureManager).setSurfaceView(mSurfaceView);
                }
            }
        } else {
            // App-only mode needs no projection consent, so this check applies only to the other
            // two modes.
            if (mMediaProjectionData == null) {
                throw new IllegalStateException("No MediaProjectionData provided");
            }

            if (mSupportAPI.getMeetingConfig().isWebRtcEnabled()) {
                if (mCaptureManager == null) {
                    mCaptureManager = new WebRtcCaptureManager(mMediaProjectionResultCode, mMediaProjectionData, mSupportAPI);
                }
            } else {
                if (mCaptureManager == null) {
                    MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) mContext.getSystemService(
                            Context.MEDIA_PROJECTION_SERVICE);
                    MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(mMediaProjectionResultCode, mMediaProjectionData);
                    mCaptureManager = new MediaProjectionCaptureManager(mediaProjection, mImageReceiver, mSupportAPI);
                } else {
                    ((MediaProjectionCaptureManager) mCaptureManager).updateVirtualScreen();
                }
            }
        }

        // The wrapper callback decides between a WebRTC fallback and reporting to the stored
        // callback.
        mCaptureManager.startStreaming(new StartScreenShareCallback() {
            @Override
            public void onFailure(String message) {
                // If the session has not started and WebRTC is on outside app-only mode, the
                // failure is not reported.
                // WebRTC is turned off and startScreenShare runs again, so only the retry's result
                // reaches the stored callback.
                MeetingConfig meetingConfig = mSupportAPI.getMeetingConfig();
                boolean isConnected = mSupportAPI.isSessionStarted();
                boolean isWebRtcEnabled = meetingConfig.isWebRtcEnabled();

                if (!isConnected && isWebRtcEnabled && !isAppStreamOnly) {
                    // The config must be updated first, because updateStreamingMode reads it. For
                    // example, with a WebRTC manager and the flag now false, it stops capture and
                    // startScreenShare builds a MediaProjection manager.
                    mSupportAPI.setWebRtcEnabled(false, null);
                    updateStreamingMode();
                } else {
                    if (mStartShareCallback != null) {
                        mStartShareCallback.onFailure(message);
                    }
                    mStartShareCallback = null;
                }
            }

            @Override
            public void onSuccess() {
                // Success reaches the caller only after activateRoom answers; the response itself
                // is ignored.
                mSupportAPI.activateRoom(response -> {
                    if (mStartShareCallback != null) {
                        mStartShareCallback.onSuccess();
                    }
                    mStartShareCallback = null;
                });
            }
        });
    }

    /**
     * Switches only when the manager type disagrees with the config; with no manager nothing
     * happens.
     */
    void updateStreamingMode() {
        boolean isWebRtcEnabled = mSupportAPI.getMeetingConfig().isWebRtcEnabled();

        // Disable webRtc
        if (mCaptureManager instanceof WebRtcCaptureManager && !isWebRtcEnabled) {
            switchStreamingMode();
        } else if ((mCaptureManager instanceof MediaProjectionCaptureManager || mCaptureManager instanceof RootsCaptureManager) && isWebRtcEnabled) {
            switchStreamingMode();
        }
    }

    /**
     * Requires an active capture manager, since mCaptureManager is used without a null check.
     */
    void captureScreenshot(ScreenshotCallback callback) {
        mCaptureManager.getNewImage(callback);
    }

    void setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    /**
     * Null data is stored as given and only fails later, in startScreenShare.
     */
    void setMediaProjectionData(int resultCode, @Nullable Intent data) {
        mMediaProjectionResultCode = resultCode;
        mMediaProjectionData = data;
    }


    /**
     * Does nothing if startStreamService was never called.
     */
    private void stopStreamService() {
        if (mContext != null) {
            Intent intent = new Intent(mContext, StreamService.class);
            mContext.stopService(intent);
        }
    }

    /**
     * stopCapture nulls the manager, so startScreenShare builds one that matches the current
     * config.
     */
    private void switchStreamingMode() {
        stopCapture();
        startScreenShare(mStartShareCallback);
    }

    private void pauseCapture() {
        if (mCaptureManager != null) {
            mCaptureManager.pauseStreaming();
        }
    }

    private void resumeCapture() {
        if (mCaptureManager != null) {
            mCaptureManager.resumeStreaming();
        }
    }
}
