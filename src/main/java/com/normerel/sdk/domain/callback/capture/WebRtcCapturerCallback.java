package com.normerel.sdk.domain.callback.capture;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Receives the SDP offer and the extracted ICE candidates from the WebRTC capturer.
 */
public interface WebRtcCapturerCallback {
	/**
	 * Delivers the offer and its ICE candidates in one call.
	 */
	void onSdpOfferReady(String offer, ArrayList<JSONObject> extractedIce);
}
