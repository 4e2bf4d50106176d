package com.normerel.sdk.domain.entity.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "servers" object of the connect reply; its "support" entry holds the socket endpoint.
 */
public class Servers {

    @SerializedName("support")
    @Expose
    private SessionConfigSupport support;

    public SessionConfigSupport getSupport() {
        return support;
    }
}
