/*
 * Starts a support stream. After super.execute sets baseUrl from the session's socket URL, it
 * posts the session code, host auth token and client-app JSON to baseUrl plus startSupportStream
 * on the shared thread pool. The reply is parsed as SupportSocketStartResponse and returned
 * through this request's callbacks.
 */
package com.normerel.sdk.network.api.rest;

import android.os.AsyncTask;

import com.normerel.sdk.network.api.model.SessionConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public abstract class SupportSocketStartRequest extends Request {
    public void execute(SessionConfig config) {
        super.execute(config.getSocketUrl());
        // When baseUrl is null after super.execute, nothing is sent.
        if (baseUrl == null) {
            return;
        }

        Map<String, String> headersMap = new HashMap<>();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("session_code", config.getSessionCode());
        parameters.put("host_auth_token", config.getHostAuthToken());
        parameters.put("client-app", config.getClientApp().toJson());
        try {
            RestAsyncClient client = new RestAsyncClient(this, baseUrl +"startSupportStream", "POST", parameters, headersMap, SupportSocketStartResponse.class);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException exception) {
            exception.printStackTrace();
        }
    }
}
