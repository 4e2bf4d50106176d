/*
 * Estimates upload speed from the bytes counted for a send and the time it took, storing rates in
 * a LimitedQueue created with capacity 5. A timer then reports their average to a RoomStateChannel
 * every 20 seconds while there are viewers. Callers append byte counts, record a measurement with
 * the elapsed milliseconds, then drop the counter. The timer is controlled by
 * startMeasurementsSending and stopMeasurementsSending.
 */
package com.normerel.sdk.network.api.logger;

import android.util.Log;

import com.normerel.sdk.network.api.socket.attendees.Viewers;
import com.normerel.sdk.network.socket.channel.channels.RoomStateChannel;
import com.normerel.sdk.util.LimitedQueue;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class UplinkSpeedMeasurer {

    private final String TAG = UplinkSpeedMeasurer.class.getSimpleName();
    private Viewers mViewers;
    private Timer mTimer;
    private LimitedQueue<Float> mLimitedQueue;
    private Long tilesArrayByteSize = 0L;

    private boolean isMeasurerSends;


    public UplinkSpeedMeasurer(final Viewers viewers) {
        mViewers = viewers;
        mLimitedQueue = new LimitedQueue<>(5);
    }

    public void addMeasurement(final long msTime) {

        // Sends of 5000 bytes or fewer, and non-positive durations, are ignored, which also
        // prevents division by zero.
        if (tilesArrayByteSize > 5000 && msTime > 0) {
            // The rate is kilobytes per second: 20480 bytes over 500 ms gives 20 / 0.5 = 40.
            final float valueKbPerSec = ((float) tilesArrayByteSize / 1024 / ((float) msTime / 1000));
            mLimitedQueue.add(valueKbPerSec);
            Log.v(UplinkSpeedMeasurer.class.getSimpleName(),
                    MessageFormat.format("Byte Size: {0}, Ms Time {1}, Kbps {2}",
                            tilesArrayByteSize, msTime, valueKbPerSec));
        }

    }

    /**
     * The counter only grows here, so it keeps accumulating until dropByteCounter is called.
     */
    public void appendByteCounter(final int byteCount) {
        tilesArrayByteSize = tilesArrayByteSize + byteCount;
    }

    public void dropByteCounter() {
        tilesArrayByteSize = 0L;
    }

    public boolean isMeasurerSends() {
        return isMeasurerSends;
    }

    public void startMeasurementsSending(final RoomStateChannel channel) {

        // Each call creates a new Timer, whose first run is immediate and which then repeats every
        // 20000 ms.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // Nothing is reported when there are no samples or no viewers.
                if (mLimitedQueue.size() > 0 && mViewers.getNumberOfViewers() > 0) {

                    float sum = 0f;
                    for (float x : mLimitedQueue) {
                        sum += x;
                    }

                    // Plain mean of the stored rates, for example (40 + 60) / 2 = 50.
                    float averageBandwidth = sum / mLimitedQueue.size();
                    channel.setHostBandwidth(averageBandwidth + "", null);
                    Log.d(TAG, "Average bandwidth " + averageBandwidth + " kbps");
                }

            }
        }, 0, 20000);
        isMeasurerSends = true;
    }

    public void stopMeasurementsSending() {
        // A Timer cannot be restarted after cancel; startMeasurementsSending creates a new one.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        isMeasurerSends = false;
    }

}
