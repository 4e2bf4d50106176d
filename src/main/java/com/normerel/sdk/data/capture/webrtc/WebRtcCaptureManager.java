/*
 * Drives screen capture over WebRTC. It picks an app-only or a media-projection capturer, hands it
 * to a PeerConnectionClient and dials, then reports progress to the CapturerProviderListener as
 * the ICE state changes. A Timer watches each dial, and if ICE has not connected after 30 seconds,
 * the session is either restarted with a fresh client or disposed and reported as failed. ICE
 * candidates from the peer are held until the SDP offer is ready and then passed on with it. The
 * connection fields are read and written from the Timer thread as well as from caller and listener
 * calls, so they are volatile and the timer methods are synchronized.
 */
package com.normerel.sdk.data.capture.webrtc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.view.View;

import com.normerel.sdk.data.capture.CaptureManager;
import com.normerel.sdk.data.capture.CaptureManagerDefaults;
import com.normerel.sdk.data.capture.ScreenShotCallback;
import com.normerel.sdk.data.capture.webrtc.callbacks.WebRtcConnectionListener;
import com.normerel.sdk.domain.callback.capture.CapturerProviderListener;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallback;
import com.normerel.sdk.domain.callback.capture.WebRtcCapturerCallback;
import com.normerel.sdk.domain.entity.capture.webrtc.PeerConfig;
import com.normerel.sdk.domain.entity.capture.webrtc.SdpAnswer;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;
import com.normerel.sdk.util.logger.AppLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class WebRtcCaptureManager implements CaptureManager, WebRtcConnectionListener {

    private PeerConnectionClient peerConnectionClient;
    private SupportVideoCapturer screenCapturer;
    private CapturerProviderListener captureCallback;
    private WebRtcCapturerCallback webRtcCallback;
    /**
     * Set by onIceCandidatesReady and cleared after each offer is passed on; it is still null if
     * the offer comes first.
     */
    private ArrayList<JSONObject> iceCandidates;
    /**
     * True for the no-argument constructor, which captures the app only, without media projection
     * data.
     */
    private boolean appStreamOnly;
    private Intent mediaProjectionData;

    /**
     * Set once the client is disposed by stopCapture or by a final timeout; pause, resume and
     * reconfigure do nothing while it is true.
     */
    private volatile boolean failed;
    /**
     * Counts timeouts since the last CONNECTED state; the timer task reads and increments it.
     */
    private volatile int reconnectAttempts;
    /**
     * Latest ICE state from onPeerStatusChanged, read by the timeout task.
     */
    private volatile PeerConnection.IceConnectionState connectionState;

    /**
     * In milliseconds: 30 s from each dial to the timeout check.
     */
    private final long WEBRTC_CONNECTION_TIMEOUT = 30 * 1000;

    /**
     * At most one pending timeout; it is replaced on each dial and cancelled on connect or stop.
     */
    private Timer timeoutTimer;

    public WebRtcCaptureManager() {
        this(true);
    }

    public WebRtcCaptureManager(Intent mediaProjectionData) {
        this(false);
        this.mediaProjectionData = mediaProjectionData;
    }

    /**
     * The factory build is queued right after the client's own initialization, so a later connect
     * finds the factory ready.
     */
    private WebRtcCaptureManager(boolean appStreamOnly) {
        this.appStreamOnly = appStreamOnly;
        failed = false;
        reconnectAttempts = 0;
        connectionState = PeerConnection.IceConnectionState.NEW;
        peerConnectionClient = new PeerConnectionClient(this);
        peerConnectionClient.createPeerConnectionFactory();
    }

    /**
     * Returns null when full-screen capture was chosen without projection data, and callers report
     * that as a start failure. The projection callback only logs a revoked permission.
     */
    private SupportVideoCapturer createScreenCapturer(List<WeakReference<View>> hiddenViews) {
        if (appStreamOnly) {
            SupportVideoCapturer screenCapturer = new AppOnlyScreenCapturer();
            screenCapturer.setHiddenViews(hiddenViews);
            return screenCapturer;
        }

        if (mediaProjectionData == null) {
            AppLogger.logConnectionError("Failed to create ScreenCapturer: user didn't give permission to capture the screen");
            return null;
        }
        SupportVideoCapturer screenCapturer = new CustomScreenCapturer(mediaProjectionData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                AppLogger.logConnectionError("Error user revoked permission to capture the screen.");
            }
        });

        screenCapturer.setHiddenViews(hiddenViews);
        return screenCapturer;
    }

    @Override
    public void startCaptureTiles(@NotNull ScreenConfig screenConfig, @NotNull CapturerProviderListener captureCallback, @NotNull TilesCapturerCallback tilesCallback, List<WeakReference<View>> hiddenViews) {
        CaptureManagerDefaults.startCaptureTiles(this, screenConfig, captureCallback, tilesCallback, hiddenViews);
    }

    /**
     * stopCapture disposes the old client and reports onCaptureStopped before the new client is
     * built, and failed is cleared so the guarded methods work again. reconnectAttempts is not
     * reset here, so the retry limit spans restarts.
     */
    private void restartStreaming(ScreenConfig screenConfig, @Nullable PeerConfig peerConfig,  List<WeakReference<View>> hiddenViews) {
        AppLogger.logConnection("Trying to restart WebRtc connection");
        stopCapture();

        if (peerConfig != null) {
            peerConnectionClient = new PeerConnectionClient(this);
            peerConnectionClient.createPeerConnectionFactory();
            failed = false;
            startScreenShare(screenConfig, peerConfig, hiddenViews);
        }
        else {
            captureCallback.onCaptureStartFailed("error: empty peer config");
        }
    }

    private void startScreenShare(ScreenConfig screenConfig, @Nullable PeerConfig peerConfig, List<WeakReference<View>> hiddenViews) {
        if (peerConfig == null) {
            AppLogger.logConnectionError("Error starting WebRtc connection: Empty PeerConfig ");
            captureCallback.onCaptureStartFailed("error: empty peer config");
            return;
        }

        AppLogger.logConnection("WebRtcCaptureManager starting capture");

        screenCapturer = createScreenCapturer(hiddenViews);
        if (screenCapturer == null) {
            AppLogger.logConnectionError("Error starting WebRtc connection:: Failed to create ScreenCapturer ");
            captureCallback.onCaptureStartFailed("error: screen capture failed");
            return;
        }

        AppLogger.logConnection("Screen capturer created");
        // The capturer must reach the client before connect, because connect's queued task starts
        // it.
        peerConnectionClient.setVideoCapturer(screenCapturer);
        // Armed before dialing so the window covers the offer, the answer and ICE; a restart or
        // stop cancels it first.
        trackWebRtcConnectionTimeout(new TimerTask() {
            @Override
            public void run() {
                if (connectionState == PeerConnection.IceConnectionState.CONNECTED) {
                    return;
                }
                AppLogger.logConnectionError("WebRtc connection timeout reached");
                // Runs on the Timer thread. Only a connection still in CHECKING is retried, and at
                // most twice: attempts 0 and 1 restart, and the third timeout fails. A connection
                // already CONNECTED is left alone; any other state, e.g. NEW or FAILED, ends the session.
                if (connectionState == PeerConnection.IceConnectionState.CHECKING && reconnectAttempts < 2) {
                    restartStreaming(screenConfig, peerConfig, hiddenViews);
                }
                else {
                    if (peerConnectionClient != null) {
                        peerConnectionClient.closePeer();
                        peerConnectionClient.dispose();
                        peerConnectionClient = null;
                        failed = true;
                    }

                    if (captureCallback != null) {
                        captureCallback.onCaptureStartFailed("error: ice connection timeout");
                    }
                }

                // Incremented after a restart has armed its new timer, so the next timeout sees
                // the raised count.
                reconnectAttempts++;
            }
        });
        peerConnectionClient.connect(peerConfig, screenConfig);
    }

    @Override
    public void takeScreenShot(@NotNull ScreenConfig screenConfig, @NotNull ScreenShotCallback callback) {
        // Requires a started capture: screenCapturer is null before startScreenShare succeeds and
        // after stopCapture.
        screenCapturer.takeScreenShot(screenConfig, callback);
    }

    @Override
    public void pauseCapture() {
        if (peerConnectionClient == null || failed) {
            return;
        }
        peerConnectionClient.pauseCapture();
    }

    @Override
    public void resumeCapture() {
        if (peerConnectionClient == null || failed) {
            return;
        }
        peerConnectionClient.resumeCapture();
    }

    @Override
    public void updateScreenConfiguration(ScreenConfig screenConfig) {
        if (peerConnectionClient == null || failed) return;
        peerConnectionClient.reconfigure(screenConfig);
    }

    @Override
    public void setImageToStream(Bitmap bitmap) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopCapture() {
        // A stopped capture must not report the connection timeout of its last start.
        terminateTimeoutTimer();
        try {
            // A NullPointerException here means the client was already disposed, e.g. by a final
            // timeout, and it is only printed.
            peerConnectionClient.stopStreaming();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            // Client teardown depends on a capturer existing. If capture never started, the client
            // stays alive and failed stays false.
            if (screenCapturer != null) {
                screenCapturer.stopCapture();
                screenCapturer.dispose();
                screenCapturer = null;
                peerConnectionClient.dispose();
                peerConnectionClient = null;
                failed = true;
            }
        } catch (InterruptedException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            // Reported even when stopping throws; it needs the captureCallback stored by
            // startCaptureWebRtc.
            captureCallback.onCaptureStopped();
        }
    }

    /**
     * Forwarded to the client's queue, where it is dropped if no peer exists.
     */
    public void setRemoteSdpAnswer(SdpAnswer sdpAnswer) {
        AppLogger.logConnection("SdpAnswer received. Setting");
        peerConnectionClient.setRemoteSdpAnswer(sdpAnswer);
    }

    @Override
    public void startCaptureWebRtc(@NotNull ScreenConfig screenConfig,
                                   @NotNull CapturerProviderListener captureCallback,
                                   @Nullable PeerConfig peerConfig, @NotNull WebRtcCapturerCallback webRtcCallback, List<WeakReference<View>> hiddenViews) {
        // Stored before starting because startScreenShare may report a failure synchronously.
        this.captureCallback = captureCallback;
        this.webRtcCallback = webRtcCallback;
        startScreenShare(screenConfig, peerConfig, hiddenViews);
    }

    /**
     * Shares its lock with trackWebRtcConnectionTimeout, so cancelling and replacing the timer do
     * not interleave between the Timer thread and callers.
     */
    private synchronized void terminateTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Replaces any pending timeout. Each Timer runs its own thread, which cancel in
     * terminateTimeoutTimer ends.
     */
    private synchronized void trackWebRtcConnectionTimeout(TimerTask timerTask) {
        terminateTimeoutTimer();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(timerTask, WEBRTC_CONNECTION_TIMEOUT);
    }

    @Override
    public void onIceCandidatesReady(ArrayList<JSONObject> iceCandidates) {
        this.iceCandidates = iceCandidates;
    }

    @Override
    public void onPeerStatusChanged(Peer peer) {
        PeerConnection.IceConnectionState peerState = peer.getStatus();
        AppLogger.logConnection("IceConnection changed to {0}", peerState.toString());
        // Stored first so the timeout task sees the newest state. States other than the three
        // cases below only update this field.
        this.connectionState = peerState;
        switch(peerState) {
            case CONNECTED: {
                // A connection resets the retry count and stops the pending timeout.
                reconnectAttempts = 0;
                terminateTimeoutTimer();
                if (captureCallback != null) {
                    captureCallback.onCaptureStarted();
                }
                break;
            }
            // Nothing is torn down here; the pending timeout handles this state.
            case FAILED: {
                if (captureCallback != null) {
                    captureCallback.onCaptureStartFailed("error: ice connection failed");
                }
                break;
            }

            case DISCONNECTED: {
                // Clearing the peer lets a later connect dial again. The lost connection is
                // reported like a failed one.
                if (peerConnectionClient != null) {
                    peerConnectionClient.closePeer();
                }
                if (captureCallback != null) {
                    captureCallback.onCaptureStartFailed("error: ice connection lost");
                }
                break;
            }
        }
    }

    @Override
    public void onSdpOfferReady(String sdpOfferJson) {
        AppLogger.logConnection("SdpOffer created");
        // Candidates collected so far travel with the offer. Clearing them keeps them out of the
        // next dial's offer.
        webRtcCallback.onSdpOfferReady(sdpOfferJson, iceCandidates);
        iceCandidates = null;
    }
}
