/*
 * Shows two floating system windows, a rotatable control widget and a strip of message bubbles,
 * and routes their touches and state changes through a MainOverlayPresenter. Every button touch
 * reaches onTouch, which passes raw screen coordinates to the presenter as down, move and up
 * events; when the presenter reports an up as a tap, performClick maps the view id to the matching
 * presenter click method. The presenter drives the windows back through methods such as
 * applyOverlayModel, openWidget and closeWidget to move, resize, rotate and restyle them. The
 * views must be inflated and the buttons bound by enableWidgetButtons, which sets initialized,
 * before the guarded styling, chat, open, close and pause methods take effect; until then they log
 * an error and return. One MainOverlayStyle holds the icon and colors; the setters mutate it and
 * reapply it.
 */
package com.normerel.sdk.presentation.ui.view.overlay.mainoverlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerel.sdk.R;
import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.presentation.ui.presenter.camera.callback.CameraChangeCallback;
import com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay.MainOverlay;
import com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay.MainOverlayModel;
import com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay.MainOverlayPresenter;
import com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay.callback.MainOverlayCallback;
import com.normerel.sdk.presentation.ui.view.common.callback.BackCallback;
import com.normerel.sdk.presentation.ui.view.overlay.base.BaseOverlay;
import com.normerel.sdk.util.BitmapUtil;
import com.normerel.sdk.util.Utils;
import com.normerel.sdk.util.logger.AppLogger;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the {@link MainOverlay}
 * This view provides button for streamer to stop session or pause session as well as forward them to
 * {@link MainOverlayCallback}
 */
public class MainOverlayImpl extends BaseOverlay implements MainOverlay, View.OnTouchListener {

    private static final String TAG = MainOverlayImpl.class.getName();
    /**
     * Shared by applyStyle, changeColorFilter and remoteControlEnded; the setters change it even
     * before the overlay is ready, so the next applyStyle still picks up those values.
     */
    private MainOverlayStyle overlayStyle;
    private MainOverlayPresenter presenter;
    /**
     * Widget window root; it is added to the WindowManager in attachWidgetOverlay and set to null
     * in detachOverlay.
     */
    private RotateLayout parentOverlay;
    /**
     * Bubble window root; it is added in attachBubbleOverlay and set to null in detachOverlay.
     */
    private RotateLayout bubbleOverlay;
    /**
     * Expanded panel; its visibility is what isWidgetOpened reports, and that decides whether
     * applyOverlayModel writes the widget size.
     */
    private ViewGroup overlayExpanded;
    private EditText chatEditText;
    private ImageView chatSendBtn;
    private ImageView cameraBtn, drawBtn, widgetBtn, backBtn, pauseBtn, fileSendBtn, backToAppBtn;
    private TextView endSessionBtn;
    private RecyclerView chatRecycler;
    private RecyclerView widgetBubbleRecycler;
    private WidgetBubbleAdapter widgetBubbleAdapter;
    /**
     * Runs the bubble removal chain and the delayed synthetic tap; detachOverlay removes every
     * pending callback from it.
     */
    private Handler overlayHandler;
    private Runnable closeOverlayRunnable = this::closeWidget;
    /**
     * True only between enableWidgetButtons and detachOverlay; the guarded methods check it
     * because they dereference the bound button views.
     */
    private boolean initialized;

    /**
     * Constructor used for calling presenter's constructor passing view callback
     * @param context - Context associated with this view and view's window manager.
     * @param viewCallback - Overlay view callback
     */
    public MainOverlayImpl(@NotNull Context context, @NotNull final MainOverlayCallback viewCallback) {
        // The argument order of the two colors is defined by MainOverlayStyle; applyStyle reads
        // them back as the background and foreground colors.
        overlayStyle = new MainOverlayStyle(Color.parseColor("#ffffff"), context.getResources().getColor(R.color.orange));
        // The no-argument Handler binds to the looper of the constructing thread, so the
        // constructor must run on a thread that has one, normally the main thread.
        overlayHandler = new Handler();
        presenter = new MainOverlayPresenter(this, viewCallback);
    }

