/*
 * Callback that receives a session id and stream type code, or a failure message.
 */
package com.normerel.sdk.support.callback;

public interface ConnectionCallback {
	void onSuccess(String sessionId, String streamTypeCode);

	void onFailure(String message);
}
