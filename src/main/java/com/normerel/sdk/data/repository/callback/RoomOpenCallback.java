/*
 * Single no-argument callback that SocketClient.activateRoom requires, invoked through
 * onRoomActivated.
 */
package com.normerel.sdk.data.repository.callback;

public interface RoomOpenCallback {

    void onRoomActivated();

}
