/*
 * Single no-argument notification that info has been sent, carrying no result data.
 */
package com.normerel.sdk.network.api.callback;

public interface InfoSendCallback {

    void infoSend();
}
