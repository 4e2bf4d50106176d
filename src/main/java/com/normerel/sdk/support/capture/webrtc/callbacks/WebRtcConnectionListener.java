/*
 * Events a peer connection client reports to its owner: ICE state changes, a ready SDP offer, and
 * the gathered ICE candidates.
 */
package com.normerel.sdk.support.capture.webrtc.callbacks;

import com.normerel.sdk.support.capture.webrtc.Peer;

import java.util.ArrayList;

import org.json.JSONObject;

public interface WebRtcConnectionListener {
    void onPeerStatusChanged(Peer peer);

    void onPresenterOfferReady(Peer peer, String presenterOfferSdp);

    void onIceCandidatesReady(ArrayList<JSONObject> iceCandidates);
}
