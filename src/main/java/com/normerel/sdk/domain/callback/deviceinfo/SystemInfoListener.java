/*
 * Receives each DeviceSystemInfo update delivered after
 * DeviceInfoProvider.startSystemInfoCollection is called.
 */
package com.normerel.sdk.domain.callback.deviceinfo;

import com.normerel.sdk.domain.entity.deviceinfo.DeviceSystemInfo;

public interface SystemInfoListener {
    void onSystemInfoUpdate(DeviceSystemInfo systemInfo);
}
