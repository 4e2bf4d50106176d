/*
 * Streams the screen as changed tiles, using a root-view capturer for in-app capture or a
 * MediaProjection capturer for the whole screen, depending on which constructor was used.
 * startCaptureTiles must run first: it stores the callbacks and masking views, builds the paint
 * and canvas used for masking, and creates the capturer. A captured frame is passed on only when
 * the previous tiles were acknowledged and BitmapProcessor reports a change. It is then masked,
 * cropped to changed tiles, flagged for resizing if its size changed, and handed to tilesCallback
 * with an ack that reopens sending. Other methods forward to the capturer when one exists.
 */
package com.normerel.sdk.data.capture.tiles;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.normerel.sdk.context.ContextManager;
import com.normerel.sdk.data.capture.CaptureManager;
import com.normerel.sdk.data.capture.CaptureManagerDefaults;
import com.normerel.sdk.data.capture.ScreenShotCallback;
import com.normerel.sdk.data.capture.tiles.bitmaptools.BitmapProcessor;
import com.normerel.sdk.data.capture.tiles.mediaprojection.MediaProjectionTileCapturer;
import com.normerel.sdk.data.capture.tiles.root.FrameData;
import com.normerel.sdk.data.capture.tiles.root.RootViewTileCapturer;
import com.normerel.sdk.domain.callback.capture.CapturerProviderListener;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallback;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallbackDefaults;
import com.normerel.sdk.domain.callback.capture.WebRtcCapturerCallback;
import com.normerel.sdk.domain.entity.capture.tiles.Tiles;
import com.normerel.sdk.domain.entity.capture.webrtc.PeerConfig;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;
import com.normerel.sdk.util.logger.AppLogger;

