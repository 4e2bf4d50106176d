/*
 * Base class for REST requests: execute stores the URL in baseUrl with a trailing slash for
 * subclasses to use, or reports a null URL through onFailure with code 400.
 */
package com.normerel.sdk.network.api.rest;

import android.util.Log;

public abstract class Request {

    String baseUrl;

    abstract public void onResponse(Object response);
    abstract public void onFailure(String error, int errorCode);

    void execute(String url) {
        baseUrl = url;

        if (baseUrl == null) {
            onFailure("Empty socket url", 400);
            return;
        }

        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }

        Log.v("REQUEST", "baseURL " + url);
    }
}
