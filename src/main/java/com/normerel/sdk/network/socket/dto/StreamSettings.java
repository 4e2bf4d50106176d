/*
 * Holds stream settings: quality, scale, a setting number, laser pointer size and color, and three
 * optional flags for package loading and WebRTC. Unset numbers are marked by -1 and unset color or
 * flags by null. Values come in as JSON objects that wrap each setting in a "value" member, or as
 * single key/string pairs for the flags. toJSON writes them out and derives a "type" field from
 * the WebRTC flag.
 */
package com.normerel.sdk.network.socket.dto;

import android.support.annotation.Nullable;

import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamSettings implements IOrgJSONSerializable<StreamSettings> {
    /**
     * A value of -1 for quality, scale, settingNumber and laserPointerSize marks the setting as
     * not yet received.
     */
    private int quality = -1;
    private double scale = -1;
    private int settingNumber = -1;

    private int laserPointerSize = -1;
    private String laserPointerColor = null;

    /**
     * A null flag means the setting was never received, so the getters return Boolean and may
     * return null.
     */
    private Boolean loadPackages = null;
    private Boolean webRtcEnabled = null;
    private Boolean webRtcMediaActive = null;

    public StreamSettings() {
    }

    @Nullable
    public String getLaserPointerColor() {
        return laserPointerColor;
    }

    public int getLaserPointerSize() {
        return laserPointerSize;
    }

    public int getQuality() {
        return quality;
    }

    public double getScale() {
        return scale;
    }

    public int getSettingNumber() {
        return settingNumber;
    }

    @Nullable
    public Boolean isWebRtcEnabled() {
        return webRtcEnabled;
    }

    @Nullable
    public Boolean isWebRtcMediaActive() {
        return webRtcMediaActive;
    }

    @Nullable
    public Boolean loadPackages() {
        return loadPackages;
    }

    public void setLaserPointerColor(String laserPointerColor) {
        this.laserPointerColor = laserPointerColor;
    }

    public void setLaserPointerSize(int laserPointerSize) {
        this.laserPointerSize = laserPointerSize;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * The primitive argument is autoboxed, so once a flag has been set the setters cannot return
     * it to null.
     */
    public void setLoadPackages(boolean loadPackages) {
        this.loadPackages = loadPackages;
    }

    public void setSettingNumber(int settingNumber) {
        this.settingNumber = settingNumber;
    }

    public void setWebRtcEnabled(boolean webRtcEnabled) {
        this.webRtcEnabled = webRtcEnabled;
    }

    public void setWebRtcMediaActive(boolean webRtcMediaActive) {
        this.webRtcMediaActive = webRtcMediaActive;
    }

    /**
     * Null values for color and the three flags are dropped by org.json, so those keys appear only
     * when set. Quality, scale and size are always written, as -1 when unset. For example, with
     * webRtcEnabled true the object gets "type":"webRTC". With webRtcEnabled false or null it gets
     * "tiles".
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("quality", getQuality());
        object.put("scale", getScale());
        object.put("size", getLaserPointerSize());
        object.put("color", getLaserPointerColor());
        object.put("load_packages", loadPackages());
        object.put("webrtcEligible", isWebRtcEnabled());
        object.put("webrtcMediaActive", isWebRtcMediaActive());
        // an unset flag counts as disabled
        if (Boolean.TRUE.equals(webRtcEnabled))
            object.put("type", "webRTC");
        else
            object.put("type", "tiles");
        return object;
    }

    /**
     * Reads each setting from a wrapper object's "value" member. A key that is absent leaves its
     * field unchanged. A key that is present with a wrongly typed "value" throws JSONException,
     * and the key parameter is ignored.
     */
    @Override
    public StreamSettings setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");

        if (jsonObject.has("quality"))
            setQuality(jsonObject.getJSONObject("quality").getInt("value"));
        if (jsonObject.has("scale"))
            setScale(jsonObject.getJSONObject("scale").getDouble("value"));
        // A load_packages wrapper that has no "value" member leaves the flag as it was.
        if (jsonObject.has("load_packages")) {
            JSONObject jsonPackages = jsonObject.getJSONObject("load_packages");
            if (jsonPackages.has("value")) {
                setLoadPackages(jsonPackages.getBoolean("value"));
            }
        }
        // size and color are read from the laser pointer value when it is present
        JSONObject pointer = jsonObject;
        // For {"laser_pointer":{"value":{"size":4,"color":"red"}}}, pointer becomes the inner
        // object, size is set to 4, and the later color check sets "red". Size is read only if
        // that inner object has no "value" key of its own.
        if (jsonObject.has("laser_pointer")) {
            JSONObject jsonPointer = jsonObject.getJSONObject("laser_pointer");
            pointer = jsonPointer.getJSONObject("value");
            if (pointer.has("size") && !pointer.has("value")) {
                setLaserPointerSize(pointer.getInt("size"));
            }
        } else {
            // Without a laser_pointer entry, size and color are read from top-level "size" and
            // "color" keys, and size only if the top level has no "value" key.
            if (jsonObject.has("size") && !jsonObject.has("value")) {
                setLaserPointerSize(jsonObject.getInt("size"));
            }
        }
        if (jsonObject.has("settingNumber"))
            setSettingNumber(jsonObject.getJSONObject("settingNumber").getInt("value"));
        if (pointer.has("color"))
            setLaserPointerColor(pointer.getString("color"));
        if (jsonObject.has("webrtcEligible")) {
            JSONObject jsonRTC = jsonObject.getJSONObject("webrtcEligible");
            if (jsonRTC.has("value"))
                setWebRtcEnabled(jsonRTC.getBoolean("value"));
        }
        if (jsonObject.has("webrtcMediaActive")) {
            JSONObject jsonRTC = jsonObject.getJSONObject("webrtcMediaActive");
            if (jsonRTC.has("value"))
                setWebRtcMediaActive(jsonRTC.getBoolean("value"));
        }
        return this;
    }

    /**
     * Updates a single flag from a string. Keys other than the three flag names, including "type",
     * change nothing.
     */
    @Override
    public StreamSettings setObjectFromJSON(String key, String value) {
        if (value == null)
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        // A null key throws NullPointerException from the string switch.
        switch (key) {
            // Boolean.valueOf yields true only for "true" in any letter case, so any other text
            // sets the flag to false rather than leaving it unset.
            case "webrtcMediaActive":
                setWebRtcMediaActive(Boolean.valueOf(value));
                break;
            case "webrtcEligible":
                setWebRtcEnabled(Boolean.valueOf(value));
                break;
            case "load_packages":
                setLoadPackages(Boolean.valueOf(value));
                break;
            case "type":
                break;
        }
        return this;
    }

    @Override
    public List<StreamSettings> setListFromJSON(JSONArray array) {
        return null;
    }

    @Override
    public Map<String, StreamSettings> setMapFromJSON(JSONObject object) {
        return null;
    }
}
