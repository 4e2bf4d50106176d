/*
 * Bridges the file-transfer channel to the socket client: each files payload the channel publishes
 * is passed straight to the client's publishFiles, which hands it to the session listener.
 */
package com.normerel.sdk.data.network.socket;

import com.normerel.sdk.data.network.socket.channel.channels.FileTransferChannel;
import com.normerel.sdk.domain.entity.filetransfer.FilesWrapper;

public final class FileTransferAdapter implements FileTransferChannel.FileTransferInterface {
    private final SupportSocketClient client;

    public FileTransferAdapter(SupportSocketClient client) {
        this.client = client;
    }

    @Override
    public final void onPub(FilesWrapper pf) {
        client.publishFiles(pf);
    }
}
