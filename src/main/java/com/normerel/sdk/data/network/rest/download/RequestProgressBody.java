/*
 * Wraps a request body so that, while it is written, the listener receives whole-number
 * percentages of bytes sent over the wrapped body's length, without repeating consecutive values,
 * and then a final (100, true). Length and media type come unchanged from the wrapped body.
 */
package com.normerel.sdk.data.network.rest.download;

import com.normerel.sdk.domain.callback.filetransfer.FileTransferProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

import org.jetbrains.annotations.Nullable;

public class RequestProgressBody extends RequestBody {

    private RequestBody body;
    private FileTransferProgressListener progressListener;
    private int progressPercent;

    public RequestProgressBody(RequestBody requestBody,
                               @Nullable FileTransferProgressListener progressListener) {
        this.body = requestBody;
        this.progressListener = progressListener;
    }

    @Override
    public long contentLength() {
        try {
            return body.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // -1 is OkHttp's value for an unknown length and is returned when the wrapped body throws.
        return -1;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Reset so that writing the body again reports progress from zero.
        progressPercent = 0;
        CountingSink countingSink = new CountingSink(sink, bytesWritten -> {
            if (progressListener != null) {
                // For example, 5,000 of 20,000 bytes gives 0.25 × 100 = 25, which is sent only if
                // the previous value was not 25.
                int percent = (int) ((bytesWritten / (float) contentLength()) * 100);
                if (percent != progressPercent) {
                    progressListener.onUpdate(percent, false);
                    progressPercent = percent;
                }
            }
        });
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        body.writeTo(bufferedSink);
        // Flushing pushes the remaining buffered bytes through the counting sink, so the last
        // percentages arrive before the final (100, true).
        bufferedSink.flush();
        if (progressListener != null) {
            progressListener.onUpdate(100, true);
        }
    }

}
