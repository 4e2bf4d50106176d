/*
 * Parsers subclass this to turn a JSON response into a model object.
 */
package com.normerel.sdk.network.api.rest;

import org.json.JSONObject;

abstract class Response {

    public abstract Object parse(JSONObject response);
}
