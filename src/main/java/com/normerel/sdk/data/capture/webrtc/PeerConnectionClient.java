/*
 * Streams a captured screen over one WebRTC session, with all WebRTC work queued on a
 * single-threaded executor so that factory setup, dialing, capture control and teardown run one at
 * a time and in call order. The constructor queues the global WebRTC initialization, and
 * createPeerConnectionFactory queues the factory build. connect then builds a Peer, starts the
 * capturer into a new video track and asks for an SDP offer, and setRemoteSdpAnswer completes the
 * exchange. A capturer must be set before connect. dispose queues teardown after closing the peer
 * and finally shuts the executor down, after which the queueing methods return at once.
 */
package com.normerel.sdk.data.capture.webrtc;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Environment;
import android.util.Log;

import com.normerel.sdk.context.ContextManager;
import com.normerel.sdk.data.capture.webrtc.callbacks.WebRtcConnectionListener;
import com.normerel.sdk.domain.entity.capture.webrtc.PeerConfig;
import com.normerel.sdk.domain.entity.capture.webrtc.SdpAnswer;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;
import com.normerel.sdk.util.logger.AppLogger;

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
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class PeerConnectionClient {

    private final String TAG = "LOG_WEBRTC " + PeerConnectionClient.class.getSimpleName();

    private final String VIDEO_TRACK_ID = "NormeRelVideo";
    private final String AUDIO_TRACK_ID = "NormeRelAudio";

    private final boolean PREFER_ISAC = false;
    private final boolean ENABLE_H264_HIGH_PROFILE = false;

    private boolean isError;

    private EglBase eglBase;
    /**
     * Set by dispose on the caller's thread. Queued tasks check it, so work queued before dispose
     * but run after it does not build a factory or a peer, start capture or apply an answer.
     */
    private boolean isTerminating = false;

    /**
     * Returned by isHwAccelerationAvailable when neither codec pair is found, and the starting
     * value of mHwAccelerationAvailable.
     */
    public static final int NO_HW_ACCELERATION = 102;

    /**
     * Frame rate for every startCapture call; updateVideoConstraints changes only the size, never
     * videoFps.
     */
    private final int MAX_FPS = 15;

    private WebRtcConnectionListener webRtcConnectionListener;
    private Peer peer;
    private PeerConnectionFactory peerConnectionFactory;
    private SupportVideoCapturer videoCapturer;
    private VideoTrack localVideoTrack;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private MediaConstraints sdpMediaConstraints;
    /**
     * Size from the last connect or reconfigure, starting at zero; resumeCapture restarts the
     * capturer with it.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoFps = MAX_FPS;

    /**
     * Runs tasks in submission order on one thread, and the constructor,
     * createPeerConnectionFactory and connect depend on that order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Initialization is queued first so that a following createPeerConnectionFactory call builds
     * the factory only after PeerConnectionFactory.initialize has run on the same thread.
     */
    PeerConnectionClient(WebRtcConnectionListener webRtcConnectionListener) {
        this.webRtcConnectionListener = webRtcConnectionListener;
        eglBase = EglBase.create();
        if (!executor.isShutdown())
            executor.execute(this::initPeerConnectionFactory);
    }

    void connect(PeerConfig peerConfig, ScreenConfig screenConfig) {
        if (executor.isShutdown()) return;
        executor.execute(()-> {
            if (isTerminating) {
                return;
            }

            AppLogger.logConnection("Connecting PeerConnectionClient");
            // A second connect without closePeer in between is refused, and the existing peer and
            // its offer are kept.
            if (peer != null) {
                AppLogger.logConnectionError("PeerConnectionClient connecting error: Duplicate dial");
                return;
            }

            // The hardware value is set by createPeerConnectionFactoryInternal, and the executor
            // runs that first when createPeerConnectionFactory was called before connect.
            peerConfig.setHwAccelerationAvailable(mHwAccelerationAvailable);
            peer = new Peer(peerConnectionFactory, peerConfig, webRtcConnectionListener);
            // Runs before createVideoTrack so that the capturer starts at the size from
            // screenConfig rather than at zero or a previous size.
            createMediaConstraintsInternal(screenConfig);
            // The track, its source and the capturer outlive closePeer. A dial after the peer was
            // closed therefore reuses the running capture instead of starting it again.
            if (localVideoTrack == null) {
                localVideoTrack = createVideoTrack();
            }

            peer.addTrack(localVideoTrack);
            AppLogger.logConnection("LocalVideoTrack added to Peer");
            // The peer is passed as the SdpObserver, so the offer comes back asynchronously
            // through it.
            createPresenterOffer();
        });

    }

    /**
     * The check only sees a factory once an earlier queued build has run. The build itself happens
     * later on the executor, after the initialization the constructor queued.
     */
    void createPeerConnectionFactory() {
        if (peerConnectionFactory != null) {
            throw new IllegalStateException("PeerConnectionFactory has already been constructed");
        }
        // Execute in the executor thread.
        if (!executor.isShutdown())
            executor.execute(this::createPeerConnectionFactoryInternal);
    }

    /**
     * closePeer is queued before the teardown task, so the peer connection is closed before the
     * tracks, sources and factory it uses are disposed.
     */
    void dispose() {
        isTerminating = true;
        closePeer();
        if (executor.isShutdown()) return;

        executor.execute(() -> {
            PeerConnectionFactory.stopInternalTracingCapture();

            if (localVideoTrack != null)
            {
                if (videoCapturer != null) {
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException | RuntimeException e) {
                        // WebRtcCaptureManager.stopCapture has usually stopped and disposed the
                        // capturer already, and a disposed CustomScreenCapturer throws here.
                        e.printStackTrace();
                    }
                }
                localVideoTrack.dispose();
                localVideoTrack = null;
            }
            // The helper goes before the source: AppOnlyScreenCapturer's frames keep coming on the
            // helper's thread after stopCapture, and must not reach a disposed source.
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            try {
                if (eglBase != null) {
                    eglBase.release();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // The factory is disposed after every track, source and helper created from it.
            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }

            PeerConnectionFactory.stopInternalTracingCapture();
            PeerConnectionFactory.shutdownInternalTracer();
            // Shutting down inside the last task lets tasks that were already queued run first.
            // Later calls see isShutdown and return.
            executor.shutdown();
        });
    }

    /**
     * Stops only the capturer and keeps the track and source, so resumeCapture can restart frames
     * into the same source.
     */
    void pauseCapture() {
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void resumeCapture() {
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            if (isTerminating) return;
            if (videoCapturer != null) {
                videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
            }
        });
    }

    /**
     * Calls clearListener on the peer and leaves the connection itself open.
     */
    void stopStreaming() {
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            if (peer != null) {
                peer.clearListener();
            }
        });
    }

    /**
     * Not queued: it must be called before connect, whose task reads this field in
     * createVideoTrack.
     */
    void setVideoCapturer(SupportVideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;
    }

    /**
     * Clearing peer lets a later connect dial again.
     */
    void closePeer() {
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            if (peer != null) {
                peer.closePeerConnection();
                peer = null;
            }
            });
    }

    /**
     * The new size is stored for later startCapture calls and passed to the capturer. This method
     * itself neither restarts capture nor renegotiates.
     */
    void reconfigure(ScreenConfig config) {
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            updateVideoConstraints(config);
            if (videoCapturer != null) {
                videoCapturer.configurationChanged(config);
            }
        });
    }

    /**
     * Written by the factory build and copied into PeerConfig by connect. Both run on the
     * executor, so connect sees the computed value when the build was queued first.
     */
    private int mHwAccelerationAvailable = NO_HW_ACCELERATION;

    void setRemoteSdpAnswer(SdpAnswer sdpAnswer) {
        if (executor.isShutdown()) return;

        executor.execute(() -> {
            if (isTerminating) {
                return;
            }

            if (peer == null) {
                return;
            }
            // The type comes from the answer's string form, e.g. "answer" maps to Type.ANSWER. The
            // peer is the SdpObserver that receives the result.
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpAnswer.getType()), sdpAnswer.getSdp());
            peer.getPeerConnection().setRemoteDescription(peer, sdp);
            AppLogger.logConnection("SdpAnswer set");
        });
    }

    private void createPresenterOffer() {
        AppLogger.logConnection("Creating SdpOffer");
        if (peer == null)
            throw new IllegalStateException("Peer wasn't initialized");
        peer.getPeerConnection().createOffer(peer, sdpMediaConstraints);
    }

    /**
     * Builds an enabled audio track on a source with empty constraints; the factory must already
     * exist.
     */
    private AudioTrack createAudioTrack() {
        MediaConstraints audioConstraints = new MediaConstraints();
        AudioSource audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        AudioTrack track = peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        track.setEnabled(true);
        return track;
    }
    
    /**
     * Needs the factory, eglBase and a capturer from setVideoCapturer. Capture starts before the
     * track exists and delivers frames through the source's observer. The helper gives the
     * capturer a texture thread that shares eglBase's context.
     */
    private VideoTrack createVideoTrack()
    {
        Context appContext = ContextManager.getAppContext();

        surfaceTextureHelper =
                SurfaceTextureHelper.create("NormeRelCaptureThread", eglBase.getEglBaseContext());
        videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
        videoCapturer.startCapture(videoWidth, videoHeight, videoFps);

        VideoTrack videoTrack = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        videoTrack.setEnabled(true);
        return videoTrack;
    }

    private void createMediaConstraintsInternal(ScreenConfig screenConfig) {
        updateVideoConstraints(screenConfig);
        // Rebuilt on every connect, replacing the constraints of an earlier dial.
        sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    }

    /**
     * Must run before any factory is built. The internal tracer enabled here is what
     * startInternalTracingCapture records from.
     */
    private void initPeerConnectionFactory() {
        if (isTerminating) return;

        AppLogger.logConnection("PeerConnectionFactory initialization");

        PeerConnectionFactory.InitializationOptions options = PeerConnectionFactory.InitializationOptions.builder(ContextManager.getAppContext())
                .setEnableInternalTracer(true)
                .createInitializationOptions();

        PeerConnectionFactory.initialize(options);
    }

    private void createPeerConnectionFactoryInternal() {
        if (isTerminating) {
            return;
        }
        isError = false;
        Log.d(TAG, "Creating PeerConnectionFactory");

        // The trace is written to webrtc-trace.txt at the external storage root; dispose stops it
        // and shuts the tracer down.
        PeerConnectionFactory.startInternalTracingCapture(
                Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "webrtc-trace.txt");

        mHwAccelerationAvailable = isHwAccelerationAvailable();

        // The encoder and decoder factories share eglBase's context with the capture helper
        // created later.
        H264VideoEncoderFactory encoderFactory = new H264VideoEncoderFactory(
                eglBase.getEglBaseContext(), ENABLE_H264_HIGH_PROFILE, PREFER_ISAC);

        H264VideoDecoderFactory decoderFactory = new H264VideoDecoderFactory(
                eglBase.getEglBaseContext());

        peerConnectionFactory =
                PeerConnectionFactory.builder().setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory();
        Log.d(TAG, "Peer connection factory created.");
    }

    // Returns 100 when a hardware H264/MPEG4 encoder and decoder exist, 101 for VP8, else NO_HW_ACCELERATION.
    private int isHwAccelerationAvailable() {
        boolean hasH264HwEncoder = false, hasH264HwDecoder = false;
        boolean hasVP8SwEncoder = false, hasVP8SwDecoder = false;

        // Scans every listed codec, skipping those whose name contains OMX.google. MPEG-4 part 2
        // and AVC types both set the H264 flags, and a result needs both an encoder and a decoder.
        // A device with a hardware AVC encoder but no such decoder falls through to the VP8 test.
        int numCodec = MediaCodecList.getCodecCount();
        for (int cid = 0; cid < numCodec; cid++) {
            MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(cid);
            if (codec.getName().contains("OMX.google")) {
                continue; // Software codec
            }

            boolean isEncoder = codec.isEncoder();
            for (String type: codec.getSupportedTypes()) {
                if (type.equals("video/mp4v-es") || type.equals("video/avc")) {
                    if (isEncoder) { hasH264HwEncoder = true; } else { hasH264HwDecoder = true; }
                    Log.d(TAG, "Codec " + codec.getName() + " SupportsType " + type + " isEncoder " + isEncoder);
                }
                
                if (type.equals("video/x-vnd.on2.vp8")) {
                    if (isEncoder) { hasVP8SwEncoder = true; } else { hasVP8SwDecoder = true; }
                    Log.d(TAG, "Codec " + codec.getName() + " SupportsType " + type + " isEncoder " + isEncoder);
                }
            }
        }

        if (hasH264HwEncoder && hasH264HwDecoder) {
            return 100;
        } else if (hasVP8SwEncoder && hasVP8SwDecoder) {
            return 101;
        }

        return NO_HW_ACCELERATION;
    }

    /**
     * Expects {"candidate": {"sdpMid", "sdpMLineIndex", "candidate"}} and an existing peer. A
     * candidate that arrives before the remote description is set is skipped, not queued, and a
     * malformed message is only printed.
     */
    private void addIceCandidate(JSONObject message) {
        try {
            if (isTerminating) {
                return;
            }

            Log.d(TAG, "Adding IceCandidate");
            JSONObject iceCandidate = message.getJSONObject("candidate");
            PeerConnection peerConnection = peer.getPeerConnection();

            if (peerConnection.getRemoteDescription() != null) {
                peerConnection.addIceCandidate(new IceCandidate(iceCandidate.getString("sdpMid"), iceCandidate.getInt("sdpMLineIndex"),  iceCandidate.getString("candidate")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the size changes; the frame rate stays at videoFps.
     */
    private void updateVideoConstraints(ScreenConfig screenConfig) {
        videoWidth =  screenConfig.getWidth();
        videoHeight = screenConfig.getHeight();
        AppLogger.logConnection("Capturing format: {0}x{1} @{2}", videoWidth, videoHeight, videoFps);
    }
}
