/*
 * Supplies device, screen and plugin details for a session, and keeps one ScreenConfig object
 * current by changing it in place. The constructor reads the display's size, density and
 * orientation, then registers for configuration changes and camera availability. While a camera is
 * reported unavailable, an OrientationMismatchListener sets the frame rotation whenever the
 * physical orientation disagrees with the screen. When a camera becomes available again, tracking
 * stops and the rotation resets to -1. Each change reaches the single ConfigurationChangeListener
 * through configurationChanged. Room settings derive remote-control compatibility from whether a
 * plugin package is installed, and installed-app and system-info collection are delegated to
 * SystemInfoCollector.
 */
package com.normerel.sdk.data.deviceinfo;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;

import com.normerel.sdk.context.ContextManager;
import com.normerel.sdk.domain.callback.deviceinfo.ConfigurationChangeListener;
import com.normerel.sdk.domain.callback.deviceinfo.DeviceInfoProvider;
import com.normerel.sdk.domain.callback.deviceinfo.PackageProgressInfoCallback;
import com.normerel.sdk.domain.callback.deviceinfo.PluginInstallListener;
import com.normerel.sdk.domain.callback.deviceinfo.SystemInfoListener;
import com.normerel.sdk.domain.entity.android.SdkOptions;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;
import com.normerel.sdk.domain.entity.rest.ClientApp;
import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.domain.entity.session.DynamicStreamCapability;
import com.normerel.sdk.domain.entity.session.RemoteControlCapability;
import com.normerel.sdk.domain.entity.session.RoomSettings;
import com.normerel.sdk.util.logger.AppLogger;
import com.normerel.sdk.util.scheduler.SchedulersProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AndroidDeviceInfoProvider implements DeviceInfoProvider {

  private Context appContext;
  private SystemInfoCollector infoCollector;
  private ConfigurationChangeListener configurationChangedListener;
  /**
   * Created when a camera becomes unavailable and set back to null when a camera becomes
   * available.
   */
  private OrientationMismatchListener orientationMismatchListener;
  /**
   * The same instance is returned by getScreenConfiguration and updated in place, so holders see
   * later changes; a frameRotation of -1 marks that no orientation mismatch is in effect.
   */
  private ScreenConfig screenConfig;
  /**
   * At most one receiver is kept; registering again unregisters the previous one first.
   */
  private AppInstallReceiver pluginInstallReceiver;
  private SdkOptions sdkOptions;

  public AndroidDeviceInfoProvider(@NotNull Context appContext,
                                   SdkOptions sdkOptions,
                                   SchedulersProvider schedulersProvider) {
    this.appContext = appContext;
    this.sdkOptions = sdkOptions;
    this.infoCollector = new SystemInfoCollector(appContext, schedulersProvider);
    // screenConfig must exist before the listeners below are registered, because their callbacks
    // read and update it.
    screenConfig = initializeScreenConfiguration(appContext);
    listenConfigurationChanges(appContext);
    // new Handler() inside this call binds the camera callbacks to the constructing thread's
    // Looper, so the constructor needs a thread that has one.
    listenCameraAvailable(appContext);
  }

  /**
   * The screen orientation is pushed to the mismatch listener before notifying, so later
   * comparisons use the new value; with no configuration listener set, neither the push nor the
   * notification happens.
   */
  private void configurationChanged() {
    if (configurationChangedListener != null) {
      if (orientationMismatchListener != null) {
        orientationMismatchListener.setScreenOrientation(screenConfig.getOrientation());
      }
      configurationChangedListener.onConfigurationChanged(screenConfig);
    }
  }

  private ScreenConfig initializeScreenConfiguration(Context context) {
    ScreenConfig config = new ScreenConfig();
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Point point = new Point();
    // getRealSize gives the full display size rather than the app window's size.
    windowManager.getDefaultDisplay().getRealSize(point);
    config.setWidth(point.x);
    config.setHeight(point.y);
    config.setDensity(context.getResources().getDisplayMetrics().density);
    config.setDensityDpi(context.getResources().getConfiguration().densityDpi);
    config.setOrientation(context.getResources().getConfiguration().orientation);
    // Starts at -1 until an orientation mismatch is detected.
    config.setFrameRotation(-1);
    return config;
  }

  private boolean isSupportedPluginInstalled(Context context, String packageName) {
    try {
      // getPackageInfo throws NameNotFoundException for an absent package, so reaching the return
      // means it is installed.
      context.getPackageManager().getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  private void listenCameraAvailable(Context context) {
    CameraManager camera = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    // Any camera ID going unavailable starts orientation tracking, and any camera ID becoming
    // available stops it, whichever camera it is.
    camera.registerAvailabilityCallback(new CameraManager.AvailabilityCallback() {
      @Override
      public void onCameraAvailable(@NotNull String cameraId) {
        super.onCameraAvailable(cameraId);
        unRegisterOrientationMismatchListener();
      }

      @Override
      public void onCameraUnavailable(@NotNull String cameraId) {
        super.onCameraUnavailable(cameraId);
        registerOrientationMismatchListener(context);
      }
    }, new Handler());
  }

  private void listenConfigurationChanges(Context context) {
    context.registerComponentCallbacks(new ComponentCallbacks() {
      @Override
      public void onConfigurationChanged(Configuration newConfig) {
        // Pixel size is re-read from the display; only densityDpi is refreshed from the new
        // configuration, and density keeps its constructor value.
        Point point = new Point();
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        window.getDefaultDisplay().getRealSize(point);
        screenConfig.setWidth(point.x);
        screenConfig.setHeight(point.y);
        screenConfig.setOrientation(newConfig.orientation);
        screenConfig.setDensityDpi(newConfig.densityDpi);
        configurationChanged();
      }

      @Override
      public void onLowMemory() { }
    });
  }

  private void registerOrientationMismatchListener(Context context) {
    // An existing listener is reused; only a new one is seeded with the current screen
    // orientation.
    if (orientationMismatchListener == null) {
      orientationMismatchListener = new OrientationMismatchListener(context);
      orientationMismatchListener.setScreenOrientation(screenConfig.getOrientation());
    }
    // The event listener is attached again on every call, and the guards below notify only when
    // frameRotation actually changes. For example, a second onOrientationMismatch(90) after the
    // first one sends nothing.
    orientationMismatchListener.setEventListener(new OrientationMismatchListener.OrientationMismatchEvent() {
      @Override
      public void onOrientationMatch() {
        if (screenConfig.getFrameRotation() != -1) {
          screenConfig.setFrameRotation(-1);
          configurationChanged();
        }
      }

      @Override
      public void onOrientationMismatch(int rotation) {
        if (screenConfig.getFrameRotation() != rotation) {
          screenConfig.setFrameRotation(rotation);
          configurationChanged();
        }
      }
    });
  }

  private void registerPluginInstallReceiver(Context context, String packageName, @NotNull PluginInstallListener pluginInstallListener) {
    // Replacing rather than stacking keeps a single registered receiver.
    if (pluginInstallReceiver != null) unRegisterPluginInstallReceiver(context);
    pluginInstallReceiver = new AppInstallReceiver(packageName, pluginInstallListener);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
    intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
    intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    // Package broadcasts carry data of the form package:<name>, so without this scheme the filter
    // matches none of them.
    intentFilter.addDataScheme("package");
    if (context != null) context.registerReceiver(pluginInstallReceiver, intentFilter);
  }

  /**
   * Compatibility is "installed" when appStreamOnly is set. Otherwise it stays "incompatible" for
   * a null name or the literal "incompatible", and becomes "installed" or "compatible" depending
   * on whether the package exists. Example: appStreamOnly false and a package that is not
   * installed gives "compatible".
   */
  private RemoteControlCapability remoteControlCapabilities(boolean appStreamOnly, String pluginPackageName) {
    RemoteControlCapability remoteControlCapability = new RemoteControlCapability("incompatible");
    if (appStreamOnly) remoteControlCapability.setCompatibility("installed");
    else if (pluginPackageName != null && !pluginPackageName.equals("incompatible")) {
      if (isSupportedPluginInstalled(ContextManager.getAppContext(), pluginPackageName))
        remoteControlCapability.setCompatibility("installed");
      else remoteControlCapability.setCompatibility("compatible");
    }
    return remoteControlCapability;
  }

  private void unRegisterOrientationMismatchListener() {
    if (orientationMismatchListener != null) {
      orientationMismatchListener.setEventListener(null);
      orientationMismatchListener = null;
    }
    // This reset runs even when no listener existed, and it notifies only if a rotation was in
    // effect.
    if (screenConfig.getFrameRotation() != -1) {
      screenConfig.setFrameRotation(-1);
      configurationChanged();
    }
  }

  private void unRegisterPluginInstallReceiver(Context context) {
    // A null context ends in the NullPointerException branch and an unregistered receiver in the
    // IllegalArgumentException branch; either way pluginInstallReceiver keeps its value, since it
    // is cleared only on success.
    try {
      context.unregisterReceiver(pluginInstallReceiver);
      pluginInstallReceiver = null;
    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      AppLogger.log("Trying unregister not registered PluginInstallReceiver");
    }
  }


  @Override
  public ClientApp getAppInfo() {
    return new ClientApp("android", "android-support", String.valueOf(1));
  }

  @Override
  public String getDeviceManufacturer() {
    // toLowerCase uses the default locale.
    return Build.MANUFACTURER.toLowerCase();
  }

  @Override
  public void getInstalledAppsInfo(@NotNull PackageProgressInfoCallback packageProgressInfoCallback) {
    infoCollector.collectInstalledApps(packageProgressInfoCallback);
  }

  @Override
  public RoomSettings getPlatformRoomSettings(SessionFeatures sessionFeatures, String pluginPackageName) {
    DynamicStreamCapability dynamicStreamCapability = new DynamicStreamCapability("android", getScreenConfiguration());
    RoomSettings.Builder roomBuilder = new RoomSettings
        .Builder()
        .laserPointer(sessionFeatures.featureLaserPointer())
        .dynamicLaserPointer(true)
        .remoteControl(sessionFeatures.featureRemoteControl())
        .dynamicStream(dynamicStreamCapability)
        .installedApps(true)
        .featureChat(sessionFeatures.featureChat())
        .fileTransfer(sessionFeatures.featureFileTransfer());
    RemoteControlCapability remoteControlCapability = remoteControlCapabilities(sdkOptions.isAppStreamOnly(), pluginPackageName);
    // This overrides the remoteControl value set on the builder above, so the final flag also
    // needs the capability check to pass.
    roomBuilder.remoteControl(sessionFeatures.featureRemoteControl() && remoteControlCapability.isRemoteControlCompatible())
        .remoteControlCapabilities(remoteControlCapability);
    return roomBuilder.createRoomSettings();
  }

  @Override
  public ScreenConfig getScreenConfiguration() {
    return screenConfig;
  }

  @Override
  public void listenConfigurationChange(ConfigurationChangeListener configurationChangedListener) {
    // Only one listener is held; a new call replaces it, and null stops notifications and the
    // orientation push in configurationChanged.
    this.configurationChangedListener = configurationChangedListener;
  }

  @Override
  public void listenPluginInstall(String packageName, @Nullable PluginInstallListener pluginInstallListener) {
    // A null listener means stop watching for plugin install events.
    if (pluginInstallListener != null) {
      registerPluginInstallReceiver(appContext, packageName, pluginInstallListener);
    } else {
      unRegisterPluginInstallReceiver(appContext);
    }
  }

  @Override
  public void startSystemInfoCollection(@NotNull SystemInfoListener systemInfoListener) {
    infoCollector.startCollection(systemInfoListener);
  }

  @Override
  public void stopSystemInfoCollection() {
    infoCollector.stopCollection();
  }
}
