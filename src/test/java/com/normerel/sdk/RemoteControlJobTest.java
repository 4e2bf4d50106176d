package com.normerel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normerel.sdk.presentation.ui.view.dialog.DialogViewActivity;
import com.normerel.stubs.plugin.PluginStandInService;
import com.normerel.stubs.server.StandInSession;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Laser pointer and remote control requests from the viewer (the stand-in server) through the
 * request dialog to the grant and the viewer's input: the pointer overlay, injection into the
 * app's own windows, the plugin stand-in, and the plugin install dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteControlJobTest {

    private static final String VIEWER = "c1";
    private final StandInRig rig = new StandInRig();
    private final Application application = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void laserPointerDeclinedThenAcceptedMovesThePointer() {
        StandInSession session = connect("LPT123", false);
        session.requestPermission(VIEWER, "laser-pointer");
        answerDialog(R.id.denyButton);
        StandInRig.await("deny", () -> session.values("permission_requests").isEmpty());
        assertNull(session.value("permission_grants", VIEWER));

        session.requestPermission(VIEWER, "laser-pointer");
        answerDialog(R.id.acceptButton);
        StandInRig.await("lp subscribed", () -> session.isSubscribed("lp"));
        assertEquals(Collections.singletonMap("laser-pointer", true), session.value("permission_grants", VIEWER));
        session.mouse("lp", VIEWER, "mousemove", 100, 150);
        StandInRig.await("pointer moved", () -> pointer() != null && pointer().x > 0);
        WindowManager.LayoutParams first = pointer();
        int x = first.x;
        int y = first.y;
        session.mouse("lp", VIEWER, "mousemove", 150, 200);
        StandInRig.await("pointer moved again", () -> pointer().x == x + 50 && pointer().y == y + 50);
    }

    @Test
    public void remoteControlInAppOnlyStreamingClicksAndTypesThenAWithdrawnRequestClosesTheDialog() {
        rig.helper.setShowOverlay(true).setAppStreamOnly(true);
        StandInSession session = rig.startSession("RCA123");
        session.requestPermission(VIEWER, "remote-control");
        answerDialog(R.id.acceptButton);
        StandInRig.await("rc subscribed", () -> session.isSubscribed("rc"));
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger clicks = new AtomicInteger();
        LinearLayout layout = new LinearLayout(app);
        Button button = new Button(app);
        button.setOnClickListener(v -> clicks.incrementAndGet());
        EditText editText = new EditText(app);
        layout.addView(button, new LinearLayout.LayoutParams(200, 100));
        layout.addView(editText, new LinearLayout.LayoutParams(400, 100));
        app.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();

        int[] at = new int[2];
        button.getLocationOnScreen(at);
        session.mouse("rc", VIEWER, "mousedown", at[0] + 100, at[1] + 50);
        StandInRig.await("pressed", button::isPressed);
        session.mouse("rc", VIEWER, "mouseup", at[0] + 100, at[1] + 50);
        StandInRig.await("clicked", () -> clicks.get() == 1);

        editText.requestFocus();
        session.key(VIEWER, "keydown", "h", 0, 72);
        StandInRig.await("h typed", () -> editText.getText().toString().equals("h"));
        session.key(VIEWER, "keyup", "h", 0, 72);
        pace();
        session.key(VIEWER, "keydown", "i", 0, 73);
        StandInRig.await("i typed", () -> editText.getText().toString().equals("hi"));

        session.requestPermission("c2", "remote-control");
        Activity dialog = openDialog();
        session.withdrawRequest("c2");
        StandInRig.await("dialog closed", dialog::isFinishing);
        String canceled = application.getString(R.string.msg_remote_control_canceled);
        StandInRig.await("bubble", () -> windowsShow(canceled));
    }

    @Test
    public void remoteControlGrantedWithTheOverlayPermissionHeldShowsOnTheWidget() {
        rig.helper.setShowOverlay(true).setAppStreamOnly(true);
        StandInSession session = rig.startSession("RCW123");
        session.requestPermission(VIEWER, "remote-control");
        answerDialog(R.id.acceptButton);
        Bitmap remoteControl = BitmapFactory.decodeResource(application.getResources(), R.drawable.remote_control);
        StandInRig.await("remote control icon", () -> {
            ImageView widget = widgetButton();
            return widget != null && widget.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) widget.getDrawable()).getBitmap().sameAs(remoteControl);
        });
    }

    @Test
    public void fullScreenRemoteControlReachesThePlugin() throws JSONException {
        PluginStandInService.install(application);
        StandInSession session = connect("PLG123", true);
        session.requestPermission(VIEWER, "remote-control");
        answerDialog(R.id.acceptButton);
        StandInRig.await("rc subscribed", () -> session.isSubscribed("rc"));
        session.mouse("rc", VIEWER, "mousedown", 120, 80);
        StandInRig.await("command at the plugin", () -> PluginStandInService.received.size() == 2);
        JSONObject binding = new JSONObject(received(0, PluginStandInService.MSG_INJECT_PERMISSION, "BINDING_DATA"));
        assertEquals("SIGNED", binding.getString("signedMessage"));
        assertEquals(session.getId(), binding.getString("code"));
        JSONObject mouse = new JSONObject(received(1, PluginStandInService.MSG_MOUSE_COMMAND, "COMMAND"));
        assertEquals("mousedown", mouse.getString("ev"));
        assertEquals(120, mouse.getInt("x"));
    }

    @Test
    public void pluginNotInstalledOpensTheStorePageAndDenies() {
        StandInSession session = connect("MIS123", true);
        session.requestPermission(VIEWER, "remote-control");
        answerDialog(R.id.acceptButton);
        Intent store = awaitStarted("store page", "android.intent.action.VIEW");
        assertEquals("market://details?id=" + PluginStandInService.PACKAGE, store.getDataString());
        StandInRig.await("deny", () -> session.values("permission_requests").isEmpty());
        assertNull(session.value("permission_grants", VIEWER));
    }

    /**
     * Connects (full-screen streaming, not started) with the app's screen shown; the plugin
     * package and its signed message come with the connect reply when asked for.
     */
    private StandInSession connect(String code, boolean plugin) {
        Map<String, Object> reply = rig.server.addCode(code, "Agent");
        if (plugin) {
            reply.put("plugin_package_name", PluginStandInService.PACKAGE);
            reply.put("plugin_message", "SIGNED");
        }
        assertEquals("Agent", rig.connect(code));
        Robolectric.buildActivity(Activity.class).setup();
        return rig.server.session(code);
    }

    private Intent awaitStarted(String what, String action) {
        Intent[] found = new Intent[1];
        StandInRig.await(what, () -> {
            Intent intent = shadowOf(application).getNextStartedActivity();
            while (intent != null && !action.equals(intent.getAction())
                    && !action.equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
                intent = shadowOf(application).getNextStartedActivity();
            }
            found[0] = intent;
            return intent != null;
        });
        return found[0];
    }

    private Activity openDialog() {
        Intent intent = awaitStarted("request dialog", DialogViewActivity.class.getName());
        return Robolectric.buildActivity(DialogViewActivity.class, intent).setup().get();
    }

    private void answerDialog(int buttonId) {
        openDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String received(int index, int what, String key) {
        Message message = PluginStandInService.received.get(index);
        assertEquals(what, message.what);
        return message.getData().getString(key);
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private ImageView widgetButton() {
        for (View view : windows()) {
            View button = view.findViewById(R.id.widgetBtn);
            if (button != null) {
                return (ImageView) button;
            }
        }
        return null;
    }

    /**
     * The layout of the pointer overlay's window (the one window that is a bare ImageView).
     */
    private WindowManager.LayoutParams pointer() {
        for (View view : windows()) {
            if (view instanceof ImageView) {
                return (WindowManager.LayoutParams) view.getLayoutParams();
            }
        }
        return null;
    }

    private boolean windowsShow(String text) {
        for (View view : windows()) {
            if (shows(view, text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The SDK hands each command to a pool of worker threads: the next command waits until this
     * one is handled, so that they keep their order.
     */
    private static void pace() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
