/*
 * Builds the shared SessionConfig model from a connect response, choosing the v2 or the v3 Gson
 * class by which key the JSON carries.
 */
package com.normerel.sdk.network.api.rest;

import com.google.gson.Gson;

import org.json.JSONObject;

public class ConnectSupportResponse extends Response {

    @Override
    public Object parse(JSONObject response) {
        com.normerel.sdk.network.api.model.SessionConfig sessionConfig = null;
        Gson gson = new Gson();

        // session_code is checked first, so a response that has both keys is read as v2, and a
        // response with neither key yields null.
        if (response.has("session_code")) {
            com.normerel.sdk.network.api.model.v2.SessionConfig sc = gson.fromJson(response.toString(), com.normerel.sdk.network.api.model.v2.SessionConfig.class);
            sessionConfig = new com.normerel.sdk.network.api.model.SessionConfig(sc);
        } else if (response.has("pin")) {
            com.normerel.sdk.network.api.model.v3.SessionConfig sc = gson.fromJson(response.toString(), com.normerel.sdk.network.api.model.v3.SessionConfig.class);
            sessionConfig = new com.normerel.sdk.network.api.model.SessionConfig(sc);
        }

        return sessionConfig;
    }
}
