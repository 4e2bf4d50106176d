/*
 * Builds the body of a connect-to-session request, which Gson writes under the snake_case names
 * given by @SerializedName.
 */
package com.normerel.sdk.domain.entity.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * DTO model for connect to session action
 */
public class ConnectData {

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("server_tag")
    private String serverTag;

    @Expose
    @SerializedName("device_manufacturer_key")
    private String deviceManufacturer;

    @Expose
    @SerializedName("android")
    private boolean android;

    public ConnectData(String code, String serverTag, String deviceManufacturer) {
        this.code = code;
        this.serverTag = serverTag;
        this.deviceManufacturer = deviceManufacturer;
        // Only a non-null manufacturer sets android to true; a null leaves the default false, so
        // that value is sent as false.
        if (deviceManufacturer != null) {
            this.android = true;
        }
    }

    public String getCode() {
        return code;
    }
}
