/*
 * Holds static fallback bodies for the two start methods of CaptureManager. An implementation that
 * supports only one transport forwards the other start call here, as TilesCaptureManager does for
 * WebRTC. Each method ignores its arguments and writes a single error line to AppLogger, so that
 * capture never starts and no callback is invoked.
 */
package com.normerel.sdk.data.capture;

import android.view.View;

import com.normerel.sdk.domain.callback.capture.CapturerProviderListener;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallback;
import com.normerel.sdk.domain.callback.capture.WebRtcCapturerCallback;
import com.normerel.sdk.domain.entity.capture.webrtc.PeerConfig;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;
import com.normerel.sdk.util.logger.AppLogger;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CaptureManagerDefaults {

    /**
     * The manager instance comes first so a forwarding implementation can pass itself, in the way
     * an interface default method would receive this.
     */
    public static void startCaptureTiles(CaptureManager _this,
                                         @NotNull ScreenConfig screenConfig,
                                         @NotNull CapturerProviderListener captureCallback,
                                         @NotNull TilesCapturerCallback tilesCallback,
                                         List<WeakReference<View>> viewsToHide) {
        AppLogger.logError("Capturer error: startCapture() not implemented");
    }

    public static void startCaptureWebRtc(CaptureManager _this,
                                          @NotNull ScreenConfig screenConfig,
                                          @NotNull CapturerProviderListener captureCallback,
                                          @Nullable PeerConfig peerConfig,
                                          @NotNull WebRtcCapturerCallback webRtcCallback,
                                          List<WeakReference<View>> viewsToHide) {
        AppLogger.logError("Capturer error: startCapture() not implemented");
    }

}
