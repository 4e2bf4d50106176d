/*
 * Describes one connection's timing, ping and status as received from JSON. Parsing goes through
 * Gson, while toJSON always returns an empty object, so none of this state is sent.
 */
package com.normerel.sdk.network.socket.dto;

import com.google.gson.Gson;
import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Connection implements IOrgJSONSerializable {

    private long connectedAt;
    private long connectedFor;
    private float ping;
    private String status;

    public long getConnectedAt() {
        return this.connectedAt;
    }

    public long getConnectedFor() {
        return this.connectedFor;
    }

    public float getPing() {
        return this.ping;
    }

    public String getStatus() {
        return this.status;
    }

    public void setConnectedAt(long connectedAt) {
        this.connectedAt = connectedAt;
    }

    public void setConnectedFor(long connectedFor) {
        this.connectedFor = connectedFor;
    }

    public void setPing(float ping) {
        this.ping = ping;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject();
    }

    /**
     * Converts jsonObject to text and lets Gson map it by field name (connectedAt, connectedFor,
     * ping, status) into a new Connection, leaving this untouched and ignoring key; fields absent
     * from the JSON stay 0 or null.
     */
    @Override
    public Connection setObjectFromJSON(String key, JSONObject jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        Connection connection = new Gson().fromJson(jsonObject.toString(), Connection.class);
        return connection;
    }

    /**
     * Only the JSONObject overload parses; this one and the list and map methods return null.
     */
    @Override
    public Connection setObjectFromJSON(String key, String jsonStr) {
        return null;
    }

    @Override
    public List<Connection> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, Connection> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
