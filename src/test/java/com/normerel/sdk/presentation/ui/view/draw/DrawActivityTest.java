package com.normerel.sdk.presentation.ui.view.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.normerel.sdk.R;
import com.normerel.sdk.StandInRig;
import com.normerel.sdk.draw.DrawView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The draw job: from a running session the overlay's drawing button takes a screenshot and opens
 * DrawActivity on it; a stroke, undo, redo and back go through the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawActivityTest {

    private final StandInRig rig = new StandInRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void drawingButtonOpensTheScreenshotToDrawOnWithUndoRedoAndBack() {
        rig.helper.setShowOverlay(true);
        rig.startSession("DRW123");
        Application app = RuntimeEnvironment.getApplication();
        View overlay = overlayWith(R.id.drawingButton);
        tap(overlay.findViewById(R.id.drawingButton));
        StandInRig.await("draw screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), started.getComponent().getClassName());

        // The red of the session's activity is the screenshot under the drawing.
        ActivityController<DrawActivity> controller = Robolectric.buildActivity(DrawActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        DrawActivity activity = controller.get();
        DrawView drawView = activity.findViewById(R.id.drawView);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(Color.RED, pixel(drawView, 80, 200));

        long t = SystemClock.uptimeMillis();
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 200, 0));
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150, 200, 0));
        int stroke = pixel(drawView, 80, 200);
        assertNotEquals(Color.RED, stroke);

        tap(activity.findViewById(R.id.undoButton));
        assertEquals(Color.RED, pixel(drawView, 80, 200));
        tap(activity.findViewById(R.id.redoButton));
        assertEquals(stroke, pixel(drawView, 80, 200));

        tap(activity.findViewById(R.id.closeButton));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(View.VISIBLE, overlay.getVisibility());

        rig.helper.startDrawActivity(true);
        StandInRig.await("draw screen from the API", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("useScreenshot", false));
    }

    @Test
    public void toolbarDroppedBelowTheScreenAndClosedAtOnceEndsDrawing() {
        rig.helper.setShowOverlay(true);
        rig.startSession("DRB123");
        Application app = RuntimeEnvironment.getApplication();
        tap(overlayWith(R.id.drawingButton).findViewById(R.id.drawingButton));
        StandInRig.await("draw screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<DrawActivity> controller =
                Robolectric.buildActivity(DrawActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        DrawActivity activity = controller.get();

        // the toolbar is dropped past the bottom edge, then closed before it has sprung back
        View close = activity.findViewById(R.id.closeButton);
        long t = SystemClock.uptimeMillis();
        close.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 5000, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static View overlayWith(int id) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (root.findViewById(id) != null) {
                return root;
            }
        }
        throw new AssertionError("no overlay window holds the view");
    }

    /**
     * A touch down and up in place, which the overlays' touch listeners take as a click.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static int pixel(View view, int x, int y) {
        Bitmap rendered = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(rendered));
        return rendered.getPixel(x, y);
    }
}
