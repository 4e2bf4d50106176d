package com.normerel.sdk.data.capture.tiles.mediaprojection;

import android.content.Intent;

/**
 * Callback for the result of a MediaProjection request through the OS dialog
 */
public interface MediaProjectionRequestCallback {
	/**
	 * OS dialog confirmed
	 * @param mediaProjectionIntent result data granting the projection
	 */
	void onMediaProjectionGranted(Intent mediaProjectionIntent);

	/**
	 * OS dialog denied
	 */
	void onMediaProjectionDenied();
}
