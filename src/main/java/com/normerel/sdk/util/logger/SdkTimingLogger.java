package com.normerel.sdk.util.logger;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

 /**
  * Records timestamped splits and writes the time between consecutive splits to logcat.
  */
 public class SdkTimingLogger {

    public static final String SDK_TAG = "Normerel.sdk.logger";

    /**
     * Shared by all instances. Every method checks it on each call, so toggling it mid-run also
     * affects loggers that already exist.
     */
    private static boolean disabled = false;

    /** The Log tag to use for logging the timings. */
    private String mTag;

    /** A label to be included in every log. */
    private String mLabel;

    /** Stores the time of each split. */
    private ArrayList<Long> mSplits;

    /** Stores the labels for each split. */
    private ArrayList<String> mSplitLabels;

    /**
     * @param tag the log tag to use while logging the timings
     * @param label a string to be displayed with each log
     */
    public SdkTimingLogger(String tag, String label) {
        reset(tag, label);
    }

    /**
     * Clear and initialize the timing log with the specified tag and label.
     * @param tag the log tag to use while logging the timings
     * @param label a string to be displayed with each log
     */
    private void reset(String tag, String label) {
        mTag = tag;
        mLabel = label;
        reset();
    }

    public static void setDisabled(boolean disabled) {
        SdkTimingLogger.disabled = disabled;
    }

    /**
     * Clear and initialize the timing log.
     */
    private void reset() {
        if (disabled) return;
        if (mSplits == null) {
            mSplits = new ArrayList<Long>();
            mSplitLabels = new ArrayList<String>();
        } else {
            mSplits.clear();
            mSplitLabels.clear();
        }
        // The first split has a null label and marks the start. dumpToLog measures every later
        // split from it.
        addSplit(null);
    }

    /**
     * Add a split for the current time, labeled with splitLabel.
     *
     * @param splitLabel a label to associate with this split.
     */
    public void addSplit(String splitLabel) {
        if (disabled) return;
        if (mSplits == null) reset();
        // elapsedRealtime is in milliseconds and is unaffected by wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        mSplits.add(now);
        mSplitLabels.add(splitLabel);
    }

    /**
     * Dumps the timings to the log using Log.d().
     */
    public void dumpToLog() {
        if (disabled) return;
        if (mSplits == null) reset();
        Log.d(mTag, mLabel + ": begin");
        // With splits at 100, 130 and 180, this logs "30 ms, a" and "50 ms, b", then "end, 80 ms".
        // With only the start split, it logs "end, 0 ms".
        long first = mSplits.get(0);
        long now = first;
        for (int i = 1; i < mSplits.size(); i++) {
            now = mSplits.get(i);
            String splitLabel = mSplitLabels.get(i);
            long prev = mSplits.get(i - 1);
            Log.d(mTag, mLabel + ":      " + (now - prev) + " ms, " + splitLabel);
        }
        Log.d(mTag, mLabel + ": end, " + (now - first) + " ms");
    }

    //Returns time passed from the previous split till splitLabel in ms (the start time for the first split)
    public long getSplit(String splitLabel) {
        // Duplicate labels resolve to the first match. A null label matches the start split, which
        // returns a raw timestamp rather than a duration.
        if (mSplitLabels != null && mSplitLabels.contains(splitLabel)) {
            int pos = mSplitLabels.indexOf(splitLabel);
            if (pos < 0) return -1;
            if (pos == 0) return mSplits.get(0);
            return mSplits.get(pos) - mSplits.get(pos - 1);
        } else {
            return -1;
        }
    }
}
