/*
 * Shows a remote-control pointer as a circular ImageView added straight to the WindowManager, so
 * it floats over other content without taking focus or touches. attachOverlay builds the view in
 * one of two ways. In mode 2 it is a large translucent circle that starts shrunk to zero scale;
 * otherwise it is a small dot sized and coloured by PointerSettings. Callers turn remote
 * coordinates into window offsets with scalePosition, then moveOverlay clamps them on screen, and
 * the animate methods play scale effects at that spot. showOverlay and hideOverlay use the view
 * directly, so attachOverlay must come first.
 */
package com.normerel.sdk.presentation.ui.view.remotecontrol;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.normerel.sdk.R;
import com.normerel.sdk.context.SupportHelperInternal;
import com.normerel.sdk.domain.entity.remotecontrol.PointerSettings;
import com.normerel.sdk.presentation.ui.view.overlay.base.BaseOverlay;
import com.normerel.sdk.util.Utils;

import org.jetbrains.annotations.NotNull;

public class PointerOverlay extends BaseOverlay {

    public static final String TAG = "PointerOverlay";

    /**
     * Circle side in dp before any scaling.
     */
    private final int DEFAULT_SIZE = 10;
    /**
     * Window side is the circle side times this, so the view's scale animations, which grow it up
     * to three times, stay inside the window.
     */
    private final int ANIM_SCALE = 3;
    private ImageView pointerOverlay;
    private PointerSettings pointerSettings;

    /**
     * Example: a 20 px circle gives a 60×60 px window.
     */
    private WindowManager.LayoutParams buildLayoutParams(int size, int scale) {
        WindowManager.LayoutParams coordinatesLayout =
                new WindowManager.LayoutParams(size * scale,
                        size * scale,
                        getOverlayType(),
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);

        // Top-start gravity makes layout x and y plain offsets from the top-left corner, which
        // moveOverlay relies on when clamping.
        coordinatesLayout.gravity = Gravity.TOP | Gravity.START;
        return coordinatesLayout;
    }

    /**
     * True if any one of the listed flags is set on the host window's decor view. This requires
     * the helper's context to be an Activity.
     */
    private boolean isFullScreen() {
        int fullScreenFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        Window window = ((Activity) SupportHelperInternal.getInstance().getContext()).getWindow();
        int controlFlags = window.getDecorView().getSystemUiVisibility();
        return (controlFlags & fullScreenFlags) != 0;
    }

    public PointerOverlay(@NotNull PointerSettings pointerSettings) {
        this.pointerSettings = pointerSettings;
    }

    private void animatedMove(int fromX, int fromY, int toX, int toY) {
        // duration is inversely proportional to the travelled distance
        long duration = (long) (1000.0 / Math.sqrt(Math.pow(toX - fromX, 2.0) + Math.pow(toY - fromY, 2.0)));

        // Example: moving from (0,0) to (30,40) covers 50 px, so both animators run for 20 ms.
        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator moveX = ObjectAnimator.ofFloat(pointerOverlay, "x", fromX, toX).setDuration(duration);
        moveX.setInterpolator(new LinearInterpolator());

        ValueAnimator moveY = ObjectAnimator.ofFloat(pointerOverlay, "y", fromY, toY).setDuration(duration);
        moveY.setInterpolator(new LinearInterpolator());

        animatorSet.playTogether(moveX, moveY);

        animatorSet.start();
    }

