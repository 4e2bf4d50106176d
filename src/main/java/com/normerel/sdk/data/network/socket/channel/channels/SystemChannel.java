package com.normerel.sdk.data.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.domain.entity.deviceinfo.DeviceSystemInfo;

/**
 * Raw channel with no initial data; it only pushes device system info.
 */
public class SystemChannel extends Channel {
    private String TAG = SystemChannel.class.getSimpleName();

    private ChannelInterface channelInterface;

    public SystemChannel(SocketTransport transport, Config config) {
        super("system", transport, config, null);
    }

    public void sendSystemInfo(DeviceSystemInfo systemInfo) {
        set(null, systemInfo, os -> {
            Log.d(TAG, "System info send");
        });
    }

    public void subscribeSystemChannel(ChannelInterface channelInterface) {
        this.channelInterface = channelInterface;

        // Only forwards onReady; this handler does not call setReady.
        on("ready", os -> this.channelInterface.onReady());

        subscribeChannel();
    }
}
