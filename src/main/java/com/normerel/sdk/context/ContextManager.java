package com.normerel.sdk.context;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Keeps the application context statically for the whole process. Keeps the last resumed activity
 * per instance.
 */
public class ContextManager {

    private static Context applicationContext;

    private Context context;

    /**
     * ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP after the
     * last one stops. Each construction adds another observer.
     */
    public ContextManager(ForegroundListener foregroundListener) {
        LifecycleObserver observer = new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onMoveToForeground() {
                foregroundListener.onAppForeground();
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            public void onMoveToBackground() {
                foregroundListener.onAppBackground();
            }
        };
        ProcessLifecycleOwner.get().getLifecycle().addObserver(observer);
    }

    public static Context getAppContext() {
        return applicationContext;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Callback to set activity, provided by user.
     *
     * @return activity callback
     */
    public Application.ActivityLifecycleCallbacks lifecycleCallback() {
        // Each call returns a new callbacks object, which has effect only once registered with the
        // Application.
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Only the first created activity sets the application context, unless one was set
                // already.
                if (applicationContext == null) {
                    applicationContext = activity.getApplicationContext();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The last resumed activity. The shown code never clears it on pause or destroy.
                context = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
    }

    public void setApplicationContext(Context context) {
        ContextManager.applicationContext = context;
    }

    /**
     * The SDK requires application and activity contexts.
     * This method choose which context we need, depends on context type, that user provided
     */
    public void setContext(Context context) {
        if (context instanceof Application) {
            applicationContext = context;
        }

        if (context instanceof Activity) {
            this.context = context;
        }
    }
}
