/*
 * Result of a screenshot request: the image on success or an error string on failure.
 */
package com.normerel.sdk.domain.callback.capture;

import com.normerel.sdk.domain.entity.capture.ScreenShot;

public interface ScreenShotCallback {
	void onSuccess(ScreenShot screenShot);
	void onFailure(String error);
}
