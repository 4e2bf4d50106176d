/*
 * Models one chat message and converts it between its fields and org.json objects. Both
 * constructors start a message as "notsent" with an empty mid. Parsing a JSONObject copies
 * whichever keys are present and then marks the message "delivered", so status shows whether the
 * object was read from JSON or built locally. toJSON writes six fields but never status.
 * setListFromJSON walks an object of keyed entries, parses each entry's "value" and adds a clone
 * of the result to the list.
 */
package com.normerel.sdk.network.socket.dto;

import com.google.gson.Gson;
import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements IOrgJSONSerializable, Cloneable {

    private String message;
    private String senderId;
    private String mid;
    private String type;
    private String name;
    private long ts;
    private String status;

    public static final String STATUS_SENT = "sent";
    public static final String STATUS_DELIVERED = "delivered";
    /**
     * Unlike the sent and delivered constants this one is private, yet getStatus returns it until
     * setStatus or parsing replaces it.
     */
    private static final String STATUS_NOT_SENT = "notsent";

    public ChatMessage(String msg) {
        this.message = msg;
        status = STATUS_NOT_SENT;
        mid = "";
    }

    public ChatMessage() {
        status = STATUS_NOT_SENT;
        mid = "";
    }

    private String getMid() {
        return mid;
    }

    private String getSenderId() {
        return senderId;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    private void setName(String name) {
        this.name = name;
    }

    private void setSenderId(String id) {
        this.senderId = id;
    }

    /**
     * Shallow copy from Object.clone; every field is a String or a long, so the copy shares only
     * immutable values, and because the class implements Cloneable the call does not throw here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        boolean result = false;

        if (obj instanceof ChatMessage) {
            ChatMessage other = (ChatMessage) obj;
            result = other.getMessage().equals(this.message)
                    && (type == null ? other.type == null : type.equals(other.type));
            // mid is compared only when this side has one. Both constructors set it to "", so two
            // unsent messages with the same text and type are equal, while mids "a" and "b" make
            // them unequal.
            if (this.mid != null) {
                result &= other.mid.equals(this.mid);
            }
            return result;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // mid is left out, since equals skips it when this side's mid is null.
        int result = message == null ? 0 : message.hashCode();
        return 31 * result + (type == null ? 0 : type.hashCode());
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public long getTs() {
        return ts;
    }

    public String getType() {
        return type;
    }

    /**
     * Expects values that are objects with a "value" child, e.g. {"k1":{"value":{"message":"hi"}}}
     * gives a one-element list; a non-object entry fails the cast, and a missing "value" makes get
     * throw JSONException.
     */
    public List<ChatMessage> setListFromJSON(JSONObject jsonObject) throws JSONException {
        List<ChatMessage> chatMessages = new ArrayList<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // each entry keeps the message under its "value" field
            JSONObject entry = (JSONObject) jsonObject.get(key);
            JSONObject value = (JSONObject) entry.get("value");
            ChatMessage message = null;
            try {
                // Each value is passed to a fresh ChatMessage's one-argument setObjectFromJSON and
                // the returned object is cloned; if cloning threw, null would be added in its
                // place.
                message = (ChatMessage) (( ChatMessage) new ChatMessage().setObjectFromJSON(value)).clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            chatMessages.add(message);
        }
        return chatMessages;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setStatus(String status) { this.status = status; }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * JSONObject.put drops keys whose value is null, such as an unset senderId or name, while ts
     * is always written and is 0 when never set.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("message", getMessage());
        json.put("senderId", getSenderId());
        json.put("mid", getMid());
        json.put("type", getType());
        json.put("name", getName());
        json.put("ts", getTs());

        return json;
    }

    /**
     * Fills this object in place and ignores key; keys absent from jsonObject keep their current
     * values, so one instance can be updated in parts.
     */
    @Override
    public ChatMessage setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }

        if(jsonObject.has("message")) {
            setMessage(jsonObject.getString("message"));
        }

        if(jsonObject.has("senderId")) {
            setSenderId(jsonObject.getString("senderId"));
        }

        if(jsonObject.has("mid")) {
            setMid(jsonObject.getString("mid"));
        }

        if(jsonObject.has("type")) {
            setType(jsonObject.getString("type"));
        }

        if(jsonObject.has("name")) {
            setName(jsonObject.getString("name"));
        }

        if(jsonObject.has("ts")) {
            setTs(jsonObject.getLong("ts"));
        }

        // Set last and unconditionally, so any message read this way counts as delivered whatever
        // its earlier status.
        setStatus(STATUS_DELIVERED);
        return this;
    }

    /**
     * Unlike the JSONObject overload, returns a new instance built by Gson from field names and
     * leaves this untouched; Gson runs the no-argument constructor, so an absent status stays
     * "notsent".
     */
    @Override
    public ChatMessage setObjectFromJSON(String key, String jsonStr) {
        if (jsonStr == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        return new Gson().fromJson(jsonStr, ChatMessage.class);
    }

    @Override
    public List<ChatMessage> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, ChatMessage> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
