package com.normerel.sdk.remotecontrol;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.normerel.sdk.R;
import com.normerel.sdk.network.api.MeetingConfig;
import com.normerel.sdk.network.socket.dto.StreamSettings;
import com.normerel.sdk.overlay.MainOverlay;
import com.normerel.sdk.support.SupportHelperInternal;

/**
 * Class for create pointer / bullet
 */
class PointerOverlay {
    /**
     * DEFAULT_SIZE is in dp. ANIM_SCALE multiplies it for the draw-mode pointer.
     */
    private final int DEFAULT_SIZE = 10;
    private final int ANIM_SCALE = 3;
    private Context mContext;
    private WindowManager mWindowManager;

    private View mPointerOverlay;
    private ImageView mPointerImageView;
    private int mRemoteControlMode;
    private int mDisplayWidth;
    private int mDisplayHeight;

    public static final String TAG = "PointerOverlay";

    /**
     * Constructor method
     *
     * @param mode remote control mode
     */
    PointerOverlay(int mode) {
        this.mContext = SupportHelperInternal.getInstance().getApplicationContext();
        this.mRemoteControlMode = mode;
    }

    /**
     * Construct params for overlay
     *
     * @param size    size of pointer
     * @param divider value for divide the size
     * @return params
     */
    private WindowManager.LayoutParams buildLayoutParams(int size, int divider) {
        // The window is a square of size times divider. For example, size 30 px with divider 3
        // gives a 90 px window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                // Shrink the window to wrap the content rather
                // than filling the screen
                size * divider, size * divider,
                // Display it on top of other application windows
                getOverlayType(),
                // Don't let it grab the input focus or touches
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                // Make the underlying application window visible
                // through any transparent parts
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.TOP;
        return params;
    }

    /**
     * Getting current display view type
     *
     * @return int current view type
     */
    private int getOverlayType() {
        int overlayType;
        // From API 26, overlay windows of other apps must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE
        // is used only below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            overlayType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        return overlayType;
    }

