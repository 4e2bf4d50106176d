/*
 * Single notification, with no data, sent once files have been cleaned up.
 */
package com.normerel.sdk.domain.callback.filetransfer;

public interface FileCleanUpCallback {
    public void onFilesCleaned();
}
