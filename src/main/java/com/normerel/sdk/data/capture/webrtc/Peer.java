/*
 * Builds a WebRTC peer connection from the ICE servers in a PeerConfig and reports its progress to
 * a WebRtcConnectionListener. When the local SDP is created, the payload types of the chosen video
 * codec are moved to the front of the m=video line before the SDP is set as the local description.
 * The offer goes to the listener only once two callbacks have both fired, in either order: SDP
 * creation success and ICE gathering COMPLETE. Candidates gathered in between are collected as
 * JSON objects and handed over as one list. Status changes go through setStatus, which also
 * notifies the listener.
 */
package com.normerel.sdk.data.capture.webrtc;

import android.content.Context;
import android.util.Log;

import com.normerel.sdk.context.ContextManager;
import com.normerel.sdk.data.capture.webrtc.callbacks.WebRtcConnectionListener;
import com.normerel.sdk.domain.entity.capture.webrtc.PeerConfig;
import com.normerel.sdk.util.logger.AppLogger;

import java.io.File;
import java.text.DateFormat;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Represents a WebRTC peer connection.
 */

public class Peer implements SdpObserver, PeerConnection.Observer {

    public final static String TAG = "LOG_WEBRTC " + Peer.class.getSimpleName();
    private final boolean libJingleLogEnabled = false;

    //Videocodecs names
    private final String VIDEO_CODEC_VP8 = "VP8";
    private final String VIDEO_CODEC_VP9 = "VP9";
    private final String VIDEO_CODEC_H264 = "H264";
    private final String VIDEO_CODEC_H264_BASELINE = "H264 Baseline";
    private final String VIDEO_CODEC_H264_HIGH = "H264 High";

    private WebRtcConnectionListener webRtcConnectionListener;
    /**
     * Last ICE connection state recorded by setStatus. It starts as NEW from the constructor and
     * is read by the DISCONNECTED filtering in onIceConnectionChange.
     */
    private PeerConnection.IceConnectionState status;
    private PeerConnection peerConnection;
    /**
     * Chooses the preferred video codec in onCreateSuccess: 100 selects H264, 101 selects VP8, and
     * any other value leaves the codec order unchanged.
     */
    private int hwAccelerationAvailable;

    /**
     * Neither this flag nor iceGatheringComplete is reset here, so once both are true, any later
     * created SDP or COMPLETE event fires onSdpOfferReady again.
     */
    private boolean presenterOfferReady = false;
    private boolean iceGatheringComplete = false;
    /**
     * Holds the SDP after codec reordering, so the text given to the listener matches the local
     * description that was set.
     */
    private String sdpDescription = "";

    /**
     * Candidates collected during one gathering round. It is created or emptied on GATHERING, and
     * set to null after being handed to a listener on COMPLETE.
     */
    private ArrayList<JSONObject> iceCandidates;

    Peer(PeerConnectionFactory factory, PeerConfig config, WebRtcConnectionListener webRtcConnectionListener) {
        this.hwAccelerationAvailable = config.getHwAccelerationAvailable();
        // The listener is assigned before setStatus runs, so it receives the initial NEW
        // notification even though the connection does not exist yet.
        this.webRtcConnectionListener = webRtcConnectionListener;
        setStatus(PeerConnection.IceConnectionState.NEW);
        createPeerConnectionInternal(factory, config);
        AppLogger.logConnection("New Peer created");
    }

    /**
     * Called from both onCreateSuccess and the COMPLETE gathering state, so the offer is emitted
     * by whichever of the two arrives last.
     */
    private void checkOfferReady(){
        if(presenterOfferReady && iceGatheringComplete){
            if(webRtcConnectionListener != null) {
                webRtcConnectionListener.onSdpOfferReady(sdpDescription);
            }
        }
    }

