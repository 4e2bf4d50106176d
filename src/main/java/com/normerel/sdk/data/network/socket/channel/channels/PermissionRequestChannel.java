/*
 * Permission request channel. Subscribing registers ready, pub and removed handlers and then
 * subscribes. Ready marks the channel ready before notifying the listener, pub hands the published
 * key and value to the listener as cid and operation, and removed calls onRemoved.
 */
package com.normerel.sdk.data.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;

public class PermissionRequestChannel extends Channel {

    private PermissionRequestChannelInterface channelInterface;

    public PermissionRequestChannel(SocketTransport transport, Config options) {
        super("permission_requests", transport, options, null);
    }

    public void subscribePermissionRequestChannel(PermissionRequestChannelInterface listener) {
        this.channelInterface = listener;

        on("ready", args -> {
            Log.v("SOCKET_IO", "PermissionRequestChannel channel ready");
            setReady(true);
            channelInterface.onReady();
        }).on("pub", args -> {
            Log.v("SOCKET_IO", "Permission request event published");
            String cid = "";
            String operation = "";
            // With fewer than two arguments the listener still gets onPublished, with both strings
            // empty; otherwise both are read with toString.
            if (args.length > 1) {
                cid = args[0].toString();
                operation = args[1].toString();
            }

            channelInterface.onPublished(cid, operation);
        }).on("removed", args -> {
            Log.v("SOCKET_IO", "Permission request event removed");
            channelInterface.onRemoved();
        });

        subscribeChannel();
    }

    /* ===== Interface for callbacks =====*/

    public interface PermissionRequestChannelInterface extends ChannelInterface {
        void onPublished(String cid, String operation);

        void onRemoved();
    }
}
