/*
 * Single no-argument hook invoked to signal termination.
 */
package com.normerel.sdk.network.api.callback;

public interface TerminateCallback {
    void terminate();
}
