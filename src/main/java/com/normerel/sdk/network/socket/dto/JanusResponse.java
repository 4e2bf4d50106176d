/*
 * Thin holder for a raw JSON response: setObjectFromJSON keeps the given JSONObject and
 * getResponse hands it back. The other conversion methods return null, so only the JSONObject path
 * fills it.
 */
package com.normerel.sdk.network.socket.dto;

import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JanusResponse implements IOrgJSONSerializable {

    private JSONObject response;

    public JSONObject getResponse() {
        return response;
    }

    @Override
    public JanusResponse setObjectFromJSON(String key, JSONObject jsonObject) {
        if (jsonObject != null) {
            this.response = jsonObject;
            return this;
        } else {
            return null;
        }
    }

    @Override
    public List<JanusResponse> setListFromJSON(JSONArray jsonArray) {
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
        return null;
    }
}
