package com.normerel.sdk.data.capture.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.View;

import com.normerel.sdk.data.capture.ScreenShotCallback;
import com.normerel.sdk.data.capture.tiles.root.FrameData;
import com.normerel.sdk.data.capture.tiles.root.RootViewTileCapturer;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallback;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;
import com.normerel.sdk.util.logger.AppLogger;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.TextureBufferImpl;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

/**
 * Shares only this app's own view hierarchy, captured as bitmaps by RootViewTileCapturer. Each
 * bitmap is uploaded into a GL texture and converted to I420 for WebRTC.
 */
public class AppOnlyScreenCapturer implements SupportVideoCapturer {
    private boolean isDisposed;
    private Context appContext;
    private SurfaceTextureHelper textureHelper;
    @Nullable
    private CapturerObserver capturerObserver;
    private long numCapturedFrames;
    private int frameRotation;
    private RootViewTileCapturer rootViewCapturer;
    private int textureId;
    private YuvConverter yuvConverter;
    private TextureBufferImpl textureBuffer;

    private int width;
    private int height;
    private Thread captureThread;
    private Canvas hideCanvas;
    private Paint hidePaint;

    private List<WeakReference<View>> viewsToHide;

    public AppOnlyScreenCapturer() {
        this.frameRotation = -1;
    }

    @Override
    public void setHiddenViews(List<WeakReference<View>> views) {
        // Call this before initialize. That is where the list reference goes to the
        // RootViewTileCapturer, and a list set afterwards is not passed on.
        this.viewsToHide = views;
    }

    @Override
    public void configurationChanged(ScreenConfig deviceScreen) {
    }

    /**
     * Initializes the {@link SupportVideoCapturer} with necessary dependencies and sets up the capture environment.
     *
     * This method sets up the {@link RootViewTileCapturer} which is responsible for capturing the screen content.
     * It also prepares the {@link SurfaceTextureHelper} for handling textures and initializes a {@link Paint} object
     * used to mask hidden views. The {@link Canvas} used for drawing is also initialized here.
     *
     * @param textureHelper Helper for handling surface texture operations.
     * @param appContext Application context used for accessing resources.
     * @param capturerObserver Observer to receive callbacks for captured frames.
     * @throws RuntimeException if the capturer is disposed or the observer is not set.
     */
    @Override
    public void initialize(SurfaceTextureHelper textureHelper,
                           Context appContext, CapturerObserver capturerObserver) {
        checkNotDisposed();

        if (capturerObserver == null) {
            throw new RuntimeException("capturerObserver not set.");
        }

        this.appContext = appContext;
        this.textureHelper = textureHelper;

        this.capturerObserver = capturerObserver;
        // viewsToHide is still null here if setHiddenViews was never called.
        this.rootViewCapturer = new RootViewTileCapturer(viewsToHide);

        // Registers this as the sink for the helper's surface texture, so onFrame(VideoFrame)
        // receives whatever is drawn there.
        textureHelper.startListening(this);

        // Hidden views are covered by an opaque red rectangle. With FILL style only the interior
        // is painted.
        hidePaint = new Paint();
        hidePaint.setAntiAlias(true);
        hidePaint.setColor(Color.RED);
        hidePaint.setStyle(Paint.Style.FILL);
        hidePaint.setStrokeWidth(10);
        // There is one Canvas for all frames, and its target bitmap is swapped on each masking
        // call. Two frames must not be masked at the same time.
        hideCanvas = new Canvas();
    }

    @Override
    public boolean isScreencast() {
        return true;
    }

    /**
     * Applies a mask over the specified hidden views within the given frame data.
     * This method is typically used to hide certain UI elements from a captured frame, such as when recording a screen,
     * by drawing a solid shape over those elements.
     *
     * @param frameData The data containing the original frame and the bounds of hidden views.
     * @return A new Bitmap with the hidden views masked.
     */
    private Bitmap applyMaskForHiddenViews(FrameData frameData) {
        Rect[] rects = frameData.getHiddenViewBounds();
        // Works on a mutable ARGB_8888 copy because Canvas can only draw into a mutable bitmap.
        // The source frame is left as captured.
        Bitmap bitmap = frameData.getFrame().copy(Bitmap.Config.ARGB_8888, true);
        hideCanvas.setBitmap(bitmap);

        for (Rect bound : rects) {
            // Null bound entries are skipped.
            if (bound != null) {
                hideCanvas.drawRect(bound, hidePaint);
            }
        }

        return bitmap;
    }

