package com.normerel.sdk.data.capture;

import static com.normerel.sdk.Error.ERROR_MEDIA_PROJECTION_DENIED;
import static com.normerel.sdk.Error.ERROR_MEDIA_PROJECTION_FAILURE;
import static com.normerel.sdk.Error.ERROR_WEBRTC_EMPTY_PEER_CONFIG;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.normerel.sdk.context.ContextManager;
import com.normerel.sdk.data.capture.tiles.TilesCaptureManager;
import com.normerel.sdk.data.capture.tiles.mediaprojection.MediaProjectionRequestCallback;
import com.normerel.sdk.data.capture.webrtc.WebRtcCaptureManager;
import com.normerel.sdk.data.permission.AndroidPermissionProvider;
import com.normerel.sdk.data.service.support.StreamService;
import com.normerel.sdk.domain.callback.capture.CaptureProvider;
import com.normerel.sdk.domain.callback.capture.CapturerProviderListener;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallback;
import com.normerel.sdk.domain.callback.capture.WebRtcCapturerCallback;
import com.normerel.sdk.domain.entity.android.SdkOptions;
import com.normerel.sdk.domain.entity.capture.ScreenShot;
import com.normerel.sdk.domain.entity.capture.webrtc.PeerConfig;
import com.normerel.sdk.domain.entity.capture.webrtc.SdpAnswer;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a WebRTC or tiles capture manager. Each is either standalone or backed by a media
 * projection grant. Holds a foreground stream service and a wake lock while capturing.
 */
public class AndroidCaptureProvider implements CaptureProvider {

    private final String TAG = AndroidCaptureProvider.class.getSimpleName();
    private PowerManager.WakeLock wakeLock;
    private StreamService streamService;
    private ServiceConnection streamServiceConnection;
    private SdkOptions sdkOptions;
    private Intent mediaProjectionData;
    private TilesCapturerCallback tilesCallback;
    private WebRtcCapturerCallback webRtcCallback;
    private CaptureManager captureManager;
    /**
     * Weak references let private views be collected. The synchronized list allows adding views
     * while capture reads the list.
     */
    private List<WeakReference<View>> viewsToHide;

