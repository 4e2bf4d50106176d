/*
 * Delivers file-transfer events on the "files" channel. Subscribing stores the listener, wires
 * "ready" to mark the channel ready and notify the listener, and forwards each "pub" payload that
 * is a FilesWrapper to onPub; both events are logged under the SOCKET_IO tag.
 */
package com.normerel.sdk.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.FilesWrapper;
import com.normerel.sdk.network.socket.network.SocketTransport;

public class FileTransferChannel extends Channel<FilesWrapper> {

    private FileTransferInterface channelInterface;

    public FileTransferChannel(SocketTransport socketTransport, Config config) {
        super("files", socketTransport, config, new FilesWrapper());
    }

    public void subscribeFileTransferChannel(FileTransferInterface channelInterface) {
        this.channelInterface = channelInterface;
        this.on("ready", args -> {
            Log.v("SOCKET_IO", "filesChannel event ready");
            setReady(true);
            this.channelInterface.onReady();
        })
                .on("pub", args -> {
                    Log.v("SOCKET_IO", "filesChannel event pub");
                    // Payloads of any other type are dropped silently. The event must still carry
                    // at least two elements, because args[1] is read without a length check.
                    if (args[1] instanceof FilesWrapper) {
                        FilesWrapper filesWrapper = (FilesWrapper) args[1];
                        this.channelInterface.onPub(filesWrapper);
                    }
                });
        this.subscribe();
    }

    public interface FileTransferInterface extends ChannelInterface {
        void onPub(FilesWrapper fileDTO);
    }
}
