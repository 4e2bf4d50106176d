/*
 * Pairs a platform name with a Resolution and converts both to and from JSON, nesting the
 * resolution's own JSON under "res". The JSONObject parser fills this instance and hands the "res"
 * child to a new Resolution, while the string parser builds a fresh instance with Gson.
 */
package com.normerel.sdk.network.socket.dto;

import com.google.gson.Gson;
import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicStreamCapability implements IOrgJSONSerializable {

    public DynamicStreamCapability() {}

    private String platform;

    private Resolution res;

    private String getPlatform() {
        return platform;
    }

    private Resolution getRes() {
        return res;
    }

    private void setPlatform(String platform) {
        this.platform = platform;
    }

    private void setRes(Resolution res) {
        this.res = res;
    }

    /**
     * Requires res to be set: the no-argument constructor leaves it null, and getRes().toJSON()
     * then throws NullPointerException; a null platform is just omitted.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("platform", this.getPlatform());
        json.put("res", this.getRes().toJSON());

        return json;
    }

    public DynamicStreamCapability(Resolution res) {
        this.res = res;
    }

    @Override
    public DynamicStreamCapability setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }

        if(jsonObject.has("platform")) {
            setPlatform(jsonObject.getString("platform"));
        }

        // A missing "res" key keeps the current value, so parsing into a no-argument instance
        // without it still leaves toJSON unusable.
        if(jsonObject.has("res")) {
            JSONObject resJson = jsonObject.getJSONObject("res");
            Resolution resObj = (Resolution) new Resolution().setObjectFromJSON(resJson);
            setRes(resObj);
        }

        return this;
    }

    public DynamicStreamCapability(String platform, Resolution res) {
        this.platform = platform;
        this.res = res;
    }

    /**
     * Returns a new instance mapped by Gson from the field names platform and res, ignoring key
     * and leaving this unchanged.
     */
    @Override
    public DynamicStreamCapability setObjectFromJSON(String key, String jsonStr) {
        if (jsonStr == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        return new Gson().fromJson(jsonStr, DynamicStreamCapability.class);
    }

    @Override
    public List<DynamicStreamCapability> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, DynamicStreamCapability> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
