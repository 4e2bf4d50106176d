/*
 * Represents one chat message, converts it to and from JSON, and tracks a delivery status that the
 * mark methods move between not-sent, in-transfer and delivered. setObjectFromJSON with a
 * JSONObject fills the current instance key by key and then marks it delivered. The String
 * overload instead builds a separate instance through Gson. setListFromJSON with a JSONObject
 * walks a keyed container, parses each nested value into a fresh message and collects clones of
 * them. Equality and hashing depend only on mid, so messages that share a mid compare equal even
 * when their text differs.
 */
package com.normerel.sdk.domain.entity.chat;

import com.google.gson.Gson;
import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements IOrgJSONSerializable<ChatMessage>, Cloneable {

    private String message;
    private String senderId;
    private String name;
    private String type;
    private long ts;

    /**
     * Holds one of the three STATUS_ codes below; the mark methods set it, the is methods test it,
     * and toJSON does not write it.
     */
    private int status;
    private final int STATUS_NOT_SENT = 1;
    private final int STATUS_IN_TRANSFER = 2;
    private final int STATUS_DELIVERED = 3;

    /**
     * Both constructors start this as the empty string, so two fresh messages without an id
     * compare equal under equals.
     */
    private String mid;

    /**
     * These defaults describe an outgoing message: type host makes isOwn true, and the status
     * starts as not sent.
     */
    public ChatMessage() {
        this.markNotSent();
        this.type = "host";
        this.mid = "";
    }
    public ChatMessage(String message) {
        this.message = message;
        this.markNotSent();
        this.type = "host";
        this.mid = "";
    }

    public String getMessage() {
        return message;
    }
    private void setMessage(String message) {
        this.message = message;
    }

    private String getSenderId() {
        return senderId;
    }
    private void setSenderId(String senderId) {
        this.senderId = senderId;
    }
    public String getName() {
        return name;
    }
    private void setName(String name) {
        this.name = name;
    }

    private String getMid() {
        return mid;
    }
    public void setMid(String mid) {
        this.mid = mid;
    }

    public long getTs() {
        return ts;
    }
    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setType(String type) {
        this.type = type;
    }
    public String getType() {
        return type;
    }
    /**
     * True only when type is exactly host, the value the constructors assign; a parsed message
     * keeps whatever type its JSON carried.
     */
    public boolean isOwn() {
        return type.equals("host");
    }

    /**
     * Object.clone copies each field, and every field is a String or a primitive, so the copy
     * shares only immutable strings and its status can change on its own.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Only mid is compared, so text, sender and status are ignored; two messages with mid a1 and
     * different text are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (this == obj)
            return true;
        if (!(obj instanceof ChatMessage))
            return false;

        ChatMessage chatMessage = (ChatMessage)obj;
        return mid.equals(chatMessage.mid);
    }

    /**
     * Hashes mid alone to stay consistent with equals, and returns 0 when mid is null.
     */
    @Override
    public int hashCode() {
        return mid == null ? 0 : mid.hashCode();
    }

    public void markNotSent() {
        this.status = STATUS_NOT_SENT;
    }
    public void markTransfering() {
        this.status = STATUS_IN_TRANSFER;
    }
    public void markDelivered() {
        this.status = STATUS_DELIVERED;
    }
    public boolean isNotSent() {
        return this.status == STATUS_NOT_SENT;
    }
    public boolean isTransfering() {
        return this.status == STATUS_IN_TRANSFER;
    }
    public boolean isDelivered() {
        return this.status == STATUS_DELIVERED;
    }

    /**
     * The field argument is not used. Only keys present in jsonObject overwrite fields, so
     * {"mid":"a1","ts":5} sets mid and ts and leaves message, sender, type and name unchanged.
     */
    @Override
    public ChatMessage setObjectFromJSON(String field, JSONObject jsonObject) throws JSONException {
        if(jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        if (jsonObject.has("message"))
            this.setMessage(jsonObject.getString("message"));
        if (jsonObject.has("senderId"))
            this.setSenderId(jsonObject.getString("senderId"));
        if (jsonObject.has("mid"))
            this.setMid(jsonObject.getString("mid"));
        if (jsonObject.has("type"))
            this.setType(jsonObject.getString("type"));
        if (jsonObject.has("name"))
            this.setName(jsonObject.getString("name"));
        if (jsonObject.has("ts"))
            this.setTs(jsonObject.getLong("ts"));
        // This runs whether or not any key was present, so every message read this way counts as
        // delivered.
        markDelivered();
        return this;
    }

    @Override
    public List<ChatMessage> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    /**
     * Expects each key to map to a wrapper holding the message under value, as in
     * {"a1":{"value":{...}}}. The key itself is never copied; mid comes only from the nested
     * value. List order follows the object's key iteration, and an entry that is not an object
     * fails in the casts.
     */
    public List<ChatMessage> setListFromJSON(JSONObject jsonObject) throws JSONException {
        List<ChatMessage> list = new ArrayList<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String mid = keys.next();
            JSONObject message = (JSONObject) jsonObject.get(mid);
            JSONObject encodedMsg = (JSONObject) message.get("value");
            ChatMessage chatMessage = null;
            try {
                // parsing fills a fresh instance for each entry, which is stored as a copy
                chatMessage = (ChatMessage) new ChatMessage().setObjectFromJSON(encodedMsg).clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            // When cloning fails the stack trace is printed and null is still added, so the list
            // keeps one entry per key.
            list.add(chatMessage);
        }
        return list;
    }

    @Override
    public Map<String, ChatMessage> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }

    /**
     * Returns a new instance built by Gson and leaves this one untouched; field is ignored. Gson
     * matches JSON keys to the Java field names, such as message, senderId and mid.
     */
    @Override
    public ChatMessage setObjectFromJSON(String field, String jsonObject) {
        if(jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }

        Gson gson = new Gson();
        return gson.fromJson(jsonObject, ChatMessage.class);
    }


    /**
     * Writes six keys but not status, so a round trip through setObjectFromJSON comes back marked
     * delivered. org.json drops a key whose value is null, so an unset senderId or name is left
     * out rather than written as null.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("message", this.getMessage());
        jsonObject.put("senderId", this.getSenderId());
        jsonObject.put("mid", this.getMid());
        jsonObject.put("type", this.getType());
        jsonObject.put("name", this.getName());
        jsonObject.put("ts", this.getTs());

        return jsonObject;
    }
}
