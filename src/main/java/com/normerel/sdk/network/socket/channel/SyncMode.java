/*
 * Sync strategies for a channel's Config; Channel checks only for LAZY.
 */
package com.normerel.sdk.network.socket.channel;

public enum SyncMode {
	LAZY,
	EAGER,
}
