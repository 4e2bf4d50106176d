/*
 * Parses a JSON reply into an acceptance flag and an optional SDP type and text. accepted is true
 * only when the response field equals "accepted"; when sdpAnswer is missing or not an object, type
 * and sdp stay null.
 */
package com.normerel.sdk.domain.entity.capture.webrtc;

import org.json.JSONException;
import org.json.JSONObject;

public class SdpAnswer {
    private boolean accepted;
    private String type;
    private String sdp;

    public SdpAnswer(JSONObject jsonObject) {

        try {
            // optString returns a non-null default for a missing field, so equals never throws
            // here and a missing response gives false.
            this.accepted = jsonObject.optString("response").equals("accepted");

            JSONObject sdpAnswerObj = jsonObject.optJSONObject("sdpAnswer");
            if (sdpAnswerObj == null) {
                return;
            }

            // If type is missing, getString throws before sdp is read, so both stay null while
            // accepted keeps its value; the exception is only printed.
            this.type = sdpAnswerObj.getString("type");
            this.sdp = sdpAnswerObj.getString("sdp");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSdp() {
        return sdp;
    }

    public String getType() {
        return type;
    }

    public boolean isAccepted() {
        return accepted;
    }
}
