package com.normerel.sdk.presentation.remotecontrol;

import com.normerel.sdk.domain.entity.remotecontrol.InputCommand;
import com.normerel.sdk.domain.entity.remotecontrol.PointerSettings;

/**
 * Shows the viewer's pointer and, in remote control mode, hands its input on to a dispatcher.
 */
public interface RemoteControlManager {
    void startRemoteControl(PointerSettings pointerSettings);

    void processInputCommand(InputCommand inputCommand);

    /**
     * Only the colour and size of the given settings are used.
     */
    void updateLaserPointerSettings(PointerSettings pointerSettings);

    void terminateRemoteControl();
}
