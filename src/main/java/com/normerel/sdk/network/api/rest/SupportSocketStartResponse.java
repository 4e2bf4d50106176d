/*
 * Turns the reply JSON into a SocketServerInfo by converting the JSONObject back to text and
 * letting Gson map it.
 */
package com.normerel.sdk.network.api.rest;

import com.google.gson.Gson;
import com.normerel.sdk.domain.entity.rest.SocketServerInfo;

import org.json.JSONObject;

public class SupportSocketStartResponse extends Response {
    @Override
    public Object parse(JSONObject jsonObject) {
        return new Gson().fromJson(jsonObject.toString(), SocketServerInfo.class);
    }
}