    private void buildOverlay() {
        WindowManager windowManager = getWindowManager();

        // Rebuilding on a second attach first removes the old view, so only one pointer stays on
        // screen.
        if(isAttached(pointerOverlay)) {
            windowManager.removeView(pointerOverlay);
        }

        pointerOverlay = new ImageView(context);

        pointerOverlay.setClickable(false);
        pointerOverlay.setFocusable(false);
        pointerOverlay.setScaleType(ImageView.ScaleType.CENTER);

        int defaultCircleSize = Utils.convertDpToPixel(DEFAULT_SIZE, context);
        GradientDrawable defaultCircle = (GradientDrawable) context.getResources().getDrawable(R.drawable.circle_pointer);

        // Mode 2 uses a circle three times the default side, with a 3 dp dark grey stroke at 35%
        // alpha.
        if(pointerSettings.getRemoteControlMode() == 2) {
            int size = defaultCircleSize * ANIM_SCALE;
            defaultCircle.setSize(size, size);
            defaultCircle.setColor(context.getResources().getColor(R.color.colorPointer));
            defaultCircle.setStroke(Utils.convertDpToPixel(3, context), Color.DKGRAY);
            pointerOverlay.setImageDrawable(defaultCircle);
            pointerOverlay.setAlpha(0.35F);

            // Window side is 9× the default circle side, for example 270 px when the default
            // circle is 30 px.
            windowManager.addView(pointerOverlay, buildLayoutParams(size, ANIM_SCALE));
            // Drives scale 2→0 so the circle starts invisible until animateAppear.
            animateDisappear(0, 0);
        }
        else {
            defaultCircle.setSize(defaultCircleSize, defaultCircleSize);
            pointerOverlay.setImageDrawable(defaultCircle);
            pointerOverlay.setAlpha(0.7F);
            windowManager.addView(pointerOverlay, buildLayoutParams(defaultCircleSize, ANIM_SCALE));

            // updateStreamSettings acts only in mode 1; other modes keep the plain default-sized
            // dot.
            updateStreamSettings(pointerSettings);
        }
    }

    @Override
    public void attachOverlay(@NotNull Context context) {

        super.attachOverlay(context);
        buildOverlay();
    }

    @Override
    public void detachOverlay() {

        super.detachOverlay();

        // The reference is cleared only when the view was attached. hideOverlay and showOverlay need
        // a non-null view, so call them only after attachOverlay.
        if(isAttached(pointerOverlay)) {
            removeFromWindow(pointerOverlay);
            pointerOverlay = null;
        }
    }

    /**
     * Grows scale 0→2 over 100 ms and stays at twice the layout size; animateDisappear reverses
     * this to 0 and leaves the view attached.
     */
    public void animateAppear(int x, int y) {

        moveOverlay(x, y);

        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator disappearX = ObjectAnimator.ofFloat(pointerOverlay, "scaleX", 0, 2).setDuration(100);
        disappearX.setInterpolator(new LinearInterpolator());

        ValueAnimator disappearY = ObjectAnimator.ofFloat(pointerOverlay, "scaleY", 0, 2).setDuration(100);
        disappearY.setInterpolator(new LinearInterpolator());

        animatorSet.playTogether(disappearX, disappearY);

        animatorSet.start();
    }

    public void animateDisappear(int x, int y) {
        moveOverlay(x, y);

        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator disappearX = ObjectAnimator.ofFloat(pointerOverlay, "scaleX", 2, 0).setDuration(100);
        disappearX.setInterpolator(new LinearInterpolator());

        ValueAnimator disappearY = ObjectAnimator.ofFloat(pointerOverlay, "scaleY", 2, 0).setDuration(100);
        disappearY.setInterpolator(new LinearInterpolator());

        animatorSet.playTogether(disappearX, disappearY);

        animatorSet.start();
    }

    /**
     * One repeat in REVERSE mode runs 1→3 over 150 ms, then back to 1 over another 150 ms.
     */
    public void animateClick(int x, int y) {

        moveOverlay(x, y);

        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator disappearX = ObjectAnimator.ofFloat(pointerOverlay, "scaleX", 1, 3).setDuration(150);
        disappearX.setInterpolator(new LinearInterpolator());
        disappearX.setRepeatCount(1);
        disappearX.setRepeatMode(ValueAnimator.REVERSE);

        ValueAnimator disappearY = ObjectAnimator.ofFloat(pointerOverlay, "scaleY", 1, 3).setDuration(150);
        disappearY.setInterpolator(new LinearInterpolator());
        disappearY.setRepeatCount(1);
        disappearY.setRepeatMode(ValueAnimator.REVERSE);

        animatorSet.playTogether(disappearX, disappearY);

        animatorSet.start();
    }

