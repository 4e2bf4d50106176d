package com.normerel.sdk.network.socket.dto;

import com.google.gson.Gson;
import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Resolution implements IOrgJSONSerializable {

    private double density;
    private int height;
    private int width;

    public double getDensity() {
        return density;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setDensity(double density) {
        this.density = density;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("width", this.getWidth());
        jsonObject.put("height", this.getHeight());
        jsonObject.put("density", this.getDensity());
        return jsonObject;
    }

    /**
     * Updates this instance in place. Only keys present in the object are applied, and the others
     * keep their current values. A present key whose value isn't numeric makes getInt or getDouble
     * throw JSONException.
     */
    @Override
    public Resolution setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) throw new IllegalArgumentException("Argument [jsonObject] can't be null");

        if (jsonObject.has("width")) {
            this.setWidth(jsonObject.getInt("width"));
        }
        if (jsonObject.has("height")) {
            this.setHeight(jsonObject.getInt("height"));
        }
        if (jsonObject.has("density")) {
            this.setDensity(jsonObject.getDouble("density"));
        }
        return this;
    }

    /**
     * Unlike the JSONObject overload, this leaves this untouched and returns a new instance that
     * Gson builds from the string. The key is ignored.
     */
    @Override
    public Resolution setObjectFromJSON(String key, String jsonObject) {
        if (jsonObject == null) throw new IllegalArgumentException("Argument [jsonObject] can't be null");

        return new Gson().fromJson(jsonObject, Resolution.class);
    }

    @Override
    public List<Resolution> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, Resolution> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
