/*
 * Abstracts where work runs: background executors, the UI thread, and tagged repeating tasks that
 * can be cancelled by tag, plus start and shutdown.
 */
package com.normerel.sdk.util.scheduler;

public interface SchedulersProvider {
    String INFO_COLLECTION = "info_coll";

    void runOnExecutor(Runnable task);

    void runOnExecutorDelayed(Runnable task, int delayMillis);

    void runOnUIThread(Runnable task);

    void runOnUIThreadDelayed(Runnable task, int delayMillis);

    void scheduledRunOnExecutor(String tag, Runnable task, int delayMillis);

    void unScheduleTaskRun(String tag);

    void shutdown();

    void start();
}
