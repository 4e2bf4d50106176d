/*
 * Plain option holder read by Channel; unset booleans default to false and syncMode to null.
 */
package com.normerel.sdk.data.network.socket.channel;

public class Config {
    public boolean ownerEditOnly;
    public boolean noStorage;
    public boolean nonDurabile;
    public SyncMode syncMode;
    public boolean presence;
}
