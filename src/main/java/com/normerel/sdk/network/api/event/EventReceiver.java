package com.normerel.sdk.network.api.event;

import com.normerel.sdk.network.socket.dto.InputEvent;
import com.normerel.sdk.network.socket.dto.KeyEvent;
import com.normerel.sdk.network.socket.dto.MouseEvent;

public interface EventReceiver {

    /**
     * Stores an input event; the getters expose its mouse and key forms.
     */
    void setEvent(final InputEvent inputEvent);

    MouseEvent getMouseEvent();

    KeyEvent getKeyEvent();

}
