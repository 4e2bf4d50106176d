/*
 * Sends a POST to support/connect under the socket URL by passing itself to RestAsyncClient, with
 * ConnectSupportResponse as the response type. Callers set the code and device details through
 * chained setters before calling execute, and the subclass supplies onResponse and onFailure.
 */
package com.normerel.sdk.network.api.rest;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

public abstract class ConnectSupportRequest extends Request {

    private String code = null;
    private String deviceModel = null;
    private String deviceManufacturer = null;

    public ConnectSupportRequest setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
        return this;
    }

    public ConnectSupportRequest setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
        return this;
    }

    public ConnectSupportRequest setCode(String code) {
        this.code = code;
        return this;
    }

    @Override
    public void execute(String socketURL) {
        super.execute(socketURL);
        // super.execute has already reported a null URL through onFailure, so this return only
        // stops the request from being sent.
        if (socketURL == null) {
            return;
        }
        HashMap<String, String> header = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();

        // With no code set, the POST goes out with empty params. With a code set,
        // deviceManufacturer must be set too, because it is lower-cased with no null check.
        if (this.code != null) {
            params.put("code", this.code);
            params.put("server_tag", "default");
            params.put("android", "true");
            params.put("device_manufacturer_key", this.deviceManufacturer.toLowerCase());
        }

        // If the thread pool rejects the task, the exception is only printed, and no callback is
        // called.
        try {
            new RestAsyncClient(this, baseUrl + "support/connect", "POST", params, header, ConnectSupportResponse.class).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }
}
