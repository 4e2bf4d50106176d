package com.normerel.sdk.remotecontrol;

import com.normerel.sdk.network.socket.dto.KeyEvent;
import com.normerel.sdk.network.socket.dto.MouseEvent;

/**
 * The overload is chosen by the argument's static type, mouse or key event.
 */
interface EventReceivedCallback {
    void onReceive(MouseEvent event);
    void onReceive(KeyEvent event);
}
