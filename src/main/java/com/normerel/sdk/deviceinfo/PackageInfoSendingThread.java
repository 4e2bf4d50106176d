/*
 * Sends packages one at a time over a SystemAppsChannel on its own thread, waiting for each send's
 * callback before moving on. Each callback reports a "loading" progress value taken from the
 * iterator. After the last package it reports "loaded" at 100.
 */
package com.normerel.sdk.deviceinfo;

import com.normerel.sdk.network.socket.channel.channels.SystemAppsChannel;
import com.normerel.sdk.network.socket.dto.PackagesInformation;

public class PackageInfoSendingThread extends Thread {

    private final Object mLock = new Object();
    private PackagesInformation packagesInfo;
    private SystemAppsChannel destinationChannel;
    private SystemAppsChannel.ProgressUpdateCallback progressUpdateCallback;

    public PackageInfoSendingThread(PackagesInformation packagesInfo, SystemAppsChannel destinationChannel, SystemAppsChannel.ProgressUpdateCallback progressUpdateCallback) {
        this.packagesInfo = packagesInfo;
        this.destinationChannel = destinationChannel;
        this.progressUpdateCallback = progressUpdateCallback;
    }

    @Override
    public void run() {
        super.run();
        PackagesInformation.PackagesIterator iterator = packagesInfo.iterator();
        while (iterator.hasNext()) {
            // A fresh one-element array for each package lets the lambda set the ack flag, because
            // a captured local must be effectively final.
            final boolean[] acked = new boolean[1];
            destinationChannel.set(null, iterator.next(), (packageInfo -> {
                synchronized (mLock){
                    progressUpdateCallback.onProgressUpdate("loading",iterator.getProgress());
                    acked[0] = true;
                    mLock.notifyAll();
                }
            }));
            // Wait for the send acknowledgement, at most two seconds per package
            synchronized (mLock){
                try {
                    long deadline = System.currentTimeMillis() + 2000;
                    long remaining = 2000;
                    // Checking the flag handles a callback that fires before this wait starts, and
                    // also any spurious wakeup. After about 2000 ms without an ack it moves on
                    // anyway, and an interrupt only ends the wait for this package.
                    while (!acked[0] && remaining > 0) {
                        mLock.wait(remaining);
                        remaining = deadline - System.currentTimeMillis();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        progressUpdateCallback.onProgressUpdate("loaded",100.0f);
    }
}
