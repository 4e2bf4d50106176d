package com.normerel.sdk.presentation.remotecontrol;

import android.graphics.Point;

import com.normerel.sdk.context.ContextManager;
import com.normerel.sdk.domain.entity.remotecontrol.InputCommand;
import com.normerel.sdk.domain.entity.remotecontrol.KeyCommand;
import com.normerel.sdk.domain.entity.remotecontrol.MouseCommand;
import com.normerel.sdk.domain.entity.remotecontrol.PointerSettings;
import com.normerel.sdk.presentation.ui.view.remotecontrol.PointerOverlay;
import com.normerel.sdk.util.logger.AppLogger;
import com.normerel.sdk.util.scheduler.SchedulersProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the viewer's pointer over the screen. In remote control mode (2) the dispatcher also gets
 * the mouse commands, with positions scaled to the screen, and the key commands. The overlay is
 * touched and the dispatcher fed on the UI thread only.
 */
public class AndroidRemoteControlManager implements RemoteControlManager {

    private static final int REMOTE_CONTROL_MODE = 2;

    private final RemoteControlEventDispatcher eventDispatcher;
    private final SchedulersProvider schedulersProvider;
    private PointerSettings pointerSettings;
    private PointerOverlay pointerOverlay;

    public AndroidRemoteControlManager(@NotNull RemoteControlEventDispatcher eventDispatcher,
                                       @NotNull SchedulersProvider schedulersProvider) {
        this.eventDispatcher = eventDispatcher;
        this.schedulersProvider = schedulersProvider;
    }

    /**
     * A later start in another mode, e.g. remote control after the laser pointer, replaces the
     * overlay with one for the new mode; one in the same mode keeps it. The dispatcher starts only
     * for remote control.
     */
    @Override
    public void startRemoteControl(PointerSettings pointerSettings) {
        boolean sameMode = this.pointerSettings != null
                && this.pointerSettings.getRemoteControlMode() == pointerSettings.getRemoteControlMode();
        this.pointerSettings = pointerSettings;
        schedulersProvider.runOnUIThread(() -> {
            if (pointerOverlay == null || !sameMode) {
                if (pointerOverlay != null) {
                    pointerOverlay.detachOverlay();
                }
                pointerOverlay = new PointerOverlay(pointerSettings);
                pointerOverlay.attachOverlay(ContextManager.getAppContext());
            }
            if (isRemoteControl()) {
                eventDispatcher.start();
            }
        });
    }

    /**
     * Commands that arrive before start or after terminate are dropped.
     */
    @Override
    public void processInputCommand(InputCommand inputCommand) {
        InputCommand command = inputCommand.getEvent();
        if (command == null) {
            AppLogger.logError("Unknown input command: {0}", inputCommand.getJsonValue());
            return;
        }
        schedulersProvider.runOnUIThread(() -> {
            if (pointerOverlay == null) {
                return;
            }
            if (command instanceof MouseCommand) {
                MouseCommand mouseCommand = (MouseCommand) command;
                movePointer(mouseCommand);
                if (isRemoteControl()) {
                    Point position = pointerOverlay.scalePosition(mouseCommand.getX(), mouseCommand.getY(), false);
                    mouseCommand.setX(position.x);
                    mouseCommand.setY(position.y);
                    eventDispatcher.onReceive(mouseCommand);
                }
            } else if (isRemoteControl()) {
                eventDispatcher.onReceive((KeyCommand) command);
            }
        });
    }

    /**
     * In remote control the pointer shows only while the button is down, like a finger; the laser
     * pointer stays shown and pulses on a click. A wheel turn carries no position.
     */
    private void movePointer(MouseCommand mouseCommand) {
        String event = mouseCommand.getEv();
        if (RemoteControlEventDispatcher.MOUSE_WHEEL.equals(event)) {
            return;
        }
        Point position = pointerOverlay.scalePosition(mouseCommand.getX(), mouseCommand.getY(), true);
        if (isRemoteControl() && RemoteControlEventDispatcher.MOUSE_DOWN.equals(event)) {
            pointerOverlay.animateAppear(position.x, position.y);
        } else if (isRemoteControl() && RemoteControlEventDispatcher.MOUSE_UP.equals(event)) {
            pointerOverlay.animateDisappear(position.x, position.y);
        } else if (!isRemoteControl() && RemoteControlEventDispatcher.CLICK.equals(event)) {
            pointerOverlay.animateClick(position.x, position.y);
        } else {
            pointerOverlay.moveOverlay(position.x, position.y);
        }
    }

    private boolean isRemoteControl() {
        return pointerSettings != null && pointerSettings.getRemoteControlMode() == REMOTE_CONTROL_MODE;
    }

    /**
     * The kept settings take the new colour and size; mode, scale and WebRTC stay.
     */
    @Override
    public void updateLaserPointerSettings(PointerSettings pointerSettings) {
        if (this.pointerSettings == null) {
            return;
        }
        this.pointerSettings = new PointerSettings(this.pointerSettings.getRemoteControlMode(),
                this.pointerSettings.isWebRtcEnabled(), this.pointerSettings.getScale(),
                pointerSettings.getLaserPointerColor(), pointerSettings.getLaserPointerSize());
        PointerSettings settings = this.pointerSettings;
        schedulersProvider.runOnUIThread(() -> {
            if (pointerOverlay != null) {
                pointerOverlay.updateStreamSettings(settings);
            }
        });
    }

    @Override
    public void terminateRemoteControl() {
        schedulersProvider.runOnUIThread(() -> {
            if (pointerOverlay != null) {
                pointerOverlay.detachOverlay();
                pointerOverlay = null;
            }
            eventDispatcher.stop();
        });
    }
}
