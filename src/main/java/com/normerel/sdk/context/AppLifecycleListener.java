/*
 * Reacts to lifecycle stop and start events. On stop it marks the app as background and, when an
 * app-stream-only session is active, hides the overlay and pauses the session. On start it marks
 * the app as foreground and undoes that pause with showOverlay and resumeSession.
 */
package com.normerel.sdk.context;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.util.Log;

import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.support.SupportHelperInternal;

public class AppLifecycleListener implements LifecycleObserver {

    /**
     * Set only when this listener paused the session. A resume therefore follows only its own
     * pause, never a session that became inactive some other way.
     */
    private boolean mAppGoneBackground = false;

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        Log.d("AppLifecycleListener", "onMoveToBackground");
        SupportHelperInternal.getInstance().setAppForeground(false);
        if (SupportHelper.getInstance().isAppStreamOnly() &&
                SupportHelper.getInstance().isSessionActive()) {
            if (!mAppGoneBackground) {
                mAppGoneBackground = true;
                SupportHelper.getInstance().hideOverlay();
                SupportHelper.getInstance().pauseSession();
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        Log.d("AppLifecycleListener", "onMoveToForeground");
        SupportHelperInternal.getInstance().setAppForeground(true);
        if (SupportHelper.getInstance().isAppStreamOnly() &&
                !SupportHelper.getInstance().isSessionActive()) {
            // Repeated start events without a stop in between do nothing, because the flag is
            // cleared on the first resume.
            if (mAppGoneBackground) {
                mAppGoneBackground = false;
                SupportHelper.getInstance().showOverlay();
                SupportHelper.getInstance().resumeSession();
            }
        }
    }
}
