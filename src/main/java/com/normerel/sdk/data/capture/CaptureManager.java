/*
 * Declares the capture contract that the SDK's session code drives. One of two start methods
 * begins streaming, either as tiles or over WebRTC. After that, pause, resume, stop, screenshot
 * and configuration updates act on the running capture. Both start methods take weak references to
 * views whose screen areas an implementation may mask.
 */
package com.normerel.sdk.data.capture;

import android.graphics.Bitmap;
import android.view.View;

import com.normerel.sdk.domain.callback.capture.CapturerProviderListener;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallback;
import com.normerel.sdk.domain.callback.capture.WebRtcCapturerCallback;
import com.normerel.sdk.domain.entity.capture.webrtc.PeerConfig;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CaptureManager {

    void startCaptureTiles(@NotNull ScreenConfig screenConfig,
                         @NotNull CapturerProviderListener captureCallback,
                         @NotNull TilesCapturerCallback tilesCallback,
                           List<WeakReference<View>> viewsToHide);

    void startCaptureWebRtc(@NotNull ScreenConfig screenConfig,
                        @NotNull CapturerProviderListener captureCallback,
                        @Nullable PeerConfig peerConfig,
                        @NotNull WebRtcCapturerCallback webRtcCallback,
                            List<WeakReference<View>> viewsToHide);

    void stopCapture();

    void pauseCapture();

    void resumeCapture();

    /**
     * The method returns void, so the screenshot or error is delivered only through the callback,
     * possibly later.
     */
    void takeScreenShot(@NotNull ScreenConfig screenConfig,
                        @NotNull ScreenShotCallback callback);

    void updateScreenConfiguration(ScreenConfig screenConfig);

    void setImageToStream(Bitmap bitmap);

}
