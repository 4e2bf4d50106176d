/*
 * Holds one raw JSON input event and turns it into a concrete mouse or key command on demand.
 * setObjectFromJSON(String, JSONObject) builds a fresh InputCommand that keeps the object and
 * copies its "ev" string. getEvent later looks at which keys the stored object has and parses it
 * again into a MouseCommand or KeyCommand. getEvent returns null when neither group of keys
 * matches or parsing fails.
 */
package com.normerel.sdk.domain.entity.remotecontrol;

import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputCommand implements IOrgJSONSerializable<InputCommand> {
    /**
     * Package-private so that KeyCommand and MouseCommand read and write it directly in their
     * equals and toJSON.
     */
    String ev;
    private JSONObject jsonValue;

    public String getEv() {
        return ev;
    }

    /**
     * Mouse keys are checked first, so an object carrying both "x" and "k" becomes a MouseCommand.
     * "y" alone matches neither test, so {"y":5} yields null. If jsonValue was never set, has()
     * throws a NullPointerException, which is caught here, so the result is null.
     */
    public InputCommand getEvent() {
        try {
            if (this.jsonValue.has("x") || this.jsonValue.has("dx") || this.jsonValue.has("dy")) {
                return new MouseCommand().setObjectFromJSON(this.jsonValue);
            }
            if (this.jsonValue.has("k") || this.jsonValue.has("command") || this.jsonValue.has("clipboard") || this.jsonValue.has("paste")) {
                return new KeyCommand().setObjectFromJSON(this.jsonValue);
            }
        } catch (JSONException | NullPointerException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public JSONObject getJsonValue() {
        return jsonValue;
    }

    /**
     * Package-private here, but both subclasses override it as public.
     */
    void setEv(String ev) {
        this.ev = ev;
    }

    public void setJsonValue(JSONObject jsonValue) {
        this.jsonValue = jsonValue;
    }

    /**
     * Keeps the raw object so that getEvent can parse it again into the concrete subtype later.
     * Each value gets its own command, since the channel's parser is shared and the command is read
     * on another thread.
     */
    @Override
    public InputCommand setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        InputCommand command = new InputCommand();
        command.jsonValue = jsonObject;
        if(jsonObject.has("ev")) {
            command.setEv(jsonObject.getString("ev"));
        }
        return command;
    }

    @Override
    public List<InputCommand> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, InputCommand> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }

    @Override
    public InputCommand setObjectFromJSON(String key, String value) {
        return this;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return null;
    }
}
