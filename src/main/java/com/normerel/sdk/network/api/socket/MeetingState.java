/*
 * Holds the flags of one meeting session that decide whether screen tiles may be sent to viewers,
 * together with the viewer list. Callers change the flags through the setters. canTransferTiles
 * combines viewer count, screenshot readiness, pause, started and previous-pack flags into one
 * answer and logs each reason it refuses. The constructor starts a Timer that, while the session
 * is started and not paused, clears a stuck previous-pack flag after several missed polls; it
 * shares that flag and callbackDelay with setPreviousPackOfTilesSent under this object's monitor.
 * setInitialTilesWasSent is the point that fires the room-open callback.
 */
package com.normerel.sdk.network.api.socket;

import android.util.Log;

import com.normerel.sdk.network.api.callback.RoomOpenCallback;
import com.normerel.sdk.network.api.socket.attendees.Viewers;

import java.util.Timer;
import java.util.TimerTask;

public class MeetingState {

    /**
     * Poll period of the callback timer in milliseconds; the first poll runs 1000 ms after
     * construction.
     */
    private static final int CALLBACK_TIMEOUT = 10_000;
    /**
     * callbackDelay must exceed this value before the flag is forced, so the fourth poll in a row
     * that sees the pack unsent clears it.
     */
    private static final int MAX_NUMBER_OF_POLLINGS_WHICH_DIDNT_CATCH_THE_CALLBACK = 3;
    private Timer callbackTimer;
    /**
     * Counts consecutive polls that found the previous pack unsent; it goes back to 0 whenever the
     * pack is marked sent.
     */
    private int callbackDelay = 0;
    private Viewers viewers;
    private boolean socketStartNew = false;
    private boolean sessionStarted;
    private boolean sessionPaused;
    private RoomOpenCallback roomOpenCallback;
    private boolean socketPipeBroken = false;

    public boolean areThereAnyViewers() {
        return viewers.areThereAnyViewers();
    }

    void setAllChannelsReady(boolean allChannelsReady) {
        this.allChannelsReady = allChannelsReady;
    }

    void setInitialTilesWasSent(boolean initialTilesWasSent) {
        this.initialTilesWasSent = initialTilesWasSent;
        checkSessionReady();
    }

    boolean isNeedsResizing() {
        return needsResizing;
    }

    /**
     * Synchronized so the timer task's counter update and this reset of callbackDelay cannot
     * interleave; marking the pack sent clears the missed-poll count.
     */
    synchronized void setPreviousPackOfTilesSent(boolean previousPackOfTilesSent) {
        this.previousPackOfTilesSent = previousPackOfTilesSent;
        if (previousPackOfTilesSent) {
            callbackDelay = 0;
        }
    }

    boolean isPreviousPackOfTilesSent() {
        return previousPackOfTilesSent;
    }

    void setSessionStarted(boolean sessionStarted) {
        this.sessionStarted = sessionStarted;
    }

    void setSocketStartNew(boolean socketStartNew) {
        this.socketStartNew = socketStartNew;
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }

    boolean isSocketStartNew() {
        return socketStartNew;
    }

    boolean isInitialTilesWasSent() {
        return initialTilesWasSent;
    }

    /**
     * Cancels the polling timer and clears the session flags; socketStartNew, socketPipeBroken,
     * readiness, resize and viewer state keep their values. The timer is not recreated here, so
     * missed-callback polling stops for this instance.
     */
    public void resetState() {
        if (callbackTimer!= null) {
            callbackTimer.cancel();
            callbackTimer = null;
        }
        callbackDelay = 0;
        sessionPaused = false;
        sessionStarted = false;
        // Back to true so the next session can send its first pack without waiting on a callback.
        previousPackOfTilesSent = true;
        initialTilesWasSent = false;
    }

    public void setRoomOpenCallback(RoomOpenCallback roomOpenCallback) {
        this.roomOpenCallback = roomOpenCallback;
    }