import io.socket.client.Ack;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TilesCaptureManager implements
        CaptureManager {

    /**
     * Stays null until startCaptureTiles creates a capturer, and remains null in full-screen mode
     * when no permission data was supplied.
     */
    private SupportTileCapturer tileCapturer;

    private CapturerProviderListener captureCallback;
    private TilesCapturerCallback tilesCallback;

    private List<WeakReference<View>> viewsToHide;
    /**
     * True only for the no-argument constructor, which selects RootViewTileCapturer instead of
     * MediaProjectionTileCapturer.
     */
    private boolean appStreamOnly;

    // New tiles are only sent once the previous ones have been acknowledged
    private boolean tilesSent = true;
    /**
     * The flag is lowered just before each send, and this ack raises it again whatever arguments
     * it receives, so sending resumes only after the receiver answers.
     */
    private final Ack tilesSentAck = ack -> tilesSent = true;

    private Intent mediaProjectionData;
    /**
     * Created in startCaptureTiles and pointed at a fresh bitmap copy on every masking call, so
     * both mask methods depend on start having run first.
     */
    private Canvas hideCanvas;
    private Paint hidePaint;

    private BitmapProcessor bitmapProcessor;

    /**
     * Full-screen mode, where data is the MediaProjection permission result; if it is null, no
     * capturer can be created.
     */
    public TilesCaptureManager(Intent data) {
        this.appStreamOnly = false;
        this.mediaProjectionData = data;
        this.bitmapProcessor = new BitmapProcessor();
    }

    public TilesCaptureManager() {
        this.appStreamOnly = true;
        this.bitmapProcessor = new BitmapProcessor();
    }

    /**
     * Masks using the bounds the capturer computed for this frame, always drawing on a mutable
     * ARGB_8888 copy so the captured bitmap is not painted on. Null bounds are skipped.
     */
    private Bitmap applyMaskForHiddenViews(FrameData frame) {
        Rect[] hiddenViewBounds = frame.getHiddenViewBounds();
        Bitmap bitmap = frame.getFrame().copy(Bitmap.Config.ARGB_8888, true);
        hideCanvas.setBitmap(bitmap);
        for (Rect rect : hiddenViewBounds) {
            if (rect != null) {
                hideCanvas.drawRect(rect, hidePaint);
            }
        }

        return bitmap;
    }

    /**
     * Masks using the live positions of the views in viewsToHide, skipping views that were
     * collected or are detached. With an empty list, the input bitmap is returned as is.
     */
    private Bitmap applyMaskForHiddenViews(Bitmap input) {
        Bitmap bitmap = input;
        if (!viewsToHide.isEmpty()) {
            // will copy only if there is anything to hide
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            hideCanvas.setBitmap(bitmap);
            for (WeakReference<View> ref : viewsToHide) {
                View view = ref.get();
                if (view != null && view.isAttachedToWindow()) {
                    Rect viewRect = new Rect();
                    // getGlobalVisibleRect fills the empty rect with the view's visible area in
                    // window coordinates, and that rect is painted directly onto the frame.
                    view.getGlobalVisibleRect(viewRect);
                    hideCanvas.drawRect(viewRect, hidePaint);
                }
            }
        }
        return bitmap;
    }

    /**
     * Logs and returns null when full-screen mode has no permission data, so every caller must
     * check the result.
     */
    private SupportTileCapturer createScreenCapturer(List<WeakReference<View>> viewsToHide) {
        if (appStreamOnly) {
            return new RootViewTileCapturer(viewsToHide);
        } else {
            if (mediaProjectionData == null) {
                AppLogger.logConnectionError("Failed to create ScreenCapturer: user didn't give permission to capture the screen");
                return null;
            }
            return new MediaProjectionTileCapturer(ContextManager.getAppContext(), mediaProjectionData);
        }
    }

    /**
     * Switches BitmapProcessor into initial-sending mode for the first 5000 ms of a capture. The
     * timer task then clears the mode and cancels its own timer, so the timer thread ends after a
     * single run.
     */
    private void performInitialSending() {
        bitmapProcessor.setInitialSending(true);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (bitmapProcessor != null) {
                    bitmapProcessor.setInitialSending(false);
                }
            }
        }, 5000);
    }

    /**
     * Creates the capturer and wraps tilesCallback in an adapter that performs change detection,
     * masking and flow control before forwarding.
     */
    private void startScreenShare(ScreenConfig screenConfig, List<WeakReference<View>> views) {
        AppLogger.logConnection("TilesCaptureManager starting capture");

        tileCapturer = createScreenCapturer(views);
        if (tileCapturer != null) {
            performInitialSending();
            tileCapturer.startCaptureTiles(screenConfig,
                    captureCallback,
                    new TilesCapturerCallback() {
                        // Holds the size of the last frame that produced tiles. Because both start
                        // at 0, the first sent frame, for example 1080 by 1920, is always flagged
                        // for resizing.
                        private int lastWidth;
                        private int lastHeight;

                        @Override
                        public void onFrameCaptureFailed(String reason) {
                            if (tilesCallback != null) {
                                tilesCallback.onFrameCaptureFailed(reason);
                            }
                        }

                        // Frames that arrive while an ack is pending are dropped rather than
                        // queued, so the first changed frame after the ack is the next one sent.
                        @Override
                        public void onFrame(final FrameData frame) {
                            // process bitmap to find changes and generate tiles

                            if (tilesCallback != null
                                    && tilesSent
                                    && bitmapProcessor.isFrameChanged(frame.getFrame())) {
                                Bitmap bitmap = applyMaskForHiddenViews(frame);
                                Tiles changedTiles;

                                changedTiles = bitmapProcessor.cropToChangedTiles(bitmap);

                                // When the result is null, nothing is sent and tilesSent stays
                                // true, so the next frame is tried.
                                if (changedTiles != null) {
                                    int currentWidth = bitmap.getWidth(),
                                            currentHeight = bitmap.getHeight();
                                    // For example, after a rotation from 1080x1920 to 1920x1080
                                    // the width differs, so these tiles are marked for resizing
                                    // and the new size is remembered.
                                    if (currentWidth != lastWidth || currentHeight != lastHeight) {
                                        changedTiles.setNeedsResizing(true);
                                        lastWidth = currentWidth;
                                        lastHeight = currentHeight;
                                    }
                                    // The masked copy, not the raw frame, becomes the reference
                                    // for later change checks.
                                    bitmapProcessor.setLastSentBitmap(bitmap);
                                    // Lowered before the callback, so an ack delivered during
                                    // onFrame is not overwritten afterwards.
                                    tilesSent = false;
                                    tilesCallback.onFrame(changedTiles, tilesSentAck);
                                }
                            }
                        }

                        // Follows the same pipeline as the FrameData variant, but masks from the
                        // live view list, which copies the bitmap only when there are views to
                        // hide.
                        @Override
                        public void onFrame(Bitmap frame) {
                            // process bitmap to find changes and generate tiles
                            if (tilesCallback != null && tilesSent && bitmapProcessor.isFrameChanged(frame)) {
                                frame = applyMaskForHiddenViews(frame);
                                Tiles changedTiles;

                                changedTiles = bitmapProcessor.cropToChangedTiles(frame);

                                if (changedTiles != null) {
                                    int currentWidth = frame.getWidth(),
                                            currentHeight = frame.getHeight();
                                    if (currentWidth != lastWidth || currentHeight != lastHeight) {
                                        changedTiles.setNeedsResizing(true);
                                        lastWidth = currentWidth;
                                        lastHeight = currentHeight;
                                    }
                                    bitmapProcessor.setLastSentBitmap(frame);
                                    tilesSent = false;
                                    tilesCallback.onFrame(changedTiles, tilesSentAck);
                                }
                            }
                        }

                        // This adapter produces tiles rather than receiving them, so this overload
                        // only forwards to the shared default body.
                        @Override
                        public void onFrame(Tiles tiles, Ack ack) {
                            TilesCapturerCallbackDefaults.onFrame(this, tiles, ack);
                        }
                    });
        } else {
            AppLogger.logConnectionError("Error starting tile capture: Failed to create ScreenCapturer ");
        }
    }

    @Override
    public void pauseCapture() {
        // Like every delegating method below, this does nothing when startCaptureTiles created no
        // capturer.
        if (tileCapturer != null) {
            this.tileCapturer.pauseCapture();
        }
    }

    @Override
    public void resumeCapture() {
        if (tileCapturer != null) {
            this.tileCapturer.resumeCapture();
        }
    }

    @Override
    public void setImageToStream(Bitmap lastScreenBitmap) {
        if (tileCapturer != null) {
            tileCapturer.setImageToStream(lastScreenBitmap);
        }
    }

    /**
     * Callbacks, views, paint and canvas must all be set before startScreenShare, because the
     * frame handlers use them as soon as the capturer delivers frames.
     */
    @Override
    public void startCaptureTiles(@NotNull ScreenConfig screenConfig,
                            @NotNull CapturerProviderListener captureCallback,
                            @NotNull TilesCapturerCallback tilesCallback,
                            List<WeakReference<View>> viewsToHide) {
        this.captureCallback = captureCallback;
        this.tilesCallback = tilesCallback;
        this.viewsToHide = viewsToHide;
        bitmapProcessor.setImageQuality(screenConfig.getQuality());

        hidePaint = new Paint();
        hidePaint.setAntiAlias(true);
        // Hidden regions are painted as solid red filled rectangles.
        hidePaint.setColor(Color.RED);
        hidePaint.setStyle(Paint.Style.FILL);
        hidePaint.setStrokeWidth(10);

        hideCanvas = new Canvas();

        startScreenShare(screenConfig, viewsToHide);
    }

    @Override
    public void stopCapture() {
        if (tileCapturer != null) {
            tileCapturer.stopCapture();
        }
    }

    @Override
    public void takeScreenShot(@NotNull ScreenConfig screenConfig,
                               @NotNull ScreenShotCallback callback) {
        if (tileCapturer != null) {
            tileCapturer.takeScreenShot(screenConfig, callback);
        }
    }

    @Override
    public void updateScreenConfiguration(ScreenConfig screenConfig) {
        // Quality reaches BitmapProcessor even when no capturer exists.
        bitmapProcessor.setImageQuality(screenConfig.getQuality());
        if (tileCapturer != null) {
            tileCapturer.updateScreenConfiguration(screenConfig);
        }
    }

    @Override
    public void startCaptureWebRtc(@NotNull ScreenConfig screenConfig,
                                   @NotNull CapturerProviderListener captureCallback,
                                   @Nullable PeerConfig peerConfig,
                                   @NotNull WebRtcCapturerCallback webRtcCallback,
                                   List<WeakReference<View>> viewsToHide) {
        // Tile capture has no WebRTC path, and the shared fallback only logs an error.
        CaptureManagerDefaults.startCaptureWebRtc(this, screenConfig, captureCallback, peerConfig, webRtcCallback, viewsToHide);
    }
}
