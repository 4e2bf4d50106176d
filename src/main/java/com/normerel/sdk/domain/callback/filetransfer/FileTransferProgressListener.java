package com.normerel.sdk.domain.callback.filetransfer;

/**
 * Progress updates carry a flag that is true once the transfer is complete, and errors arrive as
 * a message.
 */
public interface FileTransferProgressListener {
    void onUpdate(int progress, boolean complete);

    void onError(String error);
}
