package com.normerel.sdk.data.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.normerel.sdk.domain.callback.deviceinfo.PackageProgressInfoCallback;
import com.normerel.sdk.domain.entity.android.SdkOptions;
import com.normerel.sdk.domain.entity.deviceinfo.PackageInformation;
import com.normerel.sdk.util.scheduler.AndroidSchedulersProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Installed-apps collection: progress per package ends at 100, onComplete comes once after the
 * last package, and an icon already sent is referenced by the later packages that share it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidDeviceInfoProviderTest {

    @Test
    public void installedAppsReachFullProgressThenCompleteOnceAndShareIcons() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"org.example.one", "org.example.two"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        }
        AndroidSchedulersProvider schedulers = new AndroidSchedulersProvider();
        schedulers.start();
        AndroidDeviceInfoProvider provider = new AndroidDeviceInfoProvider(app, new SdkOptions(), schedulers);

        List<JSONObject> packages = new ArrayList<>();
        List<Float> progress = new ArrayList<>();
        CountDownLatch complete = new CountDownLatch(1);
        int[] completions = {0};
        provider.getInstalledAppsInfo(new PackageProgressInfoCallback() {
            @Override
            public void onNewPackageInfo(PackageInformation packageInformation, float packageProgress) {
                try {
                    packages.add(packageInformation.toJSON());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                progress.add(packageProgress);
            }

            @Override
            public void onComplete() {
                completions[0]++;
                complete.countDown();
            }
        });
        assertTrue(complete.await(20, TimeUnit.SECONDS));
        Thread.sleep(200);

        assertEquals(1, completions[0]);
        assertTrue(packages.size() >= 3);
        assertEquals(100f, progress.get(progress.size() - 1), 0.001f);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        // Both test packages have the same default icon: the first sends it, the second points to it.
        JSONObject one = find(packages, "org.example.one");
        JSONObject two = find(packages, "org.example.two");
        assertTrue(one.getString("icon").length() > 0);
        assertFalse(two.has("icon"));
        assertEquals("org.example.one", two.getString("icon_pkg_ref"));
    }

    private static JSONObject find(List<JSONObject> packages, String name) {
        return packages.stream().filter(p -> p.optString("name").equals(name)).findFirst().get();
    }
}
