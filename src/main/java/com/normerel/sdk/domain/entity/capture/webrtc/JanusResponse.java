/*
 * Wraps a JSON response object as received and hands it back through getResponse; only the
 * JSONObject form of setObjectFromJSON stores anything, and the other serialization methods return
 * null.
 */
package com.normerel.sdk.domain.entity.capture.webrtc;

import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JanusResponse implements IOrgJSONSerializable<JanusResponse> {

    private JSONObject response;

    public JSONObject getResponse() {
        return response;
    }

    @Override
    public JanusResponse setObjectFromJSON(String key, JSONObject jsonObject) {
        // The key argument is ignored; a null object leaves response unchanged and returns null
        // instead of this, so callers need to check the result.
        if (jsonObject != null) {
            this.response = jsonObject;
            return this;
        }
        return null;
    }

    @Override
    public List<JanusResponse> setListFromJSON(JSONArray array) {
        return null;
    }

    @Override
    public Map<String, JanusResponse> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }

    @Override
    public JanusResponse setObjectFromJSON(String key, String jsonObject) {
        return null;
    }

    @Override
    public JSONObject toJSON() {
        // Returns null; the stored response is not serialized back.
        return null;
    }
}
