package com.normerel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.normerel.sdk.data.service.support.StreamService;
import com.normerel.sdk.presentation.ui.presenter.dialog.callback.CodeDialogCallback;
import com.normerel.sdk.presentation.ui.view.CodeInputView;
import com.normerel.sdk.presentation.ui.view.camera.CameraActivity;
import com.normerel.sdk.presentation.ui.view.camera.CameraPreview;
import com.normerel.sdk.presentation.ui.view.dialog.DialogViewActivity;
import com.normerel.stubs.server.StandInSession;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The SDK's screens as a session runs against the stand-in: the overlay widget (also dragged and
 * turned), the end, session-ended and code picker dialogs, the stream notification's actions and
 * the camera screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkScreensJobTest {

    private final StandInRig rig = new StandInRig();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void overlayShowsBubblesExpandsPausesAndEndsTheSessionThroughItsDialog() {
        StandInSession session = startSession("OVL123");
        View widget = window(R.id.widgetBtn);
        RecyclerView bubbles = window(R.id.bubbleRecycler).findViewById(R.id.bubbleRecycler);

        rig.helper.showBubble("hello");
        session.joinViewer("v1", "Vic");
        session.chat("v1", "hi there");
        StandInRig.await("two bubbles", () -> bubbles.getAdapter().getItemCount() == 2);

        rig.helper.showOverlay();
        tap(widget.findViewById(R.id.widgetBtn));
        assertTrue(widget.findViewById(R.id.widgetExpanded).isShown());
        tap(widget.findViewById(R.id.widgetCollapseButton));
        assertTrue(widget.findViewById(R.id.widgetBtn).isShown());

        tap(widget.findViewById(R.id.pauseButton));
        StandInRig.await("paused", () -> rig.helper.isSessionPaused());
        tap(widget.findViewById(R.id.pauseButton));
        StandInRig.await("resumed", () -> !rig.helper.isSessionPaused());

        tap(widget.findViewById(R.id.endSessionButton));
        DialogViewActivity dialog = startedDialog();
        assertEquals("End screen sharing with Agent?", ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
        dialog.findViewById(R.id.acceptButton).performClick();
        StandInRig.await("session ended", session::isEnded);
        StandInRig.await("overlay detached", () -> window(R.id.widgetBtn) == null);
    }

    @Test
    public void widgetDragsAlongTheEdgeAndTurnsWithTheDeviceWhileTheCameraIsInUse() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        startSession("ROT123");
        rig.helper.showOverlay();
        View widget = window(R.id.widgetBtn);
        ViewGroup bubble = (ViewGroup) window(R.id.bubbleRecycler);
        WindowManager.LayoutParams position = (WindowManager.LayoutParams) widget.getLayoutParams();

        // a drag down the screen moves the widget along the left edge and does not open it
        drag(widget.findViewById(R.id.widgetBtn), 100, 250);
        assertEquals(150, position.y);
        assertTrue(widget.findViewById(R.id.widgetBtn).isShown());

        // another app takes the camera, then the device is turned onto its side
        shadowOf(cameras).removeCamera("0");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{-9.8f, 0, 0}).build());
        shadowOf(Looper.getMainLooper()).idle();
        // the widget goes back to the corner, the bubble window is half the screen high and its
        // list is turned on its side
        assertEquals(0, position.y);
        assertTrue(bubble.getHeight() > 0);
        assertEquals(bubble.getHeight(), bubble.getChildAt(0).getWidth());
    }

    @Test
    public void notificationActionsCameraButtonAndViewerEnd() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        rig.helper.setCameraEnabled(true);
        StandInSession session = startSession("NOT123");

        // the service began with plain notifications: an update brings in the control panel
        rig.helper.showNotificationControls(true);
        app.sendBroadcast(new Intent(StreamService.UPDATE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Notification first = notification();
        View panel = first.bigContentView.apply(app, new FrameLayout(app));
        assertEquals(View.GONE, panel.findViewById(R.id.cameraButtonGroup).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.fileSendButtonGroup).getVisibility());
        panel.findViewById(R.id.pauseButton).performClick();
        StandInRig.await("paused from the notification", () -> rig.helper.isSessionPaused() && notification() != first);
        notification().bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.pauseButton).performClick();
        StandInRig.await("resumed from the notification", () -> !rig.helper.isSessionPaused());

        tap(window(R.id.cameraButton).findViewById(R.id.cameraButton));
        Intent cameraIntent = started(CameraActivity.class);
        assertTrue((cameraIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<CameraActivity> cameraScreen = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup();
        CameraActivity camera = cameraScreen.get();
        FrameLayout frame = camera.findViewById(R.id.frame_preview);
        CameraPreview preview = (CameraPreview) frame.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // on the camera screen the overlay's camera button switches cameras and its back arrow
        // leaves; once the screen is gone, the button opens the camera screen again
        tap(window(R.id.cameraButton).findViewById(R.id.cameraButton));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        tap(window(R.id.widgetCollapseButton).findViewById(R.id.widgetCollapseButton));
        assertTrue(camera.isFinishing());
        cameraScreen.destroy();
        tap(window(R.id.cameraButton).findViewById(R.id.cameraButton));
        started(CameraActivity.class);

        session.terminate();
        DialogViewActivity ended = startedDialog();
        assertEquals("Session ended", ((TextView) ended.findViewById(R.id.dialogTittle)).getText().toString());
    }

    @Test
    public void codePickerGivesTheTypedCodeAndDenyFails() {
        AtomicReference<String> result = new AtomicReference<>();
        CodeDialogCallback callback = new CodeDialogCallback() {
            @Override
            public void onCode(String code) {
                result.set(code);
            }

            @Override
            public void onFailure() {
                result.set("failure");
            }
        };
        rig.helper.showCodePickerDialog(callback);
        DialogViewActivity dialog = startedDialog();
        CodeInputView input = dialog.findViewById(R.id.dialogEditText);
        for (int i = 0; i < input.getChildCount(); i++) {
            ((EditText) input.getChildAt(i)).setText(String.valueOf(i + 1));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("123456", result.get());
        assertTrue(dialog.isFinishing());

        rig.helper.showCodePickerDialog(callback);
        startedDialog().findViewById(R.id.denyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failure", result.get());
    }

    /**
     * The stream service's latest notification.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        return notifications.get(notifications.size() - 1);
    }

    private StandInSession startSession(String code) {
        rig.helper.setShowOverlay(true);
        StandInSession session = rig.startSession(code);
        StandInRig.await("overlay attached", () -> window(R.id.widgetBtn) != null && window(R.id.bubbleRecycler) != null);
        return session;
    }

    /**
     * The overlay window whose views hold the id, or null.
     */
    private View window(int id) {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (root.findViewById(id) != null) {
                return root;
            }
        }
        return null;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Touches the view at raw (100, fromY), moves to (100, toY) and lets go there.
     */
    private static void drag(View view, int fromY, int toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(Class<?> activity) {
        AtomicReference<Intent> found = new AtomicReference<>();
        StandInRig.await(activity.getSimpleName(), () -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && activity.getName().equals(intent.getComponent().getClassName())) {
                found.set(intent);
            }
            return found.get() != null;
        });
        return found.get();
    }

    private DialogViewActivity startedDialog() {
        DialogViewActivity dialog = Robolectric.buildActivity(DialogViewActivity.class, started(DialogViewActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
