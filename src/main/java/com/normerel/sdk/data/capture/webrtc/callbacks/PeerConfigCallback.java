/*
 * Callback through which a published PeerConfig is handed to its implementer.
 */
package com.normerel.sdk.data.capture.webrtc.callbacks;

import com.normerel.sdk.domain.entity.capture.webrtc.PeerConfig;

public interface PeerConfigCallback {
  void onPeerConfigPublished(PeerConfig iceServers);
}
