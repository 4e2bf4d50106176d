/*
 * Builds and runs a floating overlay made of separate WindowManager windows: a widget window
 * (topView) that animates between a small icon and an expanded panel, a message strip window
 * (bottomView) kept to its right, and a zero-size anchor window whose screen position is recorded
 * as the coordinate origin. One shared instance is reached through sharedManager, and initViews
 * (re)creates all windows, looks up the buttons and uses the meeting feature policy to show or
 * hide chat and file transfer. onTap reacts to taps by view id in one of two modes chosen by
 * isCamStyle. Messages given to addMessage are shown in an adapter and removed one at a time by a
 * handler-driven runnable. Two orientation listeners refresh the overlay size and the anchor
 * position when the display rotation changes, and remove takes the windows and listeners down.
 */
package com.normerel.sdk.overlay;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.normerel.sdk.R;
import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.camera.callback.CameraChangeCallback;
import com.normerel.sdk.dialog.DialogManager;
import com.normerel.sdk.draw.callback.BackCallback;
import com.normerel.sdk.network.api.MeetingConfig;
import com.normerel.sdk.network.api.StreamState;
import com.normerel.sdk.overlay.callback.BackToAppCallback;
import com.normerel.sdk.overlay.model.Size;
import com.normerel.sdk.support.SupportHelperInternal;
import com.normerel.sdk.util.SharedPrefData;

import java.util.ArrayList;
import java.util.List;

public class MainOverlay extends ParentOverlay {

    /**
     * Tag for the warnings logged when a public update method is called before the views exist.
     */
    private static final String TAG = MainOverlay.class.getCanonicalName();

    /**
     * Holder idiom: the instance is created on the first sharedManager call, and JVM class
     * initialization makes that creation happen once even across threads. The lint suppression is
     * needed because a static field ends up holding views and a Context.
     */
    @SuppressLint("StaticFieldLeak")
    private static class Holder {

        static final MainOverlay instance = new MainOverlay();
    }

    /**
     * All state lives on this single object, so it carries over between initViews and remove
     * calls.
     */
    public static MainOverlay sharedManager() {
        return Holder.instance;
    }

    /**
     * Each of these is looked up again from the new topView on every initViews, so references from
     * an earlier build are replaced.
     */
    private ImageView mWidgetBtn;
    private ImageView mCameraBtn;
    private ImageView mDrawBtn;
    private ImageView mBackBtn;
    private ImageView mChatSendButton;
    private ImageView mPauseBtn;
    private ImageView mFileSendBtn;
    private ImageView mBackToAppBtn;

    /**
     * The visibility of this panel is the expanded or collapsed state that isExpanded, onTap,
     * imageChanged and foregroundColorChanged read. overlayAnimation switches it at the start of
     * expanding and at the end of collapsing.
     */
    private ViewGroup mWidgetExpandedVG;

    private CameraChangeCallback changeCallback;
    private BackCallback backCallback;
    private BackToAppCallback backToAppCallback;

    private TextView mEndSessionBtn;

    private EditText mChatEditText;
    private RecyclerView mChatRecycler;

    /**
     * Chooses which branch of onTap handles a tap. setCamStyle sets it and setDefaultStyle clears
     * it.
     */
    private boolean isCamStyle = false;
    /**
     * Read once, when the singleton is constructed. When false, initViews hides and nulls
     * mCameraBtn, and the style and color methods return early before touching it.
     */
    private boolean isCamEnabled = SupportHelper.getInstance().isCameraEnabled();

    /**
     * Screen position of the anchor window. It is updated in place by updateCoordinatesStart, so a
     * Point already returned by getCoordinatesStart sees later values.
     */
    private Point mCoordinatesStart;
    private View mCoordinatesStartView;
    /**
     * mLastRotation is compared by mRotationListener and mLastListenedRotation by
     * mOrientationListener. Each listener keeps its own last value, so both react to the same
     * rotation change.
     */
    private int mLastRotation;
    private int mLastListenedRotation;
    private OrientationEventListener mOrientationListener;
    private OrientationEventListener mRotationListener;

    /**
     * Backing list of msgAdapter. Adapter remove and clear change this same list, which is why
     * msgRunnable and openWidget can check messages.size() after calling the adapter.
     */
    private ListView msgListView;
    private List<String> messages;
    private ArrayAdapter<String> msgAdapter;
    /**
     * A non-null handler means the removal loop is scheduled. addMessage starts the loop only when
     * this is null, and msgRunnable sets it back to null when the list empties.
     */
    private Handler msgRemoveHandler;
    private Handler closeOverlayHandler;


