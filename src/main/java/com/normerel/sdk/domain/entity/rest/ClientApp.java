package com.normerel.sdk.domain.entity.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Identifies the client to the socket server; sent as "client-app" in SocketStartData.
 */
public class ClientApp {

    @SerializedName("platform")
    @Expose
    private String platform;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("version")
    @Expose
    private String version;

    public ClientApp(String platform, String name, String version) {
        this.platform = platform;
        this.name = name;
        this.version = version;
    }
}
