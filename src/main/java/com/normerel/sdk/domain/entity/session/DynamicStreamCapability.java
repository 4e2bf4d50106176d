/*
 * Holds a platform string and a ScreenConfig and converts them to and from JSON. A JSON string is
 * read with Gson into a new instance, while a JSONObject is read into this instance field by
 * field; toJSON writes both values back under the keys "platform" and "res".
 */
package com.normerel.sdk.domain.entity.session;

import com.google.gson.Gson;
import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicStreamCapability implements IOrgJSONSerializable<DynamicStreamCapability> {

    private String platform;
    private ScreenConfig res;

    public DynamicStreamCapability()  {}

    public DynamicStreamCapability(String platform,
                                   ScreenConfig res) {
        this.platform = platform;
        this.res = res;
    }

    public DynamicStreamCapability(ScreenConfig res) {
        this.res = res;
    }

    private ScreenConfig getRes() {
        return res;
    }

    private String getPlatform() {
        return platform;
    }

    private void setRes(ScreenConfig res) {
        this.res = res;
    }

    private void setPlatform(String platform) {
        this.platform = platform;
    }

    @Override
    public DynamicStreamCapability setObjectFromJSON(String key, String json) {
        if (json == null) throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        Gson gson = new Gson();
        return gson.fromJson(json, DynamicStreamCapability.class);
    }

    @Override
    public DynamicStreamCapability setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        if (jsonObject.has("platform")) setPlatform( jsonObject.getString("platform"));
        if (jsonObject.has("res")) {
            JSONObject res = jsonObject.getJSONObject("res");
            setRes(new ScreenConfig().setObjectFromJSON(res));
        }
        return this;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // A null platform leaves the "platform" key out, since org.json put removes a key whose
        // value is null.
        json.put("platform", getPlatform());
        json.put("res", getRes().toJSON());
        return json;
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
