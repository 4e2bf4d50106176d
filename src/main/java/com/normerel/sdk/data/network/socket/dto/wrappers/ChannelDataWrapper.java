/*
 * Wraps one channel entry (a typed value or a raw string, plus a timestamp and a source) and fills
 * it in place from JSON the socket layer receives. Parsing reads the "ts", "s" and "value" fields
 * and hands "value" on to the wrapped object's own parser. setMapFromJSON builds one such wrapper
 * per key of a JSON object. The one-argument parse methods route through the shared defaults with
 * an empty key, which ends in the two-argument JSONObject parse.
 */
package com.normerel.sdk.data.network.socket.dto.wrappers;

import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;
import com.normerel.sdk.data.network.socket.dto.interfaces.OrgJSONSerializableDefaults;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelDataWrapper<T extends IOrgJSONSerializable<T>> implements IOrgJSONSerializable {
    private Long timestamp;
    private String source;

    private T value;
    /**
     * Holds a "value" string when no typed value is present to parse it.
     */
    private String stringValue;

    public ChannelDataWrapper(T value) {
        this.value = value;
        // Timestamp defaults to the current time in milliseconds; source stays null.
        this.timestamp = System.currentTimeMillis();
    }

    public ChannelDataWrapper(T value, Long timestamp, String source) {
        this.value = value;
        this.timestamp = timestamp;
        this.source = source;
    }

    public ChannelDataWrapper(String value, Long timestamp, String source) {
        this.stringValue = value;
        this.timestamp = timestamp;
        this.source = source;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    public String getSource() {
        return source;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getTS() {
        return timestamp;
    }

    public T getValue() {
        return value;
    }

    @Override
    public ChannelDataWrapper setObjectFromJSON(String jsonKey,
                                                JSONObject object) throws JSONException {
        // Each field is optional; absent keys leave the current timestamp and source untouched.
        if (object.has("ts")) {
            this.timestamp = object.getLong("ts");
        }
        if (object.has("s")) {
            this.source = object.getString("s");
        }
        if (object.has("value")) {
            Object valueObject = object.get("value");
            // A nested object goes to the typed value's parser together with this call's key, and
            // the parser's result replaces value.
            if (valueObject instanceof JSONObject) {
                this.value = this.value.setObjectFromJSON(jsonKey, (JSONObject) valueObject);
            }
            if (valueObject instanceof String) {
                // With a typed value the string is parsed by it; without one the raw string is
                // kept in stringValue.
                if (value != null) {
                    this.value = this.value.setObjectFromJSON(jsonKey, (String) valueObject);
                } else {
                    this.stringValue = (String) valueObject;
                }
            }
            // Booleans become "true" or "false" and reuse the string parser; with no typed value
            // they are dropped, as are numbers, arrays and any other type.
            if (valueObject instanceof Boolean) {
                if (this.value != null) {
                    String value = String.valueOf(valueObject);
                    this.value = this.value.setObjectFromJSON(jsonKey, value);
                }
            }
        } else {
            // Without a "value" key the whole object is the payload and is parsed by the typed
            // value with an empty key; a parse error is printed and the previous value kept.
            try {
                this.value = this.value.setObjectFromJSON(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returns this same instance, mutated in place.
        return this;
    }

    @Override
    public Map<String, ChannelDataWrapper> setMapFromJSON(JSONObject jsonObject) throws JSONException {
        Map<String, ChannelDataWrapper> map = new HashMap<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Each entry is parsed into its own copy of this wrapper, so fields absent from an
            // entry keep this wrapper's values. getJSONObject throws if an entry is not an object.
            ChannelDataWrapper<T> entry = new ChannelDataWrapper<>(this.value, this.timestamp, this.source);
            entry.stringValue = this.stringValue;
            // The one-argument call resolves to setObjectFromJSON("", ...) on the entry, so it
            // returns the entry itself and the typed value is parsed with an empty key, not the
            // map key.
            ChannelDataWrapper instance = (ChannelDataWrapper) entry.setObjectFromJSON(jsonObject.getJSONObject(key));
            map.put(key, instance);
        }
        return map;
    }

    @Override
    public List<ChannelDataWrapper> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public T setObjectFromJSON(String value) {
        return (T) OrgJSONSerializableDefaults.defaultSetObjectFromJSON(this, value);
    }

    @Override
    public T setObjectFromJSON(JSONObject jsonObject) throws JSONException {
        return (T) OrgJSONSerializableDefaults.defaultSetObjectFromJSON(this, jsonObject);
    }

    @Override
    public ChannelDataWrapper setObjectFromJSON(String key, String value) {
        return null;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public void setTS(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
