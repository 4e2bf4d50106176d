package com.normerel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ViewGroup;

import com.normerel.sdk.util.SharedPrefData;
import com.normerel.stubs.server.StandInSession;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The session job through SupportHelper, as the app calls it, against the stand-in server:
 * connect, app-only tile streaming of a real activity at the viewer's quality, pause and resume,
 * end from either side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionJobTest {

    private final StandInRig rig = new StandInRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void connectGivesTheAgentForAKnownCodeAndFailsForAnUnknownOne() {
        rig.server.addCode("ABC123", "Ann Agent");
        assertEquals("Ann Agent", rig.connect("ABC123"));
        assertTrue(rig.helper.getFeaturePolicy().featureChat());
        assertEquals("failure 404", rig.connect("ZZZ999"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startSessionStreamsTheActivityAsTiles() {
        StandInSession session = rig.startSession("STR123");

        assertEquals(true, session.value("roomsettings", "installedApps"));
        assertEquals("tiles", ((Map<String, Object>) session.value("host_commands", "streamStarted")).get("streamType"));
        int width = rig.activity.getWindow().getDecorView().getWidth();
        int height = rig.activity.getWindow().getDecorView().getHeight();
        StandInRig.await("viewport and tiles", () -> session.value("viewport", "width") != null
                && !session.values("tiles_binary").isEmpty());
        assertEquals(width, ((Number) session.value("viewport", "width")).intValue());
        assertEquals(180000, session.value("host_commands", "hostTimeout"));
        // The tile at the middle of the window: red like the activity.
        int pixel = 0;
        for (Object value : session.values("tiles_binary").values()) {
            Map<String, Object> tile = (Map<String, Object>) value;
            int x = width / 2 - ((Number) tile.get("x")).intValue();
            int y = height / 2 - ((Number) tile.get("y")).intValue();
            if (x >= 0 && y >= 0 && x < ((Number) tile.get("w")).intValue() && y < ((Number) tile.get("h")).intValue()) {
                byte[] raw = (byte[]) tile.get("raw");
                pixel = BitmapFactory.decodeByteArray(raw, 0, raw.length).getPixel(x, y);
            }
        }
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
        assertEquals("STR123", new SharedPrefData().reconnectAvailable());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void roomSettingsReportTheSessionsFileTransferToTheServer() {
        StandInSession session = rig.startSession("CLS123");

        // The stand-in's session has file transfer "full".
        Map<String, Object> clientSupport = (Map<String, Object>) session.value("roomsettings", "clientsupport");
        assertEquals("full", clientSupport.get("fileTransfer"));
    }

    @Test
    public void pauseAndResumeReachTheServer() {
        StandInSession session = rig.startSession("PAU123");

        rig.helper.pauseSession();
        StandInRig.await("paused", () -> rig.helper.isSessionPaused());
        assertEquals("paused", session.value("state", "stream"));
        // A frame drawn as the pause came goes out first; then a change on screen sends no tile.
        idle(300);
        long paused = System.currentTimeMillis();
        paint(Color.BLUE);
        idle(1000);
        assertFalse(tileSince(session, paused));

        rig.helper.resumeSession();
        StandInRig.await("resumed", () -> !rig.helper.isSessionPaused());
        assertEquals("broadcasting", session.value("state", "stream"));
        StandInRig.await("tiles after resume", () -> tileSince(session, paused));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aQualitySettingChangesTheTilesJpegQuality() {
        StandInSession session = rig.startSession("QUA123");

        session.streamSetting("quality", 30);
        int[] colour = {Color.BLUE};
        // The screen keeps changing until a tile sent after the setting has its quality.
        StandInRig.await("a tile at quality 30", () -> {
            paint(colour[0] = colour[0] == Color.BLUE ? Color.GREEN : Color.BLUE);
            return session.values("tiles_binary").values().stream()
                    .anyMatch(tile -> quantization((byte[]) ((Map<String, Object>) tile).get("raw")) == 27);
        });
    }

    @Test
    public void endSessionClosesTheRoomThenCallsTerminate() {
        StandInSession session = rig.startSession("END123");
        AtomicBoolean terminated = new AtomicBoolean();
        rig.helper.setTerminateCallback(() -> terminated.set(true));

        rig.helper.endSession();
        StandInRig.await("terminate callback", terminated::get);
        assertTrue(session.isEnded());
        assertEquals("closed", session.value("state", "room"));
        assertFalse(rig.helper.isSessionActive());
    }

    @Test
    public void theServerEndingTheSessionCallsTerminate() {
        StandInSession session = rig.startSession("SRV123");
        AtomicBoolean terminated = new AtomicBoolean();
        rig.helper.setTerminateCallback(() -> terminated.set(true));

        session.terminate();
        StandInRig.await("terminate callback", terminated::get);
    }

    private void paint(int colour) {
        ((ViewGroup) rig.activity.findViewById(android.R.id.content)).getChildAt(0).setBackgroundColor(colour);
    }

    @SuppressWarnings("unchecked")
    private static boolean tileSince(StandInSession session, long time) {
        return session.values("tiles_binary").values().stream()
                .anyMatch(tile -> ((Number) ((Map<String, Object>) tile).get("ts")).longValue() >= time);
    }

    /**
     * The first value of a JPEG's first quantization table: 1 at quality 100, 27 at quality 30
     * (libjpeg scales the base 16 by 5000 / 30 %).
     */
    private static int quantization(byte[] jpeg) {
        for (int i = 0; i + 5 < jpeg.length; i++) {
            if ((jpeg[i] & 0xFF) == 0xFF && (jpeg[i + 1] & 0xFF) == 0xDB) {
                return jpeg[i + 5] & 0xFF;
            }
        }
        return -1;
    }

    /**
     * Runs the main looper for the time, as a person waits.
     */
    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        StandInRig.await("time", () -> System.currentTimeMillis() >= end);
    }
}
