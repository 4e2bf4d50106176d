package com.normerel.sdk.domain.entity.capture.tiles;

import com.google.gson.Gson;
import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Size of the frames the viewer is about to receive, set on the viewport channel before tiles of
 * a new size are sent.
 */
public class Viewport implements IOrgJSONSerializable<Viewport> {

    private int width;
    private int height;

    public Viewport() {}

    public Viewport(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("width", width);
        jsonObject.put("height", height);
        return jsonObject;
    }

    /**
     * Returns a new instance; absent keys read as 0.
     */
    @Override
    public Viewport setObjectFromJSON(String key, JSONObject jsonObject) {
        if (jsonObject == null) throw new IllegalArgumentException(ERROR_EMPTY_JSON);

        return new Viewport(jsonObject.optInt("width"), jsonObject.optInt("height"));
    }

    @Override
    public Viewport setObjectFromJSON(String key, String jsonObject) {
        if (jsonObject == null) throw new IllegalArgumentException(ERROR_EMPTY_JSON);

        return new Gson().fromJson(jsonObject, Viewport.class);
    }

    @Override
    public List<Viewport> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, Viewport> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
