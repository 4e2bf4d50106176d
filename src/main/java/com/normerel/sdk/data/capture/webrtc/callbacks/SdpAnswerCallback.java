/*
 * Callback through which an SdpAnswer is handed to its implementer.
 */
package com.normerel.sdk.data.capture.webrtc.callbacks;

import com.normerel.sdk.domain.entity.capture.webrtc.SdpAnswer;

public interface SdpAnswerCallback {
  void onSdpAnswer(SdpAnswer answer);
}
