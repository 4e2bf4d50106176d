/*
 * Opens the SDK's drawing and camera screens and a package's app-store page by building Intents
 * and starting them from the given Context. Drawing with a screenshot is asynchronous:
 * SupportHelper captures the screen, the bitmap is stored through BitmapRenderer's static setter,
 * and only then is DrawActivity started with the useScreenshot extra set to true.
 */
package com.normerel.sdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.data.capture.ScreenShotCallback;
import com.normerel.sdk.data.capture.tiles.bitmaptools.BitmapRenderer;
import com.normerel.sdk.presentation.ui.view.camera.CameraActivity;
import com.normerel.sdk.presentation.ui.view.draw.DrawActivity;

/**
 * Router that manages app intents
 */
public class Router {

    /**
     * Asks PackageManager whether the device declares the camera feature; when it does not,
     * startCameraIntent does nothing.
     */
    private static boolean isAnyCamera(Context context) {
        PackageManager manager = context.getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Start the intent of drawing (with or without screenshot)
     *
     * @param context    contect
     * @param screenShot if set to true, includes the screenshot
     */
    public static void startDrawIntent(final Context context,
                                       final boolean screenShot) {
        // Without a screenshot the draw screen opens at once, on the calling thread, with
        // useScreenshot false.
        if (!screenShot) {
            launchDrawIntent(context, false);
            return;
        }

        SupportHelper.getInstance().takeScreenShot(new ScreenShotCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // The bitmap is stored before the launch so it is in place when DrawActivity
                // starts; a null bitmap opens nothing.
                if (bitmap != null) {
                    BitmapRenderer.setScreenShotBitmap(bitmap);
                    launchDrawIntent(context, screenShot);
                }
            }

            @Override
            public void onFailure(String error) {
                // A failed capture is only printed to standard output; no draw screen opens and
                // the caller is not told.
                System.out.println("failed "+error);
            }
        });
    }

    private static void launchDrawIntent(final Context context,
                                         final boolean screenShot) {
        Intent drawIntent = new Intent(context, DrawActivity.class);
        // CLEAR_TOP reuses an existing DrawActivity in the task and closes those above it;
        // NEW_TASK lets a non-Activity context, such as the application context, start it.
        drawIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        drawIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        drawIntent.putExtra("useScreenshot", screenShot);
        context.startActivity(drawIntent);
    }

    /**
     * Start the intent with camera
     *
     * @param context context
     */
    public static void startCameraIntent(final Context context) {
        if (isAnyCamera(context)) {
            Intent cameraIntent = new Intent(context, CameraActivity.class);
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(cameraIntent);
        }
    }

    /**
     * Launch the intent of the plugin market with a specified package
     *
     * @param context     context
     * @param packageName package
     */
    public static void launchPluginMarketIntent(final Context context,
                                                String packageName) {
        // Tries the store app's market scheme first; when no app handles it, the
        // ActivityNotFoundException leads to the web page for the same package.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));

        } catch (ActivityNotFoundException activityNotFound) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id="
                            + packageName)));
        }
    }
}
