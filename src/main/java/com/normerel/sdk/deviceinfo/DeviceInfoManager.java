/*
 * Wraps a SystemInfoCollector built from the given context and API. On construction it writes the
 * device's real display size and density into the API's meeting config. The public methods only
 * forward to the collector: startSystemInfoCollection starts collecting and schedules system-info
 * and client-metrics sending, stopSystemInfoCollection stops it, and the two send methods push one
 * report each.
 */
package com.normerel.sdk.deviceinfo;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.WindowManager;

import com.normerel.sdk.network.api.SupportAPI;
import com.normerel.sdk.network.socket.dto.Resolution;
import com.normerel.sdk.support.SupportHelperInternal;

public class DeviceInfoManager {

    private SystemInfoCollector mInfoCollector;

    public DeviceInfoManager(Context context, SupportAPI api) {
        mInfoCollector = new SystemInfoCollector(context, api);
        // Uses the SDK-wide application context, not the constructor's argument. The result is
        // null when that context or the window service is missing, and null is then passed to
        // setResolution unchanged.
        Resolution resolution = getDeviceResolutionInfo();
        api.getMeetingConfig().setResolution(resolution);
    }

    @Nullable
    private Resolution getDeviceResolutionInfo() {
        Context context = SupportHelperInternal.getInstance().getApplicationContext();
        if (context != null) {
            Resolution resolution = new Resolution();
            Point point = new Point();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                // getRealSize gives the full panel size, including areas used by system bars.
                display.getRealSize(point);
                resolution.setWidth(point.x);
                resolution.setHeight(point.y);
                resolution.setDensity(context.getResources().getDisplayMetrics().density);
                return resolution;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public void sendPackageInfo() {
        if (mInfoCollector != null) {
            mInfoCollector.sendInstalledAppsInfo();
        }
    }

    public void sendSystemInfo() {
        if (mInfoCollector != null) {
            mInfoCollector.sendDeviceSystemInfo();
        }
    }

    public void startSystemInfoCollection() {
        if (mInfoCollector != null) {
            mInfoCollector.startCollecting();
            mInfoCollector.scheduleSystemInfoSending();
            mInfoCollector.scheduleClientMetricsSending();
        }
    }

    public void stopSystemInfoCollection() {
        if (mInfoCollector != null) {
            mInfoCollector.stop();
        }
    }
}