    private void createAndStartRtcEventLog() {
        if (peerConnection == null) {
            return;
        }
        RtcEventLog rtcEventLog = new RtcEventLog(peerConnection);
        rtcEventLog.start(createRtcEventLogOutputFile());
    }

    private void createPeerConnectionInternal(PeerConnectionFactory factory, PeerConfig config) {
        AppLogger.logConnection("Creating peer connection");
        if (factory == null) {
            AppLogger.logConnection("PeerConnection is not created: null PeerConnectionFactory");
            return;
        }
        List<PeerConnection.IceServer> iceServers = getIceServers(config);
        // The Peer itself is the observer, so ICE, gathering and signaling events arrive at the
        // onXxx methods below. If the factory was null, peerConnection stays null and later calls
        // that check it do nothing.
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), this);

        AppLogger.logConnection("Peer connection created");

        if (libJingleLogEnabled) {
            createAndStartRtcEventLog();

            AppLogger.logConnection("Enabled RTC logging");
        }
    }

    void addTrack(VideoTrack localTrack){
        // The fixed stream label groups the track under one media stream id on the remote side.
        List<String> mediaStreamLabels = Collections.singletonList("ARDAMS");
        peerConnection.addTrack(localTrack, mediaStreamLabels);
    }
    PeerConnection getPeerConnection(){
        return peerConnection;
    }

    /**
     * Creates output file for RtcEventLog.
     *
     * @return The file RtcEventLog will write.
     */
    private File createRtcEventLogOutputFile() {
        // The file name comes from the current local time, giving one log file per minute and
        // second stamp, in the app-private "rtc_event_log" directory that getDir returns.
        final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_hhmm_ss", Locale.getDefault());
        final Date date = new Date();
        final String outputFileName = "event_log_" + dateFormat.format(date) + ".log";
        return new File(
                ContextManager.getAppContext().getDir("rtc_event_log", Context.MODE_PRIVATE),
                outputFileName);
    }

    /**
     * Returns the line number containing "m=audio|video", or -1 if no such line exists.
     */
    private int findMediaDescriptionLine(boolean isAudio, String[] sdpLines) {
        // The trailing space keeps the match to the media type token exactly; for example,
        // "m=video 9 UDP/TLS/RTP/SAVPF 96 97" matches, and only the first such line is used.
        String mediaDescription = isAudio ? "m=audio " : "m=video ";
        for (int i = 0; i < sdpLines.length; ++i) {
            if (sdpLines[i].startsWith(mediaDescription)) {
                return i;
            }
        }
        return -1;
    }

    private List<PeerConnection.IceServer> getIceServers(PeerConfig config) {
        List<PeerConnection.IceServer> list = new LinkedList<>();
        for (PeerConfig.IceServer confIceServer : config.getIceServers()) {
            list.add(PeerConnection.IceServer.builder(confIceServer.getUrls())
                    .setUsername(confIceServer.getUsername())
                    .setPassword(confIceServer.getCredential())
                    .createIceServer());
        }
        return list;
    }

    /**
     * Maps a codec label to the encoding name used in a=rtpmap lines: both H264 profiles become
     * "H264", and an unknown label falls back to VP8.
     */
    private String getSdpVideoCodecName(String videoCodec) {
        switch (videoCodec) {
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
     * Joins the items with the delimiter, and can also append one more delimiter at the end. For
     * example, ["a","b"] with "\r\n" and true gives "a\r\nb\r\n", which keeps the CRLF line ending
     * that SDP expects. An empty input returns "" even when delimiterAtEnd is true.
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

    /**
     * Returns a new m= line with the specified codec as the first one.
     */
    @Nullable
    private String movePayloadTypesToFront(List<String> preferredPayloadTypes, String mLine) {
        // The format of the media description line should be: m=<media> <port> <proto> <fmt> ...
        final List<String> origLineParts = Arrays.asList(mLine.split(" "));
        // At least four tokens are needed: media, port, protocol, and one or more payload types.
        if (origLineParts.size() <= 3) {
            Log.e(TAG, "Wrong SDP media description format: " + mLine);
            return null;
        }
        final List<String> header = origLineParts.subList(0, 3);
        final List<String> unpreferredPayloadTypes =
                new ArrayList<>(origLineParts.subList(3, origLineParts.size()));
        // Removing the preferred types from the tail keeps each payload type listed once. For
        // example, "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 99" with preferred ["98","99"] becomes
        // "m=video 9 UDP/TLS/RTP/SAVPF 98 99 96 97".
        unpreferredPayloadTypes.removeAll(preferredPayloadTypes);
        // Reconstruct the line with `preferredPayloadTypes` moved to the beginning of the payload
        // types.
        final List<String> newLineParts = new ArrayList<>();
        newLineParts.addAll(header);
        newLineParts.addAll(preferredPayloadTypes);
        newLineParts.addAll(unpreferredPayloadTypes);
        return joinString(newLineParts, " ", false /* delimiterAtEnd */);
    }

    /**
     * Returns the SDP unchanged when there is no matching m= line, no rtpmap entry for the codec,
     * or a malformed m= line. Otherwise only the one m= line is rewritten.
     */
    private String preferCodec(String sdp, String codec, boolean isAudio) {
        final String[] lines = sdp.split("\r\n");
        final int mLineIndex = findMediaDescriptionLine(isAudio, lines);
        if (mLineIndex == -1) {
            Log.w(TAG, "No mediaDescription line, so can't prefer " + codec);
            return sdp;
        }
        // A list with all the payload types with name `codec`. The payload types are integers in the
        // range 96-127, but they are stored as strings here.
        final List<String> codecPayloadTypes = new ArrayList<>();
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        final String pattern = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        final Pattern p = Pattern.compile(pattern);
        for (final String line : lines) {
            final Matcher m = p.matcher(line);
            if (m.matches()) {
                codecPayloadTypes.add(m.group(1));
            }
        }
        if (codecPayloadTypes.isEmpty()) {
            Log.w(TAG, "No payload types with name " + codec);
            return sdp;
        }

        final String newMLine = movePayloadTypesToFront(codecPayloadTypes, lines[mLineIndex]);
        if (newMLine == null) {
            return sdp;
        }
        Log.d(TAG, "Changed media description from: " + lines[mLineIndex] + " to " + newMLine);
        lines[mLineIndex] = newMLine;
        // Splitting on CRLF dropped the line endings, so joining with the delimiter at the end
        // restores a trailing CRLF after the last line.
        return joinString(Arrays.asList(lines), "\r\n", true /* delimiterAtEnd */);
    }

    public PeerConnection.IceConnectionState getStatus(){
        return status;
    }

    void clearListener(){
        webRtcConnectionListener = null;
    }

    @Override
    public void onAddStream(final MediaStream stream){
        Log.d(TAG, "MediaStream added "+stream.getId());
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        Log.d(TAG, "MediaTrack added");
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        AppLogger.logConnection("SDP offer created successfully");
        // This local variable shadows the field; the field is only updated after the codec
        // preference has been applied.
        String sdpDescription = sdp.description;

        //set preferred video codec
        String videoCodec = null;
        if (hwAccelerationAvailable == 100) {
            videoCodec = getSdpVideoCodecName(VIDEO_CODEC_H264_BASELINE);
        }

        if (hwAccelerationAvailable == 101) {
            videoCodec = getSdpVideoCodecName(VIDEO_CODEC_VP8);
        }

        if (videoCodec != null) {
            sdpDescription = preferCodec(sdpDescription, videoCodec, false);

            // SessionDescription is rebuilt because its description is replaced here with the
            // reordered text, keeping the original type.
            sdp = new SessionDescription(sdp.type, sdpDescription);
        }
        if (peerConnection != null) {
            Log.d(TAG, "Set local SDP from " + sdp.type);
            // The Peer is also the SdpObserver for this call, so the result comes back through
            // onSetSuccess or onSetFailure.
            peerConnection.setLocalDescription(this, sdp);
        }

        this.sdpDescription = sdpDescription;
        presenterOfferReady = true;
        checkOfferReady();
    }

    @Override
    public void onDataChannel(DataChannel dataChannel){
        Log.d(TAG, "DataChannel received " + dataChannel.label());
    }

    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        AppLogger.logConnection("onIceCandidate generated {0}", iceCandidate.serverUrl);

        try {
            JSONObject jsonCandidate = new JSONObject();
            // These keys follow the usual JSON shape of a browser ICE candidate, and each
            // candidate is stored in arrival order.
            jsonCandidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            jsonCandidate.put("sdpMid", iceCandidate.sdpMid);
            jsonCandidate.put("candidate", iceCandidate.sdp);

            iceCandidates.add(jsonCandidate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        Log.d(TAG, iceCandidates.length+" IceCandidates removed");
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.d("IceConnectionChange", "IceConnectionChange " + iceConnectionState.toString());
        // NEW and CLOSED leave the status unchanged and send no notification. CHECKING, CONNECTED,
        // COMPLETED and FAILED are stored as they arrive.
        switch (iceConnectionState) {
            case NEW:
                break;
            case CHECKING:
            case CONNECTED:
            case COMPLETED:
                setStatus(iceConnectionState);
                break;
            case FAILED:
                setStatus(PeerConnection.IceConnectionState.FAILED);
                break;
            case DISCONNECTED:
                // A DISCONNECTED event that follows FAILED or another DISCONNECTED is ignored.
                // This keeps FAILED from being overwritten and stops a repeated notification.
                if (status.equals(PeerConnection.IceConnectionState.DISCONNECTED) ||
                        status.equals(PeerConnection.IceConnectionState.FAILED)) {
                    return;
                }
                setStatus(PeerConnection.IceConnectionState.DISCONNECTED);
                break;
            case CLOSED:
                break;
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        AppLogger.logConnection("IceConnectionReceivingChange changed to {0}", b);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        AppLogger.logConnection("IceGatheringChange changed to {0}", iceGatheringState.toString());
        switch (iceGatheringState) {
            case NEW:
                break;
            case GATHERING:
                // The list is created on the first gathering round and emptied on later ones, so
                // each COMPLETE hands over only that round's candidates.
                if(iceCandidates == null){
                    iceCandidates = new ArrayList<>();
                }else{
                    iceCandidates.clear();
                }
                break;
            case COMPLETE:
                iceGatheringComplete = true;
                if(webRtcConnectionListener != null){
                    // The list is cleared only when a listener received it. If the listener was
                    // cleared, the list stays in place until the next GATHERING empties it.
                    webRtcConnectionListener.onIceCandidatesReady(iceCandidates);
                    iceCandidates = null;
                }
                checkOfferReady();
                break;
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.d(TAG, "Stream removed "+mediaStream.getId());
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.d(TAG, "RenegotiationNeeded");
    }

    @Override
    public void onSetFailure(String error) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        AppLogger.logConnection("Signaling changed to {0}", signalingState.toString());
    }

    /**
     * Synchronized so that concurrent state updates assign and notify one at a time. The listener
     * receives the Peer itself and can read the new value through getStatus.
     */
    public synchronized void setStatus(PeerConnection.IceConnectionState state){
        this.status = state;
        if(webRtcConnectionListener != null) {
            webRtcConnectionListener.onPeerStatusChanged(this);
        }
    }

    @Override
    public @NotNull String toString() {
        return "Status: "+status;
    }

    void closePeerConnection() {
        if(peerConnection != null){
            // The connection is closed before it is disposed. The field is then nulled, so a
            // second call does nothing and the null checks elsewhere skip the released connection.
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
        }
    }
}