    public MeetingState() {
        viewers = new Viewers();
        startTrackingCallbacks();
    }
    /**
     * Fires onRoomOpen at most once per registered callback: the field is cleared after the call,
     * so later writes of initialTilesWasSent do nothing until a new callback is set.
     */
    private void checkSessionReady() {
        if (isInitialTilesWasSent() && roomOpenCallback != null) {
            roomOpenCallback.onRoomOpen();
            roomOpenCallback = null;
        }
    }

    // Treats the previous pack of tiles as sent if its callback was missed for several polls
    private void startTrackingCallbacks() {
        callbackTimer = new Timer();
        callbackTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Polls made while the session is not started or is paused leave callbackDelay
                // untouched, so the count resumes where it stopped.
                if (!isSessionStarted() || isSessionPaused()) {
                    return;
                }
                synchronized (MeetingState.this) {
                    if (!isPreviousPackOfTilesSent()) {
                        callbackDelay++;
                        // Example: a pack goes out and no callback arrives; polls 10 s apart raise
                        // callbackDelay to 1, 2, 3, then 4, which exceeds 3, so the pack counts as
                        // sent after roughly 30 to 40 s.
                        if (callbackDelay > MAX_NUMBER_OF_POLLINGS_WHICH_DIDNT_CATCH_THE_CALLBACK) {
                            callbackDelay = 0;
                            // Reentrant call into the synchronized setter, which also zeroes
                            // callbackDelay.
                            setPreviousPackOfTilesSent(true);
                        }
                    } else {
                        callbackDelay = 0;
                    }
                }
            }
        }, 1000, CALLBACK_TIMEOUT);
    }

    boolean canTransferTiles()
    {
        // attendees() sorts the list as a side effect before its size is read.
        boolean hasViewers = viewers.attendees().size() > 0;
        boolean result = hasViewers && readyToSendScreenshot &&
                !sessionPaused && previousPackOfTilesSent && sessionStarted;
        // Each failing condition logs its own warning, so one refusal can produce several lines.
        if (!result)
        {
            if (!hasViewers) {
                Log.w("Tiles_stream", "Can not Transfer Tiles - no viewers");
            }
            if (!readyToSendScreenshot) {
                Log.w("Tiles_stream", "Can not Transfer Tiles - not readyToSendScreenshot");
            }
            if (sessionPaused) {
                Log.w("Tiles_stream", "Can not Transfer Tiles - session paused");
            }
            if (!previousPackOfTilesSent) {
                Log.w("Tiles_stream", "Can not Transfer Tiles - previousPackOfTiles wasn't sent");
            }
            if (!sessionStarted) {
                Log.w("Tiles_stream", "Session not started");
            }
        }
        return result;
    }

    Viewers getViewers() {
        return viewers;
    }

    void setPermissionRequestPending(boolean permissionRequestPending) {
        this.permissionRequestPending = permissionRequestPending;
    }

    void setReadyToSendScreenshot(boolean readyToSendScreenshot) {
        this.readyToSendScreenshot = readyToSendScreenshot;
    }

    boolean isSessionPaused() {
        return sessionPaused;
    }

    boolean isSocketPipeBroken() {
        return socketPipeBroken;
    }

    void setNeedsResizing(Boolean needsResizing) {
        this.needsResizing = needsResizing;
    }

    boolean isAlive() {
        return isAlive;
    }

    boolean isPermissionRequestPending() {
        return permissionRequestPending;
    }

    void setSessionPaused(boolean sessionPaused) {
        this.sessionPaused = sessionPaused;
    }

    boolean isAllChannelsReady() {
        return allChannelsReady;
    }

    void setSocketPipeBroken(Boolean socketPipeBroken) {
        this.socketPipeBroken = socketPipeBroken;
    }

    private boolean allChannelsReady = false;
    void setAlive(boolean alive) {
        isAlive = alive;
    }

    private boolean isAlive = true;
    private volatile boolean permissionRequestPending = false;

    private boolean readyToSendScreenshot = false;

    private boolean initialTilesWasSent = false;

    private boolean needsResizing = true;
    private volatile boolean previousPackOfTilesSent = true;

}
