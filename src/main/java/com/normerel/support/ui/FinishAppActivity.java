package com.normerel.support.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started when the session ends while the app is in the background: it closes the app's task, so
 * the app does not come back on a screen of a session that is over.
 */
public class FinishAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
