/*
 * Describes remote control support as a compatibility string plus touch and keyboard flags, and
 * writes it to JSON. Setting the compatibility also sets both flags, while
 * isRemoteControlCompatible reads only the string. toJSON emits the string, the flags and a fixed
 * set of functions.
 */
package com.normerel.sdk.domain.entity.session;

import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteControlCapability implements IOrgJSONSerializable<RemoteControlCapability> {
    public static final String INCOMPATIBLE = "incompatible";
    public static final String COMPATIBLE = "compatible";
    public static final String INSTALLED = "installed";
    private boolean touch;
    private boolean keyboard;
    private String compatibility;

    public RemoteControlCapability() {

    }

    /**
     * compatibility stays null here, so isRemoteControlCompatible returns false and toJSON leaves
     * out the "compatibility" key.
     */
    public RemoteControlCapability(boolean touch, boolean keyboard) {
        this.touch = touch;
        this.keyboard = keyboard;
    }

    public RemoteControlCapability(String compatibility) {
        setCompatibility(compatibility);
    }

    private boolean isKeyboard() {
        return keyboard;
    }

    private boolean isTouch() {
        return touch;
    }

    private void setKeyboard(boolean keyboard) {
        this.keyboard = keyboard;
    }

    private void setTouch(boolean touch) {
        this.touch = touch;
    }

    public String getCompatibility() {
        return compatibility;
    }

    /**
     * Example: "installed" and "compatible" give true, while "incompatible", any other string or
     * null give false.
     */
    public boolean isRemoteControlCompatible() {
        if (compatibility == null) return false;
        return compatibility.equals(COMPATIBLE) || compatibility.equals(INSTALLED);
    }

    /**
     * The argument must not be null. "installed" turns both flags on, and "incompatible" and
     * "compatible" turn both off. Any other value is still stored but keeps the flags as they
     * were, so flags from the two-boolean constructor are overwritten only for the three known
     * values.
     */
    public void setCompatibility(String compatibility) {
        if(compatibility.equals(INCOMPATIBLE) || compatibility.equals(COMPATIBLE)) {
            setTouch(false);
            setKeyboard(false);
        }

        if (compatibility.equals(INSTALLED)) {
            setTouch(true);
            setKeyboard(true);
        }
        this.compatibility = compatibility;
    }

    @Override
    public RemoteControlCapability setObjectFromJSON(String key, String value) {
        return null;
    }

    @Override
    public RemoteControlCapability setObjectFromJSON(String key, JSONObject jsonObject) {
        return null;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("compatibility", getCompatibility());
        json.put("touch", isTouch());
        json.put("keyboard", isKeyboard() );

        // Every call writes the same three functions, each with the value 1, whatever the touch
        // and keyboard flags say.
        JSONObject functions = new JSONObject();
        functions.put("home", 1);
        functions.put("back", 1);
        functions.put("overview", 1);

        json.put("functions", functions);

        return json;
    }

    @Override
    public List<RemoteControlCapability> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, RemoteControlCapability> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
