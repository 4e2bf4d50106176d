/*
 * Holds the namespace id, parent URL and identity that SocketTransport reads when connecting,
 * subscribing and performing the child-connect handshake. The getters and the identity setter are
 * package-private, so outside code changes the identity only through SocketTransport.setIdentity.
 */
package com.normerel.sdk.data.network.socket.network;

import com.normerel.sdk.data.network.socket.channel.Identity;

public class SocketTransportConfig {
    private Identity identity;
    private String nameSpaceId;
    private String parentURL;

    public SocketTransportConfig(String nameSpaceId,
                                 String parentURL,
                                 Identity identity) {
        this.nameSpaceId = nameSpaceId;
        this.parentURL = parentURL;
        this.identity = identity;
    }

    Identity getIdentity() {
        return identity;
    }

    String getNameSpaceId() {
        return nameSpaceId;
    }

    String getParentURL() {
        return parentURL;
    }

    public void setNameSpaceId(String nameSpaceId) {
        this.nameSpaceId = nameSpaceId;
    }

    public void setParentURL(String parentURL) {
        this.parentURL = parentURL;
    }

    void setIdentity(Identity identity) {
        this.identity = identity;
    }
}
