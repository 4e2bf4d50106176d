/*
 * Tracks incoming permission requests on the "permission_requests" channel and keeps the matching
 * mode in a field read by getRemoteControlMode. Each "pub" event carries a cid and an operation
 * name. "remote-control" maps to 2 and "laser-pointer" to 1, and all three values go to
 * onPublished. "removed" resets the mode to 0 before calling onRemoved.
 */
package com.normerel.sdk.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.network.SocketTransport;

public class PermissionRequestChannel extends Channel {

    private PermissionRequestChannelInterface channelInterface;
    /**
     * Holds 0 for none, 1 for laser pointer and 2 for remote control.
     */
    private int remoteControlMode = 0;

    public PermissionRequestChannel(SocketTransport socketTransport, Config config) {
        super("permission_requests", socketTransport, config, null);
    }

    public int getRemoteControlMode() {
        return remoteControlMode;
    }

    public void subscribePermissionRequestChannel(PermissionRequestChannelInterface channelInterface) {

        this.channelInterface = channelInterface;
        this.on("ready", args -> {
            Log.v("SOCKET_IO", "PermissionRequestChannel channel ready");
            setReady(true);
            this.channelInterface.onReady();
        })
                .on("pub", args -> {
                    Log.v("SOCKET_IO", "Permission request event published");

                    String cid = "", operationMode = "";
                    // With fewer than two arguments both strings stay empty, so neither name
                    // matches and the previous mode is reported unchanged.
                    if (args.length > 1) {
                        cid = args[0].toString();
                        operationMode = args[1].toString();
                    }

                    if (operationMode.equals("remote-control")) {
                        remoteControlMode = 2;
                    }

                    if (operationMode.equals("laser-pointer")) {
                        remoteControlMode = 1;
                    }
                    this.channelInterface.onPublished(cid, operationMode, remoteControlMode);
                }).on("removed", args -> {
            Log.v("SOCKET_IO", "Permission request event removed");
            remoteControlMode = 0;
            this.channelInterface.onRemoved();
        });
        this.subscribe();
    }

    public interface PermissionRequestChannelInterface extends ChannelInterface {
        void onPublished(String peerId, String type, int remoteControlMode);

        void onRemoved();
    }

}
