/*
 * File transfer channel named files. Subscribing registers a ready handler and a pub handler, then
 * subscribes through the transport. The ready handler marks the channel ready before telling the
 * listener, and the pub handler passes FilesWrapper payloads on. Payloads of any other type are
 * dropped.
 */
package com.normerel.sdk.data.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.domain.entity.filetransfer.FilesWrapper;

public class FileTransferChannel extends Channel<FilesWrapper> {

    private FileTransferInterface channelInterface;

    public FileTransferChannel(SocketTransport transport, Config options) {
        super("files", transport, options, new FilesWrapper());
    }

    public void subscribeFileTransferChannel(FileTransferInterface listener) {
        this.channelInterface = listener;

        on("ready", args -> {
            Log.v("SOCKET_IO", "filesChannel event ready");
            setReady(true);
            channelInterface.onReady();
        }).on("pub", args -> {
            Log.v("SOCKET_IO", "filesChannel event pub");
            // The second event argument carries the value, matching Channel's emits of key, then
            // value.
            if (args[1] instanceof FilesWrapper) {
                FilesWrapper wrapper = (FilesWrapper) args[1];
                channelInterface.onPub(wrapper);
            }
        });

        subscribeChannel();
    }

    /* ===== Interface for callbacks =====*/

    public interface FileTransferInterface extends ChannelInterface {
        void onPub(FilesWrapper wrapper);
    }
}