    /**
     * Copies style to currently displayed overlay
     * @param style - the style being copied
     */
    private void applyStyle(final MainOverlayStyle style) {
        // Initialize brand image, if necessary.
        if (style.getOverlayIcon() == null) {
            // The brand icon is created lazily and stored back into the style, so later calls and
            // remoteControlEnded reuse the same bitmap.
            final Bitmap bitmap = BitmapUtil.getCroppedBitmap(context.getResources().getDrawable(R.drawable.ic_brand));
            style.setOverlayIcon(bitmap);
        }

        // This dereferences widgetBtn, so the buttons must already be bound by enableWidgetButtons
        // when applyStyle runs.
        widgetBtn.setImageBitmap(style.getOverlayIcon());

        // Apply brand background.
        final GradientDrawable widgetExpandedDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.overlay_main_toolbar_bg);
        // The toolbar panel takes the foreground color, while the outer container below takes the
        // background color.
        widgetExpandedDrawable.setColor(style.getOverlayFrgColor());
        overlayExpanded.findViewById(R.id.widgetPanel).setBackground(widgetExpandedDrawable);

        // Apply overlay background.
        final GradientDrawable widgetDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.overlay_main_bg);
        widgetDrawable.setColor(style.getOverlayBgColor());
        parentOverlay.findViewById(R.id.cont_overlay_main).setBackground(widgetDrawable);

        // Camera icons change only when the camera is enabled; in camera style the switch-camera
        // icon and back arrow are tinted, otherwise only the plain camera icon is, and backBtn is
        // left as it is.
        if (presenter.isCamEnabled()) {
            if (presenter.isCamStyle()) {
                cameraBtn.setImageDrawable(changeColorFilter(R.drawable.ic_change_cam));
                backBtn.setImageDrawable(changeColorFilter(R.drawable.ic_arrow_back_white));
            } else {
                cameraBtn.setImageDrawable(changeColorFilter(R.drawable.ic_camera));
            }
        }
    }

    /**
     * Loads a fresh drawable and tints it with the foreground color using MULTIPLY, so white
     * pixels take the color and black pixels stay black. Before initialization it returns null,
     * which clears the ImageView's image.
     */
    private Drawable changeColorFilter(int drawable) {
        if (!initialized) {
            AppLogger.logError("Overlay not ready");
            return null;
        }

        final Drawable img = context.getResources().getDrawable(drawable);
        img.setColorFilter(new PorterDuffColorFilter(overlayStyle.getOverlayFrgColor(), PorterDuff.Mode.MULTIPLY));
        return img;
    }

    private void fakeUserTouchEvent(View view) {
        // Dispatches a synthetic ACTION_DOWN and then an ACTION_UP at (0, 0) in the view's own
        // coordinates with no meta state, imitating a tap; it is used 500 ms after the chat field
        // gains focus.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN,
                0,
                0,
                0));
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP,
                0,
                0,
                0));
    }

    /**
     * Removes top item from bubble overlay
     */
    private void hideTopBubble() {
        // Does nothing before attachBubbleOverlay has created the adapter.
        if (widgetBubbleRecycler != null && widgetBubbleAdapter != null) {
            widgetBubbleAdapter.removeFirstBubble();
        }
    }

    /**
     * Registers touch movement
     *
     * @param view  - view with movement performed
     * @param event - touch event data
     */
    private void moveOverlay(final View view, final MotionEvent event) {
        // Raw coordinates are screen-relative rather than view-relative, so a drag gives the same
        // positions whichever button or the root received it.
        final int x_cord = (int) event.getRawX();
        final int y_cord = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The presenter gets fresh window positions and sizes on every press, before it
                // computes any drag from later move events.
                refreshOverlayModel();
                presenter.touchDownEvent(x_cord, y_cord);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The presenter decides from the up coordinates whether the gesture was a tap or a
                // drag; a click is dispatched only for a tap. Cancel and outside events are not
                // handled here.
                if (presenter.touchUpEvent(x_cord, y_cord)) performClick(view);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                presenter.touchMoveEvent(x_cord, y_cord);
                break;
            }
        }
    }

    /**
     * Performs click events for widget
     *
     * @param view - clicked view
     */
    private void performClick(View view) {
        // An id not listed here, such as the widget root's own id, does nothing.
        if (view.getId() == R.id.widgetBtn) {
            presenter.widgetClick();
        } else if (view.getId() == R.id.widgetCollapseButton) {
            presenter.widgetCollapseClick();
        } else if (view.getId() == R.id.drawingButton) {
            presenter.drawingBtnClick();
        } else if (view.getId() == R.id.cameraButton) {
            presenter.cameraBtnClick();
        } else if (view.getId() == R.id.backToAppButton) {
            presenter.backToAppClick();
        } else if (view.getId() == R.id.pauseButton) {
            presenter.pauseBtnClick();
        } else if (view.getId() == R.id.fileSendButton) {
            presenter.fileSendBtnClick();
        } else if (view.getId() == R.id.endSessionButton) {
            presenter.endSessionBtnClick();
        }
    }

    /**
     * Passes the current layout params and sizes of both overlays to the presenter
     */
    private void refreshOverlayModel() {
        final WindowManager.LayoutParams overlayModel = (WindowManager.LayoutParams) parentOverlay.getLayoutParams();
        final WindowManager.LayoutParams bubbleOverlayModel = (WindowManager.LayoutParams) bubbleOverlay.getLayoutParams();

        // Both the laid-out size and the measured size go to the presenter, for the widget and the
        // bubble window alike.
        presenter.instantiateWidget(
                overlayModel.x,
                overlayModel.y,
                parentOverlay.getWidth(),
                parentOverlay.getHeight(),
                parentOverlay.getMeasuredWidth(),
                parentOverlay.getMeasuredHeight());

        presenter.instantiateBubbleOverlay(
                bubbleOverlayModel.x,
                bubbleOverlayModel.y,
                bubbleOverlay.getWidth(),
                bubbleOverlay.getHeight(),
                bubbleOverlay.getMeasuredWidth(),
                bubbleOverlay.getMeasuredHeight()
        );
    }

    /**
     * Sets overlay to be non focusable
     */
    private void setWidgetNonFocusable() {
        final WindowManager.LayoutParams overlayModel = (WindowManager.LayoutParams) parentOverlay.getLayoutParams();
        // The flags are replaced as a whole rather than combined with earlier ones. The window
        // cannot take keyboard focus, so key input goes to the app below, and
        // FLAG_WATCH_OUTSIDE_TOUCH keeps ACTION_OUTSIDE events arriving.
        overlayModel.flags = 0
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        getWindowManager().updateViewLayout(parentOverlay, overlayModel);
    }

    /**
     * Makes the overlay focusable while letting touches outside it pass to the windows below
     */
    private void setWidgetNonTouch() {
        final WindowManager.LayoutParams overlayModel = (WindowManager.LayoutParams) parentOverlay.getLayoutParams();
        // With FLAG_NOT_FOCUSABLE left out the window can receive keyboard input for the chat
        // field, and FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows below.
        overlayModel.flags = 0
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        getWindowManager().updateViewLayout(parentOverlay, overlayModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyOverlayModel(MainOverlayModel model) {
        final WindowManager.LayoutParams overlayModel = (WindowManager.LayoutParams) parentOverlay.getLayoutParams();
        final WindowManager.LayoutParams bubbleOverlayModel = (WindowManager.LayoutParams) bubbleOverlay.getLayoutParams();

        // Both windows move in the same step, which keeps the bubbles placed relative to the
        // widget.
        if (model.needsPositionUpdate()) {
            overlayModel.x = model.getWidgetPosition().x;
            overlayModel.y = model.getWidgetPosition().y;
            bubbleOverlayModel.x = model.getBubbleOverlayPosition().x;
            bubbleOverlayModel.y = model.getBubbleOverlayPosition().y;
        }

        if (model.needsSizeUpdate()) {
            // The widget size is written only while the panel is expanded; a collapsed widget
            // keeps the WRAP_CONTENT set by closeWidget. The bubble size is always written.
            if (isWidgetOpened()) {
                overlayModel.width = model.getWidgetSize().x;
                overlayModel.height = model.getWidgetSize().y;
            }

            bubbleOverlayModel.width = model.getBubbleOverlaySize().x;
            bubbleOverlayModel.height = model.getBubbleOverlaySize().y;
        }

        if (model.needsRotationUpdate()) {
            final int rotation = model.getOverlayRotation();

            // Only exactly 90 degrees inverts the bubble items; 0, 180 or 270 leave them upright.
            if (rotation == 90) {
                widgetBubbleAdapter.setItemInverted(true);
            } else {
                widgetBubbleAdapter.setItemInverted(false);
            }

            parentOverlay.setAngle(rotation);
            bubbleOverlay.setAngle(rotation);
        }

        // Both layouts are pushed on every call, even when the model asks for no update.
        getWindowManager().updateViewLayout(parentOverlay, overlayModel);
        getWindowManager().updateViewLayout(bubbleOverlay, bubbleOverlayModel);

        // Tells the model its pending changes have been pushed to the windows.
        model.markApplied();
    }

    /**
     * Initializes {@link WidgetBubbleAdapter} and  {@link LinearLayoutManager}
     */
    @Override
    public void attachBubbleOverlay() {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root leaves the layout parameters to come from the WindowManager
        // parameters below.
        bubbleOverlay = (RotateLayout) inflater.inflate(R.layout.overlay_msg, null);

        widgetBubbleRecycler = bubbleOverlay.findViewById(R.id.bubbleRecycler);
        widgetBubbleAdapter = new WidgetBubbleAdapter();
        widgetBubbleRecycler.setAdapter(widgetBubbleAdapter);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(widgetBubbleRecycler.getContext());
        widgetBubbleRecycler.setLayoutManager(layoutManager);

        // Disable item animations.
        widgetBubbleRecycler.setItemAnimator(null);

        // default layout is invisible
        bubbleOverlay.setVisibility(View.GONE);

        // A non-focusable window never takes keyboard input from the app, and
        // FLAG_WATCH_OUTSIDE_TOUCH still reports outside taps.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getOverlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.START | Gravity.TOP;
        // Shifts the bubble window 48 dp from the left edge, converted to pixels by Utils.
        params.x = Utils.convertDpToPixel(48, context);

        getWindowManager().addView(bubbleOverlay, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attachOverlay(@NotNull Context context, SessionFeatures features) {
        // Base attach runs first, then the presenter gets the window size and session features,
        // and styling runs last; applyStyle needs the overlay and button views to exist by then.
        super.attachOverlay(context);
        presenter.attachOverlay(getWindowSize(), features);
        applyStyle(overlayStyle);
    }

    /**
     * Inflates the widget and adds it, hidden and non focusable, to the window
     */
    @Override
    public void attachWidgetOverlay() {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parentOverlay = (RotateLayout) inflater.inflate(R.layout.overlay_main, null);
        overlayExpanded = parentOverlay.findViewById(R.id.widgetExpanded);

        // Clipping is off so child views can draw outside the root's bounds.
        parentOverlay.setClipChildren(false);
        parentOverlay.setClipToPadding(false);

        parentOverlay.setVisibility(View.GONE);

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getOverlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.START | Gravity.TOP;
        // ADJUST_PAN lets the window pan when the soft keyboard covers the focused chat field.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

        getWindowManager().addView(parentOverlay, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearWidgetFocus() {
        // chatEditText stays null until enableChat. Clearing focus fires its focus listener, which
        // makes the window non-focusable again.
        if (chatEditText != null) {
            chatEditText.clearFocus();
        }
    }

    /**
     * Collapses the widget
     */
    @Override
    public void closeWidget() {
        if (!initialized) {
            AppLogger.logError("Overlay not ready");
            return;
        }
        // Reverses openWidget: the panel is hidden, the icon returns, and the window shrinks back
        // to its content size.
        overlayExpanded.setVisibility(View.GONE);
        widgetBtn.setVisibility(View.VISIBLE);
        parentOverlay.setBackgroundResource(R.drawable.overlay_main_bg);

        final WindowManager.LayoutParams overlayModel = (WindowManager.LayoutParams) parentOverlay.getLayoutParams();
        overlayModel.height = WindowManager.LayoutParams.WRAP_CONTENT;
        overlayModel.width = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindowManager().updateViewLayout(parentOverlay, overlayModel);
    }

    /**
     * Detaches view from window
     */
    @Override
    public void detachOverlay() {
        // Passing null removes every pending callback and message, stopping the bubble removal
        // chain and any pending synthetic tap.
        overlayHandler.removeCallbacksAndMessages(null);
        // Pairs with the subscribe call in enableChat and runs before the views are removed.
        SupportHelper.getInstance().unsubscribeChatRecycler(chatRecycler);
        removeFromWindow(parentOverlay);
        parentOverlay = null;
        removeFromWindow(bubbleOverlay);
        bubbleOverlay = null;
        // Cleared last so the guarded methods refuse to touch the views that were just removed.
        initialized = false;
    }

    @Override
    public void disableCamera() {
        // Hides the button's parent container, not just the icon, so its whole slot disappears.
        if (cameraBtn != null)
            ((View) cameraBtn.getParent()).setVisibility(View.GONE);
    }

    @Override
    public void disableChat() {
        if (!initialized) {
            AppLogger.logError("Overlay not ready");
            return;
        }

        // With the chat area gone the panel is the bottom edge, so all four corners are rounded;
        // enableChat rounds only the top two.
        final GradientDrawable widgetExpandedDrawable =
                (GradientDrawable) parentOverlay.findViewById(R.id.widgetPanel).getBackground();
        // Converts 18 dp to pixels for the current display, e.g. 54 px at a density of 3.0.
        float radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());
        widgetExpandedDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius,
                radius, radius, radius});

        parentOverlay.findViewById(R.id.chatRecyclerView).setVisibility(View.GONE);
        parentOverlay.findViewById(R.id.dividerView).setVisibility(View.GONE);
        parentOverlay.findViewById(R.id.chatLayout).setVisibility(View.GONE);
    }

    @Override
    public void disableFileTransfer() {
        if (null != fileSendBtn) {
            ((View) fileSendBtn.getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    public void disableSendChatMessageButton() {
        // Not guarded by initialized, so chatSendBtn must already exist from enableChat. Clearing
        // the filter drops the teal tint set by the enable method.
        chatSendBtn.setEnabled(false);
        chatSendBtn.setColorFilter(null);
    }

    /**
     * Dismisses the overlay bubbles
     */
    @Override
    public void dismissBubbleQueue() {
        // Bubbles are cleared only while the bubble window is shown. A running removal chain then
        // finds the list empty and stops.
        if (isViewShown(bubbleOverlay) && widgetBubbleAdapter != null) {
            widgetBubbleAdapter.clearBubbles();
        }
    }

    /**
     * Displays a new bubble with a text
     */
    @Override
    public void displayBubble(final String message) {
        // Goes through the presenter instead of adding the bubble to the adapter directly.
        presenter.displayNewMessage(message);
    }

    /**
     * Adds a bubble and, if the list was empty, hides the top bubble every {@code delay} ms
     * until {@link WidgetBubbleAdapter#isBubbleListEmpty()} is true
     */
    @Override
    public void displayBubbleAdded(String message, final long delay) {
        if (parentOverlay == null || bubbleOverlay == null) {
            Log.e(TAG, "Overlay not ready to show messages");
            return;
        }

        // Emptiness is checked before adding, so only the first bubble of a batch starts a timer.
        // For example, with a delay of 3000 and bubbles A, B and C added at 0 ms, the chain
        // removes A at 3000, B at 6000 and C at 9000, then stops at 12000.
        final boolean isEmpty = widgetBubbleAdapter.isBubbleListEmpty();
        widgetBubbleAdapter.addBubble(message);

        if (isEmpty) {
            overlayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!widgetBubbleAdapter.isBubbleListEmpty()) {
                        hideTopBubble();
                        // The runnable reposts itself after each removal, giving one bubble per
                        // delay.
                        overlayHandler.postDelayed(this, delay);
                    } else {
                        overlayHandler.removeCallbacks(this);
                    }
                }
            }, delay);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void enableCamera() {
        // Routes the camera button's touches to onTouch; it does nothing before
        // enableWidgetButtons binds the button.
        if (cameraBtn != null)
            cameraBtn.setOnTouchListener(this);
    }

    @Override
    public void enableChat() {
        if (!initialized) {
            AppLogger.logError("Overlay not ready");
            return;
        }

        final GradientDrawable widgetExpandedDrawable =
                (GradientDrawable) parentOverlay
                        .findViewById(R.id.widgetPanel)
                        .getBackground();

        float radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                18,
                context.getResources().getDisplayMetrics());

        // The radii are x and y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top corners are rounded and the bottom meets the chat area square.
        widgetExpandedDrawable.setCornerRadii(new float[]{
                radius,
                radius,
                radius,
                radius,
                0,
                0,
                0,
                0,
        });

        final View chatLayout = parentOverlay.findViewById(R.id.chatLayout);
        chatRecycler = parentOverlay.findViewById(R.id.chatRecyclerView);
        chatSendBtn = chatLayout.findViewById(R.id.chatSendBtn);
        chatEditText = chatLayout.findViewById(R.id.chatEditText);

        // change window flags while the edit text has focus, restore them when it loses it
        chatEditText.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus makes the window focusable, and 500 ms later a synthetic tap is dispatched to
            // the field; losing focus restores the non-focusable flags.
            if (hasFocus) {
                setWidgetNonTouch();
                overlayHandler.postDelayed(() -> fakeUserTouchEvent(v), 500);
            } else {
                setWidgetNonFocusable();
            }
        });
        chatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables sending, including text that is only whitespace.
                if (s.length() > 0) {
                    enableSendChatMessageButton();
                } else {
                    disableSendChatMessageButton();
                }
            }
        });
        // Sends the raw text and then clears the field; clearing fires afterTextChanged with
        // length 0, which disables the send button again.
        chatSendBtn.setOnClickListener(v -> {
            if (chatEditText != null) {
                final String chatMessage = chatEditText.getText().toString();
                presenter.onChatMessageSend(chatMessage);
                chatEditText.setText("");
            }
        });
        // Subscribes the chat list to SupportHelper; detachOverlay unsubscribes it.
        SupportHelper.getInstance().subscribeChatRecycler(chatRecycler);
        chatLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void enableFileTransfer() {
        if (null != fileSendBtn) {
            ((View) fileSendBtn.getParent()).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void enableSendChatMessageButton() {
        if (!initialized) {
            AppLogger.logError("Overlay not ready");
            return;
        }

        // Enabling applies a teal SRC_ATOP tint, which replaces the icon's colors; disabling
        // removes the tint.
        chatSendBtn.setEnabled(true);
        final int chatSendBtnEnableColor = ContextCompat.getColor(context, R.color.teal);
        chatSendBtn.setColorFilter(chatSendBtnEnableColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Add each button from layout and assign touch events
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void enableWidgetButtons() {
        // Each id must exist in overlay_main, since every bound view has a listener set on it
        // below without a null check.
        cameraBtn = parentOverlay.findViewById(R.id.cameraButton);
        drawBtn = parentOverlay.findViewById(R.id.drawingButton);
        backBtn = parentOverlay.findViewById(R.id.widgetCollapseButton);
        widgetBtn = parentOverlay.findViewById(R.id.widgetBtn);
        pauseBtn = parentOverlay.findViewById(R.id.pauseButton);
        fileSendBtn = parentOverlay.findViewById(R.id.fileSendButton);
        backToAppBtn = parentOverlay.findViewById(R.id.backToAppButton);
        endSessionBtn = parentOverlay.findViewById(R.id.endSessionButton);

        // The root gets the listener too, so the widget can be dragged from empty space;
        // performClick ignores the root's id.
        parentOverlay.setOnTouchListener(this);
        widgetBtn.setOnTouchListener(this);
        cameraBtn.setOnTouchListener(this);
        drawBtn.setOnTouchListener(this);
        backBtn.setOnTouchListener(this);
        pauseBtn.setOnTouchListener(this);
        fileSendBtn.setOnTouchListener(this);
        backToAppBtn.setOnTouchListener(this);
        endSessionBtn.setOnTouchListener(this);

        // Set only after every button is bound, because the guarded methods rely on them.
        initialized = true;
    }

    @Override
    public void hideOverlay() {
        // Only visibility changes; both windows stay attached to the WindowManager.
        if (parentOverlay != null)
            parentOverlay.setVisibility(View.GONE);
        if (bubbleOverlay != null)
            bubbleOverlay.setVisibility(View.GONE);
    }

    @Override
    public boolean isChatVisible() {
        // chatRecycler is assigned in enableChat, so before that this reports the chat list as not
        // shown.
        return isViewShown(chatRecycler);
    }

    @Override
    public boolean isOverlayAdded() {
        // True only while both windows are attached.
        return isAttached(parentOverlay) && isAttached(bubbleOverlay);
    }

    @Override
    public boolean isOverlayVisible() {
        return isViewShown(parentOverlay);
    }

    @Override
    public boolean isWidgetOpened() {
        return isViewShown(overlayExpanded);
    }

    @Override
    public void moveBubbleOverlayDown(int overlayHeight, int softKeyboardVisibleDiff) {
        if (bubbleOverlay == null || parentOverlay == null) return;

        final WindowManager.LayoutParams bubbleLayoutParams =
                (WindowManager.LayoutParams) bubbleOverlay.getLayoutParams();
        final WindowManager.LayoutParams widgetLayoutParams =
                (WindowManager.LayoutParams) parentOverlay.getLayoutParams();

        if (widgetBubbleRecycler == null || widgetBubbleRecycler.getChildCount() <= 0) return;

        int softKeyboardLockOffset =
                (overlayHeight - (bubbleOverlay.getHeight() - widgetBubbleRecycler.getChildAt(0).getHeight()))
                        - softKeyboardVisibleDiff;

        if (bubbleLayoutParams.y < softKeyboardLockOffset) {
            if (bubbleLayoutParams.y < widgetLayoutParams.y) {
                widgetBubbleRecycler.getChildAt(0).getHeight();
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The view's performClick runs for accessibility; the actual action comes from moveOverlay
        // and the presenter.
        view.performClick();
        moveOverlay(view, event);

        // ACTION_OUTSIDE arrives because the windows use FLAG_WATCH_OUTSIDE_TOUCH.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            presenter.eventOutsideTouch();
        }
        // Consuming every event, including the down, keeps the move and up events of the same
        // gesture coming to this listener.
        return true;
    }

    /**
     * Expands the widget
     */
    @Override
    public void openWidget(final boolean upright) {
        if (!initialized) {
            AppLogger.logError("Overlay not ready");
            return;
        }

        // The icon and the panel swap visibility; closeWidget swaps them back.
        widgetBtn.setVisibility(View.GONE);
        overlayExpanded.setVisibility(View.VISIBLE);

        final WindowManager.LayoutParams overlayModel = (WindowManager.LayoutParams) parentOverlay.getLayoutParams();
        // Upright means full width with wrapped height. Otherwise the height is half the
        // window. For example, a window 1920 px high gives 960 px.
        if (upright) {
            overlayModel.height = WindowManager.LayoutParams.WRAP_CONTENT;
            overlayModel.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            final Point screenParams = getWindowSize();

            overlayModel.height = screenParams.y / 2;
            overlayModel.width = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        getWindowManager().updateViewLayout(parentOverlay, overlayModel);
    }

    @Override
    public void remoteControlEnded() {
        if (!initialized) {
            AppLogger.logError("Overlay not ready for changing image");
            return;
        }
        // Restores the icon stored in the style; any color filter set by streamPaused stays on the
        // icon.
        widgetBtn.setImageBitmap(overlayStyle.getOverlayIcon());
    }

    @Override
    public void rotate(int rotation) {
        if (!initialized) {
            AppLogger.logError("Overlay not ready to rotate");
            return;
        }
        // Delegates the rotation to the presenter; the guard keeps it from running before the
        // buttons are bound.
        presenter.rotate(rotation);
    }

    public void setBackCallback(BackCallback callback) {
        presenter.setBackCallback(callback);
    }

    @Override
    public void setBubbleDisplayTime(long delay) {
        presenter.setBubbleDisplayTime(delay);
    }

    @Override
    public void setCameraEnabled(boolean set) {
        presenter.setCamEnabled(set);
    }

    public void setChangeCameraCallback(CameraChangeCallback callback) {
        presenter.setCameraChangeCallback(callback);
    }

    @Override
    public void setWidgetBackgroundColor(int color) {
        // The color is stored even when the overlay isn't ready, so attachOverlay's applyStyle
        // uses it later. The same holds for the foreground color and the image.
        overlayStyle.setOverlayBgColor(color);
        if (initialized) {
            applyStyle(overlayStyle);
        } else {
            AppLogger.logError("Overlay not ready for color changing");
        }
    }

    @Override
    public void setWidgetForegroundColor(int color) {
        overlayStyle.setOverlayFrgColor(color);
        if (initialized) {
            applyStyle(overlayStyle);
        } else {
            AppLogger.logError("Overlay not ready for color changing");
        }
    }

    @Override
    public void setWidgetImage(@NotNull Bitmap newImage) {
        overlayStyle.setOverlayIcon(newImage);
        if (initialized) {
            applyStyle(overlayStyle);
        } else {
            AppLogger.logError("Overlay not ready for changing image");
        }
    }

    public void showBackToAppIcon(boolean isShown) {
        if (backBtn != null) {
            ((View) backToAppBtn.getParent()).setVisibility(isShown ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showOverlay() {
        if (parentOverlay != null)
            parentOverlay.setVisibility(View.VISIBLE);
        if (bubbleOverlay != null)
            bubbleOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRemoteControl() {
        if (!initialized) {
            AppLogger.logError("Overlay not ready for changing image");
            return;
        }
        // Decodes the resource on every call; remoteControlEnded restores the style's icon.
        widgetBtn.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.remote_control));
    }

    @Override
    public void streamPaused() {
        if (!initialized) {
            AppLogger.logError("Overlay not ready");
            return;
        }

        // Shows the play icon and greys the widget icon and panel with MULTIPLY; for example, a
        // white pixel multiplied by Color.GRAY becomes gray.
        final Drawable playResume = context.getResources().getDrawable(R.drawable.ic_play);
        pauseBtn.setImageDrawable(playResume);

        widgetBtn.setColorFilter(new PorterDuffColorFilter(
                Color.GRAY,
                PorterDuff.Mode.MULTIPLY));

        // Change overlay foreground color
        final GradientDrawable widgetExpandedDrawable = (GradientDrawable) parentOverlay.findViewById(R.id.widgetPanel).getBackground();
        widgetExpandedDrawable.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY));
    }

    @Override
    public void streamResumed() {
        if (!initialized) {
            AppLogger.logError("Overlay not ready");
            return;
        }

        // Reverses streamPaused: the pause icon returns and both filters are removed, so the
        // panel's own foreground color shows again.
        final Drawable pausePause = context.getResources().getDrawable(R.drawable.ic_pause);
        pauseBtn.setImageDrawable(pausePause);
        widgetBtn.setColorFilter(null);

        // Change overlay foreground color
        final GradientDrawable widgetExpandedDrawable =
                (GradientDrawable) parentOverlay.findViewById(R.id.widgetPanel).getBackground();
        widgetExpandedDrawable.setColorFilter(null);
    }

    public void switchToCamStyle(boolean showChangeCamIcon) {
        // Does nothing when the camera is disabled. The presenter's camera-style flag makes later
        // applyStyle calls choose the same icons.
        if (!presenter.isCamEnabled()) return;

        presenter.setCamStyle(true);

        // Without the switch-camera icon, the camera button's whole container is hidden.
        if (showChangeCamIcon) {
            cameraBtn.setImageDrawable(changeColorFilter(R.drawable.ic_change_cam));
        } else {
            ((View) cameraBtn.getParent()).setVisibility(View.GONE);
        }

        // The back arrow's container is shown only in camera style; switchToDefaultStyle hides it.
        backBtn.setImageDrawable(changeColorFilter(R.drawable.ic_arrow_back_white));
        ((View) backBtn.getParent()).setVisibility(View.VISIBLE);
    }

    public void switchToDefaultStyle() {
        // Returns the camera button to the plain icon and its container to visible, and hides the
        // back arrow, undoing switchToCamStyle.
        if (!presenter.isCamEnabled()) return;

        presenter.setCamStyle(false);
        cameraBtn.setImageDrawable(changeColorFilter(R.drawable.ic_camera));
        ((View) cameraBtn.getParent()).setVisibility(View.VISIBLE);
        ((View) backBtn.getParent()).setVisibility(View.GONE);
    }
}
