/*
 * Pointer input event with absolute position x and y, wheel deltas dx and dy, an event name and a
 * timestamp, moved to and from socket JSON. Parsing fills only fields whose keys are present and
 * names wheel input "mousewheel" when no name was given. toJSON writes all six keys, except that a
 * null ev or ts is left out.
 */
package com.normerel.sdk.network.socket.dto;

import android.support.annotation.NonNull;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class MouseEvent extends InputEvent {

    public MouseEvent(){
    }

    private int x;
    private int y;
    private float dx;
    private float dy;
    /**
     * Null when the input had no timestamp.
     */
    private Long ts;

    public float getDx() {
        return dx;
    }

    @Override
    public boolean equals(Object o) {
        // Compares ev, position, both deltas and ts. ev and ts also match when both are null.
        if (!(o instanceof MouseEvent)) return false;
        if (o == this) return true;
        MouseEvent other = (MouseEvent)o;
        return (this.ev == null ? other.ev == null : this.ev.equals(other.ev))
                && this.x == other.x && this.y == other.y &&
                this.dx == other.dx && this.dy == other.dy
                && (this.ts == null ? other.ts == null : this.ts.equals(other.ts));
    }

    public float getDy() {
        return dy;
    }

    @Override
    public String getEv() {
        return ev;
    }

    public Long getTs() {
        return ts;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setDx(float dx) {
        this.dx = dx;
    }

    public void setDy(float dy) {
        this.dy = dy;
    }

    @Override
    public void setEv(String ev) {
        this.ev = ev;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject toEventObject = new JSONObject();
        toEventObject.put("ev", this.getEv());
        toEventObject.put("x", this.getX());
        toEventObject.put("y", this.getY());
        toEventObject.put("dx", this.getDx());
        toEventObject.put("dy", this.getDy());
        toEventObject.put("ts", this.getTs());
        return toEventObject;
    }

    @NonNull
    @Override
    public String toString() {
        String string;
        // Falls back to the inherited default Object text when building the JSON throws.
        string = super.toString();
        try {
            string = toJSON().toString();
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
        return string;
    }

    /**
     * Sets the name and position and leaves both deltas at 0.
     */
    private MouseEvent(String ev, int x, int y, Long ts) {
        this.ev = ev;
        this.x = x;
        this.y = y;
        this.ts = ts;
    }

    /**
     * Sets the deltas and leaves ev null and the position at 0.
     */
    private MouseEvent(float dx, float dy, Long ts) {
        this.dx = dx;
        this.dy = dy;
        this.ts = ts;
    }

    @Override
    public MouseEvent setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        } else {
            if (jsonObject.has("ev")) {
                this.setEv(jsonObject.getString("ev"));
            }
            if (jsonObject.has("x")) {
                this.setX(jsonObject.getInt("x"));
            }
            if (jsonObject.has("dx")) {
                if (this.ev == null) {
                    this.setEv("mousewheel");
                }
                this.setDx((float) jsonObject.getDouble("dx"));
            }
            if (jsonObject.has("dy")) {
                if (this.ev == null) {
                    this.setEv("mousewheel");
                }
                this.setDy((float) jsonObject.getDouble("dy"));
            }
            if (jsonObject.has("y")) {
                this.setY(jsonObject.getInt("y"));
            }
            if (jsonObject.has("ts")) {
                this.setTs(jsonObject.getLong("ts"));
            }
            return this;
        }
    }

    @Override
    public MouseEvent setObjectFromJSON(String key, String jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        Gson gson = new Gson();
        return gson.fromJson(jsonObject,MouseEvent.class);
    }
}
