/*
 * Defines the lower-level capturer that TilesCaptureManager picks per mode and forwards its calls
 * to. Unlike CaptureManager, its start method takes no views-to-hide list and it has no WebRTC
 * variant, so a masking list must reach a capturer through its constructor, as it does for
 * RootViewTileCapturer.
 */
package com.normerel.sdk.data.capture.tiles;

import android.graphics.Bitmap;

import com.normerel.sdk.data.capture.ScreenShotCallback;
import com.normerel.sdk.domain.callback.capture.CapturerProviderListener;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallback;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;

import org.jetbrains.annotations.NotNull;

public interface SupportTileCapturer {

    void startCaptureTiles(@NotNull ScreenConfig screenConfig,
                           @NotNull CapturerProviderListener captureCallback,
                           @NotNull TilesCapturerCallback tilesCallback);

    void stopCapture();

    void pauseCapture();

    void resumeCapture();

    void takeScreenShot(@NotNull ScreenConfig screenConfig,
                        @NotNull ScreenShotCallback callback);

    void updateScreenConfiguration(ScreenConfig screenConfig);

    void setImageToStream(Bitmap bitmap);

}
