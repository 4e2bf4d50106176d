/*
 * Notifies when a Viewer joins or leaves, passing the Viewer affected in each case.
 */
package com.normerel.sdk.domain.callback.session;

import com.normerel.sdk.domain.entity.session.Viewer;

public interface ViewersCallback {
    void onViewerJoined(Viewer viewer);
    void onViewerLeft(Viewer viewer);
}
