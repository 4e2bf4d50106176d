/*
 * Holds the state of a broadcast session as six string fields: room, stream, broadcast, host
 * bandwidth, and app manifest status and progress. Fields are filled from server JSON, where each
 * entry is wrapped as an object with a "value" member, and are written back out as flat JSON.
 * Instances can be copied and overwritten field by field. The broadcast, pause and stop methods
 * set room, stream and broadcast together so that isBroadcasting reads them consistently.
 */
package com.normerel.sdk.network.socket.dto;

import android.util.Log;

import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State implements IOrgJSONSerializable<State> {

    public static final String STATUS_NOT_LOADED = "not loaded";
    public static final String STATUS_LOADED = "loaded";
    public static final String STATUS_LOADING = "loading";

    private String room;
    private String stream;
    private String broadcast;
    private String hostBandwidth;
    private String appManifestStatus;
    private String appManifestProgress;

    public State() {
    }

    /**
     * Copies all six fields from the given instance, including nulls; a null argument throws
     * NullPointerException.
     */
    public State(State state) {
        this.room = state.room;
        this.stream = state.stream;
        this.broadcast = state.broadcast;
        this.hostBandwidth = state.hostBandwidth;
        this.appManifestStatus = state.appManifestStatus;
        this.appManifestProgress = state.appManifestProgress;

    }

    /**
     * Overwrites every field here, so a field that is unset in the source becomes null in this
     * instance as well.
     */
    public void copyFrom(State state) {
        this.room = state.room;
        this.stream = state.stream;
        this.broadcast = state.broadcast;
        this.hostBandwidth = state.hostBandwidth;
        this.appManifestStatus = state.appManifestStatus;
        this.appManifestProgress = state.appManifestProgress;
    }

    /**
     * Changes only room, stream and broadcast; host bandwidth and the manifest fields keep their
     * values. After this call isBroadcasting returns true, and after pause or stop it returns
     * false.
     */
    public void broadcast() {
        room = "open";
        stream = "broadcasting";
        broadcast = "live";
    }

    public void pause() {
        room = "open";
        stream = "paused";
        broadcast = "paused";
    }

    public void stop() {
        room = "closed";
        stream = "stopped";
        broadcast = "stopped";
    }

    private String getAppManifestProgress() {
        return appManifestProgress;
    }

    public void setAppManifestProgress(String appManifestProgress) {
        this.appManifestProgress = appManifestProgress;
    }

    public String getAppManifestStatus() {
        return appManifestStatus;
    }

    /**
     * On a State built with the empty constructor room and broadcast are null, and this returns
     * false.
     */
    public boolean isBroadcasting() {
        return "open".equals(room) && "live".equals(broadcast);
    }

    public void setAppManifestStatus(String appManifestStatus) {
        this.appManifestStatus = appManifestStatus;
    }

    private void setBroadcast(String broadcast) {
        this.broadcast = broadcast;
    }

    public void setHostBandwidth(String hostBandwidth) {
        this.hostBandwidth = hostBandwidth;
    }

    private void setRoom(String room) {
        this.room = room;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    private String getBroadcast() {
        return broadcast;
    }

    private String getHostBandwidth() {
        return hostBandwidth;
    }

    private String getStream() {
        return stream;
    }

    private String getRoom() {
        return room;
    }

    /**
     * Writes flat string values under the same keys that setObjectFromJSON reads. The org.json
     * library drops a key whose value is null, so fields that were never set are left out of the
     * result. The result is also logged at verbose level under the tag "State".
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("room", getRoom());
        obj.put("stream", getStream());
        obj.put("broadcast", getBroadcast());
        obj.put("hostBandwidth", getHostBandwidth());
        obj.put("app_manifest_status", getAppManifestStatus());
        obj.put("app_manifest_progress", getAppManifestProgress());
        Log.v("State", obj.toString());
        return obj;
    }

    /**
     * Each known key must map to an object holding a string "value", e.g.
     * {"room":{"value":"open"},"broadcast":{"value":"live"}} sets room to "open" and broadcast to
     * "live", after which isBroadcasting returns true. Keys that are absent leave their fields
     * unchanged, and the key parameter is ignored. A present key whose entry is not an object, or
     * has no "value" member, throws JSONException.
     */
    @Override
    public State setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        if (jsonObject.has("room"))
            setRoom(jsonObject.getJSONObject("room").getString("value"));
        if (jsonObject.has("stream"))
            setStream(jsonObject.getJSONObject("stream").getString("value"));
        if (jsonObject.has("broadcast"))
            setBroadcast(jsonObject.getJSONObject("broadcast").getString("value"));
        if (jsonObject.has("hostBandwidth"))
            setHostBandwidth(jsonObject.getJSONObject("hostBandwidth").getString("value"));
        if (jsonObject.has("app_manifest_status"))
            setAppManifestStatus(jsonObject.getJSONObject("app_manifest_status").getString("value"));
        if (jsonObject.has("app_manifest_progress"))
            setAppManifestProgress(jsonObject.getJSONObject("app_manifest_progress").getString("value"));
        return this;
    }

    @Override
    public List<State> setListFromJSON(JSONArray array) {
        return null;
    }

    @Override
    public Map<String, State> setMapFromJSON(JSONObject object) {
        return null;
    }

    @Override
    public State setObjectFromJSON(String key, String value) {
        return this;
    }
}