    /**
     * Takes a screenshot of the specified configuration and returns it through a callback.
     * This method is not implemented for the {@link AppOnlyScreenCapturer}, but it is
     * present to fulfill the {@link SupportVideoCapturer} interface requirements.
     *
     * @param screen The ScreenConfig object containing the configuration for the screenshot.
     * @param callback The ScreenShotCallback where the screenshot will be delivered.
     */
    @Override
    public void takeScreenShot(@NotNull ScreenConfig screen, @NotNull ScreenShotCallback callback) {
        // Not implemented for AppOnlyScreenCapturer
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        // Empty on purpose
    }

    @Override
    public void dispose() {
        isDisposed = true;
        if (textureHelper == null) {
            return;
        }
        textureHelper.stopListening();
        final YuvConverter converter = yuvConverter;
        final TextureBufferImpl buffer = textureBuffer;
        final int texture = textureId;
        if (converter != null) {
            textureHelper.getHandler().post(() -> {
                buffer.release();
                converter.release();
                GLES20.glDeleteTextures(1, new int[] {texture}, 0);
            });
        }
    }

    /**
     * Starts the capture of the application's view tiles and sends the captured frames to the {@link CapturerObserver}.
     * This method prepares the surface texture and related {@link TextureBufferImpl} for rendering the captured frames.
     *
     * @param width The width of the capture.
     * @param height The height of the capture.
     * @param framerate The framerate for the capture
     */
    @Override
    public void startCapture(final int width, int height, int framerate) {
        // Requires initialize to have run, since textureHelper, capturerObserver and
        // rootViewCapturer are set there.
        checkNotDisposed();

        this.width = width;
        this.height = height;

        // Timestamps are measured from this point, so the first frame is close to 0 ns.
        final long startNanos = System.nanoTime();

        this.textureHelper.setTextureSize(width, height);

        // This texture id is shared with the TextureBufferImpl below, and every frame is uploaded
        // into it.
        int[] tex = new int[1];
        ThreadUtils.invokeAtFrontUninterruptibly(this.textureHelper.getHandler(), () -> {
            GLES20.glGenTextures(1, tex, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        });
        // Flips the image vertically about the centre, mapping texture y to 1 - y. Bitmap rows
        // start at the top, while GL texture coordinates start at the bottom. Example: (0.2, 0.0)
        // becomes (0.2, 1.0).
        Matrix matrix = new Matrix();
        matrix.preTranslate(0.5f, 0.5f);
        matrix.preScale(1f, -1f);
        matrix.preTranslate(-0.5f, -0.5f);

        final YuvConverter yuvConverter = new YuvConverter();
        // width and height are fixed here. toI420 reads whatever the texture currently holds, so
        // one buffer is reused for every frame.
        TextureBufferImpl buffer = new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.RGB,
                tex[0], matrix, this.textureHelper.getHandler(), yuvConverter, null);
        this.textureId = tex[0];
        this.yuvConverter = yuvConverter;
        this.textureBuffer = buffer;

        // Start is reported before the first tile frame arrives.
        this.capturerObserver.onCapturerStarted(true);

        rootViewCapturer.startCaptureTiles(new ScreenConfig(width, height, 1), null, new TilesCapturerCallback() {
            @Override
            public void onFrame(Bitmap bitmap) {
                // The upload and conversion are posted to the helper's handler thread, which owns
                // its EGL context.
                textureHelper.getHandler().post(() -> {
                    // Frames queued behind dispose's release must not use the released buffer.
                    if (isDisposed) {
                        return;
                    }
                    AppLogger.log("AppOnlyScreenCapturer bitmap frame received");
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

                    // Texture copy
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

                    long timestampNS = System.nanoTime() - startNanos;
                    // toI420 returns a separate CPU buffer, so releasing the frame after delivery
                    // frees only that copy. The texture buffer stays for the next frame. Rotation
                    // is always 0.
                    VideoFrame videoFrame = new VideoFrame(buffer.toI420(), 0, timestampNS);
                    capturerObserver.onFrameCaptured(videoFrame);
                    videoFrame.release();
                });
            }

            @Override
            public void onFrame(FrameData frameData) {
                // Masking runs on the tile capturer's callback thread. Only the upload is posted
                // to the handler.
                Bitmap hiddenViewsMask = applyMaskForHiddenViews(frameData);
                onFrame(hiddenViewsMask);
            }

            @Override
            public void onFrameCaptureFailed(String error) {
                // Empty on purpose
            }
        });
    }

    @Override
    public void stopCapture() {
        // Empty on purpose
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Frames from the texture helper pass through without masking.
        this.numCapturedFrames++;
        AppLogger.log("Sink bitmap frame received");
        capturerObserver.onFrameCaptured(frame);
    }

    private void checkNotDisposed() {
        if (this.isDisposed) {
            throw new RuntimeException("capturer is disposed.");
        }
    }
}
