/*
 * Wraps a single string reply stored under the JSON key "undefined". It is written with org.json
 * and read back with Gson.
 */
package com.normerel.sdk.domain.entity.socket;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response implements IOrgJSONSerializable<Response> {
    /**
     * Gson reads the value from the key "undefined", the same key toJSON writes, so both
     * directions agree.
     */
    @SerializedName("undefined")
    private String response;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // org.json's put removes the key when the value is null, so an unset response serializes
        // as {}.
        jsonObject.put("undefined", response);
        return jsonObject;
    }

    @Override
    public Response setObjectFromJSON(String fieldName, JSONObject jsonObject) {
        if (jsonObject == null)
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");

        // Gson builds a new instance, and input without an "undefined" key gives a null response.
        return new Gson().fromJson(jsonObject.toString(), Response.class);
    }

    @Override
    public List<Response> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, Response> setMapFromJSON(JSONObject jsonSource) {
        return null;
    }

    @Override
    public Response setObjectFromJSON(String fieldName, String json) {
        return null;
    }
}
