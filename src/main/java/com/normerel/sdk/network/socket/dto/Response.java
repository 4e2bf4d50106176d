/*
 * Wraps a single string reply that travels under the JSON key "undefined". toJSON writes that key.
 * setObjectFromJSON reads it back with Gson into a new instance, and the SerializedName annotation
 * maps that key onto the response field.
 */
package com.normerel.sdk.network.socket.dto;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response implements IOrgJSONSerializable {

    @SerializedName(value = "undefined")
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

        // A null response drops the key, since put removes null values.
        jsonObject.put("undefined", this.response);

        return jsonObject;
    }



    @Override
    public Response setObjectFromJSON(String key, JSONObject jsonObject) {
        if (jsonObject == null) throw new IllegalArgumentException("Argument [jsonObject] can't be null");

        // Ignores key and returns a new object; text without "undefined" gives a null response.
        return new Gson().fromJson(jsonObject.toString(), Response.class);
    }

    @Override
    public List<Response> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, Response> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }

    @Override
    public Response setObjectFromJSON(String key, String jsonObject) {
        return null;
    }
}
