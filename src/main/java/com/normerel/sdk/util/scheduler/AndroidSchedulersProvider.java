/*
 * Implements SchedulersProvider with a main-thread Handler, a cached thread pool for one-off work
 * and a four-thread scheduled pool for delayed and repeating work. start must be called first,
 * since it creates all of these and the tag map. shutdown only raises a flag that makes each later
 * submission return without running, and tasks already queued or scheduled stay as they are.
 */
package com.normerel.sdk.util.scheduler;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AndroidSchedulersProvider implements SchedulersProvider {

    private Handler mainHandler;

    private ExecutorService executor;
    private ScheduledExecutorService scheduledExecutor;

    private boolean isShuttingDown = false;

    private HashMap<String, ScheduledFuture> scheduledTasks;

    @Override
    public void runOnExecutor(Runnable task) {
        if (isShuttingDown) return;
        executor.execute(task);
    }

    @Override
    public void runOnExecutorDelayed(Runnable task, int delayMillis) {
        if (isShuttingDown) return;
        scheduledExecutor.schedule(task, delayMillis,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void runOnUIThread(Runnable task) {
        if (isShuttingDown) return;
        mainHandler.post(task);
    }


    @Override
    public void runOnUIThreadDelayed(Runnable task, int delayMillis) {
        if (isShuttingDown) return;
        mainHandler.postDelayed(task, delayMillis);
    }

    @Override
    public void scheduledRunOnExecutor(String tag, Runnable task, int delayMillis) {
        if (isShuttingDown) return;

        // Cancels any task already registered under this tag, so one tag never has two live
        // schedules.
        unScheduleTaskRun(tag);

        // Initial delay is 0, so the task runs at once and then every delayMillis; a period of
        // zero or less makes scheduleAtFixedRate throw IllegalArgumentException.
        ScheduledFuture infoCollectionTask = scheduledExecutor.scheduleAtFixedRate(
                task, 0,
                delayMillis, TimeUnit.MILLISECONDS);

        scheduledTasks.put(tag, infoCollectionTask);
    }

    @Override
    public void unScheduleTaskRun(String tag) {
        if (scheduledTasks.containsKey(tag)) {
            ScheduledFuture scheduledTask = scheduledTasks.get(tag);
            if (scheduledTask != null) {
                // cancel(false) lets a run already in progress finish. The entry stays in the map
                // until the tag is scheduled again and overwritten.
                scheduledTask.cancel(false);
            }
        }
    }

    @Override
    public void shutdown() {
        isShuttingDown = true;
    }

    @Override
    public void start() {
        scheduledTasks = new HashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newCachedThreadPool();
        scheduledExecutor = Executors.newScheduledThreadPool(4);
    }
}
