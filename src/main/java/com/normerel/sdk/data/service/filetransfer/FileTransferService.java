/*
 * Runs uploads as an IntentService kept in the foreground by a progress notification.
 * onHandleIntent reads the URL, HTTP method and string form fields from intent extras and, only
 * for "POST", a list of file URIs, then calls sendFileWithProgress, with stopForeground in a
 * finally block removing the notification after each intent. AsendFileWithProgress posts each URI
 * as its own multipart/form-data request, streaming the file in 1 KiB reads and pushing percentage
 * updates to one notification id. Results reach the user as toasts posted through a Handler
 * created in onCreate.
 */
package com.normerel.sdk.data.service.filetransfer;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.normerel.sdk.R;
import com.normerel.sdk.domain.entity.filetransfer.FileModel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileTransferService extends IntentService {


    /**
     * Extra keys for the start intent; BODY_PARAMS_KEY must hold a serializable HashMap<String,
     * String> and FILES_KEY an ArrayList<Uri>, matching the casts in onHandleIntent.
     */
    public static final String URL_KEY = "url";
    public static final String BODY_PARAMS_KEY = "body";
    public static final String FILES_KEY = "files";
    public static final String METHOD_KEY = "method";
    private final String TAG = FileTransferService.class.getSimpleName();
    private final String ANDROID_CHANNEL_ID = "SupportHelper";
    /**
     * One id is used for the foreground notification and every progress update, so each update
     * replaces the notification instead of adding another.
     */
    private final int NOTIFICATION_ID = 102;
    private String mUrl;
    private HashMap<String, String> mBodyParams;
    private ArrayList<Uri> mFilesList;
    private FileModel fileModel;
    /**
     * Created in onCreate, which runs on the main thread, so runnables posted to it run there.
     */
    private Handler mHandler;

    public FileTransferService() {
        super(FileTransferService.class.getSimpleName());
    }

    public FileTransferService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here so it is bound to the main looper, letting toasts be shown from the worker
        // thread.
        mHandler = new Handler();
        Notification notification = prepareNotifications();
        // Promotes the service to the foreground as soon as it is created, before any intent is
        // handled.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) return;

        mUrl = intent.getStringExtra(URL_KEY);
        // Repeated for each intent because the finally block calls stopForeground after every
        // intent, which would leave a later queued intent without the notification.
        startForeground(NOTIFICATION_ID, prepareNotifications());
        String methodPOST = intent.getStringExtra(METHOD_KEY);
        mBodyParams = (HashMap<String, String>) intent.getSerializableExtra(BODY_PARAMS_KEY);

        try {

            // Only the exact string "POST" leads to the upload step.
            if (methodPOST.equals("POST")) {
                mFilesList = (ArrayList<Uri>) intent.getSerializableExtra(FILES_KEY);
                sendFileWithProgress();
            }
        } finally {
            stopForeground(true);
        }
    }


    private Notification prepareNotifications() {
        Notification notification;
        // API 26 and later need a notification channel and a channel-aware Notification.Builder;
        // older releases use NotificationCompat.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelName = getString(R.string.label);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID, channelName, importance);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                notification = buildNotification(0, "");
            } else {
                notificationManager.createNotificationChannel(notificationChannel);
                notification = buildNotification(0, "");
            }

        } else {
            notification = buildNotificationCompat(0, "");
        }
        return notification;
    }


    private void sendFileWithProgress() {
    }

    /**
     * Opens one connection per URI, all sharing one random UUID boundary, and writes each form
     * field as its own part, then the file part header, the raw bytes and the closing boundary.
     * For one field k=v the body starts "--B", "Content-Disposition: form-data; name="k"", a blank
     * line, then "v", each ending in CRLF.
     */
    private void AsendFileWithProgress() {
        String crlf = "\r\n";
        String twoHyphens = "--";
        String boundary = UUID.randomUUID().toString();
        int bytesRead, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1024;
        int progress = 0;
        String fileName = "";
        try {
            URL url = new URL(mUrl);
            for (Uri uri : mFilesList) {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                // A chunk length of 0 selects the default chunk size, so the body is streamed
                // instead of being buffered in memory to compute a Content-Length.
                connection.setChunkedStreamingMode(0);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

                for (String key : mBodyParams.keySet()) {
                    outputStream.writeBytes(twoHyphens + boundary + crlf);
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + crlf);
                    outputStream.writeBytes(crlf);
                    outputStream.writeBytes(mBodyParams.get(key) + crlf);
                }

                outputStream.writeBytes(twoHyphens + boundary + crlf);
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                // A file that cannot be opened is reported by a toast and skipped, and the
                // remaining URIs are still uploaded.
                if (parcelFileDescriptor == null) {
                    connection.disconnect();
                    showToast(getString(R.string.service_upload_fail, getFileName(uri)));
                    continue;
                }
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                fileName = getFileName(uri);
                // Keeps only the text after the last slash, e.g. "dir/a.txt" becomes "a.txt"; a
                // null name skips the cut.
                int lastIndexOfFile = fileName == null ? -1 : fileName.lastIndexOf("/");
                if (lastIndexOfFile != -1) {
                    fileName = fileName.substring(lastIndexOfFile + 1);
                }
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\"" + fileName + "\"" + crlf);
                outputStream.writeBytes("Content-Type: application/octet-stream" + crlf);
                outputStream.writeBytes(crlf);
                outputStream.flush();

                bufferSize = maxBufferSize;
                buffer = new byte[bufferSize];
                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(fileDescriptor));
                long total = 0;
                long statSize = parcelFileDescriptor.getStatSize();
                int lastProgress = 0;
                try {
                    while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        outputStream.flush();
                        total += bytesRead;
                        // Uses long arithmetic so total * 100 cannot overflow an int on large
                        // files; e.g. 524,288 of 2,097,152 bytes gives 25. A statSize of zero or
                        // less keeps progress at lastProgress, so no update is posted.
                        progress = statSize > 0 ? (int) ((total * 100) / statSize) : lastProgress;

                        // Notifies only when the whole percentage changes; because total only
                        // grows, that is at most 100 updates per file.
                        if (lastProgress != progress) {
                            updateProgress(progress, fileName);
                            lastProgress = progress;
                        }
                    }
                } finally {
                    // Closes the file stream and its descriptor even when a write to the
                    // connection throws partway through the file.
                    bufferedInputStream.close();
                    parcelFileDescriptor.close();
                }

                outputStream.writeBytes(crlf);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
                outputStream.flush();
                outputStream.close();


                Log.d(TAG, "getRequestMethod:" + connection.getRequestMethod());
                Log.d(TAG, "getResponseCode:" + connection.getResponseCode());
                Log.d(TAG, "getResponseMessage:" + connection.getResponseMessage());

                // HttpURLConnection.getInputStream throws IOException for error statuses, so a
                // rejected upload reaches the IOException handler and its failure toast instead of
                // the success toast.
                InputStream in = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                reader.close();
                in.close();
                String respoString = result.toString();
                Log.d(TAG, "Response:" + respoString);
                connection.disconnect();
                showToast(getString(R.string.service_upload_success, fileName));
            }
        } catch (MalformedURLException e) {
            // The handlers sit outside the loop, so any exception ends the remaining URIs; the
            // toast names the last fileName assigned, still empty if no file was named yet.
            Log.d(TAG, "MalformedURLException:" + e.getMessage());
            e.printStackTrace();
            showToast(getString(R.string.service_upload_fail, fileName));
        } catch (ProtocolException e) {
            Log.d(TAG, "ProtocolException:" + e.getMessage());
            e.printStackTrace();
            showToast(getString(R.string.service_upload_fail, fileName));
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + e.getMessage());
            e.printStackTrace();
            showToast(getString(R.string.service_upload_fail, fileName));
        } catch (NullPointerException e) {
            Log.d(TAG, "NullPointerException:" + e.getMessage());
            e.printStackTrace();
            showToast(getString(R.string.service_upload_fail, fileName));
        }
    }

    private void showToast(String message) {
        // onHandleIntent runs on the worker thread, so the toast is posted to the main-thread
        // Handler.
        mHandler.post(() -> Toast.makeText(FileTransferService.this, message, Toast.LENGTH_LONG).show());
    }

    @Nullable
    private String getFileName(@NotNull Uri uri) {
        String result = null;
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        return result;
    }

    /**
     * Needs API 26 for the channel id constructor; the bar is determinate with maximum 100, and
     * setOnlyAlertOnce stops repeated updates from alerting again.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification buildNotification(int progress, String fileName) {
        Notification.Builder notificationBuilder = new Notification.Builder(getBaseContext(), ANDROID_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), android.R.drawable.stat_sys_upload))
                .setContentTitle(getString(R.string.service_upload_notification_title, fileName))
                .setContentText(progress + "%")
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true);
        return notificationBuilder.build();
    }

    private Notification buildNotificationCompat(int progress, String fileName) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext(), ANDROID_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), android.R.drawable.stat_sys_upload))
                .setContentTitle(getString(R.string.service_upload_notification_title, fileName))
                .setContentText(progress + "%")
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true);
        return notificationBuilder.build();
    }

    /**
     * Reposts under NOTIFICATION_ID with value and fileName, replacing the foreground
     * notification; it does nothing if the NotificationManager is unavailable.
     */
    private void updateProgress(int value, String fileName) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        Notification notification = Build.VERSION.SDK_INT >= 26 ? buildNotification(value, fileName) : buildNotificationCompat(value, fileName);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Writes each unsafe character as % plus hex digits from ch / 16 and ch % 16; e.g. a space
     * (32) gives 2 and 0, so "%20", and '/' (47) gives "%2F".
     */
    private String escapeURIPathParam(String input) {
        StringBuilder resultStr = new StringBuilder();
        for (char ch : input.toCharArray()) {
            if (isUnsafe(ch)) {
                resultStr.append('%');
                resultStr.append(toHex(ch / 16));
                resultStr.append(toHex(ch % 16));
            } else {
                resultStr.append(ch);
            }
        }
        return resultStr.toString();
    }

    private char toHex(int ch) {
        return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
    }

    private boolean isUnsafe(char ch) {
        if (ch > 128)
            return true;
        return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
    }
}
