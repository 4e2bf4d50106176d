/*
 * Starts a file download by passing a URL, an HTTP method and a file descriptor to
 * FileTransferService instead of making the request itself. The client id, reconnect token and
 * session id must be set before execute, because they are appended to the URL as path segments.
 */
package com.normerel.sdk.network.api.rest;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.normerel.sdk.filetransfer.FileTransferService;
import com.normerel.sdk.network.socket.dto.File;
import com.normerel.sdk.support.SupportHelperInternal;

public abstract class DownloadFileRequest extends Request {

    private String clientId;
    private String reconnectToken;
    private String sessionId;

    public void execute(String url, File file) {
        super.execute(url);
        if (url == null) {
            return;
        }
        // Uses the url argument, not baseUrl, so no slash is added: url base with ids c, t and s
        // gives base/downloadFile/c/t/s. Any id left unset appears as null in the path.
        url = url + "/downloadFile/" + this.clientId + "/" + this.reconnectToken + "/" + this.sessionId;
        String method = "GET";

        Bundle bundle = new Bundle();
        bundle.putSerializable("url", url);
        bundle.putSerializable("method", method);
        bundle.putSerializable("files", file);

        Context context = SupportHelperInternal.getInstance().getApplicationContext();

        Intent intent = new Intent(context, FileTransferService.class);
        intent.putExtras(bundle);

        // From API 26 onward, an app in the background must start the service as a foreground
        // service, and the service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setReconnectToken(String reconnectToken) {
        this.reconnectToken = reconnectToken;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
