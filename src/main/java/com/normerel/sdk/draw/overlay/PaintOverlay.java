package com.normerel.sdk.draw.overlay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.normerel.sdk.R;
import com.normerel.sdk.draw.DrawActivity;
import com.normerel.sdk.draw.PaintOverlayListener;
import com.normerel.sdk.draw.model.Size;
import com.normerel.sdk.draw.overlay.parentOverlay.ParentOverlay;

/**
 * Drawing toolbar added into a DrawActivity's content view. All touches go through handleTouch, so
 * the toolbar drags vertically and short taps reach onButtonClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class PaintOverlay extends ParentOverlay {

    // Double click timeout in ms which is used to enable/disable the erase mode.
    private final int DOUBLE_CLICK_TIMEOUT = 500;

    /**
     * Built on the first sharedManager call; the one instance lives as long as the class and keeps
     * the last context set.
     */
    private static class Holder {
        @SuppressLint("StaticFieldLeak")
        static final PaintOverlay instance = new PaintOverlay();
    }

    public static PaintOverlay sharedManager() {
        return PaintOverlay.Holder.instance;
    }

    private PaintOverlayListener mOverlayListener;

    private ImageView colorChangeBtn;
    private ImageView lineChangeBtn;
    private ImageView eraseBtn;
    private ImageView closeBtn;
    private ImageView redoBtn;
    private ImageView undoBtn;

    private ViewGroup colorPicker;
    private ViewGroup linePicker;

    private boolean eraserEnabled = false;
    /**
     * Starts at 0, so the first erase click always falls outside the double-click window.
     */
    private long startTime;


    @SuppressLint("InflateParams")
    @Override
    protected void inflateOverlay() {
        // The Activity cast below relies on this check; after an early return the button fields
        // stay null.
        if (!(context instanceof DrawActivity)) {
            return;
        }

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        overlayView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overlay_paint, null);

        colorChangeBtn = overlayView.findViewById(R.id.colorButton);
        lineChangeBtn = overlayView.findViewById(R.id.paintSizeButton);
        eraseBtn = overlayView.findViewById(R.id.eraseButton);
        closeBtn = overlayView.findViewById(R.id.closeButton);
        undoBtn = overlayView.findViewById(R.id.undoButton);
        redoBtn = overlayView.findViewById(R.id.redoButton);

        undoEnabled(false);
        redoEnabled(false);

        int color = Color.parseColor("#ffffff");
        colorChangeBtn.setColorFilter(color);
        lineChangeBtn.setColorFilter(color);

        colorPicker = overlayView.findViewById(R.id.colorPicker);
        linePicker = overlayView.findViewById(R.id.linePicker);

        // Init the screen size.
        Point p = new Point();
        // Read once here; ParentOverlay uses it for drag bounds and snap targets.
        WindowManager w = windowManager;
        w.getDefaultDisplay().getSize(p);
        screenSize = new Size(p.x, p.y);

        // handleTouch picks margin moves or window moves from the layout params type the view ends
        // up with.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.END;

        ((Activity) context).addContentView(overlayView, params);

        overlayView.setClipChildren(false);
        overlayView.setClipToPadding(false);

        // Returning true consumes ACTION_DOWN; otherwise the MOVE and UP events needed for drag
        // and tap never arrive.
        overlayView.setOnTouchListener((View v, MotionEvent event) -> {
            handleTouch(v, event);
            return true;
        });

        View.OnTouchListener listener = (View v, MotionEvent event) -> {
            handleTouch(v, event);
            return true;
        };

        // Touch listeners rather than click listeners, so a drag starting on a button still moves
        // the toolbar.
        undoBtn.setOnTouchListener(listener);
        redoBtn.setOnTouchListener(listener);
        colorChangeBtn.setOnTouchListener(listener);
        lineChangeBtn.setOnTouchListener(listener);
        closeBtn.setOnTouchListener(listener);
        eraseBtn.setOnTouchListener(listener);

        addColorOnTouch();
        addLineOnTouch();
    }

    /**
     * A disabled view skips its touch listener, so a disabled button neither clicks nor drags; a
     * null filter restores the icon.
     */
    public void undoEnabled(boolean enabled) {
        if (enabled) {
            undoBtn.setEnabled(true);
            undoBtn.setColorFilter(null);
        } else {
            undoBtn.setEnabled(false);
            int color = context.getResources().getColor(R.color.darkGrey);
            undoBtn.setColorFilter(color);
        }
    }

    public void redoEnabled(boolean enabled) {
        if (enabled) {
            redoBtn.setEnabled(true);
            redoBtn.setColorFilter(null);
        } else {
            redoBtn.setEnabled(false);
            int color = context.getResources().getColor(R.color.darkGrey);
            redoBtn.setColorFilter(color);
        }
    }

    @Override
    public void remove() {
        // A repeated call does nothing because overlayView is cleared.
        if (context != null && overlayView != null) {
            ViewGroup parent = (ViewGroup) overlayView.getParent();
            parent.removeView(overlayView);
            overlayView = null;
        }
    }

    /**
     * Erase toggling and swatch picks call this listener without a null check, so set it before
     * touches arrive.
     */
    public void setDrawViewInterface(PaintOverlayListener pListener) {
        mOverlayListener = pListener;
    }

    private void addColorOnTouch() {
        for (int i = 0; i < colorPicker.getChildCount(); i++) {
            colorPicker.getChildAt(i).setOnTouchListener((View v, MotionEvent event) -> {
                handleTouch(v, event);
                return true;
            });
        }
    }

    private void addLineOnTouch() {
        for (int i = 0; i < linePicker.getChildCount(); i++) {
            linePicker.getChildAt(i).setOnTouchListener((View v, MotionEvent event) -> {
                handleTouch(v, event);
                return true;
            });
        }
    }

    /**
     * Resets both button tints and closes both pickers, so at most one picker is open.
     */
    private void hidePropertyPart() {
        int blackColor = Color.parseColor("#ffffff");
        colorChangeBtn.setColorFilter(blackColor);
        lineChangeBtn.setColorFilter(blackColor);
        colorPicker.setVisibility(View.GONE);
        linePicker.setVisibility(View.GONE);
    }

    @Override
    protected void onButtonClick(View v) {

        long currTime;
        int swatchColor;

        // Ids not matched here are treated as swatches and told apart by their parent's id.
        if (v.getId() == R.id.closeButton) {
            if (mOverlayListener != null) {
                mOverlayListener.onBackPress();
            }
        } else if (v.getId() == R.id.colorButton) {
            if (colorPicker.getVisibility() != View.GONE) {
                hidePropertyPart();
            } else {
                if (colorPicker.getVisibility() == View.GONE) {
                    linePicker.setVisibility(View.GONE);
                    int color = Color.parseColor("#23C1A6");
                    colorChangeBtn.setColorFilter(color);
                    colorPicker.setVisibility(View.VISIBLE);
                }
            }
        } else if (v.getId() == R.id.paintSizeButton) {
            if (linePicker.getVisibility() != View.GONE) {
                hidePropertyPart();
            } else {
                colorPicker.setVisibility(View.GONE);
                int color = Color.parseColor("#23C1A6");
                lineChangeBtn.setColorFilter(color);
                linePicker.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.eraseButton) {
            currTime = System.currentTimeMillis();

            // A click after more than DOUBLE_CLICK_TIMEOUT ms toggles the eraser mode.
            // A second click within DOUBLE_CLICK_TIMEOUT clears the canvas and disables the eraser mode.
            if ((currTime - startTime) > DOUBLE_CLICK_TIMEOUT) {
                // Only a toggling click moves the window start: toggle at 1000 ms, then clicks at
                // 1300 and 1450 both clear, and one at 1600 toggles again.
                startTime = currTime;
                eraserEnabled = !eraserEnabled;
                mOverlayListener.onEraserEnabled(eraserEnabled);

                // No eraser button found. Exit.
                if (eraseBtn == null) {
                    return;
                }

                int color = v.getContext().getResources().getColor(R.color.orange);
                if (eraserEnabled) {
                    eraseBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                } else {
                    eraseBtn.setColorFilter(null);
                }
            } else {
                if (mOverlayListener != null) {
                    mOverlayListener.onErase();
                }
                // Clearing leaves eraser mode without calling onEraserEnabled.
                eraserEnabled = false;
                if (eraseBtn != null) {
                    eraseBtn.setColorFilter(null);
                }
            }
        } else if (v.getId() == R.id.undoButton) {
            if (mOverlayListener != null) {
                mOverlayListener.onUndo();
            }
        } else if (v.getId() == R.id.redoButton) {
            if (mOverlayListener != null) {
                mOverlayListener.onRedo();
            }
        } else {
            if (v.getParent() instanceof View) {
                if (((View) v.getParent()).getId() == R.id.colorPicker) {

                    hidePropertyPart();

                    // A swatch is a ViewGroup whose first child holds its colour as a background
                    // tint; no tint sends 0, fully transparent. Picking also exits eraser mode.
                    if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
                        eraserEnabled = false;
                        mOverlayListener.onEraserEnabled(eraserEnabled);
                        eraseBtn.setColorFilter(null);
                        swatchColor = 0;
                        ColorStateList cs = ((ViewGroup) v).getChildAt(0).getBackgroundTintList();
                        if (cs != null) {
                            swatchColor = cs.getDefaultColor();
                        }
                        mOverlayListener.onColorChange(swatchColor);
                    }
                } else if (((View) v.getParent()).getId() == R.id.linePicker) {

                    hidePropertyPart();

                    if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
                        // Stroke width is the first child's width in pixels.
                        int paintWidth = ((ViewGroup) v).getChildAt(0).getWidth();
                        mOverlayListener.onStrokeWidthChanged(paintWidth);
                    }
                }
            }
        }
    }
}
