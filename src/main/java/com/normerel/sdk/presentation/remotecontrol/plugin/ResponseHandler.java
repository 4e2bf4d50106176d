package com.normerel.sdk.presentation.remotecontrol.plugin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import androidx.core.util.Pair;

import com.normerel.sdk.presentation.remotecontrol.plugin.callback.PluginCallback;

import java.util.ArrayList;
import java.util.Set;

/**
 * The no-argument Handler constructor binds to the current thread's Looper, so this must be built
 * on a thread that has one; replies run on that thread.
 */
class ResponseHandler extends Handler {

    private final Messenger mMessenger;
    private PluginCallback mInjectPermissionCallback;
    private PluginCallback mGetTasksCallback;

    ResponseHandler() {
        super();
        // Messages sent through this Messenger arrive in handleMessage below.
        mMessenger = new Messenger(this);
    }

    Messenger getMessenger() {
        return mMessenger;
    }

    void setGetTasksCallback(PluginCallback callback) {
        mGetTasksCallback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle receivedBundle = msg.getData();

        switch (msg.what) {
            // inject permission response
            case 128:
                // A missing key reads as false.
                boolean permissionGranted = receivedBundle.getBoolean("INJECT_PERMISSION", false);
                mInjectPermissionCallback.onResponse(permissionGranted);
                break;
            // running tasks response: package name mapped to a value
            case 1:
                // Every bundle key is taken as a package name and read as an int; a missing or
                // non-int value reads as 0. Bundle key order is not guaranteed, so the list order
                // carries no meaning.
                ArrayList<Pair<String,Integer>> app_list = new ArrayList<>();
                Set<String> packageNames = receivedBundle.keySet();
                for (String packageName: packageNames) {
                    Pair<String,Integer> info = new Pair<>(packageName,receivedBundle.getInt(packageName));
                    app_list.add(info);
                }

                mGetTasksCallback.onResponse(app_list);
                break;

            default:
                // Unknown codes fall through to the default Handler behaviour.
                super.handleMessage(msg);
        }
    }

    void setInjectPermissionCallback(PluginCallback callback) {
        mInjectPermissionCallback = callback;
    }
}
