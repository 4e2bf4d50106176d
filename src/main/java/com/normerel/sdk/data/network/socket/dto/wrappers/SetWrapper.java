/*
 * Builds the positional JSON array sent with a request-set event: key, value, timestamp and source
 * in that order. A null key is left out, so the array then starts with the value and has three
 * elements.
 */
package com.normerel.sdk.data.network.socket.dto.wrappers;

import org.json.JSONArray;

public class SetWrapper {
    private String key;

    private Object value;
    private Long timestamp;

    private String source;

    public SetWrapper(String key, Object value, Long timestamp, String source) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
        this.source = source;
    }

    public JSONArray toJSON() {
        JSONArray jsonArray = new JSONArray();
        if (key != null) {
            jsonArray.put(key);
        }
        jsonArray.put(value);
        jsonArray.put(timestamp);
        jsonArray.put(source);
        return jsonArray;
    }
}
