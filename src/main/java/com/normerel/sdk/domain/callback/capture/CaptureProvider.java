/*
 * Lists the capture operations a capture backend offers. Capture starts in one of two modes. Tiles
 * mode hands output to a TilesCapturerCallback. WebRTC mode hands an SDP offer to a
 * WebRtcCapturerCallback, and the remote answer comes back through setRemoteSdpAnswer. Both modes
 * report lifecycle events to a CapturerProviderListener, and pause, resume and stop act on the
 * running capture.
 */
package com.normerel.sdk.domain.callback.capture;

import com.normerel.sdk.domain.entity.capture.webrtc.PeerConfig;
import com.normerel.sdk.domain.entity.capture.webrtc.SdpAnswer;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Interface that represents all SDK enabled capture methods.
 */
public interface CaptureProvider {

    void startCaptureTiles(@NotNull ScreenConfig screenConfig,
                           @NotNull CapturerProviderListener listener,
                           @NotNull TilesCapturerCallback callback
    );

    void startCaptureWebRtc(@NotNull ScreenConfig screenConfig,
                            @NotNull CapturerProviderListener listener,
                            @NotNull WebRtcCapturerCallback callback,
                            @NotNull PeerConfig peerConfig
    );

    void stopCapture();

    void resumeCapture();

    void pauseCapture();

    void updateScreenConfiguration(ScreenConfig config);

    void takeScreenShot(@NotNull ScreenConfig screenConfig, @NotNull ScreenShotCallback callback);

    boolean isCaptureModeChangeNeeded(boolean webRtcEnabled);

    void setRemoteSdpAnswer(SdpAnswer sdpAnswer);
}
