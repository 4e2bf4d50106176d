/*
 * Wraps an Okio sink so that each write is forwarded and the running total of bytes written is
 * then passed to a listener. RequestProgressBody uses that total to compute upload percentages.
 */
package com.normerel.sdk.data.network.rest.download;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

import org.jetbrains.annotations.NotNull;

public class CountingSink extends ForwardingSink {

    private long bytesWritten = 0;
    private SinkListener progressListener;

    CountingSink(Sink delegate, SinkListener progressListener) {
        super(delegate);
        this.progressListener = progressListener;
    }

    @Override
    public void write(@NotNull Buffer source, long byteCount) throws IOException {
        super.write(source, byteCount);
        bytesWritten += byteCount;
        // The total accumulates across writes and is reported only after the delegate has accepted
        // the bytes, so the listener must not be null.
        progressListener.onBytesWritten(bytesWritten);
    }

    interface SinkListener {
        void onBytesWritten(long bytesWritten);
    }
}
