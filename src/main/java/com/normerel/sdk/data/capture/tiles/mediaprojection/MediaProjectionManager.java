/*
 * Captures the screen through a MediaProjection into an ImageReader-backed virtual display and
 * hands each frame to the tiles callback, or hands over a set stream image instead. startCapture
 * computes the scaled size, starts a looper thread, waits for its Handler, then builds the reader
 * and display. Frames are rendered on that thread under mReaderLock, which also guards rebuilds
 * and teardown. After the first frame, a timer recreates the display every second. pause tears
 * down thread, timer, reader and display but keeps the projection for resume, while
 * releaseResources also stops the projection. takeScreenShot uses a separate one-shot reader and
 * display at the unscaled configured size.
 */
package com.normerel.sdk.data.capture.tiles.mediaprojection;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.normerel.sdk.data.capture.ScreenShotCallback;
import com.normerel.sdk.data.capture.tiles.bitmaptools.BitmapRenderer;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallback;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

class MediaProjectionManager {

	private static final String IMAGE_CAPTURE_TAG = "Image_capturing";

	/**
	 * At most three images may be held from each reader at a time.
	 */
	private final int IMAGE_READER_MAX_IMAGES = 3;
	private final String VIRTUAL_SCREEN_NAME = "SupportApp";
	private MediaProjection mediaProjection;
	private ScreenConfig screenConfig;
	private TilesCapturerCallback tilesCallback;
	/**
	 * Capture size in pixels, set by updateScaledSize; both the frame reader and the virtual
	 * display use it.
	 */
	private int scaledWidth;
	private int scaledHeight;
	private VirtualDisplay mVirtualDisplay;
	/**
	 * Reader of the latest screenshot request, replaced by each takeScreenShot call.
	 */
	private ImageReader screenshotImageReader;
	/**
	 * Guards reader, display and handler changes; the looper thread also signals it once mHandler
	 * is set.
	 */
	private final Object mReaderLock = new Object();
	/**
	 * Volatile because posted frame tasks read it while other threads replace or null it.
	 */
	private volatile ImageReader mImageReader;
	/**
	 * Handler of the looper thread, on which image callbacks arrive and frames are rendered.
	 */
	private Handler mHandler;
	/**
	 * Created by the first image callback; null means no refresh is scheduled.
	 */
	private Timer refreshTimer = null;
	private NetworkingThread mNetworkingThread;
	/**
	 * When non-null, sent as every frame in place of the captured image.
	 */
	private Bitmap mStreamImage;


	MediaProjectionManager(MediaProjection mediaProjection, ScreenConfig screenConfig, TilesCapturerCallback tilesCallback) {
		this.mediaProjection = mediaProjection;
		this.screenConfig = screenConfig;
		this.tilesCallback = tilesCallback;
	}

	/**
	 * Creates its Handler under the lock, wakes startCapture waiting on the lock, then runs the
	 * message loop until its looper is quit.
	 */
	class NetworkingThread extends Thread {
		@Override
		public void run() {
			synchronized (mReaderLock) {
				Looper.prepare();
				mHandler = new Handler();
				mReaderLock.notifyAll();
			}
			// Runs outside the synchronized block so the lock is not held for the life of the
			// loop.
			Looper.loop();
		}
	}



