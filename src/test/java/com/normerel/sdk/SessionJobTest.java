package com.normerel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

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
 * connect, app-only tile streaming of a real activity, pause and resume, end from either side.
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
}
