package com.normerel.sdk;

/**
 * Messages passed to failure callbacks such as onCaptureStartFailed; compare against these
 * constants rather than copied text.
 */
public interface Error {
    String ERROR_MEDIA_PROJECTION_DENIED = "error: media projection denied";
    String ERROR_MEDIA_PROJECTION_FAILURE = "error: media projection start failure";
    String ERROR_SCREEN_CAPTURE_FAILED = "error: screen capture failed";
    String ERROR_WEBRTC_EMPTY_PEER_CONFIG = "error: empty peer config";
    String ERROR_WEBRTC_ICE_CONNECTION_FAILED = "error: ice connection failed";
    String ERROR_OVERLAY_DENIED = "error: overlay denied";
    String ERROR_WEBRTC_CONNECTION_TIMEOUT = "error: ice connection timeout";
}
