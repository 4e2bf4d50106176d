package com.normerel.sdk.plugin.model;

import android.support.annotation.NonNull;

import com.normerel.sdk.network.socket.dto.MouseEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model for remote control mouse
 *
 */
public class MouseCommand implements JsonSerializable<MouseCommand> {
    /**
     * dx, dy and ts have only private setters, so outside this class they are set only by the
     * MouseEvent constructor or fromJson.
     */
    private float dx;
    private float dy;

    /**
     * Get delta x
     *
     * @return delta x
     */
    public float getDx() {
        return dx;
    }

    /**
     * Get delta y
     *
     * @return delta y
     */
    public float getDy() {
        return dy;
    }

    /**
     * Getter for event
     *
     * @return String event
     */
    public String getEv() {
        return ev;
    }

    private String ev;
    private Long ts;

    public MouseCommand(){
    }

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
     * Getter for x
     *
     * @return Integer x
     */
    public int getX() {
        return x;
    }

    /**
     * Getter for y
     *
     * @return Integer y
     */
    public int getY() {
        return y;
    }

    /**
     * Setter for event
     *
     * @param ev String event
     */
    public void setEv(String ev) {
        this.ev = ev;
    }

    /**
     * Setter for x
     *
     * @param x Integer x
     */
    public void setX(int x) {
        this.x = x;
    }

    /**
     * Setter for y
     *
     * @param y Integer y
     */
    public void setY(int y) {
        this.y = y;
    }

    private int x;
    private int y;

    /**
     * Serialize {@link MouseCommand} in to {@link JSONObject}
     *
     * @return {@link JSONObject}
     */

    @Override
    public JSONObject toJson() {
        JSONObject motionEvent = new JSONObject();
        try {
            motionEvent.put("ev", this.ev);
            motionEvent.put("x", this.x);
            motionEvent.put("y", this.y);
            // Floats widen to double here; for example, 0.1f is written as 0.10000000149011612. A
            // NaN or infinite value throws, and the keys after it are then missing.
            motionEvent.put("dx", this.dx);
            motionEvent.put("dy", this.dy);
            motionEvent.put("ts", this.ts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return motionEvent;
    }

    /**
     * The event must not be null; every field is copied from it.
     */
    public MouseCommand(@NonNull MouseEvent m) {
        this.ev = m.getEv();
        this.x = m.getX();
        this.y = m.getY();
        this.dx = m.getDx();
        this.dy = m.getDy();
        this.ts = m.getTs();
    }

    /**
     * Deserialize a JSON string in to {@link MouseCommand}
     *
     * @param json JSON string
     * @return {@link MouseCommand}
     */
    @Override
    public MouseCommand fromJson(String json) {
        MouseCommand motionEvent = new MouseCommand();
        try {
            JSONObject jObject = new JSONObject(json);
            // Keys are read in this order, and the first missing or mistyped key aborts the rest.
            // Later fields keep 0 or null.
            motionEvent.ev = jObject.getString("ev");
            motionEvent.x = jObject.getInt("x");
            motionEvent.y = jObject.getInt("y");
            // Narrowing back to float restores the value that toJson widened.
            motionEvent.dx = (float) jObject.getDouble("dx");
            motionEvent.dy = (float) jObject.getDouble("dy");
            motionEvent.ts = jObject.getLong("ts");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return motionEvent;
    }
}