    /**
     * Each run drops the oldest message (index 0). If the list is then empty it hides the message
     * window and ends the loop; otherwise it fades out the first visible row and runs again one
     * display time later. Example: with three messages, the first run leaves two and reschedules,
     * the second leaves one and reschedules, and the third hides bottomView and clears the
     * handler.
     */
    private Runnable msgRunnable = new Runnable() {
        @Override
        public void run() {
            if (msgListView != null && messages.size() > 0) {
                msgAdapter.remove(messages.get(0));
                msgAdapter.notifyDataSetChanged();
                msgAdapter.notifyDataSetInvalidated();
            }
            // Checked after the removal, so removing the last message hides the window in the same
            // run.
            if (messages.size() == 0) {
                bottomView.setVisibility(View.GONE);
            } else {
                if (msgListView == null) return;
                // The fade takes the same time as the interval between runs, so the top row
                // reaches zero alpha about when the next run removes it. moveOverlayMsgDown then
                // realigns the strip.
                ValueAnimator va = ObjectAnimator.ofFloat(msgListView.getChildAt(0), "alpha", 1f, 0f);
                va.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        moveOverlayMsgDown();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                va.setDuration(SupportHelper.getInstance().getMessageDisplayTime());
                va.start();
            }
            // The loop continues only while messages remain. Once it stops, the next addMessage
            // creates a new handler and starts again.
            if (msgListView != null && messages.size() > 0) {
                msgRemoveHandler.postDelayed(this, SupportHelper.getInstance().getMessageDisplayTime());
            } else {
                msgRemoveHandler.removeCallbacks(msgRunnable);
                msgRemoveHandler = null;
            }
        }
    };

    /**
     * Builds every overlay window from scratch. The order matters: topView and its buttons must
     * exist before closeWidget, disableChat and setupChatOverlay read them, and the message window
     * is added last.
     */
    @Override
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    protected void initViews() {

        // The origin reads (0,0) until the anchor window's first layout pass fills it in.
        mCoordinatesStart = new Point(0, 0);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // initViews can run again on this singleton. The old windows are removed and the old
        // listeners disabled before they are replaced, so none is left attached.
        if (isViewShown()) {
            // Each removal is guarded by attachment, because WindowManager.removeView throws for a
            // view that is not attached.
            windowManager.removeView(topView);
        }
        if (bottomView != null && bottomView.getParent() != null) {
            windowManager.removeView(bottomView);
        }
        if (mCoordinatesStartView != null && mCoordinatesStartView.getParent() != null) {
            windowManager.removeView(mCoordinatesStartView);
        }
        // Both listeners are created in the same initViews run, so one null check covers both.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mRotationListener.disable();
        }

