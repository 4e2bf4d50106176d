/*
 * Base for a toolbar overlay that the user drags up and down. handleTouch follows a vertical drag
 * and applies it either as a FrameLayout topMargin, when the view sits inside an activity, or as
 * the WindowManager y otherwise. On release it bounces the view back if it left the screen and
 * reports short taps to onButtonClick. Subclasses fill overlayView, windowManager and screenSize
 * in inflateOverlay, which createOverlay runs only once setContext has supplied a context. The
 * bounce timers and animator check overlayView on every step, so remove can null it while they
 * run.
 */
package com.normerel.sdk.draw.overlay.parentOverlay;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.normerel.sdk.R;
import com.normerel.sdk.draw.model.Size;

public abstract class ParentOverlay {

    private static final String TAG = ParentOverlay.class.getName();

    /**
     * This holds the raw screen Y at ACTION_DOWN. The dragged position is mInitialYMargin plus the
     * current raw Y minus this value.
     */
    private int mInitialYCoordinate;
    /**
     * This holds the overlay's topMargin or window y at ACTION_DOWN.
     */
    private int mInitialYMargin;

    /**
     * When true at ACTION_UP, the release is dropped without a reset or click. Every move and
     * release sets it back to false.
     */
    private boolean mInBounded;
    /**
     * Set to true once the view's layout params are FrameLayout ones; nothing here sets it back.
     * It picks moveFrameLayout over moveWindowLayout.
     */
    private boolean mIsAttachedToActivity;

    protected Context context;
    protected WindowManager windowManager;

    protected ViewGroup overlayView;

    /**
     * Must be set by the subclass before any release or animation, since every bounce bound comes
     * from it.
     */
    protected Size screenSize;

    protected abstract void inflateOverlay();

    protected abstract void onButtonClick(View v);

    public abstract void remove();

    /**
     * Helper class used for the bounce animation.
     * Moves the window manager value between a startPos/endPos value.
     */
    private class PointHolder {

        int posX;
        int posY;

        PointHolder(int pX, int pY) {
            posX = pX;
            posY = pY;
        }

        public int getX() {
            return posX;
        }

        public int getY() {
            return posY;
        }

        /**
         * ObjectAnimator's "x" and "y" property names resolve to setX and setY, which it calls on
         * each frame before the update listener reads the values.
         */
        public void setX(int pX) {
            posX = pX;
        }

        public void setY(int pY) {
            posY = pY;
        }
    }

    /**
     * Animates the overlay widget to a position in which the widget is out of main view
     */
    public void moveOutOfTheWay() {
        // Only the animated Y reaches the layout, so this glides the overlay to y 0 over 500 ms
        // after a 500 ms delay.
        animateWidgetTo(screenSize.getWidth() - overlayView.getWidth(), 0, 500, 500);
    }

    /**
     * Animates the overlay position using an overshoot interpolator
     *
     * @param animateToX    X value to translate overlay to
     * @param animateToY    Y value to translate overlay to
     * @param duration      total duration of overlay  animation to specified position
     * @param animationTime delay before the animation starts
     */
    private void animateWidgetTo(int animateToX, int animateToY, long duration, long animationTime) {
        final ViewGroup.LayoutParams params = overlayView.getLayoutParams();
        boolean inFrame = params instanceof FrameLayout.LayoutParams;
        if (inFrame) {
            mIsAttachedToActivity = true;
        }
        // The start point is the current offset, read from whichever kind of layout params the
        // view holds.
        int startX = inFrame ? ((FrameLayout.LayoutParams) params).leftMargin : ((WindowManager.LayoutParams) params).x;
        int startY = inFrame ? ((FrameLayout.LayoutParams) params).topMargin : ((WindowManager.LayoutParams) params).y;
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(new PointHolder(startX, startY), PropertyValuesHolder.ofInt("x", startX, animateToX), PropertyValuesHolder.ofInt("y", startY, animateToY));
        // A tension of 0.5 carries the overlay slightly past the target before it settles.
        a.setInterpolator(new OvershootInterpolator(0.5f));
        a.setDuration(duration);
        a.setStartDelay(animationTime);
        a.addUpdateListener((ValueAnimator animation) -> {
            // The check skips frames after remove has nulled the view; only Y is applied, which
            // matches the vertical-only drag.
            if (overlayView != null) {
                PointHolder pt = (PointHolder) ((ObjectAnimator) animation).getTarget();
                if (pt != null) {
                    if (mIsAttachedToActivity) {
                        moveFrameLayout(pt.getY());
                    } else {
                        moveWindowLayout(pt.getY());
                    }
                }
            }

        });
        a.start();
    }

