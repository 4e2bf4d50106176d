/*
 * Callback interface that receives a single Viewer through onResult.
 */
package com.normerel.sdk.network.api.socket;

import com.normerel.sdk.domain.entity.session.Viewer;

public interface ViewerCallback {
    void onResult(Viewer attendee);
}
