/*
 * Mirrors the screen into an ImageReader through a VirtualDisplay sized by the configured scale,
 * and hands each available frame, or a set override bitmap, to the ImageReceiver. startCapture
 * spawns a looper thread, blocks on mReaderLock until that thread publishes its Handler, then
 * builds the reader and display, and frame tasks run on that handler. mReaderLock guards the
 * reader, display and handler shared by the caller, the looper thread and a timer that rebuilds
 * the display every second after the first frame. pauseCapture tears down thread, timer, reader
 * and display but keeps the projection, while stopCapture also stops the projection.
 * captureScreenshot uses its own one-shot reader and display.
 */
package com.normerel.sdk.support.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.normerel.sdk.draw.callback.ScreenshotCallback;
import com.normerel.sdk.support.SupportHelperInternal;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Captures the screen through a MediaProjection and hands the frames to an ImageReceiver.
 */
class MediaProjectionManager {
	private static final String IMAGE_CAPTURE_TAG = "Image_capturing";
	/**
	 * The reader can hold up to three frames at once, and acquireLatestImage discards older ones.
	 */
	private final int IMAGE_READER_MAX_IMAGES = 3;
	private final String VIRTUAL_SCREEN_NAME = "SupportApp";
	/**
	 * Volatile and guarded by mReaderLock because the caller, the looper thread and the timer
	 * thread all replace or null it.
	 */
	private volatile ImageReader mImageReader;
	private final Object mReaderLock = new Object();
	private VirtualDisplay mVirtualDisplay;

	private NetworkingThread mNetworkingThread;
	private Handler mHandler;
	private ImageReceiver mImageReceiver;
	/**
	 * Created on the first available frame, and pauseCapture nulls it so a resumed capture starts
	 * a new timer.
	 */
	private Timer refreshTimer = null;
	private MediaProjection mMediaProjection;

	private ImageReader screenshotImageReader;
	private VirtualDisplay screenshotVirtualDisplay;

	/**
	 * When non-null, this bitmap is sent to the receiver on every frame event instead of the
	 * captured frame.
	 */
	private Bitmap mStreamImage;

	MediaProjectionManager(MediaProjection mediaProjection, ImageReceiver imageReceiver) {
		this.mMediaProjection = mediaProjection;
		this.mImageReceiver = imageReceiver;
	}

