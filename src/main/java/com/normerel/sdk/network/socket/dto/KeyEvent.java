/*
 * Keyboard-style input event carrying an event name, key string, char code, key code and
 * timestamp, read from and written to socket JSON. Parsing maps several message forms (command,
 * clipboard, paste) onto the same ev and key fields. toJSON writes them back under the short keys
 * k and kc.
 */
package com.normerel.sdk.network.socket.dto;

import android.support.annotation.NonNull;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyEvent extends InputEvent {

    /**
     * Values for keyType, set through setKeyType. keyType is neither serialized nor part of
     * equality.
     */
    public static final String META_KEY = "META";
    public static final String FUNC_KEY = "FUNC";
    public static final String STRING_KEY = "STRING";
    public static final String SYMBOL_KEY = "SYMBOL";

    public KeyEvent(){
    }

    /**
     * Boxed so that a missing timestamp stays null, which equals handles separately.
     */
    private Long ts;
    private String key;
    private int cc;
    private int keyCode;
    private String keyType;

    /**
     * Compares ev, key, cc, keyCode and ts; keyType is not part of equality. Null ev, key or ts
     * values are equal only to null.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KeyEvent)) return false;
        if (o == this) return true;
        KeyEvent other = (KeyEvent)o;
        return (this.ev == null ? other.ev == null : this.ev.equals(other.ev))
                && (this.key == null ? other.key == null : this.key.equals(other.key))
                && this.cc == other.cc && this.keyCode == other.keyCode
                && (this.ts == null ? other.ts == null : this.ts.equals(other.ts));
    }

    public int getCc() {
        return cc;
    }

    @Override
    public String getEv() {
        // get saved event
        return ev;
    }

    public String getKey() {
        return key;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public String getKeyType() {
        return keyType;
    }

    public Long getTs() {
        return ts;
    }

    public void setCc(int cc) {
        this.cc = cc;
    }

    @Override
    public void setEv(String ev) {
        this.ev = ev;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setKeyCode(int kc) {
        this.keyCode = kc;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject toEventObject = new JSONObject();
        // org.json removes a key when it is put with null, so a null ev, key or ts is left out of
        // the output. keyType is never written.
        toEventObject.put("ev", this.getEv());
        toEventObject.put("k", this.getKey());
        toEventObject.put("cc", this.getCc());
        toEventObject.put("kc", this.getKeyCode());
        toEventObject.put("ts", this.getTs());
        return toEventObject;
    }

    @NonNull
    @Override
    public String toString() {
        String string;
        string = super.toString();
        // Falls back to the inherited default Object text when building the JSON throws.
        try {
            string = toJSON().toString();
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
        return string;
    }

    /**
     * Leaves cc and keyCode at 0 and ts null.
     */
    public KeyEvent(String ev, String key) {
        this.ev = ev;
        this.key = key;
    }

    /**
     * Stamps ts with the current wall-clock time in milliseconds.
     */
    public KeyEvent(String ev, String key, int cc, int kc) {
        this.ev = ev;
        this.key = key;
        this.cc = cc;
        this.keyCode = kc;
        this.ts = System.currentTimeMillis();
    }

    @Override
    public KeyEvent setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        } else {
            if (jsonObject.has("command")) {
                this.setEv(jsonObject.getString("command"));
            }
            if (jsonObject.has("clipboard")) {
                this.setEv("clipboard");
                this.setKey(jsonObject.getString("clipboard"));
            }
            if (jsonObject.has("paste")) {
                this.setEv("paste");
            }
            if (jsonObject.has("ev")) {
                this.setEv(jsonObject.getString("ev"));
            }
            if (jsonObject.has("k")) {
                this.setKey(jsonObject.getString("k"));
            }
            if (jsonObject.has("cc")) {
                this.setCc(jsonObject.getInt("cc"));
            }
            if (jsonObject.has("kc")) {
                this.setKeyCode(jsonObject.getInt("kc"));
            }
            if (jsonObject.has("ts")) {
                this.setTs(jsonObject.getLong("ts"));
            }
            return this;
        }
    }

    @Override
    public KeyEvent setObjectFromJSON(String key, String jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        Gson gson = new Gson();
        return gson.fromJson(jsonObject,KeyEvent.class);
    }
}
