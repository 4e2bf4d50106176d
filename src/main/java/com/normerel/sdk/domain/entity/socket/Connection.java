/*
 * Carries the state of one socket connection (connection times, ping and a status string) and is
 * parsed from org.json input through Gson.
 */
package com.normerel.sdk.domain.entity.socket;

import com.google.gson.Gson;
import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Connection implements IOrgJSONSerializable<Connection> {
    /**
     * connectedAt and connectedFor are plain longs. No unit or epoch is fixed here, so they hold
     * whatever value the JSON supplies.
     */
    private long connectedAt;
    private long connectedFor;
    private float ping;
    private String status;

    public long getConnectedAt() {
        return connectedAt;
    }

    public long getConnectedFor() {
        return connectedFor;
    }

    public float getPing() {
        return ping;
    }

    public String getStatus() {
        return status;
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
        JSONObject jsonObject = new JSONObject();
        return jsonObject;
    }

    @Override
    public Connection setObjectFromJSON(String fieldName, JSONObject jsonObject) {

        if (jsonObject == null)
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");

        // The object is converted to JSON text so Gson can map it. Keys must match the field names
        // exactly (connectedAt, connectedFor, ping, status). Absent keys leave 0, 0.0 or null, and
        // a new instance is returned rather than this one.
        return new Gson().fromJson(jsonObject.toString(), Connection.class);
    }

    @Override
    public List<Connection> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, Connection> setMapFromJSON(JSONObject jsonSource) {
        return null;
    }

    @Override
    public Connection setObjectFromJSON(String fieldName, String json) {
        return null;
    }
}
