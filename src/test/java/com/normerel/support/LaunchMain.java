package com.normerel.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.data.service.support.StreamService;
import com.normerel.stubs.server.SupportServerStandIn;
import com.normerel.support.ui.CodeActivity;
import com.normerel.support.ui.FinishAppActivity;
import com.normerel.support.ui.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Starts the app as Android does, under Robolectric, against the support server stand-in
 * (stubs/): SupportApplication, then the launcher activity and every activity started after it.
 * The code in the environment variable CODE (the stand-in knows it, as agent AGENT) is typed into
 * the code screen. Each screen and dialog that follows is printed with its texts, and so are toasts
 * and notifications. Lines from stdin are the stand-in's line commands for the viewer's
 * side (join, chat, leave, terminate, ...); end with EOF.
 * Robolectric builds its Android environment only inside its JUnit runner, so main() hands the run
 * to JUnitCore. Run: CODE=ABC123 mvn -q test-compile exec:exec@launch
 */
public class LaunchMain {

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        private final Map<String, String> printed = new HashMap<>();
        private ActivityController<? extends Activity> resumed;
        private boolean home;
        private int toasts;

        @Test
        public void run() throws Exception {
            String code = System.getenv().getOrDefault("CODE", "ABC123");
            SupportServerStandIn standIn = new SupportServerStandIn(0).start();
            standIn.addCode(code, System.getenv().getOrDefault("AGENT", "Support Agent"));
            System.setProperty("normerel.sdk.baseUrl", standIn.getBaseUrl());
            System.out.println("[launch] stand-in at " + standIn.getEndpoint() + ", code " + code);
            // What a person grants on a device; Robolectric has no MediaProjection, so the app's
            // own windows are streamed.
            ShadowSettings.setCanDrawOverlays(true);
            SupportHelper.getInstance().setAppStreamOnly(true);
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
            // Robolectric binds no real service: the stream service's binder is handed out instead.
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class),
                    Robolectric.buildService(StreamService.class).create().get().onBind(null));
            // Created only for its binder: its notification belongs to no session yet.
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add("\u0004");
            });
            reader.setDaemon(true);
            reader.start();

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, SplashScreenActivity.class);
            open(launcher);
            step(2000);
            if (resumed != null && resumed.get() instanceof CodeActivity) {
                System.out.println("[launch] typing " + code + " into the code screen");
                ((TextView) resumed.get().findViewById(R.id.codeEditText)).setText(code);
                resumed.get().findViewById(R.id.connectButton).performClick();
            }
            for (String line; !"\u0004".equals(line = lines.poll()); step(100)) {
                if (line != null && !line.trim().isEmpty()) {
                    System.out.println("[viewer] " + line + ": " + standIn.command(line));
                }
            }
            step(1000);
            standIn.stop();
        }

        /**
         * Runs the main looper for about that long, starting the activities asked for and
         * printing what changed.
         */
        private void step(long millis) throws InterruptedException {
            Application app = RuntimeEnvironment.getApplication();
            for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                    open(intent);
                }
                for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
                    if (c.get().isFinishing()) {
                        // FinishAppActivity closes the app's task (finishAndRemoveTask).
                        if (c.get() instanceof FinishAppActivity) {
                            activities.forEach(a -> a.get().finish());
                            home = true;
                        }
                        (c == resumed ? c.pause().stop() : c).destroy();
                        resumed = c == resumed ? null : resumed;
                        activities.remove(c);
                    }
                }
                // Android brings back the activity below one that finished, unless the app went home.
                if (resumed == null && !home && !activities.isEmpty()) {
                    resumed = activities.get(activities.size() - 1).restart().resume();
                }
                show("screen", resumed == null ? "" : resumed.get().getClass().getSimpleName()
                        + texts(resumed.get().getWindow().getDecorView(), new StringBuilder()));
                Dialog dialog = ShadowDialog.getLatestDialog();
                show("dialog", dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView(), new StringBuilder()));
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
                }
                StringBuilder notifications = new StringBuilder();
                for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    notifications.append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                            .append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                show("notifications", notifications.toString());
            }
        }

        /**
         * Starts an activity of the app in front of the one resumed; an intent for the home
         * screen sends the app to the background.
         */
        @SuppressWarnings("unchecked")
        private void open(Intent intent) {
            if (resumed != null) {
                resumed.pause().stop();
                resumed = null;
            }
            home = intent.hasCategory(Intent.CATEGORY_HOME);
            if (home) {
                System.out.println("[launch] home screen");
                return;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                activities.forEach(c -> c.get().finish());
            }
            try {
                resumed = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
                activities.add(resumed);
            } catch (ClassNotFoundException | NullPointerException e) {
                System.out.println("[launch] not in the app: " + intent);
            }
        }

        /**
         * Prints the texts of a screen or dialog, or the notifications, when they changed.
         */
        private void show(String what, String text) {
            if (!text.equals(printed.getOrDefault(what, ""))) {
                printed.put(what, text);
                System.out.println("[" + what + "] " + (text.isEmpty() ? "(none)" : text));
            }
        }

        private static String texts(View view, StringBuilder out) {
            if (view.getVisibility() != View.VISIBLE) {
                return out.toString();
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(" | ").append(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
            return out.toString();
        }
    }

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Session.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
