/*
 * Wraps one WebRTC PeerConnection built from a PeerConfig's ICE servers and serves as both its
 * connection observer and its SDP observer. In onCreateSuccess the video m-line may be reordered
 * to prefer H264 or VP8 before the SDP is set as the local description and stored. ICE candidates
 * are kept as JSON and handed to the WebRtcConnectionListener when gathering completes. The
 * listener gets the offer only after both the SDP and gathering completion have arrived, in either
 * order, and it hears of filtered ICE connection states through setStatus.
 */
package com.normerel.sdk.support.capture.webrtc;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.normerel.sdk.network.socket.dto.PeerConfig;
import com.normerel.sdk.support.SupportHelperInternal;
import com.normerel.sdk.support.capture.webrtc.callbacks.WebRtcConnectionListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public class Peer implements SdpObserver, PeerConnection.Observer {

    public final static String TAG = "LOG_WEBRTC " + Peer.class.getSimpleName();
    private final boolean libJingleLogEnabled = false;

    /**
     * Last ICE connection state forwarded to the listener; the constructor sets NEW, and
     * DISCONNECTED handling reads it to decide whether to forward.
     */
    private PeerConnection.IceConnectionState mStatus;
    private WebRtcConnectionListener mWebRtcConnectionListener;
    /**
     * Null until the first GATHERING event creates it; onIceCandidate appends to it, and COMPLETE
     * hands it to the listener and drops the reference.
     */
    private ArrayList<JSONObject> mIceCandidates;
    /**
     * Stays null when the factory was null, and closePeerConnection sets it back to null.
     */
    private PeerConnection mPeerConnection;
    /**
     * Taken from PeerConfig in the constructor and read only in onCreateSuccess to pick a
     * preferred video codec.
     */
    private int mHwAccelerationAvailable;

    private final String VIDEO_CODEC_VP8 = "VP8";
    private final String VIDEO_CODEC_VP9 = "VP9";
    private final String VIDEO_CODEC_H264 = "H264";
    private final String VIDEO_CODEC_H264_BASELINE = "H264 Baseline";
    private final String VIDEO_CODEC_H264_HIGH = "H264 High";

    /**
     * Set by onCreateSuccess; together with iceGatheringComplete it gates checkOfferReady.
     */
    private boolean presenterOfferReady = false;
    private boolean iceGatheringComplete = false;
    private String sdpDescription = "";

    /**
     * The listener is stored before setStatus, so it is told of the initial NEW state; at that
     * moment mPeerConnection is still null, because the connection is built afterwards.
     */
    Peer(PeerConnectionFactory factory, PeerConfig peerConfig, WebRtcConnectionListener webRtcConnectionListener) {
        mHwAccelerationAvailable = peerConfig.getHwAccelerationAvailable();
        mWebRtcConnectionListener = webRtcConnectionListener;
        setStatus(PeerConnection.IceConnectionState.NEW);
        createPeerConnectionInternal(factory, peerConfig);
        Log.d("Session_connect", "3.8 New Peer created");
    }

    /**
     * Called at the end of both onCreateSuccess and the COMPLETE gathering event, so whichever of
     * the two comes second delivers the stored SDP; a cleared listener receives nothing.
     */
    private void checkOfferReady() {
        if (presenterOfferReady && iceGatheringComplete && mWebRtcConnectionListener != null) {
            mWebRtcConnectionListener.onPresenterOfferReady(this, sdpDescription);
        }
    }

    /**
     * Writes an RtcEventLog for the current connection into a timestamped file in the app's
     * private "rtc_event_log" directory; it does nothing once the connection is gone.
     */
    private void createAndStartRtcEventLog() {
        if (mPeerConnection == null) return;
        new RtcEventLog(mPeerConnection).start(createRtcEventLogOutputFile());
    }

    private void createPeerConnectionInternal(PeerConnectionFactory factory, PeerConfig peerConfig) {
        Log.d("Session_connect", "3.6 Creating peer connection");
        // Without a factory, mPeerConnection stays null; onCreateSuccess and closePeerConnection
        // check for that.
        if (factory == null) {
            Log.d("Session_connect", "3.7 PeerConnection is not created: null PeerConnectionFactory");
            return;
        }
        List<PeerConnection.IceServer> iceServers = getIceServers(peerConfig);
        // Only the ICE servers are configured, and every other RTCConfiguration setting keeps its
        // default.
        this.mPeerConnection = factory.createPeerConnection(new  PeerConnection.RTCConfiguration(iceServers), this);
        Log.d("Session_connect", "3.8 Peer connection created");
    }

    private File createRtcEventLogOutputFile() {
        Context appContext = SupportHelperInternal.getInstance().getApplicationContext();
        String dateFormat = "yyyyMMdd_hhmm_ss";
        String myTimestamp = new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date());
        String fileName = "event_log_" + myTimestamp + ".log";
        return new File(appContext.getDir("rtc_event_log", Context.MODE_PRIVATE), fileName);
    }

    /**
     * Returns the index of the first line starting with "m=audio " or "m=video ", or -1 when there
     * is none, so only the first section of that kind is ever changed.
     */
    private int findMediaDescriptionLine(boolean isAudio, String[] sdpLines) {
        String mediaDescription = isAudio ? "m=audio " : "m=video ";
        for (int i = 0; i < sdpLines.length; ++i) {
            if (sdpLines[i].startsWith(mediaDescription)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds one IceServer per config entry in the same order, passing the entry's credential as
     * the password.
     */
    private List<PeerConnection.IceServer> getIceServers(PeerConfig peerConfig) {
        List<PeerConnection.IceServer> list = new LinkedList<>();
        for (PeerConfig.IceServer iceServer : peerConfig.getIceServers()) {
            list.add(
                    PeerConnection.IceServer.builder(iceServer.getUrls())
                            .setUsername(iceServer.getUsername())
                            .setPassword(iceServer.getCredential())
                            .createIceServer()
            );
        }
        return list;
    }

    /**
     * Maps a WebRTC codec label to its rtpmap name: both H264 profile labels become "H264", and
     * any label other than VP8, VP9 and those two, plain "H264" included, becomes "VP8".
     */
    private String getSdpVideoCodecName(String webRtcCodecName) {
        switch (webRtcCodecName) {
            case VIDEO_CODEC_VP8:
                return VIDEO_CODEC_VP8;
            case VIDEO_CODEC_VP9:
                return VIDEO_CODEC_VP9;
            case VIDEO_CODEC_H264_BASELINE:
            case VIDEO_CODEC_H264_HIGH:
                return VIDEO_CODEC_H264;
            default:
                return VIDEO_CODEC_VP8;
        }
    }

    /**
     * Joins the items with the delimiter and adds one more at the end when asked; ["a", "b"] with
     * "," and true gives "a,b,", while an empty input gives "" even then.
     */
    private String joinString(
            Iterable<? extends CharSequence> s, String delimiter, boolean delimiterAtEnd) {
        Iterator<? extends CharSequence> iter = s.iterator();
        if (!iter.hasNext()) {
            return "";
        }
        StringBuilder buffer = new StringBuilder(iter.next());
        while (iter.hasNext()) {
            buffer.append(delimiter).append(iter.next());
        }
        if (delimiterAtEnd) {
            buffer.append(delimiter);
        }
        return buffer.toString();
    }

    @Nullable
    private String movePayloadTypesToFront(List<String> preferredPayloadTypes, String mLine) {
        final List<String> origLineParts = Arrays.asList(mLine.split(" "));
        if (origLineParts.size() <= 3) {
            Log.e(TAG, "Wrong SDP media description format: " + mLine);
            return null;
        }
        final List<String> header = origLineParts.subList(0, 3);
        final List<String> unpreferredPayloadTypes =
                new ArrayList<>(origLineParts.subList(3, origLineParts.size()));
        unpreferredPayloadTypes.removeAll(preferredPayloadTypes);
        // Reconstruct the line with |preferredPayloadTypes| moved to the beginning of the payload
        // types.
        final List<String> newLineParts = new ArrayList<>();
        newLineParts.addAll(header);
        newLineParts.addAll(preferredPayloadTypes);
        newLineParts.addAll(unpreferredPayloadTypes);
        return joinString(newLineParts, " ", false);
    }

    /**
     * Puts every payload type whose rtpmap names the codec at the front of the first audio or
     * video m-line; on any failure it returns the input SDP unchanged.
     */
    private String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        final String[] lines = sdpDescription.split("\r\n");
        final int mLineIndex = findMediaDescriptionLine(isAudio, lines);
        if (mLineIndex == -1) {
            Log.w(TAG, "No mediaDescription line, so can't prefer " + codec);
            return sdpDescription;
        }
        final List<String> codecPayloadTypes = new ArrayList<>();

        // Matches lines like "a=rtpmap:102 H264/90000" and captures "102"; the rtpmap lines of the
        // whole SDP are scanned, not only the chosen section.
        final Pattern codecPattern = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");
        for (String line : lines) {
            Matcher codecMatcher = codecPattern.matcher(line);
            if (codecMatcher.matches()) {
                codecPayloadTypes.add(codecMatcher.group(1));
            }
        }
        if (codecPayloadTypes.isEmpty()) {
            Log.w(TAG, "No payload types with name " + codec);
            return sdpDescription;
        }

        final String newMLine = movePayloadTypesToFront(codecPayloadTypes, lines[mLineIndex]);
        if (newMLine == null) {
            return sdpDescription;
        }
        Log.d(TAG, "Changed media description from: " + lines[mLineIndex] + " to " + newMLine);
        lines[mLineIndex] = newMLine;
        // SDP ends every line with CRLF, so the delimiter is also appended after the last line.
        return joinString(Arrays.asList(lines), "\r\n", true /* delimiterAtEnd */);
    }

    /**
     * Assumes the connection exists; the track is added under the single stream id "ARDAMS".
     */
    void addVideoTrack(VideoTrack mediaTrack) {
        List<String> streamIds = Collections.singletonList("ARDAMS");
        mPeerConnection.addTrack(mediaTrack, streamIds);
    }

    PeerConnection getPeerConnection() {
        return mPeerConnection;
    }

    /**
     * Once cleared, status changes, the candidate list and the offer are no longer reported, and a
     * list gathered afterwards is kept rather than handed over.
     */
    void clearListener() {
        mWebRtcConnectionListener = null;
    }

    public PeerConnection.IceConnectionState getStatus() {
        return mStatus;
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.d(TAG, "MediaStream added " + mediaStream.getId());
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        Log.d(TAG, "MediaTrack added");
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        PeerConnection.Observer.super.onConnectionChange(newState);
    }

    @Override
    public void onCreateFailure(String s) {

    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.d("Session_connect", "3.13 SDP offer create success");
        String sdpDescription = sessionDescription.description;
        String sdpPreferredCodecname = null;
        // 100 prefers H264 (both H264 profile names map to "H264") and 101 prefers VP8. Any other
        // value leaves the SDP untouched.
        if (mHwAccelerationAvailable == 100){
            sdpPreferredCodecname = getSdpVideoCodecName(VIDEO_CODEC_H264_BASELINE);
        }
        if (mHwAccelerationAvailable == 101){
            sdpPreferredCodecname = getSdpVideoCodecName(VIDEO_CODEC_VP8);
        }
        SessionDescription sdp = sessionDescription;
        if (sdpPreferredCodecname != null) {
            // false selects the video m-line; an SDP without one, or without matching rtpmap
            // lines, comes back unchanged.
            sdpDescription = preferCodec(sdpDescription, sdpPreferredCodecname, false);
            sdp = new SessionDescription(sessionDescription.type, sdpDescription);
        }
        if (mPeerConnection != null) {
            Log.d(TAG, "Set local SDP from " + sdp.type);
            // The reordered SDP is set locally, so the local description matches the text later
            // given to the listener.
            mPeerConnection.setLocalDescription(this, sdp);
        }
        // Stored and flagged even when no connection exists, so the listener can still receive the
        // offer.
        this.sdpDescription = sdpDescription;
        this.presenterOfferReady = true;
        checkOfferReady();
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d(TAG, "DataChannel received " + dataChannel.label());

    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.d("Session_connect", "3.15 PeerConnection onIceCandidate");
        try {
            // Each candidate becomes an object with sdpMLineIndex, sdpMid and candidate, appended
            // to the list that the GATHERING event created.
            JSONObject jsonCandidateInfo = new JSONObject();
            jsonCandidateInfo.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            jsonCandidateInfo.put("sdpMid", iceCandidate.sdpMid);
            jsonCandidateInfo.put("candidate", iceCandidate.sdp);
            this.mIceCandidates.add(jsonCandidateInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        Log.d(TAG, iceCandidates.length + " IceCandidates removed");
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Log.d("IceConnectionChange", "IceConnectionChange " + newState.toString());

        // NEW, CLOSED and any other unlisted state are not forwarded; the four states below are
        // forwarded every time, repeats included.
        switch (newState) {
            case CHECKING:
            case CONNECTED:
            case COMPLETED:
            case FAILED:
                setStatus(newState);
                break;
            case DISCONNECTED:
                // CONNECTED then DISCONNECTED is reported, but FAILED then DISCONNECTED keeps
                // FAILED, and a second DISCONNECTED is dropped.
                if (!mStatus.equals(PeerConnection.IceConnectionState.DISCONNECTED) && !mStatus.equals(PeerConnection.IceConnectionState.FAILED)){
                    setStatus(newState);
                }
                break;
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        Log.d("Session_connect", "3.* IceConnectionReceivingChange changed to " + b);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {

        Log.d("Session_connect", "3.* IceGatheringChange changed to " + newState.toString());

        switch (newState) {
            case GATHERING:
                // Each gathering round starts from an empty list, discarding candidates still held
                // from an earlier round.
                if (mIceCandidates == null) {
                    mIceCandidates = new ArrayList<>();
                } else {
                    mIceCandidates.clear();
                }
                break;
            case COMPLETE:
                this.iceGatheringComplete = true;
                if (mWebRtcConnectionListener != null) {
                    // The listener takes the list and the field is dropped, so the next GATHERING
                    // creates a fresh list instead of clearing the delivered one.
                    mWebRtcConnectionListener.onIceCandidatesReady(mIceCandidates);
                    mIceCandidates = null;
                }
                checkOfferReady();
                break;
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.d(TAG, "Stream removed " + mediaStream.getId());
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.d(TAG, "RenegotiationNeeded");
    }

    @Override
    public void onSetFailure(String s) {

    }

    @Override
    public void onSetSuccess() {

    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.d("Session_connect", "3.* Signaling changed to " + signalingState.toString());
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {
        PeerConnection.Observer.super.onTrack(transceiver);
    }

    /**
     * synchronized lets only one status write and notification run at a time; the listener
     * receives this object and reads the new state through getStatus.
     */
    public synchronized void setStatus(PeerConnection.IceConnectionState newStatus) {
        mStatus = newStatus;
        if (mWebRtcConnectionListener != null) {
            mWebRtcConnectionListener.onPeerStatusChanged(this);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "Status: " + mStatus;
    }

    /**
     * close comes before dispose; the field is nulled, so a second call does nothing and
     * onCreateSuccess skips setLocalDescription.
     */
    void closePeerConnection() {
        if (mPeerConnection != null) {
            mPeerConnection.close();
            mPeerConnection.dispose();
            mPeerConnection = null;
        }
    }

}
