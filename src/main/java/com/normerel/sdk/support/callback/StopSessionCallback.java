/*
 * Callback with a single no-argument stop() and no result or failure path.
 */
package com.normerel.sdk.support.callback;

public interface StopSessionCallback {
	void stop();
}
