/*
 * Input event sink: an InputCommand is handed in through one setter, and mouse and key commands
 * are read back through two separate getters.
 */
package com.normerel.sdk.network.api.event;

import com.normerel.sdk.domain.entity.remotecontrol.InputCommand;
import com.normerel.sdk.domain.entity.remotecontrol.KeyCommand;
import com.normerel.sdk.domain.entity.remotecontrol.MouseCommand;

public interface EventReceiver {

    void setEvent(final InputCommand inputEvent);

    MouseCommand getMouseEvent();

    KeyCommand getKeyEvent();

}
