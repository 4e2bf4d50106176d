package com.normerel.sdk.data.network.socket.dto.interfaces;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface for JSONObject serialization logic.
 * <p>
 * Clients can reuse existing, implemented logic with {@link OrgJSONSerializableDefaults}.
 */
public interface IOrgJSONSerializable<T> {

    /**
     * Message text for implementations that reject a null jsonObject argument; constants in an
     * interface are implicitly public, static and final.
     */
    static final String ERROR_EMPTY_JSON = "Argument [jsonObject] can't be null";

    /**
     * Creates Map<String, T> from JSON.
     *
     * @param jsonObject JSONObject to parse.
     * @throws JSONException if it's not possible to parse passed params from JSON
     */
    Map<String, T> setMapFromJSON(JSONObject jsonObject) throws JSONException;


    /**
     * Creates List<T> from JSON.
     *
     * @param jsonArray JSONArray to parse.
     */
    List<T> setListFromJSON(JSONArray jsonArray);

    /**
     * Creates new object of type <T> from {@link JSONObject}.
     * <p>
     * See {@link OrgJSONSerializableDefaults#defaultSetObjectFromJSON(IOrgJSONSerializable, JSONObject)} for usage example.
     *
     * @throws JSONException if it's not possible to parse passed params from JSON
     */
    @SuppressWarnings("unchecked")
    default T setObjectFromJSON(JSONObject jsonObject) throws JSONException {
        return (T) OrgJSONSerializableDefaults.defaultSetObjectFromJSON(this, jsonObject);
    }

    /**
     * Creates new object of type [T] from string value.
     */
    @SuppressWarnings("unchecked")
    default T setObjectFromJSON(String value) {
        return (T) OrgJSONSerializableDefaults.defaultSetObjectFromJSON(this, value);
    }

    /**
     * Creates new object of type [T].
     * This method is basically the same as {@link #setObjectFromJSON(JSONObject)}, but
     * also receives the key of the value that is being parsed.
     *
     * @param key    JSon object key for which {@param object} is being parsed.
     * @param object {@link JSONObject} being parsed.
     * @return T parsed object.
     * @throws JSONException if it's not possible to parse passed params from JSON
     */
    T setObjectFromJSON(String key, JSONObject object) throws JSONException;

    /**
     * Creates new object of type [T] from a string value, given the key being parsed.
     * ChannelDataWrapper sends both JSON strings and booleans here, booleans turned into "true" or
     * "false".
     */
    T setObjectFromJSON(String key, String value);

    /**
     * @return JSON representation of this object.
     * @throws JSONException if JSONException occurs in serialization of the objects.
     */
    JSONObject toJSON() throws JSONException;
}
