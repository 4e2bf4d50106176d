package com.normerel.sdk.data.capture.webrtc;

import android.os.ParcelFileDescriptor;

import com.normerel.sdk.util.logger.AppLogger;

import java.io.File;
import java.io.IOException;

import org.webrtc.PeerConnection;

/**
 * Writes a peer connection's RTC event log to a file. The log ends when the connection closes.
 */
public class RtcEventLog {

    /**
     * The log stops by itself once the file reaches this size.
     */
    private static final int OUTPUT_FILE_MAX_BYTES = 10_000_000;

    private final PeerConnection peerConnection;

    public RtcEventLog(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    /**
     * Creates or truncates outputFile and hands its descriptor to the native log.
     */
    public void start(File outputFile) {
        ParcelFileDescriptor fileDescriptor;
        try {
            fileDescriptor = ParcelFileDescriptor.open(outputFile,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            AppLogger.logError("Failed to create a new file for the RTC event log: " + e.getMessage());
            return;
        }

        // The native side takes ownership of the detached descriptor.
        if (peerConnection.startRtcEventLog(fileDescriptor.detachFd(), OUTPUT_FILE_MAX_BYTES)) {
            AppLogger.logConnection("RtcEventLog started");
        } else {
            AppLogger.logError("Failed to start the RTC event log");
        }
    }
}
