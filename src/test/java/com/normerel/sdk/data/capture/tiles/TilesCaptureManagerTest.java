package com.normerel.sdk.data.capture.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.normerel.sdk.context.ContextManager;
import com.normerel.sdk.context.ForegroundListener;
import com.normerel.sdk.context.SupportHelperInternal;
import com.normerel.sdk.data.capture.ScreenShotCallback;
import com.normerel.sdk.domain.callback.capture.CapturerProviderListener;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallback;
import com.normerel.sdk.domain.entity.capture.tiles.Tiles;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;

import io.socket.client.Ack;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-only tile capture of a real activity (RootViewTileCapturer under TilesCaptureManager),
 * with a callback that records the frames as the socket client would get them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TilesCaptureManagerTest {

    private final List<Tiles> frames = new CopyOnWriteArrayList<>();

    private final TilesCapturerCallback recorder = new TilesCapturerCallback() {
        @Override
        public void onFrame(Tiles tiles, Ack ack) {
            frames.add(tiles);
            ack.call();
        }

        @Override
        public void onFrameCaptureFailed(String error) {
        }
    };

    private final CapturerProviderListener providerListener = new CapturerProviderListener() {
        public void onCaptureStarted() { }
        public void onCaptureStopped() { }
        public void onCaptureStartFailed(String error) { }
        public void onCaptureResumed() { }
        public void onCapturePaused() { }
    };

    /**
     * A white 320x470 window: a grey cell at grid cell (2,2) and a blue private view over cells
     * (5,5) to (6,6).
     */
    private View[] showActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        View cell = view(activity, root, Color.GRAY, 64, 94, 32, 47);
        View secret = view(activity, root, Color.BLUE, 160, 235, 64, 94);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        ContextManager contextManager = new ContextManager(new ForegroundListener() {
            public void onAppForeground() { }
            public void onAppBackground() { }
        });
        contextManager.setContext(activity);
        SupportHelperInternal.init(contextManager);
        return new View[]{cell, secret};
    }

    private View view(Activity activity, FrameLayout root, int color, int left, int top, int width, int height) {
        View view = new View(activity);
        view.setBackgroundColor(color);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        root.addView(view, params);
        return view;
    }

    /**
     * Runs the main looper, where the capture thread draws the windows, until frame number count
     * has been recorded.
     */
    private Tiles awaitFrame(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (frames.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no frame " + count, frames.size() >= count);
        return frames.get(count - 1);
    }

    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    private static Bitmap tileImage(Tiles tiles, String id) throws JSONException {
        byte[] raw = (byte[]) tiles.toJSON().getJSONObject(id).get("raw");
        return BitmapFactory.decodeByteArray(raw, 0, raw.length);
    }

    @Test
    public void sendsTheWholeMaskedWindowFirstThenOnlyChangedCells() throws Exception {
        View[] views = showActivity();
        TilesCaptureManager manager = new TilesCaptureManager();
        manager.startCaptureTiles(new ScreenConfig(), providerListener, recorder,
                Collections.singletonList(new WeakReference<>(views[1])));
        try {
            // The first frame has a new size, so it asks for the viewport; during the initial
            // sending the next one carries every cell.
            Tiles first = awaitFrame(1);
            assertTrue(first.needsResizing());
            assertEquals(320, first.getBitmapWidth());
            assertEquals(470, first.getBitmapHeight());
            Tiles full = awaitFrame(2);
            assertFalse(full.needsResizing());
            JSONObject cells = full.toJSON();
            assertEquals(100, cells.length());
            JSONObject cell = cells.getJSONObject("t_2_2");
            assertEquals(64, cell.getInt("x"));
            assertEquals(94, cell.getInt("y"));
            assertColor(Color.GRAY, tileImage(full, "t_2_2").getPixel(16, 23));
            // The private view arrives painted over in red.
            assertColor(Color.RED, tileImage(full, "t_5_5").getPixel(16, 23));

            // Past the 5 s initial sending only the cell that changed goes out.
            Thread.sleep(5500);
            views[0].setBackgroundColor(Color.BLACK);
            int sent = frames.size();
            Tiles changed;
            do {
                changed = awaitFrame(++sent);
            } while (changed.toJSON().length() == 100);
            assertFalse(changed.needsResizing());
            assertEquals(1, changed.toJSON().length());
            assertColor(Color.BLACK, tileImage(changed, "t_2_2").getPixel(16, 23));
        } finally {
            manager.stopCapture();
        }
    }

    @Test
    public void screenShotGivesTheActivityPixels() {
        showActivity();
        TilesCaptureManager manager = new TilesCaptureManager();
        manager.startCaptureTiles(new ScreenConfig(), providerListener, recorder,
                Collections.<WeakReference<View>>emptyList());
        final Bitmap[] shot = new Bitmap[1];
        manager.takeScreenShot(new ScreenConfig(), new ScreenShotCallback() {
            public void onSuccess(Bitmap screenshot) { shot[0] = screenshot; }
            public void onFailure(String error) { }
        });
        manager.stopCapture();

        assertNotNull(shot[0]);
        assertEquals(320, shot[0].getWidth());
        assertEquals(Color.GRAY, shot[0].getPixel(70, 100));
        assertEquals(Color.BLUE, shot[0].getPixel(170, 240));
        assertEquals(Color.WHITE, shot[0].getPixel(5, 5));
    }

    @Test
    public void aWholeScreenStartWithoutThePermissionResultLeavesPauseScreenshotAndStopHarmless() {
        showActivity();
        TilesCaptureManager manager = new TilesCaptureManager(null);
        manager.startCaptureTiles(new ScreenConfig(), providerListener, recorder,
                Collections.<WeakReference<View>>emptyList());
        manager.pauseCapture();
        manager.takeScreenShot(new ScreenConfig(), new ScreenShotCallback() {
            public void onSuccess(Bitmap screenshot) { }
            public void onFailure(String error) { }
        });
        manager.stopCapture();
        assertTrue(frames.isEmpty());
    }
}
