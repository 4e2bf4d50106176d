/*
 * Mutable option holder that Channel reads to decide its storage behaviour.
 */
package com.normerel.sdk.network.socket.channel;

public class Config {
	public SyncMode syncMode;
	public boolean nonDurabile;
	public boolean noStorage;
	public boolean presence;
	public boolean ownerEditOnly;
}
