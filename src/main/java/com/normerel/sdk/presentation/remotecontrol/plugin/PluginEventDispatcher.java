package com.normerel.sdk.presentation.remotecontrol.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.normerel.sdk.domain.entity.remotecontrol.InputCommand;
import com.normerel.sdk.domain.entity.remotecontrol.KeyCommand;
import com.normerel.sdk.domain.entity.remotecontrol.MouseCommand;
import com.normerel.sdk.domain.entity.remotecontrol.PluginData;
import com.normerel.sdk.plugin.model.BindingData;
import com.normerel.sdk.presentation.remotecontrol.RemoteControlEventDispatcher;
import com.normerel.sdk.presentation.remotecontrol.plugin.callback.RebindCallback;
import com.normerel.sdk.util.logger.AppLogger;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

/**
 * Hands the viewer's input to the vendor plugin, for full-screen streaming, where only the plugin
 * may inject into other apps. The plugin is another app's Messenger service, bound by the action
 * "<plugin package>.START_MESSENGER_SERVICE". Once bound, the binding data (the session's signed
 * plugin message and code, and this app's package) asks for the inject permission; commands go
 * on, as JSON, only after the plugin grants it. start must run on a thread with a Looper, as
 * replies arrive on it.
 */
public class PluginEventDispatcher implements RemoteControlEventDispatcher {

    private static final String ACTION_SUFFIX = ".START_MESSENGER_SERVICE";
    private static final int MSG_INJECT_PERMISSION = 128;
    private static final int MSG_MOUSE_COMMAND = 2;
    private static final int MSG_KEY_COMMAND = 3;
    private static final String KEY_BINDING_DATA = "BINDING_DATA";
    private static final String KEY_COMMAND = "COMMAND";

    private final Context context;
    private final PluginData pluginData;
    private ResponseHandler responseHandler;
    private Messenger plugin;
    private boolean bound;
    private boolean injectPermitted;

    /**
     * A disconnect while bound, e.g. the plugin app being updated, drops the binding and binds
     * anew.
     */
    private final RebindCallback rebindCallback = () -> {
        unbind();
        bind();
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            plugin = new Messenger(service);
            requestInjectPermission();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLogger.logError("Plugin disconnected");
            plugin = null;
            injectPermitted = false;
            if (bound) {
                rebindCallback.onRebind();
            }
        }
    };

    public PluginEventDispatcher(@NotNull Context context, PluginData pluginData) {
        this.context = context;
        this.pluginData = pluginData;
    }

    @Override
    public void start() {
        if (responseHandler == null) {
            responseHandler = new ResponseHandler();
            responseHandler.setInjectPermissionCallback(args -> {
                injectPermitted = (boolean) args[0];
                if (!injectPermitted) {
                    AppLogger.logError("Plugin refused the inject permission");
                }
            });
        }
        if (!bound) {
            bind();
        }
    }

    @Override
    public void stop() {
        unbind();
    }

    @Override
    public void onReceive(MouseCommand command) {
        send(MSG_MOUSE_COMMAND, command);
    }

    @Override
    public void onReceive(KeyCommand command) {
        send(MSG_KEY_COMMAND, command);
    }

    private void bind() {
        if (pluginData == null || pluginData.getPluginPackageName() == null) {
            AppLogger.logError("No plugin for remote control");
            return;
        }
        String pluginPackage = pluginData.getPluginPackageName();
        Intent intent = new Intent(pluginPackage + ACTION_SUFFIX).setPackage(pluginPackage);
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            AppLogger.logError("Plugin service not found: {0}", pluginPackage);
            context.unbindService(connection);
        }
    }

    private void unbind() {
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
        plugin = null;
        injectPermitted = false;
    }

    private void requestInjectPermission() {
        BindingData bindingData = new BindingData();
        bindingData.setSignedMessage(pluginData.getPluginMessage());
        bindingData.setCode(pluginData.getSessionCode());
        bindingData.setPackageName(context.getPackageName());
        Message message = Message.obtain(null, MSG_INJECT_PERMISSION);
        message.getData().putString(KEY_BINDING_DATA, bindingData.toJson().toString());
        message.replyTo = responseHandler.getMessenger();
        deliver(message);
    }

    private void send(int what, InputCommand command) {
        if (plugin == null || !injectPermitted) {
            return;
        }
        Message message = Message.obtain(null, what);
        try {
            message.getData().putString(KEY_COMMAND, command.toJSON().toString());
        } catch (JSONException e) {
            AppLogger.logError("Command not sent: {0}", e.getMessage());
            return;
        }
        deliver(message);
    }

    private void deliver(Message message) {
        try {
            plugin.send(message);
        } catch (RemoteException e) {
            AppLogger.logError("Plugin unreachable: {0}", e.getMessage());
        }
    }
}
