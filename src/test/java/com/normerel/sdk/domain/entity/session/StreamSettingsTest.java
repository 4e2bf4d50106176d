package com.normerel.sdk.domain.entity.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Stream-settings rules: how a fetched streamsettings channel is read.
 */
public class StreamSettingsTest {

    @Test
    public void fetchWithLaserPointerReadsLaterKeysFromTopLevel() throws Exception {
        StreamSettings settings = new StreamSettings().setObjectFromJSON(new JSONObject(
                "{\"laser_pointer\":{\"value\":{\"size\":5,\"color\":\"#00ff00\"}},"
                        + "\"settingNumber\":{\"value\":3},\"webrtcEligible\":{\"value\":true},"
                        + "\"webrtcMediaActive\":{\"value\":true}}"));

        assertEquals(5, settings.getLaserPointerSize());
        assertEquals("#00ff00", settings.getLaserPointerColor());
        assertEquals(3, settings.getSettingNumber());
        assertTrue(settings.isWebRtcEnabled());
        // The same key the pub parser and toJSON use.
        assertTrue(settings.isWebRtcMediaActive());
        assertTrue(settings.toJSON().getBoolean("webrtcMediaActive"));
    }

    @Test
    public void anUpdateThatSetsOnlyTheScaleKeepsTheCurrentQuality() throws Exception {
        StreamSettings current = new StreamSettings();
        current.setQuality(80);
        StreamSettings update = new StreamSettings().setObjectFromJSON(new JSONObject("{\"scale\":{\"value\":0.5}}"));

        assertEquals(StreamSettings.STREAM_SCALE_FLAG, current.applyStreamSettings(update));
        assertEquals(80, current.getQuality());
    }
}
