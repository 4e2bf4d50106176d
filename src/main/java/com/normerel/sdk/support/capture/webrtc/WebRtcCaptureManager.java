/*
 * Streams the device screen over a WebRTC peer connection and tells a caller whether the
 * connection came up. startStreaming stores the caller's callback and posts startScreenShare to
 * the main thread. That method builds a screen capturer from the media-projection permission
 * result, hands it to a PeerConnectionClient, arms a 30-second timeout and connects with the
 * meeting's peer config. The client reports back through the listener methods: gathered ICE
 * candidates are held until the SDP offer has been emitted, and ICE state changes settle the
 * callback. Signalling events arrive through a WebRtcApiCallback on SupportAPI, and mFailed turns
 * late events into no-ops once the client is torn down.
 */
package com.normerel.sdk.support.capture.webrtc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.normerel.sdk.draw.callback.ScreenshotCallback;
import com.normerel.sdk.network.api.SupportAPI;
import com.normerel.sdk.network.api.callback.StartScreenShareCallback;
import com.normerel.sdk.network.api.callback.WebRtcApiCallback;
import com.normerel.sdk.network.socket.dto.PeerConfig;
import com.normerel.sdk.support.capture.CaptureManager;
import com.normerel.sdk.support.capture.webrtc.callbacks.StreamQualityUpdateCallback;
import com.normerel.sdk.support.capture.webrtc.callbacks.WebRtcConnectionListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.VideoCapturer;

public class WebRtcCaptureManager implements CaptureManager, WebRtcConnectionListener {
    private VideoCapturer mScreenCapturer;
    private final Intent mMediaProjectionPermissionResultData;
    /**
     * createScreenCapturer builds a capturer only when this code is RESULT_OK and the data intent
     * is non-null.
     */
    private final int mMediaProjectionPermissionResultCode;

    /**
     * Latest ICE state from the client; the timeout task reads it to choose between restarting and
     * giving up.
     */
    private PeerConnection.IceConnectionState mConnectionState;
    private PeerConnectionClient mPeerConnectionClient;
    /**
     * Set true once the client has been released. It is read by signalling callbacks and stream
     * controls and also written from the java.util.Timer background thread, hence volatile.
     */
    private volatile boolean mFailed;
    /**
     * Locally gathered candidates, held until the presenter offer has been emitted, then sent and
     * cleared.
     */
    private ArrayList<JSONObject> mIceCandidates;

    private SupportAPI mSupportAPI;
    private StartScreenShareCallback mStartScreenShareCallback;
    private Timer mTimeoutTimer;
    /**
     * Counts timeouts since the last CONNECTED state, which resets it to 0.
     */
    private volatile int mReconnectAttempts;
    /**
     * Milliseconds.
     */
    private final long WEBRTC_CONNECTION_TIMEOUT = 30000;


    public WebRtcCaptureManager(int mediaProjectionPermissionResultCode, Intent mediaProjectionPermissionResultData, SupportAPI api) {
        this.mMediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mMediaProjectionPermissionResultCode = mediaProjectionPermissionResultCode;
        this.mSupportAPI = api;
        mConnectionState = PeerConnection.IceConnectionState.NEW;
        mReconnectAttempts = 0;
        // The client gets this manager as its listener, so its events come back through the
        // listener methods below.
        mPeerConnectionClient = new PeerConnectionClient(this);
        mFailed = false;
        setApiCallbacks();
        mPeerConnectionClient.createPeerConnectionFactory();
    }