    /**
     * Divides by the stream scale unless WebRTC is on, where the scale is 1. For example, scale 2
     * turns (400,300) into (200,150). With adjustToOverlay, the coordinates-start offset and half
     * the view size are also subtracted, so the circle's centre lands on the point. The start y is
     * subtracted only outside full screen; without a start point, the status bar height is
     * subtracted instead.
     */
    public Point scalePosition(int x, int y, boolean adjustToOverlay) {

        double scale;
        if(pointerSettings.isWebRtcEnabled()) {
            scale = 1;
        }
        else {
            scale = pointerSettings.getScale();
        }

        // The int cast truncates toward zero, so 401/2 gives 200.
        x = (int) (x / scale);
        y = (int) (y / scale);

        if (adjustToOverlay && pointerOverlay != null) {
            Point coordinatesStart = getCoordinatesStart();
            if (coordinatesStart != null) {
                x -= coordinatesStart.x;
                x -= pointerOverlay.getWidth() / 2;
                y -= pointerOverlay.getHeight() / 2;
                if(!isFullScreen()) {
                    y -= coordinatesStart.y;
                }
            }
            else {
                //Pointer overlay has gravity LEFT|TOP
                x -= pointerOverlay.getWidth() / 2;
                y -= getStatusBarHeight();
                y -= pointerOverlay.getHeight() / 2;
            }
        }

        return new Point(x, y);
    }

    private double getQualityPositionScaleFactor() {
        return 3 / 5.0;
    }

    public void moveOverlay(int x, int y) {

        // Does nothing while the view is missing, GONE or not yet on screen.
        if(pointerOverlay != null && pointerOverlay.isShown()) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) pointerOverlay.getLayoutParams();
            Point dimensions = getWindowSize();

            // Clamps so the whole window stays inside getWindowSize. With a width of 1080 and a
            // view width of 60, x=1050 becomes 1020 and x=-5 becomes 0.
            if (layoutParams.width + x > dimensions.x) {
                layoutParams.x = dimensions.x - layoutParams.width;
            }
            else {
                layoutParams.x = Math.max(x, 0);
            }

            if(layoutParams.height + y > dimensions.y) {
                layoutParams.y = dimensions.y - layoutParams.height;
            }
            else {
                layoutParams.y = Math.max(y, 0);
            }
            getWindowManager().updateViewLayout(pointerOverlay, layoutParams);
        }
    }

    /**
     * Only mode 1 resizes the dot, to the default side times the laser size. For example, 20 px ×
     * 2 gives 40 px. The change is made on the same drawable the view already shows.
     */
    public void updateStreamSettings(PointerSettings pointerSettings) {

        if(isAttached(pointerOverlay) && pointerSettings.getRemoteControlMode() == 1) {
            int size = Utils.convertDpToPixel(DEFAULT_SIZE, context) * pointerSettings.getLaserPointerSize();
            GradientDrawable defaultCircle = (GradientDrawable) pointerOverlay.getDrawable();
            defaultCircle.setSize(size, size);
            defaultCircle.setStroke(1, Color.WHITE);
            String customColor = pointerSettings.getLaserPointerColor();

            // A null colour keeps the current fill. A string Color.parseColor cannot read makes it
            // throw.
            if(customColor != null) {
                defaultCircle.setColor(Color.parseColor(customColor));
            }
            // Fresh layout params reset x and y to 0, so the dot sits at the top-left until the
            // next moveOverlay.
            getWindowManager().updateViewLayout(pointerOverlay, buildLayoutParams(size, ANIM_SCALE));
        }
    }

    @Override
    public void hideOverlay() {
        pointerOverlay.setVisibility(View.GONE);
    }

    @Override
    public boolean isOverlayAdded() {
        return isAttached(pointerOverlay);
    }

    @Override
    public boolean isOverlayVisible() {
        return isViewShown(pointerOverlay);
    }

    @Override
    public void showOverlay() {
        pointerOverlay.setVisibility(View.VISIBLE);
    }
}
