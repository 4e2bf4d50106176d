/*
 * Streams the whole device screen into WebRTC through a MediaProjection. initialize must run
 * first, because startCapture relies on the manager and SurfaceTextureHelper it stores.
 * startCapture builds a virtual display that draws into the helper's SurfaceTexture, and the
 * helper hands each frame to onFrame, which passes it to the observer. configurationChanged
 * records a rotation and rebuilds the display at the new size. takeScreenShot borrows the running
 * projection, with its own ImageReader and a one-off virtual display, to deliver a single bitmap.
 * The synchronized methods share the instance monitor, while the screenshot state is guarded by
 * mReaderLock.
 */
package com.normerel.sdk.data.capture.webrtc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.View;

import com.normerel.sdk.data.capture.ScreenShotCallback;
import com.normerel.sdk.data.capture.tiles.bitmaptools.BitmapRenderer;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CustomScreenCapturer implements SupportVideoCapturer {
    private static final String IMAGE_CAPTURE_TAG = "Image_capturing";
    /**
     * Guards screenshotImageReader and each request's reader holder, which are touched both by the
     * caller of takeScreenShot and by the image-available handler.
     */
    private final Object mReaderLock = new Object();

    @Nullable
    private SurfaceTextureHelper surfaceTextureHelper;

    @Nullable
    private CapturerObserver capturerObserver;
    /**
     * Incremented once per frame in onFrame and read through getNumCapturedFrames.
     */
    private long numCapturedFrames;
    /**
     * Set by startCapture and cleared by stopCapture; takeScreenShot reports a failure whenever it
     * is null.
     */
    @Nullable
    private MediaProjection mediaProjection;
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;
    /**
     * Last requested size; createVirtualDisplay reads these fields, so changeCaptureFormat stores
     * the new size before it rebuilds the display.
     */
    private int width;
    private int height;

    @Nullable
    private VirtualDisplay virtualDisplay;
    @Nullable
    private MediaProjectionManager mediaProjectionManager;
    private boolean isDisposed;
    private ImageReader screenshotImageReader;
    /**
     * A value of -1 makes onFrame forward frames unchanged; configurationChanged replaces it.
     */
    private int frameRotation = -1;

    /**
     * Only stores its arguments; no system service is touched until initialize.
     */
    CustomScreenCapturer(Intent mediaProjectionPermissionResultData,
                         MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @SuppressLint("WrongConstant")
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
                                        Context applicationContext, CapturerObserver capturerObserver) {
        checkNotDisposed();

        if (capturerObserver == null) {
            throw new RuntimeException("capturerObserver not set.");
        }
        // The observer is stored before the helper is checked, so a null helper still throws after
        // the observer has been kept.
        this.capturerObserver = capturerObserver;

        if (surfaceTextureHelper == null) {
            throw new RuntimeException("surfaceTextureHelper not set.");
        } else {
            this.surfaceTextureHelper = surfaceTextureHelper;
            this.mediaProjectionManager = (MediaProjectionManager) applicationContext.
                    getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
    }

    private void checkNotDisposed() {
        if (this.isDisposed) {
            throw new RuntimeException("capturer is disposed.");
        }
    }

    /**
     * The framerate is ignored. Each call asks for a new projection from the same permission
     * intent. The display is created before onCapturerStarted, and startListening runs last, after
     * which frames reach onFrame.
     */
    public synchronized void startCapture(int width, int height, int ignoredFramerate) {
        this.checkNotDisposed();
        this.width = width;
        this.height = height;
        this.mediaProjection = this.mediaProjectionManager.getMediaProjection(-1, this.mediaProjectionPermissionResultData);
        // The stop callback is delivered on the helper's handler thread.
        this.mediaProjection.registerCallback(this.mediaProjectionCallback, this.surfaceTextureHelper.getHandler());
        this.createVirtualDisplay();
        this.capturerObserver.onCapturerStarted(true);
        this.surfaceTextureHelper.startListening(this);
    }

    /**
     * Teardown runs at the front of the helper's handler queue, and this call blocks until it
     * finishes. Listening stops before onCapturerStopped so that no frame follows the stop notice.
     * The display is released before the projection is stopped, and both fields are nulled so
     * changeCaptureFormat skips its rebuild and takeScreenShot fails.
     */
    public synchronized void stopCapture() {
        this.checkNotDisposed();
        ThreadUtils.invokeAtFrontUninterruptibly(this.surfaceTextureHelper.getHandler(), () -> {
            CustomScreenCapturer.this.surfaceTextureHelper.stopListening();
            CustomScreenCapturer.this.capturerObserver.onCapturerStopped();
            if (CustomScreenCapturer.this.virtualDisplay != null) {
                CustomScreenCapturer.this.virtualDisplay.release();
                CustomScreenCapturer.this.virtualDisplay = null;
            }

            if (CustomScreenCapturer.this.mediaProjection != null) {
                CustomScreenCapturer.this.mediaProjection.unregisterCallback(CustomScreenCapturer.this.mediaProjectionCallback);
                CustomScreenCapturer.this.mediaProjection.stop();
                CustomScreenCapturer.this.mediaProjection = null;
            }

        });
    }

    private void createVirtualDisplay() {
        // Sizes the texture's buffers to match the display, so each frame is width by height.
        this.surfaceTextureHelper.setTextureSize(this.width, this.height);
        this.virtualDisplay = this.mediaProjection.createVirtualDisplay("WebRTC_ScreenCapture",
                this.width, this.height, 400, 3,
                new Surface(this.surfaceTextureHelper.getSurfaceTexture()), null, null);
    }

    /**
     * The framerate is unused. Without a live display only the size is stored, and the next
     * startCapture uses it. Otherwise the display is rebuilt on the helper thread while the caller
     * blocks.
     */
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        this.checkNotDisposed();
        this.width = width;
        this.height = height;
        if (this.virtualDisplay != null) {
            ThreadUtils.invokeAtFrontUninterruptibly(this.surfaceTextureHelper.getHandler(), () -> {
                CustomScreenCapturer.this.virtualDisplay.release();
                CustomScreenCapturer.this.createVirtualDisplay();
            });
        }
    }

    @Override
    public synchronized void configurationChanged(ScreenConfig deviceScreen) {
        // The rotation is stored before the resize, so frames from the rebuilt display already
        // carry it.
        frameRotation = deviceScreen.getFrameRotation();

        changeCaptureFormat(deviceScreen.getWidth(), deviceScreen.getHeight(), 0);
    }

    /**
     * Only sets the flag. Later calls to initialize, startCapture, stopCapture,
     * changeCaptureFormat or configurationChanged then throw, and the projection and display are
     * not released here.
     */
    public synchronized void dispose() {
        this.isDisposed = true;
    }

    @Override
    public boolean isScreencast() {
        return true;
    }

    public long getNumCapturedFrames() {
        return this.numCapturedFrames;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        ++this.numCapturedFrames;
        // With a stored rotation, for example 90, the same buffer is wrapped in a new frame with
        // rotation 90 and the original timestamp. The buffer is neither retained nor released
        // here.
        if (frameRotation != -1) {
            VideoFrame rotatedVideoFrame = new VideoFrame(
                    frame.getBuffer(),
                    frameRotation,
                    frame.getTimestampNs()
            );
            this.capturerObserver.onFrameCaptured(rotatedVideoFrame);
        } else {
            this.capturerObserver.onFrameCaptured(frame);
        }
    }

    /**
     * Takes a single screenshot through the media projection.
     * It sets up the screenshot image reader, renders the first available image into a bitmap
     * and creates a virtual display that feeds the reader.
     *
     * @param screen   The configuration for the screen capture, including the dimensions.
     * @param callback The callback to be invoked with the captured screenshot or an error if the capture fails.
     */
    @Override
    public void takeScreenShot(@NotNull ScreenConfig screen,
                               @NotNull ScreenShotCallback callback) {
        if (this.mediaProjection != null) {
            int imageWidth = screen.getWidth();
            int imageHeight = screen.getHeight();
            // Single-element arrays let the lambdas share mutable references. readerHolder also
            // marks which reader belongs to this request.
            final ImageReader[] readerHolder = new ImageReader[1];
            final VirtualDisplay[] displayHolder = new VirtualDisplay[1];

            synchronized (mReaderLock) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Creating the ImageReader instance to handle the screenshot capture
                    screenshotImageReader = ImageReader.newInstance(
                            imageWidth, imageHeight,
                            PixelFormat.RGBA_8888,
                            1
                    );
                    readerHolder[0] = screenshotImageReader;
                    // Binds to the calling thread's Looper, so the listener and its posted work
                    // run on the thread that called takeScreenShot.
                    Handler captureHandler = new Handler();

                    // Setting up the listener to handle the image once it's available
                    screenshotImageReader.setOnImageAvailableListener(reader ->
                            captureHandler.post(() -> {
                        // Once readerHolder is cleared after the first delivery, any further image
                        // events from this reader end here.
                        synchronized (mReaderLock) {
                            // Only the first image is delivered. Once this request's reader is
                            // cleared, further image events are ignored.
                            if (readerHolder[0] != reader) {
                                return;
                            }
                        }

                        synchronized (mReaderLock) {
                            // The acquired image is rendered into a Bitmap
                            Image image = reader.acquireLatestImage();
                            Bitmap bitmap = BitmapRenderer.renderImage(image,
                                    imageWidth,
                                    imageHeight);
                            if (image != null) {
                                image.close(); // Releasing the image to free resources
                            }
                            // The callback fires before teardown. The field is cleared only if it
                            // still holds this reader, because a later screenshot may already have
                            // replaced it.
                            callback.onSuccess(bitmap);
                            readerHolder[0] = null;
                            if (displayHolder[0] != null) {
                                displayHolder[0].release();
                            }
                            reader.close();
                            if (screenshotImageReader == reader) {
                                screenshotImageReader = null; // Cleaning up the image reader
                            }
                        }
                    }), captureHandler
                    );
                }
            }

            // The display is created after the listener is attached, so its first image reaches
            // that listener.
            synchronized (mReaderLock) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Creating a virtual display that renders into the image reader
                        displayHolder[0] = mediaProjection.createVirtualDisplay("SupportApp",
                                imageWidth, imageHeight,
                                screen.getDensityDpi(),
                                8,
                                readerHolder[0].getSurface(), null, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the reader is closed and the holder cleared, so a late image
                    // event returns early, and the caller gets the exception message.
                    if (readerHolder[0] != null) {
                        readerHolder[0].close();
                        readerHolder[0] = null;
                    }
                    callback.onFailure(e.getLocalizedMessage());
                }
            }
        } else {
            callback.onFailure("Absent MediaProjection error ");
        }
    }

    @Override
    public void setHiddenViews(List<WeakReference<View>> views) {
        // Empty on purpose
    }
}
