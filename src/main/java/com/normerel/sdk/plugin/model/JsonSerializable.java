package com.normerel.sdk.plugin.model;

import org.json.JSONObject;

/**
 * fromJson is an instance method that returns a new T, so parsing needs an existing instance to
 * call it on.
 */
public interface JsonSerializable<T> {

    JSONObject toJson();
    T fromJson(String json);

}
