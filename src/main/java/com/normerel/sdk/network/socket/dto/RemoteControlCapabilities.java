/*
 * Describes the remote-control support reported for a device: a compatibility string plus touch
 * and keyboard flags. toJSON writes these together with a fixed set of navigation functions. The
 * string constructor and setCompatibility derive both flags from the compatibility value. The
 * two-boolean constructor sets the flags directly and leaves compatibility null.
 */
package com.normerel.sdk.network.socket.dto;

import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteControlCapabilities implements IOrgJSONSerializable {

    /**
     * The compatibility values that setCompatibility recognises; only INSTALLED turns touch and
     * keyboard on.
     */
    public static final String COMPATIBLE = "compatible";
    public static final String INCOMPATIBLE = "incompatible";
    public static final String INSTALLED = "installed";

    private String compatibility;
    private boolean touch;
    private boolean keyboard;

    public RemoteControlCapabilities() {}

    public String getCompatibility() {
        return compatibility;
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

    public void setCompatibility(String compatibility) {
        // COMPATIBLE and INCOMPATIBLE both clear the flags; any string other than these and
        // INSTALLED leaves them as they were. A null argument throws NullPointerException from
        // equals.
        if (compatibility.equals(INCOMPATIBLE) || compatibility.equals(COMPATIBLE)) {
            this.setTouch(false);
            this.setKeyboard(false);
        }
        if (compatibility.equals(INSTALLED)) {
            this.setTouch(true);
            this.setKeyboard(true);
        }
        this.compatibility = compatibility;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // A null compatibility, as after the two-boolean constructor, drops this key because put
        // removes null values.
        jsonObject.put("compatibility", this.getCompatibility());
        jsonObject.put("touch", this.isTouch());
        jsonObject.put("keyboard", this.isKeyboard());

        JSONObject functions = new JSONObject();
        // Home, back and overview are always advertised as 1, whatever the flags.
        functions.put("home", 1);
        functions.put("back", 1);
        functions.put("overview", 1);
        jsonObject.put("functions", functions);

        return jsonObject;
    }

    public RemoteControlCapabilities(String compatibility) {
        this.setCompatibility(compatibility);
    }

    public RemoteControlCapabilities(boolean touch, boolean keyboard) {
        // Bypasses setCompatibility, so the flags can be set without any compatibility value.
        this.touch = touch;
        this.keyboard = keyboard;
    }

    @Override
    public List<RemoteControlCapabilities> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, RemoteControlCapabilities> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }

    @Override
    public RemoteControlCapabilities setObjectFromJSON(String key, String jsonObject) {
        return null;
    }

    @Override
    public RemoteControlCapabilities setObjectFromJSON(String key, JSONObject jsonObject) {
        return null;
    }
}
