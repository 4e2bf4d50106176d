package com.normerel.sdk.presentation.remotecontrol;

import com.normerel.sdk.presentation.remotecontrol.plugin.callback.EventReceivedCallback;

/**
 * Carries the viewer's mouse and key commands into the device: into the app's own windows or
 * through the vendor plugin. The viewer names its events as the browser's DOM does.
 */
public interface RemoteControlEventDispatcher extends EventReceivedCallback {
    String MOUSE_DOWN = "mousedown";
    String MOUSE_MOVE = "mousemove";
    String MOUSE_UP = "mouseup";
    String CLICK = "click";
    String MOUSE_WHEEL = "mousewheel";
    String KEY_DOWN = "keydown";
    String KEY_UP = "keyup";

    void start();

    void stop();
}
