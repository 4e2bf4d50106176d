package com.normerel.support.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.normerel.sdk.StandInRig;
import com.normerel.sdk.presentation.ui.view.camera.CameraActivity;
import com.normerel.sdk.presentation.ui.view.dialog.DialogViewActivity;
import com.normerel.sdk.presentation.ui.view.dialog.fragment.filetransfer.FileTransferTest;
import com.normerel.sdk.util.SharedPrefData;
import com.normerel.stubs.server.StandInSession;
import com.normerel.support.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's jobs through its own screens (SupportApplication, the launcher and the screens it
 * starts) against the stand-in server: code entry, link, reconnect, sharing screen, chat, camera,
 * file transfer, end from either side, viewer joining, back to app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobTest {

    private static final int NEW_TASK_ALONE = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    private final StandInRig rig = new StandInRig();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private Intent started;

    @Before
    public void setUp() {
        // As SupportApplication sets it, but streaming the app's own windows: Robolectric has no
        // MediaProjection.
        rig.helper.setShowOverlay(true).setAppStreamOnly(true);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    /**
     * ProcessLifecycleOwner is a process singleton: with every activity closed and its delayed
     * stop dispatched, the next test starts with the process in the background again.
     */
    @After
    public void tearDown() {
        controllers.forEach(ActivityController::close);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rig.stop();
    }

    @Test
    public void launchOpensTheCodeScreenAndALinkFillsIt() {
        start(SplashScreenActivity.class, null);
        assertEquals("", text(open(CodeActivity.class), R.id.codeEditText));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("normerel://session/LNK123"));
        start(SplashScreenActivity.class, link);
        assertEquals("LNK123", text(open(CodeActivity.class), R.id.codeEditText));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        start(SplashScreenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("normerel://session/AB1")));
        assertEquals("", text(open(CodeActivity.class), R.id.codeEditText));
    }

    @Test
    public void codeScreenRefusesMalformedCodesSaysWhyUnknownOnesFailAndConnectsAKnownOne() {
        CodeActivity codeScreen = start(CodeActivity.class, null);
        enter(codeScreen, "AB-12");
        assertEquals(app.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast());

        enter(codeScreen, "ZZZ999");
        StandInRig.await("failure toast", () -> ShadowToast.shownToastCount() == 2);
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(codeScreen.isFinishing());

        rig.server.addCode("ABC123", "Ann Smith");
        enter(codeScreen, "ABC123");
        assertEquals("You are sharing your screen with Ann Smith.", text(open(SharingActivity.class), R.id.sharing_text));
        assertEquals("Ann Smith", started.getStringExtra("AgentName"));
        assertTrue(codeScreen.isFinishing());
    }

    @Test
    public void aConnectFailingAfterTheScreenTurnedClosesTheLoadingDialog() {
        ActivityController<CodeActivity> controller = Robolectric.buildActivity(CodeActivity.class).setup();
        controllers.add(controller);
        synchronized (rig.server) {
            enter(controller.get(), "ZZZ999");
            controller.recreate();
        }
        StandInRig.await("failure toast", () -> ShadowToast.shownToastCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chatOffSessionConnectsToTheSharingScreenWithoutChat() {
        ((Map<String, Object>) rig.server.addCode("OFF123", "Ann Smith").get("sessionfeatures")).put("chat", false);
        enter(start(CodeActivity.class, null), "OFF123");
        assertEquals(View.VISIBLE, open(SharingActivity.class).findViewById(R.id.android_home_btn).getVisibility());
    }

    @Test
    public void storedCodeReconnectsAtLaunch() {
        rig.server.addCode("REC123", "Ann Smith");
        new SharedPrefData().setContext(app).saveSessionCode("REC123");
        start(SplashScreenActivity.class, null);
        assertEquals("You are sharing your screen with Ann Smith.", text(open(SharingActivity.class), R.id.sharing_text));
        assertTrue(started.getBooleanExtra("START_SESSION", false));
    }

    @Test
    public void reconnectCancelGoesToTheCodeScreen() {
        rig.server.addCode("CAN123", "Ann Smith");
        new SharedPrefData().setContext(app).saveSessionCode("CAN123");
        // Holding the stand-in's lock keeps the reconnect's REST call waiting until cancel is done.
        SplashScreenActivity splash;
        synchronized (rig.server) {
            splash = start(SplashScreenActivity.class, null);
            DialogFragment loading = (DialogFragment) splash.getSupportFragmentManager().getFragments().get(0);
            loading.getDialog().findViewById(R.id.loadingCancelButton).performClick();
        }
        open(CodeActivity.class);
        assertEquals(app.getString(R.string.reconnection_error), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        StandInRig.await("code cleared", () -> new SharedPrefData().setContext(app).reconnectAvailable() == null);
    }

    /**
     * The terminate callback's ended screen, started after the one of the own end, clears the task
     * of both the sharing screen and that one; the stored code is gone, so a relaunch opens the
     * code screen without a reconnect.
     */
    @Test
    public void endAsksForConfirmationThenShowsTheEndedScreen() {
        share("END123").findViewById(R.id.endSessionButton).performClick();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_stop_sharing), shadowOf(confirmation).getMessage().toString());
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StandInRig.await("terminate callback", () -> shadowOf(manager).getNotification(100) != null);
        assertEquals("Screen sharing with Ann Smith has ended.", text(open(EndedSharingActivity.class), R.id.endedText));
        assertEquals(NEW_TASK_ALONE, started.getFlags() & NEW_TASK_ALONE);
        assertEquals(app.getString(R.string.session_has_ended), ShadowToast.getTextOfLatestToast());
        assertTrue(rig.server.session("END123").isEnded());

        // No reconnect: the code screen opens without the reconnect error's toast.
        start(SplashScreenActivity.class, null);
        open(CodeActivity.class);
        assertEquals(app.getString(R.string.session_has_ended), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatFromTheSharingScreenReachesTheViewerAndTheirAnswerShows() {
        SharingActivity sharing = share("CHT123");
        StandInSession session = rig.server.session("CHT123");
        ((EditText) sharing.findViewById(R.id.chatEditText)).setText("hello");
        sharing.findViewById(R.id.chatSendBtn).performClick();
        StandInRig.await("message at the stand-in", () -> session.values("chat").toString().contains("message=hello"));

        session.chat("c1", "hi Ann");
        RecyclerView list = sharing.findViewById(R.id.chatRecycler);
        StandInRig.await("answer in the list", () -> texts(list, R.id.messageTextView).contains("hi Ann"));
    }

    @Test
    public void cameraButtonOpensTheCameraScreen() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        share("CAM123").findViewById(R.id.cameraButton).performClick();
        open(CameraActivity.class);
    }

    @Test
    public void fileTransferButtonOpensTheDialogAndThePickedFileReachesTheViewer() throws Exception {
        FileTransferTest.mediaFile("7", "shot.png", new byte[]{1, 2});
        share("FIL123").findViewById(R.id.fileTransferBtn).performClick();
        FileTransferTest.pick(open(DialogViewActivity.class), FileTransferTest.documentUri("7"));
        StandInRig.await("upload", () -> rig.server.session("FIL123").uploadedFile("shot.png") != null);
    }

    @Test
    public void notificationBringsTheSharingScreenBackFromHome() throws Exception {
        share("NTF123").findViewById(R.id.androidHomeBtn).performClick();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the stream service's notification is the latest; tapping it sends the back-to-app action
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        shown.get(shown.size() - 1).contentIntent.send();
        open(SharingActivity.class);
    }

    @Test
    public void viewerEndingTheSessionNotifiesAndShowsTheEndedScreen() {
        share("TRM123");
        rig.server.session("TRM123").terminate();
        String text = "Screen sharing with Ann Smith has ended.";
        assertEquals(text, text(open(EndedSharingActivity.class), R.id.endedText));
        assertEquals(NEW_TASK_ALONE, started.getFlags() & NEW_TASK_ALONE);
        assertNull(new SharedPrefData().setContext(app).reconnectAvailable());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void viewerJoiningShowsABubbleAndGoesHomeTheOverlayBringsTheAppBackAndLeavingShowsABubble() {
        share("JON123");
        StandInSession session = rig.server.session("JON123");
        RecyclerView bubbles = overlay(R.id.bubbleRecycler).findViewById(R.id.bubbleRecycler);
        int shown = bubbles.getAdapter().getItemCount();
        session.joinViewer("c1", "Bob");
        StandInRig.await("home", () -> (started = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(shown + 1, bubbles.getAdapter().getItemCount());

        rig.helper.showOverlay();
        View widget = overlay(R.id.widgetBtn);
        tap(widget.findViewById(R.id.widgetBtn));
        tap(widget.findViewById(R.id.backToAppButton));
        open(SharingActivity.class);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        session.leaveViewer("c1");
        StandInRig.await("left bubble", () -> texts(bubbles, R.id.text_tool_tip).contains("Ann Smith stopped viewing your screen"));
    }

    /**
     * Connects a code the stand-in knows (agent Ann Smith) from the code screen and opens the
     * sharing screen.
     */
    private SharingActivity share(String code) {
        rig.server.addCode(code, "Ann Smith");
        enter(start(CodeActivity.class, null), code);
        return open(SharingActivity.class);
    }

    private static void enter(CodeActivity codeScreen, String code) {
        ((EditText) codeScreen.findViewById(R.id.codeEditText)).setText(code);
        codeScreen.findViewById(R.id.connectButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the activity to be started (other activities started meanwhile are passed over)
     * and runs it.
     */
    private <T extends Activity> T open(Class<T> type) {
        StandInRig.await(type.getSimpleName() + " started", () -> {
            started = shadowOf(app).getNextStartedActivity();
            return started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(type.getName());
        });
        return start(type, started);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String texts(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append('\n');
        }
        return texts.toString();
    }

    /**
     * The overlay window holding the id, once it is attached.
     */
    private View overlay(int id) {
        View[] window = new View[1];
        StandInRig.await("overlay", () -> {
            for (View root : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
                if (root.findViewById(id) != null) {
                    window[0] = root;
                }
            }
            return window[0] != null;
        });
        return window[0];
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
