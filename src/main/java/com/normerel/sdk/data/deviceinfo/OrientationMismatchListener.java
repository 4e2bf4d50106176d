/*
 * Watches the physical device orientation from the orientation sensor and compares it with the
 * screen orientation supplied by setScreenOrientation. A reading within 20 degrees of 0/360, 90 or
 * 270 maps to portrait with rotation 0, landscape with 90, or landscape with 270. Other readings,
 * including ORIENTATION_UNKNOWN (-1), are ignored. A mismatch reports the expected rotation and a
 * match calls onOrientationMatch, and readings arrive only while an event listener is attached.
 */
package com.normerel.sdk.data.deviceinfo;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

import androidx.annotation.Nullable;

public class OrientationMismatchListener extends OrientationEventListener {

  private final int ORIENTATION_THRESHOLD = 20;
  private int screenOrientation = -1;
  /**
   * Holds the last reported rotation and is never reset here. Because it starts at -1, the first
   * valid reading always counts as a mismatch. Example: a portrait screen and a reading of 5
   * report rotation 0.
   */
  private int frameRotation = -1;

  @Nullable
  private OrientationMismatchEvent eventListener;

  public interface OrientationMismatchEvent {
    void onOrientationMatch();
    void onOrientationMismatch(int orientation);
  }

  OrientationMismatchListener(Context context) {
    super(context);
  }

  void setEventListener(@Nullable OrientationMismatchEvent eventListener) {
    // The sensor is enabled only if it can detect orientation; otherwise the listener is dropped
    // and nothing is reported. Detaching first sends a final onOrientationMatch so the owner can
    // clear its rotation.
    if (eventListener != null) {
      if (canDetectOrientation()) {
        this.eventListener = eventListener;
        enable();
      }
    } else {
      if (this.eventListener != null) {
        this.eventListener.onOrientationMatch();
      }
      this.eventListener = null;
      disable();
    }
  }

  @Override
  public void onOrientationChanged(int orientation) {
    handleOrientation(orientation);
  }

  void setScreenOrientation(int screenOrientation) {
    this.screenOrientation = screenOrientation;
  }

  // Compares the physical device orientation with the screen orientation and last reported frame rotation
  private void handleOrientation(int orientation) {
    int expectedScreenOrientation;
    int expectedFrameRotation;
    if (isPortrait(orientation)) {
      expectedScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
      expectedFrameRotation = 0;
    } else if (isLandscapeRight(orientation)) {
      expectedScreenOrientation = Configuration.ORIENTATION_LANDSCAPE;
      expectedFrameRotation = 90;
    } else if (isLandscapeLeft(orientation)) {
      expectedScreenOrientation = Configuration.ORIENTATION_LANDSCAPE;
      expectedFrameRotation = 270;
    } else return;
    boolean isScreenOrientationMismatch = screenOrientation != expectedScreenOrientation;
    boolean isFrameOrientationMismatch = frameRotation != expectedFrameRotation;
    // Example: with a landscape screen and a reading of 85, the expected rotation is 90. If
    // frameRotation was 270, it becomes 90 and onOrientationMismatch(90) fires. While the screen
    // stays portrait, every landscape reading keeps firing a mismatch.
    if (isScreenOrientationMismatch || isFrameOrientationMismatch) {
      frameRotation = expectedFrameRotation;
      if (eventListener != null) {
        eventListener.onOrientationMismatch(frameRotation);
      }
    } else {
      if (eventListener != null) {
        eventListener.onOrientationMatch();
      }
    }
  }

  private boolean isLandscapeLeft(int orientation) {
    return ((orientation >= 270 - ORIENTATION_THRESHOLD)
        && (orientation <= 270 + ORIENTATION_THRESHOLD));
  }

  private boolean isLandscapeRight(int orientation) {
    return ((orientation >= (90 - ORIENTATION_THRESHOLD))
        && (orientation <= 90 + ORIENTATION_THRESHOLD));
  }

  private boolean isPortrait(int orientation) {
    return (orientation >= 360 - ORIENTATION_THRESHOLD
        && orientation <= 360
        || (orientation >= 0 && (orientation <= ORIENTATION_THRESHOLD)));
  }
}
