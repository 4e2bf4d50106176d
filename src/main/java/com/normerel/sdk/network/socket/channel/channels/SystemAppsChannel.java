/*
 * Joins the "system_apps" channel without a parser and hands device package information to a
 * PackageInfoSendingThread, which gets this channel and a progress callback; the listener only
 * hears onReady.
 */
package com.normerel.sdk.network.socket.channel.channels;

import com.normerel.sdk.deviceinfo.PackageInfoSendingThread;
import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.PackagesInformation;
import com.normerel.sdk.network.socket.network.SocketTransport;

public class SystemAppsChannel extends Channel{

    private ChannelInterface channelInterface;

    public SystemAppsChannel(SocketTransport transport, Config meetingConfig) {
        super("system_apps", transport, meetingConfig, null);
    }

    public void sendDevicePackageInfo(PackagesInformation packageInformation, ProgressUpdateCallback callback){
        // Returns at once: each call starts a new thread, so two calls can run at the same time.
        new PackageInfoSendingThread(packageInformation, this, callback).start();
    }

    public interface ProgressUpdateCallback {
        /**
         * Gets a status text and a float progress value from the sending thread.
         */
        void onProgressUpdate(String status, float progress);
    }

    public void subscribeSystemAppsChannel(ChannelInterface channelInterface){
        this.channelInterface = channelInterface;

        on("ready", os -> this.channelInterface.onReady());

        subscribe();
    }
}
