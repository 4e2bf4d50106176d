/*
 * Gson-mapped holder for a support session's region, numeric id, endpoint and server instance id;
 * the JSON keys match the field names, and only the endpoint has a getter.
 */
package com.normerel.sdk.domain.entity.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionConfigSupport {

    @Expose
    @SerializedName("region")
    public String region;

    @Expose
    @SerializedName("id")
    public long id;

    @Expose
    @SerializedName("endpoint")
    public String endpoint;

    @Expose
    @SerializedName("serverInstanceId")
    public String serverInstanceId;

    public String getEndpoint() {
        return endpoint;
    }
}
