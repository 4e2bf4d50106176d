package com.normerel.sdk.plugin.model;

import com.normerel.sdk.network.socket.dto.KeyEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model for remote control keys
 *
 */
public class KeyCommand implements JsonSerializable<KeyCommand> {
    /**
     * Serialized under the field names as keys. ts is boxed, so it can be null.
     */
    private int keyCode;
    private int cc;
    private int metaState;
    private String ev;
    private String key;
    private Long ts;
    private String charSequence;

    /**
     * Used by fromJson; all fields start at 0 or null.
     */
    public KeyCommand(){
    }
    /**
     * Getter for cc
     *
     * @return Integer cc
     */
    public int getCc() {
        return cc;
    }

    /**
     * Getter for charSequence
     *
     * @return String charSequence
     */
    public String getCharSequence() {
        return charSequence;
    }

    /**
     * Getter for event
     *
     * @return String event
     */
    public String getEv() {
        return ev;
    }

    /**
     * Getter for key
     *
     * @return String key
     */
    public String getKey() {
        return key;
    }

    /**
     * Getter for keyCode
     *
     * @return Integer keyCode
     */
    public int getKeyCode() {
        return keyCode;
    }

    /**
     * Getter for meta state
     *
     * @return Integer meta state
     */
    public int getMetaState() {
        return metaState;
    }

    /**
     * Get timestamp
     *
     * @return timestamp
     */
    public Long getTs() {
        return ts;
    }

    /**
     * Setter for cc
     *
     * @param cc Integer cc
     */
    public void setCc(int cc) {
        this.cc = cc;
    }

    /**
     * Setter for charSequence
     *
     * @param charSequence String charSequence
     */
    public void setCharSequence(String charSequence) {
        this.charSequence = charSequence;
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
     * Setter for key
     *
     * @param key String key
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Setter for keyCode
     *
     * @param keyCode Integer keyCode
     */
    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    /**
     * Setter for meta state
     *
     * @param newMetaState Integer new meta state
     */
    public void setMetaState(int newMetaState) {
        this.metaState = newMetaState;
    }

    /**
     * Set timestamp
     *
     * @param ts timestamp
     */
    public void setTs(Long ts) {
        this.ts = ts;
    }

    /**
     * Serialize {@link KeyCommand} in to {@link JSONObject}
     *
     * @return {@link JSONObject}
     */
    @Override
    public JSONObject toJson() {
        JSONObject keyEvent = new JSONObject();
        try {
            // Null ev, key, charSequence or ts are dropped from the JSON rather than written as
            // null.
            keyEvent.put("ev", this.ev);
            keyEvent.put("key", this.key);
            keyEvent.put("cc", this.cc);
            keyEvent.put("keyCode", this.keyCode);
            keyEvent.put("metaState", this.metaState);
            keyEvent.put("charSequence", this.charSequence);
            keyEvent.put("ts", this.ts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keyEvent;
    }

    /**
     * Copies only five fields; metaState stays 0 and charSequence stays null.
     */
    public KeyCommand(KeyEvent e) {
        this.ev = e.getEv();
        this.key = e.getKey();
        this.cc = e.getCc();
        this.keyCode = e.getKeyCode();
        this.ts = e.getTs();
    }

    /**
     * Deserialize a JSON string in to {@link KeyCommand}
     *
     * @param json JSON string
     * @return {@link KeyCommand}
     */
    @Override
    public KeyCommand fromJson(String json) {
        // Returns a new instance and leaves this one untouched.
        KeyCommand keyEvent = new KeyCommand();
        try {
            JSONObject jObject = new JSONObject(json);
            // Keys are read in this order, and the first missing or mistyped key aborts the rest;
            // a missing or null charSequence is read as null instead.
            // Fields after it keep their defaults: 0 for the ints, null for charSequence and ts.
            keyEvent.ev = jObject.getString("ev");
            keyEvent.key = jObject.getString("key");
            // getInt and getLong also accept numeric strings and truncate fractions; for example,
            // "7.9" reads as 7.
            keyEvent.cc = jObject.getInt("cc");
            keyEvent.keyCode = jObject.getInt("keyCode");
            keyEvent.metaState = jObject.getInt("metaState");
            keyEvent.charSequence = jObject.isNull("charSequence") ? null : jObject.getString("charSequence");
            keyEvent.ts = jObject.getLong("ts");
        } catch (JSONException e1) {
            // Parse failures are only logged; the partial object is still returned.
            e1.printStackTrace();
        }
        return keyEvent;
    }
}