    /**
     * Returns (settingNumber + 1) / 5.0. For example, setting 4 gives 1.0 and setting 0 gives 0.2.
     */
    private double getQualityPositionScaleFactor() {

        WindowManager windowManager = (WindowManager) SupportHelperInternal.getInstance().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Point realSize = new Point();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getRealSize(realSize);
        }
        return (SupportHelperInternal.getInstance().getMeetingConfig().getStreamSettings().getSettingNumber() + 1) / 5.0;
    }

    /**
     * Calculates the status bar height
     *
     * @return int status bar height
     */
    private int getStatusBarHeight() {
        Context context = mContext;
        // A fixed estimate of 25 dp rounded up, not the system's value. For example, density 2.75
        // gives 68.75, which becomes 69 px.
        int statusBarHeight = (int) Math.ceil(context.getResources().getDisplayMetrics().density * 25);

        return statusBarHeight;
    }

    /**
     * Returns if the app run in full screen
     *
     * @return true if any full screen or immersive system UI flag is set
     */
    private boolean isFullScreen() {
        // Requires the helper's context to be an Activity, otherwise the cast throws. Any listed
        // flag counts.
        return (((Activity) SupportHelperInternal.getInstance().getContext())
                .getWindow().getDecorView().getSystemUiVisibility()
                & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE)) != 0;
    }

    /**
     * Checks if the view was added to the screen
     *
     * @return boolean value if added or not
     */
    private boolean isViewAdded(View view) {
        // isShown is true only when the view is attached and it and all its ancestors are VISIBLE.
        return (view != null && view.isShown());
    }

    /**
     * Set display size
     */
    private void setDisplaySize() {
        Display display = mWindowManager.getDefaultDisplay();
        Point size = new Point();

        // The real size includes the status and navigation bars, in the current rotation.
        display.getRealSize(size);
        mDisplayWidth = size.x;
        mDisplayHeight = size.y;
    }

    /**
     * Create overlay for the pointer
     */
    @SuppressLint("InflateParams")
    void createOverlay() {

        // The window manager and display size must be set before moveTo, because moveTo clamps
        // against them.
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        setDisplaySize();

        // Removing the old view keeps repeated calls from stacking pointer windows.
        if (isViewAdded(mPointerOverlay))
            mWindowManager.removeView(mPointerOverlay);

        mPointerOverlay = LayoutInflater.from(mContext).inflate(R.layout.overlay_laser_pointer, null);
        mPointerImageView = mPointerOverlay.findViewById(R.id.laser_pointer);
        int size = (int) MainOverlay.convertDpToPixel(DEFAULT_SIZE, mContext);
        GradientDrawable gradientDrawable = ((GradientDrawable) mPointerImageView.getDrawable());
        // Sizing the drawable before addView makes the first layout match the dot.
        gradientDrawable.setSize(size, size);

        mWindowManager.addView(mPointerOverlay, buildLayoutParams(size, 3));
        // mode 2: draw mode
        if (mRemoteControlMode == 2) {
            int newSize = (int) MainOverlay.convertDpToPixel(DEFAULT_SIZE, mContext) * ANIM_SCALE;
            gradientDrawable.setSize(newSize, newSize);
            gradientDrawable.setColor(mContext.getResources().getColor(R.color.colorPointer));
            gradientDrawable.setStroke(3, Color.DKGRAY);
            gradientDrawable.setAlpha(80);
            mWindowManager.updateViewLayout(mPointerOverlay, buildLayoutParams(newSize, 3));
            animateDismiss(0, 0);
        } else {
            // Presenter styling; applyStreamSettings does nothing unless the mode is 1.
            applyStreamSettings();
        }
    }

    public void animatedMove(int startX, int startY, int endX, int endY) {
        // Duration is 1000 / distance ms, so longer moves run faster. For example, a 3-4 move
        // (distance 5) takes 200 ms, and distance 1000 takes 1 ms. This animates the view's x and
        // y, not the window position.
        double dist = Math.sqrt(Math.pow(endX - startX, 2) + Math.pow(endY - startY, 2));
        long duration = dist > 0 ? (long) (1000 / dist) : 0;

        AnimatorSet set = new AnimatorSet();

        ValueAnimator animationX = ObjectAnimator.ofFloat(mPointerOverlay, "x", startX, endX);
        animationX.setDuration(duration);
        animationX.setInterpolator(new LinearInterpolator());
        ValueAnimator animationY = ObjectAnimator.ofFloat(mPointerOverlay, "y", startY, endY);
        animationY.setDuration(duration);
        animationY.setInterpolator(new LinearInterpolator());

        set.playTogether(animationX, animationY);

        set.start();
    }

    /**
     * Create animation for the pointer
     *
     * @param x coordinate x of the pointer
     * @param y coordinate y of the pointer
     */
    void animatePulse(int x, int y) {
        moveTo(x, y);

        AnimatorSet set = new AnimatorSet();

        // Scales to 3x over 150 ms, then reverses once, for about 300 ms in all.
        ValueAnimator animationX = ObjectAnimator.ofFloat(mPointerOverlay, "scaleX", 1.0f, 3.0f);
        animationX.setDuration(150);
        animationX.setInterpolator(new LinearInterpolator());
        animationX.setRepeatCount(1);
        animationX.setRepeatMode(ValueAnimator.REVERSE);

        ValueAnimator animationY = ObjectAnimator.ofFloat(mPointerOverlay, "scaleY", 1.0f, 3.0f);
        animationY.setDuration(150);
        animationY.setInterpolator(new LinearInterpolator());
        animationY.setRepeatCount(1);
        animationY.setRepeatMode(ValueAnimator.REVERSE);

        set.playTogether(animationX, animationY);

        set.start();
    }

    /**
     * Create the animation for dismiss of the pointer
     *
     * @param x coordinate x of the pointer
     * @param y coordinate y of the pointer
     */
    void animateDismiss(int x, int y) {
        moveTo(x, y);

        AnimatorSet set = new AnimatorSet();

        // Ends at scale 0, so the pointer stays invisible until a later scale-up.
        ValueAnimator vaX = ObjectAnimator.ofFloat(mPointerOverlay, "scaleX", 2.0f, 0.0f);
        vaX.setDuration(100);
        vaX.setInterpolator(new LinearInterpolator());

        ValueAnimator vaY = ObjectAnimator.ofFloat(mPointerOverlay, "scaleY", 2.0f, 0.0f);
        vaY.setDuration(100);
        vaY.setInterpolator(new LinearInterpolator());

        set.playTogether(vaX, vaY);

        set.start();
    }

    /**
     * Move the pointer to another coordinates
     *
     * @param x coordinate x of the pointer
     * @param y coordinate y of the pointer
     */
    void moveTo(int x, int y) {
        // Does nothing unless the pointer is shown. The right and bottom limits are checked before
        // the negative ones. For example, on a 1080 px wide display with a 90 px window, x 1050
        // becomes 990.
        if (mPointerOverlay != null && mPointerOverlay.isShown()) {
            WindowManager.LayoutParams newparams = (WindowManager.LayoutParams) mPointerOverlay.getLayoutParams();
            if (x + newparams.width > mDisplayWidth) {
                newparams.x = mDisplayWidth - newparams.width;
            } else if (x < 0) {
                newparams.x = 0;
            } else {
                newparams.x = x;
            }
            if (y + newparams.height > mDisplayHeight) {
                newparams.y = mDisplayHeight - newparams.height;
            } else if (y < 0) {
                newparams.y = 0;
            } else {
                newparams.y = y;
            }

            mWindowManager.updateViewLayout(mPointerOverlay, newparams);

        }
    }

    /**
     * Remove the pointer
     */
    public void remove() {
        if (isViewAdded(mPointerOverlay)) {

            // Cleared so later moveTo and applyStreamSettings calls do nothing, and createOverlay
            // inflates a fresh view.
            mWindowManager.removeView(mPointerOverlay);
            mPointerOverlay = null;
        }
    }

    /**
     * Setter for context
     *
     * @param context the app context
     */
    public void setContext(Context context) {
        // Affects later inflation and resource lookups; the window manager is fetched again in
        // createOverlay.
        mContext = context;
    }

    /**
     * Apply settings to the pointer for size and color
     */
    void applyStreamSettings() {

        // mode 1: presenter mode
        if (isViewAdded(mPointerOverlay) && mRemoteControlMode == 1) {
            StreamSettings stream = SupportHelperInternal.getInstance().getMeetingConfig().getStreamSettings();

            // The cast truncates the dp result before multiplying. For example, 10 dp at density 3
            // is 30 px; with laser size 2 that gives a 60 px dot in a 180 px window.
            int size = (int) MainOverlay.convertDpToPixel(DEFAULT_SIZE, mContext) * stream.getLaserPointerSize();
            GradientDrawable gradientDrawable = (GradientDrawable) mPointerImageView.getDrawable();
            gradientDrawable.setSize(size, size);
            gradientDrawable.setStroke(1, Color.WHITE);

            String strColor = SupportHelperInternal.getInstance().getMeetingConfig().getStreamSettings().getLaserPointerColor();

            if (strColor != null) {
                // parseColor throws IllegalArgumentException for strings it does not recognise,
                // such as a missing '#'.
                gradientDrawable.setColor(Color.parseColor(strColor));
            }

            mWindowManager.updateViewLayout(mPointerOverlay, buildLayoutParams(size, 3));
        }
    }

    /**
     * Set display size for the window on change of the real size
     */
    void refreshDisplaySize() {
        // Call after rotation or a display change so moveTo clamps against the new bounds.
        setDisplaySize();
    }

    /**
     * Creates animation for the pointer show
     *
     * @param x coordinate x of the pointer
     * @param y coordinate y of the pointer
     */
    void animateShow(int x, int y) {

        moveTo(x, y);

        AnimatorSet set = new AnimatorSet();

        ValueAnimator vaX = ObjectAnimator.ofFloat(mPointerOverlay, "scaleX", 0.0f, 2.0f);
        vaX.setDuration(100);
        vaX.setInterpolator(new LinearInterpolator());

        ValueAnimator vaY = ObjectAnimator.ofFloat(mPointerOverlay, "scaleY", 0.0f, 2.0f);
        vaY.setDuration(100);
        vaY.setInterpolator(new LinearInterpolator());

        set.playTogether(vaX, vaY);

        set.start();
    }

    /**
     * Getter for position intended for the pointer
     *
     * @param x                 coordinate of the position
     * @param y                 coordinate of the position
     * @param removeOverlayMove if the position should be centered on the pointer and offset by the overlay origin
     * @return point object to the location
     */

    Point toPointerPosition(int x, int y, boolean removeOverlayMove) {
        MeetingConfig meetingConfig = SupportHelperInternal.getInstance().getMeetingConfig();
        // Without WebRTC, incoming coordinates are divided by the stream scale. For example, scale
        // 0.5 turns x 300 into 600; the result is truncated to int.
        double scale = !meetingConfig.isWebRtcEnabled() ? meetingConfig.getStreamSettings().getScale() : 1.0;
        x = (int) (x / scale);
        y = (int) (y / scale);

        Point start = MainOverlay.sharedManager().getCoordinatesStart();
        // Without removeOverlayMove, or with no pointer view, only the scaling applies.
        if (removeOverlayMove && mPointerOverlay != null) {
            if (start != null) {
                // Centres the dot on the point and shifts x by the overlay origin.
                x = x - start.x - (mPointerOverlay.getWidth() / 2);
                y -= mPointerOverlay.getHeight() / 2;

                // The origin's y is subtracted only when the app is not full screen, or when no
                // activity is counted.
                if (!(isFullScreen()) || SupportHelperInternal.getInstance().getCountActivity() == 0)
                    y = y - start.y;
            } else {
                x = x - (mPointerOverlay.getWidth() / 2);
                // With no overlay origin, the estimated status bar height stands in for the y
                // offset.
                y = y - getStatusBarHeight() - (mPointerOverlay.getHeight() / 2);
            }
        }
        return new Point(x, y);
    }
}