    /**
     * Helper method to generate a damped oscillation for the bounce animation.
     */
    private double bounceValue(long step, long scale) {
        // This is a damped cosine. Step 0 returns scale, and with scale -80, step 20 gives about
        // -80 × 0.333 × -0.029 ≈ 0.8, so the value swings around zero and fades.
        double value = (double) scale * Math.exp(-0.055 * step) * Math.cos(0.08 * step);
        return value;
    }

    /**
     * Creates the overlay and presents it.
     */
    public void createOverlay() {
        // Without a prior setContext call this does nothing.
        if (this.context != null) {
            inflateOverlay();
        }
    }

    /**
     * Gets the status bar height.
     */
    private int getStatusBarHeight() {
        // This is 25 dp converted to pixels and rounded up, so density 2.625 gives 65.625, which
        // becomes 66.
        return (int) Math.ceil(25 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Handles moving Frame layouts
     */
    private void moveFrameLayout(int posY) {
        // The margin is changed in place and reapplied so the parent FrameLayout repositions the
        // view.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayView.getLayoutParams();
        params.topMargin = posY;
        overlayView.setLayoutParams(params);
        overlayView.requestLayout();
    }

    private void moveToBottom(final int posY) {
        if (overlayView == null) {
            return;
        }
        // A 500 ms run with 5 ms ticks gives about 100 bounce steps.
        CountDownTimer timer = new CountDownTimer(500, 5) {

            @Override
            public void onFinish() {
                if (overlayView == null) {
                    return;
                }
                // The final snap also subtracts the status bar height, so the overlay rests that
                // far above the position the ticks converge on.
                int endY = screenSize.getHeight() - overlayView.getHeight() - ParentOverlay.this.getStatusBarHeight();
                if (mIsAttachedToActivity) {
                    moveFrameLayout(endY);
                } else {
                    moveWindowLayout(endY);
                }

            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (overlayView == null) {
                    return;
                }
                long calcTime = (620 - millisUntilFinished) / 5;
                // The scale is how far the bottom edge overshot the screen. With screen 1920,
                // height 200 and posY 1800 the scale is 80, and a full bounceValue of 80 gives
                // 1920 + 80 - 200 = 1800, the drop point, before it swings toward 1720.
                int bounce = screenSize.getHeight() + (int) ParentOverlay.this.bounceValue(calcTime, posY + overlayView.getHeight() - screenSize.getHeight()) - overlayView.getHeight();
                if (mIsAttachedToActivity) {
                    moveFrameLayout(bounce);
                } else {
                    moveWindowLayout(bounce);
                }
            }
        };
        timer.start();
    }

    /**
     * Moves the overlay position to the top side of the screen.
     */
    private void moveToTop(final int posY) {
        if (overlayView != null) {
            CountDownTimer timer = new CountDownTimer(500, 5) {

                @Override
                public void onFinish() {
                    if (overlayView != null) {
                        if (mIsAttachedToActivity) {
                            moveFrameLayout(0);
                        } else {
                            moveWindowLayout(0);
                        }
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    if (overlayView != null) {
                        // The step runs from 0 to about 100. At step 0 bounceValue returns posY,
                        // so the bounce starts where the overlay was dropped above the top and
                        // oscillates toward 0.
                        long calcTime = (500 - millisUntilFinished) / 5;
                        int bounce = (int) ParentOverlay.this.bounceValue(calcTime, posY);
                        if (mIsAttachedToActivity) {
                            moveFrameLayout(bounce);
                        } else {
                            moveWindowLayout(bounce);
                        }
                    }
                }
            };
            timer.start();
        }
    }

    /**
     * Handles moving Window Manager Layouts
     */
    private void moveWindowLayout(int posY) {
        // This needs WindowManager.LayoutParams and a set windowManager; the window is updated in
        // place.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayView.getLayoutParams();
        params.y = posY;
        windowManager.updateViewLayout(overlayView, params);
    }

    public void hideOverlay() {
        // Assumes the overlay was inflated and not yet removed.
        overlayView.setVisibility(View.GONE);
    }

    protected int getWindowType() {
        // TYPE_APPLICATION_OVERLAY is used from API 26 on, and TYPE_PHONE on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
    }

    protected void handleTouch(View v, MotionEvent event) {
        Log.e(TAG, "move overlay");
        if (overlayView == null) {
            return;
        }

        // This is the largest vertical travel, in pixels, that still counts as a tap rather than a
        // drag.
        int touchPadding = (int) context.getResources().getDimension(R.dimen.widget_maximize_button_vicinity_click);

        if (overlayView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            mIsAttachedToActivity = true;
        }

        int deltaY;
        int posY;

        // Raw screen Y stays fixed while the view itself moves, so the drag delta does not drift
        // as the overlay follows the finger.
        int positionY = (int) event.getRawY();

        switch (event.getAction()) {

            // The press records where the finger and the overlay started, and later events measure
            // from these.
            case MotionEvent.ACTION_DOWN:
                mInitialYCoordinate = positionY;
                if (mIsAttachedToActivity) {
                    mInitialYMargin = ((FrameLayout.LayoutParams) overlayView.getLayoutParams()).topMargin;
                } else {
                    mInitialYMargin = ((WindowManager.LayoutParams) overlayView.getLayoutParams()).y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mInBounded) {
                    mInBounded = false;
                    return;
                }

                // Example: press at raw Y 300 with margin 40 and release at 305 gives deltaY 5 and
                // posY 45, a tap when 5 is under touchPadding.
                deltaY = positionY - mInitialYCoordinate;

                posY = mInitialYMargin + deltaY;
                mInBounded = false;
                // The bounds check runs on every release, tap or drag, before any click is
                // reported.
                resetPosition(posY);
                if (Math.abs(deltaY) < touchPadding) {
                    onButtonClick(v);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move sets the absolute position from the start values, so skipped events
                // cause no drift.
                deltaY = positionY - mInitialYCoordinate;
                posY = mInitialYMargin + deltaY;
                mInBounded = false;
                if (mIsAttachedToActivity) {
                    moveFrameLayout(posY);
                } else {
                    moveWindowLayout(posY);
                }
                break;
        }
    }

    /**
     * Animates the overlay to the top or bottom position of the screen.
     */
    private void resetPosition(int posY) {

        if (overlayView == null) {
            return;
        }
        // Example: height 200 and posY 1800 on a 1920 screen gives 2000 > 1920, so the overlay
        // bounces to the bottom. A drop fully on screen stays put.
        int height = overlayView.getHeight();
        if (posY < 0) {
            moveToTop(posY);
        } else if (height + posY > screenSize.getHeight()) {
            this.moveToBottom(posY);
        }
    }

    /**
     * Set the Contextual reference for this object.
     */
    public void setContext(Context pContext) {
        this.context = pContext;
    }


    /**
     * Fade the overlay view in
     */
    public void showOverlay() {

        // The fade starts 200 ms after the call and lasts 500 ms. Fill-after keeps the final full
        // opacity once the animation ends.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(
                0.0f,
                1.0f
        );
        fadeInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeInAnimation.setDuration(500);
        fadeInAnimation.setStartOffset(200);
        fadeInAnimation.setFillAfter(true);

        overlayView.setVisibility(View.VISIBLE);
        overlayView.startAnimation(fadeInAnimation);
    }
}
