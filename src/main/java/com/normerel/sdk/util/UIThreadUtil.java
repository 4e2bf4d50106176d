/*
 * Queues a runnable on the main thread, even when called from it.
 */
package com.normerel.sdk.util;

import android.os.Handler;
import android.os.Looper;

public class UIThreadUtil {

    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
