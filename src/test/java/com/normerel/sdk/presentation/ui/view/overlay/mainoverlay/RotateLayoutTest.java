package com.normerel.sdk.presentation.ui.view.overlay.mainoverlay;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Turned by a quarter, the layout swaps its child's sides and maps touches back into the child.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RotateLayoutTest {

    @Test
    public void quarterTurnSwapsSidesAndMapsTouches() {
        RotateLayout layout = new RotateLayout(RuntimeEnvironment.getApplication(), null);
        final float[] touched = new float[2];
        View child = new View(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                touched[0] = event.getX();
                touched[1] = event.getY();
                return true;
            }
        };
        layout.addView(child, new ViewGroup.LayoutParams(100, 40));
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        layout.setAngle(90);
        layout.measure(unspecified, unspecified);
        assertEquals(40, layout.getMeasuredWidth());
        assertEquals(100, layout.getMeasuredHeight());
        layout.layout(0, 0, 40, 100);
        assertEquals(100, child.getWidth());
        assertEquals(40, child.getHeight());

        // the child is drawn turned back by 90 degrees: the layout's top-left corner shows the
        // child's top-right corner
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(99, touched[0], 0.01);
        assertEquals(1, touched[1], 0.01);

        layout.setAngle(0);
        layout.measure(unspecified, unspecified);
        assertEquals(100, layout.getMeasuredWidth());
        assertEquals(40, layout.getMeasuredHeight());
    }
}
