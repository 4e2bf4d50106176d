/*
 * Captures the app's shown windows into one bitmap and streams it as frames from a background
 * loop. startCaptureTiles stores the config and callbacks, then starts a thread whose doCapture
 * loop either sends the set streaming image or builds a FrameData through makeScreenShot, scales
 * it with scaleFrame and hands it to the tiles callback. Window roots are read from the window
 * manager by reflection and shifted so the top-left window sits at the origin. A
 * TYPE_BASE_APPLICATION window is moved before a TYPE_APPLICATION window sharing its token, and
 * all roots are then drawn on the UI thread while the bounds of the views in viewsToHide are
 * recorded. When that path fails, or a single view to capture is set, that view's drawing cache is
 * used instead, and pauseCapture, resumeCapture and stopCapture steer the loop through a volatile
 * flag and a thread interrupt.
 */
package com.normerel.sdk.data.capture.tiles.root;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.normerel.sdk.context.SupportHelperInternal;
import com.normerel.sdk.data.capture.ScreenShotCallback;
import com.normerel.sdk.data.capture.tiles.SupportTileCapturer;
import com.normerel.sdk.domain.callback.capture.CapturerProviderListener;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallback;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class RootViewTileCapturer implements SupportTileCapturer {
    private final String TAG = RootViewTileCapturer.class.getSimpleName();
    /**
     * Weak references, so listing a view here does not keep it alive; the order of this list
     * decides which slot of the FrameData bounds array each view's bounds land in.
     */
    private List<WeakReference<View>> viewsToHide;
    /**
     * When set, makeScreenShot captures only this view's drawing cache instead of all windows;
     * volatile because it is read on the capture thread.
     */
    private volatile View viewToCapture;
    /**
     * When non-null, doCapture sends this bitmap as it is, unscaled, in place of a screen capture.
     */
    private volatile Bitmap imageToStream;
    private SurfaceView surfaceView;
    private Thread captureThread;
    private ScreenConfig screenConfig;
    private CapturerProviderListener captureCallback;
    private TilesCapturerCallback tilesCallback;
    /**
     * Starts true, so frames flow as soon as the thread starts; pausing only skips the capture
     * work, and the loop keeps sleeping.
     */
    private volatile boolean captureRunning = true;

    public RootViewTileCapturer(List<WeakReference<View>> viewsToHide) {
        this.viewsToHide = viewsToHide;
    }

    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * Runs on captureThread until interrupted. Any Throwable from a single frame is printed and
     * the loop goes on, so one failing capture does not end streaming. The 50 ms sleep follows
     * every pass, so frames come at most about 20 per second, fewer when capturing takes time.
     */
    private void doCapture() {
        while (!Thread.currentThread().isInterrupted()) {
            if (captureRunning) {
                try {
                    if (imageToStream != null) {
                        tilesCallback.onFrame(imageToStream);
                    } else {
                        FrameData frameData = makeScreenShot();
                        if (frameData != null) {
                            tilesCallback.onFrame(scaleFrame(frameData));
                        }
                    }
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Catching InterruptedException clears the interrupt flag; setting it again is
                // what lets the while condition end the loop after stopCapture.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Draws one window at its shifted position. Roots are drawn in list order, so a window drawn
     * later covers those drawn before it.
     */
    private void drawRootToBitmap(final ViewRootData viewRoot, FrameData data) {

        //dim the background if necessary
        if ((viewRoot._layoutParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
            // The dim covers the whole bitmap before this window is drawn, darkening the windows
            // already drawn behind it; a dimAmount of 0.6 gives alpha (int) 153.0 = 153.
            Canvas dimBackgroundCanvas = new Canvas(data.getFrame());
            dimBackgroundCanvas.drawARGB((int) (255 * viewRoot._layoutParams.dimAmount), 0, 0, 0);
        }

        //draw the view
        Canvas viewBitmapCanvas = new Canvas(data.getFrame());
        // Moves the origin to the window's shifted frame, so the view, which draws from its own
        // 0,0, lands in the right place.
        viewBitmapCanvas.translate(viewRoot._winFrame.left, viewRoot._winFrame.top);
        viewRoot.view.draw(viewBitmapCanvas);
    }

    /**
     * Records hidden-view bounds first, then draws every root. Slot i pairs with the i-th entry of
     * viewsToHide; a slot stays null when the reference was cleared, the view is not attached, or
     * the list has fewer entries than the array.
     */
    private void drawRootsToBitmap(final List<ViewRootData> roots, FrameData data) {
        Rect[] visibleViewBounds = data.getHiddenViewBounds();
        Iterator<WeakReference<View>> hiddenIterator = viewsToHide.iterator();
        for (int i = 0; i < visibleViewBounds.length; i++) {
            if (hiddenIterator.hasNext()) {
                View visibleView = hiddenIterator.next().get();
                if (visibleView != null && visibleView.isAttachedToWindow()) {
                    visibleViewBounds[i] = new Rect();
                    visibleView.getGlobalVisibleRect(visibleViewBounds[i]);
                    // Bounds are relative to the view's own window; shift them to that window's
                    // place in the combined bitmap.
                    View hiddenRoot = visibleView.getRootView();
                    for (ViewRootData viewRoot : roots) {
                        if (viewRoot.view == hiddenRoot) {
                            // If the view's root is not among the shown roots, its bounds stay
                            // unshifted.
                            visibleViewBounds[i].offset(viewRoot._winFrame.left, viewRoot._winFrame.top);
                            break;
                        }
                    }
                }
            }
        }

        for (ViewRootData viewRoot : roots) {
            drawRootToBitmap(viewRoot, data);
        }
    }

    /**
     * Posts the drawing to the UI thread and blocks until it has run. The latch makes the caller
     * wait until the bitmap is filled, and the AtomicReference carries any exception back so it is
     * rethrown here wrapped. An interrupt while waiting makes await throw InterruptedException.
     */
    private void drawRootsToBitmapOtherThread(Activity activity, final List<ViewRootData> roots, FrameData data) throws InterruptedException {
        final AtomicReference<Exception> exceptionWrap = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        activity.runOnUiThread(() -> {
            try {
                drawRootsToBitmap(roots, data);
            } catch (Exception e) {
                exceptionWrap.set(e);
            } finally {
                latch.countDown();
            }
        });
        latch.await();
        Exception e = exceptionWrap.get();
        if (e != null) throw new UnableToTakeScreenshotException(e);
    }

    /**
     * Reorders roots in place. For each TYPE_APPLICATION window, the first later
     * TYPE_BASE_APPLICATION window with the same token is moved to that window's index. Since
     * roots are drawn in list order, the base window is then painted first. Example: [dialog(token
     * T), activity(token T)] becomes [activity, dialog].
     */
    private static void ensureDialogsAreAfterItsParentActivities(List<ViewRootData> viewRoots) {
        if (viewRoots.size() <= 1)
            return;

        //for each dialog window, move its parent window in front of it
        for (int sourceDialogPos = 0; sourceDialogPos < viewRoots.size() - 1; sourceDialogPos++) {
            final ViewRootData sourceViewRoot = viewRoots.get(sourceDialogPos);

            if (!sourceViewRoot.isPanelWindow())
                continue;

            final IBinder dialogToken = sourceViewRoot.getToken();
            if (dialogToken == null) {
                // A window with a null token ends the whole pass, not just this entry.
                break;
            }

            //find the parent
            for (int parentApplicationPos = sourceDialogPos + 1; parentApplicationPos < viewRoots.size(); parentApplicationPos++) {
                ViewRootData candidate = viewRoots.get(parentApplicationPos);
                if (!candidate.isApplicationWindow())
                    continue;

                // Tokens are compared by identity.
                if (candidate.getToken() == dialogToken) {
                    //move the parent window to the position of the dialog
                    viewRoots.remove(parentApplicationPos);
                    viewRoots.add(sourceDialogPos, candidate);
                    break;
                }
            }
        }
    }

    /**
     * Wraps any reflection failure, so callers only see UnableToTakeScreenshotException, which
     * makeScreenShot catches to fall back to the drawing cache.
     */
    private static Object getFieldValue(String fieldName, Object instance) {
        try {
            return getFieldValueUnchecked(fieldName, instance);
        } catch (Exception e) {
            throw new UnableToTakeScreenshotException(e);
        }
    }

    private static Object getFieldValueUnchecked(String fieldName, Object instance) throws IllegalAccessException, NoSuchFieldException {
        Field field = findField(fieldName, instance.getClass());
        field.setAccessible(true);
        return field.get(instance);
    }

    /**
     * Reads the window manager's root list and layout params by reflection. The field names and
     * their types depend on the Android version, hence the two SDK checks. Returns an empty list
     * when no root is shown, otherwise the shifted and reordered roots.
     */
    private List<ViewRootData> getRootViews(Activity activity) {
        Object globalWindowManager;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            globalWindowManager = getFieldValue("mWindowManager", activity.getWindowManager());
        } else {
            globalWindowManager = getFieldValue("mGlobal", activity.getWindowManager());
        }
        Object rootObjects = getFieldValue("mRoots", globalWindowManager);

        Object paramsObject = getFieldValue("mParams", globalWindowManager);

        final Object[] roots;
        final WindowManager.LayoutParams[] params;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KITKAT on, both values are Lists; before that they are arrays. roots[i] and
            // params[i] are matched by index in viewRootData.
            roots = ((List<?>) rootObjects).toArray();
            List<?> paramsList = (List<?>) paramsObject;
            params = paramsList.toArray(new WindowManager.LayoutParams[paramsList.size()]);
        } else {
            roots = (Object[]) rootObjects;
            params = (WindowManager.LayoutParams[]) paramsObject;
        }

        final List<ViewRootData> viewRoots = viewRootData(roots, params);
        if (viewRoots.isEmpty()) {
            return Collections.emptyList();
        }

        offsetRootsTopLeft(viewRoots);
        ensureDialogsAreAfterItsParentActivities(viewRoots);
        return viewRoots;
    }

    /**
     * Turns the drawing cache on just long enough to take a bitmap from it with
     * Bitmap.createBitmap, then off again; returns null when the view yields no cache.
     */
    private Bitmap getViewCacheBitmap(View captureView) {
        captureView.setDrawingCacheEnabled(true);
        Bitmap cacheBitmap = captureView.getDrawingCache();
        Bitmap bitmap = null;
        if (cacheBitmap != null) {
            bitmap = Bitmap.createBitmap(cacheBitmap);
        }
        captureView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Returns null only when the context from SupportHelperInternal is not an Activity; otherwise
     * it returns a FrameData whose frame is null if the cache gave none. Fallback frames carry no
     * hidden-view bounds (array size 0).
     */
    @Nullable
    private FrameData makeScreenShot() {
        Context context = SupportHelperInternal.getInstance().getContext();
        FrameData data = null;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // The volatile field is read once, so the null check and the capture use the same
            // view.
            View viewToCapture = this.viewToCapture;
            if (viewToCapture == null) {
                try {
                    data = takeScreenshotBitmap(activity);
                } catch (UnableToTakeScreenshotException utse) {
                    final View decorView = activity.getWindow().getDecorView();
                    View view = decorView.getRootView();
                    data = new FrameData(getViewCacheBitmap(view), 0);
                }
            } else {
                data = new FrameData(getViewCacheBitmap(viewToCapture), 0);
            }
        }
        return data;
    }

    /**
     * Shifts all frames so the smallest left and the smallest top become 0. Example: frames at
     * (0,50) and (100,200) shift by (0,-50) to (0,0) and (100,150), so the bitmap, sized to the
     * largest right and bottom, has no empty band above the top window.
     */
    private static void offsetRootsTopLeft(List<ViewRootData> viewRoots) {
        //find left-most and top-most bound
        int minLeft = Integer.MAX_VALUE;
        int minTop = Integer.MAX_VALUE;

        for (ViewRootData viewRoot : viewRoots) {
            if (viewRoot._winFrame.top < minTop)
                minTop = viewRoot._winFrame.top;

            if (viewRoot._winFrame.left < minLeft)
                minLeft = viewRoot._winFrame.left;
        }

        //shift all windows by that bound
        for (ViewRootData viewRoot : viewRoots) {
            viewRoot._winFrame.offset(-minLeft, -minTop);
        }
    }

    /**
     * Copies the SurfaceView's pixels with PixelCopy on a one-off HandlerThread and, on success,
     * stores the bitmap in the view's mDrawingCache field by reflection. The thread quits in the
     * result callback whatever the outcome, so each call starts and ends its own thread. A zero
     * width or height does nothing.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void putSurfaceCache() {
        int width = surfaceView.getWidth();
        int height = surfaceView.getHeight();
        if (width > 0 && height > 0) {
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            HandlerThread thread = new HandlerThread("PixelCopier");
            thread.start();
            PixelCopy.request(surfaceView, bitmap, copyResult -> {
                if (copyResult == PixelCopy.SUCCESS) {
                    setDrawingCache(surfaceView, bitmap);
                } else {
                    Log.e("Capture error", "Failed to copyPixels: " + copyResult);
                }
                thread.quitSafely();
            }, new Handler(thread.getLooper()));
        }
    }

    /**
     * Sizes are truncated, so 1080x2340 at 0.5 gives 540x1170; the false filter flag keeps
     * nearest-neighbour sampling.
     */
    private Bitmap scaleBitmap(Bitmap original) {
        return Bitmap.createScaledBitmap(original,
                (int) (original.getWidth() * screenConfig.getScale()),
                (int) (original.getHeight() * screenConfig.getScale()),
                false);
    }

    /**
     * Scales the frame and its hidden-view bounds by the viewer's scale; 0 (not given) and 1 keep
     * the captured size.
     */
    private FrameData scaleFrame(FrameData data) {
        double scale = screenConfig.getScale();
        if (scale > 0 && scale != 1 && data.getFrame() != null) {
            data.setFrame(scaleBitmap(data.getFrame()));
            for (Rect rect : data.getHiddenViewBounds()) {
                if (rect != null) {
                    // The cast truncates left and top while ceil raises right and bottom, so
                    // non-negative rects grow outward and still cover the whole view: (3,5,11,13)
                    // at 0.5 becomes (1,2,6,7).
                    rect.set((int) (rect.left * scale), (int) (rect.top * scale),
                            (int) Math.ceil(rect.right * scale), (int) Math.ceil(rect.bottom * scale));
                }
            }
        }
        return data;
    }

    /**
     * Failures are only printed, so a missing field leaves the cache as it was.
     */
    private void setDrawingCache(Object targetObject, Object bitmap) {
        try {
            setFieldValueUnchecked("mDrawingCache", targetObject, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setFieldValueUnchecked(String fieldName, Object instance, Object value) throws IllegalAccessException, NoSuchFieldException {
        final Field field = findField(fieldName, instance.getClass());
        field.setAccessible(true);
        field.set(instance, value);
    }

    /**
     * Gathers the shown roots and sizes one ARGB_8888 bitmap to their combined extent. It then
     * draws into that bitmap directly when already on the main looper, or through the UI thread
     * otherwise. Throws when no root is shown or the extent is empty.
     */
    private FrameData takeBitmapUnchecked(Activity activity) throws InterruptedException {
        //gather all currently visible windows displayed by this application
        final List<ViewRootData> viewRoots = getRootViews(activity);
        if (viewRoots.isEmpty()) {
            throw new UnableToTakeScreenshotException("Unable to capture any view data in " + activity);
        }

        //calculate entire bitmap size
        int bitmapWidth = Integer.MIN_VALUE;
        int bitmapHeight = Integer.MIN_VALUE;

        for (ViewRootData viewRoot : viewRoots) {
            if (viewRoot._winFrame.right > bitmapWidth)
                bitmapWidth = viewRoot._winFrame.right;

            if (viewRoot._winFrame.bottom > bitmapHeight)
                bitmapHeight = viewRoot._winFrame.bottom;
        }

        if (bitmapHeight <= 0 || bitmapWidth <= 0) {
            throw new UnableToTakeScreenshotException("ViewRootData size must be > 0");
        }

        final Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        // The bounds array is sized to viewsToHide at this moment, and drawRootsToBitmap fills it.
        FrameData data = new FrameData(bitmap, viewsToHide.size());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            drawRootsToBitmap(viewRoots, data);
        } else {
            drawRootsToBitmapOtherThread(activity, viewRoots, data);
        }
        return data;
    }

    /**
     * Any exception from the capture is logged and rethrown as UnableToTakeScreenshotException,
     * which makeScreenShot turns into the drawing-cache fallback.
     */
    private FrameData takeScreenshotBitmap(Activity activity) {
        if (activity == null) {
            throw new UnableToTakeScreenshotException("Parameter activity cannot be null.");
        }

        try {
            return takeBitmapUnchecked(activity);

        } catch (Exception e) {
            final String message = "Unable to take screenshot to bitmap of activity " + activity.getClass().getName();
            Log.e(TAG, message, e);
            // An interrupt from stopCapture while the frame was drawn on the UI thread is kept, so
            // the capture loop still ends.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new UnableToTakeScreenshotException(message, e);
        }
    }

    /**
     * Acts only for a SurfaceView whose context equals the current one. On API N and later it
     * requests a PixelCopy, and an IllegalArgumentException from that request is printed.
     */
    private void updateSurface() {
        if (surfaceView == null) return;
        Context context = surfaceView.getContext();
        if (!context.equals(SupportHelperInternal.getInstance().getContext())) return;

        if (!surfaceView.isDrawingCacheEnabled()) {
            surfaceView.setDrawingCacheEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                putSurfaceCache();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds ViewRootData for each root whose mView is non-null and shown, using its on-screen
     * location and size as the frame. The index i is shared between roots and layoutParams, since
     * skipped entries stay in both arrays.
     */
    private List<ViewRootData> viewRootData(Object[] roots, WindowManager.LayoutParams[] layoutParams) {
        final List<ViewRootData> mCapturedViewRoots = new ArrayList<>();

        for (int i = 0; i < roots.length; i++) {
            final Object root = roots[i];
            View view = (View) getFieldValue("mView", root);

            if (view == null) {
                Log.e(TAG, "null View stored as root in Global window manager, skipping");
                continue;
            }

            if (!view.isShown()) {
                continue;
            }

            int[] windowLocation = new int[2];
            view.getLocationOnScreen(windowLocation);

            int leftFromScreen = windowLocation[0];
            int topFromScreen = windowLocation[1];

            final int width = view.getWidth();
            final int height = view.getHeight();

            Rect windowRect = new Rect(leftFromScreen, topFromScreen, width + leftFromScreen, height + topFromScreen);
            mCapturedViewRoots.add(new ViewRootData(view, windowRect, layoutParams[i]));
        }
        return mCapturedViewRoots;
    }

    @Override
    public void pauseCapture() {
        captureRunning = false;
    }

    @Override
    public void resumeCapture() {
        captureRunning = true;
    }

    @Override
    public void setImageToStream(Bitmap imageToStream) {
        this.imageToStream = imageToStream;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void setViewToCapture(View viewToCapture) {
        this.viewToCapture = viewToCapture;
    }

    @Override
    public void startCaptureTiles(@NotNull ScreenConfig screenConfig, @NotNull CapturerProviderListener providerCallback, @NotNull TilesCapturerCallback tilesCallback) {
        // Fields are set before start(), so the new thread sees the config and callbacks. Each
        // call starts a new thread and replaces captureThread.
        this.screenConfig = screenConfig;
        this.captureCallback = providerCallback;
        this.tilesCallback = tilesCallback;

        captureThread = new Thread(this::doCapture);
        captureThread.start();

        if (providerCallback != null) {
            providerCallback.onCaptureStarted();
        }
    }

    @Override
    public void stopCapture() {
        // Only interrupts: the loop ends at its next check, or when the sleep or a UI-thread wait
        // is interrupted. captureRunning is left as it was.
        if (captureThread != null) {
            captureThread.interrupt();
        }
    }

    @Override
    public void takeScreenShot(@NotNull ScreenConfig screenConfig, @NotNull ScreenShotCallback callback) {
        // Captures once on the calling thread and delivers the frame at captured size. Null data
        // means the context was not an Activity; a null frame means the drawing cache gave
        // nothing.
        FrameData data = makeScreenShot();
        if (data != null && data.getFrame() != null) {
            callback.onSuccess(data.getFrame());
        } else if (data != null) {
            callback.onFailure("Unable to capture screen");
        } else {
            callback.onFailure("Illegal capture context");
        }
    }

    @Override
    public void updateScreenConfiguration(ScreenConfig screenConfig) {
        // Read by scaleFrame on the capture thread for the next frame.
        this.screenConfig = screenConfig;
    }

    /**
     * Walks the class and its superclasses, stopping before Object, and matches declared fields by
     * name, so private fields of a parent class are found. Throws NoSuchFieldException when no
     * field matches.
     */
    static Field findField(String fieldName, Class clazz) throws NoSuchFieldException {
        for (Class current = clazz; current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (fieldName.equals(field.getName())) {
                    return field;
                }
            }
        }
        throw new NoSuchFieldException("Field " + fieldName + " not found for class " + clazz);
    }

    /**
     * One shown window: its root view, its frame (shifted in place by offsetRootsTopLeft) and its
     * layout params.
     */
    static class ViewRootData {

        final View view;
        private final Rect _winFrame;
        private final WindowManager.LayoutParams _layoutParams;

        ViewRootData(View viewRoot, Rect winFrame, WindowManager.LayoutParams layoutParams) {
            this.view = viewRoot;
            _winFrame = winFrame;
            _layoutParams = layoutParams;
        }

        /**
         * ensureDialogsAreAfterItsParentActivities treats windows passing this check as the ones
         * whose base window is searched for.
         */
        boolean isPanelWindow() {
            return _layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION;
        }

        IBinder getToken() {
            return _layoutParams.token;
        }

        boolean isApplicationWindow() {
            return _layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        }
    }

    private static class UnableToTakeScreenshotException extends RuntimeException {
        /**
         * Unwraps one level so rewrapping does not nest. For example, a reflection error wrapped
         * by getFieldValue and rewrapped in takeScreenshotBitmap keeps the reflection error as the
         * direct cause.
         */
        private static Throwable extractException(Exception e) {
            if (e instanceof UnableToTakeScreenshotException)
                return e.getCause();

            return e;
        }

        private UnableToTakeScreenshotException(String message) {
            super(message);
        }

        private UnableToTakeScreenshotException(String message, Exception cause) {
            super(message, extractException(cause));
        }

        private UnableToTakeScreenshotException(Exception cause) {
            super(extractException(cause));
        }
    }

}
