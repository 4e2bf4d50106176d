/*
 * Turns permission and consent prompts into local broadcasts for screen sharing. A static request
 * method starts this activity in a new task, with an extra naming the task. onCreate then opens
 * the overlay settings screen, the screen capture consent dialog or the storage permission prompt.
 * Each answer is sent as a local broadcast whose action is the request code as a decimal string,
 * carrying the outcome under RESULT_CODE. The activity then finishes, so every launch handles
 * exactly one request.
 */
package com.normerel.sdk.presentation.ui.view.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//Need for permission requesting at start of screen share
public class ScreenShareActivity extends AppCompatActivity {

	/**
	 * Extra key for the outcome in every broadcast; values follow the activity result convention,
	 * where -1 is OK and 0 is cancelled.
	 */
	public static final String RESULT_CODE = "result_code";
	/**
	 * Request codes double as broadcast actions through String.valueOf, so receivers listen for
	 * "100", "101" or "102".
	 */
	public static final int PROJECTION_REQUEST_CODE = 100;
	public static final int DRAW_OVER_REQUEST_CODE = 101;
	public static final int STORAGE_REQUEST_CODE = 102;

	private static final String TASK_KEY = "task";

	private static void request(Context context, int requestCode) {

		Intent permissionIntent = new Intent(context, ScreenShareActivity.class);
		permissionIntent.putExtra(TASK_KEY, requestCode);
		// NEW_TASK lets callers pass a non-Activity context, such as a service or the application,
		// which Android otherwise refuses to start activities from.
		permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(permissionIntent);
	}

	public static void requestOverlay(@NotNull Context context) {

		request(context, DRAW_OVER_REQUEST_CODE);

	}

	public static void requestProjection(@NotNull Context context) {

		request(context, PROJECTION_REQUEST_CODE);
	}

	public static void requestStorage(@NotNull Context context) {

		request(context, STORAGE_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		Intent result = null;

		switch(requestCode) {
		case DRAW_OVER_REQUEST_CODE:
			// Only the result code is forwarded; any data returned by the settings screen is
			// dropped.
			result = new Intent(String.valueOf(DRAW_OVER_REQUEST_CODE));
			result.putExtra(RESULT_CODE, resultCode);
			break;
		case PROJECTION_REQUEST_CODE:
			if(intent != null) {
				// Copying the returned intent keeps the capture consent data that a receiver needs
				// to start projection.
				result = new Intent(intent);
			}
			else {
				result = new Intent();
			}

			result.putExtra(RESULT_CODE, resultCode);
			// Set after the copy so it replaces whatever action the returned intent carried.
			result.setAction(String.valueOf(PROJECTION_REQUEST_CODE));

			break;
		}

		// Other request codes send nothing, but the activity still finishes.
		if(result != null) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		}

		finish();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A missing extra reads as -1 and falls into default, which closes the activity without
		// any broadcast.
		switch(getIntent().getIntExtra(TASK_KEY, -1)) {
		case DRAW_OVER_REQUEST_CODE:
			requestOverlay();
			break;
		case PROJECTION_REQUEST_CODE:
			requestProjection();
			break;
		case STORAGE_REQUEST_CODE:
			requestStorage();
			break;
		default:
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {

		Intent intent = new Intent(String.valueOf(STORAGE_REQUEST_CODE));
		// Only the first grant result, the read permission, decides the outcome. An empty array,
		// as from an interrupted prompt, counts as denied. Any other request code is reported as
		// success under the storage action.
		if(requestCode == STORAGE_REQUEST_CODE && (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED)) {
			intent.putExtra(RESULT_CODE, 0);
		}
		else {
			intent.putExtra(RESULT_CODE, -1);
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	/**
	 * The overlay settings action exists only from API 23, and nothing in this path checks the
	 * version.
	 */
	@TargetApi(23)
	private void requestOverlay() {

		Intent overlaySettingsIntent = new Intent(
				Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + getPackageName()));

		overlaySettingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(overlaySettingsIntent, DRAW_OVER_REQUEST_CODE);
	}

	private void requestProjection() {

		MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = mediaProjectionManager.createScreenCaptureIntent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, PROJECTION_REQUEST_CODE);
		}
		else {
			// Below Lollipop there is no projection service, so a cancelled result is broadcast at
			// once.
			Intent intent = new Intent(String.valueOf(PROJECTION_REQUEST_CODE));
			intent.putExtra(RESULT_CODE, 0);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			finish();
		}
	}

	private void requestStorage() {

		String[] permission = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
		};
		ActivityCompat.requestPermissions(this, permission, STORAGE_REQUEST_CODE);
	}
}
