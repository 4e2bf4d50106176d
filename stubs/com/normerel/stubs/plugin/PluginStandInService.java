package com.normerel.stubs.plugin;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the vendor's remote-control plugin app (com.normerel.plugin.samsung), which can't
 * be had. A plain Messenger service: it keeps every message the SDK sends it and answers the
 * inject-permission request (what 128, the binding data as JSON under "BINDING_DATA") with
 * "INJECT_PERMISSION", true when the binding data carries a signed message and a package and
 * {@link #grant} is set. Mouse (2) and key (3) commands come as JSON under "COMMAND".
 * {@link #install} makes the Robolectric host see the plugin as installed and bind this service
 * for the action "com.normerel.plugin.samsung.START_MESSENGER_SERVICE".
 */
public class PluginStandInService extends Service {

    public static final String PACKAGE = "com.normerel.plugin.samsung";
    public static final int MSG_INJECT_PERMISSION = 128;
    public static final int MSG_MOUSE_COMMAND = 2;
    public static final int MSG_KEY_COMMAND = 3;

    /** Copies of the messages received, in order. */
    public static final List<Message> received = new CopyOnWriteArrayList<>();
    public static volatile boolean grant = true;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(Message.obtain(msg));
            if (msg.what == MSG_INJECT_PERMISSION && msg.replyTo != null) {
                Message reply = Message.obtain(null, MSG_INJECT_PERMISSION);
                reply.getData().putBoolean("INJECT_PERMISSION", grant && isSigned(msg.getData().getString("BINDING_DATA")));
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    });

    private static boolean isSigned(String bindingData) {
        try {
            JSONObject data = new JSONObject(bindingData);
            return !data.optString("signedMessage").isEmpty() && !data.optString("packageName").isEmpty();
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Installs the plugin package and routes the SDK's bindService to a fresh instance. Clears
     * what an earlier test received and grants again.
     */
    public static void install(Application application) {
        received.clear();
        grant = true;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(packageInfo);
        PluginStandInService service = Robolectric.setupService(PluginStandInService.class);
        Intent intent = new Intent(PACKAGE + ".START_MESSENGER_SERVICE").setPackage(PACKAGE);
        // As on a device, unbinding does not report a disconnect.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PACKAGE, PluginStandInService.class.getName()), service.onBind(intent));
    }
}
