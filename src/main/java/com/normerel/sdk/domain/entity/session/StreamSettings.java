/*
 * Carries the stream's quality, scale, setting number, laser-pointer size and colour, and three
 * booleans for package loading and WebRTC. applyStreamSettings merges a partial update into the
 * current values and returns a bitmask, built from the *_FLAG constants, of the fields that
 * changed. toJSON writes the current values plus a "type" chosen from the WebRTC flag. The two
 * setObjectFromJSON overloads fill this same instance from server data: either a whole object
 * whose fields are wrapped as {"value": ...}, or one key/string pair for a boolean.
 */
package com.normerel.sdk.domain.entity.session;

import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;
import com.normerel.sdk.util.BitFlagsUtil;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamSettings implements IOrgJSONSerializable<StreamSettings>{
    /**
     * Each field has its own bit, so several changes fit in the single int that
     * applyStreamSettings returns.
     */
    public static final int STREAM_QUALITY_FLAG = 1;
    public static final int STREAM_SCALE_FLAG = 1 << 1;
    public static final int SETTING_NUMBER_FLAG = 1 << 2;
    public static final int LASER_POINTER_SIZE_FLAG = 1 << 3;
    public static final int LASER_POINTER_COLOR_FLAG = 1 << 4;
    public static final int LOAD_PACKAGES_FLAG = 1 << 5;
    public static final int WEBRTC_ENABLED_FLAG = 1 << 6;
    public static final int WEBRTC_ACTIVE_FLAG = 1 << 7;

    /**
     * -1 and null mean "not set" for quality, scale, settingNumber, laserPointerSize and colour.
     */
    private int quality = -1;
    private double scale = -1;
    private int settingNumber = -1;
    private int laserPointerSize = -1;
    private String laserPointerColor = null;
    /**
     * The booleans have no unset marker and default to false.
     */
    private boolean loadPackages;
    private boolean webRtcEnabled;
    private boolean webRtcMediaActive;

    public StreamSettings() { }

    /**
     * Copies every field one by one; the colour String reference is shared, and Strings cannot
     * change.
     */
    public StreamSettings(StreamSettings streamSettings) {
        this.quality = streamSettings.quality;
        this.scale = streamSettings.scale;
        this.settingNumber = streamSettings.settingNumber;
        this.laserPointerSize = streamSettings.laserPointerSize;
        this.laserPointerColor = streamSettings.laserPointerColor;
        this.loadPackages = streamSettings.loadPackages;
        this.webRtcEnabled = streamSettings.webRtcEnabled;
        this.webRtcMediaActive = streamSettings.webRtcMediaActive;
    }

    /**
     * A field of the update is applied only when it is set and differs from the current one.
     * Example: current quality 50 and update quality 80 with every other number at -1 and colour
     * null changes quality, and STREAM_QUALITY_FLAG goes into the mask through
     * BitFlagsUtil.setFlag.
     */
    public int applyStreamSettings(StreamSettings update) {
        int changes = 0;
        int newQuality = update.getQuality();
        if(newQuality !=-1 && newQuality != getQuality()) {
            setQuality(newQuality);
            changes = BitFlagsUtil.setFlag(changes, STREAM_QUALITY_FLAG);
        }
        double scale = update.getScale();
        // Doubles are compared exactly, so 0.5 against 0.5000001 counts as a change; -1 means
        // unset.
        if(scale !=-1 && scale != getScale()) {
            setScale(scale);
            changes = BitFlagsUtil.setFlag(changes, STREAM_SCALE_FLAG);
        }
        int settingNumber = update.getSettingNumber();
        if(settingNumber !=-1 && settingNumber != getSettingNumber()) {
            setSettingNumber(settingNumber);
            changes = BitFlagsUtil.setFlag(changes, SETTING_NUMBER_FLAG);
        }
        int laserPointerSize = update.getLaserPointerSize();
        if(laserPointerSize !=-1 && laserPointerSize != getLaserPointerSize()) {
            setLaserPointerSize(laserPointerSize);
            changes = BitFlagsUtil.setFlag(changes, LASER_POINTER_SIZE_FLAG);
        }
        String laserPointerColor = update.getLaserPointerColor();
        // equals is called on the update's value, so a null current colour counts as different.
        if(laserPointerColor != null && !laserPointerColor.equals(getLaserPointerColor())) {
            setLaserPointerColor(laserPointerColor);
            changes = BitFlagsUtil.setFlag(changes, LASER_POINTER_COLOR_FLAG);
        }
        // Boolean fields have no unset marker, so any difference is copied and flagged, including
        // false replacing true.
        Boolean loadPackages = update.isLoadPackages();
        if(loadPackages != null && loadPackages != isLoadPackages()) {
            setLoadPackages(loadPackages);
            changes = BitFlagsUtil.setFlag(changes, LOAD_PACKAGES_FLAG);
        }
        Boolean webRtcEnabled = update.isWebRtcEnabled();
        if(webRtcEnabled != null && webRtcEnabled != isWebRtcEnabled()) {
            setWebRtcEnabled(webRtcEnabled);
            changes = BitFlagsUtil.setFlag(changes, WEBRTC_ENABLED_FLAG);
        }
        Boolean webRtcMediaActive = update.isWebRtcMediaActive();
        if(webRtcMediaActive != null && webRtcMediaActive != isWebRtcMediaActive()) {
            setWebRtcMediaActive(webRtcMediaActive);
            changes = BitFlagsUtil.setFlag(changes, WEBRTC_ACTIVE_FLAG);
        }
        return changes;
    }

    @Nullable
    public String getLaserPointerColor() {
        return laserPointerColor;
    }

    public int getLaserPointerSize() {
        return laserPointerSize;
    }

    public int getSettingNumber() {
        return settingNumber;
    }

    public int getQuality() {
        return quality;
    }

    public double getScale() {
        return scale;
    }

    @Nullable
    public boolean isLoadPackages() {
        return loadPackages;
    }

    @Nullable
    public boolean isWebRtcEnabled(){
        return webRtcEnabled;
    }

    @Nullable
    public boolean isWebRtcMediaActive(){
        return webRtcMediaActive;
    }

    public void setLaserPointerColor(String laserPointerColor) {
        this.laserPointerColor = laserPointerColor;
    }

    public void setLaserPointerSize(int laserPointerSize) {
        this.laserPointerSize = laserPointerSize;
    }

    public void setLoadPackages(boolean loadPackages) {
        this.loadPackages = loadPackages;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setSettingNumber(int settingNumber) {
        this.settingNumber = settingNumber;
    }

    public void setWebRtcEnabled(boolean webRtcEnabled){
        this.webRtcEnabled = webRtcEnabled;
    }

    public void setWebRtcMediaActive(boolean webRtcMediaActive){
        this.webRtcMediaActive = webRtcMediaActive;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("quality", getQuality());
        jsonObject.put("scale", getScale());
        jsonObject.put("size", getLaserPointerSize());
        jsonObject.put("color", getLaserPointerColor());
        jsonObject.put("load_packages", isLoadPackages());
        jsonObject.put("webrtcEligible", isWebRtcEnabled());
        jsonObject.put("webrtcMediaActive", isWebRtcMediaActive());
        // The type follows webRtcEnabled alone, not whether WebRTC media is active.
        if(webRtcEnabled){
            jsonObject.put("type", "webRTC");
        } else{
            jsonObject.put("type", "tiles");
        }
        return jsonObject;
    }

    @Override
    public StreamSettings setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {

            if (jsonObject.has("quality")) {
                JSONObject jsonObjectQuality = jsonObject.getJSONObject("quality");
                // getInt throws JSONException if "value" is missing, whereas load_packages and the
                // WebRTC entries skip a missing value.
                setQuality(jsonObjectQuality.getInt("value"));
            }
            if (jsonObject.has("scale")) {
                JSONObject jsonObjectQuality = jsonObject.getJSONObject("scale");
                setScale(jsonObjectQuality.getDouble("value"));
            }
            if (jsonObject.has("load_packages")) {
                JSONObject jsonObjectQuality = jsonObject.getJSONObject("load_packages");
                if (jsonObjectQuality.has("value")) {
                    setLoadPackages(jsonObjectQuality.getBoolean("value"));
                }
            }
            // Size and colour are read from the inner laser-pointer value when it is present.
            JSONObject pointer = jsonObject;
            // Without a laser_pointer entry, size and colour are read flat from the top level,
            // e.g. {"size":3,"color":"#000"}.
            if (jsonObject.has("laser_pointer")) {
                JSONObject jsonObjectPointer = jsonObject.getJSONObject("laser_pointer");
                pointer = jsonObjectPointer.getJSONObject("value");
            }
            // Size is taken only when the chosen object has no "value" key of its own.
            if (pointer.has("size") && !pointer.has("value")) {
                setLaserPointerSize(pointer.getInt("size"));
            }
            if (jsonObject.has("settingNumber")) {
                JSONObject jsonObjectQuality = jsonObject.getJSONObject("settingNumber");
                setSettingNumber(jsonObjectQuality.getInt("value"));
            }
            if (pointer.has("color")) {
                setLaserPointerColor(pointer.getString("color"));
            }
            if (jsonObject.has("webrtcEligible")) {
                JSONObject webrtc = jsonObject.getJSONObject("webrtcEligible");
                if(webrtc.has("value")) {
                    setWebRtcEnabled(webrtc.getBoolean("value"));
                }
            }
            if (jsonObject.has("webrtcMediaActive")) {
                JSONObject webrtc = jsonObject.getJSONObject("webrtcMediaActive");
                if(webrtc.has("value")) {
                    setWebRtcMediaActive(webrtc.getBoolean("value"));
                }
            }

            return this;
        } else {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
    }

    @Override
    public StreamSettings setObjectFromJSON(String key, String jsonString) {
        if (jsonString != null) {
            switch (key) {
                case "type":
                    break;
                case "webrtcEligible":
                    // Boolean.valueOf gives true only for "true" in any letter case; "1" or "yes"
                    // give false.
                    setWebRtcEnabled(Boolean.valueOf(jsonString));
                    break;
                case "load_packages":
                    setLoadPackages(Boolean.valueOf(jsonString));
                    break;
                case "webrtcMediaActive":
                    setWebRtcMediaActive(Boolean.valueOf(jsonString));
                    break;
            }
            return this;
        } else {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
    }

    @Override
    public List<StreamSettings> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, StreamSettings> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
