/*
 * Receives tile-mode capture output. Only onFrameCaptureFailed must be implemented. The three
 * onFrame overloads default to printing a not-implemented message to standard error, so an
 * implementer overrides just the frame form it consumes.
 */
package com.normerel.sdk.domain.callback.capture;

import android.graphics.Bitmap;

import com.normerel.sdk.data.capture.tiles.root.FrameData;
import com.normerel.sdk.domain.entity.capture.tiles.Tiles;

import io.socket.client.Ack;

/**
 * CaptureProvider proxy interface with highest callback frequency so minimal action should be preferred.
 */
public interface TilesCapturerCallback{
    /**
     * The tiles overload also carries a socket.io Ack for the emit the frame belongs to.
     */
    default void onFrame(Tiles tiles, Ack ack) {
        System.err.println("onFrame(Tiles tiles, Ack ack) not implemented");
    }
    void onFrameCaptureFailed(String error);
    default void onFrame(Bitmap bitmap) {
        System.err.println("onFrame(Bitmap frame) not implemented");
    }
    default void onFrame(FrameData frameData) {
        System.err.println("onFrame(FrameData frameData) not implemented");
    }
}
