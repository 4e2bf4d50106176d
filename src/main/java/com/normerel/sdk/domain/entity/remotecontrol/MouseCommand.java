/*
 * Models a pointer event that carries either an absolute position (x, y) or wheel deltas (dx, dy),
 * plus a timestamp. InputCommand.getEvent creates one when the raw object has "x", "dx" or "dy",
 * then fills it with setObjectFromJSON(String, JSONObject). That method names the event
 * "mousewheel" when deltas arrive without an "ev". toJSON writes all six fields under their own
 * names, and toString prints that JSON.
 */
package com.normerel.sdk.domain.entity.remotecontrol;

import com.google.gson.Gson;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class MouseCommand extends InputCommand {

    private int x;
    private int y;
    private float dx;
    private float dy;
    private Long ts;

    private Long getTs() {
        return ts;
    }

    private void setDx(float dx) {
        this.dx = dx;
    }

    private void setDy(float dy) {
        this.dy = dy;
    }

    private void setTs(Long ts) {
        this.ts = ts;
    }

    /**
     * dx and dy are compared with ==, so a NaN delta never matches. A null ev or ts is equal only
     * to null.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof MouseCommand))
            return false;
        if(obj == this)
            return true;

        MouseCommand that = (MouseCommand)obj;

        return (this.ev == null ? that.ev == null : this.ev.equals(that.ev)) && this.x == that.x && this.y == that.y && this.dx == that.dx && this.dy == that.dy && (this.ts == null ? that.ts == null : this.ts.equals(that.ts));
    }

    public float getDx() {
        return dx;
    }

    public float getDy() {
        return dy;
    }

    @Override
    public String getEv() {
        return ev;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public void setEv(String ev) {
        this.ev = ev;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public MouseCommand() {
        super();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("ev", getEv());
        obj.put("x", getX());
        obj.put("y", getY());
        // The float deltas are widened to double when stored, so 0.1f is written as
        // 0.10000000149011612.
        obj.put("dx", getDx());
        obj.put("dy", getDy());
        // org.json drops a null value, so a missing ts or ev leaves that key out of the object.
        obj.put("ts", getTs());
        return obj;
    }

    @NotNull
    @Override
    public String toString() {
        // Falls back to Object.toString if toJSON throws.
        String res = super.toString();
        try {
            res = toJSON().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    private MouseCommand(String ev, int x, int y, Long ts) {
        this.ev = ev;
        this.x = x;
        this.y = y;
        this.ts = ts;
    }

    /**
     * ev is left null here, so toJSON leaves out "ev".
     */
    private MouseCommand(float dx, float dy, Long ts) {
        this.dx = dx;
        this.dy = dy;
        this.ts = ts;
    }

    @Override
    public MouseCommand setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        // "ev" is read before the deltas, so an explicit event name, or one already set on this
        // instance, stops the "mousewheel" default below. {"dy":-3} gives ev "mousewheel", dy -3.0
        // and dx 0. {"ev":"move","dx":1} keeps "move".
        if(jsonObject.has("ev")) {
            setEv(jsonObject.getString("ev"));
        }
        if(jsonObject.has("x")) {
            setX(jsonObject.getInt("x"));
        }
        if(jsonObject.has("dx")) {
            if(this.ev == null) {
                setEv("mousewheel");
            }
            // The double is narrowed to float, so precision beyond float is lost.
            setDx((float)jsonObject.getDouble("dx"));
        }
        if(jsonObject.has("dy")) {
            if(this.ev == null) {
                setEv("mousewheel");
            }
            setDy((float)jsonObject.getDouble("dy"));
        }
        if(jsonObject.has("y")) {
            setY(jsonObject.getInt("y"));
        }
        if(jsonObject.has("ts")) {
            setTs(jsonObject.getLong("ts"));
        }
        return this;
    }

    /**
     * Returns a new Gson-built instance rather than filling this one; the key argument is ignored.
     */
    @Override
    public MouseCommand setObjectFromJSON(String key, String value) {
        if (value == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        // Gson uses field names, so the keys toJSON writes (ev, x, y, dx, dy, ts) map straight
        // back. Unlike the JSONObject overload, this path never applies the "mousewheel" default.
        return new Gson().fromJson(value, MouseCommand.class);
    }
}
