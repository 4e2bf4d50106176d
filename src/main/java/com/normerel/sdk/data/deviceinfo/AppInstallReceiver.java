/*
 * Turns package broadcasts into install events for one plugin package. Only intents whose data
 * names that exact package count. ACTION_PACKAGE_ADDED reports true, ACTION_PACKAGE_REMOVED
 * reports false, and other actions, including ACTION_PACKAGE_INSTALL, are ignored.
 */
package com.normerel.sdk.data.deviceinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.normerel.sdk.domain.callback.deviceinfo.PluginInstallListener;

public class AppInstallReceiver extends BroadcastReceiver {

  private String pluginPackageName;
  private PluginInstallListener pluginInstallListener;

  public AppInstallReceiver(String pluginPackageName, PluginInstallListener pluginInstallListener) {
    this.pluginPackageName = pluginPackageName;
    this.pluginInstallListener = pluginInstallListener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String packageName = null;
    Uri data = intent.getData();
    // For package URIs the scheme-specific part is the package name; an intent without data is
    // dropped.
    if (data != null) packageName = data.getEncodedSchemeSpecificPart();
    if (packageName == null) return;
    if (packageName.equals(pluginPackageName)) {
      String action = intent.getAction();
      if (action == null) return;
      if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
        pluginInstallListener.onPluginInstallEvent(true);
      }
      // An app update broadcasts removed and then added, so the listener sees false followed by
      // true.
      if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
        pluginInstallListener.onPluginInstallEvent(false);
      }
    }
  }
}
