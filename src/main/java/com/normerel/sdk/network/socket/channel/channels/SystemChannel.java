/*
 * Sends the device's system information over the "system" channel, which has no parser, and only
 * forwards the channel's "ready" event to the listener.
 */
package com.normerel.sdk.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.DeviceSystemInfo;
import com.normerel.sdk.network.socket.network.SocketTransport;

public class SystemChannel extends Channel{

    private ChannelInterface channelInterface;
    private String TAG = SystemChannel.class.getSimpleName();

    public SystemChannel(SocketTransport socketTransport, Config config) {
        super("system", socketTransport, config, null);
    }

    /**
     * The null key sends the whole DeviceSystemInfo object; the reply is only logged, so callers
     * get no result back.
     */
    public void sendSystemInfo(DeviceSystemInfo systemInfo){

        set(null, systemInfo, os -> {
            Log.d(TAG, "System info send");
        });
    }

    public void subscribeSystemChannel(ChannelInterface channelInterface){
        this.channelInterface = channelInterface;

        on("ready", os -> this.channelInterface.onReady());

        subscribe();
    }
}
