/*
 * Records in static fields the dialog activity created most recently and whether one sits between
 * onResume and onPause. Other code can use these to check visibility or to close the current
 * dialog through dismissDialog.
 */
package com.normerel.sdk.presentation.ui.view.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseDialogActivity extends AppCompatActivity {

    @SuppressLint("StaticFieldLeak")
    protected static Activity currentActivity;

    private static boolean isShown;

    /**
     * Finishes and forgets the tracked activity; when none is tracked it does nothing.
     */
    public static void dismissDialog() {
        if (currentActivity != null) {
            currentActivity.finish();
            currentActivity = null;
        }
    }

    public static boolean isShown() {
        return isShown;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the reference only if it still points here, so destroying an older instance does
        // not drop a newer one.
        if (currentActivity == this) {
            currentActivity = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is shared by all subclass instances, so it reflects whichever instance paused
        // or resumed last.
        isShown = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShown = true;
    }
}
