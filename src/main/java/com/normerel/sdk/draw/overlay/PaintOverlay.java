/*
 * A singleton drawing toolbar that is added into a DrawActivity's content view and turns taps into
 * DrawOverlayPresenter calls. inflateOverlay builds the views and routes every touch, whether on
 * the container, a button or a picker swatch, through the inherited handleTouch. handleTouch drags
 * the toolbar vertically and reports short taps to onButtonClick, which picks a presenter method
 * from the tapped view's id or its parent's id. The presenter calls back through the
 * DrawOverlayView methods to grey out undo and redo, show or hide the pickers and tint the eraser.
 * setContext, createOverlay and setDrawViewInterface must all run before the first tap, because
 * onButtonClick dereferences the presenter.
 */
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.normerel.sdk.R;
import com.normerel.sdk.draw.model.Size;
import com.normerel.sdk.draw.overlay.parentOverlay.ParentOverlay;
import com.normerel.sdk.presentation.ui.presenter.draw.overlay.DrawOverlayListener;
import com.normerel.sdk.presentation.ui.presenter.draw.overlay.DrawOverlayPresenter;
import com.normerel.sdk.presentation.ui.presenter.draw.overlay.DrawOverlayView;
import com.normerel.sdk.presentation.ui.view.draw.DrawActivity;

/**
 * Drawing toolbar added into a DrawActivity's content view. All touches go through handleTouch, so
 * the toolbar drags vertically and short taps reach onButtonClick, which hands them to the
 * DrawOverlayPresenter.
 */
@SuppressLint("ClickableViewAccessibility")
public class PaintOverlay extends ParentOverlay implements DrawOverlayView {

    /**
     * Holder's instance is built the first time sharedManager touches Holder, so every caller
     * shares the one toolbar and its view fields.
     */
    private static class Holder {
        @SuppressLint("StaticFieldLeak")
        static final PaintOverlay instance = new PaintOverlay();
    }

    public static PaintOverlay sharedManager() {
        return PaintOverlay.Holder.instance;
    }

    /**
     * Stays null until setDrawViewInterface runs.
     */
    private DrawOverlayPresenter presenter;

    private ImageView colorChangeBtn;
    private ImageView lineChangeBtn;
    private ImageView eraseBtn;
    private ImageView closeBtn;
    private ImageView redoBtn;
    private ImageView undoBtn;

    private ViewGroup colorPicker;
    private ViewGroup linePicker;


    @SuppressLint("InflateParams")
    @Override
    protected void inflateOverlay() {
        // Only a DrawActivity context gets a toolbar; with any other context nothing is inflated
        // and every view field stays null.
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

        // The toolbar opens with undo and redo disabled and greyed, until the presenter reports
        // history to step through.
        undoEnabled(false);
        redoEnabled(false);

        // Both picker buttons start with the same filter that hidePropertyPart restores, so the
        // opening state matches the closed-picker state.
        int color = Color.parseColor("#ffffff");
        colorChangeBtn.setColorFilter(color);
        lineChangeBtn.setColorFilter(color);

        colorPicker = overlayView.findViewById(R.id.colorPicker);
        linePicker = overlayView.findViewById(R.id.linePicker);

        // Init the screen size.
        Point p = new Point();
        WindowManager w = windowManager;
        w.getDefaultDisplay().getSize(p);
        screenSize = new Size(p.x, p.y);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        // The FrameLayout params take only this width, height and gravity, placing the toolbar in
        // the top end corner. Because the view then holds FrameLayout.LayoutParams, handleTouch
        // moves it by topMargin.
        params.gravity = Gravity.TOP | Gravity.END;

        ((Activity) context).addContentView(overlayView,
                new FrameLayout.LayoutParams(params.width, params.height, params.gravity));

        // With clipping off, children drawn outside the toolbar's bounds stay visible instead of
        // being cut off.
        overlayView.setClipChildren(false);
        overlayView.setClipToPadding(false);

        // Touches on the container itself also drag the toolbar.
        overlayView.setOnTouchListener((View v, MotionEvent event) -> {
            handleTouch(v, event);
            return true;
        });

        // A single listener serves all six buttons. It returns true, so the event is consumed and
        // the buttons' own click handling never runs; handleTouch alone decides between a drag and
        // a tap.
        View.OnTouchListener listener = (View v, MotionEvent event) -> {
            handleTouch(v, event);
            return true;
        };

        undoBtn.setOnTouchListener(listener);
        redoBtn.setOnTouchListener(listener);
        colorChangeBtn.setOnTouchListener(listener);
        lineChangeBtn.setOnTouchListener(listener);
        closeBtn.setOnTouchListener(listener);
        eraseBtn.setOnTouchListener(listener);

        // Swatches get the same handler, so a tap on one arrives at onButtonClick's fallback
        // branch with a picker as its parent.
        addColorOnTouch();
        addLineOnTouch();
    }

