/*
 * Immutable pair of a cId and an operation string, both fixed by the constructor.
 */
package com.normerel.sdk.domain.entity.remotecontrol;

public class RemoteControlResponse {

    private String cId;
    private String operation;

    public RemoteControlResponse(String cId, String operation) {
        this.cId = cId;
        this.operation = operation;
    }

    public String getCid() {
        return cId;
    }

    public String getOperation() {
        return operation;
    }
}
