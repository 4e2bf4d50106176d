package com.normerel.sdk.data;

import com.normerel.sdk.data.network.socket.channel.channels.SystemAppsChannel;
import com.normerel.sdk.domain.entity.deviceinfo.PackageInformationWrapper;

import java.util.concurrent.TimeUnit;

/**
 * Sends packages one at a time and waits for each channel reply before sending the next.
 */
public class PackageInfoSendingThread extends Thread {

    private final Object mLock = new Object();
    private Object mConfirmed;
    private PackageInformationWrapper packagesInfo;
    private SystemAppsChannel destinationChannel;
    private SystemAppsChannel.ProgressUpdateCallback progressUpdateCallback;

    public PackageInfoSendingThread(PackageInformationWrapper packagesInfo, SystemAppsChannel destinationChannel, SystemAppsChannel.ProgressUpdateCallback progressUpdateCallback) {
        this.packagesInfo = packagesInfo;
        this.destinationChannel = destinationChannel;
        this.progressUpdateCallback = progressUpdateCallback;
    }

    @Override
    public void run() {
        super.run();
        PackageInformationWrapper.PackagesIterator iterator = packagesInfo.iterator();
        while (iterator.hasNext()) {
            // The reply reports progress and then wakes the waiting loop below.
            final Object token = new Object();
            destinationChannel.set(null, iterator.next(), json -> {
                synchronized (mLock) {
                    progressUpdateCallback.onProgressUpdate("loading", iterator.getProgress());
                    mConfirmed = token;
                    mLock.notify();
                }
            });
            // Wait for the channel to confirm the package, at most two seconds
            synchronized (mLock) {
                try {
                    // Waits at most 2000 ms. On timeout the loop moves on to the next package
                    // without a reply.
                    long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(2);
                    long remaining = TimeUnit.SECONDS.toMillis(2);
                    while (mConfirmed != token && remaining > 0) {
                        mLock.wait(remaining);
                        remaining = deadline - System.currentTimeMillis();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reports "loaded" at 100 whether or not every package was confirmed.
        progressUpdateCallback.onProgressUpdate("loaded", 100.0F);
    }
}
