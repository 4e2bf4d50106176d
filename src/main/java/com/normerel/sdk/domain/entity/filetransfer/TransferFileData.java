/*
 * Bundles what one file transfer over a socket needs: the endpoint and socket id, the host auth
 * token, the session id and the FileModel being sent. All values are set once in the constructor
 * and only read afterwards.
 */
package com.normerel.sdk.domain.entity.filetransfer;

import org.jetbrains.annotations.NotNull;

public class TransferFileData {

    private String socketEndpoint;
    private String socketId;
    private String hostAuthToken;
    private String sessionId;
    private FileModel fileData;

    public TransferFileData(@NotNull String socketEndpoint, @NotNull String socketId, @NotNull String hostAuthToken, @NotNull String sessionId, @NotNull FileModel fileData) {
        this.socketEndpoint = socketEndpoint;
        this.socketId = socketId;
        this.hostAuthToken = hostAuthToken;
        this.sessionId = sessionId;
        this.fileData = fileData;
    }

    public FileModel getFileData() {
        return fileData;
    }

    /**
     * Delegates to the file model, so it returns null when the model has no name.
     */
    public String getFileName(){
        return fileData.getName();
    }

    public String getHostAuthToken() {
        return hostAuthToken;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSocketEndpoint() {
        return socketEndpoint;
    }

    public String getSocketId() {
        return socketId;
    }
}
