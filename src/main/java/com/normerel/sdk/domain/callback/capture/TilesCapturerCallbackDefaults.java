package com.normerel.sdk.domain.callback.capture;

import com.normerel.sdk.domain.entity.capture.tiles.Tiles;
import com.normerel.sdk.util.logger.AppLogger;

import io.socket.client.Ack;

/**
 * Fallback bodies for TilesCapturerCallback frame forms that an implementation does not take.
 * Each one only logs an error; the frame is dropped.
 */
public final class TilesCapturerCallbackDefaults {

    /**
     * _this is the callback forwarding the frame. It and every other argument are ignored.
     */
    public static void onFrame(TilesCapturerCallback _this, Tiles tiles, Ack ack) {
        AppLogger.logError("Capturer error: onFrame(Tiles tiles, Ack ack) not implemented");
    }
}
