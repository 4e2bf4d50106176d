package com.normerel.sdk.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.widget.Toast;

import com.normerel.sdk.R;
import com.normerel.sdk.support.SupportHelperInternal;
import com.normerel.sdk.util.UIThreadUtil;

import java.util.List;

/**
 * Manage of plugin
 *
 */
public class PluginManager {
    /**
     * Collected from no shown code path; the stored context is used as given and may be null,
     * which several methods check for.
     */
    private final String TAG = PluginManager.class.getSimpleName();
    private Context mAppContext;
    private PluginClient mPluginClient;
    private AppInstallReceiver mPluginInstallReceiver;

    /**
     * Constructor initialize application context
     */
    public PluginManager(Context context) {
        this.mAppContext = context;
    }

    /**
     * Bind to a plugin
     */
    public void bindPlugin() {
        // The binding call is posted to the UI thread. If no client can be obtained, a toast
        // appears only when the meeting's feature policy marks remote control as compatible;
        // otherwise the failure is silent.
        PluginClient client;
        SupportHelperInternal internal = SupportHelperInternal.getInstance();
        try {
            client = internal.getPluginClient();
            UIThreadUtil.runOnUIThread(() -> client.bindPlugin((mAppContext)));
        }  catch (UnsupportedOperationException e) {
            if(internal.getMeetingConfig().getFeaturePolicy().isRemoteControlCompatible()) {
                UIThreadUtil.runOnUIThread(() -> Toast.makeText(mAppContext, R.string.plugin_unavailable, Toast.LENGTH_SHORT).show());
            }
        }
    }

    /**
     * Get instance of PluginClient for communication with plugin
     *
     * @return {@link PluginClient}
     */
    public PluginClient getPluginClient() {
        // Checked on every call, so the cached client is never handed out once the plugin's
        // service stops resolving.
        if (!pluginAvailable())
            throw new UnsupportedOperationException("No plugin installed");

        // Created lazily once and reused for every later call.
        if (mPluginClient == null)
            mPluginClient = new PluginClient();

        return mPluginClient;
    }

    /**
     * Get info is plugin installed
     *
     * @param plugin package name of plugin
     * @return Boolean value true for installed
     */
    public boolean isSupportedPluginInstalled(String plugin) {
        // False for a null name, a null context, or a name the package manager does not know. Flag
        // 0 asks for no extra package details.
        boolean isPackageInstalled = false;
        if (plugin != null && mAppContext != null) {

            try {
                mAppContext.getPackageManager().getPackageInfo(plugin, 0);
                isPackageInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                return isPackageInstalled;
            }
        }
        return isPackageInstalled;
    }

    /**
     * Get availability plugin
     *
     * @return Boolean value true for availability plugin
     */
    public boolean pluginAvailable() {
        // Availability means some installed service handles the action "<plugin
        // package>.START_MESSENGER_SERVICE". No plugin package name means not available.
        String pluginPackage = SupportHelperInternal.getInstance().getPluginPackageName();
        if (pluginPackage != null) {
            PackageManager pkgManager = mAppContext.getPackageManager();
            String actionName = pluginPackage.concat(".").concat("START_MESSENGER_SERVICE");
            // MATCH_ALL widens the query beyond the default component filtering.
            List<ResolveInfo> intents = pkgManager.queryIntentServices(new Intent(actionName), PackageManager.MATCH_ALL);
            return intents != null && intents.size() > 0;
        }
        return false;
    }

    /**
     * Register plugin for listen changes (installation)
     */
    public void registerPluginInstallReceiver() {
        // Each call unregisters any earlier receiver and replaces the stored reference with a new instance.
        if (mPluginInstallReceiver != null)
            unRegisterPluginInstallReceiver();
        mPluginInstallReceiver = new AppInstallReceiver();

        // Register the PluginInstallReceiver to listen when the user install the plugin
        IntentFilter installFilter = new IntentFilter();
        installFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        installFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        installFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data URI, so without this scheme none of the
        // actions above would match.
        installFilter.addDataScheme("package");
        // With a null context the receiver is created but not registered.
        if (mAppContext != null)
            mAppContext.registerReceiver(mPluginInstallReceiver, installFilter);
    }

    /**
     * Unregister plugin
     */
    public void unRegisterPluginInstallReceiver() {
        // A null context ends in the NullPointerException branch, and a receiver that was never
        // registered ends in the IllegalArgumentException branch; neither propagates.
        try {
            mAppContext.unregisterReceiver(mPluginInstallReceiver);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "PluginInstallReceiver wasn't registered");
        }
    }
}
