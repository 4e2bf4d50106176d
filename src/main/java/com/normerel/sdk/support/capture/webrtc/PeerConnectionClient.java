/*
 * Runs one WebRTC video publishing session: it initializes WebRTC globally, builds a
 * PeerConnectionFactory with H264 encoder and decoder factories, creates a single Peer, attaches a
 * local video track fed by an external VideoCapturer, and asks for an offer. Nearly all work is
 * queued on a single-thread executor, so tasks run one at a time in call order and the factory,
 * peer, track and capture fields are touched from that thread. setVideoCapturer and the
 * isTerminating flag set in release are the exceptions, since they are written on the caller's
 * thread. The expected order is: construct, createPeerConnectionFactory, setVideoCapturer,
 * connect, then setRemoteSdp and addRemoteIceCandidate as signaling arrives, and release last.
 */
package com.normerel.sdk.support.capture.webrtc;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import com.normerel.sdk.network.socket.dto.PeerConfig;
import com.normerel.sdk.support.SupportHelperInternal;
import com.normerel.sdk.support.capture.webrtc.callbacks.StreamQualityUpdateCallback;
import com.normerel.sdk.support.capture.webrtc.callbacks.WebRtcConnectionListener;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class PeerConnectionClient {

    private final String TAG = "LOG_WEBRTC " + PeerConnectionClient.class.getSimpleName();

    /**
     * Returned by isHwAccelerationAvailable when no hardware encoder and decoder pair was found;
     * the other results are 100 for AVC/MPEG4 and 101 for VP8.
     */
    public static final int NO_HW_ACCELERATION = 102;

    private final String VIDEO_TRACK_ID = "NormeRelVideo";
    private final String AUDIO_TRACK_ID = "NormeRelAudio";

    private final boolean PREFER_ISAC = false;
    private final boolean ENABLE_H264_HIGH_PROFILE = false;

    private boolean isError;
    /**
     * Set synchronously by release; most queued tasks check it and return, so work queued before
     * release but run after it does nothing.
     */
    private boolean isTerminating = false;

    private PeerConnectionFactory mPeerConnectionFactory;
    /**
     * Upper frame rate, reached only when updateVideoConstraints computes a multiplier of 1.0.
     */
    private final int MAX_FPS = 15;
    private EglBase mEglBase;

    private MediaConstraints sdpMediaConstraints;

    /**
     * Every public method checks isShutdown before queueing, so once release's final task has shut
     * the executor down, later calls are silently dropped.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Peer mPeer;

    /**
     * Stays at NO_HW_ACCELERATION until the factory task has run, and connect copies whatever
     * value is here into the PeerConfig.
     */
    private int mHwAccelerationAvailable = NO_HW_ACCELERATION;
    /**
     * Width, height and frame rate are recomputed by updateVideoConstraints before each capture
     * start or format change.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoFps;

    private WebRtcConnectionListener mWebRtcConnectionListener;
    private VideoCapturer mVideoCapturer;
    private VideoTrack mLocalVideoTrack;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private VideoSource mVideoSource;

    /**
     * Queuing the one-time global WebRTC initialization here puts it ahead of any factory-creation
     * task queued by createPeerConnectionFactory.
     */
    PeerConnectionClient(WebRtcConnectionListener listener) {
        this.mWebRtcConnectionListener = listener;
        // The single EGL context is shared by the encoder factory, the decoder factory and the
        // SurfaceTextureHelper.
        mEglBase = EglBase.create();

        if (!executor.isShutdown()) {
            executor.execute(this::initPeerConnectionFactory);
        }
    }

    /**
     * Creates a new PeerConnectionFactory instance
     */
    void createPeerConnectionFactory() {
        // This check only sees a factory that the executor has already built.
        if (mPeerConnectionFactory != null) {
            throw new IllegalStateException("PeerConnectionFactory has already been constructed");
        }

        if (!executor.isShutdown()) {
            executor.execute(this::createPeerConnectionFactoryInternal);
        }
    }

    /**
     * Initialize internal PeerConnectionFactory class
     */
    private void initPeerConnectionFactory() {
        // If release ran first, the process-wide initialization is skipped.
        if (isTerminating) return;

        Log.d(TAG, "Initialize PeerConnectionFactory");

        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(SupportHelperInternal.getInstance().getApplicationContext())
                        .setEnableInternalTracer(true)
                        .createInitializationOptions();

        // Must complete before any factory is built; because this task is queued in the
        // constructor, it always runs ahead of createPeerConnectionFactoryInternal.
        PeerConnectionFactory.initialize(initializationOptions);
    }

    /**
     * Creates new PeerConnectionFactory instance.
     */
    private void createPeerConnectionFactoryInternal() {
        if (isTerminating) {
            return;
        }

        isError = false;

        Log.d(TAG, "Creating PeerConnectionFactory");

        // Tracing output goes to a file at the root of external storage; release stops the capture
        // and shuts the tracer down.
        PeerConnectionFactory.startInternalTracingCapture(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "webrtc-trace.txt");

        // Probed once per factory and stored so that connect can pass the result into the
        // PeerConfig.
        mHwAccelerationAvailable = isHwAccelerationAvailable();
        H264VideoEncoderFactory encoderFactory = new H264VideoEncoderFactory(
                mEglBase.getEglBaseContext(),
                false,
                false);

        H264VideoDecoderFactory decoderFactory = new H264VideoDecoderFactory(mEglBase.getEglBaseContext());

        mPeerConnectionFactory = PeerConnectionFactory
                .builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();

        Log.d(TAG, "Peer connection factory created.");
    }

    /**
     * Because the executor runs tasks in order, this task sees the factory if
     * createPeerConnectionFactory was called earlier. A capturer must already be set, since
     * createVideoTrack dereferences it. A second connect while a Peer exists only logs.
     */
    void connect(final PeerConfig config) {
        if (!executor.isShutdown()) {
            executor.execute(() -> {
                if (isTerminating) {
                    return;
                }

                Log.d("Session_connect", "3.5 PeerConnectionClient connecting");
                if (mPeer == null) {
                    config.setHwAccelerationAvailable(mHwAccelerationAvailable);
                    mPeer = new Peer(mPeerConnectionFactory, config, mWebRtcConnectionListener);

                    // Also fills videoWidth, videoHeight and videoFps, which createVideoTrack
                    // needs for startCapture, so it must run before the track is built.
                    createMediaConstraintsInternal();

                    // After closePeer clears mPeer, a later connect builds a new Peer but reuses
                    // this track and its running capture.
                    if (mLocalVideoTrack == null) {
                        mLocalVideoTrack = createVideoTrack();
                    }

                    Log.d("Session_connect", "3.11 LocalVideoTrack added to Peer");
                    mPeer.addVideoTrack(mLocalVideoTrack);

                    // The Peer is passed as the SDP observer, so the offer's outcome is handled
                    // inside Peer.
                    createPresenterOffer();
                } else
                    Log.d("Session_connect", "3.5 PeerConnectionClient connecting error: Duplicate dial");
            });
        }
    }

    void release() {
        // Set before anything is queued so that pending tasks which check the flag stop doing
        // work.
        isTerminating = true;

        // The close is queued ahead of the teardown task, so the peer closes before the factory
        // that created it is disposed.
        closePeer();

        if (!executor.isShutdown()) {
            executor.execute(() -> {
                PeerConnectionFactory.stopInternalTracingCapture();

                // The capturer belongs to WebRtcCaptureManager, which stops and disposes it before
                // release, so the texture helper it fed can be disposed here.
                if (mLocalVideoTrack != null) {
                    mLocalVideoTrack.dispose();
                    mLocalVideoTrack = null;
                }

                if (mVideoSource != null) {
                    mVideoSource.dispose();
                    mVideoSource = null;
                }

                if (mSurfaceTextureHelper != null) {
                    mSurfaceTextureHelper.dispose();
                    mSurfaceTextureHelper = null;
                }

                try {
                    if (mEglBase != null) {
                        mEglBase.release();
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                if (mPeerConnectionFactory != null) {
                    mPeerConnectionFactory.dispose();
                    mPeerConnectionFactory = null;
                }
                PeerConnectionFactory.stopInternalTracingCapture();
                PeerConnectionFactory.shutdownInternalTracer();
                // Shutting down inside the task lets tasks queued before it finish. Tasks queued
                // after it but before it runs still execute.
                executor.shutdown();
            });
        }
    }

    /**
     * Stops frames but keeps the track and source; resumeVideoCapture restarts the capture. There
     * is no isTerminating check here.
     */
    void stopVideoCapture() {
        if (!executor.isShutdown()) {
            executor.execute(() -> {
                if (mVideoCapturer != null) {
                    try {
                        mVideoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    void resumeVideoCapture() {
        if (!executor.isShutdown()) {
            executor.execute(() -> {
                if (isTerminating) return;
                if (mVideoCapturer != null) {
                    // Recomputed from the current stream setting, so a changed quality level takes
                    // effect on resume.
                    updateVideoConstraints();
                    mVideoCapturer.startCapture(videoWidth, videoHeight, videoFps);
                }
            });
        }
    }

    /**
     * Runs even after release has been called, because it does not check isTerminating.
     */
    void pausePeer() {
        if (!executor.isShutdown()) {
            executor.execute(() -> {
                if (mPeer != null) {
                    mPeer.pause();
                }
            });
        }
    }

    /**
     * Assigned immediately rather than queued; it has to happen before connect's task reaches
     * createVideoTrack.
     */
    void setVideoCapturer(VideoCapturer videoCapturer) {
        this.mVideoCapturer = videoCapturer;
    }

    void closePeer() {
        if (!executor.isShutdown()) {
            executor.execute(() -> {
                if (mPeer != null) {
                    mPeer.close();
                    // Clearing the field is what allows a later connect to create a fresh Peer.
                    mPeer = null;
                }
            });
        }
    }

    /**
     * Expects {"sdpAnswer":{"type":..., "sdp":...}}. A missing sdpAnswer or a missing peer makes
     * this a no-op. A missing type or sdp raises a JSONException, which is printed.
     */
    void setRemoteSdp(JSONObject data) {
        if (!executor.isShutdown()) {
            executor.execute(() -> {
                try {
                    if (isTerminating) return;

                    Log.d(TAG, "Setting Remote SDP");

                    JSONObject sessionDescription = data.optJSONObject("sdpAnswer");
                    if (sessionDescription == null || mPeer == null) return;
                    SessionDescription sdp = new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm(sessionDescription.getString("type")),
                            sessionDescription.getString("sdp"));
                    mPeer.getPeerConnection().setRemoteDescription(mPeer, sdp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    }


    /**
     * Expects {"candidate":{"sdpMid":..., "sdpMLineIndex":..., "candidate":...}}. A missing
     * "candidate" key throws before the peer check.
     */
    void addRemoteIceCandidate(JSONObject data) {
        if (!executor.isShutdown()) {
            executor.execute(() -> {
                try {
                    if (isTerminating) return;

                    Log.d(TAG, "Adding IceCandidate");

                    JSONObject iceCandidate = data.getJSONObject("candidate");
                    if (mPeer == null) return;
                    PeerConnection peerConnection = mPeer.getPeerConnection();
                    // Candidates that arrive before the remote description is set are dropped, not
                    // buffered.
                    if (peerConnection.getRemoteDescription() != null) {
                        peerConnection.addIceCandidate(new IceCandidate(
                                iceCandidate.getString("sdpMid"),
                                iceCandidate.getInt("sdpMLineIndex"),
                                iceCandidate.getString("candidate")));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Changes the format of a capture that is already running and then reports the new size. The
     * callback is not invoked when no capturer is set.
     */
    void updateStreamQuality(StreamQualityUpdateCallback callback) {
        if (!executor.isShutdown()) {
            executor.execute(() -> {
                if (mVideoCapturer != null) {
                    updateVideoConstraints();
                    mVideoCapturer.changeCaptureFormat(videoWidth, videoHeight, videoFps);
                    callback.onStreamQualityUpdate(videoWidth, videoHeight);
                }
            });
        }
    }

    /**
     * Called only from connect's task, so the IllegalStateException propagates out of that
     * executor task.
     */
    private void createPresenterOffer() {
        Log.d("Session_connect", "3.12 Creating Offer");

        if (mPeer == null) {
            Log.d("Session_connect", "3.13 Creating Offer error: Peer wasn't initialized");
            throw new IllegalStateException("Peer wasn't initialized");
        }

        mPeer.getPeerConnection().createOffer(mPeer, sdpMediaConstraints);
    }

    private void createMediaConstraintsInternal() {
        Log.d("Session_connect", "3.9 Creating MediaConstraints internal");

        updateVideoConstraints();

        Log.d("Session_connect", "3.10 VideoConstraints updated: "
                + videoWidth + "x" + videoHeight + "@" + videoFps);


        sdpMediaConstraints = new MediaConstraints();

        // The offer asks to receive both audio and video, although only a video track is added in
        // connect.
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    }

    /**
     * Requires both the factory and mVideoCapturer to be non-null. The helper and source are kept
     * in fields so that release can dispose them. Capture starts before the track is created,
     * using the size set by updateVideoConstraints.
     */
    private VideoTrack createVideoTrack() {
        Context context = SupportHelperInternal.getInstance().getApplicationContext();

        SurfaceTextureHelper surfaceTextureHelper =
                SurfaceTextureHelper.create("NormeRelCaptureThread", mEglBase.getEglBaseContext());
        // isScreencast from the capturer is passed to the source when it is created.
        VideoSource videoSource =
                mPeerConnectionFactory.createVideoSource(mVideoCapturer.isScreencast());
        mSurfaceTextureHelper = surfaceTextureHelper;
        mVideoSource = videoSource;

        mVideoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
        mVideoCapturer.startCapture(videoWidth, videoHeight, videoFps);

        VideoTrack track =
                mPeerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        track.setEnabled(true);
        return track;
    }


    /**
     * Builds an audio track from a source with empty constraints.
     */
    private AudioTrack createAudioTrack() {
        MediaConstraints mediaConstraints = new MediaConstraints();

        AudioSource audioSource = mPeerConnectionFactory.createAudioSource(mediaConstraints);

        AudioTrack track = mPeerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        track.setEnabled(true);

        return track;
    }


    /**
     * Scans every codec and skips those whose name contains "OMX.google". MPEG4 support counts the
     * same as AVC, and the encoder and decoder may be different codecs. For example, a hardware
     * AVC encoder alone plus a VP8 encoder and decoder gives 101.
     */
    private int isHwAccelerationAvailable() {
        int codecCount = MediaCodecList.getCodecCount();
        boolean avcHwCodecEncoderFound = false;
        boolean avcHwCodecDecoderFound = false;
        boolean vp8HwCodecEncoderFound = false;
        boolean vp8HwCodecDecoderFound = false;

        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

            //Filter out google codecs
            String codecName = info.getName();
            if (codecName.contains("OMX.google")) {
                continue;
            }

            boolean isEncoder = info.isEncoder();
            String[] supportedTypes = info.getSupportedTypes();

            for (String type : supportedTypes) {
                if (type.equals(MediaFormat.MIMETYPE_VIDEO_MPEG4)
                        || type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {

                    if (isEncoder) {
                        avcHwCodecEncoderFound = true;
                    } else {
                        avcHwCodecDecoderFound = true;
                    }

                    String message = "Codec " + codecName + " SupportsType " + type + " isEncoder " + isEncoder;
                    Log.d(TAG, message);
                }

                if (type.equals("video/x-vnd.on2.vp8")) {
                    if (isEncoder) {
                        vp8HwCodecEncoderFound = true;
                    } else {
                        vp8HwCodecDecoderFound = true;
                    }

                    String message = "Codec " + codecName + " SupportsType " + type + " isEncoder " + isEncoder;
                    Log.d(TAG, message);
                }
            }
        }

        // AVC takes priority: if both the AVC and VP8 pairs are present, 100 is returned.
        if (avcHwCodecEncoderFound && avcHwCodecDecoderFound) {
            return 100;
        } else if (vp8HwCodecEncoderFound && vp8HwCodecDecoderFound) {
            return 101;
        } else {
            return NO_HW_ACCELERATION;
        }
    }

    /**
     * The multiplier is (setting + 1) / 5.0. Setting 1 gives 0.4, so a 1080x2340 display captures
     * at 432x936 and 6 fps; setting 4 gives 1.0, which is full size at 15 fps.
     */
    private void updateVideoConstraints() {
        WindowManager windowManager =
                (WindowManager) SupportHelperInternal.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Point realSize = new Point();

        // Without a WindowManager, realSize stays 0x0, so width and height come out as 0.
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getRealSize(realSize);
        }

        double multiplier = (SupportHelperInternal.getInstance().getMeetingConfig().getStreamSettings().getSettingNumber() + 1) / 5.0;

        // The int casts truncate, so any fractional frame rate or pixel count is dropped.
        videoFps = (int) (multiplier * MAX_FPS);
        videoWidth = (int) (realSize.x * multiplier);
        videoHeight = (int) (realSize.y * multiplier);

        Log.d(TAG, "Capturing format: " + videoWidth + "x" + videoHeight + "@" + videoFps);
    }

}