	/**
	 * Width and height are fixed when the listener is built, so frames render at the size the
	 * reader was created with.
	 */
	private ImageReader.OnImageAvailableListener getImageAvailableListener(final int width, final int height) {
		return reader -> {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				return;
			}

			// Copied to a local once, so a concurrent pause nulling mHandler cannot break the
			// check-then-post.
			Handler handler = mHandler;
			if (handler != null) {
				handler.post(() -> {
					synchronized (mReaderLock) {
						// pause or release may have closed and nulled the reader after this task
						// was posted.
						if (mImageReader == null) {
							return;
						}

						Bitmap image;

						if(mStreamImage == null){
							// Takes the newest image and drops older queued ones. Closing it after
							// rendering frees the reader's buffer for later frames.
							Image mImage = mImageReader.acquireLatestImage();
							image = BitmapRenderer.renderImage(mImage, width, height);

							if (mImage != null) {
								mImage.close();
							}
						} else {
							image = mStreamImage;
						}

						// Runs while holding mReaderLock, so rebuilds and teardown wait until the
						// callback returns.
						tilesCallback.onFrame(image);
					}

				});
			}

			// Recreate the virtual display every second once frames arrive
			if (refreshTimer == null) {
				refreshTimer = new Timer();
				refreshTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						Log.i(IMAGE_CAPTURE_TAG, "Refreshing display");
						refreshVirtualDisplay();
					}
				}, 1000L, 1000L);
			}
		};
	}

	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	final void refreshVirtualDisplay() {

		// Checked again inside the lock because the display may be released concurrently.
		if (mVirtualDisplay == null) {
			return;
		}

		synchronized (mReaderLock) {

			if (mVirtualDisplay == null) {
				return;
			}
			mVirtualDisplay.release();

			// Replaces mImageReader and creates a display bound to its surface. On failure
			// mVirtualDisplay is null, and the next timer tick returns early.
			setupVirtualDisplay();

			if(mVirtualDisplay != null && mImageReader != null){
				mVirtualDisplay.setSurface(mImageReader.getSurface());
			}

		}
	}

	void resume() {
		startCapture();
	}

	private void startThread() {
		mNetworkingThread = new NetworkingThread();

		// Both branches print the exception, log its message and interrupt the thread; they differ
		// only in the log tag.
		Thread.UncaughtExceptionHandler handler = (th, ex) -> {

			if (ex instanceof IllegalStateException) {

				ex.printStackTrace();
				Log.v("SI_STATE_EXCEPTION", String.valueOf(ex.getMessage()));
				mNetworkingThread.interrupt();
			} else {

				ex.printStackTrace();
				Log.v("SI_FATAL_EXCEPTION", String.valueOf(ex.getMessage()));
				mNetworkingThread.interrupt();
			}
		};
		mNetworkingThread.setUncaughtExceptionHandler(handler);
		mNetworkingThread.start();
	}

	/**
	 * An explicit scale wins, then the inverse of density, else the raw size, e.g. 1080x2340 with
	 * scale 0 and density 2.0 gives 540x1170.
	 */
	void updateScaledSize(ScreenConfig screenConfig) {
		// Kept, so that a later start or resume and the screenshots use the new configuration.
		this.screenConfig = screenConfig;

		if (screenConfig.getScale() != 0) {
			scaledWidth = (int) ((double) screenConfig.getWidth() * screenConfig.getScale());
			scaledHeight = (int) ((double) screenConfig.getHeight() * screenConfig.getScale());
		} else {
			if (screenConfig.getDensity() != 0) {
				double scale = 1.0 / screenConfig.getDensity();
				scaledWidth = (int) ((double) screenConfig.getWidth() * scale);
				scaledHeight = (int) ((double) screenConfig.getHeight() * scale);
			} else {
				scaledWidth = screenConfig.getWidth();
				scaledHeight = screenConfig.getHeight();
			}
		}
	}

	/**
	 * Closes any previous frame reader before creating one at the scaled size. Without a
	 * projection everything is released instead.
	 */
	void setupVirtualDisplay() {

		if (this.mediaProjection != null) {
			synchronized (mReaderLock) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					if (mImageReader != null) {
						mImageReader.close();
					}
					mImageReader = ImageReader.newInstance(scaledWidth, scaledHeight, PixelFormat.RGBA_8888, IMAGE_READER_MAX_IMAGES);

					boolean handlerExists = mHandler != null;
					boolean hasLooper = false;

					if (handlerExists) {
						hasLooper = mHandler.getLooper() != null;
					}

					boolean isThread = Looper.myLooper() != null;

					// The listener is attached only when a looper-backed handler exists or the
					// calling thread has a looper, since ImageReader needs a looper to deliver
					// callbacks.
					if ((handlerExists && hasLooper) || isThread) {
						mImageReader.setOnImageAvailableListener(getImageAvailableListener(scaledWidth, scaledHeight), mHandler);
					}
				}
			}

			synchronized (mReaderLock) {
				try {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						// On failure the display stays null, which startCapture reports as a
						// failed start.
						mVirtualDisplay =
								mediaProjection.createVirtualDisplay(VIRTUAL_SCREEN_NAME, scaledWidth, scaledHeight, screenConfig.getDensityDpi(),
										DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, mImageReader.getSurface(), null, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mVirtualDisplay = null;
				}
			}
		} else {
			releaseResources();
		}

	}

	/**
	 * Unlike releaseResources, keeps the MediaProjection and nulls the handler and timer, so
	 * resume can build fresh ones.
	 */
	void pause() {
		synchronized (mReaderLock) {
			Log.e("stop 4.4", "" + mNetworkingThread);
			if (mNetworkingThread != null) {
				mNetworkingThread.interrupt();
				Log.e("stop 4.5", "" + mNetworkingThread);
			}

			Log.e("stop 4.6", "" + mHandler);
			if (mHandler != null) {
				// Quitting the looper is what ends the thread's message loop.
				mHandler.getLooper().quit();
				Log.e("stop 4.7", "" + mHandler);
				mNetworkingThread = null;
				mHandler = null;
			}

			Log.e("stop 4.8", "" + refreshTimer);
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer.purge();
				Log.e("stop 4.9", "" + refreshTimer);
				refreshTimer = null;
			}

			Log.e("stop 4.10", "" + mImageReader);
			if (mImageReader != null) {
				mImageReader.close();
				mImageReader = null;
				Log.e("stop 4.11", "" + mImageReader);
			}

			Log.e("stop 4.12", "" + mVirtualDisplay);
			if (mVirtualDisplay != null) {
				mVirtualDisplay.release();
				mVirtualDisplay = null;
				Log.e("stop 4.13", "VirtualDisplay");
			}
		}
	}

	/**
	 * The caller blocks until the looper thread publishes its Handler, so setupVirtualDisplay can
	 * attach the listener to it.
	 */
	boolean startCapture() {
		updateScaledSize(screenConfig);

		startThread();

		synchronized (mReaderLock) {
			while (mHandler == null) {
				try {
					// wait releases mReaderLock so the thread can enter its synchronized block; an
					// interrupt is logged and the loop keeps waiting.
					mReaderLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		setupVirtualDisplay();

		// Returns whether the virtual display was created.
		return mVirtualDisplay != null;
	}

	/**
	 * Uses its own reader and display, so the frame reader and its display are left as they are.
	 */
	void takeScreenShot(@NotNull ScreenShotCallback callback) {
		if (mediaProjection == null) {
			callback.onFailure("Absent MediaProjection error ");
			return;
		}
		int screenShotScaledWidth = screenConfig.getWidth();
		int screenShotScaledHeight = screenConfig.getHeight();
		// One-element arrays let the listener lambda see the reader and the display, which is
		// assigned only after the listener is set.
		final VirtualDisplay[] screenshotDisplay = new VirtualDisplay[1];
		final ImageReader[] screenshotReader = new ImageReader[1];

		synchronized (mReaderLock) {
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				screenshotImageReader = ImageReader.newInstance(screenShotScaledWidth, screenShotScaledHeight, 1, IMAGE_READER_MAX_IMAGES);
				screenshotReader[0] = screenshotImageReader;
				// new Handler() binds to the calling thread's looper, so the caller needs a
				// Looper, and the result is delivered on that thread.
				Handler handler = new Handler();

				screenshotImageReader.setOnImageAvailableListener(reader -> {
					handler.post(() -> {
						synchronized (mReaderLock) {
							// The slot is nulled after the first image is handled, so later images
							// of this request do nothing.
							if(screenshotReader[0] != reader){
								return;
							}
						}
						synchronized (mReaderLock) {
							Image image = reader.acquireLatestImage();
							Bitmap bitmap = BitmapRenderer.renderImage(image, screenShotScaledWidth, screenShotScaledHeight);

							if (image != null) {
								image.close();
							}

							// The callback runs before the screenshot display is released and the
							// reader closed.
							callback.onSuccess(bitmap);
							if (screenshotDisplay[0] != null) {
								screenshotDisplay[0].release();
							}
							screenshotReader[0] = null;
							reader.close();
							// Later images of this request are ignored; the shared field is cleared
							// only if no newer request has replaced it.
							if (screenshotImageReader == reader) {
								screenshotImageReader = null;
							}
						}

					});
				}, handler);
			}
		}
		synchronized (mReaderLock) {
			try {
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					// The display is created only after the listener is installed, so its first
					// image is delivered. A creation error goes to onFailure.
					screenshotDisplay[0] = mediaProjection.createVirtualDisplay(VIRTUAL_SCREEN_NAME, screenShotScaledWidth, screenShotScaledHeight,
							screenConfig.getDensityDpi(), DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, screenshotReader[0].getSurface(), null, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				callback.onFailure(e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Full teardown that also stops the projection; afterwards setupVirtualDisplay only calls back
	 * into this method.
	 */
	void releaseResources() {
		synchronized (mReaderLock) {
			Log.e("stop 4.4", "" + mNetworkingThread);
			if (mNetworkingThread != null) {
				mNetworkingThread.interrupt();
				Log.e("stop 4.5", "" + mNetworkingThread);
			}

			Log.e("stop 4.6", "" + mHandler);
			if (mHandler != null) {
				mHandler.getLooper().quit();
				Log.e("stop 4.7", "" + mHandler);
				mNetworkingThread = null;
			}

			Log.e("stop 4.8", "" + refreshTimer);
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer.purge();
				Log.e("stop 4.9", "" + refreshTimer);
			}

			Log.e("stop 4.10", "" + mImageReader);
			if (mImageReader != null) {
				mImageReader.close();
				mImageReader = null;
				Log.e("stop 4.11", "" + mImageReader);
			}

			Log.e("stop 4.12", "" + mVirtualDisplay);
			if (mVirtualDisplay != null) {
				mVirtualDisplay.release();
				mVirtualDisplay = null;
				Log.e("stop 4.13", "VirtualDisplay");
			}

			Log.e("stop 4.14", "" + mediaProjection);
			if (mediaProjection != null) {
				mediaProjection.stop();
				mediaProjection = null;
				Log.e("stop 4.15", "MediaProjection");
			}
		}
	}

	/**
	 * Set image to render into video stream instead of getting it from {@link android.media.projection.MediaProjection}
	 * <p>
	 *
	 * @param image bitmap to render
	 *              <p>
	 */
	void setStreamImage(Bitmap image) {
		// Setting null returns to sending captured frames.
		this.mStreamImage = image;
	}
}
