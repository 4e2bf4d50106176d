/*
 * Contract for reading device-side information: the app and manufacturer, the screen
 * configuration, and room settings built from session features and a plugin package name.
 * Alongside these synchronous getters it offers listener-based channels for plugin install events,
 * repeated system info updates, installed-app enumeration and configuration changes.
 */
package com.normerel.sdk.domain.callback.deviceinfo;

import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;
import com.normerel.sdk.domain.entity.rest.ClientApp;
import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.domain.entity.session.RoomSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DeviceInfoProvider {

  /**
   * The listener is annotated as nullable, so implementations have to accept null here.
   */
  void listenPluginInstall(String pluginPackageName, @Nullable PluginInstallListener listener);

  /**
   * Updates reach the listener as SystemInfoListener.onSystemInfoUpdate calls; the listener must
   * not be null.
   */
  void startSystemInfoCollection(@NotNull SystemInfoListener listener);
  void stopSystemInfoCollection();
  /**
   * Packages arrive one per onNewPackageInfo call with a progress value, followed by onComplete.
   */
  void getInstalledAppsInfo(@NotNull PackageProgressInfoCallback progressInfoCallback);

  ClientApp getAppInfo();
  String getDeviceManufacturer();
  ScreenConfig getScreenConfiguration();
  RoomSettings getPlatformRoomSettings(SessionFeatures sessionFeatures, String pluginPackageName);

  void listenConfigurationChange(ConfigurationChangeListener listener);
}
