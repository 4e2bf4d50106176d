/*
 * Models a key or text input event: the key text, cc, keyCode, a timestamp and a separate keyType.
 * InputCommand.getEvent creates one with the no-argument constructor and fills it through
 * setObjectFromJSON(String, JSONObject). toJSON writes the fields back under the short names "k",
 * "cc", "kc" and "ts", and toString prints that JSON. keyType is set only through setKeyType and
 * is absent from parsing, toJSON and equals.
 */
package com.normerel.sdk.domain.entity.remotecontrol;

import com.google.gson.Gson;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyCommand extends InputCommand {

    public static final String META_KEY = "META";
    public static final String STRING_KEY = "STRING";
    public static final String FUNC_KEY = "FUNC";
    public static final String SYMBOL_KEY = "SYMBOL";
    private String key;
    private int cc;
    private int keyCode;
    private Long ts;
    private String keyType;

    public KeyCommand() {
    }

    private Long getTs() {
        return ts;
    }

    private void setCc(int cc) {
        this.cc = cc;
    }

    private void setKey(String key) {
        this.key = key;
    }

    private void setTs(Long ts) {
        this.ts = ts;
    }

    /**
     * Compares ev, key, cc, keyCode and ts but not keyType. Null ev, key or ts values are equal
     * only to null.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof KeyCommand))
            return false;
        if(obj == this)
            return true;

        KeyCommand that = (KeyCommand)obj;

        return (this.ev == null ? that.ev == null : this.ev.equals(that.ev)) && (this.key == null ? that.key == null : this.key.equals(that.key)) && this.cc == that.cc && this.keyCode == that.keyCode && (this.ts == null ? that.ts == null : this.ts.equals(that.ts));
    }

    public int getCc() {
        return cc;
    }

    @Override
    public String getEv() {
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

    @Override
    public void setEv(String ev) {
        this.ev = ev;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("ev", getEv());
        obj.put("k", getKey());
        obj.put("cc", getCc());
        obj.put("kc", getKeyCode());
        obj.put("ts", getTs());
        return obj;
    }

    @Override
    @NotNull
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

    /**
     * ts is stamped with the current wall-clock time in milliseconds, so two commands built from
     * the same arguments at different moments are not equal.
     */
    public KeyCommand(String ev, String key, int code, int keyCode) {
        this.ev = ev;
        this.key = key;
        this.cc = code;
        this.keyCode = keyCode;
        this.ts = System.currentTimeMillis();
    }

    /**
     * cc and keyCode stay 0 and ts stays null, so toJSON leaves out "ts".
     */
    public KeyCommand(String ev, String key){
        this.ev = ev;
        this.key = key;
    }

    /**
     * Later checks override earlier ones: "ev" replaces any event set from "command", "clipboard"
     * or "paste", and "paste" replaces the "clipboard" event but keeps its text as key. Absent
     * keys leave fields unchanged; the key argument is ignored.
     */
    @Override
    public KeyCommand setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        // "command", "clipboard" and "paste" are the same keys that make getEvent choose this
        // class, so one of them or "k" is always present when called from there. For example,
        // {"command":"undo","k":"z"} sets ev to "undo" and key to "z".
        if (jsonObject.has("command")) {
            setEv(jsonObject.getString("command"));
        }
        if (jsonObject.has("clipboard")) {
            setEv("clipboard");
            setKey(jsonObject.getString("clipboard"));
        }
        if (jsonObject.has("paste")) {
            setEv("paste");
        }
        if(jsonObject.has("ev")) {
            setEv(jsonObject.getString("ev"));
        }
        if(jsonObject.has("k")) {
            setKey(jsonObject.getString("k"));
        }
        if(jsonObject.has("cc")) {
            setCc(jsonObject.getInt("cc"));
        }
        if (jsonObject.has("kc")) {
            setKeyCode(jsonObject.getInt("kc"));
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
    public KeyCommand setObjectFromJSON(String key, String value) {
        if (value == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        // Gson matches JSON names to field names, so the "k" and "kc" keys that toJSON writes do
        // not fill key or keyCode here; only "ev", "cc" and "ts" carry over.
        return new Gson().fromJson(value, KeyCommand.class);
    }
}
