/*
 * Estimates upload speed from byte counts and send durations. Callers add bytes with
 * appendByteCounter, report the send time with addMeasurement and clear the count with
 * dropByteCounter, since addMeasurement does not reset it. Each rate goes into a queue built with
 * a limit of 5. A timer started by startMeasurementsSending logs their average every 20 seconds
 * until stopMeasurementsSending cancels it.
 */
package com.normerel.sdk.util.logger;

import android.util.Log;

import com.normerel.sdk.data.network.socket.channel.channels.RoomStateChannel;
import com.normerel.sdk.util.LimitedQueue;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class UplinkSpeedMeasurer {

    private final String TAG = UplinkSpeedMeasurer.class.getSimpleName();
    private Long tilesArrayByteSize = 0L;

    private boolean isMeasurerSends;
    private LimitedQueue<Float> mLimitedQueue;
    private Timer mTimer;

    public UplinkSpeedMeasurer() {
        mLimitedQueue = new LimitedQueue<>(5);
    }

    public void addMeasurement(long sentTimeMs) {
        // Batches of 5000 bytes or less are skipped, and a zero or negative time is rejected so
        // the division below never divides by zero.
        if (tilesArrayByteSize > 5000 && sentTimeMs > 0) {
            // Rate is bytes over 1024 per second: 10240 bytes sent in 500 ms gives 10 / 0.5 = 20.
            float transferRateKbps = tilesArrayByteSize / 1024f / (sentTimeMs / 1000f);
            mLimitedQueue.add(transferRateKbps);
            Log.v(UplinkSpeedMeasurer.class.getSimpleName(), MessageFormat.format("Byte Size: {0}, Ms Time {1}, Kbps {2}", tilesArrayByteSize, sentTimeMs, transferRateKbps));
        }
    }

    public void appendByteCounter(long length) {
        tilesArrayByteSize = tilesArrayByteSize + length;
    }

    public void dropByteCounter() {
        tilesArrayByteSize = 0L;
    }

    public boolean isMeasurerSends() {
        return isMeasurerSends;
    }

    public void startMeasurementsSending(RoomStateChannel channel) {
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // With no samples yet nothing is logged; the first run fires at once after
                // scheduling.
                if (mLimitedQueue.size() > 0) {
                    float bandwidthSum = 0;
                    Iterator<Float> it = mLimitedQueue.iterator();
                    while (it.hasNext()) {
                        bandwidthSum += it.next();
                    }
                    float averageBandwidth = bandwidthSum / mLimitedQueue.size();
                    Log.d(TAG, "Average bandwidth " + averageBandwidth + " kbps");
                }
            }
        }, 0, 20000);
        isMeasurerSends = true;
    }

    public void stopMeasurementsSending() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        isMeasurerSends = false;
    }
}
