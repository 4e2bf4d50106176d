/*
 * Two sync modes; Channel singles out only LAZY, through isLazy.
 */
package com.normerel.sdk.data.network.socket.channel;

public enum SyncMode {
    LAZY,
    EAGER
}
