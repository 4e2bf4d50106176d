package com.normerel.sdk.context;

/**
 * Called by ContextManager on process ON_START and ON_STOP, on the main thread.
 */
public interface ForegroundListener {
    void onAppForeground();

    void onAppBackground();
}
