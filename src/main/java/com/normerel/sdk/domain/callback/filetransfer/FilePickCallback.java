/*
 * Delivers the list of FileModel entries produced by a file pick, in one call.
 */
package com.normerel.sdk.domain.callback.filetransfer;

import com.normerel.sdk.domain.entity.filetransfer.FileModel;

import java.util.List;

public interface FilePickCallback {
    void onFilesPicked(List<FileModel> filesModel);
}
