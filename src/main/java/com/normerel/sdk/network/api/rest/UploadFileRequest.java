/*
 * Hands a file upload to FileTransferService rather than RestAsyncClient. The setters store
 * optional session credentials, and execute packs the upload URL, POST method, credential map and
 * file URIs into intent extras, then starts the service.
 */
package com.normerel.sdk.network.api.rest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.normerel.sdk.filetransfer.FileTransferService;
import com.normerel.sdk.support.SupportHelperInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class UploadFileRequest extends Request {
    private String sessionId;
    private String clientId;
    private String reconnectToken;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setReconnectToken(String reconnectToken) {
        this.reconnectToken = reconnectToken;
    }

    public void execute(String baseUrl, List<Uri> urisArrayList) {
        super.execute(baseUrl);
        // Checks the argument, which shadows the inherited baseUrl field.
        if (baseUrl == null) {
            return;
        }

        HashMap<String, String> parameters = new HashMap<>();
        // Credentials are sent only as a complete set; if any of the three is null, the body map
        // stays empty.
        if(sessionId != null && clientId != null && reconnectToken != null) {
            parameters.put("session_id", sessionId);
            parameters.put("client_id", clientId);
            parameters.put("reconnect_token", reconnectToken);
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("url", baseUrl + "/uploadFile");
        bundle.putSerializable("method", "POST");
        bundle.putSerializable("body", parameters);
        // Callers must pass an ArrayList, since the list is cast for putSerializable.
        bundle.putSerializable("files", (ArrayList<Uri>) urisArrayList);

        Context context = SupportHelperInternal.getInstance().getApplicationContext();
        Intent serviceIntent = new Intent(context, FileTransferService.class);
        serviceIntent.putExtras(bundle);

        // From Android 8.0 a background app must use startForegroundService, and the started
        // service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent);
        else
            context.startService(serviceIntent);
    }
}
