package com.normerel.sdk.data.network.socket.dto.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains implementations of {@link IOrgJSONSerializable} methods that can be reused between different implementations.
 */
public final class OrgJSONSerializableDefaults {
    /**
     * Creates new object from string value, parsed with an empty key.
     */
    public static Object defaultSetObjectFromJSON(IOrgJSONSerializable object, String value) {
        // Delegates to the keyed overload, so an implementation only has to write the keyed
        // variant and the single-argument form follows from it.
        return object.setObjectFromJSON("", value);
    }

    /**
     * Creates new object from {@link JSONObject}, parsed with an empty key.
     *
     * @throws JSONException if it's not possible to parse passed params from JSON
     */
    public static Object defaultSetObjectFromJSON(IOrgJSONSerializable object, JSONObject jsonObject) throws JSONException {
        // Any JSONException from the keyed overload reaches the caller unchanged.
        return object.setObjectFromJSON("", jsonObject);
    }
}
