package com.normerel.sdk.presentation.ui.view.overlay.mainoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Root of the overlay windows. Lays out and draws its single child turned by 0, 90 or 270 degrees:
 * the child is measured with width and height swapped when turned by a quarter, the canvas is
 * rotated around the centre and touches are mapped back into the child's coordinates.
 */
public class RotateLayout extends ViewGroup {

    private int angle;
    private final Matrix rotateMatrix = new Matrix();
    private final Rect childRect = new Rect();
    private final RectF layoutRect = new RectF();
    private final RectF rotatedRect = new RectF();
    private final float[] touchPoint = new float[2];
    private final float[] childTouchPoint = new float[2];

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * @param degrees - 0, 90 or 270
     */
    public void setAngle(int degrees) {
        if (angle != degrees) {
            angle = degrees;
            requestLayout();
            invalidate();
        }
    }

    private boolean isTurnedByQuarter() {
        return angle == 90 || angle == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final View child = getChildAt(0);
        if (child == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (isTurnedByQuarter()) {
            measureChild(child, heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(resolveSize(child.getMeasuredHeight(), widthMeasureSpec),
                    resolveSize(child.getMeasuredWidth(), heightMeasureSpec));
        } else {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(resolveSize(child.getMeasuredWidth(), widthMeasureSpec),
                    resolveSize(child.getMeasuredHeight(), heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The matrix maps this view's coordinates into the child's; turning this view's rectangle
        // around its centre gives the child's rectangle (sides swapped for 90 and 270).
        layoutRect.set(0, 0, r - l, b - t);
        rotateMatrix.setRotate(angle, layoutRect.centerX(), layoutRect.centerY());
        rotateMatrix.mapRect(rotatedRect, layoutRect);
        rotatedRect.round(childRect);

        final View child = getChildAt(0);
        if (child != null) {
            child.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(-angle, getWidth() / 2f, getHeight() / 2f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touchPoint[0] = event.getX();
        touchPoint[1] = event.getY();
        rotateMatrix.mapPoints(childTouchPoint, touchPoint);
        event.setLocation(childTouchPoint[0], childTouchPoint[1]);
        final boolean handled = super.dispatchTouchEvent(event);
        event.setLocation(touchPoint[0], touchPoint[1]);
        return handled;
    }
}
