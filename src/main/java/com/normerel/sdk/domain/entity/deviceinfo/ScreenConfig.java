/*
 * Carries the device screen metrics and capture settings that are exchanged with the remote side.
 * toJSON writes three keys, and two readers take values back. The org.json reader updates this
 * instance in place for whichever of width, height and density are present, then returns this. The
 * string reader hands the whole text to Gson and returns a new instance, leaving this one
 * unchanged. Gson matches keys to the Java field names, so it can also fill orientation, scale,
 * quality and the remaining fields.
 */
package com.normerel.sdk.domain.entity.deviceinfo;

import com.google.gson.Gson;
import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device screen: size, density, orientation and the frame rotation to correct (-1 for none),
 * with the viewer's scale and quality for capture. Only width, height and density travel in JSON.
 */
public class ScreenConfig implements IOrgJSONSerializable<ScreenConfig> {

    private double density;
    private int height;
    private int width;
    private int densityDpi;
    private int orientation;
    /**
     * Gson builds through the no-arg constructor, so text that lacks this key still gives -1.
     */
    private int frameRotation = -1;
    /**
     * Factor that capture scales frames by; 0 when not given.
     */
    private double scale;
    /**
     * JPEG quality that tiles capture encodes at (0-100).
     */
    private int quality = 100;

    public ScreenConfig() {}

    /**
     * Leaves density, densityDpi and orientation at 0, frameRotation at -1 and quality at 100.
     */
    public ScreenConfig(int width, int height, double scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public double getDensity() {
        return density;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getFrameRotation() {
        return frameRotation;
    }

    public double getScale() {
        return scale;
    }

    public int getQuality() {
        return quality;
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

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setFrameRotation(int frameRotation) {
        this.frameRotation = frameRotation;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("width", this.getWidth());
        jsonObject.put("height", this.getHeight());
        jsonObject.put("density", this.getDensity());
        return jsonObject;
    }

    @Override
    public ScreenConfig setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        // Rejects null before any field is touched; key is not used.
        if (jsonObject == null) throw new IllegalArgumentException("Argument [jsonObject] can't be null");

        // Each key is optional and an absent key keeps the current value. A key that is present
        // but not numeric makes getInt throw JSONException after the earlier keys were written, so
        // the instance can be left half updated.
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

    @Override
    public ScreenConfig setObjectFromJSON(String key, String jsonObject) {
        if (jsonObject == null) throw new IllegalArgumentException("Argument [jsonObject] can't be null");

        // Returns a separate instance and ignores key; fields missing from the text keep the
        // no-arg constructor defaults, such as quality 100.
        return new Gson().fromJson(jsonObject, ScreenConfig.class);
    }

    @Override
    public List<ScreenConfig> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, ScreenConfig> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
