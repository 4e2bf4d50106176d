/*
 * Sets up the app process on creation. It starts Sentry error reporting, picks the SDK environment
 * from a string resource, initialises the SupportHelper singleton and registers its activity
 * lifecycle callbacks. A static flag records whether the sharing activity is visible.
 */
package com.normerel.support.application;

import android.app.Application;

import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.util.EnvironmentType;
import com.normerel.support.R;

import io.sentry.core.Sentry;

public class SupportApplication extends Application {

    /**
     * Static, so it is shared across the whole process and lost when the process ends.
     */
    private static boolean sharingActivityVisible;

    private void enableErrorReporting(){
        Sentry.init(options -> {
            options.setDsn("https://PLACEHOLDER_PUBLIC_KEY@sentry.io/PLACEHOLDER_PROJECT_ID");

            options.setCacheDirPath(getCacheDir().getAbsolutePath());
            
            options.setEnvironment("PROD");
            options.setRelease("2.33.2");
        });
    }

    public static boolean isSharingActivityVisible() {
        return sharingActivityVisible;
    }

    public static void setSharingActivityVisible(boolean sharingActivityVisible) {
        SupportApplication.sharingActivityVisible = sharingActivityVisible;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        enableErrorReporting();

        EnvironmentType environmentType = EnvironmentType.PRODUCTION;
        CharSequence env = getResources().getText(R.string.environment);

        // Any resource value other than exactly "Sandbox" leaves PRODUCTION.
        if (env.equals("Sandbox")) {
            environmentType = EnvironmentType.SANDBOX;
        }

        // initInstance must come before the getInstance calls below.
        SupportHelper.initInstance(this, environmentType);

        SupportHelper.getInstance().setShowOverlay(true).setAppStreamOnly(false);

        registerActivityLifecycleCallbacks(SupportHelper.getInstance().lifecycleCallback());

    }
}