    @TargetApi(21)
    private VideoCapturer createScreenCapturer() {
        Log.d("Session_connect", "3.3 Creating ScreenCapturer");
        // For example, a cancelled permission dialog gives RESULT_CANCELED, which returns null
        // here, and startScreenShare then reports "Screen capturer unavailable".
        if (mMediaProjectionPermissionResultCode != Activity.RESULT_OK
                || mMediaProjectionPermissionResultData == null) {
            Log.d("Session_connect", "3.4 User didn't give permission to capture the screen.");
            return null;
        }
        // onStop only logs; it does not clear mScreenCapturer.
        return new CustomScreenCapturer(mMediaProjectionPermissionResultData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Log.d("Session_connect", "3.4 User revoked permission to capture the screen.");
            }
        });
    }

    private void setApiCallbacks() {
        mSupportAPI.setWebRtcApiCallback(new WebRtcApiCallback() {
            @Override
            public void onIceCandidateReceived(JSONObject iceCandidate) {
                // After teardown, remote candidates and answers are dropped instead of reaching a
                // released or null client.
                if (mFailed) return;
                Log.d("Session_connect", "WebRtcCaptureManager ApiCallback: event IceCandidateReceived");
                mPeerConnectionClient.addRemoteIceCandidate(iceCandidate);
            }

            @Override
            public void onPresenterResponse(JSONObject presenterResponse) {
                if (mFailed) return;
                Log.d("Session_connect", "3.17.1 WebRtcCaptureManager ApiCallback: event PresenterResponse");
                // Only an accepted response carries the remote SDP; any other value is ignored.
                if (presenterResponse.optString("response").equals("accepted")) {
                    Log.d("Session_connect", "3.18 PresenterResponse set");
                    mPeerConnectionClient.setRemoteSdp(presenterResponse);
                }
            }

            @Override
            public void onSocketConnected() {
                Log.d("Session_connect", "WebRtcCaptureManager ApiCallback: event SocketConnected");
            }

            @Override
            public void onSocketDisconnected() {
                Log.d("Session_connect", "WebRtcCaptureManager ApiCallback: event SocketDisconnected");
                stopStreaming();
                // stopStreaming unregisters the callback, so it is registered again here so that
                // later events such as onShouldReconnect still reach this manager.
                setApiCallbacks();
            }

            @Override
            public void onShouldReconnect() {
                Log.d("Session_connect", "WebRtcCaptureManager ApiCallback: event ShouldReconnect");
                restartStreaming();
            }
        });
    }

    private void startScreenShare() {
        Log.d("Session_connect", "3.2 WebRtcConnectionCaptureManager starting capture");
        // After stopStreaming or a timeout teardown the field is null, and a new capturer is built
        // from the same permission result.
        if (mScreenCapturer == null) {
            mScreenCapturer = createScreenCapturer();
        }
        if (mScreenCapturer == null || mPeerConnectionClient == null) {
            Log.d("Session_connect", "3.5 PeerConnectionClient connecting error: Null ScreenCapturer ");
            if (mStartScreenShareCallback != null)
                mStartScreenShareCallback.onFailure("Screen capturer unavailable");
            return;
        }
        Log.d("Session_connect", "3.4 ScreenCapturer created");
        mPeerConnectionClient.setVideoCapturer(mScreenCapturer);
        PeerConfig peerConfig = mSupportAPI.getMeetingConfig().getPeerConfig();
        if (peerConfig == null) {
            Log.d("Session_connect", "3.5 PeerConnectionClient connecting error: Empty PeerConfig ");
            if (mStartScreenShareCallback != null)
                mStartScreenShareCallback.onFailure("Empty peer config");
            return;
        }
        // The timer is armed before connect, so signalling counts toward the 30 seconds; a
        // CONNECTED state cancels it.
        trackWebRtcConnectionTimeout(new TimerTask() {
            @Override
            public void run() {
                Log.d("Session_connect", "WebRtc connection timeout reached");
                // Worked example: the first timeout while CHECKING with 0 attempts restarts and
                // the count becomes 1; the second restarts again and it becomes 2; the third tears
                // everything down. Any state other than CHECKING, such as NEW or FAILED, tears
                // down at once.
                if (mConnectionState == PeerConnection.IceConnectionState.CHECKING && mReconnectAttempts < 2) {
                    restartStreaming();
                } else {
                    // The capturer is stopped before the client releases the texture helper it
                    // feeds.
                    if (mScreenCapturer != null) {
                        try {
                            mScreenCapturer.stopCapture();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mScreenCapturer.dispose();
                        mScreenCapturer = null;
                    }
                    if (mPeerConnectionClient != null) {
                        mPeerConnectionClient.closePeer();
                        mPeerConnectionClient.release();
                        mPeerConnectionClient = null;
                        // mFailed is set only when a client existed to release.
                        mFailed = true;
                    }
                    if (mStartScreenShareCallback != null)
                        mStartScreenShareCallback.onFailure("Connection timeout");
                }
                // Counted after restartStreaming, which neither resets nor reads the count itself.
                mReconnectAttempts++;
            }
        });
        mPeerConnectionClient.connect(peerConfig);
    }

    /**
     * Synchronized with trackWebRtcConnectionTimeout, so cancelling from listener callbacks and
     * replacing the timer do not interleave.
     */
    private synchronized void terminateTimeoutTimer() {
        if (mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
            mTimeoutTimer = null;
        }
    }

    private synchronized void trackWebRtcConnectionTimeout(TimerTask task) {
        // Cancelling the old timer first leaves at most one timeout pending and ends the old
        // timer's thread.
        terminateTimeoutTimer();
        mTimeoutTimer = new Timer();
        mTimeoutTimer.schedule(task, WEBRTC_CONNECTION_TIMEOUT);
    }

    @Override
    public void getNewImage(ScreenshotCallback callback) {
        // Screenshots come only from a CustomScreenCapturer; with any other capturer, or none, the
        // callback is never invoked.
        if (mScreenCapturer instanceof CustomScreenCapturer)
            ((CustomScreenCapturer) mScreenCapturer).takeScreenshot(callback);
    }

    @Override
    public void onIceCandidatesReady(ArrayList<JSONObject> iceCandidates) {
        // Stored rather than sent, because candidates must follow the offer; onPresenterOfferReady
        // sends them.
        mIceCandidates = iceCandidates;
    }

    @Override
    public void onPeerStatusChanged(Peer peer) {
        PeerConnection.IceConnectionState state = peer.getStatus();
        // Stored before the switch so the timeout task sees the newest state.
        mConnectionState = state;
        switch (state) {
            case CHECKING:
                Log.d("Session_connect", "3.19 IceConnection changed to " + state.toString());
                break;
            case CONNECTED:
                // The callback is one-shot: it is nulled after success, so later reconnects do not
                // report through it again.
                mReconnectAttempts = 0;
                terminateTimeoutTimer();
                if (mStartScreenShareCallback != null) {
                    mStartScreenShareCallback.onSuccess();
                    mStartScreenShareCallback = null;
                }
                Log.d("Session_connect", "3.20 IceConnection changed to " + state.toString());
                break;
            case COMPLETED:
                Log.d("Session_connect", "3.21 IceConnection changed to " + state.toString());
                break;
            case DISCONNECTED:
                Log.d("Session_connect", "3.22 IceConnection changed to " + state.toString());
                // Closes the peer but keeps the client and leaves mFailed unchanged.
                if (mPeerConnectionClient != null) {
                    mPeerConnectionClient.closePeer();
                }
                break;
            case FAILED:
                // If the timeout is still armed, it later finds a state other than CHECKING and
                // tears down; since the callback was nulled here, no second failure is reported.
                if (mStartScreenShareCallback != null) {
                    mStartScreenShareCallback.onFailure("IceConnection establishment failed");
                    mStartScreenShareCallback = null;
                }
                Log.d("Session_connect", "3.23 IceConnection changed to " + state.toString());
                break;
        }
        Log.d("Session_connect", "Socket is connected - " + mSupportAPI.isSocketConnected());
    }

    @Override
    public void onPresenterOfferReady(Peer peer, String presenterOffer) {
        Log.d("Session_connect", "3.13.2 SDP offer create success WebRtcConnectionListener callback");
        mSupportAPI.emitPresenterOffer(presenterOffer, (state) -> {
            // Candidates are emitted only from the offer's emit callback, so the remote side
            // receives the offer before them.
            mSupportAPI.emitIceCandidates(mIceCandidates);
            mIceCandidates = null;
        });
    }


    @Override
    public void pauseStreaming() {
        // Ignored after teardown, when the client is null or mFailed is set.
        if (mPeerConnectionClient != null && !mFailed)
            mPeerConnectionClient.stopVideoCapture();
    }

    @Override
    public void resumeStreaming() {
        if (mPeerConnectionClient != null && !mFailed)
            mPeerConnectionClient.resumeVideoCapture();
    }

    public void triggerStreamQualityUpdate(StreamQualityUpdateCallback callback) {
        if (mPeerConnectionClient != null && !mFailed)
            mPeerConnectionClient.updateStreamQuality(callback);
    }

    @Override
    public void setStreamImage(Bitmap image) {
        // This manager streams from the screen capturer, not from supplied bitmaps.
        throw new UnsupportedOperationException();
    }

    @Override
    public void startStreaming(StartScreenShareCallback callback) {
        // Stored before posting, so failures inside startScreenShare reach this callback.
        mStartScreenShareCallback = callback;
        // startScreenShare runs on the main looper whatever thread calls this.
        new Handler(Looper.getMainLooper()).post(this::startScreenShare);
    }

    public void restartStreaming() {
        // Rebuilds from scratch: tear down, re-register signalling, new client and factory, clear
        // mFailed, then start. The stored callback is reused, so after an earlier success it is
        // null and the restart outcome is not reported.
        stopStreaming();
        setApiCallbacks();
        mPeerConnectionClient = new PeerConnectionClient(this);
        mPeerConnectionClient.createPeerConnectionFactory();
        mFailed = false;
        startScreenShare();
    }

    @Override
    public void stopStreaming() {
        // Each step has its own try, so a null client or API still lets the later teardown steps
        // run.
        try {
            mPeerConnectionClient.pausePeer();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        try {
            mSupportAPI.sendIceConnectionStopCommand();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        try {
            // From here on, signalling events no longer reach this manager until a caller
            // re-registers.
            mSupportAPI.setWebRtcApiCallback(null);
            // The client is released and mFailed set whether or not a capturer existed.
            if (mScreenCapturer != null) {
                // If stopCapture throws InterruptedException, the release and the mFailed update
                // below are skipped.
                mScreenCapturer.stopCapture();
                mScreenCapturer.dispose();
                mScreenCapturer = null;
            }
            mPeerConnectionClient.release();
            mPeerConnectionClient = null;
            mFailed = true;
        } catch (InterruptedException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
