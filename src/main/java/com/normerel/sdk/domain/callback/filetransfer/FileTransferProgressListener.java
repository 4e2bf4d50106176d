package com.normerel.sdk.domain.callback.filetransfer;

/**
 * Progress updates carry a success flag, and errors arrive as a message.
 */
public interface FileTransferProgressListener {
    void onUpdate(int progress, boolean success);

    void onError(String error);
}
