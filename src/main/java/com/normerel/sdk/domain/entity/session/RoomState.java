/*
 * Holds the state of a room as strings for room, stream, broadcast, host bandwidth, and app
 * manifest status and progress. broadcast, pause and stop set the room, stream and broadcast
 * values together. setObjectFromJSON reads wrapped values from JSON, and toJSON writes all six
 * fields back flat and logs the result. The copy constructor and copyFrom copy all six fields,
 * sharing the immutable strings.
 */
package com.normerel.sdk.domain.entity.session;

import android.util.Log;

import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomState implements IOrgJSONSerializable<RoomState> {

    public final static String STATUS_LOADING = "loading";
    public final static String STATUS_LOADED = "loaded";
    public final static String STATUS_NOT_LOADED = "not loaded";

    private String room;
    private String stream;
    private String broadcast;

    private String hostBandwidth;

    /**
     * A new instance reports status "not loaded" until it is set; the other five fields start
     * null.
     */
    private String appManifestStatus = STATUS_NOT_LOADED;

    private String appManifestProgress;

    /**
     * Copies all six fields from a non-null state. copyFrom does the same into an existing
     * instance.
     */
    public RoomState(RoomState state) {
        this.room = state.room;
        this.stream = state.stream;
        this.broadcast = state.broadcast;
        this.hostBandwidth = state.hostBandwidth;
        this.appManifestStatus = state.appManifestStatus;
        this.appManifestProgress = state.appManifestProgress;

    }

    /**
     * A fresh instance has room and broadcast null and returns false. True only for
     * room "open" with broadcast "live".
     */
    public boolean isBroadcasting() {
        return "open".equals(room) && "live".equals(broadcast);
    }

    public String getAppManifestStatus() {
        return appManifestStatus;
    }

    private String getAppManifestProgress() {
        return appManifestProgress;
    }

    private String getBroadcast() {
        return broadcast;
    }

    private String getHostBandwidth() {
        return hostBandwidth;
    }

    private String getRoom() {
        return room;
    }

    private String getStream() {
        return stream;
    }

    /**
     * After this call isBroadcasting returns true. pause keeps room "open" but sets broadcast to
     * "paused", so isBroadcasting then returns false, as it also does after stop.
     */
    public void broadcast() {
        room = "open";
        stream = "broadcasting";
        broadcast = "live";
    }

    @Override
    public RoomState setObjectFromJSON(String key, String value) {
        // Returns this unchanged; the key and value are not read.
        return this;
    }
    @Override
    public RoomState setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        // Each field arrives as an object with a "value" string, as in {"room":{"value":"open"}},
        // and a missing key leaves its field unchanged. A key that is not an object, or that lacks
        // "value", makes getJSONObject or getString throw JSONException, possibly after earlier
        // fields were already set.
        if (jsonObject == null) throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        if (jsonObject.has("room")) setRoom( jsonObject.getJSONObject("room").getString("value"));
        if (jsonObject.has("stream")) setStream( jsonObject.getJSONObject("stream").getString("value"));
        if (jsonObject.has("broadcast")) setBroadcast( jsonObject.getJSONObject("broadcast").getString("value"));
        if (jsonObject.has("hostBandwidth")) setHostBandwidth( jsonObject.getJSONObject("hostBandwidth").getString("value"));
        if (jsonObject.has("app_manifest_status")) setAppManifestStatus( jsonObject.getJSONObject("app_manifest_status").getString("value"));
        if (jsonObject.has("app_manifest_progress")) setAppManifestProgress( jsonObject.getJSONObject("app_manifest_progress").getString("value"));
        return this;
    }

    public RoomState() {

    }

    public void copyFrom(RoomState state) {
        room = state.room;
        stream = state.stream;
        broadcast = state.broadcast;
        hostBandwidth = state.hostBandwidth;
        appManifestStatus = state.appManifestStatus;
        appManifestProgress = state.appManifestProgress;
    }

    public void pause() {
        room = "open";
        stream = "paused";
        broadcast = "paused";
    }

    public void setAppManifestProgress(String appManifestProgress) {
        this.appManifestProgress = appManifestProgress;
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

    public void stop() {
        room = "closed";
        stream = "stopped";
        broadcast = "stopped";

    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Unlike the input format, values are written directly, as {"room":"open"}, and put omits
        // null fields.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("room", getRoom());
        jsonObject.put("stream", getStream());
        jsonObject.put("broadcast", getBroadcast());
        jsonObject.put("hostBandwidth", getHostBandwidth());
        jsonObject.put("app_manifest_status", getAppManifestStatus());
        jsonObject.put("app_manifest_progress", getAppManifestProgress());
        // Every call logs the JSON at verbose level under the tag "State".
        Log.v("State", jsonObject.toString());
        return jsonObject;
    }

    @Override
    public List<RoomState> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, RoomState> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