	/**
	 * Listener for the image available event on the ImageReader.
	 *
	 */
	private ImageReader.OnImageAvailableListener getImageAvailableListener(final int screenWidth, final int screenHeight) {
		// The frame is read in a task posted to mHandler, and if pauseCapture has cleared the
		// handler, the event is dropped.
		return imageReader -> {
			if (Build.VERSION.SDK_INT >= 21) {
				Log.i(IMAGE_CAPTURE_TAG, "Image available");
				// Copied to a local so that a concurrent pauseCapture nulling mHandler cannot fail
				// between the check and the post.
				Handler handler = mHandler;
				if (handler != null) {
					handler.post(() -> {
						synchronized (mReaderLock) {
							if (mImageReader == null) {
								return;
							}
						}
						Bitmap bitmap;
						// Checked again under the lock because pauseCapture or stopCapture may
						// have closed the reader after the task was queued.
						synchronized (mReaderLock) {
							if (mImageReader == null) {
								return;
							}
							if (mStreamImage == null) {
								// The image is closed right after rendering so it frees its slot
								// among the reader's three.
								Image image = mImageReader.acquireLatestImage();
								bitmap = BitmapRenderer.renderImage(image, screenWidth, screenHeight);
								if (image != null) {
									image.close();
								}
							} else {
								bitmap = mStreamImage;
							}
							mImageReceiver.setImage(bitmap);
						}
					});
				}
				// Started only once, on the first frame, and it rebuilds the virtual display every
				// 1000 ms, the first time after 1000 ms.
				if (refreshTimer == null) {
					refreshTimer = new Timer();
					refreshTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							Log.i(IMAGE_CAPTURE_TAG, "Refreshing display");
							refreshVirtualDisplay();
						}
					}, 1000, 1000);
				}
			}

		};
	}

	@TargetApi(20)
	final void refreshVirtualDisplay() {
		// Checked again inside the lock since another thread may have released and nulled the
		// display meanwhile.
		if (mVirtualDisplay != null) {
			synchronized (mReaderLock) {
				if (mVirtualDisplay == null) {
					return;
				}
				mVirtualDisplay.release();
				// Recreates both the reader and the display at the current size and scale, so size
				// changes take effect on each refresh.
				resetVirtualDisplay();
				if (mVirtualDisplay != null && mImageReader != null) {
					mVirtualDisplay.setSurface(mImageReader.getSurface());
				}
			}
		}
	}

	/**
	 * Starts the thread whose Looper handles the image callbacks.
	 */
	private void startThread() {
		mNetworkingThread = new NetworkingThread();
		// Any uncaught exception on the looper thread is printed and logged, with
		// IllegalStateException under its own tag, and the thread is then interrupted.
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (t, e) -> {
			if (e instanceof IllegalStateException) {
				Exception exception = (Exception) e;
				exception.printStackTrace();
				Log.v("SI_STATE_EXCEPTION", String.valueOf(exception.getMessage()));
				mNetworkingThread.interrupt();

			} else {
				Throwable exception = e;
				exception.printStackTrace();
				Log.v("SI_FATAL_EXCEPTION", String.valueOf(exception.getMessage()));
				mNetworkingThread.interrupt();
			}
		};
		mNetworkingThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
		mNetworkingThread.start();
	}

	/**
	 * Resets the virtual display.
	 */
	void resetVirtualDisplay() {
		// Uses the real display size, including system decorations, and the density to size the
		// capture.
		Context context = SupportHelperInternal.getInstance().getApplicationContext();
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		Point displaySize = new Point();
		display.getRealSize(displaySize);
		int density = displayMetrics.densityDpi;
		final int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY;

		// Scale
		double scale = SupportHelperInternal.getInstance().getMeetingConfig().getStreamSettings().getScale();
		int imageWidth;
		int imageHeight;
		// A configured scale wins, otherwise 1/density is used, so 1080x1920 at density 2.0 gives
		// 540x960, and density 0 keeps full size.
		if (scale != 0) {
			imageWidth = (int) (displaySize.x * scale);
			imageHeight = (int) (displaySize.y * scale);
		} else {
			if (displayMetrics.density == 0) {
				imageWidth = displaySize.x;
				imageHeight = displaySize.y;
			} else {
				scale = (1.0 / displayMetrics.density);
				imageWidth = (int) (displaySize.x * scale);
				imageHeight = (int) (displaySize.y * scale);
			}
		}

		// ImageReader
		if (mMediaProjection != null) {
			final int screenWidth = imageWidth;
			final int screenHeight = imageHeight;
			synchronized (mReaderLock) {
				if (Build.VERSION.SDK_INT >= 21) {
					// The previous reader is closed before a new one replaces it.
					if (mImageReader != null) {
						mImageReader.close();
					}
					mImageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888,
						IMAGE_READER_MAX_IMAGES);

					// The listener is attached only if a handler looper exists or the calling
					// thread has a looper, since a null handler delivers events to the calling
					// thread's looper.
					boolean handlerIsReady = mHandler != null && mHandler.getLooper() != null;
					boolean looperIsReady = Looper.myLooper() != null;
					if (handlerIsReady || looperIsReady)
						mImageReader.setOnImageAvailableListener(getImageAvailableListener(screenWidth, screenHeight), mHandler);
				}
			}

			// VirtualDisplay
			synchronized (mReaderLock) {
				try {
					if (Build.VERSION.SDK_INT >= 21) {
						// The display renders into the reader's surface, and a failure leaves
						// mVirtualDisplay null, which startCapture returns as false.
						mVirtualDisplay = mMediaProjection.createVirtualDisplay(VIRTUAL_SCREEN_NAME, screenWidth, screenHeight, density, flags,
							mImageReader.getSurface(), null, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mVirtualDisplay = null;
				}
			}
		} else {
			this.stopCapture();
		}
	}

	/**
	 * Starts capturing images.
	 */
	boolean startCapture() {
		// Start networking thread.
		startThread();

		// Wait for the thread to be fully up and running.
		synchronized (mReaderLock) {
			// Loops to survive spurious wakeups and interrupts until NetworkingThread sets
			// mHandler and calls notifyAll under the same lock.
			while (mHandler == null) {
				try {
					mReaderLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Create the virtual display.
		resetVirtualDisplay();
		// Success means a virtual display exists, and it stays null if creation failed or was
		// skipped below API 21.
		return mVirtualDisplay != null;


	}

	/**
	 * Stops capturing images.
	 */
	void stopCapture() {
		synchronized (mReaderLock) {
			Log.e("stop 4.4", mNetworkingThread + "");
			if (mNetworkingThread != null) {
				mNetworkingThread.interrupt();
				Log.e("stop 4.5", mNetworkingThread + "");
			}
			Log.e("stop 4.6", mHandler + "");
			if (mHandler != null) {
				// Quitting the looper lets NetworkingThread's run method return.
				mHandler.getLooper().quit();
				Log.e("stop 4.7", mHandler + "");
				mNetworkingThread = null;
			}
			Log.e("stop 4.8", refreshTimer + "");
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer.purge();
				Log.e("stop 4.9", refreshTimer + "");
			}
			Log.e("stop 4.10", mImageReader + "");
			if (mImageReader != null) {
				mImageReader.close();
				mImageReader = null;
				Log.e("stop 4.11", mImageReader + "");

			}
			Log.e("stop 4.12", mVirtualDisplay + "");
			if (mVirtualDisplay != null) {
				mVirtualDisplay.release();
				mVirtualDisplay = null;
				Log.e("stop 4.13", "VirtualDisplay");
			}
			Log.e("stop 4.14", mMediaProjection + "");
			// Once the projection is stopped and nulled, a later startCapture returns false
			// because resetVirtualDisplay finds no projection.
			if (mMediaProjection != null) {
				mMediaProjection.stop();
				mMediaProjection = null;
				Log.e("stop 4.15", "MediaProjection");
			}
		}
	}

	public void setStreamImage(Bitmap bitmap) {
		mStreamImage = bitmap;
	}

	/**
	 * Rebuilds thread, reader and display from scratch, which works after pauseCapture because
	 * that call kept the projection and nulled mHandler, so startCapture waits for the new
	 * thread's handler.
	 */
	void resumeCapture() {
		this.startCapture();
	}

	void pauseCapture() {
		synchronized (mReaderLock) {
			Log.e("stop 4.4", mNetworkingThread + "");
			if (mNetworkingThread != null) {
				mNetworkingThread.interrupt();
				Log.e("stop 4.5", mNetworkingThread + "");
			}
			Log.e("stop 4.6", mHandler + "");
			if (mHandler != null) {
				mHandler.getLooper().quit();
				// Nulled so a later startCapture blocks until the new thread's handler exists
				// instead of using this one, whose looper has quit.
				mHandler = null;
				Log.e("stop 4.7", mHandler + "");
				mNetworkingThread = null;
			}
			Log.e("stop 4.8", refreshTimer + "");
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer.purge();
				Log.e("stop 4.9", refreshTimer + "");
				refreshTimer = null;
			}
			Log.e("stop 4.10", mImageReader + "");
			if (mImageReader != null) {
				mImageReader.close();
				mImageReader = null;
				Log.e("stop 4.11", mImageReader + "");

			}
			Log.e("stop 4.12", mVirtualDisplay + "");
			if (mVirtualDisplay != null) {
				mVirtualDisplay.release();
				mVirtualDisplay = null;
				Log.e("stop 4.13", "VirtualDisplay");
			}
		}
	}

	/**
	 * Thread that has a Looper. The Looper is used by the ImageReader.OnImageAvailableListener.
	 */
	class NetworkingThread extends Thread {
		@Override
		public void run() {
			// The handler is created and announced under the lock startCapture waits on, and loop
			// runs outside it so the lock is not held for the thread's lifetime.
			synchronized (mReaderLock) {
				Looper.prepare();
				mHandler = new Handler();
				mReaderLock.notifyAll();
			}
			Looper.loop();
		}
	}

	/**
	 * Builds a separate reader and display for a single frame, passes it to callback.success, then
	 * releases both, and new Handler() below requires the calling thread to have a Looper.
	 */
	void captureScreenshot(final ScreenshotCallback callback) {
		if (mMediaProjection != null) {
			Context context = SupportHelperInternal.getInstance().getApplicationContext();
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			int density = displayMetrics.densityDpi;
			Point displaySize = new Point();
			display.getRealSize(displaySize);
			final int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY;

			// Scale
			double scale = SupportHelperInternal.getInstance().getMeetingConfig().getStreamSettings().getScale();
			// Falls back to the density scale used in resetVirtualDisplay when none is configured.
			if (scale == 0) {
				// With density 3.0 the scale is 1/3, so 1440x2560 becomes 480x853 after
				// truncation.
				scale = displayMetrics.density == 0 ? 1.0 : 1.0 / displayMetrics.density;
			}
			final int imageWidth = (int) (displaySize.x * scale);
			final int imageHeight = (int) (displaySize.y * scale);

			// ImageReader
			final int screenWidth = imageWidth;
			final int screenHeight = imageHeight;
			synchronized (mReaderLock) {
				if (Build.VERSION.SDK_INT >= 21) {
					screenshotImageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, IMAGE_READER_MAX_IMAGES);

					final Handler handler = new Handler();
					screenshotImageReader.setOnImageAvailableListener((ImageReader.OnImageAvailableListener) reader -> {
						Log.i(IMAGE_CAPTURE_TAG, "Image available");
						handler.post(() -> {
							synchronized (mReaderLock) {
								// Frames after the delivered image are ignored.
								if (screenshotImageReader == null) {
									return;
								}
							}
							// Hand the captured image to the callback
							synchronized (mReaderLock) {
								Image image = screenshotImageReader.acquireLatestImage();
								Bitmap bitmap = BitmapRenderer.renderImage(image, screenWidth, screenHeight);
								if (image != null) {
									image.close();
								}
								callback.success(bitmap);
								if (screenshotVirtualDisplay != null) {
									screenshotVirtualDisplay.release();
									screenshotVirtualDisplay = null;
								}
								screenshotImageReader.close();
								screenshotImageReader = null;
							}
						});
					}, handler);
				}
			}


			// VirtualDisplay
			synchronized (mReaderLock) {
				try {
					if (Build.VERSION.SDK_INT >= 21) {
						screenshotVirtualDisplay = mMediaProjection.createVirtualDisplay(VIRTUAL_SCREEN_NAME, screenWidth, screenHeight, density, flags,
							screenshotImageReader.getSurface(), null, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// An error while creating the display reports failure instead of a bitmap.
					callback.failed();
				}
			}
		} else {
			// Without a projection no frame can be captured, so failure is reported at once.
			callback.failed();
		}
	}
}
