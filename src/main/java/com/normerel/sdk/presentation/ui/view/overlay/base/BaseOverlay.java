/*
 * Draws nothing itself; it tracks display geometry for subclasses that add overlay windows,
 * keeping window size, orientation, overlay type and screen origin in a shared presenter.
 * attachOverlay must run first, since it stores the context that every other call reads. It pushes
 * the current size and orientation, then adds an invisible anchor window whose on-screen position
 * is measured after layout and reported as the coordinates start. An orientation sensor listener
 * then repeats the size and position updates on each change until detachOverlay removes the anchor
 * and stops the listener.
 */
package com.normerel.sdk.presentation.ui.view.overlay.base;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.normerel.sdk.presentation.ui.presenter.overlay.base.BaseOverlayPresenter;
import com.normerel.sdk.presentation.ui.presenter.overlay.base.OverlayView;

import org.jetbrains.annotations.NotNull;

public abstract class BaseOverlay implements OverlayView {
  protected Context context;
  private OrientationEventListener orientationEventListener;
  private View coordinatesStartView;
  private ViewTreeObserver.OnGlobalLayoutListener coordinatesStartListener;
  /**
   * Holds the shared geometry state; subclasses read size, origin and overlay type back from it
   * through the protected getters.
   */
  private BaseOverlayPresenter presenter = new BaseOverlayPresenter();

  protected BaseOverlay() {

  }

  private void attachCoordinatesStartView(Context context) {
    coordinatesStartView = new View(context);
    // A zero-size window that takes no touch or focus, placed at TOP|START with the same overlay
    // type, so its measured location shows where such overlay windows begin on screen.
    final WindowManager.LayoutParams coordsParams =
        new WindowManager.LayoutParams(0, 0, presenter.getOverlayType(),
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT);
    coordsParams.gravity = Gravity.TOP | Gravity.START;
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    windowManager.addView(coordinatesStartView, coordsParams);
    // Called only after addView, so the anchor has a view tree whose next layout pass can report
    // its position.
    updateCoordinatesStart();
  }

  private void detachCoordinatesStartView() {
    removeFromWindow(coordinatesStartView);
    coordinatesStartView = null;
    // Clearing the pending-listener field lets a later attach queue a new measurement past the
    // guard in updateCoordinatesStart.
    coordinatesStartListener = null;
  }

  private void disableOrientationEventListener() {
    if (orientationEventListener != null) {
      orientationEventListener.disable();
      orientationEventListener = null;
    }
  }

  private void enableOrientationEventListener() {
    if (orientationEventListener != null) {
      // Any earlier listener is disabled first, so at most one sensor listener is active.
      disableOrientationEventListener();
    }
    orientationEventListener =
        new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
          @Override
          public void onOrientationChanged(int orientation) {
            // Runs on every sensor reading, not only on rotation; the guard in
            // updateCoordinatesStart keeps these calls from stacking layout listeners.
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            updateWindowSize(windowManager);
            updateCoordinatesStart();
            presenter.onOrientationChanged(orientation);
          }
        };
    // On devices without an orientation sensor, the listener is created but never enabled, so size
    // and origin are set only once at attach.
    if (orientationEventListener.canDetectOrientation()) {
      orientationEventListener.enable();
    }
  }

  private void setDisplayMetrics(WindowManager wm) {
    updateWindowSize(wm);
    Display display = wm.getDefaultDisplay();
    // Seeds the presenter with the display's current rotation value before any sensor event
    // arrives.
    presenter.onOrientationChanged(display.getOrientation());
  }

  /**
   * getLocationOnScreen gives meaningful values only after layout. The listener removes itself, and
   * at most one listener is pending at a time.
   */
  private void updateCoordinatesStart() {
    if (coordinatesStartListener != null) {
      return;
    }
    coordinatesStartListener = new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            coordinatesStartView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            // The field is cleared only if it still refers to this listener, because detach may
            // already have reset it.
            if (coordinatesStartListener == this) {
              coordinatesStartListener = null;
            }
            final int[] coordinatesStartOnScreen = new int[2];
            coordinatesStartView.getLocationOnScreen(coordinatesStartOnScreen);
            int coordX = coordinatesStartOnScreen[0];
            int coordY = coordinatesStartOnScreen[1];
            presenter.onCoordinatesStartUpdate(coordX, coordY);
          }
        };
    coordinatesStartView.getViewTreeObserver()
        .addOnGlobalLayoutListener(coordinatesStartListener);
  }

  private void updateWindowSize(WindowManager wm) {
    Point size = new Point();
    // getSize fills x with the width and y with the height of the default display.
    wm.getDefaultDisplay().getSize(size);
    presenter.onWindowSizeUpdate(size.x, size.y);
  }

  @Override
  public void attachOverlay(@NotNull Context context) {
    this.context = context;
    setDisplayMetrics(getWindowManager());
    attachCoordinatesStartView(context);
    enableOrientationEventListener();
  }

  protected Point getWindowSize() {
    return presenter.getWindowSize();
  }

  @Override
  public void detachOverlay() {
    detachCoordinatesStartView();
    disableOrientationEventListener();
  }

  @Override
  public int getStatusBarHeight() {
    // Uses a fixed 25 dp estimate rather than a measured bar; for example, a density of 2.625
    // gives 25 × 2.625 = 65.625, which rounds up to 66 px.
    float STATUS_BAR_HEIGHT_DP = 25;
    final float scale = context.getResources().getDisplayMetrics().density;
    return (int) Math.ceil(STATUS_BAR_HEIGHT_DP * scale);
  }

  protected boolean isViewShown(View view) {
    // A view counts as shown only if it and its ancestors are visible and it still has a parent.
    return view != null && view.isShown() && isAttached(view);
  }

  /**
   * Accepts null as a no-op; it needs the context stored by attachOverlay.
   */
  protected void removeFromWindow(View view) {
    if (view != null) {
      WindowManager windowManager =
          (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      windowManager.removeView(view);
    }
  }

  protected boolean isAttached(View view) {
    return view != null && view.getParent() != null;
  }

  protected int getOverlayType() {
    return presenter.getOverlayType();
  }

  protected Point getCoordinatesStart() {
    return presenter.getCoordinatesStart();
  }

  protected WindowManager getWindowManager() {
    return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
  }
}
