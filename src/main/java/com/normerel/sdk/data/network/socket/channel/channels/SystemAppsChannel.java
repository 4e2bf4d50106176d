package com.normerel.sdk.data.network.socket.channel.channels;

import com.normerel.sdk.data.PackageInfoSendingThread;
import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.domain.entity.deviceinfo.PackageInformationWrapper;

/**
 * Raw channel with no initial data object; it only pushes package information.
 */
public class SystemAppsChannel extends Channel {

    private ChannelInterface channelInterface;

    public SystemAppsChannel(SocketTransport transport, Config config) {
        super("system_apps", transport, config, null);
    }

    public void sendDevicePackageInfo(final PackageInformationWrapper packagesData,
                                      final ProgressUpdateCallback progressUpdateCallback) {
        // Each call starts its own thread and returns at once; calls are not serialized against
        // each other.
        PackageInfoSendingThread packageInfoSendingThread =
                new PackageInfoSendingThread(packagesData, SystemAppsChannel.this, progressUpdateCallback);
        packageInfoSendingThread.start();
    }

    public void subscribeSystemAppsChannel(ChannelInterface channelInterface) {
        this.channelInterface = channelInterface;

        on("ready", os -> this.channelInterface.onReady());

        subscribeChannel();
    }

    /**
     * The progress callback is handed to the sending thread along with this channel.
     */
    public interface ProgressUpdateCallback {
        void onProgressUpdate(String packageId, float progress);
    }

}
