/*
 * WebRTC signalling listener: reconnect hints and socket connect or disconnect carry no data,
 * while presenter responses and ICE candidates arrive as JSONObject payloads.
 */
package com.normerel.sdk.network.api.callback;

import org.json.JSONObject;

public interface WebRtcApiCallback {

    void onShouldReconnect();
    void onSocketConnected();
    void onSocketDisconnected();
    void onPresenterResponse(final JSONObject values);
    void onIceCandidateReceived(final JSONObject values);
}
