/*
 * Capture contract for the WebRTC path: a VideoCapturer that also acts as a VideoSink, can be told
 * of screen size changes, given views to hide, and asked for a single screenshot.
 */
package com.normerel.sdk.data.capture.webrtc;

import android.view.View;

import com.normerel.sdk.data.capture.ScreenShotCallback;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

public interface SupportVideoCapturer extends VideoCapturer, VideoSink {
    void configurationChanged(ScreenConfig screenConfig);

    void setHiddenViews(List<WeakReference<View>> hiddenViews);

    void takeScreenShot(@NotNull ScreenConfig screenConfig, @NotNull ScreenShotCallback callback);
}