        // Inflated without a parent because it becomes the root of its own window. It starts
        // hidden.
        topView = (ViewGroup) inflater.inflate(R.layout.overlay_main, null);
        topView.setVisibility(View.GONE);
        // On every layout of the widget window, for example each animation frame, the message
        // window is moved and resized to sit to its right. A vertical move of the widget also
        // calls moveView on it with 0.
        topView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (topView == null) return;
            resizeMsgContainer();
            if (top != oldTop) {
                moveView(topView, 0);
            }
        });
        mWidgetExpandedVG = topView.findViewById(R.id.widgetExpanded);

        initOverlayButtons();
        mWidgetBtn.setVisibility(View.VISIBLE);
        mWidgetBtn.setImageBitmap(WidgetStyle.getOverlayIcon());

        // getSize gives the usable display area, which can be smaller than the getRealSize value
        // openWidget uses for the expanded width.
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);

        overlaySize = new Size(screenSize.x, screenSize.y);

        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath. FLAG_WATCH_OUTSIDE_TOUCH
        // sends ACTION_OUTSIDE, which the shared button listener uses to clear chat focus.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getWindowType(),
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Top-start gravity makes params.x and params.y offsets from the top-left corner.
        params.gravity = Gravity.TOP | Gravity.START;
        // Pans the window when the soft keyboard appears, which matters once chat focus makes the
        // window focusable.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        windowManager.addView(topView, params);

        // Lets children draw outside their bounds while the window size is animated.
        topView.setClipChildren(false);
        topView.setClipToPadding(false);

        // Runs the collapse animation from the window's current size to the icon size. At its end
        // the expanded panel is hidden, so the widget starts collapsed.
        closeWidget();

        mLastRotation = windowManager.getDefaultDisplay().getOrientation();
        // Sensor callbacks fire often. Work happens only when the display rotation differs from
        // the last seen value; then the overlay size is recomputed from getDisplaySize and
        // resetPosition is called.
        mRotationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                final int rotation = windowManager.getDefaultDisplay().getOrientation();
                if (rotation != mLastRotation) {
                    Point screenSize = getDisplaySize();
                    overlaySize = new Size(screenSize.x, screenSize.y);
                    if (topView != null) {
                        resetPosition();
                    }
                }
                // Stored on every callback, so each rotation change is handled once.
                mLastRotation = rotation;
            }
        };

        // Without an orientation sensor the listener stays disabled, and overlaySize keeps its
        // initial value.
        if (mRotationListener.canDetectOrientation()) {
            mRotationListener.enable();
        }

        addCoordinatesStartView();

        // The feature policy decides whether chat and file sending are offered.
        MeetingConfig meetingConfig = SupportHelperInternal.getInstance().getMeetingConfig();
        if (meetingConfig.getFeaturePolicy().featureChatEnabled()) {
            setupChatOverlay(mWidgetExpandedVG);
        } else {
            disableChat();
        }

        if (meetingConfig.getFeaturePolicy().featureFileTransferEnabled()) {
            mFileSendBtn.setVisibility(View.VISIBLE);
        } else {
            mFileSendBtn.setVisibility(View.GONE);
        }

        // This replaces the shared listener that initOverlayButtons set on the camera button. It
        // calls handleTouch directly, without performClick or the chat-focus clearing.
        if (isCamEnabled) {
            mCameraBtn.setOnTouchListener((v, event) -> {
                handleTouch(mCameraBtn, event);
                return true;
            });
        } else {
            // After this, camera-related methods rely on the isCamEnabled checks before touching
            // mCameraBtn.
            mCameraBtn.setVisibility(View.GONE);
            mCameraBtn = null;
        }
        setupMessageOverLay(inflater);
    }

    /**
     * Adds a 0x0 window at top-start that can't be touched or focused and may extend beyond screen
     * limits. Its on-screen location after layout gives the screen offset of a window origin,
     * stored in mCoordinatesStart. A listener recomputes that offset whenever the display rotation
     * changes.
     */
    private void addCoordinatesStartView() {
        mCoordinatesStartView = new View(context);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                getWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(mCoordinatesStartView, params);
        updateCoordinatesStart();

        // Rotation uses getRotation here, while mRotationListener reads getOrientation.
        mLastListenedRotation = windowManager.getDefaultDisplay().getRotation();
        mOrientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                final int rotation = windowManager.getDefaultDisplay().getRotation();
                // Re-measures only on a real rotation change, and only while the anchor still
                // exists.
                if (rotation != mLastListenedRotation) {
                    if (mCoordinatesStartView != null) {
                        updateCoordinatesStart();
                    }
                    mLastListenedRotation = rotation;
                }
            }
        };

        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
    }

    /**
     * For the chat-off layout, all four corners of the panel background get an 18dp radius and the
     * chat list, divider and input row are hidden.
     */
    private void disableChat() {
        GradientDrawable gradientDrawable = ((GradientDrawable) topView.findViewById(R.id.widgetPanel).getBackground());
        // Converts 18dp to pixels for the current density; for example, at density 3.0 this gives
        // 54px.
        float cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 18.0f, context.getResources().getDisplayMetrics());
        // setCornerRadii takes x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left.
        float[] radii = {
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius
        };

        gradientDrawable.setCornerRadii(radii);

        topView.findViewById(R.id.chatRecyclerView).setVisibility(View.GONE);
        topView.findViewById(R.id.dividerView).setVisibility(View.GONE);
        topView.findViewById(R.id.chatLayout).setVisibility(View.GONE);
    }

    /**
     * Only the top corners get the 18dp radius. The bottom pairs are 0, so the panel edge meets
     * the chat section square, and the chat views are shown.
     */
    private void enableChat() {
        GradientDrawable gradientDrawable = ((GradientDrawable) topView.findViewById(R.id.widgetPanel).getBackground());
        float cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 18.0f, context.getResources().getDisplayMetrics());
        float[] radii = {
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius,
                0, 0,
                0, 0
        };

        gradientDrawable.setCornerRadii(radii);

        topView.findViewById(R.id.chatRecyclerView).setVisibility(View.VISIBLE);
        topView.findViewById(R.id.dividerView).setVisibility(View.VISIBLE);
        topView.findViewById(R.id.chatLayout).setVisibility(View.VISIBLE);
    }

    /**
     * In camera style, taps go to the camera and back callbacks and to the pause tag check. In
     * default style they start the draw or camera screens, toggle pause from stored state, end the
     * session or open file transfer. A tap on the icon only expands when the panel is currently
     * gone.
     */
    @Override
    protected void onTap(View view) {
        if (isCamStyle) {
            if (view.getId() == R.id.widgetBtn) {
                if (mWidgetExpandedVG.getVisibility() == View.GONE) {
                    openWidget();
                }
            } else if (view.getId() == R.id.widgetCollapseButton) {
                closeWidget();
                if (backCallback != null) {
                    backCallback.backPress();
                }
            } else if (view.getId() == R.id.drawingButton) {
                hideOverlay();
            } else if (view.getId() == R.id.cameraButton) {
                if (changeCallback != null) {
                    changeCallback.changeCamera();
                }
            } else if (view.getId() == R.id.widgetCollapseButton) {
                if (backCallback != null) {
                    backCallback.backPress();
                }
            } else if (view.getId() == R.id.backToAppButton) {
                if (backToAppCallback != null) {
                    // The app context is finished only when it is an Activity, and only if a
                    // back-to-app callback is registered. The callback runs after that.
                    Context context = SupportHelperInternal.getInstance().getContext();
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                    backToAppCallback.backToAppPress();
                }
            } else if (view.getId() == R.id.pauseButton) {
                // The pause button's tag is compared with StreamState values. A tag matching
                // neither value changes nothing.
                if (view.getTag().equals(StreamState.ACTIVE)) {
                    pauseStream();
                } else if (view.getTag().equals(StreamState.PAUSED)) {
                    resumeStream();
                }
            }
        } else {
            if (view.getId() == R.id.widgetBtn) {
                if (mWidgetExpandedVG.getVisibility() == View.GONE) {
                    openWidget();
                    // After expanding, the widget window is also moved with an offset of 1 through
                    // the inherited moveView.
                    moveView(topView, 1);
                }
            } else if (view.getId() == R.id.widgetCollapseButton) {
                closeWidget();
            } else if (view.getId() == R.id.drawingButton) {
                hideOverlay();
                // The overlay is hidden first, and the draw screen starts 100 ms later on a
                // Handler tied to the calling thread's looper.
                new Handler().postDelayed(() -> {
                    IntentManager.startDrawIntent(SupportHelperInternal.getInstance().getContext(), true);
                }, 100);
            } else if (view.getId() == R.id.cameraButton) {
                IntentManager.startCameraIntent(SupportHelperInternal.getInstance().getContext());
            } else if (view.getId() == R.id.backToAppButton) {
                if (backToAppCallback != null) {
                    Context context = SupportHelperInternal.getInstance().getContext();
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                    backToAppCallback.backToAppPress();
                }
            } else if (view.getId() == R.id.endSessionButton) {
                closeWidget();
                // The prompt is the end_screensharing string, a space, the viewer name, then " ?".
                final String viewerName = SupportHelper.getInstance().getViewerName();
                String message = SupportHelperInternal.getInstance().getApplicationContext().getString(R.string.end_screensharing) + " " + viewerName + " ?";
                DialogManager.showSessionEndDialog(message, null);
            } else if (view.getId() == R.id.pauseButton) {
                SupportHelper sm = SupportHelper.getInstance();
                // In default style the pause toggle reads the stored paused flag, not the button
                // tag. The icon change is left to pauseStream and resumeStream.
                SharedPrefData prefs = new SharedPrefData();
                if (prefs.isStreamPaused()) {
                    sm.resumeSession();
                } else {
                    sm.pauseSession();
                }
            } else if (view.getId() == R.id.fileSendButton) {
                closeWidget();
                DialogManager.showFileTransferDialog();
            }
        }

    }

    /**
     * Passes straight through to ParentOverlay. The camera button listener set in initViews calls
     * it directly.
     */
    @Override
    protected void handleTouch(View view, MotionEvent event) {
        super.handleTouch(view, event);
    }

    /**
     * Re-tints the icons with the widget foreground color. The collapse arrow is drawn only while
     * expanded. The camera icons are skipped when the camera is disabled, because mCameraBtn is
     * null then.
     */
    public void foregroundColorChanged() {
        if (topView == null || mWidgetBtn == null) {
            Log.w(TAG, "overlay not ready for changing image");
            return;
        }

        mBackToAppBtn.setImageDrawable(changeColorFilter(R.drawable.ic_login));
        mDrawBtn.setImageDrawable(changeColorFilter(R.drawable.ic_pen));

        if (mWidgetExpandedVG.getVisibility() == View.VISIBLE) {
            mWidgetBtn.setImageDrawable(changeColorFilter(R.drawable.ic_arrow_left));
        }

        if (!isCamEnabled) return;

        if (isCamStyle) {
            mCameraBtn.setImageDrawable(changeColorFilter(R.drawable.ic_change_cam));
            mBackBtn.setImageDrawable(changeColorFilter(R.drawable.ic_arrow_back_white));
        } else {
            mCameraBtn.setImageDrawable(changeColorFilter(R.drawable.ic_camera));
        }
    }

    /**
     * A fresh background drawable is tinted with MULTIPLY, which scales each channel by the tint:
     * white areas take the background color exactly and black stays black.
     */
    public void backgroundColorChanged() {
        if (topView == null) {
            Log.w(TAG, "overlay not ready for changing image");
            return;
        }

        Drawable drawable = context.getResources().getDrawable(R.drawable.overlay_main_bg);
        drawable.setColorFilter(new PorterDuffColorFilter(WidgetStyle.getOverlayBgColor(), PorterDuff.Mode.MULTIPLY));
        topView.setBackgroundDrawable(drawable);
    }

    /**
     * The icon is applied only while collapsed, since the widget button is hidden when expanded.
     * The collapse animation sets the current icon again at its end.
     */
    public void imageChanged() {
        if (topView == null || mWidgetBtn == null) {
            Log.w(TAG, "overlay not ready for changing image");
            return;
        }

        if (mWidgetExpandedVG.getVisibility() == View.GONE && WidgetStyle.getOverlayIcon() != null) {
            mWidgetBtn.setImageBitmap(WidgetStyle.getOverlayIcon());
        }

    }

    /**
     * Loads the drawable by resource id and applies the foreground tint with MULTIPLY, like the
     * background.
     */
    private Drawable changeColorFilter(int p_resourceId) {
        Drawable drawable = context.getResources().getDrawable(p_resourceId);
        drawable.setColorFilter(new PorterDuffColorFilter(WidgetStyle.getOverlayFrgColor(), PorterDuff.Mode.MULTIPLY));
        return drawable;
    }

    /**
     * Makes the message window visible, appends the text and starts the removal loop if it is
     * idle. Example: two messages in quick succession start one loop, and each message is removed
     * one display time apart.
     */
    public void addMessage(String message) {
        if (topView == null || bottomView == null) {
            Log.w(TAG, "overlay not ready for changing image");
            return;
        }
        bottomView.setVisibility(View.VISIBLE);
        messages.add(message);
        msgAdapter.notifyDataSetChanged();
        if (msgRemoveHandler == null) {
            msgRemoveHandler = new Handler();
            msgRemoveHandler.postDelayed(msgRunnable, SupportHelper.getInstance().getMessageDisplayTime());
        }
    }

    /**
     * Puts the message window right of the widget and gives it the rest of the width. Example:
     * overlay width 1080 and widget width 144 give x 144 and width 936.
     */
    private void resizeMsgContainer() {
        int msgContainerPositionX = topView.getWidth();
        int msgContainerViewWidth = overlaySize.getWidth() - topView.getWidth();

        WindowManager.LayoutParams paramsMsg = (WindowManager.LayoutParams) bottomView.getLayoutParams();
        paramsMsg.x = msgContainerPositionX;
        paramsMsg.width = msgContainerViewWidth;
        windowManager.updateViewLayout(bottomView, paramsMsg);
    }

    /**
     * Creates the message window and its list. Its layout listener calls moveView on every layout,
     * and once more when its top edge changed.
     */
    private void setupMessageOverLay(LayoutInflater inflater) {
        bottomView = (ViewGroup) inflater.inflate(R.layout.overlay_msg, null);
        bottomView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (top != oldTop) {
                moveView(bottomView, 0);
            }
            moveView(bottomView, 0);
        });
        msgListView = bottomView.findViewById(R.id.list_msg);
        messages = new ArrayList<>();
        // Each string is shown in the text_tool_tip view of a msg_item row.
        msgAdapter = new ArrayAdapter<>(context, R.layout.msg_item, R.id.text_tool_tip, messages);
        msgListView.setAdapter(msgAdapter);

        WindowManager.LayoutParams paramsMsg = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getWindowType(),
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        paramsMsg.gravity = Gravity.TOP | Gravity.START;
        // The starting x is 48dp in pixels, for example 144px at 480 dpi. resizeMsgContainer
        // replaces it after the widget's first layout.
        paramsMsg.x = (int) convertDpToPixel(48, context);
        windowManager.addView(bottomView, paramsMsg);
    }

    /**
     * Grows the widget from the icon square to the full real screen width and the expanded height.
     * Queued messages are cleared, and msgRunnable then finds the list empty, hides the strip and
     * stops its loop.
     */
    private void openWidget() {
        int closedWidgetSize = (int) context.getResources().getDimension(R.dimen.widget_icon_size);
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        int expandedWidgetHeight = (int) context.getResources().getDimension(R.dimen.expanded_widget_size);

        overlayAnimation(topView, closedWidgetSize, screenSize.x, closedWidgetSize, expandedWidgetHeight, true);

        if (msgListView != null && messages.size() > 0) {
            msgAdapter.clear();
            msgAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shrinks from the window's current size to the icon square. During initViews the window may
     * not be laid out yet, so the start size can be 0.
     */
    public void closeWidget() {
        int finalWidth = (int) context.getResources().getDimension(R.dimen.widget_icon_size);

        int startWidth = topView.getWidth();
        int startHeight = topView.getHeight();

        overlayAnimation(topView, startWidth, finalWidth, startHeight, finalWidth, false);
    }

    public boolean isExpanded() {
        return mWidgetExpandedVG != null && mWidgetExpandedVG.getVisibility() == View.VISIBLE;
    }

    public boolean isVisible() {
        return topView != null && topView.getVisibility() == View.VISIBLE;
    }

    /**
     * defaultIconBottom is the overlay height minus the message window's height without its first
     * row, minus the margin. Example: height 2000, window 300, row 100 and margin 40 give 1760.
     * Below that limit the strip is aligned to the widget: if it is above the widget, moveView
     * gets the gap plus one row (y 500, widget 600 gives 200); if below, it gets the negative gap.
     */
    private void moveOverlayMsgDown() {
        if (bottomView == null || topView == null) return;
        WindowManager.LayoutParams paramsMsg = (WindowManager.LayoutParams) bottomView.getLayoutParams();
        WindowManager.LayoutParams paramsExp = (WindowManager.LayoutParams) topView.getLayoutParams();
        if (msgListView != null && msgListView.getChildCount() > 0) {
            int defaultIconBottom = overlaySize.getHeight() - (bottomView.getHeight() - msgListView.getChildAt(0).getHeight()) - getDpMargin();
            if (paramsMsg.y < defaultIconBottom) {
                if (paramsMsg.y < paramsExp.y) {
                    moveView(bottomView, paramsExp.y - paramsMsg.y + msgListView.getChildAt(0).getHeight());
                }
                if (paramsMsg.y > paramsExp.y) {
                    moveView(bottomView, paramsExp.y - paramsMsg.y);
                }
            }
        }
    }

    /**
     * Posts to the main looper so it can be called from any thread. It shows the play icon and
     * grays out the widget button and panel background with a MULTIPLY filter.
     */
    public void pauseStream() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_play);
            mPauseBtn.setImageDrawable(drawable);
            mWidgetBtn.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY));
            GradientDrawable gradientDrawable = ((GradientDrawable) topView.findViewById(R.id.widgetPanel).getBackground());
            gradientDrawable.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY));
        });
    }

    /**
     * Undoes pauseStream on the main thread: it clears both gray filters and restores the pause
     * icon.
     */
    public void resumeStream() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            mWidgetBtn.setColorFilter(null);
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_pause);
            mPauseBtn.setImageDrawable(drawable);
            GradientDrawable gradientDrawable = ((GradientDrawable) topView.findViewById(R.id.widgetPanel).getBackground());
            gradientDrawable.setColorFilter(null);
        });
    }

    /**
     * Focus gained: the widget is moved by minus its y, and the flags drop FLAG_NOT_FOCUSABLE so
     * the window can take the keyboard, while FLAG_NOT_TOUCH_MODAL lets outside touches reach
     * other windows. After 500 ms a down/up pair at (0,0) is dispatched to the field. Focus lost:
     * FLAG_NOT_FOCUSABLE is restored, so input goes back to the app.
     */
    private void setupChatOverlay(View expandedView) {
        mChatEditText = expandedView.findViewById(R.id.chatEditText);
        mChatEditText.setOnFocusChangeListener((view, hasFocus) -> {
            WindowManager.LayoutParams paramsExp = (WindowManager.LayoutParams) topView.getLayoutParams();
            if (hasFocus) {
                moveView(topView, -paramsExp.y);
                paramsExp.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                windowManager.updateViewLayout(topView, paramsExp);

                new Handler().postDelayed(() -> {
                    // this code simulates touch at focus edit text
                    mChatEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    mChatEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }, 500);
            } else {
                paramsExp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                windowManager.updateViewLayout(topView, paramsExp);
            }
        });
        mChatSendButton = expandedView.findViewById(R.id.chatSendBtn);
        // Empty text is not sent. Clearing the field after sending triggers afterTextChanged,
        // which disables the button again.
        mChatSendButton.setOnClickListener(v -> {
            String message = mChatEditText.getText().toString();
            if (message.length() > 0) {
                SupportHelper.getInstance().sendChatMessage(message);
                mChatEditText.setText("");
            }
        });

        mChatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send button is enabled and tinted teal only while the field has text.
                if (editable.length() > 0) {
                    mChatSendButton.setEnabled(true);
                    int primaryColor = ContextCompat.getColor(context, R.color.teal);
                    mChatSendButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
                } else {
                    mChatSendButton.setEnabled(false);
                    mChatSendButton.setColorFilter(null);
                }
            }
        });

        mChatRecycler = expandedView.findViewById(R.id.chatRecyclerView);
        // The chat list is registered with SupportHelper. remove unregisters it under the same
        // chat feature check.
        SupportHelper.getInstance().subscribeChatRecycler(mChatRecycler);
    }

    /**
     * Scales by densityDpi / 160, where 160 dpi is the baseline density. Example: 48dp at 480 dpi
     * gives 48 * 3 = 144px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * A null width or height leaves that dimension unchanged, so each animator updates only its
     * own axis.
     */
    private void updateViewLayout(View view, Integer width, Integer height) {
        if (view == null) return;
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
        if (width != null) {
            layoutParams.width = width;
        }
        if (height != null) {
            layoutParams.height = height;
        }
        windowManager.updateViewLayout(view, layoutParams);
    }

    public void setChangeCameraCallback(CameraChangeCallback changeCallback) {
        this.changeCallback = changeCallback;
    }

    public void setBackCallback(BackCallback backCallback) {
        this.backCallback = backCallback;
    }

    /**
     * Back-to-app taps do nothing in either style until this callback is set.
     */
    public void setBackToAppCallback(BackToAppCallback backCallback) {
        this.backToAppCallback = backCallback;
    }

    /**
     * Switches onTap to the camera branch. When the flag is true, the camera button shows the
     * switch-camera icon; otherwise it is hidden. The back button is tinted and shown in both
     * cases.
     */
    public void setCamStyle(boolean p_isFrontCam) {

        if (!isCamEnabled) return;

        isCamStyle = true;
        if (p_isFrontCam) {
            mCameraBtn.setImageDrawable(changeColorFilter(R.drawable.ic_change_cam));
        } else {
            mCameraBtn.setVisibility(View.GONE);
        }
        mBackBtn.setImageDrawable(changeColorFilter(R.drawable.ic_arrow_back_white));
        mBackBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to default tap handling, shows the camera icon again and hides the back button.
     */
    public void setDefaultStyle() {

        if (!isCamEnabled) return;

        isCamStyle = false;
        mCameraBtn.setImageDrawable(changeColorFilter(R.drawable.ic_camera));
        mCameraBtn.setVisibility(View.VISIBLE);
        mBackBtn.setVisibility(View.GONE);
    }

    /**
     * Width and height animate together over the platform's short animation time, and each frame
     * pushes the size through updateViewLayout. Inner buttons are hidden while the animation runs
     * and shown again at its end. When expanding, the panel appears and the icon is hidden at the
     * start; when collapsing, this swap happens at the end.
     */
    private void overlayAnimation(View view, int startWidth, int endWidth, int topHeight, int bottomHeight, boolean isExpanding) {

        //This enables GPU caching for smoother scale animations
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ValueAnimator widthAnimation = ValueAnimator.ofInt(startWidth, endWidth);
        widthAnimation.addUpdateListener(valueAnimator -> updateViewLayout(view, (Integer) valueAnimator.getAnimatedValue(), null));

        ValueAnimator heightAnimation = ValueAnimator.ofInt(topHeight, bottomHeight);
        heightAnimation.addUpdateListener(valueAnimator -> updateViewLayout(view, null, (Integer) valueAnimator.getAnimatedValue()));


        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

                try {
                    // The chat fields are null when chat is disabled. Since they come last in this
                    // block, the catch skips only those two lines.
                    mBackBtn.setVisibility(View.GONE);
                    mDrawBtn.setVisibility(View.GONE);
                    mFileSendBtn.setVisibility(View.GONE);
                    mPauseBtn.setVisibility(View.GONE);
                    mEndSessionBtn.setVisibility(View.GONE);

                    mChatEditText.setVisibility(View.GONE);
                    mChatSendButton.setVisibility(View.GONE);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                if (isExpanding) {
                    mWidgetExpandedVG.setVisibility(View.VISIBLE);
                    mWidgetBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {

                try {
                    // Visibility is restored for every button when the animation ends. The file
                    // button follows the file transfer policy again, so it stays hidden when that
                    // feature is off.
                    mBackBtn.setVisibility(View.VISIBLE);
                    mDrawBtn.setVisibility(View.VISIBLE);
                    mFileSendBtn.setVisibility(SupportHelperInternal.getInstance().getMeetingConfig().getFeaturePolicy()
                            .featureFileTransferEnabled() ? View.VISIBLE : View.GONE);
                    mPauseBtn.setVisibility(View.VISIBLE);
                    mEndSessionBtn.setVisibility(View.VISIBLE);

                    mChatEditText.setVisibility(View.VISIBLE);
                    mChatSendButton.setVisibility(View.VISIBLE);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }


                if (!isExpanding) {
                    mWidgetExpandedVG.setVisibility(View.GONE);
                    mWidgetBtn.setVisibility(View.VISIBLE);
                    mWidgetBtn.setImageBitmap(WidgetStyle.getOverlayIcon());
                }
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animatorSet.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animatorSet.playTogether(widthAnimation, heightAnimation);
        animatorSet.start();
    }

    /**
     * Looks up the widget buttons and gives them one shared touch listener. Pause state is
     * restored from stored preferences, so a rebuilt overlay keeps showing a paused stream.
     */
    private void initOverlayButtons() {
        mCameraBtn = topView.findViewById(R.id.cameraButton);
        mDrawBtn = topView.findViewById(R.id.drawingButton);
        mBackBtn = topView.findViewById(R.id.widgetCollapseButton);
        mWidgetBtn = topView.findViewById(R.id.widgetBtn);
        mPauseBtn = topView.findViewById(R.id.pauseButton);
        mFileSendBtn = topView.findViewById(R.id.fileSendButton);
        mBackToAppBtn = topView.findViewById(R.id.backToAppButton);
        mEndSessionBtn = topView.findViewById(R.id.endSessionButton);

        // Consumes every event after performClick and handleTouch. An outside touch with chat
        // enabled clears chat focus, which makes the focus listener restore FLAG_NOT_FOCUSABLE.
        @SuppressLint("ClickableViewAccessibility") View.OnTouchListener buttonTouchListener = (v, event) -> {
            v.performClick();
            handleTouch(v, event);
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE &&
                    SupportHelperInternal.getInstance().getMeetingConfig().getFeaturePolicy().featureChatEnabled()) {
                mChatEditText.clearFocus();
            }
            return true;
        };

        topView.setOnTouchListener(buttonTouchListener);
        mWidgetBtn.setOnTouchListener(buttonTouchListener);
        mCameraBtn.setOnTouchListener(buttonTouchListener);
        mDrawBtn.setOnTouchListener(buttonTouchListener);
        mBackBtn.setOnTouchListener(buttonTouchListener);
        mPauseBtn.setOnTouchListener(buttonTouchListener);
        mFileSendBtn.setOnTouchListener(buttonTouchListener);
        mBackToAppBtn.setOnTouchListener(buttonTouchListener);
        mEndSessionBtn.setOnTouchListener(buttonTouchListener);

        SharedPrefData prefs = new SharedPrefData();
        if (prefs.isStreamPaused()) {
            pauseStream();
        }
    }

    /**
     * isShown is true only when the view is attached and it and all its ancestors are visible.
     */
    private boolean isViewAdded(View view) {
        return view != null && view.isShown();
    }

    @Override
    public void showOverlay() {
        super.showOverlay();
    }

    @Override
    public void hideOverlay() {
        super.hideOverlay();
    }

    /**
     * Both buttons are set together in initOverlayButtons, so a non-null mBackBtn means initViews
     * has run.
     */
    public void showBackToAppIcon(boolean isListeningForSession) {
        if (mBackBtn != null) {
            mBackToAppBtn.setVisibility(isListeningForSession ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns at once if the overlay was never built. Otherwise it stops the message loop, removes
     * the windows, disables both listeners and unregisters chat. topView is nulled last, so
     * isVisible returns false and the update methods return early until the next initViews.
     */
    @Override
    public void remove() {
        if (context == null || topView == null) {
            return;
        }

        if (msgRemoveHandler != null) {
            msgRemoveHandler.removeCallbacks(msgRunnable);
            msgRemoveHandler = null;
        }

        if (topView != null) {
            windowManager.removeView(topView);
        }
        if (bottomView != null) {
            windowManager.removeView(bottomView);
        }

        if (isViewAdded(mCoordinatesStartView)) {
            windowManager.removeView(mCoordinatesStartView);
            mCoordinatesStartView = null;
        }
        // Both listeners exist whenever topView is set, because initViews creates them.
        mOrientationListener.disable();
        mRotationListener.disable();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (isViewAdded(topView)) {
            windowManager.removeView(topView);
        }
        if (isViewAdded(bottomView)) {
            windowManager.removeView(bottomView);
        }

        // Uses the same policy check as setupChatOverlay, so the recycler is unregistered only if
        // it was registered.
        if (SupportHelperInternal.getInstance().getMeetingConfig().getFeaturePolicy().featureChatEnabled()) {
            SupportHelper.getInstance().unsubscribeChatRecycler(mChatRecycler);
        }
        topView = null;
    }

    /**
     * Returns the live Point, which reads (0,0) until the anchor window's first layout.
     */
    public Point getCoordinatesStart() {
        return mCoordinatesStart;
    }

    /**
     * Registers a one-shot global layout listener that removes itself before reading, so each call
     * records a single measurement of the anchor's screen location after the next layout.
     */
    private void updateCoordinatesStart() {
        mCoordinatesStartView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mCoordinatesStartView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int[] location = new int[2];
                mCoordinatesStartView.getLocationOnScreen(location);
                int startX = location[0];
                int startY = location[1];
                mCoordinatesStart.set(startX, startY);
            }
        });
    }
}
