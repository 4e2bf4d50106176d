/*
 * Callback that receives the new ScreenConfig when a configuration change is reported, registered
 * through DeviceInfoProvider.listenConfigurationChange.
 */
package com.normerel.sdk.domain.callback.deviceinfo;

import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;

public interface ConfigurationChangeListener {
  void onConfigurationChanged(ScreenConfig screenConfig);
}
