/*
 * Notifies an implementer that a file, wrapped in a FilesWrapper, was published.
 */
package com.normerel.sdk.network.api.callback;

import com.normerel.sdk.domain.entity.filetransfer.FilesWrapper;

public interface FileUploadCallback {

    void onFilePublished(FilesWrapper file);

}
