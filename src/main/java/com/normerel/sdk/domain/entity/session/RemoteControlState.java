package com.normerel.sdk.domain.entity.session;

import com.normerel.sdk.domain.entity.remotecontrol.PluginData;
import com.normerel.sdk.domain.entity.remotecontrol.RemoteControlResponse;

/**
 * The viewer's laser-pointer or remote-control permission: a request is pending until it is
 * granted (then active) or declined. The last request's cid and operation answer both.
 */
public class RemoteControlState {

    private PluginData pluginData;
    private boolean activated;
    private boolean permissionRequestPending;
    private String cid;
    private String operation;

    public PluginData getPluginData() {
        return pluginData;
    }

    public void setPluginData(PluginData pluginData) {
        this.pluginData = pluginData;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isPermissionRequestPending() {
        return permissionRequestPending;
    }

    /**
     * Keeps the request pending and returns its pointer mode: 2 for remote control, 1 for the
     * laser pointer, 0 for anything else.
     */
    public int requestPermission(String cid, String operation) {
        this.cid = cid;
        this.operation = operation;
        permissionRequestPending = true;
        if ("remote-control".equals(operation)) {
            return 2;
        } else if ("laser-pointer".equals(operation)) {
            return 1;
        }
        return 0;
    }

    public RemoteControlResponse grant() {
        permissionRequestPending = false;
        activated = true;
        return new RemoteControlResponse(cid, operation);
    }

    public RemoteControlResponse decline() {
        permissionRequestPending = false;
        activated = false;
        return new RemoteControlResponse(cid, operation);
    }
}
