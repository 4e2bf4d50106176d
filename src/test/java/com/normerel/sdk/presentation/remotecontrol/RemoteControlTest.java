package com.normerel.sdk.presentation.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.normerel.sdk.context.ContextManager;
import com.normerel.sdk.context.ForegroundListener;
import com.normerel.sdk.context.SupportHelperInternal;
import com.normerel.sdk.domain.entity.remotecontrol.InputCommand;
import com.normerel.sdk.domain.entity.remotecontrol.PluginData;
import com.normerel.sdk.domain.entity.remotecontrol.PointerSettings;
import com.normerel.sdk.presentation.remotecontrol.internal.InternalEventDispatcher;
import com.normerel.sdk.presentation.remotecontrol.plugin.PluginEventDispatcher;
import com.normerel.sdk.util.scheduler.AndroidSchedulersProvider;
import com.normerel.stubs.plugin.PluginStandInService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The viewer's commands through AndroidRemoteControlManager: in app-only streaming
 * InternalEventDispatcher injects them into a real activity; in full-screen streaming
 * PluginEventDispatcher hands them to the plugin stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteControlTest {

    private Activity activity;
    private Button button;
    private EditText editText;
    private int clicks;
    private AndroidRemoteControlManager manager;
    private AndroidSchedulersProvider schedulers;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        button = new Button(activity);
        button.setOnClickListener(v -> clicks++);
        editText = new EditText(activity);
        layout.addView(editText, new LinearLayout.LayoutParams(400, 100));
        layout.addView(button, new LinearLayout.LayoutParams(200, 100));
        activity.setContentView(layout);
        ContextManager contextManager = new ContextManager(new ForegroundListener() {
            @Override
            public void onAppForeground() {
            }

            @Override
            public void onAppBackground() {
            }
        });
        contextManager.setApplicationContext(RuntimeEnvironment.getApplication());
        contextManager.setContext(activity);
        SupportHelperInternal.init(contextManager);
        schedulers = new AndroidSchedulersProvider();
        schedulers.start();
        manager = new AndroidRemoteControlManager(new InternalEventDispatcher(), schedulers);
        manager.startRemoteControl(new PointerSettings(2, false, 1.0, "#ff0000", 1));
        idle();
    }

    @Test
    public void clickAtTheButtonClicksIt() throws JSONException {
        int[] at = centre(button);
        send("{\"ev\":\"mousedown\",\"x\":" + at[0] + ",\"y\":" + at[1] + "}");
        send("{\"ev\":\"mouseup\",\"x\":" + at[0] + ",\"y\":" + at[1] + "}");
        send("{\"ev\":\"click\",\"x\":" + at[0] + ",\"y\":" + at[1] + "}");
        assertEquals(1, clicks);

        // A press that leaves the button before the release is no click.
        send("{\"ev\":\"mousedown\",\"x\":" + at[0] + ",\"y\":" + at[1] + "}");
        send("{\"ev\":\"mousemove\",\"x\":" + at[0] + ",\"y\":" + (at[1] + 400) + "}");
        send("{\"ev\":\"mouseup\",\"x\":" + at[0] + ",\"y\":" + (at[1] + 400) + "}");
        assertEquals(1, clicks);
    }

    @Test
    public void keysTypeIntoTheFocusedEditText() throws JSONException {
        editText.requestFocus();
        key("keydown", "h", 72);
        key("keyup", "h", 72);
        key("keydown", "Shift", 16);
        key("keydown", "I", 73);
        key("keyup", "I", 73);
        key("keyup", "Shift", 16);
        key("keydown", "!", 49);
        key("keydown", "x", 88);
        key("keydown", "Backspace", 8);
        key("keyup", "Backspace", 8);
        assertEquals("hI!", editText.getText().toString());

        // Ctrl+A selects all instead of typing "a"; the viewer's clipboard pastes over it.
        key("keydown", "Control", 17);
        key("keydown", "a", 65);
        key("keyup", "a", 65);
        key("keyup", "Control", 17);
        send("{\"clipboard\":\"pasted\"}");
        send("{\"paste\":true}");
        assertEquals("pasted", editText.getText().toString());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pasted", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void laserPointerAndEndedControlInjectNothing() throws JSONException {
        manager.startRemoteControl(new PointerSettings(1, false, 1.0, "#ff0000", 1));
        idle();
        int[] at = centre(button);
        send("{\"ev\":\"mousedown\",\"x\":" + at[0] + ",\"y\":" + at[1] + "}");
        send("{\"ev\":\"mouseup\",\"x\":" + at[0] + ",\"y\":" + at[1] + "}");
        manager.startRemoteControl(new PointerSettings(2, false, 1.0, "#ff0000", 1));
        idle();
        manager.terminateRemoteControl();
        idle();
        send("{\"ev\":\"mousedown\",\"x\":" + at[0] + ",\"y\":" + at[1] + "}");
        send("{\"ev\":\"mouseup\",\"x\":" + at[0] + ",\"y\":" + at[1] + "}");
        assertEquals(0, clicks);
    }

    @Test
    public void laserPointerTakesTheNewColourAndSizeInItsMode() {
        manager.startRemoteControl(new PointerSettings(1, false, 1.0, "#ff0000", 1));
        idle();
        ImageView pointer = pointer();
        int width = pointer.getLayoutParams().width;
        // The settings from the stream settings carry no mode; the kept mode 1 applies them.
        manager.updateLaserPointerSettings(new PointerSettings("#00ff00", 3));
        idle();
        assertEquals(3 * width, pointer.getLayoutParams().width);
        assertEquals(Color.GREEN, ((GradientDrawable) pointer.getDrawable()).getColor().getDefaultColor());
    }

    private static ImageView pointer() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof ImageView) {
                return (ImageView) view;
            }
        }
        return null;
    }

    @Test
    public void pluginGetsTheBindingDataThenTheCommandsAndIsBoundAgainAfterADisconnect() throws JSONException {
        Application application = RuntimeEnvironment.getApplication();
        PluginStandInService.install(application);
        manager = new AndroidRemoteControlManager(new PluginEventDispatcher(application,
                new PluginData(PluginStandInService.PACKAGE, "SIGNED", "S1")), schedulers);
        manager.startRemoteControl(new PointerSettings(2, false, 2.0, "#ff0000", 1));
        idle();
        JSONObject binding = new JSONObject(received(0, PluginStandInService.MSG_INJECT_PERMISSION, "BINDING_DATA"));
        assertEquals("SIGNED", binding.getString("signedMessage"));
        assertEquals("S1", binding.getString("code"));
        assertEquals(application.getPackageName(), binding.getString("packageName"));

        send("{\"ev\":\"mousedown\",\"x\":300,\"y\":500}");
        key("keydown", "a", 65);
        JSONObject mouse = new JSONObject(received(1, PluginStandInService.MSG_MOUSE_COMMAND, "COMMAND"));
        assertEquals("mousedown", mouse.getString("ev"));
        assertEquals(150, mouse.getInt("x"));
        assertEquals(250, mouse.getInt("y"));
        assertEquals(65, new JSONObject(received(2, PluginStandInService.MSG_KEY_COMMAND, "COMMAND")).getInt("kc"));

        ServiceConnection connection = shadowOf(application).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(new ComponentName(PluginStandInService.PACKAGE, "x"));
        idle();
        received(3, PluginStandInService.MSG_INJECT_PERMISSION, "BINDING_DATA");
        manager.terminateRemoteControl();
        idle();
        send("{\"ev\":\"mouseup\",\"x\":300,\"y\":500}");
        assertEquals(4, PluginStandInService.received.size());
        assertTrue(shadowOf(application).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void pluginRefusingAnUnsignedBindingGetsNoCommands() throws JSONException {
        Application application = RuntimeEnvironment.getApplication();
        PluginStandInService.install(application);
        manager = new AndroidRemoteControlManager(new PluginEventDispatcher(application,
                new PluginData(PluginStandInService.PACKAGE, null, "S1")), schedulers);
        manager.startRemoteControl(new PointerSettings(2, false, 1.0, "#ff0000", 1));
        idle();
        send("{\"ev\":\"mousedown\",\"x\":300,\"y\":500}");
        assertEquals(1, PluginStandInService.received.size());
    }

    private static String received(int index, int what, String key) {
        Message message = PluginStandInService.received.get(index);
        assertEquals(what, message.what);
        return message.getData().getString(key);
    }

    private void key(String ev, String k, int kc) throws JSONException {
        send("{\"ev\":\"" + ev + "\",\"k\":\"" + k + "\",\"cc\":0,\"kc\":" + kc + "}");
    }

    private void send(String json) throws JSONException {
        manager.processInputCommand(new InputCommand().setObjectFromJSON(null, new JSONObject(json)));
        idle();
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