    public AndroidCaptureProvider(SdkOptions sdkOptions) {
        this.sdkOptions = sdkOptions;
        viewsToHide = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * WebRTC mode fails at once without a peer config. Otherwise the manager is built, possibly
     * after a permission prompt, and then capture starts.
     */
    private void initializeAndStartCaptureAndroid(@NotNull ScreenConfig screenConfig, @NotNull CapturerProviderListener listener, @Nullable PeerConfig peerConfig, boolean isWebRtcMode, boolean isStandalone) {
        if (isWebRtcMode && peerConfig == null) {
            listener.onCaptureStartFailed(ERROR_WEBRTC_EMPTY_PEER_CONFIG);
            return;
        }
        // Null until ContextManager has received an application context.
        Context context = ContextManager.getAppContext();

        initializeCaptureManager(context, isStandalone, isWebRtcMode, new CaptureManagerStartCallback() {
            @Override
            public void onCaptureManagerReady() {
                startCapture(screenConfig, listener, peerConfig, isWebRtcMode);
            }

            @Override
            public void onCaptureManagerStartFailed(String errorMessage) {
                listener.onCaptureStartFailed(errorMessage);
            }
        });
    }

    /**
     * Standalone follows isAppStreamOnly. It needs no media projection, so no permission prompt is
     * shown.
     */
    private void initializeCaptureManager(Context context, boolean isStandalone, boolean isWebRtc, CaptureManagerStartCallback callback) {
        if (isWebRtc) {
            if (isStandalone) {
                captureManager = new WebRtcCaptureManager();
                callback.onCaptureManagerReady();
                return;
            }
            // A projection grant is cached and reused by later starts. stopCapture does not clear
            // it.
            if (mediaProjectionData == null) {
                AndroidPermissionProvider.askMediaProjection(context, new MediaProjectionRequestCallback() {
                    @Override
                    public void onMediaProjectionGranted(Intent intent) {
                        // The result is stored even when null. A null grant is reported as a start
                        // failure, and the next start asks again.
                        mediaProjectionData = intent;
                        if (mediaProjectionData != null) {
                            captureManager = new WebRtcCaptureManager(mediaProjectionData);
                            callback.onCaptureManagerReady();
                        } else {
                            callback.onCaptureManagerStartFailed(ERROR_MEDIA_PROJECTION_FAILURE);
                        }
                    }

                    @Override
                    public void onMediaProjectionDenied() {
                        callback.onCaptureManagerStartFailed(ERROR_MEDIA_PROJECTION_DENIED);
                    }
                });
            } else {
                captureManager = new WebRtcCaptureManager(mediaProjectionData);
                callback.onCaptureManagerReady();
            }
        } else {
            if (isStandalone) {
                captureManager = new TilesCaptureManager();
                callback.onCaptureManagerReady();
                return;
            }
            if (mediaProjectionData == null) {
                AndroidPermissionProvider.askMediaProjection(context, new MediaProjectionRequestCallback() {
                    @Override
                    public void onMediaProjectionGranted(Intent intent) {
                        // Same caching and null handling as in the WebRTC branch.
                        mediaProjectionData = intent;
                        if (mediaProjectionData != null) {
                            captureManager = new TilesCaptureManager(mediaProjectionData);
                            callback.onCaptureManagerReady();
                        } else {
                            callback.onCaptureManagerStartFailed(ERROR_MEDIA_PROJECTION_FAILURE);
                        }
                    }

                    @Override
                    public void onMediaProjectionDenied() {
                        callback.onCaptureManagerStartFailed(ERROR_MEDIA_PROJECTION_DENIED);
                    }
                });
            } else {
                captureManager = new TilesCaptureManager(mediaProjectionData);
                callback.onCaptureManagerReady();
            }
        }
    }

    /**
     * Releasing a wake lock that is not held throws, so release only a held lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * The stream service starts before capture begins. A failed start stops it again.
     */
    private void startCapture(@NotNull ScreenConfig screenConfig, @NotNull CapturerProviderListener listener, @Nullable PeerConfig peerConfig, boolean wasWebRtcCapture) {
        startStreamService(ContextManager.getAppContext());
        CapturerProviderListener captureProviderListener = new CapturerProviderListener() {
            @Override
            public void onCaptureStarted() {
                listener.onCaptureStarted();
            }

            @Override
            public void onCaptureStartFailed(String errorMessage) {
                // Stops the failed manager and the service and clears the manager, so a later
                // start builds a new one.
                stopCapture();
                listener.onCaptureStartFailed(errorMessage);
            }

            // Pausing releases the wake lock. Resuming acquires it again.
            @Override
            public void onCapturePaused() {
                releaseWakeLock();
            }

            @Override
            public void onCaptureResumed() {
                if (wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }

            @Override
            public void onCaptureStopped() {
                releaseWakeLock();
                listener.onCaptureStopped();
            }
        };
        if (wasWebRtcCapture) {
            captureManager.startCaptureWebRtc(screenConfig, captureProviderListener, peerConfig, webRtcCallback, viewsToHide);
        } else {
            captureManager.startCaptureTiles(screenConfig, captureProviderListener, tilesCallback, viewsToHide);
        }
    }

    private void startStreamService(Context context) {
        Intent streamServiceIntent = new Intent(context, StreamService.class);
        // From API 26, startForegroundService is required, and the service must call
        // startForeground soon after.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(streamServiceIntent);
        } else {
            context.startService(streamServiceIntent);
        }
        // Binding gives access to the service instance. The wake lock uses it as its context, and
        // stopStreamService calls stopForeground on it.
        streamServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (streamServiceConnection != this) {
                    return;
                }
                StreamService.StreamServiceBinder binder = (StreamService.StreamServiceBinder) service;
                streamService = binder.getServiceInstance();
                turnOnWakeLock(streamService);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                releaseWakeLock();
            }
        };
        context.bindService(streamServiceIntent, streamServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopStreamService() {
        if (streamService != null) {
            streamService.stopForeground(true);
            streamService = null;
        }
        if (streamServiceConnection != null) {
            Context context = ContextManager.getAppContext();
            context.unbindService(streamServiceConnection);
            context.stopService(new Intent(context, StreamService.class));
            streamServiceConnection = null;
        }
    }

    /**
     * No timeout: the lock is held until pause, stop or service disconnect releases it.
     */
    @SuppressLint("WakelockTimeout")
    private void turnOnWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Keeps the screen on at full brightness while the lock is held.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.normerel.sdk:SupportLock");
            wakeLock.acquire();
        }
    }

    public void addPrivateView(View view) {
        viewsToHide.add(new WeakReference<>(view));
    }

    @Override
    public boolean isCaptureModeChangeNeeded(boolean webRtcEnabled) {
        if (captureManager instanceof WebRtcCaptureManager && !webRtcEnabled) {
            return true;
        } else if (captureManager instanceof TilesCaptureManager && webRtcEnabled) {
            return true;
        }
        // A stopped capture (a switch whose start hasn't come) needs the start.
        return captureManager == null;
    }

    @Override
    public void pauseCapture() {
        if (captureManager != null) {
            captureManager.pauseCapture();
        }
    }

    @Override
    public void resumeCapture() {
        if (captureManager != null) {
            captureManager.resumeCapture();
        }
    }

    @Override
    public void setRemoteSdpAnswer(SdpAnswer sdpAnswer) {
        if (captureManager instanceof WebRtcCaptureManager) {
            ((WebRtcCaptureManager) captureManager).setRemoteSdpAnswer(sdpAnswer);
        }
    }

    public void setStreamImage(Bitmap image) {
        // A null image is logged and ignored. Before capture starts, a valid image is also
        // ignored.
        if (image == null) {
            Log.e(TAG, "Error: Image must be not null");
            return;
        }
        if (captureManager != null) {
            captureManager.setImageToStream(image);
        }
    }

    @Override
    public void startCaptureTiles(@NotNull ScreenConfig screenConfig, @NotNull CapturerProviderListener listener, @NotNull TilesCapturerCallback tilesCallback) {
        // The callback is always updated, but capture starts only when no manager exists. Repeated
        // calls never restart a running capture.
        this.tilesCallback = tilesCallback;
        if (captureManager == null) {
            initializeAndStartCaptureAndroid(screenConfig, listener, null, false, sdkOptions.isAppStreamOnly());
        }
    }

    @Override
    public void startCaptureWebRtc(@NotNull ScreenConfig screenConfig, @NotNull CapturerProviderListener listener, @NotNull WebRtcCapturerCallback webRtcCallback, @NotNull PeerConfig peerConfig) {
        // Same rule as startCaptureTiles: the callback is updated, and capture starts only without
        // a manager.
        this.webRtcCallback = webRtcCallback;
        if (captureManager == null) {
            initializeAndStartCaptureAndroid(screenConfig, listener, peerConfig, true, sdkOptions.isAppStreamOnly());
        }
    }

    @Override
    public void stopCapture() {
        // The service is stopped first. The manager is then cleared, so the next start builds a
        // new one.
        stopStreamService();
        if (captureManager != null) {
            captureManager.stopCapture();
            captureManager = null;
        }
    }

    @Override
    public void takeScreenShot(@NotNull ScreenConfig screenConfig, @NotNull com.normerel.sdk.domain.callback.capture.ScreenShotCallback callback) {
        if (captureManager != null) {
            captureManager.takeScreenShot(screenConfig, new ScreenShotCallback() {
                @Override
                public void onSuccess(Bitmap image) {
                    // The buffer holds rowBytes times height bytes. For a 1080-wide ARGB_8888
                    // image, 4320 × 1920 = 8,294,400 bytes.
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(image.getRowBytes() * image.getHeight());
                    image.copyPixelsToBuffer(byteBuffer);
                    // Rewinds after the copy so readers start at the first pixel.
                    byteBuffer.position(0);

                    ScreenShot screenShot = new ScreenShot(byteBuffer, image.getWidth(), image.getHeight());
                    callback.onSuccess(screenShot);
                }

                @Override
                public void onFailure(String errorMessage) {
                    callback.onFailure(errorMessage);
                }
            });
        } else {
            // Fails immediately when no capture is running.
            callback.onFailure("Capture wasn't started");
        }
    }

    @Override
    public void updateScreenConfiguration(ScreenConfig screenConfig) {
        if (captureManager != null) {
            captureManager.updateScreenConfiguration(screenConfig);
        }
    }

    public void checkWebRtcActive() {

    }

    public void getNewImage(com.normerel.sdk.domain.callback.capture.ScreenShotCallback screenShotCallback) {

    }

    public void setSurfaceView(SurfaceView surfaceView) {

    }

    public void triggerConfigurationUpdate() {
    }

    /**
     * Reports whether a capture manager was built, after any media projection prompt.
     */
    private interface CaptureManagerStartCallback {
        void onCaptureManagerReady();

        void onCaptureManagerStartFailed(String errorMessage);
    }
}
