/*
 * One-method listener invoked when a room opens, passing no data.
 */
package com.normerel.sdk.network.api.callback;

public interface RoomOpenCallback {

    void onRoomOpen();

}