    @Override
    public void undoEnabled(boolean enabled) {
        // Enabling clears the tint. Disabling both blocks input and greys the icon, so the look
        // and the state change together.
        if (enabled) {
            undoBtn.setEnabled(true);
            undoBtn.setColorFilter(null);
        } else {
            undoBtn.setEnabled(false);
            int color = context.getResources().getColor(R.color.darkGrey);
            undoBtn.setColorFilter(color);
        }
    }

    @Override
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
        // This needs the view to still be attached, since its parent is cast and used directly.
        if (context != null && overlayView != null) {
            ViewGroup parent = (ViewGroup) overlayView.getParent();
            parent.removeView(overlayView);
            // Nulling overlayView stops any running bounce timer or animator, because each step
            // checks it first.
            overlayView = null;
        }
    }

    /**
     * Builds the presenter that turns the toolbar's taps into listener events, so set it before
     * touches arrive.
     */
    public void setDrawViewInterface(DrawOverlayListener pListener) {
        presenter = new DrawOverlayPresenter(this, pListener);
    }

    /**
     * This only covers children present at inflate time; swatches added later get no handler.
     */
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
     * Resets both buttons to their opening filter and hides both pickers, whichever one was open.
     */
    @Override
    public void hidePropertyPart() {
        int blackColor = Color.parseColor("#ffffff");
        colorChangeBtn.setColorFilter(blackColor);
        lineChangeBtn.setColorFilter(blackColor);
        colorPicker.setVisibility(View.GONE);
        linePicker.setVisibility(View.GONE);
    }

    /**
     * Only the colour button is highlighted here, and the line picker's state is left untouched.
     */
    @Override
    public void showColorPicker() {
        int color = Color.parseColor("#23C1A6");
        colorChangeBtn.setColorFilter(color);
        colorPicker.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLineSizePicker() {
        int color = Color.parseColor("#23C1A6");
        lineChangeBtn.setColorFilter(color);
        linePicker.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEraserEnabled(boolean eraserEnabled) {
        // MULTIPLY blends the orange with the icon's pixels, while a null filter restores the
        // plain icon.
        int color = context.getResources().getColor(R.color.orange);
        if (eraserEnabled) {
            eraseBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        } else {
            eraseBtn.setColorFilter(null);
        }
    }

    /**
     * The toolbar is placed at the end edge and drags only vertically (ParentOverlay), so there is
     * no horizontal move to snap back.
     */
    @Override
    public void moveToEdge(int xCoordinate, boolean isOffScreenFromRight) {
    }

    /**
     * handleTouch calls this on a release whose vertical travel stayed under the tap threshold,
     * passing the view that received the touch.
     */
    @Override
    protected void onButtonClick(View v) {

        int swatchColor;

        if (v.getId() == R.id.closeButton) {
            presenter.onBackPress();
        } else if (v.getId() == R.id.colorButton) {
            // A second tap on the colour button while its picker shows goes to onPickerViewClick
            // rather than asking to open it again; the size button below works the same way.
            if (colorPicker.getVisibility() != View.GONE) {
                presenter.onPickerViewClick();
            } else {
                presenter.onColorBtn();
            }
        } else if (v.getId() == R.id.paintSizeButton) {
            if (linePicker.getVisibility() != View.GONE) {
                presenter.onPickerViewClick();
            } else {
                presenter.onPaintSizeBtn();
            }
        } else if (v.getId() == R.id.eraseButton) {
            presenter.onEraseBtn();
        } else if (v.getId() == R.id.undoButton) {
            presenter.onUndoBtn();
        } else if (v.getId() == R.id.redoButton) {
            presenter.onRedoBtn();
        } else {
            // Any other id is treated as a swatch, identified by its parent's id. A view whose
            // parent is neither picker falls through with no call.
            if (v.getParent() instanceof View) {
                if (((View) v.getParent()).getId() == R.id.colorPicker) {

                    // onPickerViewClick runs before the value change for both pickers.
                    presenter.onPickerViewClick();

                    if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
                        // The colour is the default of the first child's background tint, or 0
                        // when that child has no tint list.
                        swatchColor = 0;
                        ColorStateList cs = ((ViewGroup) v).getChildAt(0).getBackgroundTintList();
                        if (cs != null) {
                            swatchColor = cs.getDefaultColor();
                        }
                        presenter.onPickerColorChange(swatchColor);
                    }
                } else if (((View) v.getParent()).getId() == R.id.linePicker) {

                    presenter.onPickerViewClick();

                    if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
                        // The stroke width is the first child's measured pixel width, so a swatch
                        // dot laid out 12 px wide sets a width of 12.
                        int paintWidth = ((ViewGroup) v).getChildAt(0).getWidth();
                        presenter.onStrokeWidthChanged(paintWidth);
                    }
                }
            }
        }
    }
}
