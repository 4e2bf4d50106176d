package com.normerel.sdk.data.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.normerel.sdk.data.capture.tiles.mediaprojection.MediaProjectionRequestCallback;
import com.normerel.sdk.data.permission.callback.PermissionResultCallback;
import com.normerel.sdk.presentation.ui.view.permission.ScreenShareActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/**
 * Permission requests go out through ScreenShareActivity and come back to the caller's callback by
 * its local result broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidPermissionProviderTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    private final PermissionResultCallback recorder = new PermissionResultCallback() {
        @Override
        public void onGranted() {
            results.add("granted");
        }

        @Override
        public void onDenied() {
            results.add("denied");
        }
    };

    /**
     * Opens the ScreenShareActivity the request started.
     */
    private ScreenShareActivity requestScreen() {
        Intent started = shadowOf(application).getNextStartedActivity();
        return Robolectric.buildActivity(ScreenShareActivity.class, started).setup().get();
    }

    @Test
    public void projectionConsentIsHandedOnWithItsData() {
        MediaProjectionRequestCallback callback = new MediaProjectionRequestCallback() {
            @Override
            public void onMediaProjectionGranted(Intent intent) {
                results.add("granted " + intent.getStringExtra("token"));
            }

            @Override
            public void onMediaProjectionDenied() {
                results.add("denied");
            }
        };
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            AndroidPermissionProvider.askMediaProjection(application, callback);
            ScreenShareActivity screen = requestScreen();
            Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
            shadowOf(screen).receiveResult(consent, resultCode, new Intent().putExtra("token", "T"));
            assertTrue(screen.isFinishing());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("granted T", "denied"), results);
    }

    @Test
    public void overlayIsDecidedByTheSettingAndStorageByTheAnswer() {
        AndroidPermissionProvider.askDrawPermission(application, recorder);
        ShadowActivity screen = shadowOf(requestScreen());
        ShadowSettings.setCanDrawOverlays(true);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        AndroidPermissionProvider.askFileStorage(application, recorder);
        requestScreen().onRequestPermissionsResult(ScreenShareActivity.STORAGE_REQUEST_CODE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("granted", "denied"), results);
    }
}
