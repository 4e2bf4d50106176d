/*
 * Listener for a WebRTC peer's SDP offer string, its gathered ICE candidates as JSON objects, and
 * peer status changes.
 */
package com.normerel.sdk.data.capture.webrtc.callbacks;

import com.normerel.sdk.data.capture.webrtc.Peer;

import java.util.ArrayList;

import org.json.JSONObject;

public interface WebRtcConnectionListener {
  void onSdpOfferReady(String sdpOffer);
  void onIceCandidatesReady(ArrayList<JSONObject> iceCandidates);
  void onPeerStatusChanged(Peer peer);
}
