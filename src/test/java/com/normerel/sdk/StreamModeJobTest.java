package com.normerel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.normerel.stubs.server.StandInSession;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * The viewer switching the capture mode of a running tiles session through the stream settings
 * (webrtcEligible), and the WebRTC signalling as far as it runs here: the native WebRTC engine
 * can't load on the JVM, so the peer connection, its SDP offer and ICE candidates are never made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamModeJobTest {

    private final StandInRig rig = new StandInRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void webRtcEligibleAsksPeerConfigThenFalseStreamsTilesAgain() {
        StandInSession session = rig.startSession("WRT123");
        switchToWebRtc(session);

        long switchedBack = System.currentTimeMillis();
        session.streamSetting("webrtcEligible", false);
        // Only a WebRTC capture built from the peer config is switched back: tiles start afresh.
        StandInRig.await("new tiles", () -> session.values("tiles_binary").values().stream()
                .anyMatch(tile -> ((Number) ((Map<String, Object>) tile).get("ts")).longValue() >= switchedBack));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void webRtcEligibleTrueThenFalseBeforeAPeerConfigStreamsTilesAgain() {
        StandInSession session = rig.startSession("WRF123");
        session.streamSetting("webrtcEligible", true);
        StandInRig.await("getPeerConfig", () -> session.values("janus").containsKey("getPeerConfig"));

        long switchedBack = System.currentTimeMillis();
        session.streamSetting("webrtcEligible", false);
        StandInRig.await("new tiles", () -> session.values("tiles_binary").values().stream()
                .anyMatch(tile -> ((Number) ((Map<String, Object>) tile).get("ts")).longValue() >= switchedBack));
    }

    @Test
    public void endingAWebRtcSessionTellsJanusToStop() {
        StandInSession session = rig.startSession("WRE123");
        switchToWebRtc(session);

        rig.helper.endSession();
        StandInRig.await("janus stop", () -> session.values("janus").containsKey("stop"));
    }

    /**
     * webrtcEligible=true: the tiles capture stops and getPeerConfig reaches the janus channel; its
     * answer starts the WebRTC capture with the stream service (where the native engine stops it).
     */
    private void switchToWebRtc(StandInSession session) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Drops the tiles capture's start of the stream service.
        while (application.getNextStartedService() != null) {
        }
        session.streamSetting("webrtcEligible", true);
        StandInRig.await("getPeerConfig", () -> session.values("janus").containsKey("getPeerConfig"));
        Map<String, Object> iceServer = new LinkedHashMap<>();
        iceServer.put("urls", "stun:127.0.0.1:3478");
        session.janusPeerConfig(Collections.singletonList(iceServer));
        StandInRig.await("WebRTC capture start", () -> application.getNextStartedService() != null);
    }
}
