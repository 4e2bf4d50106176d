package com.normerel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.normerel.stubs.server.StandInSession;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Device info jobs against the stand-in: the installed-apps list the viewer asks for with
 * load_packages, and the system info sent once the channels are ready.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceInfoJobTest {

    private final StandInRig rig = new StandInRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void loadPackagesSendsTheInstalledAppsAndEndsLoaded() {
        StandInSession session = rig.startSession("PKG123");
        session.streamSetting("load_packages", true);
        StandInRig.await("app manifest loaded",
                () -> "loaded".equals(session.value("state", "app_manifest_status")));

        @SuppressWarnings("unchecked")
        Map<String, Object> app = (Map<String, Object>) session.values("system_apps")
                .get(rig.activity.getPackageName());
        assertEquals(false, app.get("is_system"));
        assertTrue(((String) app.get("icon")).length() > 0);
    }

    @Test
    public void systemChannelGetsTheDeviceSystemInfo() {
        StandInSession session = rig.startSession("SYS123");
        StandInRig.await("system info", () -> session.value("system", "device_model") != null);

        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, session.value("system", "device_model"));
        assertEquals(Build.VERSION.RELEASE, session.value("system", "device_android_version"));
    }

    @Test
    public void systemInfoUptimePastADayCountsAllHours() {
        // The test clock starts near zero, so the device has been up just over 27 hours.
        ShadowSystemClock.advanceBy(Duration.ofHours(27).plusMinutes(3));
        StandInSession session = rig.startSession("UPT123");
        StandInRig.await("system info", () -> session.value("system", "device_uptime") != null);

        assertTrue((String) session.value("system", "device_uptime"),
                ((String) session.value("system", "device_uptime")).startsWith("27:03:"));
    }
}
