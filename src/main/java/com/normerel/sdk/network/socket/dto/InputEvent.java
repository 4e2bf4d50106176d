/*
 * Base for socket input events: it holds the raw JSON received and its "ev" string. getEvent turns
 * that raw JSON into a MouseEvent or KeyEvent depending on which keys it holds. The subclasses
 * reuse the package-visible ev field and override its accessors.
 */
package com.normerel.sdk.network.socket.dto;

import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputEvent implements IOrgJSONSerializable {

    private JSONObject jsonValue;
    String ev;

    public String getEv() {
        return ev;
    }

    public InputEvent getEvent() {
        // pick the concrete event type from the keys present
        try {
            if (jsonValue.has("x") ||
                    jsonValue.has("dx") ||
                    jsonValue.has("dy")
                    ) {
                return (InputEvent) new MouseEvent().setObjectFromJSON(jsonValue);
            } else if (jsonValue.has("k") ||
                    jsonValue.has("command") ||
                    jsonValue.has("clipboard") ||
                    jsonValue.has("paste")) {
                return (InputEvent) new KeyEvent().setObjectFromJSON(jsonValue);
            } else {
                return null;
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject getJsonValue() {
        return jsonValue;
    }

    void setEv(String ev) {
        this.ev = ev;
    }

    public void setJsonValue(JSONObject jsonValue) {
        this.jsonValue = jsonValue;
    }

    @Override
    public InputEvent setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        this.setJsonValue(jsonObject);
        if (jsonObject.has("ev")) {
            this.setEv(jsonObject.getString("ev"));
            return this;
        }
        return this;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return null;
    }

    @Override
    public List<InputEvent> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, InputEvent> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }

    @Override
    public InputEvent setObjectFromJSON(String key, String jsonObject) {
        return this;
    }
}
