/*
 * Enumerates three stream states: ACTIVE, PAUSED and STOPPED.
 */
package com.normerel.sdk.domain.entity.session;

public enum StreamState {
    ACTIVE, PAUSED, STOPPED
}
