/*
 * Callback that receives either a code string or a failure with no detail.
 */
package com.normerel.sdk.support.callback;

public interface CodeCallback {
	void onCode(String code);

	void onFailure();
}
