package com.normerel.sdk.network.api.callback;

import com.normerel.sdk.network.socket.dto.FilesWrapper;

public interface FileUploadCallback {

    /**
     * Invoked once the uploaded file's wrapper is available.
     */
    void onFilePublished(FilesWrapper file);

}
