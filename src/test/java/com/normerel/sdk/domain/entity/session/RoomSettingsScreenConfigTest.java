package com.normerel.sdk.domain.entity.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Room settings carry the device screen as dynamicStream.res with the older Resolution keys
 * (width, height, density), and a viewer's dynamicStream reads back into a ScreenConfig.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoomSettingsScreenConfigTest {

    @Test
    public void dynamicStreamCarriesTheScreenConfig() throws JSONException {
        ScreenConfig screen = new ScreenConfig();
        screen.setWidth(1080);
        screen.setHeight(2340);
        screen.setDensity(2.75f);
        screen.setDensityDpi(440);
        screen.setOrientation(1);

        JSONObject json = new RoomSettings.Builder()
                .laserPointer(true)
                .dynamicStream(new DynamicStreamCapability("android", screen))
                .createRoomSettings()
                .toJSON();

        JSONObject dynamicStream = json.getJSONObject("dynamicStream");
        assertEquals("android", dynamicStream.getString("platform"));
        JSONObject res = dynamicStream.getJSONObject("res");
        assertEquals(1080, res.getInt("width"));
        assertEquals(2340, res.getInt("height"));
        assertEquals(2.75, res.getDouble("density"), 1e-6);
        // Only the Resolution keys travel.
        assertEquals(3, res.length());
        assertFalse(res.has("densityDpi"));

        // Reading back goes through the single-argument default, which hands on to the keyed form.
        JSONObject read = new DynamicStreamCapability().setObjectFromJSON(dynamicStream).toJSON();
        assertEquals(res.toString(), read.getJSONObject("res").toString());
    }
}
