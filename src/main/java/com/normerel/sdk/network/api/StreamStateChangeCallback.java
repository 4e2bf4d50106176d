/*
 * Callback taking the domain-package StreamState, not this package's enum, plus a reason.
 */
package com.normerel.sdk.network.api;

import com.normerel.sdk.domain.entity.session.StreamState;

public interface StreamStateChangeCallback {
    void onChange(StreamState state, StreamStateChangeReason reason);
}
