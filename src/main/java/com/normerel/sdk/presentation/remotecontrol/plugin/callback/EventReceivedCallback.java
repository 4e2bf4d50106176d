/*
 * Receives remote-control input through two onReceive overloads, one for mouse commands and one
 * for key commands.
 */
package com.normerel.sdk.presentation.remotecontrol.plugin.callback;

import com.normerel.sdk.domain.entity.remotecontrol.KeyCommand;
import com.normerel.sdk.domain.entity.remotecontrol.MouseCommand;

public interface EventReceivedCallback {
    void onReceive(MouseCommand command);
    void onReceive(KeyCommand command);
}
