package com.normerel.support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Starts the app as Android does, under Robolectric, against the support server stand-in
 * (stubs/): SupportApplication, then the launcher activity and every activity started after it.
 * The code in the environment variable CODE (the stand-in knows it, as agent AGENT) is typed into
 * the code screen. Each screen, dialog and overlay window that follows is printed with its texts,
 * and so are toasts and notifications. Lines from stdin are a person's device commands (tap, type,
 * back, home, launch, notification) or else the stand-in's line commands for the viewer's side
 * (join, chat, leave, terminate, ...); end with EOF.
 * Robolectric builds its Android environment only inside its JUnit runner, so main() hands the run
 * to JUnitCore. Run: CODE=ABC123 mvn -q test-compile exec:exec@launch
 */
public class LaunchMain {

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        private final Map<String, String> printed = new HashMap<>();
        private ActivityController<? extends Activity> resumed;
        private ServiceController<StreamService> stream;
        private boolean streamCreated;
        private Intent launcher;
        private boolean home;
        private int toasts;

        @Test
        public void run() throws Exception {
            String code = System.getenv().getOrDefault("CODE", "ABC123");
            SupportServerStandIn standIn = new SupportServerStandIn(0).start();
            standIn.addCode(code, System.getenv().getOrDefault("AGENT", "Support Agent"));
            System.setProperty("normerel.sdk.baseUrl", standIn.getBaseUrl());
            System.out.println("[launch] stand-in at " + standIn.getEndpoint() + ", code " + code);
            // What a person grants on a device with a camera; Robolectric has no MediaProjection, so
            // the app's own windows are streamed.
            ShadowSettings.setCanDrawOverlays(true);
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            SupportHelper.getInstance().setAppStreamOnly(true);
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
            // Robolectric binds no real service: the stream service's binder is handed out instead; the
            // service is created when the app starts it (step).
            stream = Robolectric.buildService(StreamService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class),
                    stream.get().onBind(null));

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

            launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, SplashScreenActivity.class);
            open(launcher);
            step(2000);
            if (resumed != null && resumed.get() instanceof CodeActivity) {
                System.out.println("[launch] typing " + code + " into the code screen");
                ((TextView) resumed.get().findViewById(R.id.codeEditText)).setText(code);
                resumed.get().findViewById(R.id.connectButton).performClick();
            }
            for (String line; !"\u0004".equals(line = lines.poll()); step(100)) {
                if (line == null || line.trim().isEmpty()) {
                    continue;
                }
                String done = device(line.trim().split(" ", 3));
                System.out.println(done != null ? "[device] " + line + ": " + done : "[viewer] " + line + ": " + standIn.command(line));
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
                // Android creates a service on its first start; Robolectric lists a bind as a start too.
                for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                    if (intent.getComponent().getClassName().equals(StreamService.class.getName())) {
                        (streamCreated ? stream : stream.withIntent(intent).create()).startCommand(0, 0);
                        streamCreated = true;
                    }
                }
                // Robolectric hands back the newest start first.
                List<Intent> started = new ArrayList<>();
                for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                    started.add(0, intent);
                }
                started.forEach(this::open);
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
                // Each shown overlay window by its view's class, as a screen by its activity's.
                StringBuilder overlay = new StringBuilder();
                for (View window : overlays()) {
                    if (window.getVisibility() == View.VISIBLE) {
                        texts(window, overlay.append(overlay.length() > 0 ? " / " : "").append(window.getClass().getSimpleName()));
                    }
                }
                show("overlay", overlay.toString());
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
                }
                StringBuilder notifications = new StringBuilder();
                for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    // The stream notification's title, text and controls are in its own layout.
                    notifications.append(n.bigContentView != null ? texts(panel(n), new StringBuilder()) : " | "
                            + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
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
            // CLEAR_TOP or REORDER_TO_FRONT brings a running screen of that class to the front.
            for (ActivityController<? extends Activity> c : activities) {
                if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0
                        && intent.getComponent() != null && !c.get().isFinishing()
                        && c.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                        activities.subList(activities.indexOf(c) + 1, activities.size()).forEach(above -> above.get().finish());
                    }
                    activities.remove(c);
                    activities.add(c);
                    resumed = c.newIntent(intent).restart().resume();
                    return;
                }
            }
            try {
                resumed = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
                activities.add(resumed);
            } catch (ClassNotFoundException | NullPointerException e) {
                System.out.println("[launch] not in the app: " + intent);
            }
        }

        /**
         * Does a person's device command (words the stand-in doesn't use) and tells how it went;
         * null for anything else.
         */
        private String device(String[] words) throws Exception {
            String id = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "tap":
                case "type":
                    View view = find(id);
                    if (view != null && words[0].equals("type")) {
                        ((TextView) view).setText(words.length > 2 ? words[2] : "");
                    } else if (view != null) {
                        long now = SystemClock.uptimeMillis();
                        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
                    }
                    return view == null ? "no " + id + " shown" : "ok";
                case "back":
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.onBackPressed();
                    } else if (resumed != null) {
                        resumed.get().onBackPressed();
                    }
                    return "ok";
                case "home":
                    open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
                    return "ok";
                case "launch":
                    // The launcher icon brings the app's task back as it was, or starts the app anew.
                    if (activities.isEmpty()) {
                        open(launcher);
                    }
                    home = false;
                    return "ok";
                case "notification":
                    List<Notification> all = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                            .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                    if (all.isEmpty()) {
                        return "no notification";
                    }
                    Notification newest = Collections.max(all, Comparator.comparingLong(n -> n.when));
                    if (id.isEmpty()) {
                        newest.contentIntent.send();
                        return "ok";
                    }
                    // The stream notification's controls are views of its own layout.
                    View control = newest.bigContentView == null ? null : panel(newest).findViewById(id(id));
                    if (control != null) {
                        control.performClick();
                    }
                    return control == null ? "no " + id + " in it" : "ok";
                default:
                    return null;
            }
        }

        /**
         * The shown view with that id name in the front screen, else its dialog, else the overlay
         * windows; null if none.
         */
        private View find(String name) {
            List<View> windows = new ArrayList<>();
            if (resumed != null) {
                windows.add(resumed.get().getWindow().getDecorView());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
            windows.addAll(overlays());
            for (View window : windows) {
                View view = window.findViewById(id(name));
                if (view != null && view.isShown()) {
                    return view;
                }
            }
            return null;
        }

        /**
         * The resource id of a name in the app's layouts or Android's (button1, button2 of an AlertDialog).
         */
        private static int id(String name) {
            Application app = RuntimeEnvironment.getApplication();
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
        }

        /**
         * The windows the SDK added through WindowManager: the overlay widget, its bubble, the laser pointer.
         */
        private static List<View> overlays() {
            List<View> overlays = new ArrayList<>();
            for (View window : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                    .getSystemService(Context.WINDOW_SERVICE))).getViews()) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                // (a 0 x 0 window only marks where overlay windows begin)
                if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && params.width != 0) {
                    overlays.add(window);
                }
            }
            return overlays;
        }

        /**
         * A notification's own expanded layout, as the notification shade shows it.
         */
        private static View panel(Notification notification) {
            Application app = RuntimeEnvironment.getApplication();
            return notification.bigContentView.apply(app, new FrameLayout(app));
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
            // An image-only control shows by its id, which tap takes.
            if (view instanceof ImageView && view.getId() != View.NO_ID) {
                out.append(" | [").append(view.getResources().getResourceEntryName(view.getId())).append("]");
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
